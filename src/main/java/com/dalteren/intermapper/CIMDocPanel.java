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

/**
 * Document panel of a map window, holding the map view, the chart list, and the
 * zoom and poll interval controls.
 */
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
    };

    private DeviceAckStatusCache ackStatusCache = null;

    private static final java.util.Map<String, CIMDocPanel> docPaneInstMap = new HashMap<>();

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
}
