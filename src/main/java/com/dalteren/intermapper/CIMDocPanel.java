package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.GraphViewport;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.Percent;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import javax.swing.ActionMap;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JViewport;
import com.dalteren.CDebug;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.swing.AutoscrollViewport;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.DualParentActionMap;
import com.dalteren.gui.swing.JTableList;
import com.dalteren.intermapper.action.DatasetDataRetentionSetAction;
import com.dalteren.intermapper.graph.graph2d.GraphScrollPaneUI;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DetectionMapNotifierTable;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.intermapper.action.ToggleShowInvisibleEdges;
import com.dalteren.intermapper.graph.graph2d.action.ServerShowAdjacentAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DFixedTranslateAction;
import com.dalteren.intermapper.vertexlist.DeviceNotifierListTable;
import com.dalteren.intermapper.vertexlist.NotifierListViewer;
import com.dalteren.intermapper.vertexlist.action.ChangeViewAction;
import com.dalteren.intermapper.vertexlist.action.DatasetViewAction;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.treetable.DefaultListTreeTableModel;
import com.dalteren.gui.swing.treetable.ListTreeTableModel;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.action.AttachNotificationAction;
import com.dalteren.intermapper.graph.graph2d.mouse.Vertex2DMouseListener;
import com.dalteren.intermapper.vertexlist.DeviceListTable;
import com.dalteren.intermapper.vertexlist.map.MapDeviceList;
import com.dalteren.intermapper.vertexlist.map.MapDeviceListFactory;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.Version;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.text.MessageFormat;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import com.dalteren.gui.swing.Zoomable;
import com.dalteren.intermapper.chart.ChartManager;
import com.dalteren.intermapper.graph.graph2d.layout.GraphLayout;
import com.dalteren.intermapper.prefs.map.SwitchesPane;
import com.dalteren.intermapper.vertexlist.map.MapNotifierListTable;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.xml.XMLName;
import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.prefs.Preferences;
import javax.swing.BorderFactory;
import javax.swing.event.ChangeListener;
import com.dalteren.gui.swing.GenericToggleButton;
import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.gui.swing.treetable.JTreeTable;
import com.dalteren.intermapper.vertexlist.DataTypeListPane;
import com.dalteren.intermapper.vertexlist.DeviceListToolBar;
import com.dalteren.intermapper.vertexlist.DeviceTreeTableModel;
import com.dalteren.intermapper.vertexlist.FilteredDeviceTreeTableModel;
import com.dalteren.intermapper.vertexlist.NotifierTreeTableModel;
import com.dalteren.intermapper.vertexlist.map.MapDeviceListTableModel;
import java.util.Iterator;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import com.dalteren.intermapper.action.AcknowledgeAction;
import com.dalteren.intermapper.action.AddCalibrationPointAction;
import com.dalteren.intermapper.action.AddNewCalibrationPointAction;
import com.dalteren.intermapper.action.AddressSetAction;
import com.dalteren.intermapper.action.AutoDiscoverAction;
import com.dalteren.intermapper.action.BehaviorSetAction;
import com.dalteren.intermapper.action.BuiltinDefaultAction;
import com.dalteren.intermapper.action.CancelSubnetScanAction;
import com.dalteren.intermapper.action.ClearCalibrationPointAction;
import com.dalteren.intermapper.action.CloneMapAction;
import com.dalteren.intermapper.action.CommentSetAction;
import com.dalteren.intermapper.action.CommunitySetAction;
import com.dalteren.intermapper.action.ContextualChartListAction;
import com.dalteren.intermapper.action.CreateMapAction;
import com.dalteren.intermapper.action.DeviceDataRetentionSetAction;
import com.dalteren.intermapper.action.DeviceKindSetAction;
import com.dalteren.intermapper.action.DevicePollIntervalSetAction;
import com.dalteren.intermapper.action.DeviceThresholdsSetAction;
import com.dalteren.intermapper.action.DisableMapAction;
import com.dalteren.intermapper.action.EditMapAction;
import com.dalteren.intermapper.action.EditMapSettingsAction;
import com.dalteren.intermapper.action.EditServerSettingsAction;
import com.dalteren.intermapper.action.ExportDataAction;
import com.dalteren.intermapper.action.ExportMapAction;
import com.dalteren.intermapper.action.ExportPNGAction;
import com.dalteren.intermapper.action.FlowWindowAction;
import com.dalteren.intermapper.action.GetInfoAction;
import com.dalteren.intermapper.action.GroupDevicesAction;
import com.dalteren.intermapper.action.HelperAppAction;
import com.dalteren.intermapper.action.HelperDefaultAction;
import com.dalteren.intermapper.action.ImportDataAction;
import com.dalteren.intermapper.action.ImportMIBAction;
import com.dalteren.intermapper.action.ImportMapAction;
import com.dalteren.intermapper.action.ImportProbeAction;
import com.dalteren.intermapper.action.InterfaceBehaviorAction;
import com.dalteren.intermapper.action.LoginAction;
import com.dalteren.intermapper.action.LogoutAction;
import com.dalteren.intermapper.action.NoneDefaultAction;
import com.dalteren.intermapper.action.OpenDeviceListAction;
import com.dalteren.intermapper.action.ProbeSetAction;
import com.dalteren.intermapper.action.RefreshDeviceAction;
import com.dalteren.intermapper.action.RegisterServerAction;
import com.dalteren.intermapper.action.ReloadProbesAction;
import com.dalteren.intermapper.action.RemoveCalibrationPointAction;
import com.dalteren.intermapper.action.ReportsWindowAction;
import com.dalteren.intermapper.action.ResetDefaultAction;
import com.dalteren.intermapper.action.ResetShortPktlossAction;
import com.dalteren.intermapper.action.RestoreMapAction;
import com.dalteren.intermapper.action.RevertMapAction;
import com.dalteren.intermapper.action.SNMPWalkAction;
import com.dalteren.intermapper.action.SaveAsOnServerAction;
import com.dalteren.intermapper.action.SaveMapOnServerAction;
import com.dalteren.intermapper.action.ServerLogAction;
import com.dalteren.intermapper.action.SetCalibrationPointAction;
import com.dalteren.intermapper.action.ShowDeviceInLayer2Action;
import com.dalteren.intermapper.action.SubnetScanAction;
import com.dalteren.intermapper.action.TimeoutSetAction;
import com.dalteren.intermapper.action.TrafficThresholdsSetAction;
import com.dalteren.intermapper.action.TrapLoggingSetAction;
import com.dalteren.intermapper.action.URLDefaultAction;
import com.dalteren.intermapper.action.UnAcknowledgeAction;
import com.dalteren.intermapper.action.UnGroupDevicesAction;
import com.dalteren.intermapper.chart.ChartListAction;
import com.dalteren.intermapper.chart.HideAllChartsAction;
import com.dalteren.intermapper.chart.ShowAllChartsAction;
import com.dalteren.intermapper.graph.graph2d.action.DeviceAddAction;
import com.dalteren.intermapper.graph.graph2d.action.DeviceDiscardsAndOutagesAction;
import com.dalteren.intermapper.graph.graph2d.action.DeviceErrorsAction;
import com.dalteren.intermapper.graph.graph2d.action.DeviceUtilizationAction;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DAddAction;
import com.dalteren.intermapper.graph.graph2d.action.EmptyDeviceAddAction;
import com.dalteren.intermapper.graph.graph2d.action.IconObjectAddAction;
import com.dalteren.intermapper.graph.graph2d.action.InterfaceAlertStatusAction;
import com.dalteren.intermapper.graph.graph2d.action.InterfaceListAction;
import com.dalteren.intermapper.graph.graph2d.action.InterfaceStatisticsAction;
import com.dalteren.intermapper.graph.graph2d.action.NetworkAddAction;
import com.dalteren.intermapper.graph.graph2d.action.NetworkRemoveAction;
import com.dalteren.intermapper.graph.graph2d.action.SelectAdjacentAction;
import com.dalteren.intermapper.graph.graph2d.action.SelectAllVerticesAction;
import com.dalteren.intermapper.graph.graph2d.action.SelectDownInterfaces;
import com.dalteren.intermapper.graph.graph2d.action.SelectNetworksAction;
import com.dalteren.intermapper.graph.graph2d.action.SelectSizedNetworksAction;
import com.dalteren.intermapper.graph.graph2d.action.SelectUnselectedVertices;
import com.dalteren.intermapper.graph.graph2d.action.TextObjectAddAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DAlignAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DAttachAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DBusAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DColorAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DCopyAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DCutAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DCycleAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DLabelAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DMoveAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DPasteAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DPopupAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DRemoveAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DRotateAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DScaleAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DSetReferenceAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DShapeAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DStarAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DTextFontAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DTextPositionAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DTextSizeAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DTextStyleAction;
import com.dalteren.intermapper.graph.graph2d.layout.BJLTreeLayout;
import com.dalteren.gui.GenericTransferable;
import com.dalteren.intermapper.graph.graph2d.edit.DeviceAddEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DCopyEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DPasteEdit;
import com.dalteren.intermapper.xml.FlavorParser;
import com.dalteren.switches.SwitchesContentPane;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.TwistyTriangle;
import com.dalteren.intermapper.vertexlist.DeviceInterfaceTreeTableModel;
import com.dalteren.intermapper.vertexlist.DeviceSelector;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEditListener;
import com.dalteren.util.MathUtils;
import com.dalteren.util.StringUtils;
import java.awt.Insets;
import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import com.dalteren.gui.GenericMenuItemFactory;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.FullScreenable;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericMutableComboBoxModel;
import com.dalteren.gui.swing.GenericPopupMenu;
import com.dalteren.gui.swing.GenericUndoManager;
import com.dalteren.gui.swing.PercentComboBox;
import com.dalteren.intermapper.action.SelectedAction;
import java.awt.GraphicsConfiguration;
import java.awt.LayoutManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import javax.swing.ComboBoxModel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JToolTip;
import javax.swing.MutableComboBoxModel;
import javax.swing.border.CompoundBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.undo.UndoableEdit;
import com.dalteren.AppInfo;
import com.dalteren.intermapper.graph.graph2d.edit.BackgroundChangeEdit;
import com.dalteren.intermapper.vertexlist.action.SelectDevicesAction;
import com.dalteren.intermapper.vertexlist.action.SelectDownDevicesAction;
import com.dalteren.intermapper.vertexlist.action.SelectUpDevicesAction;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.slp.ServiceURL;
import java.awt.Toolkit;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.OptionPaneAction;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.util.NonBlockingSemaphore;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.text.StyledEditorKit;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.intermapper.action.EditAction;
import com.dalteren.intermapper.action.MapAction;
import com.dalteren.intermapper.graph.graph2d.layout.CompoundOrganicLayout;
import com.dalteren.intermapper.graph.graph2d.layout.SizeSortedLayout;
import com.dalteren.intermapper.graph.graph2d.layout.SortedLayout;
import com.dalteren.intermapper.graph.graph2d.layout.UnsortedLayout;
import java.text.NumberFormat;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.WindowConstants;
import com.dalteren.gui.swing.AnimationTimer;
import com.dalteren.intermapper.graph.graph2d.layout.RadialTreeLayout;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.CircularProgressIcon;
import com.dalteren.gui.swing.CircularProgressIndicator;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.StatusOverlay;
import com.dalteren.intermapper.graph.graph2d.Edge2DProxy;
import com.dalteren.intermapper.graph.graph2d.Network;
import com.dalteren.intermapper.graph.graph2d.Vertex2DProxy;
import com.dalteren.kali.KaliEventUpdater;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.ListIterator;
import com.dalteren.gui.swing.SortedJTree;
import com.dalteren.intermapper.graph.graph2d.edit.GroupDevicesEdit;
import java.awt.Image;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.InvalidDnDOperationException;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.swing.action.TableSelectionAction;
import com.dalteren.intermapper.chart.ChartDataSet;
import com.dalteren.intermapper.chart.ChartList;
import com.dalteren.intermapper.chart.ChartMenuPopulator;
import com.dalteren.intermapper.dataset.DataTypeInfo;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;

@SuppressWarnings("serial")
public final class CIMDocPanel extends DeviceListPane implements ItemListener, KaliEventListener, PropertyChangeListener, ActionListener
{
    public static final Icon WRITE_ICON = CUtils.getImageIcon("/com/dalteren/resource/mode_write_16.png");
    public static final Icon READ_ONLY_ICON = CUtils.getImageIcon("/com/dalteren/resource/mode_read_only_16.png");

