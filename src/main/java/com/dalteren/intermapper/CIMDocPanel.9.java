package com.dalteren.intermapper;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.TwistyTriangle;
import com.dalteren.gui.swing.treetable.DefaultListTreeTableModel;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.map.SwitchesPane;
import com.dalteren.intermapper.vertexlist.DataTypeListPane;
import com.dalteren.intermapper.vertexlist.DeviceInterfaceTreeTableModel;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.DeviceListTable;
import com.dalteren.intermapper.vertexlist.DeviceSelector;
import com.dalteren.intermapper.vertexlist.DeviceTreeTableModel;
import com.dalteren.intermapper.vertexlist.map.MapDeviceListTableModel;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEditListener;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.MathUtils;
import com.dalteren.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public final class CIMDocPanel extends DeviceListPane implements ItemListener,KaliEventListener,PropertyChangeListener,ActionListener {

	private DiscoverStatus discoverStatus;
	private Map mMap;
	private boolean autoDiscoveryWasCancelled = false;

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

	private class MapBooleanPropertyPassthrough implements PropertyChangeListener {

		@Override
    public void propertyChange(final PropertyChangeEvent evt) {

			final Map map = getMap();

			if (map != null) {

				final Object oldValue = evt.getOldValue();
				final Object newValue = evt.getNewValue();

				// Only Boolean or null values are forwarded to the map, with null treated as
				// false. Other property changes are ignored.
				if ((oldValue == null || oldValue instanceof Boolean) && (newValue == null || newValue instanceof Boolean)) {

					final boolean oldBool = oldValue != null && ((Boolean)oldValue).booleanValue();
					final boolean newBool = newValue != null && ((Boolean)newValue).booleanValue();

					map.firePropertyChange(evt.getPropertyName(),oldBool,newBool);
				}
			}
		}
	}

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

	private static class SwitchesDisabledPaneListener implements ActionListener,HierarchyListener {

		private final SwitchesPane disabledSwitchesPane;

		private SwitchesDisabledPaneListener(final SwitchesPane disabledSwitchesPane) {
			super();
			this.disabledSwitchesPane = disabledSwitchesPane;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {

			disabledSwitchesPane.applyChanges();
		}

		@Override
		public void hierarchyChanged(final HierarchyEvent e) {

			// Once the pane is removed from its parent, this listener detaches itself before the
			// pane is disposed.
			if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
				if (disabledSwitchesPane.getParent() == null) {
					disabledSwitchesPane.removeHierarchyListener(this);
					disabledSwitchesPane.removeActionListener(this);

					disabledSwitchesPane.dispose();
				}
			}
		}
	}

	/*
	 * Holds a list of vertices.
	 */
	private static class VertexList {

		public final List<Vertex2D> vertices;

		VertexList(final List<Vertex2D> vList) {

			vertices = vList;
		}
	}

	private static class ChartTotalLabeller extends ListSummaryLabeller {

		@Override
		protected String getText(final int numDevices) {

			// Picks the singular or plural pattern first, then fills in the count.
			String s = GUIResources.getPlural("label",numDevices,"{0,number,integer} Chart","{0,number,integer} Charts");
			s = MessageFormat.format(s,Integer.valueOf(numDevices));

			return s;
		}
	}

	private static class SwitchesPaneRefresher implements PropertyChangeListener {

		private final CIMDocPanel pane;

		SwitchesPaneRefresher(final CIMDocPanel dlp) {
			super();
			pane = dlp;
		}

		@Override
    public void propertyChange(final PropertyChangeEvent evt) {

			if (pane.isSwitchesView()) {

				pane.showSwitchesView();
			}
		}
	}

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

			if (responseCode == 200) {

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
			final int p = ((val-minVal)*100)/(maxVal-minVal+1);

			return p;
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

}