    /**
     * Static fields initialize in textual order, so WRITE_ICON must stay above this line; the cast
     * fails at class load if getImageIcon returns something other than an ImageIcon.
     */
    public static final Icon DISABLED_WRITE_ICON = new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon) WRITE_ICON).getImage()));

    public static final Icon DISABLED_READ_ONLY_ICON = new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon) READ_ONLY_ICON).getImage()));

    /**
     * The class= parameter makes DataFlavor load PasteProxyData when this class initializes; the
     * constructor throws IllegalArgumentException if that class cannot be loaded.
     */
    private final static DataFlavor PASTE_FLAVOR = new DataFlavor("application/x-dalteren-vertex; class=" + PasteProxyData.class.getName(),
            "Vertex Clipboard Data");

    private static final String MAP = "map";
    private static final String CHARTS = "charts";
    private static final int[] KALI_UPDATES = { //
            KaliUpdate.DISCOVERY, //
            KaliUpdate.CLOSE_MAP, //
            KaliUpdate.NETWORK_INFO_CHANGE, //
            KaliUpdate.NETWORK_INFO_CLOSE, //
            KaliUpdate.DEVICE_INFO_CHANGE, //
            KaliUpdate.DEVICE_INFO_CLOSE, //
            KaliUpdate.INTERFACE_CHANGE, //
            KaliUpdate.INTERFACE_ADD, //
            KaliUpdate.INTERFACE_REMOVE, //
            KaliUpdate.INTERFACE_WIN_CLOSE, //
            KaliUpdate.ADD_EDGE, //
            KaliUpdate.REMOVE_EDGE, //
            KaliUpdate.ADD_VERTEX, //
            KaliUpdate.REMOVE_VERTEX, //
    };

    private static final String AUTO_ZOOM = GUIResources.getText("label", "Auto");

    /**
     * Zoom presets in the order shown in the list, with the separator and the Auto entry last.
     */
    private static final Object[] ZOOM_LEVELS = new Object[] { new Percent(0.25f), new Percent(0.5f), new Percent(0.75f), Percent.ONE_HUNDRED,
            new Percent(1.25f), new Percent(1.5f), new Percent(1.75f), new Percent(2.0f), new Percent(2.25f), new Percent(2.5f),
            new Percent(2.75f), new Percent(3.0f), GenericComboBoxModel.SEPARATOR, AUTO_ZOOM };

    private final KaliUndoManager mUndoManager = new KaliUndoManager();

    private final ZoomListComboBox zoomList = new ZoomListComboBox(new ZoomListComboBoxModel(ZOOM_LEVELS));

    private final PollListComboBox pollList = new PollListComboBox(PollInterval.POLL_INTERVALS);

    private final JPanel contentPane = new CGenericPanel(null);
    protected final JViewport graphViewport = new GraphViewport();

    protected final JViewport chartViewport = new JViewport();

    private final StatusDecorator statusDecorator = new StatusDecorator(this);

    private final ScaleAnimator scaleAnimator = new ScaleAnimator(this);

    private final InfoWindowFactory infoWindows;

    private final InterfaceListWindowFactory interfaceWindows;

    private final ChartListPane chartListPane;

    private ActionMap scrollingEditActionMap;

    private DeviceListPane.ListSummaryLabeller chartsTotalListener = null;

    private DiscoverStatus discoverStatus;

    private Map mMap;

    private int mapSateBeforeAutoDiscover = -1;
    /**
     * A list of the vertices that were selected when the last selection event occurred.
     */
    private List<Vertex2D> selectedVertices;

    private LayoutAnimator mapLayouter;

    private AutoLayoutKaliUpdateProxy autoLayoutUpdateProxy;

    /**
     * Flag set when the zoom scale is being animated.
     */
    private boolean changingScale;

    /**
     * Flag set when Automatic Discovery is cancelled.
     */
    private boolean autoDiscoveryWasCancelled = false;

    /**
     * Flag set when Automatic Network Discovery process is in progress.
     */
    private boolean poking = false;

    private short MAPVIEW_ICON_INDEX = 2;

	// ---- nested class from CIMDocPanel.java


    /**
     * The first compareWith call against a device with no id, not acknowledged and not in
     * maintenance returns false, because those match the initial field values.
     */
    static class DeviceAckStatusCache
    {
        String deviceId = null;
        boolean isAck = false;
        boolean inMaitenance = false;
        int status = -1;

        DeviceAckStatusCache()
        {
        }

        /**
         * Returns true only when the cached id, acknowledgement or maintenance flag differed from
         * the device, after copying the new values into the cache. Ids are compared by their
         * string form, so two id objects with equal strings count as unchanged.
         */
        boolean compareWith(Device device)
        {
            boolean changed = false;
            if (device.getID() != null)
            {
                if (deviceId == null || deviceId.equals(device.getID().toString()) == false)
                {
                    deviceId = device.getID().toString();
                    changed = true;
                }
            }
            else
            {
                // A device with no id clears a cached id, so a later device with an id always
                // reports a change.
                if (deviceId != null)
                {
                    deviceId = null;
                    changed = true;
                }
            }
            if (isAck != device.isAck())
            {
                isAck = device.isAck();
                changed = true;
            }
            if (inMaitenance != device.inMaintenanceMode())
            {
                inMaitenance = device.inMaintenanceMode();
                changed = true;
            }
            if (status != device.getStatus())
            {
                status = device.getStatus();
            }
            return changed;
        }
}
;

    private DeviceAckStatusCache ackStatusCache = null;

    private static final java.util.Map<String, CIMDocPanel> docPaneInstMap = new HashMap<>();

	// ---- nested class from CIMDocPanel.java


    private static class ZoomListComboBoxModel extends GenericComboBoxModel
    {

        ZoomListComboBoxModel(Object[] values)
        {
            super(values);
        }

        public void setSelectedItem(Object anObject)
        {
            // A separator is never selected, and reselecting an item equal to the current one
            // returns without firing an event.
            if ((anObject != SEPARATOR)
                    && ((selectedItem == null) || (!selectedItem.equals(anObject))))
            {
                // A Percent outside the preset list, such as 110%, is shown as the selection
                // without being added to the items; the -1, -1 indexes report a selection change
                // rather than a change to the list.
                if (!items.contains(anObject) && (anObject instanceof Percent))
                {
                    selectedItem = anObject;
                    fireContentsChanged(this, -1, -1);
                }
                else
                {
                    super.setSelectedItem(anObject);
                }
            }
        }
}


    public Object getID() {
        return (mapID);
    }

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

	// ---- nested class from CIMDocPanel.2.java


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


	// ---- nested class from CIMDocPanel.2.java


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


	// ---- nested class from CIMDocPanel.2.java


    /**
     * A test supplied to the poll list; see the use at the poll interval setup.
     */
    private interface Conditional {
        boolean evaluate();
}


	// ---- nested class from CIMDocPanel.2.java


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

	// ---- nested class from CIMDocPanel.3.java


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

	//=========================================================================
	
	private void setTitle(Map map) {
		final Frame frame = JOptionPane.getFrameForComponent(this);
		frame.setTitle(CIMDocFrame.getTitle(map));
	}
	
	/**
	 * The undo stack is cleared before the close request, so no undo can touch a map that is going
	 * away.
	 */
	final void close() {
		Map map = getMap();
		if (map instanceof EditableMap) {
			((EditableMap)map).clearUndoStack();
		}
		if (map != null && isEnabled()) {
			final IMConnection server = getServer();
			final CloseListener listener = new CloseListener(this);
			// CloseListener always runs on the event thread, whether or not the server is
			// reachable; closeMap is only sent while a connection is up.
			if (SwingUtilities.isEventDispatchThread()) {
				listener.run();
			} else {
				SwingUtilities.invokeLater(listener);
			}
			if (server != null && server.isConnected()) {
				server.closeMap(map, listener);
			}
		}
	}

	/**
	 * Disposal is queued rather than done inline, so it runs after the current response handling
	 * and the error dialog request. A window that is already gone is skipped.
	 */
	private void deferDispose() {
		SwingUtilities.invokeLater(() -> {
			Window w = SwingUtilities.windowForComponent(CIMDocPanel.this);
			if (w != null) {
				w.dispose();
			}
		});
	}

	//=========================================================================
	
	// KaliEventListener interface:
	public void handleKaliResponse(final KaliResponse evt) {
		final int code = evt.getResponseCode();
		// 200 and 203 both mean the map opened. 203 also carries a warning, and the refresh is
		// then handed to the warning dialog instead of being queued directly.
		if (code == 200 || code == 203) {
			final Map m = (Map)evt.getValue();
			final Window w = SwingUtilities.windowForComponent(this);
			// 203: the map was opened, but polling is off because the licensed device count is exceeded
			final String message = (code == 203) ?
				GUIResources.getText("errors", "Polling has been disabled on this map as the licensed device count has been exceeded")
				: null;
			
			final Runnable r = new Runnable() {
				public void run() {
					refreshMap(m);
					// Only done when the warning was shown, so the frame can restack after the
					// dialog.
					if (message != null && w instanceof CGenericFrame) {
						((CGenericFrame)w).setRestack();
					}
				}
			};
			
			// Bridging is enabled on the response thread before the refresh is queued.
			m.enableBridging(getServer());
			if (message != null) {
				OptionDialogFactory.showMessageDialogLater(
					isVisible() ? this : null,
					GUIResources.getText("errors", "Polling disabled"), GUIResources.getText("errors", message), GUIResources.getText("errors", "Warning"), JOptionPane.WARNING_MESSAGE, r);
			} else {
				SwingUtilities.invokeLater(r);
			}
			
		} else if (code == KaliResponse.UNAUTHORIZED) {
			String title = GUIResources.getText("errors", "Unable to open Map.");
			String message = (evt.getValue() != null) ? evt.getValue().toString() : GUIResources.getText("errors", "You can not access that map.");
			String name = GUIResources.getText("errors", "Access Denied");
			
			this.deferDispose();
			OptionDialogFactory.showMessageDialogLater(
				isVisible() ? this : null,
				title, message, name, JOptionPane.ERROR_MESSAGE);
		} else {
			// A 404 closes the window only when no map was ever loaded. For an open map it falls
			// through like any other code: the panel is disabled and the map shows an inaccessible
			// status.
			if(mMap == null && code == KaliResponse.NOT_FOUND ) {
				String title = GUIResources.getText("errors", "Unable to open Map.");
				String message = (evt.getValue() != null) ? evt.getValue().toString() : GUIResources.getText("errors", "That map is not enabled on the server.");
				String name = GUIResources.getText("errors", "Map Unavailable");

				this.deferDispose();
				OptionDialogFactory.showMessageDialogLater(
						isVisible() ? this : null,
								title, message, name, JOptionPane.ERROR_MESSAGE);
			} 
			setEnabled(false);
			if (mMap != null) {
				mMap.setStatus(
					GUIResources.getText("errors", "This Map is no longer accessible."),
					false);
			}
			KaliDebug.handleError(evt);
		}
	}
	
	//=========================================================================
	
	public final void handleKaliUpdate(final KaliUpdate update) {
		// Updates must reach the views on the event thread. Off the EDT they are wrapped in
		// KaliUpdateHandler, which calls back into this method on the EDT and then disposes the
		// update.
		if (SwingUtilities.isEventDispatchThread()) {
			handleKaliUpdateInEDT(update);
		} else {
			SwingUtilities.invokeLater(new KaliUpdateHandler(this, update));
		}
	}
	
	@Override
	public final void clearSelection() {
		// In icon view the selection belongs to the map, not the device table.
		if ( isIconView() ) {
			final Map map = getMap();
			if ( map != null ) {
				map.selectNone();
			}
		} else {
			super.clearSelection();
		}
		
	}
	
	public final boolean isSelectionAdjusting() {
		final boolean result;
		if (isIconView()) {
			final Map map = getMap();
			result = map != null && map.isSelectionAdjusting();
		} else {
			result = super.isSelectionAdjusting();
		}
		return result;
	}
	
	public ListModel openDeviceList(Object referrer) {
		final Map map = getMap();
		return MapDeviceListFactory.openDeviceList(
			map != null ? map.getID() : null,
			getServer(),
			referrer,
			(MapDeviceList)devicelist);
	}
	
	public void closeDeviceList(Object referrer) {
		final Map map = getMap();
		MapDeviceListFactory.closeDeviceList(
			map != null ? map.getID() : null,
			getServer(),
			referrer);
	}
	
	private void closeDeviceList() {
		closeDeviceList(null);
	}
	
	public void showVertex(Object vertexID) {
		showVertex(vertexID, true, false);
	}
	
	public void showVertex(Object vertexID, boolean switchToIconView, boolean extendSelection) {
		// Before switching to icon view, a vertex that is missing or hidden aborts the call, so
		// the view does not change for nothing. With no map loaded the switch still happens.
		if (switchToIconView) {
			final Map map = getMap();
			if (map != null) {
				final Vertex2D vertex = map.getVertex2D(vertexID);
				if (vertex == null || !vertex.isVisible()) {
					return;
				}
			}
			showIconView();
		}
		if (isIconView()) {
			final Map map = getMap();
			if (map != null) {
				final Vertex2D vertex = map.getVertex2D(vertexID);
				if (vertex != null && vertex.isVisible()) {
					if (map.isEnabled()) {
						map.highlightVertex(vertex);
					}
					map.selectVertex(vertex, extendSelection);
				}
			}
		} else {
			// Outside icon view the devices table is forced, because only it can locate an entry
			// by vertex ID.
			Component view = getCurrentView();
			if (!(view instanceof DeviceListTable)) {
				showDevicesView();
				view = getCurrentView();
			}
			if (view instanceof DeviceListTable) {
				final DeviceListTable table = (DeviceListTable)view;
				final DeviceListEntry entry = getDeviceListEntry(vertexID, table, false);
				if (entry != null) {
					// The status filter is reset to the entry's status, so a row hidden by the
					// filter becomes visible before it is looked up.
					if (isStatusFiltered()) {
						setStatusFilter(entry.getStatus(), true, true);
					}
					
					final JTree tree = table.getTree();
					final DefaultListTreeTableModel mapTableModel =
						(DefaultListTreeTableModel)table.getTreeTableModel();
					final TreeNode node = mapTableModel.getNode(entry);
					final TreeNode[] path = ListTreeTableModel.getPath(node);
					final int row;
					if (path != null && path.length > 0) {
						// The tree row is a model index. It must be converted to a view index
						// because sorting can reorder rows. Any failure only gives error feedback.
						row = tree.getRowForPath(new TreePath(path));
					} else {
						row = -1;
					}
					if (row >= 0 && row < table.getRowCount()) {
						final int convertedIndex = table.convertRowIndexToView(row);
						if (convertedIndex >= 0 && convertedIndex < table.getRowCount()) {
							table.changeSelection(convertedIndex, -1, false, extendSelection);
						} else {
							CDebug.provideErrorFeedback(table);
						}
					} else {
						CDebug.provideErrorFeedback(table);
					}
				} else {
					CDebug.provideErrorFeedback(table);
				}
			}
		}
	}

	public void showDevice(Object deviceID, boolean switchToIconView, boolean extendSelection) {
		DeviceListEntry deviceEntry = null;
		final TreeTableModel treeTableModel = this.devicelist.getTreeTableModel();
		if (treeTableModel instanceof DefaultListTreeTableModel) {
			final ListModel listModel = ((DefaultListTreeTableModel)treeTableModel).getListModel();
			if (listModel instanceof KaliList) {
				KaliList<DeviceListEntry> deviceListModel = (KaliList<DeviceListEntry>)listModel;
				deviceEntry = deviceListModel.findID(deviceID);
			}
		}
		if (deviceEntry != null) {
			// Icon view needs a vertex. A device entry without one, such as an interface, is
			// replaced by its nearest ancestor entry that has one.
			if (switchToIconView || isIconView()) {
				Object vertexID = deviceEntry.getVertexID();
				if (vertexID == null
					&& treeTableModel instanceof DefaultListTreeTableModel) {
					final ListModel listModel =
						((DefaultListTreeTableModel)treeTableModel).getListModel();
					if (listModel instanceof KaliList) {
						KaliList<DeviceListEntry> deviceListModel = (KaliList<DeviceListEntry>)listModel;
						// Walk up the parent entries until one is found that has a vertex.
						for (;
							deviceEntry != null && deviceEntry.getVertexID() == null;
							deviceEntry = deviceListModel.findID(deviceEntry.getPath())) {
							// Empty loop
						}
						if (deviceEntry != null) {
							vertexID = deviceEntry.getVertexID();
						}
					}
				}
				if (vertexID != null) {
					showVertex(vertexID, switchToIconView, extendSelection);
				} else {
					CDebug.provideErrorFeedback(this);
				}
			} else {
				showDevice(deviceID, extendSelection);
			}
		} else {
			CDebug.provideErrorFeedback(this);
		}
	}
	
	//=========================================================================
	
	private StatusDecorator getDropDecorator() {
		return statusDecorator;
	}
	
	//=========================================================================
	
	public void openMap(String mapname, Object id) {
		final IMConnection server = getServer();
		if (server != null) {
			// An existing map takes the new name and, if it changed, the current server before the
			// open request goes out.
			if (mMap != null) {
				mMap.setName(mapname);
				if (!server.equals(mMap.getServer())) {
					mMap.setServer(server);
				}
			}
			// The ID is preferred; the name is sent only when no ID is given.
			server.openMap(id == null ? mapname : id, this, new DefaultBoundedRangeModel());
			if (mMap != null) {
				mMap.addAttributeListener("notifylist2", this);
				final DeviceListModel model = mMap.getDeviceListModel();
				toolbar.setIconViewDeviceModel(model);
			}
			return;
		}
		// Reached only when getServer() returned null.
		throw new NullPointerException("CIMDocPanel.openMap invoked with a null server: " + mapname + " : " + id);
	}

	public final void setConnected(boolean b) {
		if (b != isConnected()) {
			final Map map = getMap();
			// Captured before super.setConnected, because that call can change isEnabled().
			final boolean wasEnabled = map != null && map.isEnabled() && isEnabled();
			super.setConnected(b);
			if (map != null) {
				IMConnection conn = getServer();
				if (conn != null) {
					Version protocolVersion = conn.getProtocolVersion();
					// Notifiers are cancelled on acknowledge only for protocol version 1.1 or
					// later, or never when the version is unknown.
					map.setCancelNotifiersOnAck(protocolVersion != null &&  protocolVersion.compareTo("1.1") >= 0);
				}
				// A map that is not showing is left alone. On reconnect it reopens only if it was
				// not already enabled. On disconnect it is marked offline only if it was enabled.
				if (isShowing()) {
					if (isConnected()) {
						if (!wasEnabled) {
							openMap(map.getName(), map.getID());
						}
					} else if (wasEnabled) {
						map.setConnected(false);
						map.setStatus(
							GUIResources.getText("errors", "Not connected to an InterMapper Server."),
							false);
					}
				}
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		final Map map = getMap();
		final Object source = e.getSource();
		if (source instanceof Component) {
			final Component sourceComponent = (Component)source;
			final boolean showingAndEnabled = sourceComponent.isShowing()
				&& map != null && map.isEnabled();
			if (showingAndEnabled && sourceComponent instanceof DeviceListTable) {
				final DeviceListTable deviceTable = (DeviceListTable)sourceComponent;
				if (deviceTable.getSelectedRowCount() > 0) {
					final int[] rows = deviceTable.getSelectedRows();
					final int numRows = rows.length;
					// The notifiers table attaches notifications to the selected devices. Other
					// device tables act on each selected row.
					if (deviceTable==this.getNotifiersView()) {

						final NotifyInfo.NotifyChangeListener listener = (sourceComponent instanceof NotifyInfo.NotifyChangeListener)
						? (NotifyInfo.NotifyChangeListener) sourceComponent : null ;
						AttachNotificationAction.attachNotification_Device(this, map, 
								this.getSelectedDeviceIDs(), listener);

						Component view = getCurrentView();
						if(view!= null ) {
							view.invalidate();
							view.repaint();
						}
					} else {

						final Vertex2DMouseListener listener = map.getVertexMouseListener();
						if (listener != null) {
							for (int i = 0; i < numRows; i++) {
								final Vertex2D vertex = getDeviceAtRow(map, deviceTable, rows[i]);
								if (vertex != null) {
									final String url = vertex.getURL();
									// Vertices with a URL go to the map's mouse action. Others are
									// shown, and Shift extends the selection.
									if (url != null) {
										listener.doAction(vertex, e.getModifiers());
									} else {
										showVertex(vertex.getID(), true, (e.getModifiers() & InputEvent.SHIFT_MASK) != 0);
									}
								}
							}
						}
					}
				} 
			} else if (showingAndEnabled && sourceComponent instanceof LinkNotifierListTable && isNotifiersView_Link()) {
				LinkNotifierListTable t = (LinkNotifierListTable)sourceComponent;
				List<?> linkIDs = t.getSelectedInterfaces();

				AttachNotificationAction.attachNotification_Link(
						this, map, (List)linkIDs , t);

			} else if (showingAndEnabled && sourceComponent instanceof DetectionMapNotifierTable && isNotifiersView_Device()) {
				DetectionMapNotifierTable t = (DetectionMapNotifierTable)sourceComponent;
				t.doEditNotifyInfo();

			} else {
				CDebug.provideErrorFeedback(sourceComponent.isShowing() ? sourceComponent : this );
			}
		}
	}
	
	public void itemStateChanged(ItemEvent e) {
		final Map map = mMap;
		// Only SELECTED is handled, because a combo box change also fires DESELECTED for the
		// previous item.
		if (map != null && e.getStateChange() == ItemEvent.SELECTED) {
			final Object source = e.getSource();
			setCursor(CGenericFrame.DEFAULT_WAIT_CURSOR);
			if (source == zoomList) {
				boolean autoScale = AUTO_ZOOM.equals(zoomList.getSelectedItem());
				// Suppresses the "scale" property echo, which would otherwise set zoomList again
				// and fire this listener again.
				changingScale = true;
				map.setAutoScale(autoScale);
				if (!autoScale) {
					scaleAnimator.setScale(zoomList.getSelectedValue());
				}
				changingScale = false;
			} else if (source == pollList) {
				Object item = pollList.getSelectedItem();
				if (item instanceof PollInterval) {
					PollInterval interval = (PollInterval)item;
					map.changePollInterval(interval.getInterval());
				}
			}
			setCursor(Cursor.getDefaultCursor());
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		final String type = evt.getPropertyName();
		Map map = null;
		if ("editor".equalsIgnoreCase(type)) {
			mUndoManager.update();
			final boolean editing = mMap != null && mMap.isEditing();
			pollList.setEnabled(editing);
			setDropTargetActivity(listViewport.getDropTarget(), editing);
			if (respViewport != null) {
				setDropTargetActivity(respViewport.getDropTarget(), editing);
			}
			setDropTargetActivity(graphViewport.getDropTarget(), editing);
			checkEditable();
			installScrollingActions();
		} else if ("enabled".equalsIgnoreCase(type)) {
			if (!hasFocus()) {
				requestFocus();
			}
			final boolean editing = isEnabled() && mMap != null && mMap.isEditing();
			pollList.setEnabled(editing);
			setDropTargetActivity(listViewport.getDropTarget(), editing);
			if (notifierlist_device != null) {
				setDropTargetActivity(respViewport.getDropTarget(), editing);
			}
			setDropTargetActivity(graphViewport.getDropTarget(), editing);
			checkEditable();
			setEnabled(((Boolean)evt.getNewValue()).booleanValue());
			// Only the "enabled", "title" and "name" branches set map, which triggers the title
			// refresh at the end.
			map = mMap != null ? mMap : null;
			if (isEnabled()) {
				scrollPane.getViewport().setViewPosition(new Point(0, 0));
				IMConnection conn = getServer();
				if (conn != null) {
					// Updates are registered only when the map becomes enabled.
					conn.registerUpdater(mMap.getID(), KALI_UPDATES, this);
				}
			}
		} else if ("pollinterval".equalsIgnoreCase(type)) {
			setPollInterval(mMap.getPollInterval());
		} else if ("scale".equalsIgnoreCase(type)) {
			if (mMap != null && !changingScale) {
				Object newScale = null;
				if (mMap.isAutoScale()) {
					newScale = AUTO_ZOOM;
				} else {
					newScale = new Percent(mMap.getScale());
				}
				zoomList.setSelectedItem(newScale);
			}
		} else if ("title".equalsIgnoreCase(type)
			|| "name".equalsIgnoreCase(type)) {
			map = mMap;
		} else if (CUtils.isMac
			&& "content".equalsIgnoreCase(type) && isIconView()) {
			final Window win = SwingUtilities.windowForComponent(this);
			if (win instanceof CGenericFrame) {
				((CGenericFrame)win).updateMaximizedBounds();
			}
		} else if ("ack".equalsIgnoreCase(type) ||
			"maintenance".equalsIgnoreCase(type) ||
			"status".equalsIgnoreCase(type)) {
			final Object source = evt.getSource();
			if (source instanceof Device) {
				final Device device = (Device)source;
				// One cache is shared by all devices. An event from a different device than the
				// last one counts as a change through its ID.
				if (ackStatusCache == null) {
					ackStatusCache = new DeviceAckStatusCache();
				}
					
				// Only a real change in ID, acknowledge or maintenance state refreshes the
				// notifier view, the toolbar and, for a selected device in the map view, the
				// actions that follow the selection (Acknowledge, Unacknowledge).
				if (ackStatusCache.compareWith(device)) {
					updateViewForDevice(device);
	
					toolbar.onDeviceAckChanged(device);
					if (isIconView() && device.getGraph2D().isSelected(device)) {
						fireSelectionChanged();
					}
				}
			}
		}
		if (map != null) {
			setTitle(map);
		}
	}
	
	/**
	 * Always returns false; the callers ignore the result.
	 */
	private boolean updateViewForDevice(Device device) {
		if (notifierlist_device != null
			&& notifierlist_device instanceof DeviceNotifierListTable) {
			((DeviceNotifierListTable)notifierlist_device).onUpdateDevice(device);
		}
		return false;
	}

	void autoDiscoverUpdateToolbar() {
		toolbar.onDeviceAckChanged(null);
	}

	private DeviceListPane.ListSummaryLabeller createChartTotalLabeller() {
		return new ChartTotalLabeller();
	}

	// ---- nested class from CIMDocPanel.4.java

	
	private static class ChartTotalLabeller extends DeviceListPane.ListSummaryLabeller {
		protected String getText(int numDevices) {
			// The singular or plural pattern is chosen by count and then formatted, so 3 gives "3
			// Charts".
			String s = GUIResources.getPlural("label", numDevices, "{0,number,integer} Chart", "{0,number,integer} Charts");
			s = MessageFormat.format(s, new Object[] { Integer.valueOf(numDevices) });
			return s;
		}
}


	// ---- nested class from CIMDocPanel.4.java

	
	//=========================================================================

	protected static class KaliUpdateHandler implements Runnable {
		private final KaliEventListener listener;
		private final KaliUpdate update;
		
		KaliUpdateHandler(KaliEventListener listener, KaliUpdate update) {
			this.listener = listener;
			this.update = update;
		}
		
		/**
		 * The update is disposed after the listener has processed it.
		 */
		public void run() {
			this.listener.handleKaliUpdate(update);
			this.update.dispose();
		}
}


	// ---- nested class from CIMDocPanel.5.java


    /**
     * Applies the offer pane's changes on action and cleans the pane up once it is removed from
     * the hierarchy.
     */
    private static class SwitchesDisabledPaneListener
    implements ActionListener, HierarchyListener {
	private final SwitchesPane disabledSwitchesPane;

	private SwitchesDisabledPaneListener(SwitchesPane disabledSwitchesPane) {
	    this.disabledSwitchesPane = disabledSwitchesPane;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	    disabledSwitchesPane.applyChanges();
	}

	@Override
	public void hierarchyChanged(HierarchyEvent e) {
	    // Once the pane loses its parent, for example when the viewport view is replaced, the
	    // listener detaches itself and disposes the pane.
	    if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0 && disabledSwitchesPane.getParent() == null) {
		disabledSwitchesPane.removeHierarchyListener(this);
		disabledSwitchesPane.removeActionListener(this);
		disabledSwitchesPane.dispose();
	    }
	}
}


    protected final void handleKaliUpdateInEDT(KaliUpdate update) {
	int type = update.getType();
	KaliAttributes attr = update.getAttributes();

	// CLOSE_MAP is handled even when the panel or map is disabled; every other type needs both
	// enabled. Only the exact value "true" for revert resyncs; anything else disables the panel.
	if (type == KaliUpdate.CLOSE_MAP) {
	    closeDeviceList();
	    closeDeviceList();
	    if (attr != null && "true".equals(attr.getValue("revert"))) {
		mMap.setStatus(
			GUIResources.getText(
				"errors", "Reverting Map..."), true);
		mMap.resync();
	    } else {
		this.setEnabled(false);
		mMap.setStatus(
			GUIResources.getText(
				"errors", "This Map is no longer accessible."), false);
	    }

	} else if (this.isEnabled() && mMap != null && mMap.isEnabled()) {
	    if (type == KaliUpdate.DISCOVERY) {
		String status = attr.getValue("status");
		// DISCOVERY updates must carry numeric subnets, queued, left and total attributes, or
		// parseInt throws.
		int subnets = Integer.parseInt(attr.getValue("subnets"));
		int queued = Integer.parseInt(attr.getValue("queued"));
		int left = Integer.parseInt(attr.getValue("left"));
		int total = Integer.parseInt(attr.getValue("total"));
		this.setDiscoverStatus(status, subnets, queued, left, total);

		// A non-negative result is kept as the state to restore when discovery ends. A value of -1
		// in mapSateBeforeAutoDiscover means there is nothing to restore.
		int lastOne = mMap.changeMapState("autodiscovering");
		if (lastOne >= 0) {
		    mapSateBeforeAutoDiscover = lastOne;
		    if (discoverStatus != null) {
			discoverStatus.externSetStateBeforeAutoDiscovery(lastOne);
		    }
		}

		// if discovery finishes while main Discover map window is open,
		// show that discovery is finished.
		if ("done".equals(status) && discoverStatus != null && discoverStatus.isListenerVisible()) {
		    discoverStatus.setAutoDiscoveryDone(getServer().getHost());
		    setDiscoverStatus("Map disabled.", -1, -1, -1, -1);
		}

		//
		// If something has turned off discovery, we want to
		// remove the "autodiscovering" status.
		//
		if ("done".equals(status) || autoDiscoveryWasCancelled) {
		    Map m = getMap();
		    if (m != null) {
			if (mapSateBeforeAutoDiscover >= 0) {
			    m.changeMapState(Vertex2D.getStatusStr(mapSateBeforeAutoDiscover));
			    mapSateBeforeAutoDiscover = -1;
			}

			// poking is true only for the duration of poke(), and finally clears it even if poke
			// throws.
			try {
			    poking = true;
			    m.poke();
			} finally {
			    poking = false;
			}
		    }

		    if (discoverStatus != null) {
			discoverStatus.maxProgressTotal = 1;
		    }

		    // The cancel request has been handled, so the next DISCOVERY update will not end
		    // discovery again.
		    autoDiscoveryWasCancelled = false;

		    autoDiscoverUpdateToolbar();
		}
	    } else if (type == KaliUpdate.NETWORK_INFO_CHANGE
		    || type == KaliUpdate.NETWORK_INFO_CLOSE
		    || type == KaliUpdate.DEVICE_INFO_CHANGE
		    || type == KaliUpdate.DEVICE_INFO_CLOSE) {
		infoWindows.handleKaliUpdate(update);
	    } else if (type == KaliUpdate.INTERFACE_CHANGE
		    || type == KaliUpdate.INTERFACE_ADD
		    || type == KaliUpdate.INTERFACE_REMOVE
		    || type == KaliUpdate.INTERFACE_WIN_CLOSE) {
		interfaceWindows.handleKaliUpdate(update);
		if (notifierlist_link != null) {
		    notifierlist_link.handleKaliUpdate(update);
		}
	    } else if (type == KaliUpdate.ADD_EDGE
		    || type == KaliUpdate.REMOVE_EDGE
		    || type == KaliUpdate.ADD_VERTEX
		    || type == KaliUpdate.REMOVE_VERTEX) {
		if (notifierlist_link != null) {
		    notifierlist_link.handleKaliUpdate(update);
		}
	    }
	}
    }
    @Override
    public void save(Preferences prefs) {
	Map map = this.getMap();
	if (map != null) {
	    String key = this.getKey();
	    if (key != null) {
		try {
		    Object value = zoomList.getSelectedItem();
		    // With no zoom item selected, "100%" is saved.
		    if (value == null) {
			value = "100%";
		    }
		    boolean autoscale = map.isAutoScale();
		    prefs.putBoolean("autoscale", autoscale);
		    // Under autoscale the combo shows the Auto label, so the map's actual scale is saved
		    // instead.
		    if (autoscale) {
			value = new Percent(map.getScale());
		    }
		    prefs.put("scale", value.toString());
		    map.save(prefs);
		    Point pt = scrollPane.getViewport().getViewPosition();
		    prefs.putInt("map.x", pt.x);
		    prefs.putInt("map.y", pt.y);
		} catch (Throwable e) {
		}
	    }
	}
	super.save(prefs);
	if (chartListPane != null) {
	    chartListPane.save(prefs.node("charts"));
	}
	interfaceWindows.save(prefs);
    }

    /** Get preference settings for this MapPanel's scale and contents
    @param prefs The preferences node where these settings are stored.
     */
    @Override
    public boolean init(Preferences prefs) {
	boolean inited = false;
	// if scale == null, the map settings are skipped
	String scale = prefs.get("scale", null);
	if (scale != null) {
	    Map map = this.getMap();
	    boolean autoscale = prefs.getBoolean("autoscale", false);
	    if (autoscale) {
		zoomList.setSelectedItem(AUTO_ZOOM);
	    } else {
		Object value;
		// Text that is not a percentage is kept as-is and selected in the zoom list without
		// changing the map scale.
		try {
		    value = new Percent(
			    Percent.parsePercent(scale));
		} catch (NumberFormatException nan) {
		    value = scale;
		}
		if (value instanceof Number) {
		    float f = ((Number) value).floatValue();
		    // Zero, negative, NaN or infinite scales fall back to 100%, so "0%" restores as 100%.
		    if (f <= 0f || Float.isNaN(f) || Float.isInfinite(f)) {
			value = new Percent(100f);
		    }
		}
		changingScale = true;
		if (map != null) {
		    if (value instanceof Number) {
			map.setScale(((Number) value).floatValue(), !autoscale);
		    }
		    map.setAutoScale(false);
		}
		zoomList.setSelectedItem(value);
		changingScale = false;
	    }
	    if (map != null) {
		// Under autoscale, map.init(prefs) is skipped by the short-circuit. Missing map.x or map.y
		// keys keep the current view position.
		inited = autoscale || map.init(prefs);
		if (inited) {
		    // load map viewport corner from prefs and set view
		    Point pt = graphViewport.getViewPosition();
		    pt.x = prefs.getInt("map.x", pt.x);
		    pt.y = prefs.getInt("map.y", pt.y);
		    graphViewport.setViewPosition(pt);
		}
	    } else {
		inited = true;
	    }
	}
	// Every part must initialise for init to succeed. Interface windows are restored only when all
	// of them did.
	inited &= super.init(prefs);
	if (chartListPane != null) {
	    inited &= chartListPane.init(prefs.node("charts"));
	}
	if (inited) {
	    interfaceWindows.init(prefs.node(interfaceWindows.getKey()));
	}
	return inited;
    }

    @Override
    protected final void fireSelectionChanged() {
	// The cached selection is cleared before listeners are told, so they see the new selection.
	selectedVertices = null;
	super.fireSelectionChanged();
    }

    /** Loads the Layer 2 Information extension, using the map's ID
    when no graph ID is given.
     */
    @Override
    protected void loadSwitchesExtension(String graphID, String filter) {
	// A null or whitespace-only graph ID becomes the map's ID. Without a map or ID, the given
	// value passes through unchanged.
	if (graphID == null || graphID.trim().length() == 0) {
	    Map map = this.getMap();
	    if (map != null) {
		Object id = map.getID();
		if (id != null) {
		    graphID = id.toString();
		}
	    }
	}

	super.loadSwitchesExtension(graphID, filter);
    }

    @Override
    protected void checkSwitchesSupported() {
        // A connected server that supports Layer 2 while the map has it off gets the offer pane.
        // Otherwise any SwitchesPane in the viewport is disposed before the superclass replaces
        // it.
        if (isSwitchesSupported()
                && !isSwitchesEnabled() && this.isConnected()) {
            // Offer to add it.
            showDisabledSwitchesPane();
        } else if (switchesViewport != null) {
            Component switchesView = switchesViewport.getView();
            if (switchesView instanceof SwitchesPane) {
                ((SwitchesPane) switchesView).dispose();
            }
            super.checkSwitchesSupported();
        }
    }

    protected void showDisabledSwitchesPane() {
        SwitchesPane disabledSwitchesPane = new SwitchesPane(this.getMap(), this.getServer());
        disabledSwitchesPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        SwitchesDisabledPaneListener listener
                = new SwitchesDisabledPaneListener(disabledSwitchesPane);
        disabledSwitchesPane.addActionListener(listener);
        disabledSwitchesPane.addHierarchyListener(listener);
        if (switchesViewport != null) {
            switchesViewport.setView(disabledSwitchesPane);
        }
    }

    protected void fireSelectionChangedImpl() {
	this.fireSelectionChanged();
    }

    public final void refreshMap(Map m) {
	if (m != null) {
	    if (m != mMap) {
		this.setMap(m);
	    }

	    // setConnected runs for every non-null map, even when it is already the current one.
	    m.setConnected(true);
	}
    }

    @Override
    protected final boolean shouldBeEnabled() {
	return mMap != null && mMap.isEnabled() && super.shouldBeEnabled();
    }

    private void setMap(Map map) {
	Object oldMapID;
	boolean autoscale;
	Rectangle oldBounds;

	if (mMap != map) {
	    if (mMap != null) {
		oldMapID = mMap.getID();
		autoscale = mMap.isAutoScale();
		oldBounds = new Rectangle(mMap.getOffsetX(),
			mMap.getOffsetY(), mMap.getWidth(), mMap.getHeight());

		IMConnection conn = mMap.getServer();
		if (conn != null && mMap.getID() != null) {
		    // Kali updates for the old map's ID are unregistered here, before the new map
		    // registers at the same listener below.
		    conn.removeUpdater(mMap.getID(), KALI_UPDATES);
		}

		if (mMap.getName() != null && map != null
			&& !mMap.getName().equals(map.getName())) {
		    map.setName(mMap.getName());
		}

		// The old map is unhooked from this panel before dispose, so it can no longer call back
		// into it.
		mMap.setUndoManager(null);
		mMap.removePropertyChangeListener(this);
		mMap.setResyncListener(null);
		mMap.removeSelectionListener((ChangeListener) selectionListener);
		mMap.setActions(null);
		mMap.setStatusRenderer(null);
		mMap.setTransferHandler(null);

		mMap.dispose();
	    } else {
		oldMapID = null;
		oldBounds = null;
		// With no previous map, the Auto choice in the zoom list decides whether the new map
		// autoscales.
		autoscale = AUTO_ZOOM.equals(zoomList.getSelectedItem());
	    }

	    // The undo manager is shared across maps, so edits recorded against the old map are
	    // dropped before the new map is attached.
	    mUndoManager.discardAllEdits();

	    Map oldMap = mMap;
	    mMap = map;

	    if (mMap != null) {
		mMap.setDropTarget(new DropTarget(mMap,
			new IconViewDropListener(this)));
		mMap.setTransferHandler(this.getTransferHandler());
		mMap.setStatusRenderer(statusDecorator);

		mMap.addPropertyChangeListener(this);

		IMConnection conn = this.getServer();
		mMap.setServer(conn);
		conn.registerUpdater(mMap.getID(), KALI_UPDATES, this);

		mMap.setUndoManager(mUndoManager);
		mMap.setResyncListener(this);

		mMap.addSelectionListener((ChangeListener) selectionListener);
		mMap.setActions(this.getActionMap());

		// changingScale stays raised only while the scale is set from code, and is lowered right
		// after.
		changingScale = true;
		mMap.setAutoScale(autoscale);
		if (!autoscale) {
		    mMap.setScale(zoomList.getSelectedValue(), true);
		    if (oldBounds != null) {
			mMap.initBounds(oldBounds);
		    }
		}
		changingScale = false;

		mMap.setUpdateListener();

		Object newMapID = mMap.getID();
		// The device list is re-registered only when the ID changes. oldMapID is null for the
		// first map, and newMapID must not be null.
		if (!newMapID.equals(oldMapID)) {
		    MapDeviceListFactory.unregisterMapDeviceList(
			    oldMapID, this.getServer(), (MapDeviceList) devicelist);
		    MapDeviceListFactory.registerMapDeviceList(
			    newMapID, this.getServer(), (MapDeviceList) devicelist);
		}
		mMap.initDeviceListModel();
		mMap.attachMapDeviceList((MapDeviceList) devicelist);
		DeviceListModel model = mMap.getDeviceListModel();
		toolbar.setIconViewDeviceModel(model);

		if (!mMap.isVisible()) {
		    mMap.setVisible(true);
		}
	    }

	    Map newMap = mMap;
	    // oldMap and newMap are captured in locals because mMap may be replaced again before a
	    // deferred run executes, and the lambda needs fixed values.
	    Runnable run = () -> setMapImpl(oldMap, newMap);
	    // A displayable panel touched off the event thread defers the Swing work to the EDT.
	    // Otherwise it runs at once, either because we are already on the EDT or because nothing
	    // is shown yet.
	    if (this.isDisplayable()
		    && !SwingUtilities.isEventDispatchThread()) {
		SwingUtilities.invokeLater(run);
	    } else {
		run.run();
	    }
	}
    }

    protected final void setMapImpl(Map oldMap, Map newMap) {
	String title;
	String name;
	ChartManager newChartManager = null;
	Point viewPosition;

	((MapDeviceList) devicelist).setMap(
		(newMap != null) ? newMap.getID() : null, this.getServer());
	if (notifierlist_device != null && notifierlist_device instanceof MapNotifierListTable) {
	    final MapNotifierListTable mapTable = (MapNotifierListTable) notifierlist_device;
	    mapTable.setMap((newMap != null) ? newMap.getID() : null, getServer());
	} else if (notifierlist_device != null && notifierlist_device instanceof NotifierListViewer) {
	    final NotifierListViewer notifierListViewer = (NotifierListViewer) notifierlist_device;
	}
	if (notifierlist_link != null) {
	    notifierlist_link.setMap((newMap != null) ? newMap.getID() : null, getServer());
	}
	// The view position is read before the view is swapped and put back after revalidate, so
	// scrolling survives a map change.
	viewPosition = graphViewport.getViewPosition();
	if (newMap != null) {
	    graphViewport.setView(newMap);
	    newChartManager = newMap.getChartManager();
	    totalListener.setModel(newMap.getDeviceListModel());
	} else if (oldMap != null) {
	    graphViewport.setView(null);
	    totalListener.setModel(null);
	}
	ListModel listModel;
	if (newChartManager != null) {
	    listModel = newChartManager.getModel();
	    newChartManager.setDeviceSelector(new DeviceHighlighter(this));
	} else {
	    listModel = null;
	}
	if (chartListPane != null) {
	    chartListPane.setChartManager(newChartManager);
	    chartsTotalListener.setModel(listModel);
	}

	if (newMap == null && datasetPane != null) {
	    datasetPane.setConnected(false);
	}

	if (newMap != null) {
		if(connection!=null){
		// Only one DiscoverStatus is created per panel, and only for a detection map.
		if(connection.isDetectionMap(newMap.getID()) && discoverStatus == null) {
			discoverStatus = new DiscoverStatus(this);
			connection.setDetectionListenerInOpenWin(discoverStatus);
		}
	    }
	    newMap.pack();
	}

	scrollPane.revalidate();
	graphViewport.setViewPosition(viewPosition);
	// -1 is passed as the poll interval when there is no map.
	setPollInterval((newMap != null) ? newMap.getPollInterval() : -1);

	Window win = SwingUtilities.windowForComponent(this);
	this.setEnabled(newMap != null && newMap.isEnabled());

	if (newMap != null) {
	    setTitle(newMap);
	    name = newMap.getName();
            IMConnection conn = this.getServer();
            if (conn != null) {
                if (conn.isConnected() && SwitchesPane.isSwitchesSupported(conn)) {
                    String attribute = "layer2.enabled";
                    KaliEventListener switchesEnabledListener
                            = new SwitchesEnabledListener(this);
                    newMap.addAttributeListener("layer2.enabled",
                            switchesEnabledListener);
                    conn.getAttribute(newMap, null, attribute,
                            switchesEnabledListener);
                }
            }

	    title = GUIResources.getText("title", "Devices on {0}");
	    devicelist.setName(MessageFormat.format(title, name));

	    title = GUIResources.getText("title",
		    "Notifiers for devices on {0}");

	    if (notifierlist_device != null) {
		notifierlist_device.setName(MessageFormat.format(title, name));
	    }

	    if (notifierlist_link != null) {
		title = GUIResources.getText("title",
			"Notifiers for links on {0}");
		notifierlist_link.setName(MessageFormat.format(title, name));
	    }

	    if (switchesPane != null) {
		title = GUIResources.getText("title",
			"Layer 2 Info for {0}");
		switchesPane.setName(MessageFormat.format(title, name));
	    }

	    if (chartListPane != null) {
		title = GUIResources.getText("title", "Charts for {0}");
		chartListPane.setName(MessageFormat.format(title, name));
	    }

	    // The window is packed and shown later. The check is repeated inside because the map may
	    // be gone by then.
	    if (win != null && !win.isVisible()) {
		final Runnable runner = () -> {
		    if (!win.isVisible() && getMap() != null) {
			win.pack();
			win.setVisible(true);
		    }
		};

		SwingUtilities.invokeLater(runner);
	    }

	    // An edit lock held on the old map is carried over to an editable new map.
	    if (oldMap != null && oldMap.isEditing()
		    && newMap instanceof EditableMap) {
		((EditableMap) newMap).acquireEditLock();
	    }

	    setCurrentView(getCurrentViewName());
	    if (notifierlist_device != null && isNotifiersView_Device()) {
		// With notifiers listed but none selected, the first is selected; otherwise the current
		// notifier is applied.
		if (notificationListChoice != null && notificationListChoice.getItemCount() > 0
			&& notificationListChoice.getSelectedItem() == null) {
		    notificationListChoice.setSelectedIndex(0);
		} else if (notifierlist_device != null) {
		    notifierlist_device_setNotifier();
		}
	    } else if (notifierlist_link != null && isNotifiersView_Link()) {
		if (notificationListChoice != null && notificationListChoice.getItemCount() > 0
			&& notificationListChoice.getSelectedItem() == null) {
		    notificationListChoice.setSelectedIndex(0);
		} else {
		    notifierlist_link.setNotifier();
		}
	    }

	    this.installScrollingActions();

	    // Gesture zoom is wired by reflection, so the Mac-only classes need not exist elsewhere.
	    // Any failure only prints a trace.
	    if (CUtils.isMac) {
		try {
		    final Class<?> gestureListenerClass = Class.forName("com.apple.eawt.event.GestureListener");
		    final Class<?> gestureHandlerClass = Class.forName("com.dalteren.mac.ZoomHandler");
		    final Object gestureHandler = gestureHandlerClass.getConstructor(Zoomable.class).newInstance(newMap);
		    Class.forName("com.apple.eawt.event.GestureUtilities").getMethod("addGestureListenerTo",
			    JComponent.class, gestureListenerClass).invoke(null, newMap, gestureHandler);
		} catch (final Throwable t) {
		    t.printStackTrace();
		}
	    }

	    newMap.loadPopups();
	}

	// When old and new are equal, null is passed as the old value, since firePropertyChange sends
	// nothing for equal non-null values. Listeners therefore always hear about a setMap.
	firePropertyChange("map",
		(oldMap != null) && oldMap.equals(newMap) ? null : oldMap, newMap);
    }

    //
    // automated layout
    //
    private void setLayoutAnimator(LayoutAnimator layout) {
	// Replacing the animator cancels the previous one, unless the same animator is set again.
	if (mapLayouter != null && mapLayouter != layout) {
	    mapLayouter.cancel();
	}

	mapLayouter = layout;
    }

    /**
     * Starts animating the map with {@code layout}, routing the map's layout
     * updates through an {@link AutoLayoutKaliUpdateProxy} while it runs.
     */
    public void setAutoLayout(GraphLayout layout, boolean limited) {
	// The previous animator is read before setLayoutAnimator replaces it, because it decides how
	// listeners are rewired.
	LayoutAnimator oldLayouter = mapLayouter;
	final boolean exposeAtStop = limited;

	Map map = this.getMap();
	final AutoLayoutAnimator autoLayouter;
	if (map == null) {
	    autoLayouter = null;
	} else {
	    autoLayouter = new AutoLayoutAnimator(this, layout);
	}

	this.setLayoutAnimator(autoLayouter);
	if (map != null) {
	    IMConnection conn = getServer();
	    if (conn != null) {
		Object graphID = map.getID();
		int[] updates
			= AutoLayoutKaliUpdateProxy.LAYOUT_KALI_UPDATES;
		java.util.Map<XMLName, Object> attributes;
		// Updates are filtered by the map's object ID, or left unfiltered when the map has no ID.
		if (graphID != null) {
		    attributes = new HashMap<>(4);
		    attributes.put(XMLName.getInstance(KaliUpdate.OBJECT_ID),
			    graphID.toString());
		} else {
		    attributes = null;
		}

		// On the first layout, the proxy takes over the map's layout updates and the map's own
		// listener is removed.
		if (oldLayouter == null) {
		    this.autoLayoutUpdateProxy = new AutoLayoutKaliUpdateProxy(
			    this, autoLayouter, map, exposeAtStop);
		    conn.addKaliUpdateListener(graphID, attributes,
			    autoLayoutUpdateProxy, updates);
		    conn.removeKaliUpdateListener(graphID, attributes, map,
			    updates);
		} else if (mapLayouter == null) {
		    if (autoLayoutUpdateProxy != null) {
			autoLayoutUpdateProxy.stop();
		    } else {
			conn.addKaliUpdateListener(graphID, attributes, map,
				updates);
			autoLayoutUpdateProxy = null;
		    }
		}
	    }
	}

	// The zoom list switches to Auto before the animation starts.
	if (autoLayouter != null) {
	    zoomList.setSelectedItem(AUTO_ZOOM);
	    autoLayouter.start();
	}
    } // toolbar index of the map-view button

	/**
	 * Stop animating the map layout.
	 */
	public void stopAutoLayout()
	{
		// The field is read once, so the null check and setContinuous act on the same layouter.
		LayoutAnimator layouter = this.mapLayouter;
		if  (layouter != null)
		{
			if  (this.autoLayoutUpdateProxy != null)
			{
				Map map = getMap();
				if  (map != null)
				{
					if  (this.autoLayoutUpdateProxy != null)
					{
						this.autoLayoutUpdateProxy.stop();
					}
					else
					{
						IMConnection conn = getServer();
						if  (conn != null)
						{
							Object graphID = map.getID();
							java.util.Map<XMLName, Object> attributes = graphID != null ? new HashMap<XMLName, Object>(4) : null;
							if  (graphID != null)
							{
								attributes.put(XMLName.getInstance(KaliUpdate.OBJECT_ID), graphID.toString());
							}
							conn.addKaliUpdateListener(graphID, attributes, map, AutoLayoutKaliUpdateProxy.LAYOUT_KALI_UPDATES);
						}
					}
				}
				// The proxy is cleared after stopping, so a second call skips this block.
				this.autoLayoutUpdateProxy = null;
			}

			layouter.setContinuous(false);
		}

		// One last layout pass always runs, even when nothing was animating. It does nothing when
		// no layouter is set.
		doAutoMapLayout(); // make sure map layout is done
	}

	/**
	 * Repack the map.
	 */
	protected void doAutoMapLayout()
	{
		if  (this.mapLayouter != null)
		{
			this.mapLayouter.update();
		}
	}

	/*
	 * Update view.
	 */
	// WARNING: table needs to be non-null
	protected void copySelection(Map map, DeviceListTable table)
	{
		// Sync the device list table
		int numSelected = getSelectedVertexCount();
		// Row selection changes made below would otherwise reach the selection listener while the
		// copy is in progress. Events stay ignored until the copy is finished.
		this.selectionListener.setIgnoreEvents(true);

		if (numSelected == map.getVertexCount())
		{
			table.selectAll();
		}
		else
		{
			table.clearSelection();
			// Now find the selected rows and add them to the table column selection model.

			if (numSelected > 0)
			{
				TreeTableModel treeTableModel = table.getTreeTableModel();
				// For this model, vertices are matched to rows by vertex ID and tree path.
				// getRowForPath returns -1 for a node under a collapsed parent, and such rows are
				// skipped.
				if  (treeTableModel instanceof MapDeviceListTableModel)
				{
					MapDeviceListTableModel mapTableModel = (MapDeviceListTableModel) treeTableModel;
					Iterator<Vertex2D> selectedItems = map.getSelectedVertices();
					JTree tree = table.getTree();
					while (selectedItems.hasNext())
					{
						Vertex2D vertex = selectedItems.next();
						// Only vertices whose type is 0 are ever added to the table selection.
						if (vertex != null && vertex.getType() == Vertex2D.DEVICE)
						{
							DeviceListEntry entry = mapTableModel.findVertexID(vertex.getID());
							if  (entry != null)
							{
								TreeNode node = mapTableModel.getNode(entry);
								if  (node != null)
								{
									int row = tree.getRowForPath(new TreePath(ListTreeTableModel.getPath(node)));
									if (row >= 0)
									{
										table.addRowSelectionInterval(row, row);
									}
								}
							}
						}
					}
				}
				else
				{
					// Rows are walked in order, and the loop stops once j reaches the selected
					// count. The scan ends early when the selected devices come first.
					int numRows = table.getRowCount();

					for (int i = 0, j = 0; i < numRows && j < numSelected; ++i)
					{
						Vertex2D vertex = getDeviceAtRow(map, table, i);
						if (vertex != null)
						{
							if (map.isSelected(vertex))
							{
								table.addRowSelectionInterval(i, i);
								++j;
							}
						}
					}
				}
			}
		}

		this.selectionListener.setIgnoreEvents(false);
		// A change is fired only when the selected-vertex count differs from the one taken at
		// entry. Swapping which vertices are selected without changing the count fires nothing.
		if (numSelected != getSelectedVertexCount())
		{
			fireSelectionChanged();
		}
	}

	/*
	 * Update view.
	 */
	// WARNING: table needs to be non-null
	protected void copySelection(DeviceListTable table, Map map)
	{
		int numSelected = getSelectedVertexCount();

		this.selectionListener.setIgnoreEvents(true);
		// The adjusting flag brackets the selectNone and all per-row selects, and is cleared again
		// below.
		map.setSelectionIsAdjusting(true);
		map.selectNone();

		// This count was taken from the map before selectNone. When the map had nothing selected,
		// the table's rows are not copied and the map stays empty.
		if (numSelected > 0)
		{
			int[] rows = table.getSelectedRows();
	
			for (int row : rows)
			{
				Vertex2D vertex;
				// A selected row index past the current row count is logged and skipped rather
				// than passed to getDeviceAtRow.
				if (row >= table.getRowCount())
				{
					CDebug.warn("CIMDocPanel", "Illegal row in CIMDocPanel.copySelection: " + row + " >= " + table.getRowCount());
					vertex = null;
				}
				else
				{
					vertex = getDeviceAtRow(map, table, row);
				}
				if (vertex != null)
				{
					map.selectVertex(vertex, true);
				}
			}
		}

		map.setSelectionIsAdjusting(false);
		this.selectionListener.setIgnoreEvents(false);
		if (numSelected != getSelectedVertexCount())
		{
			fireSelectionChanged();
		}
	}

	/*
	 * Update view.
	 */
	// WARNING: destTable needs to be non-null
	protected void copySelection(Map srcMap, JTreeTable destTable, DefaultListTreeTableModel destModel)
	{
		// Sync the device list table
		int numSelected = getSelectedVertexCount();
		this.selectionListener.setIgnoreEvents(true);

		if (numSelected == srcMap.getVertexCount())
		{
			destTable.selectAll();
		}
		else
		{
			destTable.clearSelection();
			// Now find the selected rows and add them to the table column selection model.

			if (numSelected > 0)
			{
				TreeTableModel treeTableModel = destTable.getTreeTableModel();
				// The iterator is taken once and consumed by whichever branch runs.
				Iterator<Vertex2D> selectedItems = srcMap.getSelectedVertices();
				if  (treeTableModel instanceof MapDeviceListTableModel)
				{
					MapDeviceListTableModel mapTableModel = (MapDeviceListTableModel) treeTableModel;
					JTree tree = destTable.getTree();
					while (selectedItems.hasNext())
					{
						Vertex2D vertex = selectedItems.next();
						if (vertex != null && vertex.getType() == Vertex2D.DEVICE)
						{
							DeviceListEntry entry = mapTableModel.findVertexID(vertex.getID());
							if  (entry != null)
							{
								TreeNode node = mapTableModel.getNode(entry);
								if  (node != null)
								{
									int row = tree.getRowForPath(new TreePath(ListTreeTableModel.getPath(node)));
									if (row >= 0)
									{
										destTable.addRowSelectionInterval(row, row);
									}
								}
							}
						}
					}
				}
				else
				{
					JTree destTree = destTable.getTree();
					while (selectedItems.hasNext())
					{
						Vertex2D vertex = selectedItems.next();
						if (vertex != null && vertex.getType() == Vertex2D.DEVICE)
						{
							// Entries come from the panel's own device list, but rows are resolved
							// through destModel. A device with no node in destModel, or a hidden
							// one, is skipped.
							DeviceListEntry entry = getDeviceListEntry(vertex, this.devicelist, true);
							if  (entry != null)
							{
								TreeNode node = destModel.getNode(entry);
								if  (node != null)
								{
									int row = destTree.getRowForPath(new TreePath(ListTreeTableModel.getPath(node)));
									if (row >= 0)
									{
										destTable.addRowSelectionInterval(row, row);
									}
								}
							}
						}
					}
				}
			}
		}

		this.selectionListener.setIgnoreEvents(false);
		// This compares against the destination table's selected row count, not the map's. If 3
		// vertices are selected but only 2 of their rows are visible, the counts differ and a
		// change is fired.
		if (numSelected != destTable.getSelectedRowCount())
		{
			fireSelectionChanged();
		}
	}

	/*
	 * Update view.
	 */
	// WARNING: table needs to be non-null
	protected void copySelection(JTreeTable srcTable, DefaultListTreeTableModel srcModel, Map destMap)
	{
		int numSelected = getSelectedVertexCount();

		this.selectionListener.setIgnoreEvents(true);
		destMap.setSelectionIsAdjusting(true);
		destMap.selectNone();

		if (numSelected > 0)
		{
			int[] rows = srcTable.getSelectedRows();

			int numSrcRows = srcTable.getRowCount();

			JTree srcTree = srcTable.getTree();

			for (int row : rows)
			{
				// Row indices outside 0 to rowCount-1 are skipped without a warning.
				if (row >= 0 && row < numSrcRows)
				{
					DeviceListEntry entry = getDeviceInfo(row, srcTree, srcModel);
					if  (entry != null)
					{
						// Rows are matched to map vertices by vertex ID. Entries whose vertex is
						// not in destMap are ignored.
						Vertex2D vertex = destMap.getVertex2D(entry.getVertexID());
						if  (vertex != null)
						{
							destMap.selectVertex(vertex, true);
						}
					}
				}
			}
		}

		destMap.setSelectionIsAdjusting(false);
		this.selectionListener.setIgnoreEvents(false);
		if (numSelected != getSelectedVertexCount())
		{
			fireSelectionChanged();
		}
	}

	/**
	 * Extend to create appropriate list area component.
	 */
	@Override
	protected DeviceListPane.SelectionCombiner createSelectionListener()
	{
		return new MapSelectionCombiner(this);
	}

	/**
	 * Create the toolbar for map mode.
	 */
	@Override
	protected final void initToolBar(DeviceListToolBar deviceToolbar, ButtonGroup group)
	{
		ActionMap actions = getActionMap();

		// Superclass buttons come first. The first three components then get segment positions
		// middle, middle and last, each only if that many components exist.
		super.initToolBar(deviceToolbar, group);

		int position = 0;
		if (deviceToolbar.getComponentCount() > position)
		{
			JComponent comp = (JComponent) deviceToolbar.getComponent(position);
			comp.putClientProperty("JButton.segmentPosition", "middle");
		}
		++position;
		if (deviceToolbar.getComponentCount() > position)
		{
			JComponent comp = (JComponent) deviceToolbar.getComponent(position);
			comp.putClientProperty("JButton.segmentPosition", "middle");
		}
		++position;
		if (deviceToolbar.getComponentCount() > position)
		{
			JComponent comp = (JComponent) deviceToolbar.getComponent(position);
			comp.putClientProperty("JButton.segmentPosition", "last");
		}

		// When a switch button exists, it is removed, and later insertions count from its slot.
		if (this.switchButtonPosition >= 0)
		{
			// remove the switch button
			deviceToolbar.remove(this.switchButtonPosition);
			position = this.switchButtonPosition;
		}

		// sub-group starts back up at 0
		short btnIndex = 0;

		// edit/read-only mode
		AbstractButton button = new GenericToggleButton(null, READ_ONLY_ICON, (ToggleAction) actions.get("edit-map"));
		button.setDisabledIcon(DISABLED_READ_ONLY_ICON);
		button.setSelectedIcon(WRITE_ICON);
		button.setDisabledSelectedIcon(DISABLED_WRITE_ICON);
		// The unselected icon doubles as the pressed icon.
		button.setPressedIcon(button.getIcon());
		button.setFocusable(false);

		++position;
		deviceToolbar.add(button, btnIndex++);
		button.putClientProperty("JButton.segmentPosition", "only");
        button.setSelected(false);
        button.setToolTipText(GUIResources.getText("tooltip", "Map Editor On/Off"));

		// add separator
		deviceToolbar.addSeparator(btnIndex++);
		++position;

		// icon view
		ToggleAction action = (ToggleAction) actions.get("map");
		if (action == null)
		{
			action = new ChangeViewAction(this, "map");
			CGenericFrame.addAction(action, actions);
		}
		GenericToggleButton viewButton = new GenericToggleButton(null, CUtils.getImageIcon("/com/dalteren/resource/view_map_16.png"), action);
		viewButton.setFocusable(false);
		deviceToolbar.add(viewButton, btnIndex);
		// This records where the map-view button landed. With the edit button at 0 and the
		// separator at 1, it is 2, the same as the initial value.
		this.MAPVIEW_ICON_INDEX = btnIndex;
		++position;
		viewButton.putClientProperty("JButton.segmentPosition", "first");
		group.add(viewButton);
        viewButton.setSelected(isIconView());
        viewButton.setToolTipText(GUIResources.getText("tooltip", "Map View"));

		// Detection maps get neither the chart view button nor the total label.
		if (!this.isForDetectionMap)
		{
			deviceToolbar.addSeparator(position);

			// charts view
			action = (ToggleAction) actions.get("charts");
			if (action == null)
			{
				action = new ChangeViewAction(this, "charts");
				CGenericFrame.addAction(action, actions);
			}
			viewButton = new GenericToggleButton(null, CUtils.getImageIcon("/com/dalteren/resource/view_chart_16.png"), action);
			viewButton.setFocusable(false);
			viewButton.addMouseListener(new ChartListMenuListener(this));
			deviceToolbar.add(viewButton, position++);
			viewButton.putClientProperty("JButton.segmentPosition", "first");
			group.add(viewButton);
            viewButton.setSelected(isChartsView());
            viewButton.setToolTipText(GUIResources.getText("tooltip", "Chart View"));
		}

		// The dataset button is added only for non-detection maps that have a dataset pane.
		if (this.isForDetectionMap || this.datasetPane == null)
		{
		}
		else
		{
			// dataset view
			action = (ToggleAction) actions.get("datasets");
			if (action == null)
			{
				action = new DatasetViewAction(this);
				actions.put("datasets", action);
			}
			viewButton = new GenericToggleButton(null, CUtils.getImageIcon("/com/dalteren/resource/view_dataset_16.png"), action);
			viewButton.setFocusable(false);
			deviceToolbar.add(viewButton, position++);
			viewButton.putClientProperty("JButton.segmentPosition", "last");
			group.add(viewButton);
            viewButton.setSelected(isDatasetView());
            viewButton.setToolTipText(GUIResources.getText("tooltip", "Dataset View"));
		}

		if (!this.isForDetectionMap)
		{
			// The labeller is created once and reused if the toolbar is built again.
			if (this.chartsTotalListener == null)
			{
				this.chartsTotalListener = createChartTotalLabeller();
			}
			deviceToolbar.add(this.chartsTotalListener, position++); // display total in view toolbar
		}
	}

	@Override
	protected DeviceListTable createDeviceListView(IMConnection server, FilteredDeviceTreeTableModel tableModel)
	{
		DeviceListTable table = new MapDeviceList(server);

		table.getTree().setCellRenderer(new DnDFeedbackRenderer());

		if (tableModel != null)
		{
			table.setModel(tableModel);
		}

        // Tab and Shift-Tab are removed at every level of the parent chain, because a binding left
        // in any parent map would still match.
        InputMap im = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final KeyStroke tabKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        final KeyStroke shiftTabKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK);
		for  (; im != null; im = im.getParent())
		{
			im.remove(tabKeyStroke);
			im.remove(shiftTabKeyStroke);
		}

		return table;
	}

	@Override
	protected DeviceNotifierListTable createNotifierListView(IMConnection conn, NotifierTreeTableModel notifierModel)
	{
		DeviceNotifierListTable table = new MapNotifierListTable(this);

		table.getTree().setCellRenderer(new DnDFeedbackRenderer());

		if  (notifierModel != null)
		{
			table.setModel((TreeTableModel) notifierModel);
		}

        InputMap im = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final KeyStroke tabKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        final KeyStroke shiftTabKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK);
		for  (; im != null; im = im.getParent())
		{
			im.remove(tabKeyStroke);
			im.remove(shiftTabKeyStroke);
		}

		return table;
	}

	/**
	 * Create the dataset view, for displaying live data feed
	 */
	@Override
    protected com.dalteren.intermapper.vertexlist.DataTypeListPane createDatasetView(JLabel label, DeviceTreeTableModel tableModel)
	{
		// When the device list already uses a DeviceTreeTableModel, that model replaces the
		// argument, so the dataset view shares the list's model.
		TreeTableModel treeTableModel = this.devicelist.getTreeTableModel();
		if (treeTableModel instanceof DeviceTreeTableModel)
		{
			tableModel = (DeviceTreeTableModel) treeTableModel;
		}

		DataTypeListPane pane = super.createDatasetView(label, tableModel);

		// disable focus traversal on the data pane proper
		pane.setFocusTraversalKeysEnabled(false);
		// remove the tab and shift-tab bindings from the pane
        InputMap im = pane.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final KeyStroke tabKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        final KeyStroke shiftTabKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK);
		for  (; im != null; im = im.getParent())
		{
			im.remove(tabKeyStroke);
			im.remove(shiftTabKeyStroke);
		}
		// remove the tab and shift-tab bindings from the table
		JComponent comp = pane.getTable();
		if  (comp != null)
		{
			for  (im = comp.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); im != null; im = im.getParent())
			{
				im.remove(tabKeyStroke);
				im.remove(shiftTabKeyStroke);
			}
		}
		// remove the tab and shift-tab bindings from the filter tree
		comp = pane.getFilterTree();
		if  (comp != null)
		{
			for  (im = comp.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); im != null; im = im.getParent())
			{
				im.remove(tabKeyStroke);
				im.remove(shiftTabKeyStroke);
			}
		}

		return pane;
	}

	// ---- nested class from CIMDocPanel.6.java


	/**
	 * Forwards selection changes while the map view is shown.
	 */
	protected static final class MapSelectionCombiner extends SelectionCombiner
		implements ChangeListener
	{
		MapSelectionCombiner(CIMDocPanel panel)
		{
			super(panel);
		}

		@Override
		public void stateChanged(ChangeEvent e)
		{
			// Events are dropped while a copySelection has them suppressed, and forwarded only in
			// icon view. Nothing is forwarded when the panel reference yields null.
			if (!this.ignoreEvents)
			{
				CIMDocPanel panel = (CIMDocPanel) this.panelRef.get();
				if (panel != null && panel.isIconView())
				{
					panel.fireSelectionChangedImpl();
				}
			}
		}
}


	// ---- nested class from CIMDocPanel.7.java

    /**
     * Tree layout with orientation NORTH, registered under the key "layout-tree-up". The other
     * three tree actions differ only in their key and their SwingConstants direction.
     */
    private static class TreeUpLayoutAction extends LayoutAction {
        public TreeUpLayoutAction(final CIMDocPanel docPanel) {
            super("layout-tree-up", docPanel);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A new layout object is built on every run, so no layout state carries over between
            // runs.
            doLayout(docPanel, new BJLTreeLayout(SwingConstants.NORTH));
        }
}


	// ---- nested class from CIMDocPanel.7.java


    private static class TreeLeftLayoutAction extends LayoutAction {
        public TreeLeftLayoutAction(final CIMDocPanel docPanel) {
            super("layout-tree-left", docPanel);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doLayout(docPanel, new BJLTreeLayout(SwingConstants.WEST));
        }
}


	// ---- nested class from CIMDocPanel.7.java


    private static class TreeRightLayoutAction extends LayoutAction {
        public TreeRightLayoutAction(final CIMDocPanel docPanel) {
            super("layout-tree-right", docPanel);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doLayout(docPanel, new BJLTreeLayout(SwingConstants.EAST));
        }
}


	// ---- nested class from CIMDocPanel.7.java


    private static class TreeDownLayoutAction extends LayoutAction {
        public TreeDownLayoutAction(final CIMDocPanel docPanel) {
            super("layout-tree-down", docPanel);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doLayout(docPanel, new BJLTreeLayout(SwingConstants.SOUTH));
        }
}


    /**
     * Registers the panel's map actions. Mode-independent actions go into actions. Actions shared
     * with the device list and notifier tables go into a fresh mapActionMap, which is chained
     * beneath actions and also added to each list's own map. Editing actions and their keystrokes
     * are installed only when MapFactory reports editable maps, and isForDetectionMap selects a
     * smaller set in each group.
     */
    protected void installMapActions(ActionMap actions) {
        // Replaced with a new, empty map on every call.
        scrollingEditActionMap = new ActionMap();
        ActionMap mapActionMap = new ActionMap();

        // Walk up to the root of the given ActionMap's parent chain
        ActionMap paneActionMap = actions;
        // Walk to the far end of the parent chain and attach mapActionMap there, so any key not
        // found in actions or its existing parents falls through to the shared map-level actions.
        // Attaching at the root keeps the current chain intact. Because a map's own entries are
        // checked before its parent's, a key put directly into actions hides the same key in
        // mapActionMap. A second call finds the previous mapActionMap as the root and hangs the
        // new one beneath it, so keys in the earlier map are found first.
        ActionMap paneParentActionMap = paneActionMap.getParent();
        while (paneParentActionMap != null) {
            paneActionMap = paneParentActionMap;
            paneParentActionMap = paneActionMap.getParent();
        }

        // Hang the shared map-level actions below the root
        paneActionMap.setParent(mapActionMap);

        // This runs before any map action is added to actions. A later entry stored under the same
        // key replaces whatever this call put there.
        CGenericFrame.addDefaultContextualActions(actions);

        // Action maps of the device list and the notifier tables
        ActionMap deviceListActionMap = devicelist.getActionMap();
        // The notifier tables may be absent. Every later use of these maps checks for null first;
        // the device list map is used without such a check.
        ActionMap notifierListActionMap_device =
                notifierlist_device != null ? notifierlist_device.getActionMap() : null;
        ActionMap notifierListActionMap_link =
                notifierlist_link != null ? notifierlist_link.getActionMap() : null;

        // Install actions that are only available when editing maps...
        if (MapFactory.hasEditableMaps()) {
            // Keystrokes for adding and removing devices and networks
            InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            // These bindings use focused-window scope, so they fire while any component in this
            // panel's window has focus, including the device list and notifier tables. They are
            // installed only when editable maps exist.
            Action action;
            Object command;

            action = new DeviceAddAction(this);
            // The command key is taken from the action's NAME, so a binding follows the action if
            // its name changes. The same key must then be used in actions.put for the binding to
            // resolve.
            command = action.getValue(Action.NAME);
            // Three keystrokes reach the same command: the keypad plus, VK_PLUS, and VK_EQUALS.
            // VK_EQUALS is included because on layouts where plus shares the "=" key, pressing
            // that key without Shift reports VK_EQUALS.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, MenuBuilder.META_KEY), command);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, MenuBuilder.META_KEY), command);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, MenuBuilder.META_KEY), command);
            actions.put(command, action);

            action = new NetworkAddAction(this);
            command = action.getValue(Action.NAME);
            // Same three keys as device add, with Shift added. KeyStroke.getKeyStroke maps the old
            // SHIFT_MASK and the newer SHIFT_DOWN_MASK to the same modifier, so mixing the two
            // styles in this method still yields matching keystrokes.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD,
                    MenuBuilder.META_KEY | InputEvent.SHIFT_MASK), command);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,
                    MenuBuilder.META_KEY | InputEvent.SHIFT_MASK), command);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS,
                    MenuBuilder.META_KEY | InputEvent.SHIFT_MASK), command);
            actions.put(command, action);

            // Both remove actions are NetworkRemoveAction instances, so they get fixed, distinct
            // command keys rather than their NAME values. This keeps the forcing variant from
            // replacing the plain one in actions.
            command = "delete-network";
            action = new NetworkRemoveAction(this);
            actions.put(command, action);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_H,
                    MenuBuilder.META_KEY | InputEvent.SHIFT_DOWN_MASK), command);
            // The variant constructed with true is the one bound to Meta+Shift+Alt+Delete. The
            // plain remove is bound to Meta+Shift+H.
            command = "force-delete-network";
            action = new NetworkRemoveAction(this, true);
            actions.put(command, action);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                    MenuBuilder.META_KEY | InputEvent.SHIFT_MASK | InputEvent.ALT_MASK),
                    command);

            action = new EditMapAction(this);
            command = action.getValue(Action.NAME);
            // The Tab binding uses the action's NAME as its command, but the action is registered
            // through addAction rather than put. The binding resolves only if addAction stores the
            // action under that same NAME.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), command);
            CGenericFrame.addAction(action, actions);

            // The two branches are maintained as separate lists. Adding an action to one does not
            // make it appear in the other. The detection-map list is shorter and is the only one
            // that registers Vertex2DMoveAction.
            if (!isForDetectionMap) {
                CGenericFrame.addAction(new EmptyDeviceAddAction(this), actions);
                CGenericFrame.addAction(new GroupDevicesAction(this), actions);
                CGenericFrame.addAction(new UnGroupDevicesAction(this), actions);
                CGenericFrame.addAction(new InterfaceStatisticsAction(this), actions);
                CGenericFrame.addAction(new InterfaceAlertStatusAction(this), actions);
                CGenericFrame.addAction(new DeviceUtilizationAction(this), actions);
                CGenericFrame.addAction(new DeviceErrorsAction(this), actions);
                CGenericFrame.addAction(new DeviceDiscardsAndOutagesAction(this), actions);
                CGenericFrame.addAction(new InterfaceBehaviorAction(this), actions);
                CGenericFrame.addAction(new AutoDiscoverAction(this), actions);
                CGenericFrame.addAction(new TextObjectAddAction(this), actions);
                CGenericFrame.addAction(new IconObjectAddAction(this), actions);
                CGenericFrame.addAction(new CreateMapAction(this), actions);
                CGenericFrame.addAction(new CloneMapAction(this), actions);
                CGenericFrame.addAction(new SaveMapOnServerAction(this), actions);
                CGenericFrame.addAction(new SaveAsOnServerAction(this), actions);
                CGenericFrame.addAction(new RestoreMapAction(this), actions);
                CGenericFrame.addAction(new RevertMapAction(this), actions);
                CGenericFrame.addAction(new DisableMapAction(this), actions);
                CGenericFrame.addAction(new EditServerSettingsAction(this), actions);
                CGenericFrame.addAction(new EditMapSettingsAction(this), actions);
                CGenericFrame.addAction(new DeviceThresholdsSetAction(this), actions);
                CGenericFrame.addAction(new TrafficThresholdsSetAction(this), actions);
                CGenericFrame.addAction(new ReloadProbesAction(this), actions);
                CGenericFrame.addAction(new SetCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new AddCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new AddNewCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new ClearCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new RemoveCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new Edge2DAddAction(this), actions);
                CGenericFrame.addAction(new Vertex2DAttachAction(this), actions);
                CGenericFrame.addAction(new SubnetScanAction(this), actions);
                CGenericFrame.addAction(new CancelSubnetScanAction(this), actions);
                CGenericFrame.addAction(new CommunitySetAction(this), actions);
                CGenericFrame.addAction(new ProbeSetAction(this), actions);
                CGenericFrame.addAction(new TimeoutSetAction(this), actions);
                CGenericFrame.addAction(new CommentSetAction(this), actions);
                CGenericFrame.addAction(new BehaviorSetAction(this), actions);
                CGenericFrame.addAction(new DevicePollIntervalSetAction(this), actions);
                CGenericFrame.addAction(new DeviceDataRetentionSetAction(this), actions);
                CGenericFrame.addAction(new DeviceKindSetAction(this), actions);
                CGenericFrame.addAction(new ResetShortPktlossAction(this), actions);
                CGenericFrame.addAction(new AddressSetAction(this), actions);
                CGenericFrame.addAction(new TrapLoggingSetAction(this), actions);
                CGenericFrame.addAction(new AttachNotificationAction(this), actions);
                CGenericFrame.addAction(new Vertex2DShapeAction(this), actions);
                CGenericFrame.addAction(new Vertex2DColorAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextFontAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextSizeAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextStyleAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextPositionAction(this), actions);
                CGenericFrame.addAction(new Vertex2DLabelAction(this), actions);
            } else {
                CGenericFrame.addAction(new EmptyDeviceAddAction(this), actions);
                CGenericFrame.addAction(new GroupDevicesAction(this), actions);
                CGenericFrame.addAction(new UnGroupDevicesAction(this), actions);
                CGenericFrame.addAction(new InterfaceStatisticsAction(this), actions);
                CGenericFrame.addAction(new InterfaceBehaviorAction(this), actions);
                CGenericFrame.addAction(new AutoDiscoverAction(this), actions);
                CGenericFrame.addAction(new TextObjectAddAction(this), actions);
                CGenericFrame.addAction(new IconObjectAddAction(this), actions);
                CGenericFrame.addAction(new SaveMapOnServerAction(this), actions);
                CGenericFrame.addAction(new SaveAsOnServerAction(this), actions);
                CGenericFrame.addAction(new RestoreMapAction(this), actions);
                CGenericFrame.addAction(new EditServerSettingsAction(this), actions);
                CGenericFrame.addAction(new EditMapSettingsAction(this), actions);
                CGenericFrame.addAction(new ReloadProbesAction(this), actions);
                CGenericFrame.addAction(new SetCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new AddCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new AddNewCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new ClearCalibrationPointAction(this), actions);
                CGenericFrame.addAction(new RemoveCalibrationPointAction(this), actions);
                // Registered only for detection maps. The non-detection branch has no move action.
                CGenericFrame.addAction(new Vertex2DMoveAction(this), actions);
                CGenericFrame.addAction(new Edge2DAddAction(this), actions);
                CGenericFrame.addAction(new Vertex2DAttachAction(this), actions);
                CGenericFrame.addAction(new SubnetScanAction(this), actions);
                CGenericFrame.addAction(new CancelSubnetScanAction(this), actions);
                CGenericFrame.addAction(new CommunitySetAction(this), actions);
                CGenericFrame.addAction(new ProbeSetAction(this), actions);
                CGenericFrame.addAction(new TimeoutSetAction(this), actions);
                CGenericFrame.addAction(new CommentSetAction(this), actions);
                CGenericFrame.addAction(new BehaviorSetAction(this), actions);
                CGenericFrame.addAction(new DeviceKindSetAction(this), actions);
                CGenericFrame.addAction(new AddressSetAction(this), actions);
                CGenericFrame.addAction(new TrapLoggingSetAction(this), actions);
                CGenericFrame.addAction(new Vertex2DShapeAction(this), actions);
                CGenericFrame.addAction(new Vertex2DColorAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextFontAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextSizeAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextStyleAction(this), actions);
                CGenericFrame.addAction(new Vertex2DTextPositionAction(this), actions);
                CGenericFrame.addAction(new Vertex2DLabelAction(this), actions);
            }

            // Copy is shared by the map, the device list and the notifier tables
            Action copyAction = new Vertex2DCopyAction(this);
            // One copy instance is shared by the map, the device list and both notifier tables.
            // Any enabled state on it therefore applies in all of them at once.
            CGenericFrame.addAction(copyAction, mapActionMap);
            CGenericFrame.addAction(copyAction, deviceListActionMap);
            if (notifierListActionMap_device != null)
                CGenericFrame.addAction(copyAction, notifierListActionMap_device);
            if (notifierListActionMap_link != null)
                CGenericFrame.addAction(copyAction, notifierListActionMap_link);
            // Also store the shared copy under the literal key "copy", the name Swing's standard
            // key bindings use for the clipboard copy command. A component's own action map is
            // consulted before its parent, so this entry takes the place of any inherited "copy"
            // in the device list and notifier tables. Without editable maps none of these puts
            // happen, and the lists keep whatever "copy" they already resolve to.
            command = "copy";
            mapActionMap.put(command, copyAction);
            deviceListActionMap.put(command, copyAction);
            if (notifierListActionMap_device != null)
                notifierListActionMap_device.put(command, copyAction);
            if (notifierListActionMap_link != null)
                notifierListActionMap_link.put(command, copyAction);

            if (isForDetectionMap) {
                // For detection maps, removal goes through the device notifier table. Unlike the
                // other shared actions, it is not added to the link notifier table's map.
                Action clearAction = new DetectionMapNotifierTable.DeleteNotifierAction(notifierlist_device, this);
                CGenericFrame.addAction(clearAction, mapActionMap);
                CGenericFrame.addAction(clearAction, deviceListActionMap);
                if (notifierListActionMap_device != null)
                    CGenericFrame.addAction(clearAction, notifierListActionMap_device);
            } else {
                Action clearAction = new Vertex2DRemoveAction(this);
                CGenericFrame.addAction(clearAction, mapActionMap);
                CGenericFrame.addAction(clearAction, deviceListActionMap);
                if (notifierListActionMap_device != null)
                    CGenericFrame.addAction(clearAction, notifierListActionMap_device);
                if (notifierListActionMap_link != null)
                    CGenericFrame.addAction(clearAction, notifierListActionMap_link);

                action = new Vertex2DPasteAction(this);
                CGenericFrame.addAction(action, mapActionMap);
                CGenericFrame.addAction(action, deviceListActionMap);
                if (notifierListActionMap_device != null)
                    CGenericFrame.addAction(action, notifierListActionMap_device);
                if (notifierListActionMap_link != null)
                    CGenericFrame.addAction(action, notifierListActionMap_link);
                command = "paste";
                mapActionMap.put(command, action);
                deviceListActionMap.put(command, action);
                if (notifierListActionMap_device != null)
                    notifierListActionMap_device.put(command, action);
                if (notifierListActionMap_link != null)
                    notifierListActionMap_link.put(command, action);

                // Cut is built from copy followed by remove
                action = new Vertex2DCutAction(this, copyAction, clearAction);
                // Cut is built from the same copy and remove instances that are registered in the
                // maps above. It must be created after both, and in detection maps no cut or paste
                // is installed at all.
                CGenericFrame.addAction(action, mapActionMap);
                CGenericFrame.addAction(action, deviceListActionMap);
                if (notifierListActionMap_device != null)
                    CGenericFrame.addAction(action, notifierListActionMap_device);
                if (notifierListActionMap_link != null)
                    CGenericFrame.addAction(action, notifierListActionMap_link);
                command = "cut";
                mapActionMap.put(command, action);
                deviceListActionMap.put(command, action);
                if (notifierListActionMap_device != null)
                    notifierListActionMap_device.put(command, action);
                if (notifierListActionMap_link != null)
                    notifierListActionMap_link.put(command, action);
            }

            // The set and clear actions owned by the reference action are registered separately,
            // so each is reachable under its own key.
            Vertex2DSetReferenceAction setReferenceAction = new Vertex2DSetReferenceAction(this);
            CGenericFrame.addAction(setReferenceAction, actions);
            CGenericFrame.addAction(setReferenceAction.getSetAction(), actions);
            CGenericFrame.addAction(setReferenceAction.getClearAction(), actions);

            CGenericFrame.addAction(new Vertex2DStarAction(this), actions);
            CGenericFrame.addAction(new Vertex2DBusAction(this), actions);
            CGenericFrame.addAction(new Vertex2DCycleAction(this), actions);
            CGenericFrame.addAction(new Vertex2DRotateAction(this), actions);
            CGenericFrame.addAction(new Vertex2DScaleAction(this), actions);
            CGenericFrame.addAction(new Vertex2DAlignAction(this), actions);
            CGenericFrame.addAction(new OrganicLayoutAction(this), actions);
            CGenericFrame.addAction(new TreeUpLayoutAction(this), actions);
            CGenericFrame.addAction(new TreeDownLayoutAction(this), actions);
            CGenericFrame.addAction(new TreeLeftLayoutAction(this), actions);
            CGenericFrame.addAction(new TreeRightLayoutAction(this), actions);
            CGenericFrame.addAction(new GridLayoutAction(this), actions);
        }

        // Select-all is added to all four maps whether or not maps are editable. Unlike copy,
        // paste and cut, it is not also stored under an explicit key.
        Action action = new SelectAllVerticesAction(this);
        CGenericFrame.addAction(action, mapActionMap);
        CGenericFrame.addAction(action, deviceListActionMap);
        if (notifierListActionMap_device != null)
            CGenericFrame.addAction(action, notifierListActionMap_device);
        if (notifierListActionMap_link != null)
            CGenericFrame.addAction(action, notifierListActionMap_link);

        // Actions available in every mode, for the full set of maps. The detection-map branch
        // below installs a subset and adds nothing of its own.
        if (!isForDetectionMap) {
            // This action goes only into mapActionMap. From the panel it is still reached through
            // the parent chain set up above, but it is not installed in the device list or
            // notifier tables.
            action = new SelectUnselectedVertices(this);
            CGenericFrame.addAction(action, mapActionMap);
            action = new SelectAdjacentAction(this);
            CGenericFrame.addAction(action, actions);
            action = new AcknowledgeAction(this);
            CGenericFrame.addAction(action, actions);
            action = new UnAcknowledgeAction(this);
            CGenericFrame.addAction(action, actions);
            action = new HelperAppAction(this);
            CGenericFrame.addAction(action, actions);
            action = new InterfaceListAction(this);
            CGenericFrame.addAction(action, actions);
            action = new GetInfoAction(this);
            CGenericFrame.addAction(action, actions);
            action = new FlowWindowAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ReportsWindowAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ShowDeviceInLayer2Action(this);
            CGenericFrame.addAction(action, actions);
            action = new SNMPWalkAction(this);
            CGenericFrame.addAction(action, actions);
            action = new BuiltinDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new HelperDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new URLDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new NoneDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ResetDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new RefreshDeviceAction(this);
            CGenericFrame.addAction(action, actions);
            action = new MapSelectDevicesAction(this);
            CGenericFrame.addAction(action, actions);
            action = new MapSelectDownDevicesAction(this);
            CGenericFrame.addAction(action, actions);
            action = new MapSelectUpDevicesAction(this);
            CGenericFrame.addAction(action, actions);
            action = new SelectNetworksAction(this);
            CGenericFrame.addAction(action, actions);
            action = new SelectDownInterfaces(this);
            CGenericFrame.addAction(action, actions);
            action = new SelectSizedNetworksAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ImportMapAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ImportDataAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ImportProbeAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ImportMIBAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ExportDataAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ExportMapAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ExportPNGAction(this);
            CGenericFrame.addAction(action, actions);
            action = new LoginAction(this);
            CGenericFrame.addAction(action, actions);
            action = new LogoutAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ShowAllChartsAction(this);
            CGenericFrame.addAction(action, actions);
            action = new HideAllChartsAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ChartListAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ContextualChartListAction(this);
            CGenericFrame.addAction(action, actions);
            action = new Vertex2DPopupAction(this);
            CGenericFrame.addAction(action, actions);
            action = new OpenDeviceListAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ShowDeviceOnMapAction(this);
            CGenericFrame.addAction(action, actions);
            // Find-again belongs to the find action and is registered next to it, so each resolves
            // under its own key. The same pairing appears in the detection-map branch.
            MapFindAction findAction = new MapFindAction(this);
            CGenericFrame.addAction(findAction, actions);
            CGenericFrame.addAction(findAction.getFindAgainAction(), actions);
            action = new ServerLogAction(this);
            CGenericFrame.addAction(action, actions);
            action = new RegisterServerAction(this);
            CGenericFrame.addAction(action, actions);
        } else {
            action = new SelectUnselectedVertices(this);
            CGenericFrame.addAction(action, mapActionMap);
            action = new SelectAdjacentAction(this);
            CGenericFrame.addAction(action, actions);
            action = new GetInfoAction(this);
            CGenericFrame.addAction(action, actions);
            action = new BuiltinDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new NoneDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ResetDefaultAction(this);
            CGenericFrame.addAction(action, actions);
            action = new RefreshDeviceAction(this);
            CGenericFrame.addAction(action, actions);
            action = new MapSelectDevicesAction(this);
            CGenericFrame.addAction(action, actions);
            action = new SelectSizedNetworksAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ExportDataAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ExportMapAction(this);
            CGenericFrame.addAction(action, actions);
            action = new ExportPNGAction(this);
            CGenericFrame.addAction(action, actions);
            action = new LoginAction(this);
            CGenericFrame.addAction(action, actions);
            action = new LogoutAction(this);
            CGenericFrame.addAction(action, actions);
            action = new Vertex2DPopupAction(this);
            CGenericFrame.addAction(action, actions);
            action = new OpenDeviceListAction(this);
            CGenericFrame.addAction(action, actions);
            MapFindAction findAction = new MapFindAction(this);
            CGenericFrame.addAction(findAction, actions);
            CGenericFrame.addAction(findAction.getFindAgainAction(), actions);
            action = new ServerLogAction(this);
            CGenericFrame.addAction(action, actions);
            action = new RegisterServerAction(this);
            CGenericFrame.addAction(action, actions);
        }
    }

	// ---- nested class from CIMDocPanel.8.java


    /**
     * This gives the vertex flavor its own representation class, so delete can tell it apart from
     * the DeviceListEntry flavor by class alone. copy registers a plain List under this flavor's
     * class, which is why delete also accepts a List.
     */
    private static class VertexList {
        public final List<Vertex2D> vertices;

        VertexList(final List<Vertex2D> vList) {
            vertices = vList;
        }
}


    /**
     * While the map is editing, scrollingEditActionMap sits in front of the scroll pane's own map,
     * with that map as its parent. When editing stops, the parent is put back and the link is
     * cleared. The identity checks keep repeated calls from chaining the map to itself, which
     * would make a parent cycle.
     */
    private void installScrollingActions() {
        ActionMap actionMap = scrollPane.getActionMap();

        if ((mMap == null) || !mMap.isEditing()) {
            if (actionMap == scrollingEditActionMap) {
                scrollPane.setActionMap(scrollingEditActionMap.getParent());
                scrollingEditActionMap.setParent(null);
            }
        } else if ((actionMap != null) && (actionMap != scrollingEditActionMap)) {
            scrollingEditActionMap.setParent(actionMap);
            scrollPane.setActionMap(scrollingEditActionMap);
        }

        return;
    }

    /**
     * A negative poll hides the combo box, while zero or more shows it. mMap is read even when
     * hidden, so it must be non-null. The value is looked up in the current items first, then in
     * EXTRA_POLL_INTERVALS. If it is found in neither, the selection is set to null.
     */
    private void setPollInterval(final int poll) {
        boolean showPoll = (poll >= 0);

        pollList.setVisible(showPoll);
        pollList.setEnabled(showPoll && mMap.isEditing());

        if (showPoll) {
            PollInterval value = null;

            for (int i = 0; (value == null) && (i < pollList.getItemCount()); i++) {
                Object item = pollList.getItemAt(i);
                PollInterval interval;

                // Items that are not PollInterval are skipped, so they can never be selected here.
                if (!(item instanceof PollInterval)) continue;

                interval = (PollInterval)item;

                if (poll == interval.getInterval()) {
                    value = interval;
                }
            }

            if (value == null) {
                // This loop has no early exit, so if two extras share an interval the last one
                // wins.
                for (PollInterval intvl : PollInterval.EXTRA_POLL_INTERVALS) {
                    if (poll == intvl.getInterval()) {
                        value = intvl;
                    }
                }

                // The extras are added only when needed, so the matching extra becomes an item
                // before it is selected.
                if (value != null) {
                    pollList.addExtras();
                }
            }

            pollList.setSelectedItem(value);
        }

        return;
    }

    /**
     * The panel is shown only while subnets, batches or remaining is positive; pending alone never
     * keeps it visible. Once hidden, the field is nulled, so the next call builds a fresh
     * DiscoverStatus.
     */
    private void setDiscoverStatus(final String status,
                                   final int subnets,
                                   final int batches,
                                   final int remaining,
                                   final int pending) {
        boolean visible = ((subnets > 0) || (batches > 0) || (remaining > 0));

        if (discoverStatus == null) {
            discoverStatus = new DiscoverStatus(this);

            if ((connection != null) && (mMap != null) && connection.isDetectionMap(mMap.getID())) {
                discoverStatus = new DiscoverStatus(this);
                connection.setDetectionListenerInOpenWin(discoverStatus);
                discoverStatus.onStartReceiveMessages();
            }
        }

        // The status is only pushed while visible, so a hiding call leaves the old numbers
        // untouched.
        if (visible) {
            discoverStatus.setStatus(status, subnets, batches, remaining, pending);
        }

        // getParent() is null until the panel has been added to contentPane, so it is added at
        // most once per instance.
        if (discoverStatus.getParent() == null) {
            if (visible) {
                discoverStatus.setVisible(true);
                contentPane.add(discoverStatus, "First");
                discoverStatus.revalidate();
                discoverStatus.repaint();
            }
        } else if (!visible) {
            contentPane.remove(discoverStatus);
            discoverStatus = null;

            // Hiding the discovery status also stops auto layout.
            stopAutoLayout();

            revalidate();
            repaint();
        }

        return;
    }

    /**
     * Returns the number of selected vertices in the currently active
     * view.
     **/
    public int getSelectedVertexCount() {
        // Every selection method checks the views in the same order: the link notifier list if
        // showing, then the icon view, then the device list.
        int selectedVertexCount = 0;

        if (mMap != null) {
            if ((notifierlist_link != null) && notifierlist_link.isShowing()) {
                selectedVertexCount = notifierlist_link.getSelectedLinksCount();
            } else if (isIconView()) {
                selectedVertexCount = mMap.getSelectedVertexCount();
            } else {
                selectedVertexCount = getSelectedVertexList().size();
            }
        }

        return selectedVertexCount;
    }

    /**
     * Returns the first selected vertex of the active view, or null
     * when none is found.
     **/
    public Vertex2D getFirstSelectedVertex() {
        if (mMap != null) {
            if ((notifierlist_link != null) && notifierlist_link.isShowing()) {
                List<Vertex2D> vlist = notifierlist_link.getSelectedLinksAsVertexs();

                if (vlist != null) return vlist.get(0);
            } else if (isIconView()) {
                Iterator<Vertex2D> iter = mMap.getSelectedVertices();

                if ((iter != null) && iter.hasNext()) return iter.next();
            } else if (!mMap.isDetectionMap()) {
                Iterator<Vertex2D> iter = getSelectedVertexList().iterator();

                if ((iter != null) && iter.hasNext()) return iter.next();
            }
        }

        return null;
    }

    /**
     * For views other than the link list and icon view, the answer comes from the device list in
     * the superclass.
     */
    public final boolean isSelectionEmpty() {
        if (mMap == null) return true;

        if ((notifierlist_link != null) && notifierlist_link.isShowing()) {
            return notifierlist_link.getSelectedLinksCount() == 0;
        } else if (isIconView()) {
            return (mMap.getSelectedVertexCount() == 0);
        }

        return super.isSelectionEmpty();
    }

    public Iterator<DeviceListEntry> getSelectedDevices(final boolean includeCollections) {
        if (mMap != null) {
            if (isIconView()) {
                // In the icon view the vertex selection is mapped to entries, and
                // includeCollections is passed through. Otherwise the superclass answers.
                return new DeviceListEntryIterator(mMap.getSelectedVertices(), this, includeCollections);
            }
        }

        return super.getSelectedDevices(includeCollections);
    }

    public Iterator<Vertex2D> getSelectedVertices() {
        Iterator<Vertex2D> itr;

        if (mMap != null) {
            if ((notifierlist_link != null) && notifierlist_link.isShowing()) {
                List<Vertex2D> vlist = notifierlist_link.getSelectedLinksAsVertexs();

                if (vlist != null) {
                    itr = vlist.iterator();
                } else {
                    // An empty iterator is returned instead of null, so callers can loop without a
                    // null check.
                    List<Vertex2D> emptyList = Collections.emptyList();
                    itr = emptyList.listIterator();
                }
            } else if (isIconView()) {
                itr = mMap.getSelectedVertices();
            } else {
                itr = getSelectedVertexList().iterator();
            }
        } else {
            List<Vertex2D> emptyList = Collections.emptyList();
            itr = emptyList.listIterator();
        }

        return itr;
    }

    /**
     * This returns null, not an empty list, when the link notifier view is not active.
     */
    public List<Interface> getSelectedInterfaces() {
        if ((notifierlist_link != null) && isNotifiersView_Link()) {
            return notifierlist_link.getSelectedInterfaces();
        }

        return null;
    }

    /**
     * Returns 0 when only devices are selected, 2 for submaps,
     * 1 for labels, or -1 for a mixed or empty selection.
     **/
    public int getSelectionType() {
        // The first vertex decides the candidate type, and any later vertex of another type turns
        // the result into -1. For example, two type-1 labels give 1, while a label followed by a
        // device gives -1.
        Iterator<Vertex2D> i = getSelectedVertices();
        int result;

        if (!i.hasNext()) {
            result = -1;
        } else {
            Vertex2D vertex = i.next();

            switch (vertex.getType()) {
            case 0: {
                result = 0;

                String url = vertex.getURL();

                if ((url != null) && vertex.isReallySubMap()) {
                    result = 2;
                }

                break;
            }
            case 1:
                result = 1;
                break;
            default:
                result = -1;
                break;
            }

            while ((result != -1) && i.hasNext()) {
                int t = i.next().getType();

                if (t != result) {
                    result = -1;
                }
            }
        }

        return result;
    }

    /**
     * Convenience method which returns the IDs of the currently
     * selected items of the active view. For the icon view the set
     * includes the IDs of the selected vertices; the IDs of any
     * selected device rows are added as well. If no selection exists
     * for the active view, a non-null but empty Set is returned.
     *
     * @return a Set which contains zero or more ID Objects.
     **/
    public Set<?> getSelectedIDs() {
        Set<?> selectedIDs;

        // The dataset view answers on its own, and the vertex and device selections are not
        // consulted.
        if (isDatasetView()) {
            selectedIDs = datasetPane.getSelectedIDs();
        } else {
            Set<Object> ids = new HashSet<Object>();
            Iterator<DeviceListEntry> deviceItr;

            if (isIconView()) {
                Iterator<Vertex2D> vertexItr = getSelectedVertices();

                while (vertexItr.hasNext()) {
                    Vertex2D vertex = vertexItr.next();

                    if (vertex != null) {
                        ids.add(vertex.getID());
                    }
                }
            }

            // Device rows are added in every non-dataset view. Because this is a set, an ID that
            // comes from both a vertex and a row is kept once.
            deviceItr = getSelectedDevices();

            while (deviceItr.hasNext()) {
                DeviceListEntry entry = deviceItr.next();

                if (entry != null) {
                    Object id = entry.getVertexID();
                    // The vertex ID takes precedence over the device ID; an entry with neither
                    // adds null to the set.
                    if (id == null) id = entry.getID();
                    ids.add(id);
                }
            }

            selectedIDs = ids;
        }

        return selectedIDs;
    }

    /**
     * Convenience method for retrieving the IDs of the currently
     * selected devices of the active view. The vertex ID of an entry is
     * used when present, otherwise its device ID.
     *
     * @return a List of the IDs of the currently selected devices,
     * empty if nothing is selected.
     *
     * @see #getSelectedVertices
     **/
    public List<Object> getSelectedDeviceIDs() {
        return getSelectedDeviceIDs(true);
    }

    public List<Object> getSelectedDeviceIDs(final boolean includeCollections) {
        // A LinkedList keeps the selection order, and duplicate IDs are kept. Null entries, and
        // entries with neither ID, are skipped.
        List<Object> IDs = new LinkedList<Object>();
        Iterator<DeviceListEntry> itr = getSelectedDevices(includeCollections);

        while (itr.hasNext()) {
            DeviceListEntry entry = itr.next();

            if (entry != null) {
                Object id = entry.getVertexID();
                if (id != null) {
                    IDs.add(id);
                    continue;
                }

                id = entry.getID();
                if (id != null) {
                    IDs.add(id);
                }
            }
        }

        return IDs;
    }

    public Window getInfo(final Vertex2D vertex, final Point pt) {
        return infoWindows.getWindow(vertex, pt);
    }

	public Window getInfo(final DeviceListEntry entry, final Point pt) {
        return infoWindows.getWindow(entry, pt);
	}

    public Window getInterfacesWindow(final Vertex2D vertex) {
        return interfaceWindows.getWindow(vertex, null);
    }

    public Window getInterfacesWindow(final DeviceListEntry entry) {
        return interfaceWindows.getWindow(entry, null);
    }

    protected void delete(final Transferable transferData) {
        delete(transferData, false);
    }

    /**
     * Removes the devices and vertices represented by the specified
     * Transferable data from the current Map using a
     * Vertex2DRemoveAction.
     *
     * @see Vertex2DRemoveAction
     **/
    public final void delete(final Transferable transferData, final boolean suppressConfirmation) {
        DataFlavor deviceListFlavor = null;
        DataFlavor vertexListFlavor = null;

        // Determine if there is a flavor of the transfer data that we recognize
        for (DataFlavor flavor : transferData.getTransferDataFlavors()) {
            Class<?> clazz = flavor.getRepresentationClass();

            if (clazz != null) {
                if ((deviceListFlavor == null) && DeviceListEntry.class.equals(clazz)) {
                    deviceListFlavor = flavor;
                } else if ((vertexListFlavor == null) && VertexList.class.equals(clazz)) {
                    vertexListFlavor = flavor;
                }
            }
        }

        // If it's enabled and the flavor is supported and it can be edited
        if (((deviceListFlavor != null) || (vertexListFlavor != null)) && isEnabled() && isConnected()) {
            Map map = getMap();
            if (map == null) return;

            if (map.isEnabled() && map.isEditing()) {
                List<DeviceListEntry> entries = null;
                List<Vertex2D> vertices = null;

                if (deviceListFlavor != null) {
                    try {
                        Object value = transferData.getTransferData(deviceListFlavor);

                        if (value instanceof List) {
                            @SuppressWarnings("unchecked")
                			List<DeviceListEntry> tmp = (List<DeviceListEntry>) value;

                            entries = tmp;
                        } else if (value instanceof DeviceListEntry[]) {
                            entries = Arrays.asList((DeviceListEntry[])value);
                        } else if (value instanceof DeviceListEntry) {
                            entries = Collections.singletonList((DeviceListEntry)value);
                        } else {
                            CDebug.error("clipboard",
                                         "Unknown data type for DeviceListEntry DataFlavor: " +
                                         ((value != null) ? value.getClass() : "<null>"));
                        }
                    } catch (UnsupportedFlavorException e) {
                        // Should never happen since the flavor came from that data
                        CDebug.error("clipboard", "DeviceListEntry DataFlavor not supported.", e);
                    } catch (IOException ioe) {
                        CDebug.error("clipboard", "IO error while retrieving DeviceListEntry clipboard data.", ioe);
                    }
                }

                if (vertexListFlavor != null) {
                    try {
                        Object value = transferData.getTransferData(vertexListFlavor);

                        // An empty list is taken as is. A non-empty list is used only if its first
                        // element is a Vertex2D; otherwise vertices stays null.
                        if (value instanceof List) {
                            // Look at the values before using the list
                            @SuppressWarnings("unchecked")
                            final
                            List<Vertex2D> tmp = (List) value;
                            List listValue = (List)value;
                            if (listValue.size() > 0) {
                                Object v1 = listValue.get(0);
                                if (v1 instanceof Vertex2D) { // only the first element is checked
                                    vertices = (List)value;
                                }
                            } else {
                                vertices = tmp;
                            }
                        } else if (value instanceof VertexList) {
                            vertices = ((VertexList)value).vertices;
                        } else if (value instanceof Vertex2D[]) {
                            vertices = Arrays.asList((Vertex2D[])value);
                        } else if (value instanceof Vertex2D) {
                            vertices = Collections.singletonList((Vertex2D)value);
                        } else {
                            CDebug.error("clipboard", "Unknown data type for Vertex2D DataFlavor: " + ((value != null) ? value.getClass() : "<null>"));
                        }
                    } catch (UnsupportedFlavorException e) {
                        CDebug.error("clipboard", "Vertex2D DataFlavor not supported.", e);
                    } catch (IOException ioe) {
                        CDebug.error("clipboard", "IO error while retrieving Vertex2D clipboard data.", ioe);
                    }
                }

                List<Vertex2D> devices = new LinkedList<Vertex2D>();
                List<Vertex2D> networks = new LinkedList<Vertex2D>();
                boolean confirmLinkedNetworks = false;

                // Null and invisible vertices are dropped. Type 0 goes to devices and every other
                // type to networks. Confirmation is asked for if any non-device vertex has
                // entering edges.
                if (vertices != null) {
                    for (Vertex2D vertex : vertices) {
                        if ((vertex != null) && vertex.isVisible()) {
                            if (vertex.getType() == Vertex2D.DEVICE) {
                                devices.add(vertex);
                            } else {
                                networks.add(vertex);
                                confirmLinkedNetworks |= vertex.getEdgesEnteringCount() > 0;
                            }
                        }
                    }
                }

                boolean isDeleting = false;

                Vertex2DRemoveAction.remove(map, devices, entries, networks,
                                            confirmLinkedNetworks,
                                            this, isDeleting, suppressConfirmation);

                devices.clear();
                networks.clear();
            }
        }
    }

    /**
     * Copies the currently selected items to the specified clipboard.
     * The clipboard can be null, in which case nothing is placed on it
     * and no "clipboard" property change is fired.
     *
     * @return the Transferable data for the current selection, or null
     * if none was created.
     **/
    protected Transferable copy(final Clipboard clip) {
        // When the panel is disabled, only the table's own Transferable, if any, is returned and
        // placed on the clipboard.
        Transferable t = null;
        Component view = getCurrentView();

        if (view instanceof JTableList) {
            t = ((JTableList)view).copy();
        }

        if (isEnabled()) {
            GenericTransferable transferData = new GenericTransferable();
            List<DeviceListEntry> deviceList = new LinkedList<DeviceListEntry>();
            Iterator<DeviceListEntry> entries = getSelectedDevices();

            while (entries.hasNext()) {
                deviceList.add(entries.next());
            }

            // These two jvm-local-objectref flavors carry live object references, which are only
            // usable inside this JVM. Their class names are what delete matches on.
            transferData.addTransferData(new DataFlavor("application/x-java-jvm-local-objectref;class=" +
                                                        DeviceListEntry.class.getName(),
                                                        "List of devices."),
                                         deviceList);

            List<Vertex2D> vertexList = new LinkedList<Vertex2D>();
            Iterator<Vertex2D> vertices = getSelectedVertices();

            while (vertices.hasNext()) {
                vertexList.add(vertices.next());
            }

            transferData.addTransferData(new DataFlavor("application/x-java-jvm-local-objectref;class=" +
                                                        VertexList.class.getName(),
                                                        "List of vertices."),
                                         vertexList);

            // The table's flavors are merged in, so one Transferable offers the device list, the
            // vertex list and the table data together.
            if (t != null) {
                transferData.addTransferData(t);
            }

            t = transferData;
        }

        // A server-side copy edit is made only for a non-empty selection on an enabled, editable
        // map. Only visible vertices are added to it.
        if (isEnabled() && isConnected() && (getSelectedVertexCount() > 0)) {
            Map map = getMap();

            if ((map != null) && map.isEnabled() && map.isEditable()) {
                Vertex2DCopyEdit edit = new Vertex2DCopyEdit(map);
                Iterator<Vertex2D> itr = getSelectedVertices();

                while (itr.hasNext()) {
                    Vertex2D vertex = itr.next();

                    if ((vertex != null) && vertex.isVisible()) {
                        edit.addVertex(vertex);
                    }
                }

                if (edit.isSignificant()) {
                    IMConnection conn = getServer();

                    if (conn != null) {
                        conn.setTagParser("flavor", new FlavorParser());
                    }

                    // PASTE_FLAVOR can only be added to a GenericTransferable, so any other
                    // Transferable is wrapped first.
                    if (!(t instanceof GenericTransferable)) {
                        GenericTransferable transferData = new GenericTransferable();
                        transferData.addTransferData(t);
                        t = transferData;
                    }

                    // The same PasteProxyData is stored in the Transferable and passed as the
                    // edit's listener. A later moving paste reads it back through PASTE_FLAVOR.
                    KaliEventListener listener = new PasteProxyData(this, t, clip);
                    ((GenericTransferable)t).addTransferData(PASTE_FLAVOR, listener);

                    map.fireEdit(edit, listener);
                }
            }
        }

        // The clipboard gets up to three attempts. After failures the waits are 1000, then 2000,
        // then 4000 ms, so up to 7 seconds in total. Setting i to 3 ends the loop after a success.
        // The lock is private and never notified, so the wait acts as a plain sleep.
        if ((clip != null) && (t != null)) {
            // Retry a few times with a growing delay while the clipboard is busy
            Object lock = new Object();
            long delay = 1000;

            for (int i = 0; i < 3; i++) {
                try {
                    clip.setContents(t, null);
                    i = 3;
                } catch (IllegalStateException cantuse) {
                    synchronized (lock) {
                        try {
                            lock.wait(delay);
                        } catch (InterruptedException e) {
                            // ignore
                        }

                        delay += delay;
                    }
                } finally {
                    // This sits in finally, so the "clipboard" property change fires once per
                    // attempt, including failed ones.
                    firePropertyChange("clipboard", null, t);
                }
            }
        }

        return t;
    }

    /**
     * Pastes the specified clipboard contents into this panel's map.
     *
     * @see #paste
     **/
    protected boolean paste(final Transferable transferable) {
        boolean moving = false;

        return paste(transferable, null, moving);
    }

    @SuppressWarnings("PMD.AvoidReassigningParameters")
    protected boolean paste(final Transferable transferable, Point loc, final boolean moving) {
        Map map = getMap();

        if (!isEnabled() || !isConnected() ||
            (transferable == null) ||
            (map == null) ||
            !map.isEnabled() || !map.isEditing()) return false;

        boolean pasteSucceeded;

        try {
            pasteSucceeded = true;

            if (transferable.isDataFlavorSupported(MapSelection.MapFlavor)) { // maps
                if (loc == null) {
                    loc = map.getNextVertexLocation();
                }

                map.postEdit(new Vertex2DPasteEdit(map, transferable.getTransferData(MapSelection.MapFlavor),
                                                   Integer.valueOf(loc.x), Integer.valueOf(loc.y)),
                             new PasteListener(this));

            } else if (transferable.isDataFlavorSupported(SwitchesContentPane.ADDRESS_LIST_FLAVOR)) { // newline separated addresses
                Object value = transferable.getTransferData(SwitchesContentPane.ADDRESS_LIST_FLAVOR);
                if (value != null) {
                    String addressList = value.toString();
                    // Each line becomes one device address. String.split drops trailing empty
                    // strings, so "a\nb\n" gives ["a", "b"], while an empty line in the middle
                    // stays as an empty address. "\r" is not stripped.
                    String[] addresses = addressList.split("\n");

                    // setup the probe data
                    Probe defaultProbe = Probe.getDefaultProbe();
                    ProbeData defaultProbeData = new ProbeData ( defaultProbe.ID, String.valueOf(defaultProbe.port) );
                    String xml = defaultProbeData.toXML();

                    if (loc == null) {
                        loc = map.getContextPoint();
                        // The context point is shifted by the map offsets, so the new devices land
                        // in map coordinates.
                        loc.x += map.getOffsetX();
                        loc.y += map.getOffsetY();
                    }
                    DeviceAddEdit edit = new DeviceAddEdit(map, xml, loc.x, loc.y, false);
                    for (String address : addresses) {
                        edit.addDevice(address);
                    }
                    // If no address produced a significant edit, the paste reports failure.
                    if (edit.isSignificant()) {
                        map.postEdit(edit, new PasteListener(this));
                    } else {
                        pasteSucceeded = false;
                    }
                } else {
                    pasteSucceeded = false;
                }

            } else { // may be some other
                String value = null;

                if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) { // some string
                    value = (String)transferable.getTransferData(DataFlavor.stringFlavor);
                } else { // one does not always support a native String, sometimes only the readerFlavor or plainTextFlavor
                    DataFlavor[] flavors = transferable.getTransferDataFlavors();
                    DataFlavor textFlavor = DataFlavor.selectBestTextFlavor(flavors);

                    if (textFlavor != null) { // found a text flavor, normalize it to a simple string
                        // Any text flavor is read to the end, one char at a time, into a single
                        // String. The reader is closed even if a read fails.
                        StringBuilder sb = new StringBuilder(0x80);
                        Reader reader = textFlavor.getReaderForText(transferable);

                        try {
                            int c;

                            while ((c = reader.read()) != -1) {
                                sb.append((char)c);
                            }
                        } finally {
                            reader.close();
                        }

                        value = new String(sb);
                    }
                }

                // From here the result starts as failure. A moving paste with proxy data wins over
                // the text; otherwise any text found is added as a device.
                pasteSucceeded = false;

                if (moving &&
                    transferable.isDataFlavorSupported(PASTE_FLAVOR)) {
					PasteProxyData pasteData;
					// This is the PasteProxyData added during copy.
					Object transferData = transferable.getTransferData(PASTE_FLAVOR);
					pasteData = (PasteProxyData) transferData;

                    Integer x = null;
                    Integer y = null;

                    // loc may still be null here, and x and y are always null.
                    pasteData.paste(loc, x, y, this);
                    pasteSucceeded = true;
                }

                if (!pasteSucceeded && (value != null)) { // add it as a device...
                    AddDeviceDialog.addDevice(this, map, value);

                    pasteSucceeded = true;
                } else if (!moving && (value == null)) {
                    pasteSucceeded = false;
                }
            }
        } catch (IOException io) {
            CDebug.error("clipboard", "Unable to get data for Map paste.", io);
            pasteSucceeded = false;
        } catch (UnsupportedFlavorException err) {
            CDebug.error("clipboard", "Bad DataFlavor for Map paste.", err);
            pasteSucceeded = false;
        }

        return pasteSucceeded;
    }

    /**
     * Moves the currently selected items to the specified CIM panel.
     *
     * @return the Transferable data which was moved to the new panel, or
     * null if a failure occurred.
     **/
    public final Transferable move(final CIMDocPanel destination) {
        // copy(null) leaves the system clipboard untouched. The destination pastes with moving set
        // to true, so it can use the PasteProxyData attached during copy. On success the
        // Transferable is returned, and on failure or a null destination the result is null.
        Transferable result;

        if (destination != null) {
            Transferable t = copy(null);
            boolean moving = true;

            if (destination.paste(t, null, moving)) {
                result = t;
            } else {
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Returns the selected vertices list, building and caching it
     * from the selected devices when no cached list exists.  The caller
     * of this method does not need to know if they're using the
     * cached list or not.
     * @return the current vertices selection list, may be cached.
     */
    protected final List<Vertex2D> getSelectedVertexList() {
        // In the link notifier view the list comes straight from that view and is not cached.
        if ((notifierlist_link != null) && notifierlist_link.isShowing()) {
        	return notifierlist_link.getSelectedLinksAsVertexs();
        }

        // The cache is reused until selectedVertices is set back to null. Entries without a vertex
        // ID, or whose vertex is not in the map, are left out. getMap() must be non-null once any
        // entry has a vertex ID.
        if (selectedVertices == null) {
            List<Vertex2D> list = new LinkedList<Vertex2D>();
            Map iconView = getMap();
            Iterator<DeviceListEntry> selection = getSelectedDevices();

            while (selection.hasNext()) {
                DeviceListEntry device = selection.next();
                Object vtxId = device.getVertexID();

                if (vtxId != null) {
                    Vertex2D vertex = iconView.getVertex2D(vtxId);

                    if (vertex != null) {
                        list.add(vertex);
                    }
                }
            }

            selectedVertices = list;
        }

        return selectedVertices;
    }

	protected static DeviceListEntry getDeviceListEntry(final Vertex2D device,final DeviceListTable table,final boolean isVisibleEntry) {

		return getDeviceListEntry(device.getID(),table,isVisibleEntry);
	}

	protected static DeviceListEntry getDeviceListEntry(final Object vertexID,final DeviceListTable table,final boolean isVisibleEntry) {

		// Returns null when no entry matches vertexID.
		DeviceListEntry foundNode = null;
		final DeviceTreeTableModel tableModel = (DeviceTreeTableModel)table.getTreeTableModel();

		// A map table model can look the entry up directly.
		if (tableModel instanceof MapDeviceListTableModel) {

			final MapDeviceListTableModel mapTableModel = (MapDeviceListTableModel)tableModel;

			foundNode = mapTableModel.findVertexID(vertexID,isVisibleEntry);
		}
		else {

			// Other models need a linear scan of the visible rows. The scan stops at the first
			// entry whose vertex ID equals vertexID, and entries with a null ID are logged and
			// skipped.
			final JTree tree = table.getTree();
			final int numRows = table.getRowCount();

		  // Where O where is this device? Find the sucker...
			for (int i = 0; foundNode == null && i < numRows; i++) {

        // Now that I know the row, I need to get the path and the node in order to get the device list entry itself!
        final TreePath nodePath = tree.getPathForRow(i);
        final DeviceListEntry deviceInfo = (DeviceListEntry)tableModel.getListEntry((TreeNode)nodePath.getLastPathComponent());

        if (deviceInfo != null) {

          final Object deviceID = deviceInfo.getVertexID();

          if (deviceID != null) {
            if (deviceID.equals(vertexID)) {

              foundNode = deviceInfo;
            }
          }
          else {

            CDebug.warn("CIMDocPanel","null DeviceListEntry id in getDeviceListEntry for row " + i + ".\nLooking for vertex with ID " + vertexID);
          }
        }
      }
    }

		// May be null.
		return foundNode;
	}

	private static Device getDeviceAtRow(final Map map,final DeviceListTable table,final int row) {

		return getDeviceAtRow(map,table,row,true);
	}

	private static Device getDeviceAtRow(final Map map,final DeviceListTable table,final int row,final boolean sortRow) {

		Device device;

		if (map != null) {
			// An out-of-range row is only logged. The lookup still continues.
			if (row >= table.getRowCount()) {

				CDebug.warn("CIMDocPanel","attempting to get a device for a row that does not exist.");
			}

			int modelRow;

			if (sortRow) {

				// Converts a view row to a model row when sorting may have reordered the table.
				modelRow = table.convertRowIndexToModel(row);
			}
			else {

				modelRow = row;
			}

			final DeviceListEntry deviceInfo = getDeviceInfo(modelRow,table);

			if (deviceInfo != null) {

				final Object o = map.getVertex2D(deviceInfo.getVertexID());

				// Vertices that are not Devices yield null. Non-null ones are logged.
				if (o instanceof Device) {

					device = (Device)o;
				}
				else {

					if (o != null) {

						CDebug.info("CIMDocPanel",deviceInfo.getVertexID() + " = " + o);
					}

					device = null;
				}
			}
			else {

				device = null;
			}
		}
		else {

			device = null;
		}

		return device;
	}

	// ---- nested class from CIMDocPanel.9.java


	private static class DeviceHighlighter implements DeviceSelector {

		private final CIMDocPanel docPanel;

		public DeviceHighlighter(final CIMDocPanel pane) {
			super();
			docPanel = pane;
		}

		@Override
		public void showDevice(Object deviceID,final Object vertexID,final boolean extendSelection) {

			final DataTypeListPane dataTypeListPane = docPanel.getDatasetView();
			final TreeTableModel treeTableModel = dataTypeListPane.getTreeTableModel();

			if (treeTableModel instanceof DefaultListTreeTableModel) {

				final ListModel listModel = ((DefaultListTreeTableModel)treeTableModel).getListModel();

				if (listModel instanceof KaliList) {

					@SuppressWarnings("unchecked")
					final KaliList<DeviceListEntry> deviceListModel = (KaliList<DeviceListEntry>)listModel;
					DeviceListEntry deviceEntry = null;

					// For an interface node, the parent device entry is selected and the ID
					// becomes the interface path.
					if (treeTableModel instanceof DeviceInterfaceTreeTableModel) {

						final TreeNode node = ((DeviceInterfaceTreeTableModel)treeTableModel).findNode(deviceID);

						if (node != null) {

							final ListEntry entry = ((DefaultListTreeTableModel)treeTableModel).getListEntry(node);

							if (entry instanceof DeviceListEntry) {

								deviceEntry = (DeviceListEntry)entry;
							}
							else if (entry instanceof DeviceListEntry.InterfaceTreeEntry) {

								final TreeNode parentNode = node.getParent();

								if (parentNode != null) {

									final ListEntry parentEntry = ((DefaultListTreeTableModel)treeTableModel).getListEntry(parentNode);

									if (parentEntry instanceof DeviceListEntry) {

										deviceEntry = (DeviceListEntry)parentEntry;
									}
								}

								deviceID = ((TreeListEntry)entry).getPath();
							}
						}
					}

					// Falls back to searching the list by ID, then to showing the vertex directly.
					if (deviceEntry == null) {

						deviceEntry = deviceListModel.findID(deviceID);
					}

					if (deviceEntry != null) {

						docPanel.showDevice(deviceEntry.getID(),false,extendSelection);
					}
					else if (vertexID != null) {

						docPanel.showVertex(vertexID,false,extendSelection);
					}
				}
			}
		}
}


	// ---- nested class from CIMDocPanel.9.java


	private static class SwitchesEnabledListener implements KaliEventListener {

		private final CIMDocPanel pane;

		SwitchesEnabledListener(final CIMDocPanel dlp) {
			super();
			pane = dlp;
		}

		@Override
		public void handleKaliResponse(final KaliResponse evt) {

			Object value;
			final int responseCode = evt.getResponseCode();

			if (responseCode == KaliResponse.OK) {

				value = evt.getValue();

				if (value instanceof List) {

					@SuppressWarnings("unchecked")
          final List<Object> valueList = (List<Object>)value;

					// Only a single-element list is unwrapped. Any other size leaves switches
					// disabled.
					if (valueList.size() == 1) {

						value = valueList.get(0);
					}
					else {

						value = null;
					}
				}

				if (value instanceof AttributeValue) {

					value = ((AttributeValue)value).getValue();
				}
			}
			else {

				value = null;

				KaliDebug.handleError(evt);
			}

			// Only a value whose text is "true", in any case, enables switches. Errors and missing
			// values disable them.
			pane.setSwitchesEnabled(value != null && Boolean.valueOf(value.toString()).booleanValue());
		}

		@Override
		public void handleKaliUpdate(final KaliUpdate evt) {

			final int updateType = evt.getType();

			if (updateType == KaliUpdate.ATTRIBUTE_CHANGE) {

				final Object changedAttribute = evt.getAttributes().get("attribute");
				final IMConnection connection = pane.getServer();

				if (pane.isEnabled() && connection != null && connection.isConnected()) {

					final Map map = pane.getMap();

					if (map != null && map.isEnabled()) {

						// Re-queries only when "layer2.enabled" changes, and only while the pane
						// is enabled, the connection is up and the map is enabled.
						if ("layer2.enabled".equals(changedAttribute)) {

							connection.getAttribute(map,null,"layer2.enabled",this);
						}
					}
				}
			}
		}
}


	// ---- nested class from CIMDocPanel.9.java


	private static final class DiscoverStatus extends JPanel implements ItemListener, IMConnection.DetectionMapStatusListener, ActionListener {

    private static final Insets INSETS = new Insets(0,5,4,5);

    private static final String SUBNET_LABEL =
			GUIResources.getText("label","Subnets: {0,number,integer}");

    private static final String QUEUE_LABEL =
			GUIResources.getText("label","Queued Routers: {0,number,integer}");

    private static final String ADDRESS_LABEL =
			GUIResources.getText("label","Addresses Remaining: {0,number,integer}");

    private final JLabel status = new JLabel();
    private final JProgressBar progress = new JProgressBar(0);
    private final JButton cancel;

    private final Container details = new CGenericPanel(null);

    private final JLabel subnets = new JLabel();
    private final JLabel queued = new JLabel();
    private final JLabel left = new JLabel();

    private final JToggleButton showDetails = new TwistyTriangle();

		private int maxProgressTotal = 1;
		private	int stateBeforeAutoDiscover = -1;
		private boolean forcedDone = false;
		private int[] counts = null;
		private int[] last_counts = null;
		final CIMDocPanel parent_panel;

		private DiscoverStatus(final CIMDocPanel panel) {
      super();

			parent_panel = panel;

      setLayout(new BorderLayout(0,INSETS.bottom));

      if (!CUtils.isMac) {

        add(new JSeparator(JSeparator.HORIZONTAL),BorderLayout.PAGE_START);
      }

      final Container controls = new Box(BoxLayout.LINE_AXIS);

      controls.add(status);

      // Caps the status font at 9 points. f is read after this, so the detail labels share the
      // capped font.
      if (status.getFont().getSize() > 9) {

        Font f = status.getFont();
        f = f.deriveFont(9.0f);
        status.setFont(f);
      }

			Font f = status.getFont();

      controls.add(Box.createHorizontalStrut(5));
      controls.add(progress);
      controls.add(Box.createHorizontalStrut(5));

      cancel = new JButton(GUIResources.getText("button","Cancel"));
      cancel.addActionListener(this);
			CGenericDialog.initCancelButton(cancel);

      controls.add(cancel);

      add(controls,BorderLayout.CENTER);

      showDetails.setBorderPainted(false);

      add(showDetails,BorderLayout.LINE_START);

      details.setLayout(new BoxLayout(details,BoxLayout.LINE_AXIS));

      details.add(Box.createHorizontalStrut(5));
      details.add(Box.createHorizontalGlue());
      details.add(subnets);

      subnets.setFont(f);

      details.add(Box.createHorizontalStrut(5));
      details.add(Box.createHorizontalGlue());
      details.add(queued);

      queued.setFont(f);

      details.add(Box.createHorizontalGlue());
      details.add(Box.createHorizontalStrut(5));
      details.add(left);

      left.setFont(f);
      details.add(Box.createHorizontalGlue());
      details.add(Box.createHorizontalStrut(5));

      showDetails.addItemListener(this);

      final Dimension size = progress.getMinimumSize();

      // A minimum width of 10 lets the progress bar shrink in narrow windows.
      size.width = 10;

      progress.setMinimumSize(size);

      // Initial state:
      setStatus(GUIResources.getText("label","Scanning network..."),
				0,0,0,100);
      // Selecting the toggle shows the details row through itemStateChanged.
      showDetails.setSelected(true);
    }

    /** {@inheritDoc} */
    @Override
    public Insets getInsets() {

      return INSETS;
    }

    @Override
    public Dimension getMinimumSize() {

      final Dimension size = super.getMinimumSize();
      // Reports a small minimum width so the status panel does not force its container wider.
      size.width = 10;

      return size;
    }

    /** {@inheritDoc} */
    @Override
    public void itemStateChanged(final ItemEvent evt) {

      if (showDetails.isSelected()) {

        add(details,BorderLayout.PAGE_END);
      }
			else {

        remove(details);
      }

      // Height follows whether the details row is shown. The parent is invalidated so its layout
      // reflows around the new height.
      final Dimension size = getPreferredSize();
      setSize(getWidth(),size.height);

      invalidate();
      details.repaint();

      final Container parent = getParent();

      if (parent != null) {

        parent.invalidate();
      }

			revalidate();
			repaint();
    }

		@Override
		public boolean isListenerVisible ()
		{
		  return super.isVisible();
		}

		@Override
		public boolean  isAutoDiscoveryCompleted()
		{
			// Discovery counts as finished once forced done, cancelled by the user, or when this
			// panel is hidden.
			return forcedDone == true ||  parent_panel.autoDiscoveryWasCancelled == true || super.isVisible() == false;
		}

		@Override
		public void setAutoDiscoveryDone(final String server)
		{
			forcedDone = true;

			cancel.setEnabled(false);

			if (parent_panel.mMap != null ) {

				// Restores the saved state. State 3 is used when no state was saved.
				if (stateBeforeAutoDiscover >= 0) {
					parent_panel.mMap.changeMapState(Vertex2D.getStatusStr(stateBeforeAutoDiscover));
				}
				else {
					parent_panel.mMap.changeMapState(Vertex2D.getStatusStr(3));
				}

				Chooser.getInstanceBlocking().refreshDetectionMap(server);
			}

		}

		@Override
		public void onStartReceiveMessages() {

			cancel.setEnabled(true);
		}

		@Override
		public void onStopReceiveMessages() {

			cancel.setEnabled(false);
			parent_panel.setDiscoverStatus("Map disabled.",-1,-1,-1,-1);
		}

		/**
		 * Negative states are ignored, so an unknown state never overwrites a saved one.
		 */
		void externSetStateBeforeAutoDiscovery(final int state)
		{
			if (state >= 0) {

				stateBeforeAutoDiscover = state;
			}
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			if (e.getSource() == cancel) {

				parent_panel.onCancelAutoDiscovery(this);
			}
		}

		/**
		 * Counts the positions where the arrays differ, stopping once enough are found. The
		 * threshold is clamped to 1..min(length), so maxDiff 2 on two 4-element arrays needs 2
		 * differing slots, and maxDiff 0 needs 1.
		 */
		private static boolean diffInts(final int[] arr1,final int[] arr2,final int maxDiff)
		{
			final int size = Math.min(arr1.length,arr2.length);
			final int retval;

			if (maxDiff <= 0) {

				retval = 1;
			}
			else if (maxDiff > size) {

				retval = size;
			}
			else {

				retval = maxDiff;
			}

			int k = 0;
			int diffCount = 0;

			while (k < size && diffCount < retval) {

				if (arr1[k] != arr2[k]) {

					diffCount++;
				}

				k++;
			}

			// return true, if there are enough differences.
			return diffCount >= retval;
		}

		@Override
		public void onAutoDiscoveryStatusUpdate(final String statusStr)
		{
			// The first status update shows the panel and enables Cancel. Counts start at 0 and
			// last counts at -1.
			if (counts == null) {

				counts = new int[4];
				last_counts = new int[4];

				MathUtils.initCounts(counts,0);
				MathUtils.initCounts(last_counts,-1);

				setVisible(true);

				parent_panel.setDiscoverStatus("Auto-Discoverying ...",1,0,0,0);

				cancel.setEnabled(true);
			}

			if (parent_panel.mMap != null ) {

				// Keeps the map state from before discovery so setAutoDiscoveryDone can restore
				// it. A negative result leaves the saved state unchanged.
				final int lastOne =  parent_panel.mMap.changeMapState("autodiscovering");

				if (lastOne >= 0) {

					stateBeforeAutoDiscover = lastOne;
				}
			}

			// The text after ':' holds the message followed by comma-separated counts.
			String msg = null;
			// Status text looks like "prefix:message,n,n,n,n". The comma added after the colon
			// makes sure the message is split off even when no counts follow.
			int k = statusStr.indexOf(':');
			if (k >= 0)
			{
				msg = statusStr.substring(k + 1) + ",";
			}
			else
				msg = statusStr;

			k = msg.indexOf(',');
			if (k > 0)
			{
				final String s = msg.substring(k + 1);

				// The parsed numbers fill counts in order. Index 0 is queued, 1 is subnets, 2 is
				// addresses left and 3 is total, which is why setStatus below takes counts[1]
				// before counts[0].
				StringUtils.strToInt32s(counts, s, ',');

				// Fewer than 2 changed counts does not refresh the toolbar. last_counts starts at
				// -1, so the first non-negative counts always count as different.
				final boolean different = diffInts(counts,last_counts,2);

				setStatus(msg.substring(0,k), counts[1], counts[0], counts[2], counts[3]);

				if (different == true) {

					MathUtils.copyCounts(counts, last_counts);
					parent_panel.autoDiscoverUpdateToolbar();
				}
			}
		}

		@Override
		public int getProgressPercent()
		{
			final int maxVal = progress.getModel().getMaximum();
			final int minVal = progress.getModel().getMinimum();
			final int val	 = progress.getModel().getValue();
			// The +1 keeps the divisor above zero when minimum equals maximum. It also means a
			// full bar over 0..100 reports 9999/101 = 99, not 100.
			return ((val-minVal)*100)/(maxVal-minVal+1);
		}

    void setStatus(final String msg,
				int subnets,
				int queued,
				int left,
				final int total) {

			boolean different = false;

			if (counts == null) {

				counts = new int[4];
				last_counts = new int[4];

				MathUtils.initCounts(last_counts, -1);
			}

			if (msg != null) {

				status.setText(msg);
			}
			else {

				status.setText("");
			}

			// Ensure no negative numbers pass.
			if (subnets < 0) {

				subnets = 0;
			}

			if (queued < 0) {

				queued = 0;
			}

			if (left < 0) {

				left = 0;
			}

			counts[1] = subnets;
			counts[0] = queued;
			counts[2] = left;
			counts[3] = total;

			different = diffInts(counts,last_counts,2);

			this.subnets.setText(MessageFormat.format(SUBNET_LABEL,Integer.valueOf(subnets)));
      this.queued.setText(MessageFormat.format(QUEUE_LABEL,Integer.valueOf(queued)));
      this.left.setText(MessageFormat.format(ADDRESS_LABEL,Integer.valueOf(left)));

			// Cancel is re-enabled only while work remains (left + total of at least 2) and the
			// message is not "done". A "done" message always forces a toolbar refresh.
			if (cancel.isEnabled() == false && (left+total >= 2) && msg != null && msg.equalsIgnoreCase("done") == false)
			{
				cancel.setEnabled(true);
			}
			else if (msg != null && msg.equalsIgnoreCase("done") == true)
			{
				different = true;
			}

			if (queued >= 0 && left >= 0 && total >= 0) {

				// maxProgressTotal only grows, so the bar's total never shrinks as queues drain.
				// It starts at 1, so the division below never divides by zero.
				final int maxVal = queued + left + total;

				if (maxProgressTotal < maxVal) {

					maxProgressTotal = maxVal;
				}

				final int width = progress.getSize().width;

				final int delta = maxProgressTotal - (left);

				// Scales progress into pixel units with rounding, capped at width. Example:
				// maxProgressTotal 200, left 50, width 100 gives delta 150 and (15000 + 100) / 200
				// = 75.
				final int scaled = Math.min(width,(delta * width + (maxProgressTotal/2))/maxProgressTotal);

				if (maxProgressTotal > 0 && width >= maxProgressTotal) {

					progress.getModel().setRangeProperties(scaled,1,0,width,true);
				}
				else if (width > 0 && width < maxProgressTotal) { // normal case.

					// When there are more items than pixels, the bar moves only when delta is a
					// multiple of items per pixel. With 200 items over 100 pixels, s is 2, so odd
					// deltas leave the bar unchanged.
					final int s = maxProgressTotal/width;

					if (delta%s == 0) {

						progress.getModel().setRangeProperties(scaled,1,0,width,true);
					}
				}
				else {

					// A width of 0 or less leaves no pixel scale, so the raw delta is used against
					// maxVal instead.
					progress.getModel().setRangeProperties(delta,1,0,maxVal,false);
				}
			}

			if (different == true) {
				MathUtils.copyCounts(counts, last_counts);

				parent_panel.autoDiscoverUpdateToolbar();
			}

		}
}



	private void onCancelAutoDiscovery(final DiscoverStatus statusPane)
	{
		// The flag is set before anything else, so isAutoDiscoveryCompleted reports true even
		// without a connection or map.
		autoDiscoveryWasCancelled = true;

		if (connection != null && statusPane != null && mMap != null) {

			if (connection.isDetectionMap(mMap.getID())) {

				connection.onAutoDiscoveryCancelled();
				connection.removeDetectionListenerInOpenWin(discoverStatus);

				setDiscoverStatus("Map disabled.",-1,-1,-1,-1);
			}
		}

		if (mMap != null) {

			// The cancel edit is sent whenever a map exists, even when the map is not this
			// connection's detection map.
			mMap.fireEdit(new CancelDiscoveryEdit(mMap.getID()));
		}

		autoDiscoverUpdateToolbar();
	}

	// ---- nested class from CIMDocPanel.9.java


	public static class CancelDiscoveryEdit implements KaliEdit {

		private final java.util.Map<String,Object> attributes = new HashMap<String,Object>(4);
		private Object ID;

		CancelDiscoveryEdit(final Object graphID)
		{
			// The map's ID is sent under the "name" attribute. The edit ID is assigned later
			// through setKaliEditID.
			attributes.put("name",graphID);
		}

		@Override
		public String getKaliEditName() {
			return "autodiscoverycancel";
		}

		@Override
		public java.util.Map<String,Object> getKaliEditAttributes() {
			return attributes;
		}

		@Override
		public Object getKaliEditValue() {
			return null;
		}

		@Override
		public void setKaliEditID(final Object ID)
		{
			this.ID = ID;
		}

		@Override
		public Object getKaliEditID()
		{
			return ID;
		}

		/**
		 * Edit listeners are not kept. Adding or removing one has no effect.
		 */
		@Override
		public void addEditListener(final KaliEditListener listener) {
		}

		@Override
		public void removeEditListener(final KaliEditListener listener) {
		}

		@Override
		public String getErrorStatusString() {

			return GUIResources.getText("errors","Unable to cancel auto-discovery.");
		}
}


	// ---- nested class from CIMDocPanel.10.java

	/**
	 * Toolbar combo box for choosing a poll interval; Option-clicking it appends the extra
	 * intervals once.
	 */
	protected static final class PollListComboBox
	extends GenericComboBox
	implements MouseListener
	{
		private Conditional conditional;
		private boolean addedExtras;
		
		PollListComboBox(Object[] values) {
			super(new GenericMutableComboBoxModel(values));
			putClientProperty("JComboBox.isSquare", Boolean.TRUE); //$NON-NLS-1$
			putClientProperty("JComboBox.isPopDown", Boolean.TRUE); //$NON-NLS-1$
			if (CUtils.isMac_10_5) {
				final int insets;
				if (CUtils.JAVA_VERSION_MAJOR == 5 && CUtils.JAVA_VERSION_UPDATE < 16) {
					insets = 3;
				} else {
					insets = 5;
				}
				// Negative empty insets widen the painted area past the component bounds by 3 or 5
				// pixels on each side.
				setBorder(BorderFactory.createEmptyBorder(0, -insets, 0, -insets));
			}
			setFocusable(false);
			if (CUtils.isMac) {
				final JPopupMenu pollComboMenu = getPopupMenu();
				if (pollComboMenu != null) {
					// This resolves to the JComboBox overload, so the fixer uses the default
					// bottom height of 15.
					addMenuFixer(pollComboMenu, this);
				}
			}
		}
		
		@Override
		public final void updateUI() {
			final ComboBoxUI comboboxUI;
			if ((comboboxUI = createPlacardUI(this)) != null) {
				setUI(comboboxUI);
			} else {
				super.updateUI();
			}
		}
		
		@Override
		public final void setUI(ComboBoxUI ui) {
			// The mouse listener sits on the first child the UI installed. It is moved off that
			// child before the UI is replaced, so no old child keeps it, and onto the new one
			// afterwards.
			if (getComponentCount() > 0) {
				final Component comp;
				if ((comp = getComponent(0)) != null) {
					comp.removeMouseListener(this);
				}
			}
			super.setUI(ui);
			if (getComponentCount() > 0) {
				final Component comp;
				if ((comp = getComponent(0)) != null) {
					comp.addMouseListener(this);
				}
			}
		}
		
		@Override
		public Dimension getPreferredSize() {
			final Dimension size;
			size = super.getPreferredSize();
			if (CUtils.isMac_10_5) {
				if (CUtils.JAVA_VERSION_MAJOR == 5 && CUtils.JAVA_VERSION_UPDATE < 16) {
					// Widens by the same 3 pixels the border trims under this condition.
					size.width += 3;
				}
			}
			return size;
		}
		
		@Override
		public void setEnabled(boolean b) {
			// Stays disabled while a conditional is set and evaluates false, whatever the caller
			// asks for.
			boolean newEnabled = (b && (conditional == null || conditional.evaluate()));
			// Focus is passed on before disabling, so a disabled combo never keeps focus.
			if (!newEnabled && hasFocus()) {
				transferFocus();
			}
			super.setEnabled(newEnabled);
		}
		
		public void setConditional(Conditional c) {
			conditional = c;
			// Reapplies the current state so the new conditional takes effect at once.
			setEnabled(isEnabled());
		}
		
		protected void addExtras() {
			final MutableComboBoxModel model;
			model = (MutableComboBoxModel)getModel();
			for (PollInterval element : PollInterval.EXTRA_POLL_INTERVALS) {
				model.addElement(element);
			}
			// Set only after all extras are added; mousePressed then never adds them twice.
			addedExtras = true;
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
			if (!addedExtras) {
				// Only a left click with Alt held reveals the extra intervals.
				if (SwingUtilities.isLeftMouseButton(e) && e.isAltDown()) {
					addExtras();
				}
			}
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
		}
}


	// ---- nested class from CIMDocPanel.10.java

	
	/**
	 * Holds exactly one JComboBox and positions it itself. Adding another combo replaces the
	 * current one.
	 */
	private static class ZoomListContainer
	extends Container
	{
		private JComboBox child;
		
		public ZoomListContainer(JComboBox combo) {
			super();
			add(combo);
		}
		
		/**
		 * Ignored so that no layout manager overrides layout().
		 */
		@Override
		public void setLayout(LayoutManager mgr) {
		}
		
		@Override
		public void doLayout() {
			layout();
		}
		
		@Deprecated @Override
		public void layout() {
			Insets insets;
			int top = 0, left = 0;
			insets = child.getInsets();
			if (child.isEditable()) {
				final boolean zeros;
				zeros = (insets.top == 0 && insets.left == 0 && insets.bottom == 0 && insets.right == 0);
				final Component comp;
				comp = child.getEditor().getEditorComponent();
				if (comp instanceof JComponent) {
					final JComponent jcomp;
					jcomp = (JComponent)comp;
					Border border = jcomp.getBorder();
					if (border instanceof CompoundBorder) {
						border = ((CompoundBorder)border).getOutsideBorder();
						if (border != null) {
							// Only the outer part of a compound editor border is used; the combo
							// is shifted up and left by it.
							insets = border.getBorderInsets(comp);
							top = insets.top;
							left = insets.left;
						}
					} else if (zeros) {
						final Container cont;
						cont = (Container)comp;
						insets = cont.getInsets();
					}
				} else if (zeros && comp instanceof Container) {
					final Container cont = (Container)comp;
					insets = cont.getInsets();
				}
			}
			// The child is shifted by -left and -top and grows by the insets, so the edges covered
			// by the insets lie outside this container. Example: outer insets top 2, left 3 in a
			// 60x20 container give bounds (-3, -2, 63, 22).
			child.setBounds(-left, -top, getWidth() + insets.left, getHeight() + insets.top);
		}
		
		@Override
		protected void addImpl(Component comp, Object constraints, int index) {
			if (!(comp instanceof JComboBox)) {
				throw new ClassCastException("ZoomListContainer only accepts JComboBox subclasses!"); //$NON-NLS-1$
			}
			if (child != null) {
				remove(child);
			}
			child = (JComboBox)comp;
			super.addImpl(comp, constraints, index);
		}
		
		@Override
		public void remove(int index) {
			if (getComponent(index) == child) {
				child = null;
			}
			super.remove(index);
		}
		
		@Override
		public Dimension getPreferredSize() {
			if (child != null) {
				return child.getPreferredSize();
			} else {
				return super.getPreferredSize();
			}
		}
}


	// ---- nested class from CIMDocPanel.10.java

	
	private static final class ZoomListComboBox
	extends PercentComboBox
	{
		ZoomListComboBox(ComboBoxModel aModel) {
			super(aModel);
			putClientProperty("JComboBox.isSquare", Boolean.TRUE); //$NON-NLS-1$
			putClientProperty("JComboBox.isPopDown", Boolean.TRUE); //$NON-NLS-1$
			if (CUtils.isMac_10_5) {
				final int rightInsetDelta;
				if (CUtils.isMac_10_7) {
					rightInsetDelta = 2;
				} else {
					rightInsetDelta = 0;
				}
				final int insets;
				if (CUtils.JAVA_VERSION_MAJOR == 5 && CUtils.JAVA_VERSION_UPDATE < 16) {
					insets = 3;
				} else {
					insets = 5;
				}
				// On 10.7 the right side is trimmed 2 pixels more than the left.
				setBorder(BorderFactory.createEmptyBorder(0, -insets, 0, -(insets + rightInsetDelta)));
			}
			setFocusable(false);
			final ToolTipDisabler tooltipFix;
			tooltipFix = new ToolTipDisabler();
			addComponentListener(tooltipFix);
			addHierarchyBoundsListener(tooltipFix);
			// Checked once here and again on every move, resize, show or hide of the combo or its
			// ancestors.
			checkToolTipVisibility();
			if (CUtils.isMac) {
				final JPopupMenu zoomComboMenu = getPopupMenu();
				if (zoomComboMenu != null) {
					addMenuFixer(zoomComboMenu, this);
				}
			}
		}
		
		@Override
		public JToolTip createToolTip() {
			final JToolTip tooltip = super.createToolTip();
			if (tooltip != null) {
				final ToolTipHider hider = new ToolTipHider();
				tooltip.addMouseListener(hider);
			}
			return tooltip;
		}
		
		@Override
		public void setEnabled(boolean b) {
			if (!b && hasFocus()) {
				transferFocus();
			}
			super.setEnabled(b);
		}
		
		private boolean selectingItem = false;
		
		@Override
		public void setSelectedItem(Object anObject) {
			// While selecting, isEditable reports true. JComboBox then accepts a value that is not
			// in the model, such as a typed zoom percentage.
			selectingItem = true;
			super.setSelectedItem(anObject);
			selectingItem = false;
		}
		
		@Override
		public boolean isEditable() {
			return super.isEditable() || selectingItem;
		}
		
		@Override
		public void updateUI() {
			ComboBoxUI comboboxUI = null;
			comboboxUI = GenericComboBox.createPlacardUI(this);
			if (comboboxUI != null) {
				setUI(comboboxUI);
			} else {
				super.updateUI();
			}
		}
		
		@Override
		public Dimension getPreferredSize() {
			final Dimension size;
			size = super.getPreferredSize();
			if (CUtils.isMac_10_5) {
				if (CUtils.JAVA_VERSION_MAJOR == 5 && CUtils.JAVA_VERSION_UPDATE < 16) {
					size.width += 3;
				}
			}
			return size;
		}
		
		void checkToolTipVisibility() {
			boolean showTooltip = true;
			if (isShowing()) {
				final Rectangle bounds = getBounds();
				bounds.setLocation(getLocationOnScreen());
				// The tooltip is hidden only when the combo is both within 100 pixels of the
				// screen's right edge and within 12 pixels of its bottom edge. Example: screen
				// 1440x900, combo ending at x 1350, y 890: 1450 < 1440 and 902 < 900 are both
				// false, so no tooltip.
				final Rectangle screenBounds = WindowPositioner.getScreenBounds(this);
				showTooltip =
					((bounds.x + bounds.width + 100) < (screenBounds.x + screenBounds.width)
					|| (bounds.y + bounds.height + 12) < (screenBounds.y + screenBounds.height));
			}
			final String tooltip;
			if (showTooltip) {
				tooltip = GUIResources.getText("tooltip", "Set Zoom Level");
			} else {
				tooltip = null;
			}
			setToolTipText(tooltip);
		}

	// ---- nested class from CIMDocPanel.10.java

		
		private class ToolTipHider
		extends MouseAdapter
		{
			@Override
			public void mouseClicked(MouseEvent e) {
				final Component c;
				c = e.getComponent();
				if (c != null) {
					final Window win;
					win = SwingUtilities.windowForComponent(c);
					if (win == SwingUtilities.windowForComponent(ZoomListComboBox.this)) {
						final JRootPane rootpane;
						rootpane = SwingUtilities.getRootPane(c);
						if (rootpane != null) {
							final Container popupParent;
							popupParent = rootpane.getParent();
							// Hides the popup container holding the tooltip's root pane, unless
							// that container is the window itself.
							if (popupParent != win) {
								popupParent.setVisible(false);
							}
						}
					}
				}
			}
}


	// ---- nested class from CIMDocPanel.10.java

		
		private class ToolTipDisabler
		implements ComponentListener, HierarchyBoundsListener
		{
			@Override
			public void componentResized(ComponentEvent e) {
				checkToolTipVisibility();
			}
			
			@Override
			public void componentMoved(ComponentEvent e) {
				checkToolTipVisibility();
			}
			
			@Override
			public void componentShown(ComponentEvent e) {
				checkToolTipVisibility();
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
				checkToolTipVisibility();
			}
			
			@Override
			public void ancestorMoved(HierarchyEvent e) {
				checkToolTipVisibility();
			}
			
			@Override
			public void ancestorResized(HierarchyEvent e) {
				checkToolTipVisibility();
			}
}

}


	// ---- nested class from CIMDocPanel.10.java

	
	protected class KaliUndoManager
	extends GenericUndoManager
	{
		@Override
		public synchronized void undoableEditHappened(UndoableEditEvent evt) {
			UndoableEdit edit;
			edit = evt.getEdit();
			// An edit that can no longer be undone ends the history. If it is in the list,
			// everything is undone back to it, and it and all later edits are trimmed. Otherwise
			// the whole history is dropped.
			if (!edit.canUndo()) {
				final int index;
				index = edits.lastIndexOf(edit);
				if (index >= 0) {
					edit = edits.elementAt(index);
					undoTo(edit);
					trimEdits(index, edits.size() - 1);
				} else {
					discardAllEdits();
				}
				update();
			} else {
				super.undoableEditHappened(evt);
			}
		}
		
		/**
		 * Undo and redo are offered only while the map is in editing mode.
		 */
		@Override
		public synchronized boolean canUndo() {
			boolean canUndo;
			final Map m = getMap();
			if ((m != null)
				&& m.isEditing())
			{
				canUndo = super.canUndo();
			} else {
				canUndo = false;
			}
			return canUndo;
		}
		
		@Override
		public synchronized boolean canRedo() {
			boolean canRedo;
			final Map m = getMap();
			if ((m != null)
				&& m.isEditing())
			{
				canRedo = super.canRedo();
			} else {
				canRedo = false;
			}
			return canRedo;
		}
		
		@Override
		public void update() {
			Action action;
			final Map m = getMap();
			if ((m != null)
				&& m.isEditing()) {
				super.update();
			} else {
				action = getUndoAction();
				if (action != null) {
					action.setEnabled(false);
				}
				action = getRedoAction();
				if (action != null) {
					action.setEnabled(false);
				}
			}
		}
		
		@Override
		public void discardAllEdits() {
			super.discardAllEdits();
			// Calls the base update directly, skipping the check in update() here, so the actions
			// reflect the emptied history even when not editing.
			super.update();
		}
}


	// ---- nested class from CIMDocPanel.10.java

	
	/**
	 * Tracks the window a popup menu is shown in and its FullScreenable parent, and calls adjust
	 * whenever that window is shown.
	 */
	private static abstract class FixupListener
	implements AncestorListener, HierarchyListener
	{
		private Container window;
		private FullScreenable parentFrame;
		private final JPopupMenu targetMenu;
		
		protected abstract void adjust(FullScreenable fullScreen, Container window);
		
		protected FixupListener(JPopupMenu targetMenu) {
			super();
			this.targetMenu = targetMenu;
		}
		
		public final void attach() {
			targetMenu.addAncestorListener(this);
			targetMenu.addHierarchyListener(this);
		}
		
		private void adjust() {
			if ((parentFrame != null)
				&& (window != null)
				&& SwingUtilities.isDescendingFrom(targetMenu, window))
			{
				// Adjusts only when both are known and the menu is still inside the tracked
				// window.
				adjust(parentFrame, window);
			}
		}
		
		@Override
		public final void ancestorAdded(AncestorEvent e) {
			final Container container;
			// The full-screen parent is captured once, from whichever event supplies it first.
			if (parentFrame == null) {
				container = e.getAncestorParent();
				if (container instanceof FullScreenable) {
					parentFrame = (FullScreenable)container;
				}
			}
			final Container win;
			win = e.getAncestor();
			updateWindow(win);
			adjust();
		}
		
		@Override
		public final void ancestorRemoved(AncestorEvent e) {
		}
		
		@Override
		public final void ancestorMoved(AncestorEvent e) {
		}
		
		@Override
		public final void hierarchyChanged(HierarchyEvent e) {
			final Container container;
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
				&& parentFrame == null) {
				container = e.getChangedParent();
				if (container instanceof FullScreenable) {
					parentFrame = (FullScreenable)container;
					final Component component;
					component = e.getChanged();
					if (component instanceof Container) {
						final Container win;
						win = (Container)component;
						updateWindow(win);
					}
				}
			}
		}
		
		private void updateWindow(Container win) {
			if (window == null || !window.equals(win)) {
				if (window != null) {
					window.removeComponentListener(cl);
				}
				window = win;
				// The listener is moved from the old window to the new one and never added twice
				// to the same window.
				if (win != null && !Arrays.asList(win.getComponentListeners()).contains(cl)) {
					win.addComponentListener(cl);
				}
			}
		}
		
		private final ComponentListener cl = new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				adjust();
			}
		};
}

	
	private static void addMenuFixer(JPopupMenu m, JComponent bottomComponent) {
		// A null component gives a default bottom height of 15.
		final int bottomHeight = bottomComponent != null ? bottomComponent.getPreferredSize().height : 15;
		FixupListener fixer;
		fixer = new FixupListener(m) {
			protected final void adjust(FullScreenable f, Container w) {
				final Dimension d;
				if (f.isEnabledFullScreen()) {
					final GraphicsConfiguration g = WindowPositioner.getGraphicsConfiguration(w);
					final Insets i = w.getToolkit().getScreenInsets(g);
					final int iconBarHeight = i.bottom;
					// Only in full screen with a bottom screen inset is the menu window shifted
					// down by the inset minus the bottom height. Example: inset 60, height 15
					// moves it down 45 pixels.
					if (iconBarHeight > 0) {
						d = new Dimension(0, iconBarHeight - bottomHeight);
					} else {
						d = null;
					}
				} else {
					d = null;
				}
				if (d != null) {
					// The move is queued for later, and skipped if the window has stopped showing
					// by then.
					SwingUtilities.invokeLater(() -> {
						if (w.isShowing()) {
							final Point p = w.getLocationOnScreen();
							p.translate(d.width, d.height);
							w.setLocation(p);
						}
					});
				}
			}
		};
		fixer.attach();
	}
	
	private static void addMenuFixer(JPopupMenu m, JComboBox<?> b) {
		// the combo box itself is not used as the bottom component
		addMenuFixer(m, (JComponent)null);
	}
	
	public static void fixMenuForFullScreen(JPopupMenu m) {
		if (CUtils.isMac) {
			addMenuFixer(m, (JComponent)null);
		}
	}

	// ---- nested class from CIMDocPanel.10.java

	
	private static class ChartListMenuListener
	extends MouseAdapter
	implements PopupMenuListener
	{
		private final CIMDocPanel docPanel;
		
		ChartListMenuListener(CIMDocPanel panel) {
			docPanel = panel;
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
			// The popup trigger is tested on both press and release because platforms differ on
			// which event carries it.
			if (e.isPopupTrigger()) {
				showPopupMenu(e);
			}
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopupMenu(e);
			}
		}
		
		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		}
		
		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			final JPopupMenu popup;
			popup = (JPopupMenu)e.getSource();
			// Disposal waits until the menu is no longer visible; dispose does nothing while the
			// popup is still showing.
			SwingUtilities.invokeLater(() -> dispose(popup));
		}
		
		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
			dispose((JPopupMenu)e.getSource());
		}
		
		private void showPopupMenu(MouseEvent e) {
			final Map map = docPanel.getMap();
			if (map != null) {
				final Action action = docPanel.getActionMap().get("chart_list"); //$NON-NLS-1$
				if (action instanceof GenericMenuItemFactory) {
					final GenericMenuItemFactory menuFactory = (GenericMenuItemFactory)action;
					final JPopupMenu popupMenu = new GenericPopupMenu();
					// Heavyweight, so the menu gets its own window.
					popupMenu.setLightWeightPopupEnabled(false);
					final ChartManager chartManager = map.getChartManager();
					final ListModel model = chartManager.getModel();
					final int numCharts = model.getSize();
					for (int i = 0; i < numCharts; i++) {
						popupMenu.add((JMenuItem)menuFactory.createMenuItem(model.getElementAt(i)));
					}
					// With no charts the menu is never shown, only disposed.
					if (popupMenu.getComponentCount() > 0) {
						popupMenu.addPopupMenuListener(this);
						popupMenu.show(e.getComponent(), e.getX(), e.getY());
					} else {
						dispose(popupMenu);
					}
				}
			}
		}
		
		private void dispose(JPopupMenu popup) {
			if (!popup.isVisible()) {
				popup.removePopupMenuListener(this);
				popup.removeAll();
			}
		}
}


	// ---- nested class from CIMDocPanel.10.java

	
	// shows the selected devices of the list view on the map
	private static class ShowDeviceOnMapAction
	extends SelectedAction
	{
		ShowDeviceOnMapAction(CIMDocPanel panel) {
			super("show-device", panel); //$NON-NLS-1$
		}
		
		@Override
		public boolean supportsIconView() {
			return false;
		}
		
		@Override
		public boolean supportsListView() {
			return true;
		}
		
		@Override
		public void setEnabled(boolean b) {
			boolean newb = b;
			// Never enabled for a detection map or with no selected rows.
			if (newb && docPanel.getMap() != null && docPanel.getMap().isDetectionMap()) {
				newb = false;
			}
			super.setEnabled(newb && docPanel.getSelectedRowCount() > 0);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			boolean noSelection = true;
			DeviceListEntry device;
			if (!docPanel.isSelectionEmpty()) {
				final Iterator<DeviceListEntry> selection;
				selection = docPanel.getSelectedDevices();
				while (selection.hasNext()) {
					device = selection.next();
					// The last argument is false for the first device and true for each later one.
					docPanel.showDevice(device.getID(), true, !noSelection);
					noSelection = false;
				}
			}
			// Gives error feedback when nothing was selected.
			if (noSelection) {
				CDebug.provideErrorFeedback(docPanel);
			}
		}
}


	// ---- nested class from CIMDocPanel.11.java


    private static class MapSelectDevicesAction extends SelectDevicesAction {
        public MapSelectDevicesAction(CIMDocPanel panel) {
            super(panel);
            panel.addPropertyChangeListener("map", propertyChangeDelegate);
        }


        /**
         * In icon view the action is enabled when the map is not fully selected, or when it is
         * fully selected but some selected vertex has a type other than 0. With no map it is
         * disabled. It is always disabled in the charts view.
         */
        public void setEnabled(boolean b) {
            if (b && ((CIMDocPanel) deviceListPane).isIconView()) {
                b = false;
                Map mMap = ((CIMDocPanel) deviceListPane).getMap();
                if (mMap != null) {
                    if (mMap.getSelectedVertexCount() == mMap.getDeviceListModel().getSize()) {
                        Iterator<Vertex2D> itr = mMap.getSelectedVertices();
                        Vertex2D vertex;
                        for (; !b && itr.hasNext(); ) {
                            vertex = itr.next();
                            b = vertex != null && vertex.getType() != Vertex2D.DEVICE;
                        }
                    } else {
                        b = true;
                    }
                }
            }
            super.setEnabled(b && !((CIMDocPanel) deviceListPane).isChartsView());
        }

        public void actionPerformed(ActionEvent e) {
            if (((CIMDocPanel) deviceListPane).isIconView()) {
                Map map = ((CIMDocPanel) deviceListPane).getMap();
                DeviceListModel model = map.getDeviceListModel();
                // The selection is marked as adjusting around the batch so listeners can treat the
                // clear and re-select as one change.
                map.setSelectionIsAdjusting(true);
                map.selectNone();
                // Iteration is done under the model's lock so the device list cannot change while
                // it is walked.
                synchronized (model.getLock()) {
                    boolean addToSelection = true;
                    Iterator<Device> iterator = model.iterator();
                    while (iterator.hasNext()) {
                        Device d = iterator.next();
                        map.selectVertex(d, true);
                    }
                }
                map.setSelectionIsAdjusting(false);
            } else {
                super.actionPerformed(e);
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            String type = evt.getPropertyName();
            if ("map".equals(type)) {
                // Passing true lets the overridden setEnabled re-check the state of the new map.
                setEnabled(true);
            } else {
                super.propertyChange(evt);
            }
        }

        /**
         * Enablement is reset only when the view actually changes.
         */
        protected void setCurrentView(Component c) {
            if (c != view) {
                view = c;
                setEnabled(view != null);
            }
        }
}


	// ---- nested class from CIMDocPanel.11.java


    private static class MapSelectDownDevicesAction extends SelectDownDevicesAction {

        public MapSelectDownDevicesAction(CIMDocPanel panel) {
            super(panel);
        }

        protected void doAction(Component c) {
            final CIMDocPanel docPanel = ((CIMDocPanel) deviceListPane);
            if (docPanel.isIconView()) {
                Map map = docPanel.getMap();
                DeviceListModel model = map.getDeviceListModel();
                int[] statusArray = getEnabledStatuses();
                map.setSelectionIsAdjusting(true);
                map.selectNone();
                synchronized (model.getLock()) {
                    Iterator<Device> iterator = model.iterator();
                    while (iterator.hasNext()) {
                        Device dev = iterator.next();
                        // Arrays.binarySearch needs getEnabledStatuses() to be sorted in ascending
                        // order; on an unsorted array the match result is undefined.
                        if (Arrays.binarySearch(statusArray, dev.getStatus()) >= 0) {
                            map.selectVertex(dev, true);
                        }
                    }
                }
                map.setSelectionIsAdjusting(false);
                // Gives audible feedback when no device has an enabled status.
                if (map.getSelectedVertexCount() == 0) {
                    map.getToolkit().beep();
                }
            } else {
                super.doAction(c);
            }
        }

        protected void setCurrentView(Component c) {
            if (c != view) {
                view = c;
                setEnabled(view != null);
            }
        }

        protected boolean supportsCurrentView() {
            return super.supportsCurrentView() ||
                    (deviceListPane instanceof CIMDocPanel && ((CIMDocPanel) deviceListPane).isIconView());
        }

        protected boolean isEnabledForCurrentStatus() {
            boolean isEnabled = false;
            final CIMDocPanel docPanel = ((CIMDocPanel) deviceListPane);
            if (docPanel.isIconView()) {
                Map map = docPanel.getMap();
                if (map != null && map.isEnabled()) {
                    DeviceListModel model = map.getDeviceListModel();
                    int[] statusArray = getEnabledStatuses();
                    // Status values index this array directly, so every enabled status and every
                    // device status must lie in 0..7, or an ArrayIndexOutOfBoundsException is
                    // thrown.
                    boolean[] enabledStatuses = new boolean[8];
                    Arrays.fill(enabledStatuses, false);
                    for (int status : statusArray) {
                        enabledStatuses[status] = true;
                    }
                    int selectedStatusDeviceCount = 0;
                    synchronized (model.getLock()) {
                        Iterator<Device> devices = model.iterator();
                        // The loop stops at the first matching device that is not yet selected, so
                        // selectedStatusDeviceCount may be partial; it is only read when the loop
                        // ran to the end.
                        while (!isEnabled && devices.hasNext()) {
                            Device dev = devices.next();
                            boolean statusEnabled = enabledStatuses[dev.getStatus()];
                            boolean selected = map.isSelected(dev);
                            if (statusEnabled) {
                                if (selected) {
                                    selectedStatusDeviceCount++;
                                } else {
                                    isEnabled = true;
                                }
                            }
                        }
                    }
                    // All matching devices are already selected, so the action can still change
                    // something only if the selection holds other vertices too. Example: 3
                    // selected vertices, 2 of them matching, gives 3 != 2, so the action stays
                    // enabled.
                    if (!isEnabled) {
                        isEnabled = map.getSelectedVertexCount() != selectedStatusDeviceCount;
                    }
                }
            } else {
                isEnabled = super.isEnabledForCurrentStatus();
            }
            return isEnabled;
        }
}


	// ---- nested class from CIMDocPanel.11.java


    private static class MapSelectUpDevicesAction extends SelectUpDevicesAction {

        public MapSelectUpDevicesAction(CIMDocPanel panel) {
            super(panel);
        }

        protected void doAction(Component c) {
            final CIMDocPanel docPanel = ((CIMDocPanel) deviceListPane);
            if (docPanel.isIconView()) {
                Map map = docPanel.getMap();
                DeviceListModel model = map.getDeviceListModel();
                int[] statusArray = getEnabledStatuses();
                map.setSelectionIsAdjusting(true);
                map.selectNone();
                synchronized (model.getLock()) {
                    Iterator<Device> iterator = model.iterator();
                    while (iterator.hasNext()) {
                        Device dev = iterator.next();
                        // Arrays.binarySearch needs getEnabledStatuses() to be sorted in ascending
                        // order; on an unsorted array the match result is undefined.
                        if (Arrays.binarySearch(statusArray, dev.getStatus()) >= 0) {
                            map.selectVertex(dev, true);
                        }
                    }
                }
                map.setSelectionIsAdjusting(false);
                if (map.getSelectedVertexCount() == 0) {
                    map.getToolkit().beep();
                }
            } else {
                super.doAction(c);
            }
        }

        protected void setCurrentView(Component c) {
            if (c != view) {
                view = c;
                setEnabled(view != null);
            }
        }

        protected boolean supportsCurrentView() {
            return super.supportsCurrentView() ||
                    (deviceListPane instanceof CIMDocPanel && ((CIMDocPanel) deviceListPane).isIconView());
        }

        protected boolean isEnabledForCurrentStatus() {
            boolean isEnabled = false;
            final CIMDocPanel docPanel = ((CIMDocPanel) deviceListPane);
            if (docPanel.isIconView()) {
                Map map = docPanel.getMap();
                if (map != null && map.isEnabled()) {
                    DeviceListModel model = map.getDeviceListModel();
                    int[] statusArray = getEnabledStatuses();
                    // Status values index this array directly, so every enabled status and every
                    // device status must lie in 0..7, or an ArrayIndexOutOfBoundsException is
                    // thrown.
                    boolean[] enabledStatuses = new boolean[8];
                    Arrays.fill(enabledStatuses, false);
                    for (int status : statusArray) {
                        enabledStatuses[status] = true;
                    }
                    int selectedStatusDeviceCount = 0;
                    synchronized (model.getLock()) {
                        Iterator<Device> devices = model.iterator();
                        while (!isEnabled && devices.hasNext()) {
                            Device dev = devices.next();
                            boolean statusEnabled = enabledStatuses[dev.getStatus()];
                            boolean selected = map.isSelected(dev);
                            if (statusEnabled) {
                                if (selected) {
                                    selectedStatusDeviceCount++;
                                } else {
                                    isEnabled = true;
                                }
                            }
                        }
                    }
                    // All matching devices are already selected, so the action can still change
                    // something only if the selection holds other vertices too. Example: 3
                    // selected, 2 matching, gives 3 != 2, so it stays enabled.
                    if (!isEnabled) {
                        isEnabled = map.getSelectedVertexCount() != selectedStatusDeviceCount;
                    }
                }
            } else {
                isEnabled = super.isEnabledForCurrentStatus();
            }
            return isEnabled;
        }
}


	// ---- nested class from CIMDocPanel.11.java


    private static class MapFindAction extends DeviceListPane.DeviceListFindAction {
        private Reference<Vertex2D> lastVertexRef;

        public MapFindAction(CIMDocPanel panel) {
            super(panel);
            panel.addPropertyChangeListener("map", propertyChangeDelegate);
        }

        /**
         * The action can only be enabled while the pane shows a map.
         */
        public void setEnabled(boolean b) {
            DeviceListPane deviceListPane = getDeviceListPane();
            super.setEnabled(
                    b &&
                    deviceListPane != null &&
                    ((CIMDocPanel) deviceListPane).getMap() != null
            );
        }

        public void propertyChange(PropertyChangeEvent evt) {
            String type = evt.getPropertyName();
            // The property name is matched ignoring case here, unlike the select-all action.
            if ("map".equalsIgnoreCase(type)) {
                setEnabled(true);
            } else {
                super.propertyChange(evt);
            }
        }

        public boolean find(String findText, boolean again, boolean provideErrorFeedback) {
            boolean found = false;
            boolean needBeep = provideErrorFeedback;
            DeviceListPane deviceListPane = getDeviceListPane();
            if (deviceListPane != null) {
                CIMDocPanel panel = (CIMDocPanel) deviceListPane;
                Map map = panel.getMap();
                if (map != null && panel.isIconView()) {
                    Vertex2D vertex;
                    Vertex2D lastVertex;
                    if (lastVertexRef != null) {
                        lastVertex = lastVertexRef.get();
                    } else {
                        lastVertex = null;
                    }
                    // The previous hit is reused as the starting point only while it is still
                    // selected; otherwise the search starts without one.
                    vertex = map.find(findText, matchCase(),
                        lastVertex != null && map.isSelected(lastVertex) ? lastVertex : null);
                    // On "find again", if the hit is the already selected vertex, search once more
                    // from it so the same vertex is not returned twice.
                    if (again && vertex != null && map.isSelected(vertex)) {
                        vertex = map.find(findText, matchCase(), vertex);
                    }
                    // The reference is weak so a vertex removed from the map can still be
                    // collected. It is replaced even when nothing was found, so the next search
                    // starts over.
                    lastVertexRef = new WeakReference<Vertex2D>(vertex);
                    if (vertex != null) {
                        map.highlightVertex(vertex);
                        // Passes false, where the batch selection actions pass true after
                        // selectNone.
                        map.selectVertex(vertex, false);
                        found = true;
                    }
                } else {
                    found = super.find(findText, again, provideErrorFeedback);
                    // The superclass gets provideErrorFeedback itself, so no second beep is given
                    // here.
                    needBeep = false;
                }
            }
            if (provideErrorFeedback && needBeep && !found) {
                Toolkit.getDefaultToolkit().beep();
            }
            return found;
        }
}


	// ---- nested class from CIMDocPanel.11.java


    private static class PasteProxyData extends CopyListener {
        private final List<PasteTargetData> pasteTargets = new LinkedList<PasteTargetData>();
        private Transferable pasteData;

        PasteProxyData(CIMDocPanel panel, Transferable t, Clipboard clipbd) {
            super(panel, t, clipbd);
        }

        /**
         * The superclass runs first so that any merged clipboard data is in pasteData before the
         * queued targets are flushed. While pasteData is still null the queue is kept for a later
         * response.
         */
        public final void handleKaliResponse(KaliResponse evt) {
            super.handleKaliResponse(evt);
            if (pasteData != null) {
                for (PasteTargetData targetData : pasteTargets) {
                    if (targetData != null) {
                        // pasteData is non-null here, so paste() pastes at once and never adds to
                        // pasteTargets while it is being iterated.
                        paste(targetData.parentID, targetData.x, targetData.y, targetData.panel);
                    }
                }
                pasteTargets.clear();
            }
        }

        /**
         * Before the data has arrived, each target is queued in call order. Afterwards the paste
         * is immediate and parentID is not used. A location is built only when both coordinates
         * are present; otherwise null is passed on.
         */
        public void paste(Object parentID, Integer x, Integer y, CIMDocPanel panel) {
            if (pasteData != null) {
                Point loc;
                if (x != null && y != null) {
                    loc = new Point(x.intValue(), y.intValue());
                } else {
                    loc = null;
                }
                panel.paste(pasteData, loc, false);
            } else {
                pasteTargets.add(new PasteTargetData(parentID, x, y, panel));
            }
        }

        protected Transferable mergeTransferData(Transferable transferData) {
            pasteData = super.mergeTransferData(transferData);
            return pasteData;
        }

	// ---- nested class from CIMDocPanel.11.java


        private static class PasteTargetData {
            public final CIMDocPanel panel;
            public final Object parentID;
            public final Integer x;
            public final Integer y;
            PasteTargetData(Object parentID, Integer x, Integer y, CIMDocPanel p) {
                panel = p;
                this.parentID = parentID;
                this.x = x;
                this.y = y;
            }
}

}


	// ---- nested class from CIMDocPanel.11.java


    private static class IconViewDropListener implements DropTargetListener {

	// ---- nested class from CIMDocPanel.11.java


        /**
         * Handles the server's reply to a background image import. Code 200 means success: the
         * value is then used as the new background in an undoable edit. Otherwise the value is
         * shown as the error detail.
         */
        private static class ImportBackgroundImageKaliListener implements KaliEventResponder {
            private final Map map;

            private ImportBackgroundImageKaliListener(Map map) {
                this.map = map;
            }

            @Override
            public final void handleKaliResponse(KaliResponse evt) {
                final int error = evt.getResponseCode();
                if (error != KaliResponse.OK) {
                    OptionDialogFactory.showMessageDialogLater(
                        GUIResources.getText("errors", "Unable to import icon."),
                        (String) evt.getValue(),
                        GUIResources.getText("errors", "Icon Import Failed"),
                        JOptionPane.ERROR_MESSAGE);
                } else {
                    map.fireEdit(new BackgroundChangeEdit(map, (String) evt.getValue()));
                }
            }
}


        /**
         * The list view omits the file-list flavor; dropped files are only taken in the icon view.
         */
        protected static final DataFlavor[] SUPPORTED_LIST_VIEW_FLAVORS = {
            PASTE_FLAVOR,
            MapSelection.MapFlavor,
            Chooser.ServiceURLSelection.URL_FLAVOR,
            SwitchesContentPane.ADDRESS_LIST_FLAVOR};
        protected static final DataFlavor[] SUPPORTED_ICON_VIEW_FLAVORS = {
            PASTE_FLAVOR,
            MapSelection.MapFlavor,
            Chooser.ServiceURLSelection.URL_FLAVOR,
            DataFlavor.javaFileListFlavor,
            SwitchesContentPane.ADDRESS_LIST_FLAVOR};
        protected final CIMDocPanel docPanel;

        IconViewDropListener(CIMDocPanel panel) {
            docPanel = panel;
        }

        /**
         * A drag event occurs. See if there is an acceptable flavor and set
         * the cursor accordingly.
         * @param e the dragEnter event object
         */
        public void dragEnter(DropTargetDragEvent e) {
            Component comp = e.getDropTargetContext().getComponent();
            boolean accepted = isDataFlavorSupported(e);
            int action = DnDConstants.ACTION_NONE;
            Cursor cursor = DragSource.DefaultMoveNoDrop;
            if (accepted) {
                // The branch order sets precedence when a drag offers several flavors. Map data is
                // copied, service URLs are linked, and files are copied only in the icon view.
                if (e.isDataFlavorSupported(PASTE_FLAVOR) ||
                    e.isDataFlavorSupported(MapSelection.MapFlavor) ||
                    e.isDataFlavorSupported(SwitchesContentPane.ADDRESS_LIST_FLAVOR)) {
                    action = DnDConstants.ACTION_COPY;
                    cursor = DragSource.DefaultCopyDrop;
                } else if (e.isDataFlavorSupported(Chooser.ServiceURLSelection.URL_FLAVOR)) {
                    action = DnDConstants.ACTION_LINK;
                    cursor = DragSource.DefaultLinkDrop;
                } else if (docPanel.isIconView() && e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    action = DnDConstants.ACTION_COPY;
                    cursor = DragSource.DefaultCopyDrop;
                }
            } else {
                action = DnDConstants.ACTION_NONE;
                if (e.isDataFlavorSupported(PASTE_FLAVOR) ||
                    e.isDataFlavorSupported(MapSelection.MapFlavor) ||
                    e.isDataFlavorSupported(SwitchesContentPane.ADDRESS_LIST_FLAVOR)) {
                    cursor = DragSource.DefaultCopyNoDrop;
                } else if (e.isDataFlavorSupported(Chooser.ServiceURLSelection.URL_FLAVOR)) {
                    cursor = DragSource.DefaultLinkNoDrop;
                } else if (docPanel.isIconView() && e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    cursor = DragSource.DefaultCopyNoDrop;
                }
            }
            docPanel.getDropDecorator().setDragOver(accepted);
            // The cursor is set by hand only on the Mac.
            if (CUtils.isMac) {
                comp.setCursor(cursor);
            }
            if (accepted) {
                e.acceptDrag(action);
            } else {
                e.rejectDrag();
            }
        }

        /**
         * Called if the user has modified the current drop gesture.
         * @param e the <code>DropTargetDragEvent</code>
         */
        public final void dropActionChanged(DropTargetDragEvent e) {
            // Re-runs the full check so the action and cursor follow the user's new gesture.
            dragEnter(e);
        }

        /**
         * The drag operation has left the drop target.
         * On the Mac the component's cursor is restored; the drag-over
         * decoration is cleared.
         * @param e the <code>DropTargetEvent</code>
         */
        public void dragExit(DropTargetEvent e) {
            if (CUtils.isMac) {
                Component comp = e.getDropTargetContext().getComponent();
                if (comp != null) {
                    Cursor cursor;
                    // A Map gets its own default cursor back. Any other component gets null, which
                    // in AWT makes it inherit its parent's cursor.
                    if (comp instanceof Map) {
                        cursor = ((Map) comp).getDefaultCursor();
                    } else {
                        cursor = null;
                    }
                    comp.setCursor(cursor);
                }
            }
            docPanel.getDropDecorator().setDragOver(false);
        }

        /**
         * This is a no-op.
         * @param e the <code>DropTargetDragEvent</code>
         */
        public void dragOver(DropTargetDragEvent e) {
        }

        /**
         * Handles a drop on the map: imports dropped image files as backgrounds,
         * adds dropped service URLs as devices, or pastes dropped map data.
         * @param e the <code>DropTargetDropEvent</code>
         */
        public void drop(DropTargetDropEvent e) {
            boolean success = false;
            Map map = docPanel.getMap();
            // Drops are only taken by an enabled map in edit mode; anything else is rejected.
            if (map != null && map.isEnabled() && map.isEditing()) {
                try {
                    // Files are tested first, so a drag that also carries other flavors is treated
                    // as an image import in the icon view. This order differs from the one used in
                    // dragEnter.
                    if (docPanel.isIconView() && e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        final String iconset = "Backgrounds";
                        e.acceptDrop(DnDConstants.ACTION_COPY);
                        Transferable tr = e.getTransferable();
                        List<File> fileList = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
                        Iterator<File> iterator = fileList.iterator();
                        File file;
                        MediaManager mediaManager = map.getServer().getMediaManager();
                        while (iterator.hasNext()) {
                            file = iterator.next();
                            // Files that are not images are skipped silently; success is true if
                            // at least one image was sent for import.
                            if (MediaManager.IMAGE_FILE_FILTER.accept(file, file.getName())) {
                                //ask the server to import the image; the listener sets it as the background
                                mediaManager.importImage(file, iconset, new ImportBackgroundImageKaliListener(map));
                                success = true;
                            }
                        }
                        // Also reached for an empty file list.
                        if (!success) {
                            final String status = GUIResources.getText("errors",
                                "The dragged file can not be used as a background image.");
                            final String reason = GUIResources.getText("errors",
                                "{0} does not support this image format.");
                            final String title = GUIResources.getText("errors", "Unsupported File Extension");
                            OptionDialogFactory.showMessageDialogLater(
                                SwingUtilities.windowForComponent(docPanel),
                                status,
                                MessageFormat.format(reason, AppInfo.getAppName()),
                                title,
                                JOptionPane.WARNING_MESSAGE
                            );
                        }
                    } else if (e.isDataFlavorSupported(Chooser.ServiceURLSelection.URL_FLAVOR)) {
                        e.acceptDrop(DnDConstants.ACTION_LINK);
                        Transferable tr = e.getTransferable();
                        ServiceURL[] urls = (ServiceURL[]) tr.getTransferData(Chooser.ServiceURLSelection.URL_FLAVOR);
                        Point loc = getDropLocation(e.getDropTargetContext().getComponent(), e.getLocation());
                        if (loc == null) {
                            // With no usable drop point the map supplies the next free location.
                            loc = map.getNextVertexLocation();
                        }
                        // Every dropped URL gets the same location. Each MapAdder is created only
                        // for the work its constructor starts.
                        for (ServiceURL url : urls) {
                            new MapAdder(docPanel, url, loc.x, loc.y);
                        }
                        success = true;
                    } else if (e.isDataFlavorSupported(MapSelection.MapFlavor)) {
                        e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                        Point loc = getDropLocation(e.getDropTargetContext().getComponent(), e.getLocation());
                        success = true;
                        // loc may be null here, and the panel then chooses the location.
                        docPanel.paste(e.getTransferable(), loc, false);
                    } else if (e.isDataFlavorSupported(PASTE_FLAVOR)) {
                        e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                        //the proxy pastes now, or once its clipboard data has arrived
                        Transferable tr = e.getTransferable();
                        PasteProxyData pasteData = (PasteProxyData) tr.getTransferData(PASTE_FLAVOR);
                        Point loc = getDropLocation(e.getDropTargetContext().getComponent(), e.getLocation());
                        Integer x, y;
                        if (loc != null) {
                            x = Integer.valueOf(loc.x);
                            y = Integer.valueOf(loc.y);
                        } else {
                            x = y = null;
                        }
                        // The proxy pastes at once if its clipboard data has already arrived, or
                        // queues this target until it does.
                        pasteData.paste(null, x, y, docPanel);
                        success = true;
                    } else if (e.isDataFlavorSupported(SwitchesContentPane.ADDRESS_LIST_FLAVOR)) {
                        e.acceptDrop(DnDConstants.ACTION_COPY);
                        Point loc = getDropLocation(e.getDropTargetContext().getComponent(), e.getLocation());
                        success = true;
                        docPanel.paste(e.getTransferable(), loc, false);
                    } else {
                        e.rejectDrop();
                    }
                } catch (IOException io) {
                    e.rejectDrop();
                } catch (UnsupportedFlavorException ufe) {
                    e.rejectDrop();
                }
            } else {
                e.rejectDrop(); //no map, map disabled or map not in edit mode
            }
            // Restores the cursor and clears the drag-over decoration after every drop, whether it
            // was accepted or rejected.
            dragExit(e);
            // Reports failure for a rejected drop, for an unsupported flavor, and for a file drop
            // with no image file.
            e.dropComplete(success);
        }

        protected DataFlavor[] getSupportedFlavors() {
            // The supported flavors depend on the current view.
            return docPanel.isIconView() ? SUPPORTED_ICON_VIEW_FLAVORS : SUPPORTED_LIST_VIEW_FLAVORS;
        }
		
		/**
		 * A drop is accepted only while the panel and its map are enabled, the map is being
		 * edited, and the panel is not a detection map.
		 */
		protected /* overridable */ boolean isDropSupported ()
		{
			Map map = docPanel.getMap();
			
			return docPanel.isEnabled() && (map != null) &&
					map.isEnabled() && map.isEditing() &&
					!docPanel.isDetectionMap();
		}
		
		protected /* overridable */ boolean isDataFlavorSupported (DropTargetDragEvent e)
		{
			boolean flavorSupported = false;
			
			if (isDropSupported())
			{
				DataFlavor[] externalFlavors = getSupportedFlavors();
				for (int i = 0; !flavorSupported && (i < externalFlavors.length); i++)
				{
					flavorSupported = e.isDataFlavorSupported(externalFlavors[i]);
				}
			}
			
			return flavorSupported;
		}
		
		/**
		 * Converts the drop point into map coordinates, adding the map's scroll offset. Returns
		 * null when there is no enabled map or the panel is not in icon view.
		 */
		protected /* overridable */ Point getDropLocation (Component source, Point dropLocation)
		{
			Map map = docPanel.getMap();
			Point loc;
			
			if ((map != null) && map.isEnabled() && docPanel.isIconView())
			{
				if (source == null) source = docPanel.getCurrentViewport();
				loc = SwingUtilities.convertPoint(source, dropLocation, map);
				loc.translate(map.getOffsetX(), map.getOffsetY());
			}
			else loc = null;
			
			return loc;
		}

	// ---- nested class from CIMDocPanel.12.java


		private static class MapAdder implements Runnable, KaliEventResponder
		{
			private final NonBlockingSemaphore semaphore = new NonBlockingSemaphore();
			private final CIMDocPanel mapPanel;
			private final ServiceURL url;
			private final int x;
	private final int y;
			private final String graphIDXML;
			
			private EditProbeDialog dialog;
			private String probeXML;
			private String serverHostName;

	// ---- nested class from CIMDocPanel.12.java

			
			private static class Initializer implements Runnable
			{
				private final MapAdder mapAdder;
				private final java.util.Map<Object,Object> parameters;
				
				Initializer (MapAdder adder, java.util.Map<Object,Object> params)
				{
					mapAdder = adder;
					parameters = params;
				}
				
				/**
				 * Dialog initialisation must run on the event dispatch thread, so calls from other
				 * threads are re-posted there.
				 */
				public void run ()
				{
					if (!SwingUtilities.isEventDispatchThread())
					{
						SwingUtilities.invokeLater(this);
					}
					else mapAdder.doInit(parameters);
				}
}

			
			MapAdder (CIMDocPanel panel, ServiceURL url, int x, int y)
			{
				this.mapPanel = panel;
				final Map map = mapPanel.getMap();
				this.url = url;
				this.x = x;
				this.y = y;
				final IMConnection targetServer = panel.getServer();
				IMConnection sourceServer = IMConnectionFactory.getConnection(url);
				EditProbeDialog epDialog = null;
				java.util.Map<Object,Object> parameters = null;
				
				// Extra work happens only for a map on another server. The host name is fetched
				// only if that server is connected, and each pending task raises the semaphore
				// once.
				if (sourceServer != targetServer)
				{
					if ((sourceServer != null) && sourceServer.isConnected())
					{
						semaphore.increment();
						sourceServer.getProperty("serverhostname", this, true);
					}
					
					String value = url.getUser();
					// The probe dialog is prepared only when the URL carries a non-empty user
					// name, with parameters pre-filled from the URL.
					if ((value != null) && (value.length() > 0))
					{
						epDialog = EditProbeDialog.getInstance(mapPanel, targetServer);
						if (epDialog != null)
						{
							semaphore.increment();
							epDialog.init(map, null);

							// Set the username and password:
							parameters = new HashMap<>(6, 1.0f);
							parameters.put(new ProbeParameterData("Username"), value);
							
							value = url.getPass();
							if (value != null)
							{
								parameters.put(new ProbeParameterData("Password*"), value);
							}

							// Set the map name and graph ID:
							parameters.put(new ProbeParameterData("Map Name"), url.getPath());
							parameters.put(new ProbeParameterData("graphID/"), url.getParameter("MAPID"));
							
							epDialog.setMultipleEdits(false);
						}
					}
				}
				this.dialog = epDialog;
				
				StringBuilder buf = new StringBuilder(235);
				buf.append("<probedata id=\"com.dalteren.map.status\" port=\"" + url.getPort() + "\">");
				buf.append("<parameters>");
				
				// Map Name parameter:
				String value = url.getFile();
				if (value != null)
				{
					buf.append("<param name=\"Map Name\">").append(CUtils.escapeXML(value)).append("</param>");
				}
				
				// Username parameter:
				value = url.getUser();
				if (value != null)
				{
					buf.append("<param name=\"Username\">").append(CUtils.escapeXML(value)).append("</param>");
				}
				
				// graphID/ parameter:
				value = url.getParameter("MAPID");
				if (value != null)
				{
					value = CUtils.escapeXML(value);
					// 31 is the fixed markup length: 23 characters of opening tag plus 8 of
					// "</param>".
					StringBuilder gID = new StringBuilder(31 + value.length());
					gID.append("<param name=\"graphID/\">").append(value).append("</param>");
					graphIDXML = gID.toString();
					buf.append(graphIDXML);
				}
				else graphIDXML = null;
				
				// Password* parameter:
				value = url.getPass();
				if (value != null)
				{
					buf.append("<param name=\"Password*\">").append(CUtils.escapeXML(value)).append("</param>");
				}
				buf.append("</parameters>");
				
				buf.append("</probedata>");
				probeXML = new String(buf);
				
				if (epDialog != null)
				{
					epDialog.waitUntilReadyToShow(new Initializer(this, parameters));
				}
				else
				{
					if (SwingUtilities.isEventDispatchThread()) run();
					else SwingUtilities.invokeLater(this);
				}
			}
			
		// ------------------------------- INTERFACE Runnable ------------------------------
			
			public void run ()
			{
				// The semaphore counts pending work: the host-name request and the probe dialog.
				// Only when both have finished is the device added. Otherwise this method
				// re-queues itself until they have.
				if (semaphore.isClear())
				{
					if (this.probeXML != null)
					{
						addMapStatusDevice(this.probeXML);
					}
				}
				else if (dialog != null)
				{
					EditProbeDialog probeDialog = dialog;
					if (!probeDialog.isReadyToShow())
					{
						probeDialog.waitUntilReadyToShow(this);
					}
					else if (!SwingUtilities.isEventDispatchThread())
					{
						SwingUtilities.invokeLater(this);
					}
					else
					{
						// Cleared before the dialog is shown, so the recursive run below takes
						// another branch and cannot show the dialog a second time.
						dialog = null;
						Window win = SwingUtilities.windowForComponent(mapPanel);
						// The dialog's result replaces the XML built in the constructor. If it
						// yields null, no device is added.
						this.probeXML = probeDialog.show(win);
						win.toFront();
						probeDialog.dispose();
						semaphore.decrement();
						this.run();
					}
				}
				else
				{
					semaphore.waitUntilClear(this);
				}
			}
			
		// ------------------------- INTERFACE KaliEventResponder --------------------------
			
			public void handleKaliResponse (KaliResponse evt)
			{
				final int responseCode = evt.getResponseCode();
				
				if (responseCode == KaliResponse.OK)
				{
					final Object value = evt.getValue();
					if (value instanceof String)
					{
						this.serverHostName = (String)value;
					}
				}
				// Decrements on every response code, including failures. Otherwise the semaphore
				// would never clear and the device would never be added.
				semaphore.decrement();
			}
			
			void doInit (java.util.Map<Object,Object> parameters)
			{
				if (dialog != null)
				{
					dialog.init("com.dalteren.map.status", url.getPort(), parameters);
					SwingUtilities.invokeLater(this);
				}
			}
			
			private void addMapStatusDevice (String xml)
			{
				if (xml != null)
				{
					Pattern p = Pattern.compile
							(".*<param name=\"graphID/\">[^<>]*</param>.*");
					Matcher m = p.matcher(xml);
					// The dialog's XML may lack the graphID/ parameter. If so, the copy saved in
					// graphIDXML is inserted before the last "</parameters>", since the greedy
					// (.+) matches up to the last occurrence.
					if (!m.matches())
					{
						xml = xml.replaceAll("(.+)(</parameters>.*)",	// Pattern
		                                     "$1" + this.graphIDXML +	// Replacement
		                                     "$2");
					}
					
					// Add the probe:
					Map map = mapPanel.getMap();
					DeviceAddEdit edit = new DeviceAddEdit(map, xml, x, y);
					
					final String address;
					final IMConnection probeServer = IMConnectionFactory.getConnection(url);
					if (mapPanel.getServer().equals(probeServer))
					{
						address = "127.0.0.1";
					}
					else if (this.serverHostName != null)
					{
						address = this.serverHostName;
					}
					else address = url.getAddress();
					edit.addDevice(address);

					// Only a significant edit is fired to the map.
					if (edit.isSignificant())
					{
						map.fireEdit(edit);
					}
				}
			}
}

}


	// ---- nested class from CIMDocPanel.12.java

	protected static class DeviceListEntryIterator
	implements	java.util.Iterator<DeviceListEntry>
	{
		private final CIMDocPanel panel;
		private final boolean includeCollections;
		private final Iterator<Vertex2D> vertexIterator;
		private DeviceListEntry deviceInfo;
		
		DeviceListEntryIterator (Iterator<Vertex2D>  itr,
								 CIMDocPanel         p,
                                 boolean             collectionsToo)
		{
			vertexIterator = itr;
			panel = p;
			deviceInfo = null;
			includeCollections = collectionsToo;
		}
		
	 // --------------------------- INTERFACE java.util.Iterator<DeviceListEntry> ---------------------------
		
		public boolean hasNext ()
		{
			// Looks ahead and caches the next matching entry in deviceInfo, so repeated hasNext
			// calls do not advance the underlying iterator. Null vertices, vertices whose type is
			// not 0, collections (unless requested) and vertices yielding no entry are skipped.
			if ((deviceInfo == null) && (vertexIterator != null))
			{
				while(vertexIterator.hasNext() && (deviceInfo == null))
				{
					Vertex2D vertex = vertexIterator.next();
					if ((vertex != null) && (vertex.getType() == Vertex2D.DEVICE))
					{
						if (includeCollections || !vertex.isCollection())
						{
							DeviceListEntry info = getDeviceListEntry
										(vertex, panel.getDevicesView(), !panel.isIconView());
							if (info != null) deviceInfo = info;
						}
					}
				}
			}
			return (deviceInfo != null);
		}
		
		public DeviceListEntry next ()
		{
			// Returns the cached entry and clears the cache. When nothing is cached, it looks
			// ahead first and throws NoSuchElementException once the vertices are exhausted.
			DeviceListEntry nextElement = deviceInfo;
			
			if (nextElement == null)
			{
				if (!hasNext()) throw new NoSuchElementException
						("DeviceListEntryIterator out of bounds!");
				nextElement = deviceInfo;
			}
			deviceInfo = null;
			
			return nextElement;
		}
		
		public void remove ()
		{
			throw new UnsupportedOperationException
					("DeviceListEntryIterator does not support remove()");
		}
}


	// ---- nested class from CIMDocPanel.12.java


	private static class CloseListener implements KaliEventResponder, Runnable
	{
		final CIMDocPanel viewPanel;
		
		private CloseListener (CIMDocPanel p)
		{
			viewPanel = p;
		}
		
		public void handleKaliResponse (KaliResponse evt)
		{
			final int error = evt.getResponseCode();
			Map map = viewPanel.getMap();
			
			// 200 closes the window on the event thread after announcing "closed". 307 asks the
			// user whether to save first. 599 is ignored without any message.
			switch (error)
			{
				case KaliResponse.OK:
				viewPanel.firePropertyChange("closed", null, null);
				SwingUtilities.invokeLater(this);
				break;
				
				case KaliResponse.VERIFY:
				WindowManager.showModalDialogLater
						(() -> verifyClose(evt.getValue()));
				break;
				
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.ALREADY_OPEN:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
				{
					String name, title;
					if (map == null)
					{
						title = null;
						name = GUIResources.getText("errors", "this map");
					}
					else title = name = map.getName();
					
					String status = GUIResources.getText
							("errors", "Unable to close {0}.");
					OptionDialogFactory.showMessageDialogLater(
							/* parent */		viewPanel,
							/* message */		MessageFormat.format(status, name),
							/* messageStr */	(String)evt.getValue(),
							/* title */			title,
							/* messageType */	JOptionPane.ERROR_MESSAGE
										);
					break;
				}
				
				case KaliResponse.UNIMPLEMENTED:
				break;
				
				default:
				KaliDebug.handleError(evt);
				break;
			}
		}
		
	 // ------------------------------- INTERFACE Runnable -------------------------------
		
		public void run ()
		{
			// Disables the panel before telling the connection the map is closed, then hides and
			// disposes the window if there is one.
			final Map map = viewPanel.getMap();
			viewPanel.setEnabled(false);
			if (map != null)
			{
				final IMConnection connection = viewPanel.getServer();
				if (connection != null) connection.mapClosed(map);
			}
			final Window win = SwingUtilities.windowForComponent(viewPanel);
			if (win != null)
			{
				win.setVisible(false);
				win.dispose();
			}
		}
		
		private void verifyClose (Object verifyMsg)
		{
			Map map = viewPanel.getMap();
			if (map == null) return;
			
			String msg = (verifyMsg != null) ? verifyMsg.toString() : null;
			String status;
			String reason;
			
			if (msg != null)
			{
				// The first line of the server's message becomes the status and the rest the
				// reason. A message starting with a newline (index 0) is kept whole as the status.
				int index = msg.indexOf('\n', 0);
				if (index > 0)
				{
					status = msg.substring(0, index++);
					reason = msg.substring(index);
				}
				else
				{
					status = msg;
					reason = null;
				}
			}
			else
			{
				status = GUIResources.getText("errors", "Do you want to save changes to this map before closing?");
				reason = null;
			}
			
			Object cancel = GUIResources.getText("button", "Cancel");
			Object save = GUIResources.getText("button", "Save");
			Object kill = GUIResources.getText("button", "Don't Save");
			Object filler = Box.createHorizontalStrut(25);
			
			// Button order follows the platform. saveOption must stay the index of Save in each
			// array, because it selects the default button.
			Object[] options;
			int saveOption;
			if (CUtils.isMac)
			{
				options = new Object[] { save, cancel, filler, kill };
				saveOption = 0;
			}
			else
			{
				options = new Object[] { kill, filler, cancel, save };
				saveOption = 3;
			}
			
			Object errorMessage =
					OptionDialogFactory.constructMessageComponent(status, reason);

			JOptionPane pane =
					new JOptionPane(
							/* message */		errorMessage,
							/* messageType */	JOptionPane.WARNING_MESSAGE,
							/* optionType */	JOptionPane.DEFAULT_OPTION,
							/* icon */			null,
							/* options */		options,
							/* initialValue */	options[saveOption]
								);
			pane.setInitialValue(options[saveOption]);
			
			JDialog dialog = pane.createDialog(viewPanel, map.getName());
			CGenericDialog.setModality(dialog,
						CGenericDialog.DOCUMENT_MODAL, true);
			
			// Set up the Cmd-D key handling on the Mac:
			if (CUtils.isMac)
			{
				ActionMap actions = pane.getActionMap();
				InputMap input = pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
				
				// On the Mac, Cmd-D triggers Don't Save. The action is keyed by the button's
				// label.
				String label = kill.toString();
				actions.put(label, new OptionPaneAction(pane, dialog, kill));
				
				KeyStroke keystroke = KeyStroke.getKeyStroke
						(KeyEvent.VK_D, InputEvent.META_MASK);
				input.put(keystroke, label);
			}
			
			pane.selectInitialValue();

			dialog.setResizable(false);
			WindowPositioner.setLocationRelativeTo
					(SwingUtilities.windowForComponent(viewPanel), dialog);
			dialog.setVisible(true);

			// The chosen value is compared by identity with the option objects created above.
			Object selectedValue = pane.getValue();
			IMConnection connection = viewPanel.getServer();
			status = reason = null;

			if (selectedValue == save)
			{
				// Saving needs a live connection. Without one, an error is shown and the map stays
				// open.
				if ((connection != null) && connection.isConnected())
				{
					connection.saveMap(map.getID(), null, new SaveAndCloseListener(this));
				}
				else
				{
					status = GUIResources.getText
								("errors", "Could not save {0}.");
					status = MessageFormat.format(status, map.getName());
					reason = GUIResources.getText
							("errors", "The connection to the server was lost.");
				}
			}
			else if (selectedValue == kill)
			{
				// Don't Save on a disconnected server does nothing, so the map stays open.
				if ((connection != null) && connection.isConnected())
				{
					connection.killMap(map.getID(), new KillListener(this), true);
				}
			}

			if (status != null)
			{
				OptionDialogFactory.showMessageDialogLater(
							/* parent */		viewPanel,
							/* message */		status,
							/* messageStr */	reason,
							/* title */			map.getName(),
							/* messageType */	JOptionPane.ERROR_MESSAGE
									);
			}
			
			dialog.dispose();
			// Reset the text pane's EditorKit:
			if (errorMessage instanceof JEditorPane)
			{
				((JEditorPane)errorMessage).setEditorKit(new StyledEditorKit());
			}
					
			if (CUtils.isMac &&
				(CUtils.JAVA_VERSION_MAJOR == 4) &&
				(CUtils.JAVA_VERSION_MINOR == 2))
			{
				try { Thread.sleep(75L); } catch (InterruptedException exc) {}
			}
		}

	// ---- nested class from CIMDocPanel.12.java


		private static class KillListener implements KaliEventResponder
		{
			private final CloseListener closer;
			
			KillListener (CloseListener closer)
			{
				this.closer = closer;
			}
			
			public void handleKaliResponse (KaliResponse evt)
			{
				Map map = closer.viewPanel.getMap();
				
				if (map != null)
				{
					final int error = evt.getResponseCode();
					// 200, 401, 406 and 599 all close the window locally. 404, 405 and 500 show an
					// error and leave it open.
					switch (error)
					{
						case KaliResponse.OK:
						case KaliResponse.UNAUTHORIZED:
						case KaliResponse.BAD_PARAMETER:
						case KaliResponse.UNIMPLEMENTED:
						{
							SwingUtilities.invokeLater(closer);
							break;
						}
						
						case KaliResponse.NOT_FOUND:
						case KaliResponse.UNKNOWN_USER:
						case KaliResponse.SERVER_ERROR:
						{
							String status = GUIResources.getText
									("errors", "Unable to close {0}.");
							OptionDialogFactory.showMessageDialogLater(closer.viewPanel,
										  MessageFormat.format(status, map.getName()),
										  (String)evt.getValue(), map.getName(),
										  JOptionPane.ERROR_MESSAGE);
							break;
						}
						
						default:
						{
							KaliDebug.handleError(evt);
							break;
						}
					}
				}
			}
}


	// ---- nested class from CIMDocPanel.12.java

		
		private static class SaveAndCloseListener implements KaliEventResponder, Runnable
		{
			private final CloseListener closer;
			
			SaveAndCloseListener (CloseListener closer)
			{
				this.closer = closer;
			}
			
			public void handleKaliResponse (KaliResponse evt)
			{
				final CIMDocPanel viewPanel = closer.viewPanel;
				final Map map = viewPanel.getMap();
				if (map == null) return;
				
				int error = evt.getResponseCode();
				String title = null;
				
				switch (error)
				{
					// A successful save leads to a close request whose reply goes back to the
					// CloseListener. 307 asks the user for a new name.
					case KaliResponse.OK:
					{
						SwingUtilities.invokeLater(new MapCloser(closer));
						return;
					}
					
					case KaliResponse.VERIFY:
					{
						SwingUtilities.invokeLater(this);
						return;
					}
					
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.NOT_FOUND:
					case KaliResponse.UNKNOWN_USER:
					case KaliResponse.BAD_PARAMETER:
					{
						break;
					}
					
					case KaliResponse.UNIMPLEMENTED:
					{
						return;
					}
					
					case KaliResponse.SERVER_ERROR:
					{
						title = GUIResources.getText
								("errors", "Server Error");
						break;
					}
					
					default:
					{
						KaliDebug.handleError(evt); 
						return;
					}
				}
				
				// Any failure other than 500 is reported under the "Access Denied" title.
				if (title == null) title = GUIResources.getText
						("errors", "Access Denied");
				
				String status = GUIResources.getText("errors", "Unable to save {0}.");
				
				OptionDialogFactory.showMessageDialogLater(
						/* parent */		viewPanel,
						/* message */		MessageFormat.format(status, map.getName()),
						/* messageStr */	(String)evt.getValue(),
						/* title */			title,
						/* messageType */	JOptionPane.ERROR_MESSAGE
							);
			}
			
			public void run ()
			{
				final CIMDocPanel viewPanel = closer.viewPanel;
				final Map map = viewPanel.getMap();
				if (map != null)
				{
					IMConnection server;
					boolean saved = false;
					
					// Repeats until a save request has been sent or the panel has no server.
					while (!saved && (null != (server = viewPanel.getServer()) ))
					{
						String name = JOptionPane.showInputDialog(
							/* parent */		viewPanel,
							/* message */		GUIResources.getText
														("label", "Save as:"),
							/* title */			GUIResources.getText
														("errors", "Save As"),
							/* messageType */	-1
									);
						
						if ((name != null) && server.isConnected())
						{
							saved = true;
							try
							{
								server.checkFileName(name, false);
								// This object is the responder, so a 307 reply to this save leads
								// to another name prompt.
								server.saveMap(map.getID(), name, this);
							}
							catch (IllegalArgumentException iae)
							{
								saved = false;
								
								CDebug.provideErrorFeedback(viewPanel);
								OptionDialogFactory.showMessageDialog(
										/* parent */		viewPanel,
										/* message */		GUIResources.getText(
															"errors", "Please choose a different name."),
										/* messageStr */	iae.getMessage(),
										/* title */			GUIResources.getText(
															"errors", "Illegal Map Name"),
										/* messageType */	JOptionPane.ERROR_MESSAGE
										);
							}
						}
					}
				}
			}
}


	// ---- nested class from CIMDocPanel.12.java

		
		private static class MapCloser implements Runnable
		{
			private final CloseListener closer;
			
			MapCloser (CloseListener closer)
			{
				this.closer = closer;
			}
			
			public void run ()
			{
				Map map = closer.viewPanel.getMap();
				if (map != null)
				{
					IMConnection server = closer.viewPanel.getServer();
					// A close request is sent only while the server is connected. The reply is
					// handled by the original CloseListener.
					if ((server != null) && server.isConnected())
					{
						server.closeMap(map, closer);
					}
				}
			}
}

}


	// ---- nested class from CIMDocPanel.13.java

	/**
	 * Base class for zoom in/out.
	 */
	private static abstract class ZoomAction extends MapAction
	{
		protected final JComboBox zoomChoice;

		ZoomAction(String name, CIMDocPanel pane, JComboBox choice)
		{
			super(name, pane);
			zoomChoice = choice;
		}

		public void setMap(Map graph)
		{
			// The "scale" listener follows the map. It is removed from the old map before
			// super.setMap replaces it, and added to the new one afterwards. Skipping this when
			// the map is unchanged avoids registering twice.
			if (map != graph)
			{
				if (map != null)
				{
					map.removePropertyChangeListener("scale", propertyChangeDelegate);
				}

				super.setMap(graph);

				if (map != null)
				{
					map.addPropertyChangeListener("scale", propertyChangeDelegate);
				}
			}
		}

		public void propertyChange(PropertyChangeEvent evt)
		{
			// A scale change re-runs setEnabled, so the action tracks the map's scale and
			// auto-scale state.
			if ("scale".equals(evt.getPropertyName()))
			{
				setEnabled(true);
			}
			else
			{
				super.propertyChange(evt);
			}
		}

		public void setEnabled(boolean b)
		{
			Map m = getMap();
			float scale;
			boolean autoScale;

			if (m != null)
			{
				scale = m.getScale();
				autoScale = m.isAutoScale();
			}
			else
			{
				// With no map, autoScale is true, which keeps every zoom action disabled.
				scale = Float.MIN_VALUE;
				autoScale = true;
			}

			// All zoom actions are disabled while the map auto-scales, whatever b is.
			super.setEnabled(b && !autoScale && isEnabledForScale(scale));
		}

		protected abstract boolean isEnabledForScale(float scale);
}


	// ---- nested class from CIMDocPanel.13.java


	private static class ZoomInAction extends ZoomAction
	{
		public static final String ACTION_NAME = "zoom-in";

		ZoomInAction(CIMDocPanel pane, JComboBox choice) { super(ACTION_NAME, pane, choice); }

		public void actionPerformed(ActionEvent e)
		{
			if (zoomChoice.isEnabled())
			{
				Object value = zoomChoice.getSelectedItem();
				if (value instanceof Number)
				{
					Number currentScale = (Number)value;
					double cScale = currentScale.doubleValue();
					int numItems = zoomChoice.getItemCount();
					Number num = null;
					boolean foundIndex = false;
					int index;
					// Scans for the first numeric preset at or above the current scale. The loop
					// increments once more after the match, so index ends one past it. With
					// presets 25%, 50%, 100%, 200% and a scale of 1.0, the match is 100% at 2 and
					// index ends at 3, which is 200%.
					for (index = 0; index < numItems && !foundIndex; index++)
					{
						value = zoomChoice.getItemAt(index);
						if (value instanceof Number)
						{
							num = (Number)value;
							foundIndex = (cScale <= num.doubleValue());
						}
					}

					boolean changeIndex = true;

					// When no preset is larger, or the match is the last item, index is not a
					// usable item and the fixed-step fallback below is used instead.
					if (foundIndex && index < numItems)
					{
						if (num == null)
						{
							value = zoomChoice.getItemAt(index);
							if (value instanceof Number)
							{
								num = (Number)value;
							}
						}

						if (num == null)
						{
							CDebug.warn("CIMDocPanel", "Null Number in ZoomInAction.actionPerformed: "+cScale+", "+index);

							return;
						}

						// If the current item is within 2% of the scale...
						if (Math.abs(num.floatValue()-currentScale.floatValue()) < 0.02)
						{
							// The match is within 0.02 in scale units, which is two percentage
							// points. In that case index already names the next preset up.
							if (!(index < numItems && zoomChoice.getItemAt(index) instanceof Number))
							{
								changeIndex = false;
							}
						}
						else if (index > 1)
						{
							// The scale lies between presets, so step back onto the matched
							// preset. A scale of 0.8 with the presets above ends at 3 and is moved
							// to 2, so 100% is selected.
							index--;
						}
						else
						{
							changeIndex = false;
						}
					}
					else
					{
						changeIndex = false;
					}

					if (changeIndex)
					{
						zoomChoice.setSelectedIndex(index);
					}
					else
					{
						float newScale;
						// The step grows with the scale. 0.15 becomes 0.16, 0.3 becomes 0.4, and
						// 1.5 becomes 1.75.
						if (cScale < 0.2f)
						{
							newScale = (float)(cScale+0.01f);
						}
						else if (cScale < 0.5)
						{
							newScale = (float)(cScale+0.1f);
						}
						else
						{
							newScale = (float)(cScale+0.25);
						}

						// The result is clamped to 0.01 to 10.0 and the user gets error feedback.
						// For example, 9.9 + 0.25 = 10.15 is held at 10.0.
						if (newScale > 10.0f)
						{
							newScale = 10.0f;
							CDebug.provideErrorFeedback(zoomChoice);
						}
						else if (newScale < 0.01f)
						{
							newScale = 0.01f;
							CDebug.provideErrorFeedback(zoomChoice);
						}

						zoomChoice.setSelectedItem(new Percent(newScale));
					}
				}
				else
				{
					CDebug.provideErrorFeedback(zoomChoice);
				}
			}
		}

		/**
		 * Zoom-in is disabled once the scale reaches the 10.0 ceiling that the stepping clamps to.
		 */
		protected boolean isEnabledForScale(float scale) { return scale > 0.0f && scale < 10.0f; }
}


	// ---- nested class from CIMDocPanel.13.java


	private static class ZoomOutAction extends ZoomAction
	{
		public static final String ACTION_NAME = "zoom-out";

		ZoomOutAction(CIMDocPanel pane, JComboBox choice) { super(ACTION_NAME, pane, choice); }

		public void actionPerformed(ActionEvent e)
		{
			if (zoomChoice.isEnabled())
			{
				Object value = zoomChoice.getSelectedItem();
				if (value instanceof Number)
				{
					Number currentScale = (Number)value;
					double cScale = currentScale.doubleValue();
					int numItems = zoomChoice.getItemCount();
					Number num = null;
					boolean foundIndex = false;
					int index;
					// Scans from the end for the last numeric preset at or below the current
					// scale. The loop decrements once more after the match, so index ends one
					// below it. With presets 10%, 25%, 50%, 100%, 200% and a scale of 1.0, the
					// match is 100% at 3 and index ends at 2, which is 50%.
					for (index = numItems-1; index >= 0 && !foundIndex; index--)
					{
						value = zoomChoice.getItemAt(index);
						if (value instanceof Number)
						{
							num = (Number)value;
							foundIndex = (cScale >= num.doubleValue());
						}
					}

					boolean changeIndex = true;

					// When nothing is at or below the scale, or index has reached 0, the
					// fixed-step fallback is used instead.
					if (foundIndex && index > 0)
					{
						if (num == null)
						{
							value = zoomChoice.getItemAt(index);
							if (value instanceof Number)
							{
								num = (Number)value;
							}
						}

						if (num == null)
						{
							CDebug.warn("CIMDocPanel", "Null Number in ZoomOutAction.actionPerformed: "+cScale+", "+index);

							return;
						}

						// If the current item is within 2% of the scale...
						if (Math.abs(num.floatValue()-currentScale.floatValue()) < 0.02)
						{
							if (!(index >= 0 && zoomChoice.getItemAt(index) instanceof Number))
							{
								changeIndex = false;
							}
						}
						else
						{
							// The scale lies between presets, so step back up to the matched
							// preset itself. With a scale of 0.8 the match is 50% at 2 and index
							// ends at 1; this makes it 2 again, so 50% is selected. That happens
							// only when a numeric item sits above it.
							index++;
							if (!(index+1 < numItems && zoomChoice.getItemAt(index+1) instanceof Number))
							{
								changeIndex = false;
							}
						}
					}
					else
					{
						changeIndex = false;
					}

					if (changeIndex)
					{
						zoomChoice.setSelectedIndex(index);
					}
					else
					{
						float newScale;
						// The step grows with the scale, mirroring zoom-in. 0.15 becomes 0.14, 0.3
						// becomes 0.2, and 1.5 becomes 1.25.
						if (cScale < 0.2f)
						{
							newScale = (float)(cScale-0.01f);
						}
						else if (cScale < 0.5)
						{
							newScale = (float)(cScale-0.1f);
						}
						else
						{
							newScale = (float)(cScale-0.25);
						}

						// The result is clamped to the 0.01 floor with feedback. For example,
						// 0.015 - 0.01 = 0.005 is held at 0.01.
						if (newScale < 0.01f)
						{
							newScale = 0.01f;
							CDebug.provideErrorFeedback(zoomChoice);
						}
						else if (newScale > 10.0f)
						{
							newScale = 10.0f;
							CDebug.provideErrorFeedback(zoomChoice);
						}

						zoomChoice.setSelectedItem(new Percent(newScale));
					}
				}
				else
				{
					CDebug.provideErrorFeedback(zoomChoice);
				}
			}
		}

		/**
		 * Zoom-out is disabled at the 0.01 floor that the stepping clamps to.
		 */
		protected boolean isEnabledForScale(float scale) { return scale > 0.01f; }
}


	// ---- nested class from CIMDocPanel.13.java


	/* ********************************************** */
	/* *************** Layout Actions *************** */

	/**
	 * Base class for map layout actions.
	 */
	private static abstract class LayoutAction extends EditAction
	{
		protected LayoutAction(String name, CIMDocPanel panel) { super(name, panel); }

		protected final boolean isDocumentModal() { return true; }

		protected static final void doLayout(CIMDocPanel panel, GraphLayout layout)
		{
			Map map = panel.getMap();

			if (map != null)
			{
				// The last argument records whether a selection exists when the layout starts. The
				// animator is handed to the panel before start().
				LayoutAnimator layouter = new LayoutAnimator(panel, layout, false, !panel.isSelectionEmpty());
				panel.setLayoutAnimator(layouter);
				layouter.start();
			}
		}
}


	// ---- nested class from CIMDocPanel.13.java


	/**
	 * Do organic map layout.
	 *
	 * <br><font color="green" size="2"><b>Action Command:</b></font> "layout-organic"
	 */
	private static class OrganicLayoutAction extends LayoutAction
	{
		public OrganicLayoutAction(CIMDocPanel panel)
		{
			super("layout-organic", panel);
		}

		public void actionPerformed(ActionEvent evt)
		{
			if (map != null)
			{
				int numVertices = map.getSelectedVertexCount();

				// Exactly one selected vertex gets error feedback. No selection or several
				// selected vertices proceed.
				if (numVertices != 1)
				{
					GraphLayout layout;
					// Without Alt, the default organic layout is used. With Alt held, the user is
					// asked for parameters, and cancelling performs no layout.
					if ((evt.getModifiers()&ActionEvent.ALT_MASK) == 0)
					{
						layout = new CompoundOrganicLayout();
					}
					else
					{
						// When there is no active frame, the frame containing the map owns the
						// dialog.
						Frame win = WindowManager.getActiveFrame(map.getWindowAncestor());
						if (win == null)
						{
							win = JOptionPane.getFrameForComponent(map);
						}

						GEMLayoutDialog dialog = new GEMLayoutDialog(win);
						dialog.setVisible(true);

						if (dialog.wasCancelled())
						{
							return;
						}
						else
						{
							// A field whose value is null is replaced by Float.MIN_VALUE, the
							// smallest positive float, not zero.
							Number macroK = dialog.getMacroSpringLength();
							if (macroK == null)
							{
								macroK = Float.MIN_VALUE;
							}

							Number subK = dialog.getSubSpringLength();
							if (subK == null)
							{
								subK = Float.MIN_VALUE;
							}

							Number macroG = dialog.getMacroGravity();
							if (macroG == null)
							{
								macroG = Float.MIN_VALUE;
							}

							Number subG = dialog.getSubGravity();
							if (subG == null)
							{
								subG = Float.MIN_VALUE;
							}

							layout = new CompoundOrganicLayout(macroK.floatValue(), subK.floatValue(), macroG.floatValue(), subG.floatValue(),
								dialog.useSpringsInClusters(),
								dialog.isClusterParentStationary(), dialog.doesGravityPullTowardParent(),
								dialog.doSpringsAttachToCenters(), dialog.doConnectAllClusters());
						}
					}

					doLayout(docPanel, layout);
				}
				else
				{
					CDebug.provideErrorFeedback(map);
				}
			}
		}

	// ---- nested class from CIMDocPanel.13.java


		protected static final class GEMLayoutDialog extends CGenericDialog implements ActionListener
		{
			/**
			 * These statics are shared by every dialog instance. They seed the fields and are
			 * overwritten on dispose, so settings persist between openings.
			 */
			static Number previousMacroSpringLen = 60d;
			static Number previousMacroGravity = 0.125d;
			static Number previousSubSpringLen = 77d;
			static Number previousSubGravity = 0.0625d;
			static boolean previousUseSprings = true;
			static boolean previousParentGravity = false;
			static boolean previousStationaryParent = false;
			static boolean previousCenterSprings = true;
			static boolean previousConnectClusters = true;

			protected final JFormattedTextField subSpringField;
			protected final JFormattedTextField macroSpringField;
			protected final JFormattedTextField macroGravityField;
			protected final JFormattedTextField subGravityField;
			protected final JCheckBox useSpringsCheckBox;
			protected final JCheckBox parentGravityCheckBox;
			protected final JCheckBox stationaryParentCheckBox;
			protected final JCheckBox centerSprings;
			protected final JCheckBox connectClusters;

			protected final JButton ok;
			protected final JButton cancel;
			protected boolean cancelled;

			protected GEMLayoutDialog(Frame f)
			{
				super(f, GUIResources.getText("title", "Organic Layout"), true);

				subSpringField = new JFormattedTextField(NumberFormat.getNumberInstance());
				macroSpringField = new JFormattedTextField(NumberFormat.getNumberInstance());
				macroGravityField = new JFormattedTextField(NumberFormat.getNumberInstance());
				subGravityField = new JFormattedTextField(NumberFormat.getNumberInstance());
				useSpringsCheckBox = new JCheckBox();
				parentGravityCheckBox = new JCheckBox();
				stationaryParentCheckBox = new JCheckBox();
				centerSprings = new JCheckBox();
				connectClusters = new JCheckBox();
				ok = new JButton(GUIResources.getText("button", "OK"));
				cancel = new JButton(GUIResources.getText("button", "Cancel"));
				// The dialog starts out cancelled. Closing the window any way other than the
				// confirm path leaves wasCancelled() true.
				cancelled = true;

				macroSpringField.setValue(previousMacroSpringLen);
				macroGravityField.setValue(previousMacroGravity);
				subSpringField.setValue(previousSubSpringLen);
				subGravityField.setValue(previousSubGravity);
				useSpringsCheckBox.setSelected(previousUseSprings);
				parentGravityCheckBox.setSelected(previousParentGravity);
				stationaryParentCheckBox.setSelected(previousStationaryParent);
				centerSprings.setSelected(previousCenterSprings);
				connectClusters.setSelected(previousConnectClusters);

				setModality(DOCUMENT_MODAL, true);

				setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

				JPanel contentPane = new CGenericPanel(new BorderLayout(0, 6));

				Container panel = new CGenericPanel(null);
				panel.setLayout(new ColumnLayout(panel, 4, 4));

				JLabel label = new JLabel(GUIResources.getText("label", "Global"));
				label.setFont(label.getFont().deriveFont(Font.BOLD));
				label.setHorizontalAlignment(SwingConstants.LEADING);
				panel.add(label);

				Dimension filler = new Dimension(10, 10);
				panel.add(new Box.Filler(filler, filler, filler));

				// The leading spaces indent option labels under the bold section headers. The
				// filler takes the place of a control beside each header.
				label = new JLabel("  "+GUIResources.getText("label", "Connect all clusters."));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(connectClusters);
				panel.add(connectClusters);

				label = new JLabel("  "+GUIResources.getText("label", "Ideal edge length between clusters:"));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(macroSpringField);
				panel.add(macroSpringField);

				label = new JLabel("  "+GUIResources.getText("label", "Gravity:"));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(macroGravityField);
				panel.add(macroGravityField);

				label = new JLabel(GUIResources.getText("label", "Clusters"));
				label.setFont(label.getFont().deriveFont(Font.BOLD));
				label.setHorizontalAlignment(SwingConstants.LEADING);
				panel.add(label);

				panel.add(new Box.Filler(filler, filler, filler));

				label = new JLabel("  "+GUIResources.getText("label", "Leaves attracted to cluster center."));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(useSpringsCheckBox);
				panel.add(useSpringsCheckBox);

				label = new JLabel("  "+GUIResources.getText("label", "Ideal distance between nodes:"));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(subSpringField);
				panel.add(subSpringField);

				label = new JLabel("  "+GUIResources.getText("label", "Calculate from node center."));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(centerSprings);
				panel.add(centerSprings);

				label = new JLabel("  "+GUIResources.getText("label", "Cluster center is stationary."));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(stationaryParentCheckBox);
				panel.add(stationaryParentCheckBox);

				label = new JLabel("  "+GUIResources.getText("label", "Gravity:"));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(subGravityField);
				panel.add(subGravityField);

				label = new JLabel("  "+GUIResources.getText("label", "Gravity pulls toward cluster center."));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(parentGravityCheckBox);
				panel.add(parentGravityCheckBox);

				contentPane.add(panel, BorderLayout.CENTER);

				Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
				layoutConfirmationButtons(buttonPanel, ok, cancel);
				contentPane.add(buttonPanel, BorderLayout.PAGE_END);

				contentPane.setBorder(BorderFactory.createEmptyBorder(10, 18, 14, 18));

				contentPane.setOpaque(true);
				setContentPane(contentPane);

				setResizable(false);

				getRootPane().setDefaultButton(ok);
				ok.addActionListener(this);
				cancel.addActionListener(this);

				initCancelButton(cancel);

				// The dialog is positioned after pack() so that its final size is used.
				pack();
				WindowPositioner.setLocationRelativeTo(getOwner(), this);
			}

			public void dispose()
			{
				super.dispose();

				ok.removeActionListener(this);
				cancel.removeActionListener(this);

				// The field values are saved even when the dialog was cancelled. The next dialog
				// opens with whatever was last shown.
				previousMacroSpringLen = (Number)macroSpringField.getValue();
				previousMacroGravity = (Number)macroGravityField.getValue();
				previousSubSpringLen = (Number)subSpringField.getValue();
				previousSubGravity = (Number)subGravityField.getValue();
				previousUseSprings = useSpringsCheckBox.isSelected();
				previousParentGravity = parentGravityCheckBox.isSelected();
				previousStationaryParent = stationaryParentCheckBox.isSelected();
				previousCenterSprings = centerSprings.isSelected();
				previousConnectClusters = connectClusters.isSelected();
			}

			public void actionPerformed(ActionEvent evt)
			{
				Object source = evt.getSource();
				if (source == useSpringsCheckBox)
				{
					subSpringField.setEnabled(useSpringsCheckBox.isSelected());
				}
				else
				{
					// Any source other than cancel, including the default OK button, counts as
					// confirmation. This flag is set before setVisible(false) releases the caller
					// blocked in the modal setVisible(true).
					if (source != cancel)
					{
						cancelled = false;
					}
					setVisible(false);
					dispose();
				}
			}

			public Number getMacroSpringLength()
			{
				return (Number)macroSpringField.getValue();
			}

			public Number getSubSpringLength()
			{
				return (Number)subSpringField.getValue();
			}

			public Number getMacroGravity()
			{
				return (Number)macroGravityField.getValue();
			}

			public Number getSubGravity()
			{
				return (Number)subGravityField.getValue();
			}

			public boolean useSpringsInClusters()
			{
				return useSpringsCheckBox.isSelected();
			}

			public boolean isClusterParentStationary()
			{
				return stationaryParentCheckBox.isSelected();
			}

			public boolean doesGravityPullTowardParent()
			{
				return parentGravityCheckBox.isSelected();
			}

			public boolean doSpringsAttachToCenters()
			{
				return centerSprings.isSelected();
			}

			public boolean doConnectAllClusters()
			{
				return connectClusters.isSelected();
			}

			public boolean wasCancelled()
			{
				return cancelled;
			}
}

}


	// ---- nested class from CIMDocPanel.13.java


	/**
	 * Do grid-based map layout.
	 *
	 * <br><font color="green" size="2"><b>Action Command:</b></font> "layout-grid"
	 */
	private static class GridLayoutAction extends LayoutAction implements ChangeListener
	{
		public GridLayoutAction(CIMDocPanel panel)
		{
			super("layout-grid", panel);

			panel.addSelectionListener(this);
		}

		public void setEnabled(boolean b)
		{
			// Grid layout needs more than one selected vertex. It is registered as a selection
			// listener so that this is re-evaluated.
			super.setEnabled(b && docPanel.getSelectedVertexCount() > 1);
		}

		public void actionPerformed(ActionEvent evt)
		{
			if (docPanel != null && docPanel.isEnabled())
			{
				int numVertices = docPanel.getSelectedVertexCount();

				if (numVertices > 1)
				{
					// Owner lookup falls back from the panel's window, to the map's window
					// ancestor, to the frame containing the panel.
					Window win = SwingUtilities.windowForComponent(docPanel);
					if (win == null)
					{
						Map m = getMap();
						if (m != null)
						{
							win = m.getWindowAncestor();
						}
					}
					Frame f = WindowManager.getActiveFrame(win);
					if (f == null)
					{
						f = JOptionPane.getFrameForComponent(docPanel);
					}
					GridLayoutDialog dialog = new GridLayoutDialog(f);
					dialog.setVisible(true);

					if (!dialog.wasCancelled())
					{
						int limit = dialog.getLimit();
						boolean limitRows = dialog.isRowsLimited();
						int hGap = dialog.getHorizontalSpacing();
						int vGap = dialog.getVerticalSpacing();
						boolean horizontalSorting = dialog.getHorizontalSorting();

						GraphLayout layout;
						// This depends on the sort type's ordinal. 0 is size-sorted, 2 is
						// unsorted, and anything else is sorted, so reordering its constants
						// changes the mapping.
						switch (dialog.getSortType().ordinal())
						{
							case 0:
							{
								layout = new SizeSortedLayout(limit, limitRows, hGap, vGap, horizontalSorting);
								break;
							}
							case 2:
							{
								layout = new UnsortedLayout(limit, limitRows, hGap, vGap, horizontalSorting);
								break;
							}
							default:
							{
								layout = new SortedLayout(limit, limitRows, hGap, vGap, horizontalSorting);
								break;
							}
						}

						doLayout(docPanel, layout);
					}
				}
				else
				{
					CDebug.provideErrorFeedback(docPanel.getCurrentView());
				}
			}
		}

		public void setMap(Map graph)
		{
			if (map != graph)
			{
				super.setMap(graph);

				// This runs after super.setMap so that it sees the new map.
				selectionChanged();
			}
		}

		protected GridLayoutAction(String name, CIMDocPanel panel) {
			super(name, panel);
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			// Updates are ignored while the selection is still changing. When the view does not
			// support layout, the action is disabled outright.
			if ( !docPanel.isSelectionAdjusting() ) {
				if ( !supportsCurrentView() ) {
					setEnabled(false);
				} else {
					selectionChanged();  // update 'enabled' condition
				}
			}
		}

		@Override
		protected void viewChanged() {
			super.viewChanged();
			selectionChanged();  // update 'enabled' condition
		}

		/**
		 * Unlike other layouts, the grid layout stays enabled even when nothing is selected.
		 */
		protected void selectionChanged() {
			// For a grid layout we enable the menu item even with no selection.
			setEnabled(true);
		}


		enum GridSortType {
			BY_SIZE,
			BY_LABEL,
			BY_POSITION;
		}

	// ---- nested class from CIMDocPanel.14.java


		protected static final class GridLayoutDialog extends CGenericDialog
			implements ActionListener, ItemListener
		{
			protected static final String TITLE = GUIResources.getText("title", "Grid Layout");
			protected static final int CONTROL_INDENT = 8;

			/**
			 * These values are shared by every dialog instance. dispose() writes them back even
			 * after Cancel, so the next dialog opens with the last values shown.
			 */
			static int previousRowLimit = 5;
			static int previousColLimit = 5;
			static int previousHorizSpacing = 20;
			static int previousVertSpacing = 12;
			static boolean previousRowLimited = false;
			static GridSortType previousSortType = GridSortType.BY_LABEL;
			static boolean previousHorizSorting = false;

			/**
			 * Row and column limits are at least 1. Spacings may be 0.
			 */
			protected final JSpinner rowField = new JSpinner(new SpinnerNumberModel(previousRowLimit, 1, Integer.MAX_VALUE, 1));
			protected final JSpinner columnField = new JSpinner(new SpinnerNumberModel(previousColLimit, 1, Integer.MAX_VALUE, 1));
			protected final JSpinner hGapField = new JSpinner(new SpinnerNumberModel(previousHorizSpacing, 0, Integer.MAX_VALUE, 1));
			protected final JSpinner vGapField = new JSpinner(new SpinnerNumberModel(previousVertSpacing, 0, Integer.MAX_VALUE, 1));

			protected final JRadioButton limitRows = new JRadioButton(GUIResources.getText("button", "Rows"), false);
			protected final JRadioButton limitColumns = new JRadioButton(GUIResources.getText("button", "Columns"), false);
			protected final JRadioButton unsorted = new JRadioButton(GUIResources.getText("button", "by Position"), false);
			protected final JRadioButton labelSort = new JRadioButton(GUIResources.getText("button", "by Label"), false);
			protected final JRadioButton sizeSort = new JRadioButton(GUIResources.getText("button", "by Size"), false);
			protected final JRadioButton directionSort = new JRadioButton(GUIResources.getText("button", "Horizontal"), false);
			protected final JRadioButton directionSortV = new JRadioButton(GUIResources.getText("button", "Vertical"), false);

			protected final JButton ok = new JButton(GUIResources.getText("button", "OK"));
			protected final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

			/**
			 * Only a button other than Cancel clears this. Closing the window leaves it true, so
			 * that close counts as a cancel.
			 */
			protected boolean cancelled = true;


			private static void groupButtons(JRadioButton[] buttons) {
				ButtonGroup group = new ButtonGroup();
				for (JRadioButton b : buttons) {
					group.add(b);
				}
			}


			private void addHeader(Container panel, String heading, Dimension filler) {
				JLabel label = new JLabel(GUIResources.getText("label", heading));
				label.setFont(label.getFont().deriveFont(Font.BOLD));
				label.setHorizontalAlignment(SwingConstants.LEADING);
				label.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
				panel.add(label);
				panel.add(new Box.Filler(filler, filler, filler));
			}


			private void addRadioButton(Container panel,
										JRadioButton button,
										Dimension controlIndent,
										Dimension maxWidth,
										Dimension filler)
			{
				JPanel radioPane;

				button.setHorizontalAlignment(SwingConstants.LEADING);
				radioPane = new CGenericPanel(null);
				radioPane.setLayout(new BoxLayout(radioPane, BoxLayout.LINE_AXIS));
				radioPane.add( new Box.Filler(controlIndent, controlIndent, maxWidth) );
				radioPane.add(button);
				panel.add(radioPane);
				panel.add(new Box.Filler(filler, filler, filler));
			}


			protected GridLayoutDialog(Frame f)
			{
				super(f, TITLE, true);
				groupButtons( new JRadioButton[] {limitRows, limitColumns} );
				groupButtons( new JRadioButton[] {labelSort, sizeSort, unsorted} );
				groupButtons( new JRadioButton[] {directionSort, directionSortV} );

				setModality(DOCUMENT_MODAL, true);
				setDefaultCloseOperation(DISPOSE_ON_CLOSE);

				JPanel contentPane = new CGenericPanel(new BorderLayout(0, 10));

				Container panel = new CGenericPanel(null);
				panel.setLayout(new ColumnLayout(panel, 4, 4));
				JTextField textField;
				JComponent editor;
				Dimension filler = new Dimension(10, 10);
				Dimension controlIndent = new Dimension(CONTROL_INDENT, 0);
				Dimension maxWidth = new Dimension(Short.MAX_VALUE, 0);

				JLabel label = new JLabel(GUIResources.getText("label", "Number of Rows/Columns") + "     ");
				label.setFont(label.getFont().deriveFont(Font.BOLD));
				label.setHorizontalAlignment(SwingConstants.LEADING);
				contentPane.add(label, BorderLayout.PAGE_START);

				limitRows.setHorizontalAlignment(SwingConstants.LEADING);
				JPanel radioPane = new CGenericPanel(null);
				radioPane.setLayout(new BoxLayout(radioPane, BoxLayout.LINE_AXIS));
				radioPane.add( new Box.Filler(controlIndent, controlIndent, maxWidth) );
				radioPane.add(limitRows);
				panel.add(radioPane);

				panel.add(rowField);
				editor = rowField.getEditor();
				// The editor may not be a default spinner editor. In that case the width hint is
				// skipped.
				if ( editor instanceof JSpinner.DefaultEditor ) {
					textField = ((JSpinner.DefaultEditor)editor).getTextField();
				} else if ( editor instanceof JTextField ) {
					textField = (JTextField)editor;
				} else {
					textField = null;
				}
				if (textField != null) {
					textField.setColumns(3);
				}

				limitColumns.setHorizontalAlignment(SwingConstants.LEADING);
				radioPane = new CGenericPanel(null);
				radioPane.setLayout(new BoxLayout(radioPane, BoxLayout.LINE_AXIS));
				radioPane.add( new Box.Filler(controlIndent, controlIndent, maxWidth) );
				radioPane.add(limitColumns);
				panel.add(radioPane);

				panel.add(columnField);
				editor = columnField.getEditor();
				if ( editor instanceof JSpinner.DefaultEditor ) {
					textField = ((JSpinner.DefaultEditor)editor).getTextField();
				} else if ( editor instanceof JTextField ) {
					textField = (JTextField)editor;
				} else {
					textField = null;
				}
				if (textField != null) {
					textField.setColumns(3);
				}

				addHeader(panel, "Spacing", filler);

				label = new JLabel("  " + GUIResources.getText("label", "Horizontal"));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(hGapField);

				panel.add(hGapField);
				editor = hGapField.getEditor();
				if ( editor instanceof JSpinner.DefaultEditor ) {
					textField = ((JSpinner.DefaultEditor)editor).getTextField();
				} else if ( editor instanceof JTextField ) {
					textField = (JTextField)editor;
				} else {
					textField = null;
				}
				if (textField != null) {
					textField.setColumns(3);
				}

				label = new JLabel("  " + GUIResources.getText("label", "Vertical"));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(vGapField);

				panel.add(vGapField);
				editor = vGapField.getEditor();
				if ( editor instanceof JSpinner.DefaultEditor ) {
					textField = ((JSpinner.DefaultEditor)editor).getTextField();
				} else if ( editor instanceof JTextField ) {
					textField = (JTextField)editor;
				} else {
					textField = null;
				}
				if (textField != null) {
					textField.setColumns(3);
				}

				addHeader(panel, "Sort Order", filler);

				addRadioButton(panel, labelSort, controlIndent, maxWidth, filler);
				addRadioButton(panel, sizeSort, controlIndent, maxWidth, filler);
				addRadioButton(panel, unsorted, controlIndent, maxWidth, filler);

				addHeader(panel, "Sort Direction", filler);

				addRadioButton(panel, directionSort, controlIndent, maxWidth, filler);
				addRadioButton(panel, directionSortV, controlIndent, maxWidth, filler);

				panel.add( Box.createVerticalStrut(6) );
				contentPane.add(panel, BorderLayout.CENTER);

				Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
				layoutConfirmationButtons(buttonPanel, ok, cancel);
				contentPane.add(buttonPanel, BorderLayout.PAGE_END);

				contentPane.setBorder(BorderFactory.createEmptyBorder(10, 18, 14, 18));
				contentPane.setOpaque(true);
				setContentPane(contentPane);

				setResizable(false);
				// All seven radio buttons are given the largest preferred width and height, so the
				// indented column lines up.
				Dimension radioSize = limitColumns.getPreferredSize();
				Component[] otherButtons = {
					limitRows, labelSort, sizeSort, unsorted, directionSort, directionSortV
				};
				for (Component c : otherButtons) {
					radioSize.height = Math.max(radioSize.height, c.getPreferredSize().height);
					radioSize.width = Math.max(radioSize.width, c.getPreferredSize().width);
				}
				limitColumns.setPreferredSize(radioSize);
				limitColumns.setMaximumSize(radioSize);
				limitColumns.setMinimumSize(radioSize);
				for (Component c : otherButtons) {
					c.setPreferredSize(radioSize);
					c.setMaximumSize(radioSize);
					c.setMinimumSize(radioSize);
				}
				getRootPane().setDefaultButton(ok);
				initCancelButton(cancel);

				ok.addActionListener(this);
				cancel.addActionListener(this);
				// The listeners are attached before the saved selection is restored below. At
				// least one radio button changes from its initial false state, so itemStateChanged
				// runs and enables only the matching spinner.
				limitRows.addItemListener(this);
				limitColumns.addItemListener(this);

				rowField.setValue(previousRowLimit);
				columnField.setValue(previousColLimit);
				hGapField.setValue(previousHorizSpacing);
				vGapField.setValue(previousVertSpacing);
				limitRows.setSelected(previousRowLimited);
				limitColumns.setSelected(!previousRowLimited);
				labelSort.setSelected( previousSortType.equals(GridSortType.BY_LABEL) );
				sizeSort.setSelected( previousSortType.equals(GridSortType.BY_SIZE) );
				unsorted.setSelected( previousSortType.equals(GridSortType.BY_POSITION) );
				directionSort.setSelected(previousHorizSorting);
				directionSortV.setSelected(!previousHorizSorting);

				pack();

				WindowPositioner.setLocationRelativeTo( getOwner(), this );
			}

			@Override
			public void dispose() {
				// The values are read after super.dispose(), and the fields stay readable
				// afterwards. Getters called after the dialog closes still return what the user
				// chose.
				super.dispose();
				ok.removeActionListener(this);
				cancel.removeActionListener(this);

				previousRowLimit = ((Integer)rowField.getValue()).intValue();
				previousColLimit = ((Integer)columnField.getValue()).intValue();
				previousHorizSpacing = ((Integer)hGapField.getValue()).intValue();
				previousVertSpacing = ((Integer)vGapField.getValue()).intValue();
				previousRowLimited = limitRows.isSelected();
				previousSortType = getSortType();
				previousHorizSorting = directionSort.isSelected();
			}

			@Override
			public void actionPerformed(ActionEvent evt) {
				Object source = evt.getSource();

				if (source != cancel) {
					cancelled = false;
				}
				setVisible(false);
				dispose();
			}

			@Override
			public void itemStateChanged(ItemEvent evt) {
				rowField.setEnabled( limitRows.isSelected() );
				columnField.setEnabled( limitColumns.isSelected() );
			}

			/**
			 * This returns the row limit when rows are chosen, otherwise the column limit. The
			 * spinner model keeps it at least 1.
			 */
			public int getLimit() {
				int limit;

				if ( isRowsLimited() ) {
					limit = ((Integer)rowField.getValue()).intValue();
				} else {
					limit = ((Integer)columnField.getValue()).intValue();
				}
				return limit;
			}

			public boolean isRowsLimited() {
				return limitRows.isSelected();
			}

			public int getHorizontalSpacing() {
				return ((Integer)hGapField.getValue()).intValue();
			}

			public int getVerticalSpacing() {
				return ((Integer)vGapField.getValue()).intValue();
			}

			public final boolean getHorizontalSorting() {
				return directionSort.isSelected();
			}

			public GridSortType getSortType() {
				GridSortType result;

				if ( labelSort.isSelected() ) {
					result = GridSortType.BY_LABEL;
				} else if ( sizeSort.isSelected() ) {
					result = GridSortType.BY_SIZE;
				} else {
					result = GridSortType.BY_POSITION;
				}
				return result;
			}

			public boolean wasCancelled() {
				return cancelled;
			}
}

}


	// ---- nested class from CIMDocPanel.14.java



	private static class LayoutStopper extends AbstractAction {
		private final ActionMap actionMap;
		private final Action oldAction;
		private final LayoutAnimator layoutAnimator;


		/**
		 * The stopper takes over "stop-current-action" as soon as the animator is built, not when
		 * it starts. It keeps the previous action so done() can put it back.
		 */
		LayoutStopper(LayoutAnimator animator, ActionMap aMap) {
			super("stop-current-action");
			actionMap = aMap;
			layoutAnimator = animator;
			oldAction = actionMap.get("stop-current-action");
			actionMap.put("stop-current-action", this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			layoutAnimator.stop();
			done();
			if ( oldAction != null ) {
				oldAction.actionPerformed(e);
			}
		}

		/**
		 * Call this only when this stopper is still the bound action. Otherwise it would replace a
		 * newer binding with the one saved here.
		 */
		public void done() {
			actionMap.put("stop-current-action", oldAction);
		}
}


	// ---- nested class from CIMDocPanel.14.java



	private static class RadialLayoutAction extends LayoutAction {

		public RadialLayoutAction(CIMDocPanel panel) {
			super("layout-tree-radial", panel);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			doLayout(docPanel, new RadialTreeLayout());
		}
}


	// ---- nested class from CIMDocPanel.14.java



	private static class LayoutAnimator implements ActionListener {
		protected static final int LAYOUT_ANIMATION_PERIOD = 200;  // milliseconds
		protected static final int MIN_STATUS_DISPLAY = 800;  // milliseconds

		protected final Timer timer;
		protected final CIMDocPanel docPanel;
		protected final GraphLayout layout;
		protected final LayoutStopper canceller;
		protected long startTime;
		protected int timesFired = 0;
		protected boolean restart = false;
		private boolean continuous;
		private boolean useSelected;


		protected LayoutAnimator(CIMDocPanel cdp,
								 GraphLayout l,
								 boolean repeating,
								 boolean selectedOnly)
		{
			docPanel = cdp;
			layout = l;
			continuous = repeating;
			useSelected = selectedOnly;
			canceller = new LayoutStopper(this, docPanel.getActionMap());
			timer = new Timer(LAYOUT_ANIMATION_PERIOD, this);
			// With an initial delay of 0 the first status and frame appear immediately. Coalescing
			// merges ticks that pile up while the event thread is busy.
			timer.setInitialDelay(0);
			timer.setRepeats(true);
			timer.setCoalesce(true);
		}

		public void setContinuous(boolean auto) {
			continuous = auto;
		}

		public void setSelectedNodesOnly(boolean selected) {
			useSelected = selected;
		}

		/*
		 * Called by the timer on each tick: updates the layout status and
		 * draws the next frame while holding the map's tree lock.
		 */

		@Override
		public void actionPerformed(ActionEvent e) {
			Map map = docPanel.getMap();
			// If the map is gone, disabled or no longer in edit mode, the running layout is
			// cancelled and its changes are undone.
			if (map == null || !map.isEnabled() || !map.isEditing()) {
				cancel();
				return;
			}

			boolean layoutDone;
			boolean animate;

			// The timer stops before the final status and frame, so no further tick arrives.
			// stopImpl() then finishes the work.
			layoutDone = layout.isDone();

			if (layoutDone) {
				timer.stop();
			}

			// A layout that is already done on the first tick never shows a status message. A
			// status appears only if work remains or an earlier tick has run.
			if ( !layoutDone || timesFired > 0 ) {
				String status;
				Object vid;

				status = layout.getStatus();
				vid = layout.getCurrentNode();

				// With neither a status nor a current node, a placeholder is shown. The trailing
				// "\n " keeps the usual two-line shape.
				if (status == null && vid == null) {
					status = GUIResources.getText("errors", "Performing Layout...") + "\n ";
				} else {
					String vertexName;
					int len;

					vertexName = "";
					if (vid != null) {
						Vertex2D vertex;
						String[] lines;

						vertex = map.getVertex2D(vid);
						if (vertex != null) {
							vertexName = vertex.getText();
							if (vertexName == null) {
								vertexName = "";
							} else {
								// Only the first line of a multi-line vertex label is shown under
								// the status.
								lines = vertexName.split("\n");
								if ( lines.length >= 1 ) {
									vertexName = vertexName.split("\n")[0];
								} else {
									vertexName = "";
								}
							}
						}
					}

					// The builder capacity is status length + name length + 1 for the newline.
					// This is only a sizing hint.
					len = 1;  // for '\n'
					if (vertexName != null) {
						len += vertexName.length();
					}
					if (status != null) {
						len += status.length();
					}
					StringBuilder s = new StringBuilder(len);
					if (status != null) {
						s.append(status);
					} else {
						s.append(" ");
					}
					s.append("\n");
					if (vertexName != null) {
						s.append(vertexName);
					} else {
						s.append(" ");
					}
					status = new String(s);
				}
				map.setStatus(status, true);
			}

			animate = AnimationTimer.isEnabled();

			// applyLayout moves map components, so the frame is drawn under the AWT tree lock to
			// keep the component hierarchy consistent while it changes.
			synchronized ( map.getTreeLock() ) {
				if (animate) {
					animateLayout(map);
				}
			}

			if (layoutDone) {
				stopImpl();
			} else {
				timesFired++;
			}
		}

		/**
		 * If the timer is still running, the next tick sees the stopped layout as done, and
		 * stopImpl() restarts it. If the timer is idle, the layout restarts immediately.
		 */
		public void update() {
			restart = true;
			stop();
			if ( !timer.isRunning() ) { start(); }
		}

		/*
		 * Stops a running layout, waits briefly for it to finish and undoes
		 * the changes it made to the map.
		 */

		public void cancel() {
			// This does nothing unless a layout is actually running. A finished or never-started
			// layout is not undone.
			if ( timer.isRunning() && !layout.isDone() ) {
				int counter;

				timer.stop();
				layout.stop();

				counter = 0;
				// The code waits at most 5 × 100 ms = 500 ms for the layout to report done. An
				// interrupted sleep only shortens that wait, and the undo runs either way.
				while ( !layout.isDone() && counter < 5 ) {
					counter++;
					try {
						Thread.sleep(100L);  // milliseconds
					}
					catch (InterruptedException ex) { }
				}

				Map map = docPanel.getMap();
				if (map != null) {
					// "Layout canceled." is shown only if the user has already seen a progress
					// status.
					if (timesFired > 0) {
						map.setStatus(GUIResources.getText("errors", "Layout canceled."), false);
					}
					layout.undoLayout(map);
				}
				end();
			}
		}

		public void stop() {
			layout.stop();
		}

		protected void stopImpl() {
			timer.stop();
			layout.stop();

			int counter = 0;
			while ( !layout.isDone() && counter < 5 ) {
				counter++;
				try {
					Thread.sleep(100L);  // milliseconds
				}
				catch (InterruptedException ex) { }
			}

			Map map = docPanel.getMap();
			if (map != null) {
				applyLayout(map);
			}
			// The increment guarantees end() sees timesFired > 0, so the final status gets the
			// delayed clear.
			timesFired++;
			// update() sets restart, so the finished pass is applied first and a fresh pass then
			// begins.
			if(restart) {
				start();
			} else {
				end();
			}
		}

		public void start() {
			Map map = docPanel.getMap();
			if (map != null) {
				map.setCursor( CGenericFrame.DEFAULT_WAIT_CURSOR );
				startLayout(map);
				// The counter and clock are reset after startLayout(). The first tick comes right
				// away because the initial delay is 0.
				timesFired = 0;
				startTime = System.currentTimeMillis();
				timer.start();
				restart = false;
			}
		}

		protected void end() {
			// In continuous mode the stopper stays bound and the animator stays registered with
			// the panel, so a later start() reuses them.
			if ( !continuous ) {
				canceller.done();
			}
			Map map = docPanel.getMap();
			if (map != null) {
				long time;

				map.setCursor( map.getDefaultCursor() );

				/*
				 * Keep the layout status message visible for a while if the
				 * layout finished in less than MIN_STATUS_DISPLAY milliseconds,
				 * by doing a delayed clear.
				 */

				time = System.currentTimeMillis() - startTime;
				if (timesFired > 0 && time > 0 && time < MIN_STATUS_DISPLAY) {
					// The delay never drops below 1000 ms. For example, a layout that finished in
					// 300 ms gives max(800 - 300, 1000) = 1000 ms before the status clears.
					map.clearStatus( (int)Math.max(MIN_STATUS_DISPLAY - time, 1000) );
				} else {
					map.setStatus(null, false);
				}
			}
			if ( !continuous ) {
				docPanel.setLayoutAnimator(null);
			}
		}

		protected void startLayout(Map map) {
			if (useSelected) {
				layout.layoutSelectedNodes(map);
			} else {
				layout.layoutGraph(map);
			}
		}

		protected void animateLayout(Map map) {
			layout.applyLayout(map);
			map.revalidate();
			map.repaint();
		}

		protected void applyLayout(final Map map) {
			layout.applyLayout(map);

			// The status message is shown only after the first firing, so a single immediate
			// layout shows no message.
			if (timesFired > 0) {
				map.setStatus(GUIResources.getText("button", "Sending layout updates\nto server..."), true);
			}

			final List<UndoableEdit> edits = layout.getLayoutEdits(map);
			if (edits != null) {
				final Iterator<UndoableEdit> itr = edits.iterator();
				while (itr.hasNext()) {
					map.postEdit(itr.next());
				}
			}
		}
}


	// ---- nested class from CIMDocPanel.15.java


	private static final class AutoLayoutAnimator extends LayoutAnimator {

		private final List<Vertex2D> nextVertices;
		private final Set<Vertex2D> vertices;

		private AutoLayoutAnimator(final CIMDocPanel cdp, final GraphLayout l) {
			super(cdp, l, true, false);
			nextVertices = new LinkedList<Vertex2D>();
			vertices = new LinkedHashSet<Vertex2D>(100);
			setContinuous(true);
			setSelectedNodesOnly(false);
		}

		@Override
		public void update() {
			// Repeated updates while the timer runs only set restart, so bursts of changes share
			// one running animation.
			restart = true;
			if ( !timer.isRunning() ) {
				start();
			}
		}

		public List<Vertex2D> getNextVertexList() {
			return nextVertices;
		}

		public int getNumVertices() {
			return vertices.size();
		}

		public Iterator<Vertex2D> getVertices() {
			return vertices.iterator();
		}

		@Override
		protected void startLayout(final Map map) {
			vertices.clear();
			vertices.addAll(nextVertices);
			layout.layoutNodes(map, getNumVertices(), getVertices(), false);
		}

		@Override
		protected final void applyLayout(final Map map) {
			applyLayoutImpl(map);
			
			if (timesFired > 0) {
				map.setStatus(GUIResources.getText("button", "Sending layout updates\nto server..."), true);
			}

			final List<UndoableEdit> edits = layout.getLayoutEdits(map);
			if (edits != null) {
				edits.forEach(e -> map.postEdit(e));
			}
		}

		/**
		 * Null entries are pruned, and vertices hidden on arrival are shown only after layout has
		 * positioned them.
		 */
		private void applyLayoutImpl(final Map map) {
			layout.applyLayout(map);

			final Iterator<Vertex2D> itr = getVertices();
			while (itr.hasNext()) {
				final Vertex2D vertex = itr.next();
				if (vertex == null) {
					itr.remove();
				} else if ( !vertex.isVisible() ) {
					vertex.setVisible(true);
				}
			}
		}
}


	// ---- nested class from CIMDocPanel.15.java


	private static class ScaleAnimator implements ActionListener {

		private static final int SCROLL_TIME = 300;
		private static final int NUM_STEPS = 10;
		private static final float MIN_SCROLL_STEP = 0.1F;

		private final CIMDocPanel docPanel;
		private final Timer timer;

		private float finalScale;
		private float scaleStep;

		ScaleAnimator(final CIMDocPanel cdp) {
			finalScale = 1;
			scaleStep = 0.1F;
			docPanel = cdp;
			// 300 / 10 gives a 30 ms tick, so ten steps span about 300 ms. A zero initial delay
			// makes the first step immediate, and no coalescing keeps every step.
			timer = new Timer(SCROLL_TIME / NUM_STEPS, this);
			timer.setInitialDelay(0);
			timer.setRepeats(true);
			timer.setCoalesce(false);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final Map m = docPanel.getMap();
			if ((m != null) && docPanel.isIconView()) {

				float currentScale = m.getScale();
				currentScale += scaleStep;

				final float left = finalScale - currentScale;
				// Once the next step would overshoot finalScale or leave less than MIN_SCROLL_STEP
				// to go, the scale snaps to finalScale and the step drops to zero, which ends the
				// animation on the following check.
				if (scaleStep > 0 ? (left < 0) || (left < MIN_SCROLL_STEP) : (left > 0) || ( -left < MIN_SCROLL_STEP)) {
					scaleStep = 0;
					currentScale = finalScale;
				}

				m.setScale(currentScale, true);

				// Only a Timer-sourced event stops the timer, so a direct call to actionPerformed
				// never halts it.
				if ((scaleStep <= 0) && (currentScale == finalScale) && ((e.getSource() instanceof Timer))) {
					((Timer) e.getSource()).stop();
				}
			} else {
				timer.stop();
			}
		}

		void setScale(float s) {
			final Map m = docPanel.getMap();
			if ((m != null) && docPanel.isIconView()) {
				// The target is clamped to 0.01..10, and changes of 0.01 or less are ignored. For
				// example, 1.0 to 2.0 gives a step of 0.1 over ten ticks, while 1.0 to 1.5 gives
				// 0.05, which is raised to 0.1.
				if (s < 0.01F) {
					s = 0.01F;
				} else if (s > 10.0F) {
					s = 10.0F;
				}

				final float scaleDelta = s - m.getScale();
				if (Math.abs(scaleDelta) > 0.01) {
					finalScale = s;
					scaleStep = scaleDelta / NUM_STEPS;
					if (Math.abs(scaleStep) < MIN_SCROLL_STEP) {
						scaleStep = MIN_SCROLL_STEP;
					}
					timer.restart();
				}
			}
		}
}


	// ---- nested class from CIMDocPanel.15.java


	private static final class AutoLayoutKaliUpdateProxy implements KaliEventUpdater {

		public static final int[] LAYOUT_KALI_UPDATES = {
			KaliUpdate.ADD_VERTEX,
			KaliUpdate.ADD_EDGE,
			KaliUpdate.REMOVE_VERTEX,
			KaliUpdate.REMOVE_EDGE,
			KaliUpdate.STATUS_CHANGE
		};

		private final CIMDocPanel docPanel;
		private final KaliEventListener listener;
		private final boolean exposeAtStop;
		private final Set<Object> newVertices;
		private final Set<Object> readyVertices;
		private final List<Vertex2D> verticesToLayout;

		private AutoLayoutKaliUpdateProxy(
				final CIMDocPanel panel,
				final AutoLayoutAnimator layouter,
				final KaliEventListener kel,
				final boolean exposeAtStop) {

			// The queue is the animator's own list. It starts with every visible vertex, so the
			// first layout covers the whole map.
			newVertices = new HashSet<Object>();
			readyVertices = new HashSet<Object>();
			docPanel = panel;
			listener = kel;
			this.exposeAtStop = exposeAtStop;
			verticesToLayout = layouter.getNextVertexList();

			final Map map = docPanel.getMap();
			if (map != null) {
				final Iterator<Vertex2D> itr = map.getVertices();
				while (itr.hasNext()) {
					final Vertex2D vertex = itr.next();
					if ( (vertex != null) && vertex.isVisible() ) {
						verticesToLayout.add(vertex);
					}
				}
			}
		}

		public final void stop() {
			final Map map = docPanel.getMap();
			if (map != null) {
				// New vertices that are still hidden when auto layout stops are queued, so they
				// are still placed.
				for (Object vid : newVertices) {
					if (vid != null) {
						final Vertex2D vertex = map.getVertex2D(vid);
						if ( (vertex != null) && !vertex.isVisible() ) {
							verticesToLayout.add(vertex);
						}
					}
				}
				newVertices.clear();
				// Devices and networks still hidden are shown later on the event thread rather
				// than inside this call.
				if (exposeAtStop) {
					final ArrayList<Vertex2D> laggards = new ArrayList<Vertex2D>();
					final Iterator<Vertex2D> i = map.getVertices();
					Vertex2D v;
					for (; i.hasNext(); ) {
						v = i.next();
						if (!(v instanceof Device) && !(v instanceof Network)) {
							continue;
						}
						if (!v.isVisible()) {
							laggards.add(v);
						}
					}
					if (!laggards.isEmpty()) {
						SwingUtilities.invokeLater(() -> {
							laggards.forEach(v1 -> v1.setVisible(true));
							laggards.clear();
						});
					}
				}

				final IMConnection connection = docPanel.getServer();
				if (connection != null) {
					final Object graphID = map.getID();
					// The filter is keyed by the graph ID as a string. A map without an ID
					// registers with null attributes.
					final java.util.Map<XMLName, Object> attributes;
					if (graphID != null) {
						attributes = new HashMap<XMLName, Object>(4);
						attributes.put(XMLName.getInstance(KaliUpdate.OBJECT_ID), graphID.toString());
					} else {
						attributes = null;
					}
					// The original listener is registered before this proxy is removed, so no
					// update arrives while neither is listening.
					connection.addKaliUpdateListener(graphID, attributes, listener, LAYOUT_KALI_UPDATES);
					connection.removeKaliUpdateListener(graphID, attributes, this, LAYOUT_KALI_UPDATES);
				}
			}
		}

		@Override
		public void handleKaliUpdate(final KaliUpdate update) {
			final int type = update.getType();
			boolean updateNeeded = false;
			if (type == KaliUpdate.ADD_VERTEX) {
				final List<Vertex2DProxy> vertices = (List<Vertex2DProxy>) update.getValue();
				if (vertices != null) {
					final ListIterator<Vertex2DProxy> itr = vertices.listIterator();
					Vertex2DProxy proxy;
					while (itr.hasNext()) {
						proxy = itr.next();
						if (proxy != null) {
							// New vertices are hidden until layout has placed them, and their IDs
							// are remembered until a status change or edge makes them ready.
							proxy.setVisible(false);
							newVertices.add(proxy.getID());
						}
					}
				}
			} else if (type == KaliUpdate.ADD_EDGE) {
				final Map map = docPanel.getMap();
				if (map != null) {
					final List<Edge2DProxy> edges = (List<Edge2DProxy>) update.getValue();
					if (edges != null) {
						final ListIterator<Edge2DProxy> itr = edges.listIterator();
						Edge2DProxy proxy;
						Object id;
						Vertex2D vertex;
						while (itr.hasNext()){
							proxy = itr.next();
							id = proxy.getStartID();
							vertex = map.getVertex2D(id);
							if ( ( vertex != null ) && !vertex.isVisible() ) {
								if ( readyVertices.remove(id) ) {
									verticesToLayout.add(vertex);
									updateNeeded = true;
								}
							}
							id = proxy.getEndID();
							if (readyVertices.remove(id) || ((vertex != null) && vertex.isVisible())) {
								vertex = map.getVertex2D(id);
								if ( (vertex != null) && !vertex.isVisible() ) {
									newVertices.remove(id);
									verticesToLayout.add(vertex);
								}
								updateNeeded = true;
							}
						}
					}
				}
			} else if (type == KaliUpdate.STATUS_CHANGE) {
				final Map map = docPanel.getMap();
				if (map != null) {
					final Iterator<Vertex2D> itr = map.getVertices(update.getValue().toString(), "KU_statuschange");
					Vertex2D vertex;
					while (itr.hasNext()) {
						vertex = itr.next();
						if ((vertex != null) && newVertices.remove(vertex.getID())) {
							// A new vertex that already has edges is queued at once. Otherwise it
							// waits in readyVertices until an edge for it arrives.
							if (!vertex.isVisible() && ((vertex.getEdgesLeavingCount() > 0) || (vertex.getEdgesEnteringCount() > 0))) {
								verticesToLayout.add(vertex);
								updateNeeded = true;
							} else {
								readyVertices.add(vertex.getID());
							}
						}
					}
				}
			} else if (type == KaliUpdate.REMOVE_EDGE) {
				updateNeeded = true;
			} else if (type == KaliUpdate.REMOVE_VERTEX) {
				final Map map = docPanel.getMap();
				if (map != null) {
					final String idList = update.getValue().toString();
					// The value is a comma-separated ID list with whitespace around commas
					// ignored. For example, "a, b ,c" gives a, b and c.
					final String[] ids = idList.split("\\s*,\\s*");
					Vertex2D v;
					for (Object vertexID : ids) {
						newVertices.remove(vertexID);

						if (map.isDetectionMap()) {
							docPanel.devicelist.removeDevice(vertexID, map.getID());
						}

						v = map.getVertex2D(vertexID);

						// When the vertex is already gone from the map, the queue is searched by
						// ID so no stale entry is laid out.
						if (v == null) {
							final Iterator<Vertex2D> itr = verticesToLayout.iterator();
							while ((v == null) && itr.hasNext()) {
								v = itr.next();
								if ((v == null) || !vertexID.equals(v.getID())) {
									v = null;
								} else {
									itr.remove();
								}
							}
						} else {
							verticesToLayout.remove(v);
						}
					}
					updateNeeded = true;
				}
			}

			// Every update is forwarded to the wrapped listener before any relayout is requested.
			listener.handleKaliUpdate(update);

			if (updateNeeded) {
				updateLayout();
			}
		}

		private void updateLayout() {
			docPanel.doAutoMapLayout();
		}
}


	// ---- nested class from CIMDocPanel.15.java


	private static final class StatusDecorator extends StatusOverlay implements Map.StatusRenderer {

		private static final Color DROP_COLOR = new Color(32, 32, 32, 32);
		private static final Border DROP_BORDER = BorderFactory.createLineBorder(Color.blue);

		private final CIMDocPanel panel;

		private boolean dragOver;

		private StatusDecorator(final CIMDocPanel cim) {
			dragOver = false;
			panel = cim;
			setBackground(null);
			setBusy(false);
			new ProgressAnimator(busyIndicator);
		}

		@Override
		public void repaint(final long ms, final int x, final int y, final int w, final int h) {
			if (panel != null) {
				final Component viewport = panel.getCurrentViewport();
				if (viewport != null) {
					viewport.repaint();
				}
			}
		}

		@Override
		public void paint(final Component c, final Graphics g, final int x, final int y, final int width, final int height) {
			if (isDragOver()) {
				g.setColor(DROP_COLOR);
				g.fillRect(x, y, width, height);
				DROP_BORDER.paintBorder(c, g, x, y, width, height);
			} else if (panel.isIconView()) {
				final String status = getStatus();
				// The overlay is painted only in icon view, and only while busy, showing a status,
				// or disabled. Disabled gets the dimmed background, otherwise none.
				if (isBusy() || ((status != null) && (status.length() > 0)) || ! panel.isEnabled()) {
					Color bg = null;
					if ( ! panel.isEnabled() ) {
						bg = GraphicsUtilities.DISABLED_COLOR;
					}
					setBackground(bg);
					super.paint(c, g, x, y, width, height);
				}
			}
		}

		public void setDragOver(boolean b) {
			// drag-over highlighting is always switched off
			b = false;
			if (dragOver != b) {
				dragOver = b;
				if ((panel != null) && panel.isShowing()) {
					repaint();
				}
			}
		}

		public boolean isDragOver() {
			return dragOver;
		}

	// ---- nested class from CIMDocPanel.15.java


		private class ProgressAnimator extends Timer implements ActionListener, ComponentListener {

			private final CircularProgressIcon icon;

			/**
			 * Advances the spinner every 150 ms while busy and stops once not busy. The component
			 * listener it registers keeps it reachable and restarts it when the indicator is
			 * shown.
			 */
			ProgressAnimator(final CircularProgressIndicator comp) {
				super(150, null);
				icon = comp.getIcon();
				addActionListener(this);
				comp.addComponentListener(this);
			}

			@Override
			public void actionPerformed(final ActionEvent evt) {
				if (StatusDecorator.this.isBusy()) {
					icon.incrementProgress();
					StatusDecorator.this.repaint();
				} else {
					stop();
				}
			}

			@Override
			public void componentHidden(final ComponentEvent e) {
				stop();
			}

			@Override
			public void componentMoved(final ComponentEvent e) {
			}

			@Override
			public void componentResized(final ComponentEvent e) {
			}

			@Override
			public void componentShown(final ComponentEvent e) {
				start();
			}
}

}


	// ---- nested class from CIMDocPanel.15.java


	private static class ScalingMouseWheelFilter implements GenericScrollPane.MouseWheelFilter {

		private final Action zoomInAction;
		private final Action zoomOutAction;

		ScalingMouseWheelFilter(final Action inAction, final Action outAction) {
			zoomInAction = inAction;
			zoomOutAction = outAction;
		}

		@Override
		public boolean filteredMouseWheelEvent(final MouseWheelEvent e) {
			final boolean filtered;
			// Only the exact META_KEY modifier set zooms. Any other wheel event passes through
			// unfiltered.
			if (e.getModifiers() == MenuBuilder.META_KEY) {
				int clicks = e.getWheelRotation();
				final Action zoomAction;
				// Negative rotation zooms in, and each click fires one action. For example, a
				// rotation of -3 gives three zoom-ins.
				if (clicks < 0) {
					clicks = -clicks;
					zoomAction = zoomInAction;
				} else {
					zoomAction = zoomOutAction;
				}
				final ActionEvent actionEvent = new ActionEvent(e.getSource(), ActionEvent.ACTION_FIRST, (String) zoomAction.getValue(Action.ACTION_COMMAND_KEY));
				for (int i = 0; i < clicks; ++i) {
					zoomAction.actionPerformed(actionEvent);
				}
				filtered = true;
			} else {
				filtered = false;
			}
			return filtered;
		}
}


	// ---- nested class from CIMDocPanel.15.java


	protected static final class DeviceListDnDHandler extends IconViewDropListener
			implements DragGestureListener, DragSourceListener, ActionListener {

		private static final int EXPANSION_DELAY = 1000;

		private final java.util.Map<TreeNode, Boolean> pathExpansion = new HashMap<TreeNode, Boolean>(10);
		private final Timer expansionTimer = new Timer(EXPANSION_DELAY, this);

		private DataFlavor internalFlavor;
		private DeviceListTable table;
		private DeviceTreeTableModel model;
		private TreeNode[] originalParents;
		private TreePath[] selectionPaths;
		private TreeNode dropTarget;
		private Transferable transferable;	// Contents for drag drop

		DeviceListDnDHandler(final CIMDocPanel panel) {
			super(panel);
			// One-shot timer that fires once, 1000 ms after it is started.
			expansionTimer.setRepeats(false);
		}

		@Override
		protected final boolean isDropSupported() {
			// Drops are accepted only while the device list table is the current view and the map
			// is not a detection map.
			return (docPanel.getCurrentView() == getTable()) && !docPanel.isDetectionMap() && super.isDropSupported();
		}

		@Override
		protected DataFlavor[] getSupportedFlavors() {
			return SUPPORTED_LIST_VIEW_FLAVORS;
		}

		@Override
		protected boolean isDataFlavorSupported(final DropTargetDragEvent e) {
			boolean flavorSupported = false;
			if (isDropSupported()) {
				// Check for internal drag/drop
				flavorSupported = e.isDataFlavorSupported(getInternalDragFlavor());

				if ( !flavorSupported) {
					// Check for external drag/drop
					flavorSupported = super.isDataFlavorSupported(e);
				}
			}
			return flavorSupported;
		}

		protected boolean isDataFlavorSupported(final DropTargetDropEvent e) {
			boolean flavorSupported = isDropSupported();

			if (flavorSupported) {
				// Check for internal drag/drop
				flavorSupported = e.isDataFlavorSupported(getInternalDragFlavor());
				if ( !flavorSupported) {
					final DataFlavor[] externalFlavors = getSupportedFlavors();
					for (int i = 0; !flavorSupported && (i < externalFlavors.length); ++i) {
						// Check for external drag/drop
						flavorSupported = e.isDataFlavorSupported(externalFlavors[i]);
					}
				}
			}
			return flavorSupported;
		}

		protected boolean isDataFlavorSupported(final Transferable tr) {
			boolean flavorSupported = false;
			// A null transferable supports no flavor.
			if (tr != null) {
				// Check for internal drag/drop
				flavorSupported = tr.isDataFlavorSupported(getInternalDragFlavor());
				if ( !flavorSupported) {
					final DataFlavor[] externalFlavors = getSupportedFlavors();
					for (int i = 0; !flavorSupported && (i < externalFlavors.length); ++i) {
						// Check for external drag/drop
						flavorSupported = tr.isDataFlavorSupported(externalFlavors[i]);
					}
				}
			}
			return flavorSupported;
		}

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
                        ListEntry dropTargetEntry = model.getListEntry(dropTarget);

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

		/**
		 * A null path gives null. A node that cannot take children is replaced by its parent, so a
		 * drop on a leaf lands in its container.
		 */
		private static TreeNode getDropTarget(final TreePath destinationPath) {
			TreeNode node = null;
			
			if (destinationPath != null) {
				final TreeNode child = (TreeNode) destinationPath.getLastPathComponent();
									
				if (child.getAllowsChildren()) {
					node = child;
				} else {
					node = child.getParent();
				}
			}
						
			return node;
		}
}


	// ---- nested class from CIMDocPanel.17.java

	
	protected static final class DnDFeedbackRenderer extends JTreeTable.DefaultTreeColumnRenderer {
		
		private boolean isDropTarget = false;
		
		DnDFeedbackRenderer() {
			// Not opaque, so super.paintComponent does not paint over the highlight drawn first in
			// paintComponent.
			setOpaque(false);
			setLeafIcon(null);
			setOpenIcon(null);
			setClosedIcon(null);
		}
		
		public final Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean focused) {
			final Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focused);
			// The renderer is reused for every cell, so the flag must be reset on each call.
			isDropTarget = false;
			
			// Identity comparison: only the exact node stored under this client property is
			// marked.
			if (value == tree.getClientProperty("DeviceListTable.dropTarget")) {
				// If this renderer is the component, paintComponent draws the highlight; any other
				// JLabel instead gets a greyed, brightened copy of its icon.
				if (comp == this) {
					isDropTarget = true;
				} else if (comp instanceof JLabel) {
					final JLabel label = (JLabel) comp;
					final Icon icon = label.getIcon();
										
					if (icon instanceof ImageIcon) {
						final ImageProducer prod = new FilteredImageSource(((ImageIcon) icon).getImage().getSource(), new GrayFilter(true, 20));
						final Image grayImage = Toolkit.getDefaultToolkit().createImage(prod);
						label.setIcon(new ImageIcon(grayImage));
					}
				}
			}
			
			return comp;
		}
		
		protected final void paintComponent(final Graphics g) {
									
			if (isDropTarget) {
				final Color bg = getBackground();
				Color fg = UIManager.getColor("Tree.backgroundSelectionColor");
									
				if (fg == null) {
					fg = UIManager.getColor("Tree.selectionBackground");
				}
			
				// Blends one part selection colour with two parts background; for example, red 0
				// over background red 255 gives (0 + 510) / 3 = 170.
				fg = new Color((fg.getRed() + 2 * bg.getRed()) / 3, (fg.getGreen() + 2 * bg.getGreen()) / 3, (fg.getBlue() + 2 * bg.getBlue()) / 3);
				g.setColor(fg);
				final int height = getHeight();
				final int width = getWidth();
				// Width and height are reduced by one so the rounded rectangle stays inside the
				// bounds.
				g.fillRoundRect(0, 0, width - 1, height - 1, 4, 4);
			}
			
			// Called last so the label text and icon are painted on top of the highlight.
			super.paintComponent(g);
		}
}


	// ---- nested class from CIMDocPanel.17.java

	
	/**
	 * Sends Swing cut, copy and paste on this panel to the document panel, and allows them only
	 * while it is enabled and connected.
	 */
	private static class MapTransferHandler extends TransferHandler {
		
		private final CIMDocPanel docPanel;
		
		MapTransferHandler(final CIMDocPanel panel) {
			this.docPanel = panel;
		}
		
	    protected Transferable createTransferable(final JComponent c) {
	    	// No Transferable is built here; clipboard export goes through exportToClipboard and
	    	// docPanel.copy instead.
	    	return null;
	    }

	    protected void exportDone(final JComponent source, final Transferable data, final int action) {
	    	if (action == MOVE) {
	    		docPanel.delete(data);
		    }
		}

	    public void exportToClipboard(final JComponent comp, final Clipboard clip, int action) throws IllegalStateException {
	    	final Transferable t = docPanel.copy(clip);
	    	
	    	// A null copy result becomes NONE, so exportDone never deletes anything after a failed
	    	// cut.
	    	if (t == null) {
	    		action = NONE;
	    	}
	    	
	    	exportDone(comp, t, action);
	    }

	    /**
	     * MOVE (cut) is offered only while the map is being edited; an editable map that is not in
	     * edit mode allows COPY only.
	     */
	    public int getSourceActions(final JComponent c) {
	    	int action = NONE;
	    	
	    	if (docPanel != null && docPanel.isEnabled() && docPanel.isConnected()) {
	    		final Map map = docPanel.getMap();
	    		
	    		if (map != null && map.isEnabled() && map.isEditable()) {
	    			
	    			if (map.isEditing()) {
	    				action = COPY_OR_MOVE;
	    			} else {
	    				action = COPY;
	    			}
	    		}
	    	}
	    	
	    	return action;
	    }

		public boolean canImport(final JComponent comp, final DataFlavor[] transferFlavors) {
			boolean canImport = false;
			
			if (docPanel != null && docPanel.isEnabled() && docPanel.isConnected()) {
				final Map map = docPanel.getMap();
				
				if (map != null && map.isEnabled() && map.isEditing()) {
					
					for (int i = 0; !canImport && i < transferFlavors.length; i++) {
						final DataFlavor flavor = transferFlavors[i];
						
						// The selectBestTextFlavor test looks at the whole array, not at this
						// flavor, so any text flavor in the list makes the first non-null flavor
						// accepted.
						canImport = flavor != null && (flavor == MapSelection.MapFlavor || flavor == SwitchesContentPane.ADDRESS_LIST_FLAVOR || flavor == DataFlavor.stringFlavor || DataFlavor.selectBestTextFlavor(transferFlavors) != null);
					}
				}
			}
			
			return canImport;
		}

		public boolean importData(final JComponent comp, final Transferable t) {
			return docPanel.paste(t, null, false);		    
		}
}


	// ---- nested class from CIMDocPanel.17.java

	
	/**
	 * Handles the server reply to a copy request and puts the merged data on the clipboard.
	 */
	private static class CopyListener implements KaliEventResponder {

		private final CIMDocPanel docPanel;
		private final Transferable textTransferable;
		private final Clipboard clipboard;
		
		protected CopyListener(final CIMDocPanel panel, final Transferable t, final Clipboard clipbd) {
			this.docPanel = panel;
			this.textTransferable = t;
			this.clipboard = clipbd;
		}

		public void handleKaliResponse(final KaliResponse evt) {
			final IMConnection connection = docPanel.getServer();
			
			if (connection != null) {
				// Removed before the response code is checked, so it goes on every outcome,
				// including errors.
				connection.removeTagParser("flavor");
			}
			
			final int error = evt.getResponseCode();
			
			switch (error) {
				case KaliResponse.OK:
					Transferable transferData = (Transferable) evt.getValue();
					
					if (transferData != null) {
						transferData = mergeTransferData(transferData);
						
						if (clipboard != null) {
							final Object lock = new Object();
							long delay = 1000L;
							
							// Tries the clipboard at most three times, waiting 1000 ms, then 2000
							// ms, then 4000 ms after each failure; setting i to 3 ends the loop on
							// success.
							for (int i = 0; i < 3; i++) {
								
								try {
									clipboard.setContents(transferData, null);
									i = 3;
								} catch (IllegalStateException cantuse) {
									// Clipboard not available.
									
									synchronized(lock) {
										
										try {
											lock.wait(delay);
										} catch (InterruptedException e) {
											// Allow early interruption.
										}
										
										delay <<= 1;
									}
								} finally {
									// Runs after every attempt, whether or not setContents
									// succeeded.
									docPanel.firePropertyChange("clipboard", null, transferData);
								}
							}
						}
						// Breaks only when the server returned data; a null value falls through to
						// the beep below.
						break;
					}
					// No data: fall through and beep.
				
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.ALREADY_OPEN:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
				case KaliResponse.UNIMPLEMENTED:
					docPanel.getToolkit().beep();
				break;
				
				default:
					KaliDebug.handleError(evt);				
			}
		}
		
		/**
		 * Combines server data with the locally made text data. If either is a
		 * GenericTransferable, the other is added into it. Otherwise both go into a new one. With
		 * no text data and a plain server value, the server value is returned as is.
		 */
		protected Transferable mergeTransferData(Transferable transferData) {
	    	
	    	if (textTransferable instanceof GenericTransferable) {
	    		((GenericTransferable) textTransferable).addTransferData(transferData);
	    		transferData = textTransferable;
	    	} else if (transferData instanceof GenericTransferable) {
	    		((GenericTransferable) transferData).addTransferData(textTransferable);
	    	} else if (textTransferable != null) {
	    		final GenericTransferable totalTransferData = new GenericTransferable();
	    		totalTransferData.addTransferData(transferData);
	    		totalTransferData.addTransferData(textTransferable);
	    		transferData = totalTransferData;
	    	}
	    	
	    	return transferData;
		}
}


	// ---- nested class from CIMDocPanel.17.java

	
	/**
	 * Handles the server reply to a paste and selects the pasted vertices.
	 */
	private static class PasteListener implements KaliEventResponder, Runnable {

		private final CIMDocPanel docPanel;
		private String pastedVertices;
		
		PasteListener(final CIMDocPanel panel) {
			this.docPanel = panel;
		}
		
		public final void handleKaliResponse(final KaliResponse evt) {
			final int error = evt.getResponseCode();
			
			switch (error) {
				// Code 599 is ignored silently here, while the copy handler beeps on it.
				case KaliResponse.UNIMPLEMENTED:
					// Do nothing.
				break;
				
				case KaliResponse.OK:
					pastedVertices = evt.getValue().toString();
					// The value is stored first, then the selection is updated later on the event
					// thread.
					SwingUtilities.invokeLater(this);
				break;
				
				case KaliResponse.OK_MESSAGE:
					OptionDialogFactory.showMessageDialogLater(docPanel, (String) evt.getValue(), "", null, JOptionPane.INFORMATION_MESSAGE);
				break;
				
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.BAD_PARAMETER:
					OptionDialogFactory.showMessageDialogLater(docPanel, GUIResources.getText("errors", "Unable to paste the clipboard contents."), (String) evt.getValue(), null, JOptionPane.ERROR_MESSAGE);			
				break;
				
				default:
					KaliDebug.handleError(evt);
			}			
		}
		
		public final void run() {
			final Map map = docPanel.getMap();
			
			// Runs only in icon view; the current selection is cleared and replaced by the pasted
			// vertices, skipping nulls.
			if (map != null && docPanel.isIconView()) {
				// Marks the selection as adjusting for the whole batch and clears the flag once
				// every vertex is selected.
				map.setSelectionIsAdjusting(true);
				map.selectNone();
				
				final Iterator<Vertex2D> vertices = map.getVertices(pastedVertices);
				
				while(vertices.hasNext()) {
					final Vertex2D vertex = vertices.next();
					
					if (vertex != null) {
						map.selectVertex(vertex, true);
					}
				}
				
				map.setSelectionIsAdjusting(false);
			}
		}
}


	// ---- nested class from CIMDocPanel.17.java

	
    private static class ChartableChartListAction extends AbstractAction implements GenericMenuPopulator {
    	
    	private final CIMDocPanel docPanel;
    	private final DataTypeListPane dataPanel;
    	
        public ChartableChartListAction(final CIMDocPanel mapPane, final DataTypeListPane dataPane) {
            super("chart_menu");
            this.docPanel = mapPane;
            this.dataPanel = dataPane;
        }
        
        public final void setEnabled(final boolean b) {
        	// Enabled only when exactly one row is selected in the data-type table.
        	super.setEnabled(b && dataPanel != null && dataPanel.getTable().getSelectedRowCount() == 1);
        }

        /**
         * Does nothing on its own; the chart entries come from initMenu.
         */
        public final void actionPerformed(final ActionEvent e) {
        }

        public final void initMenu(final GenericMenu menu, final GenericMenuFactory factory) {
        	final Map map = docPanel.getMap();
        	
        	if (map != null && map.isEnabled()) {
	            final ChartManager chartManager = map.getChartManager();
	            
	            if (chartManager != null && chartManager.isEnabled()) {
	            	final List<DataTypeInfo> selectedDataTypes = dataPanel.getSelectedDataTypes();
	            	
	            	// Needs exactly one selected data type; otherwise the menu stays unchanged.
	            	if (selectedDataTypes.size() == 1) {
	            		final DataTypeInfo datasetType = selectedDataTypes.get(0);
	            		
	            		if (datasetType != null) {
	            			final Object type = datasetType.getID();
			            	final Set<Object> targetIDs = dataPanel.getSelectedDataSources();
			            	final ChartList chartList = (ChartList) chartManager.getModel();
			            	final Set<Object> datasetIDs = chartList.getDataSetsFor(targetIDs.toArray(new Object[targetIDs.size()]));
			            	final Set<Object> filteredDatasetIDs = new HashSet<Object>(datasetIDs.size());
			            	
			            	for (Object datasetID : datasetIDs) {
			            		final ChartDataSet dataset = chartList.findDataSet(datasetID);
			            		
			            		// Keeps only datasets of the selected type; IDs with no dataset
			            		// are skipped.
			            		if (dataset != null && type.equals(dataset.getType())) {
			            			filteredDatasetIDs.add(dataset.getID());
			            		}
			            	}
			            	
			            	// Adds no chart entries when nothing matches.
			            	if (filteredDatasetIDs.size() > 0) {
			            		(new ChartMenuPopulator(chartManager, true, filteredDatasetIDs.toArray(new Object[filteredDatasetIDs.size()]))).initMenu(menu, factory);
			            	}
	            		}
	                }
	            }
        	}
        }
}


	// ---- nested class from CIMDocPanel.17.java

    
    private static class ChartableCreateChartAction extends TableSelectionAction {
    	
    	private final CIMDocPanel docPanel;
    	private final DataTypeListPane dataPanel;
    	
        public ChartableCreateChartAction(final CIMDocPanel mapPane, final DataTypeListPane dataPane) {
            super("create-chart", dataPane.getTable());
            this.docPanel = mapPane;
            this.dataPanel = dataPane;
        }
        
        public final void actionPerformed(final ActionEvent e) {
        	final Map map = docPanel.getMap();
        	
        	if (map != null && map.isEnabled()) {
	            final ChartManager chartManager = map.getChartManager();
	            
	            if (chartManager != null && chartManager.isEnabled()) {
	            	final List<DataTypeInfo> selectedDataTypes = dataPanel.getSelectedDataTypes();
	            	
	            	if (!selectedDataTypes.isEmpty()) {
	            		final Set<Object> dataTypes = new HashSet<Object>(selectedDataTypes.size());
	            		
	            		// Null entries are skipped, and the set drops duplicate IDs.
	            		selectedDataTypes.stream().filter((datasetType) -> (datasetType != null)).forEachOrdered((datasetType) -> {
	                        dataTypes.add(datasetType.getID());
	                    });
	            		
	            		// If every selected entry was null, no chart is created.
	            		if (!dataTypes.isEmpty()) {
	            			chartManager.addChart(dataPanel.getSelectedDataSources(), dataTypes);
	            		}
	            	}
	            }
        	}
		}
}

}

