/*
 * Represents one map of a server's map list as a node in the map tree and table, tracking the
 * window that shows the map and the auto-discovery progress of detection maps. Property changes
 * from the MapListEntry reach propertyChange, which rebuilds the path, reacts to list push/pop,
 * opens the map or refreshes the status icon. open and openMap find or build the CIMDocFrame on
 * the event thread, and setMapWindow moves this node's window and component listeners onto it.
 * Those events, together with the progress model's change events, end the opening state. For
 * detection maps, status messages from the connection drive AutoDiscoverStatusPane, which fills
 * its progress bar and switches the map status through setDetectionStatus. The saved status in
 * statusBeforeAutoDiscover is restored when discovery ends.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.vertexlist.DeviceListToolBar;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Listens to its own map window's component and window events, and to the connection's progress
 * model while the map is opening.
 */
final class MapNode extends MapFolderNode
					implements ComponentListener, WindowListener, ChangeListener {

	/**
	 * Implemented by hosts that show the status pane outside the table; getPreferredSize then
	 * takes its width from here instead of from the parent.
	 */
	public static interface DetectionStatusBarContainer {
		public int getAvailableWidthForStatusBar(AutoDiscoverStatusPane source);
	}
	
	/**
	 * Progress bar used as a table cell renderer; it suppresses layout and repaint requests.
	 */
	private static class ProgressBarRenderer extends JProgressBar {
		
		ProgressBarRenderer(BoundedRangeModel model) {
			super(model);
		}
		
		@Override
		public void invalidate() {
		}

		@Override
		public void validate() {
		}

		@Override
		public void revalidate() {
		}
		
		@Override
		public void repaint(long tm, int x, int y, int width, int height) {
		}

		@Override
		public void repaint(Rectangle r) {
		}

		@Override
		public void repaint() {
		}
		
		/**
		 * Only "string" property changes are passed on; every other object-valued change,
		 * including value updates from the model, is dropped.
		 */
		@Override
		protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
			if ("string".equalsIgnoreCase(propertyName)) {
				super.firePropertyChange(propertyName, oldValue, newValue);
			}
		}
		
		@Override
		public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
		}
	}
	
	
	/**
	 * Added by setMapWindow when the window is not yet displayable; on the first open it refreshes
	 * the status icon and removes itself, so it runs once per window.
	 */
	private final class OpenListener extends WindowAdapter {
		@Override
		public final void windowOpened(WindowEvent event) {
			Window window = event.getWindow();
			updateMapStatusIcon();
			if (window != null) {
				window.removeWindowListener(this);
			}
		}
	}
	
	
	/**
	 * The 0..100 range matches the percent values that the status pane and setInitialPercent
	 * write.
	 */
	private static BoundedRangeModel createProgressModel() {
		BoundedRangeModel progModel = new DefaultBoundedRangeModel();
		progModel.setMaximum(100);
		progModel.setMinimum(0);
		return progModel;
	}
	
	
	/**
	 * Indicates auto-discovery is running on this map
	 */
	public final class AutoDiscoverStatusPane extends JPanel 
					implements IMConnection.DetectionMapStatusListener, ActionListener, KaliEventResponder {
		
		private static final int PROGRESSBAR_MIN_WIDTH = 12;
		private static final int PROGRESSBAR_MIN_HEIGHT = 15;

		private final Icon cancelIcon = IconFactory.getCancelIcon();
		private final JButton cancelButton = new JButton(cancelIcon);
		private final JLabel label;
		private final BoundedRangeModel model;
		private final JProgressBar progBar;
		
		private boolean receivingMessages = false;
		private DetectionStatusBarContainer statusContainer = null;

		private String statusStr;
		/**
		 * Four numbers parsed from each status message after the first comma. counts[1] is treated
		 * as the number of subnets still pending, since the current subnet index is
		 * maxof_maxSubnets minus it. counts[0], counts[2] and counts[3] sum to the running total,
		 * and a falling counts[2] drives progress within a subnet.
		 */
		private final int[] counts = new int[4];
		/**
		 * Share of the full 100 percent given to each subnet, indexed by subnetIndex; the shares
		 * of earlier subnets are summed into accuPercent.
		 */
		private short[] subnetPercents = null;
		/**
		 * Largest total seen for each subnet; used as the denominator of the in-subnet fraction.
		 */
		private int[] subnetMaxs = null;
		private int subnetIndex = -1;
		/**
		 * Percent already earned by finished subnets, or the start value handed over through
		 * setInitialPercent.
		 */
		private short accuPercent = 0;
		private int maxof_maxSubnets = 0;
		private boolean isCancelled = false;
		private boolean seenDone = false;
		/**
		 * Set by setInitialPercent so that resets and the next subnet change add to the
		 * transferred percent instead of zeroing it; cleared on that subnet change.
		 */
		private boolean transferredFromExtern = false;
		/**
		 * Width from the last setBounds that placed the cancel button; onClickedPanel hit-tests
		 * against it.
		 */
		private int lastSavedWidth = 0;
		
		/**
		 * First positive preferred width reported by the layout, or 300; caps the width derived
		 * from the parent.
		 */
		private int initialPreferredWidth = 0;
		private final int ABSOLUTE_MIN_WIDTH;
		/**
		 * Computed once in the constructor as the width of LONGEST_STATUS_STR plus 3 pixels, and
		 * stays 0 when the pane has no label.
		 */
		private int LABEL_TEXT_WIDHT = 0;
		private static final int TOOLBAR_LEFT_WIDTH = 124;
		
		private static final int LABEL_RIGHT_GAP = 4;
		
		private static final String INITIAL_STATUS_STR = "Auto-Discovering...";
		private static final String LONGEST_STATUS_STR = "Discovering routers (10/10)... ";
		
		/**
		 * A null layout is used because setBounds positions every child by hand. The pane starts
		 * hidden. ABSOLUTE_MIN_WIDTH is 12 for the bar, plus the icon width, plus 4 and
		 * LABEL_RIGHT_GAP; a 16-pixel icon gives 12+16+4+4 = 36.
		 */
		private AutoDiscoverStatusPane(boolean withLabel) {
			label = (withLabel ? new JLabel(INITIAL_STATUS_STR) : null);
			model = createProgressModel();
			progBar = new JProgressBar();
			progBar.setModel(model);
			setLayout(null);
			if (label != null) {
				label.setHorizontalAlignment(SwingConstants.RIGHT);
				if (LABEL_TEXT_WIDHT == 0) {
					LABEL_TEXT_WIDHT = 3 + GraphicsUtilities.getTextWidth(LONGEST_STATUS_STR, label.getFont());
				}
				add(label);
			}
			add(progBar);
			add(cancelButton);
			progBar.setValue(0);
			resetLocalVariables();
			setVisible(false);
			cancelButton.addActionListener(this);
			setFocusable(true);
			cancelButton.setFocusable(true);
			ABSOLUTE_MIN_WIDTH = PROGRESSBAR_MIN_WIDTH + cancelIcon.getIconWidth() + 4 + LABEL_RIGHT_GAP;
			cancelButton.setToolTipText(GUIResources.getText("tooltip", "Click to cancel Auto-Discovery"));
		}
		
		/**
		 * The arrays are zeroed in place rather than dropped, so their sizes carry over to the
		 * next run; accuPercent survives when a percent was transferred in.
		 */
		private void resetLocalVariables() {
			Arrays.fill(counts, 0);
			statusStr = INITIAL_STATUS_STR;

			if (subnetMaxs != null) {
				Arrays.fill(subnetMaxs, 0);
			}
			if (subnetPercents != null) {
				Arrays.fill(subnetPercents, (short) 0);
			}

			subnetIndex = -1;
			maxof_maxSubnets = 0;

			if (!transferredFromExtern) {
				accuPercent = 0;
			}
		}
			
		private void setStatusBarContainer(DetectionStatusBarContainer c) {
			if (c != null) {
				statusContainer = c;
			}
		}
			
		private boolean isReceivingMessages() {
			return (isVisible() && receivingMessages);
		}
		
		/**
		 * Sends the cancel edit with this pane as the response handler, so handleKaliResponse sees
		 * the reply. It then ends the run locally at once, without waiting for that reply.
		 */
		private void doCancel() {
			final IMConnection conn = getConnection2();
			if (conn != null) {
				conn.sendEdit(new CIMDocPanel.CancelDiscoveryEdit(MapNode.this.getMapID()), this);
				conn.onAutoDiscoveryCancelled();
			}
			isCancelled = true;
			onEndAutoDiscovery();
		}
		
		/**
		 * The hit area is the icon-wide strip at the right edge of the last laid-out width; with
		 * width 200 and a 16-pixel icon, x from 184 to 200 cancels.
		 */
		private boolean onClickedPanel(int x) {
			if (receivingMessages && x >= (lastSavedWidth - cancelIcon.getIconWidth()) && x <= lastSavedWidth) {
				doCancel();
				return true;
			}
			return false;
		}
		
		@Override
		public final void actionPerformed(ActionEvent e) {
			if (e.getSource() == cancelButton) {
				doCancel();
			}
		}
		
		/**
		 * Visibility follows the receiving state, so isReceivingMessages needs both.
		 */
		private void setReceivingMessages(boolean b) {
			receivingMessages = b;
			setVisible(b);
		}
		
		/**
		 * Hides the pane, restores the map status saved before discovery, and clears the counters.
		 */
		private void onEndAutoDiscovery() {
			setReceivingMessages(false);
			setDetectionStatus(false);
			resetLocalVariables();
		}
		
		@Override
		public final boolean isAutoDiscoveryCompleted() {
			return (isCancelled || seenDone || !receivingMessages);
		}
		
		/**
		 * Marks the run done, hides the pane, restores the map status and asks the Chooser to
		 * refresh the detection map of the given server.
		 */
		@Override
		public final void setAutoDiscoveryDone(String server) {
			seenDone = true;
			setReceivingMessages(false);
			setDetectionStatus(false);
			final Chooser chooser = Chooser.getInstanceBlocking();
			chooser.refreshDetectionMap(server);
		}
		
		@Override
		public final void onStartReceiveMessages() {
			setReceivingMessages(true);
		}
		
		@Override
		public final void onStopReceiveMessages() {
			setReceivingMessages(false);
		}
		
		/**
		 * Clamps to 0..100; for example 130 becomes 100 and -5 becomes 0.
		 */
		private void setInitialPercent(short p) {
			if (p < 0) {
				p = 0;
			}
			if (p > 100) {
				p = 100;
			}
			accuPercent = p;
			transferredFromExtern = true;
			progBar.setValue(accuPercent);
		}
		
		
		/**
		 * Divides by the range plus one, so with the 0..100 model a value of 50 gives 5000/101 =
		 * 49 and a value of 100 gives 99.
		 */
		@Override
		public final int getProgressPercent() {
			int maxVal = progBar.getModel().getMaximum();
			int minVal = progBar.getModel().getMinimum();
			int val = progBar.getModel().getValue();
			return ((val - minVal) * 100) / (maxVal - minVal + 1);
		}
		
		/**
		 * Expects messages of the form "description,c0,c1,c2,c3", optionally prefixed by text up
		 * to a first colon, which is dropped.
		 */
		@Override
		public final void onAutoDiscoveryStatusUpdate(String status) {
			int k = status.indexOf(':');
			if (k >= 0) {
				status = status.substring(k + 1);
			}

			// A hidden pane that was not cancelled, or a "started" message, begins a new run. It
			// clears the cancel and done flags and reattaches the own progress model before the
			// counters are reset.
			if ((!isVisible() && !isCancelled) || status.startsWith("started")) {
				setReceivingMessages(true);
				setDetectionStatus(true);
				isCancelled = seenDone = false;
				
				if (model != progBar.getModel()) {
					progBar.setModel(model);
				}
				
				resetLocalVariables();
			}
			
			// After a cancel, further updates only hide the pane if it is still shown.
			if (isCancelled) {
				if (isVisible()) {
					onEndAutoDiscovery();
				}
				return;
			}
			// Messages whose counts are all zero, empty messages, and messages without a comma
			// carry no progress and are ignored.
			if (status.isEmpty() || status.contains("0,0,0,0")) {
				return;
			}

			k = status.indexOf(',');
			if (k < 0) {
				return;
			}
			
			// text before the first comma is the status description, the rest are the counts
			String localStatus = status.substring(0, k);
			
			// The label changes only when the description differs. The text from "..." on is cut
			// and a "(n/max)... " suffix is added. At subnetIndex 1 with max 3, "Discovering
			// routers..." becomes "Discovering routers (2/3)... ". No label is set before the
			// first subnet index is known.
			if (!localStatus.startsWith(statusStr)) {
				int index = localStatus.indexOf("...");
				if (index > 0) {
					localStatus = localStatus.substring(0, index);
				}
				if (subnetIndex >= 0 && !localStatus.isEmpty() && label != null && !label.getText().startsWith(localStatus)) {
					statusStr = localStatus;
					if (maxof_maxSubnets < (subnetIndex + 1)) {
						maxof_maxSubnets = (subnetIndex + 1);
					}
					localStatus = localStatus + " ("+ (subnetIndex + 1) + "/" + maxof_maxSubnets + ")... ";
					label.setText(localStatus);
				}
			}
			
			status= status.substring(k + 1);

			// Fills counts from the comma-separated numbers after the description.
			StringUtils.strToInt32s(counts, status, ',');
			
			// Shares are recomputed at the start of a run or when more subnets appear than the
			// array holds. For counts[1] = 3, each gets 100/3 = 33 and the remainder of 1 goes to
			// the first, giving 34, 33, 33. The arrays get size max(3, 4) = 4.
			if (subnetIndex < 0 || subnetPercents == null || subnetPercents.length < counts[1]) {
				// Scenario 1: a new auto-discovery started, or
				// Scenario 2: subnetPercents[] needs to get increased
				final int minArraySize = Math.max(counts[1], 4);
				final int subPercent = (counts[1] > 0 ? (100 / counts[1]) : 100);
				
				if (subnetPercents == null || subnetPercents.length < counts[1]) {
					// subnetPercents[] & subnetMaxs[] need to get created
					subnetPercents = new short[minArraySize];
					subnetMaxs = new int[minArraySize];
				}
				
				final int limit = Math.min(subnetPercents.length, counts[1]);
				
				Arrays.fill(subnetPercents, 0, limit, (short) subPercent);
				Arrays.fill(subnetMaxs, 0, limit, 0);

				if (counts[1] > 0) {
					short remain = (short) (100 % counts[1]);
					for (k = 0; (k < subnetPercents.length && k < remain); k++) {
						subnetPercents[k]++;
					}
				}
				// With counts[1] = 0 nothing is filled, so the first subnet gets the whole 100.
				if (subnetPercents[0] == 0) {
					// For simplification, subnetPercents[0] is never be 0
					subnetPercents[0] = (short) subPercent;
				}

				// Forces the subnet-change branch below to rebuild accuPercent.
				subnetIndex = -1;
			}

			if (maxof_maxSubnets < counts[1]) {
				maxof_maxSubnets = counts[1];
			}
			
			final int currentTotal = (counts[0] + counts[2] + counts[3]);
			
			// On a new subnet, accuPercent becomes the sum of the shares of all earlier subnets,
			// added to a transferred start value if there is one. With max 3 and counts[1] = 2 the
			// index is 1 and accuPercent is 34. The new subnet's denominator starts at the current
			// total.
			if (subnetIndex != (maxof_maxSubnets - counts[1])) {
				subnetIndex = (maxof_maxSubnets - counts[1]);
				if (!transferredFromExtern) {
					accuPercent = 0;
				}
				transferredFromExtern = false;
				for (k=0; (k < subnetIndex && k < subnetPercents.length); k++) {
					accuPercent += subnetPercents[k];
				}
				
				subnetMaxs[subnetIndex] = currentTotal;
			} else if (subnetIndex >= 0 && subnetMaxs[subnetIndex] < counts[2]) {
				subnetMaxs[subnetIndex] = counts[2];
			}
			
			// The progress is accuPercent plus (max - counts[2]) * share / max. For index 1, max
			// 40, counts[2] = 10 and share 33, that is 30*33/40 = 24, plus 34 = 58, capped at 100.
			if (currentTotal > 0) {
				final int delta = (subnetMaxs[subnetIndex] - counts[2]);
				int localPercent = ((delta * subnetPercents[subnetIndex]) / subnetMaxs[subnetIndex]);
				localPercent += accuPercent;
				if (localPercent > 100) {
					localPercent = 100;
				}
				progBar.setValue(localPercent);
			}
		}
		
		@Override
		public final boolean isListenerVisible() {
			return super.isVisible();
		}
		
		
		/**
		 * The label's width counts only while the label is shown; setBounds hides it when space is
		 * short.
		 */
		private int calcMinWidth() {
			int width = ABSOLUTE_MIN_WIDTH;
			if (label != null && label.isVisible()) {
				width += LABEL_TEXT_WIDHT;
			}
			return width;
		}
		
		@Override
		public final Dimension getMinimumSize() {
			final Dimension dmMin = super.getMinimumSize();
			dmMin.width = calcMinWidth();
			dmMin.height = Math.max(cancelIcon.getIconHeight(), dmMin.height);
			return dmMin;
		}
		
		/**
		 * With a label, the width comes from the status container or from the parent's width minus
		 * TOOLBAR_LEFT_WIDTH, capped at the initial width. A 500-pixel parent with initial width
		 * 300 gives min(300, 376) = 300. A parent under 124 pixels gives 0, which is raised to
		 * calcMinWidth.
		 */
		@Override
		public final Dimension getPreferredSize() {
			final Dimension dmPerf = super.getPreferredSize();
			if (initialPreferredWidth == 0 && dmPerf.width > 0) {
				initialPreferredWidth = dmPerf.width;
			}
			if (initialPreferredWidth == 0) {
				initialPreferredWidth = 300;
			}
			
			if (label != null) {
				int availableWidth = 0;
				if (statusContainer != null) {
					availableWidth = statusContainer.getAvailableWidthForStatusBar(this);
				} else {
					final Component parent = getParent();
					if (parent != null) {
						final int parentWidth = parent.getWidth();
						if (parentWidth >= TOOLBAR_LEFT_WIDTH) {
							availableWidth = Math.min(initialPreferredWidth, (parentWidth - TOOLBAR_LEFT_WIDTH));
						}
					}
				}
				dmPerf.width = availableWidth;
				
				final int minWidth = calcMinWidth();
				if (dmPerf.width < minWidth) {
					// never go below the minimum width
					dmPerf.width = minWidth;
				}
				
			}

			return dmPerf;
		}

		
		/**
		 * Children follow the pane's visibility. The parent's relayout is queued on the event
		 * thread rather than done inline.
		 */
		@Override
		public final void setVisible(boolean b) {
			super.setVisible(b);
			if (label != null) {
				label.setVisible(b);
			}
			progBar.setVisible(b);
			cancelButton.setVisible(b);

			final Component parent = getParent();
			if (parent != null) {
				SwingUtilities.invokeLater(() -> {
					parent.revalidate();
					parent.repaint();
				});
			}
		}
		
		/**
		 * There are three width bands. At least ABSOLUTE_MIN_WIDTH places the bar, the button and
		 * the label if it fits: with width 200 and a 16-pixel icon the button sits at x 180, and
		 * if 180 - LABEL_TEXT_WIDHT - 4 is below 12 the label is hidden and the bar spans 176. A
		 * narrower width shows only the button. Below icon width + 2 nothing is moved and
		 * lastSavedWidth keeps its old value.
		 */
		@Override
		public final void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, y, width, height);
			
			if (width >= ABSOLUTE_MIN_WIDTH) {
				int cancelBtnX = width - (cancelIcon.getIconWidth() + 4);
				int localY = (height - cancelIcon.getIconHeight()) / 2;
				lastSavedWidth = width;
				cancelButton.setBounds(cancelBtnX, localY, cancelIcon.getIconWidth() + 2, cancelIcon.getIconHeight());
				localY = (height - PROGRESSBAR_MIN_HEIGHT) / 2;
				
				int progBarX = 0;
				int progWidth = cancelBtnX - LABEL_TEXT_WIDHT - LABEL_RIGHT_GAP;
				if (progWidth < PROGRESSBAR_MIN_WIDTH && label != null) {
					progWidth = cancelBtnX - LABEL_RIGHT_GAP;
					label.setVisible(false);
				} else if (label != null) {
					label.setVisible(true);
					progBarX = LABEL_TEXT_WIDHT;
				}
				
				if (!progBar.isVisible()) {
					progBar.setVisible(true);
				}
				progBar.setBounds(progBarX, localY, progWidth, PROGRESSBAR_MIN_HEIGHT);
				
				if (label != null && label.isVisible()) {
					// The label is at least 16 pixels tall and is centred vertically.
					int labelHeight = Math.max(cancelIcon.getIconHeight() + 1, 16);
					localY = (height - labelHeight) / 2;
					label.setBounds(0, localY, (LABEL_TEXT_WIDHT - LABEL_RIGHT_GAP), labelHeight);
				}
			} else if (width >= cancelIcon.getIconWidth() + 2) {
				int cancelBtnX = width - (cancelIcon.getIconWidth() + 4);
				int localY = (height - PROGRESSBAR_MIN_HEIGHT) / 2;
				
				if (progBar.isVisible()) {
					progBar.setVisible(false);
				}
				if (label != null && label.isVisible()) {
					label.setVisible(false);
				}
				
				lastSavedWidth = width;
				cancelButton.setBounds(cancelBtnX, localY, cancelIcon.getIconWidth() + 2, cancelIcon.getIconHeight());
			}
		}
		
		
		/**
		 * A reply that is not OK leaves the run going and the pane shown.
		 */
		@Override
		public final void handleKaliResponse(KaliResponse response) {
			if (response.isOk()) {
				// Response="OK" means the Auto-Discover is cancelled successfully
				isCancelled = true;
				onEndAutoDiscovery();
			}
		}
	}
	
	
	/**
	 * ICON is the status icon for UNKNOWN; MAP_ICON is its grey-filtered image, returned by
	 * getDefaultIcon.
	 */
	private static final ImageIcon ICON = ((ImageIcon) DeviceListToolBar.getStatusIcon(Vertex2D.UNKNOWN, true));
	private static final ImageIcon MAP_ICON = new ImageIcon(GrayFilter.createDisabledImage(ICON.getImage()));
	
	
	protected final MapListEntry mapInfo;
	/**
	 * The window showing this map; change it through setMapWindow so that listeners move with it.
	 */
	private Window mapWin;
	/**
	 * Table-cell progress renderer: built from the connection's progress monitor while opening, or
	 * created up front for detection maps.
	 */
	private JProgressBar progress;
	private final AutoDiscoverStatusPane detectionStatusPane;
	/**
	 * False in console mode or once the pane has been handed to an external container; then the
	 * pane is never used as a table cell.
	 */
	private boolean statusPaneInCell = true;
	/**
	 * Map status to restore after auto-discovery; set to -1 after onClickedDetectionStatusPane has
	 * restored it once.
	 */
	private int statusBeforeAutoDiscover = Vertex2D.UP;
	

	/**
	 * Registers the inherited property-change delegate on the entry and links the entry back to
	 * this node. Entries with at most one list are subscribed to status updates. Detection maps
	 * get their own progress renderer and status pane. The pane has a label only in console mode,
	 * and is registered with the connection only outside console mode.
	 */
	MapNode(AbstractIMNode node, MapListEntry info) {
		super(node, createPath(info.getPath(), info.getName()));
		mapInfo = info;
		mapInfo.addPropertyChangeListener(propertyChangeDelegate);
		mapInfo.setMapNode(this);
		
		if (mapInfo.getKaliListSize() <= 1) {
			final IMConnection conn = getConnection();
			if (conn != null) {
				addMapEntryAsListener(conn, mapInfo);
			}
		}
		
		if (mapInfo.isDetectionMap()) {
			final boolean isConsole = AppInfo.isConsole();
			final BoundedRangeModel progModel = createProgressModel();
			progress = new ProgressBarRenderer(progModel);
			detectionStatusPane = new AutoDiscoverStatusPane(isConsole);
			final IMConnection conn = getConnection();
			if (conn != null && !isConsole) {
				conn.setDetectionListenerInMapList(detectionStatusPane);
			}
		} else {
			detectionStatusPane = null;
		}
		statusPaneInCell = !AppInfo.isConsole();
	}
	
	
	/**
	 * Use only for detection maps: the pane exists only for them. Afterwards the pane is no longer
	 * drawn in table cells.
	 */
	public final AutoDiscoverStatusPane getStatusPaneForExtern(DetectionStatusBarContainer c) {
		statusPaneInCell = false;
		detectionStatusPane.setStatusBarContainer(c);
		return detectionStatusPane;
	}
	
	
	@Override
	public final boolean isDetectionMap() {
		return mapInfo.isDetectionMap();
	}
	
	
	/**
	 * For detection maps, false restores the saved status and true saves the current status and
	 * switches to AUTODISCOVERING, unless the map is already in that status. For other maps it
	 * only records the current status when that is not AUTODISCOVERING.
	 */
	private void setDetectionStatus(boolean receivingMessages) {
		if (mapInfo.isDetectionMap()) {
			if (!receivingMessages) {
				mapInfo.setStatus(statusBeforeAutoDiscover);
			} else if (mapInfo.getStatus() != Vertex2D.AUTODISCOVERING) {
				statusBeforeAutoDiscover = mapInfo.getStatus();
				mapInfo.setStatus(Vertex2D.AUTODISCOVERING);
			}
		} else {
			final int status = mapInfo.getStatus();
			if (status != Vertex2D.AUTODISCOVERING) {
				statusBeforeAutoDiscover = status;
			}
		}
	}
	
	
	/**
	 * If this map is a detection map and it is in discovery mode, then this
	 * method tries to process mouse click action on its detection status pane.
	 * 
	 * @param x position of mouse click event
	 * @return true, if we have done cancel on Auto-Discovery; othterwise false.
	 */
	public boolean onClickedDetectionStatusPane(int x) {
		// When the pane is shown but the map no longer reports discovery, a click restores the
		// saved status once and marks it -1 so later clicks skip this.
		if (mapInfo.isDetectionMap() && detectionStatusPane != null && detectionStatusPane.isVisible()) {
			if (getStatus() == Vertex2D.AUTODISCOVERING) {
				return detectionStatusPane.onClickedPanel(x);
			} else if (statusBeforeAutoDiscover >= 0) {
				setDetectionStatus(false);
				statusBeforeAutoDiscover = -1;
			}
		}
		return false;
	}
	
	@Override
	public final void dispose() {
		setMapWindow(null);
		super.dispose();
		setParent(null);
	}


	protected final MapListEntry getListEntry() {
		return mapInfo;
	}

	
	private boolean isEqual(ListEntry entry) {
		// there must be a top level entry for this node (this map) to exist
		//   always return false if the entry is null
		return (mapInfo == entry || (mapInfo != null && mapInfo.equals(entry)));
	}
	
	
	@Override
	protected final void setConnection(IMConnection con) {
		// After the connection is set, the property-change delegate is removed from the user
		// stack's listeners.
		super.setConnection(con);
		final UserStack users = getUsers();
		if (users != null) {
			users.removePropertyChangeListener(propertyChangeDelegate);
		}
	}
	
	@Override
	protected final void setOpening(boolean b) {
		// Acts only on a real change. When opening ends on a non-detection map, the renderer is
		// dropped, so the next opening builds one from the connection's monitor.
		if (super.isOpening() != b) {
			super.setOpening(b);
			if (!b && !isDetectionMap()) {
				progress = null;
			}
		}
	}


	/**
	 * A non-null id decides alone; the name is compared without case only when no id is given.
	 * Without a match, the children are searched through the folder implementation.
	 */
	public AbstractIMNode findMap(String name, Object id) {
		AbstractIMNode map = null;
		if (id != null) {
			if (id.equals(getMapID())) {
				map = this;
			}
		} else if (name != null && name.equalsIgnoreCase(getMapName())) {
			map = this;
		}
		if (map == null) {
			map = super.findMap(name, id);
		}
		return map;
	}


	public final AbstractIMNode findDetectionMap() {
		return (isDetectionMap() ? this : null);
	}
	
	
	/**
	 * Outside macOS, frames get status icons from the entry's status and ack state. The graph name
	 * is then refreshed without firing a node event.
	 */
	private void updateMapStatusIcon() {
		if (!CUtils.isMac && mapWin instanceof Frame) {
			int status = mapInfo.getStatus();
			boolean ack = mapInfo.isAcked();
			((Frame) mapWin).setIconImages(DeviceListToolBar.getStatusIcons(status, ack));
		}
		
		infoChanged(false, false);
	}


	/**
	 * Finds the graph from the current window unless changeWindow is set, otherwise from the
	 * connection's open resource, adopting it as the window if none is tracked. With changeWindow
	 * the window is looked up again, from the connection or from the graph's ancestor window. The
	 * graph is renamed to the map name, and nodeChanged fires only on request.
	 */
	private void infoChanged(boolean changeWindow, boolean fireEvent) {
		Map graph;
		if (changeWindow == false && getMapWindow() != null) {
			CIMDocFrame mapWindow = getMapWindow();
			graph = mapWindow.getMap();
		} else if (connection != null) {
			Object resource = connection.getOpenResource(getMapID());
			if (resource instanceof CIMDocFrame) {
				if (getMapWindow() == null) {
					setMapWindow((Window) resource);
				}
				graph = ((CIMDocFrame) resource).getMap();
			} else {
				graph = null;
			}
		} else {
			graph = null;
		}
			
		if (graph != null) {
			if (changeWindow) {
				Window win = null;
				if (connection != null) {
					Object resource = connection.getOpenResource(getMapID());
					if (resource instanceof Window) {
						win = (Window) resource;
					}
				} else {
					win = SwingUtilities.windowForComponent(graph);
				}
				setMapWindow(win);
			}
			graph.setName(getMapName());
		}

		if (fireEvent) {
			nodeChanged();
		}
	}


	/**
	 * Moves the window and component listeners from the old window to the new one; the same window
	 * again changes nothing. Clearing the window fires a node change and ends opening. A window
	 * not yet displayable gets an OpenListener; otherwise its icon is updated now.
	 */
	private void setMapWindow(Window f) {
		final Window oldWin = mapWin;
		mapWin = f;
		if (mapWin == null) { 
			if (oldWin != null) {
				oldWin.removeWindowListener(this);
				oldWin.removeComponentListener(this);
				nodeChanged();
			}
			if (isOpening()) {
				setOpening(false);
			}
		} else if (!mapWin.equals(oldWin)) {
			if (oldWin != null) {
				oldWin.removeWindowListener(this);
				oldWin.removeComponentListener(this);
			}
			mapWin.addWindowListener(this);
			mapWin.addComponentListener(this);
			
			if (!mapWin.isDisplayable()) {
				mapWin.addWindowListener(new OpenListener());
			} else if (mapInfo != null) {
				updateMapStatusIcon();
			}
		}
	}
	
	
	public final Object getMapID() {
		return mapInfo.getID();
	}
	
	
	public final String getMapName() {
		return mapInfo.getName();
	}

	
	public boolean isEditable() {
		return mapInfo.isEditable();
	}
	
	
	public int getDeviceCount() {
		return mapInfo.getDeviceCount();
	}
	
	
	public int getLinkCount() {
		return mapInfo.getLinkCount();
	}
	
	
	public int getOkayCount() {
		return mapInfo.getOkayCount();
	}
	
	
	public int getDownCount() {
		return mapInfo.getDownCount();
	}
	
	
	public int getCriticalCount() {
		return mapInfo.getCriticalCount();
	}
	
	
	public int getAlarmCount() {
		return mapInfo.getAlarmCount();
	}
	
	
	public int getWarningCount() {
		return mapInfo.getWarningCount();
	}
	
	
	public int getUnknownCount() {
		return mapInfo.getUnknownCount();
	}
	
	
	public int getAckCount() {
		return mapInfo.getAckCount();
	}
	
	
	public int getLinkOkayCount() {
		return mapInfo.getLinkOkayCount();
	}
	
	
	public int getLinkDownCount() {
		return mapInfo.getLinkDownCount();
	}
	
	
	public int getLinkCriticalCount() {
		return mapInfo.getLinkCriticalCount();
	}
	
	
	public int getLinkAlarmCount() {
		return mapInfo.getLinkAlarmCount();
	}
	
	
	public int getLinkWarningCount() {
		return mapInfo.getLinkWarningCount();
	}
	
	
	public int getLinkAckCount() {
		return mapInfo.getLinkAckCount();
	}

	
	public String getName() {
		return getMapName();
	}


	public CIMDocFrame getMapWindow() {
		return (CIMDocFrame) mapWin;
	}


	/**
	 * More than one list in the entry counts as authenticated.
	 */
	public boolean isAuthenticated() {
		return mapInfo.getKaliListSize() > 1;
	}
	
	
	/**
	 * The node counts as visible when getUser resolves a user.
	 */
	public boolean isVisible() {
		return getUser() != null;
	}


	/**
	 * True while opening is flagged and the map is not yet open. As a side effect, non-detection
	 * maps record their current status each time this is called during opening.
	 */
	public boolean isOpening() {
		boolean b = (super.isOpening() && !isOpen());
		if (b ) {
			if (!mapInfo.isDetectionMap()) {
				statusBeforeAutoDiscover = mapInfo.getStatus();
			}
		}
		
		return b;
	}

	
	/**
	 * Requires the window to be shown and its map enabled; the cast assumes a CIMDocFrame.
	 */
	private boolean isMapEnabled() {
    	boolean enabled = (mapWin != null && mapWin.isVisible());
		if (enabled) {
			final Map map = ((CIMDocFrame) mapWin).getMap();
			enabled = (map != null && map.isEnabled());
		}
		return enabled;
	}

	
	public boolean isOpen() {
		return (super.isOpen() && isMapEnabled());
	}


	@Override
	protected Object openImpl(boolean recurse) throws IOException {
		return openMap();
	}

	
    /**
     * An already enabled map on a connected node is reopened directly. Otherwise, unless an
     * opening is under way, opening is flagged, openImpl runs, and the flag stays on only while
     * the returned window is not yet enabled. During an opening, null is returned.
     */
    public Object open(boolean recurse) throws IOException {
    	Object obj = null;
    	
    	if (isConnected() && getMapName() != null && isMapEnabled()) {
			obj = openMap();
		} else if (isOpening() == false) {
			setOpening(true);
		    try {
		    	obj = openImpl(recurse);
		    } finally {
		    	setOpening(obj == mapWin && mapWin != null && !isMapEnabled());
		    }
    	}
    	
    	return obj;
    }


	/**
	 * Uses connection directly, so it must be set. A disabled window is forgotten first. Then the
	 * connection's open resource is adopted, or a new CIMDocFrame is built and packed on the event
	 * thread, or the existing window is reopened. The node is refreshed and an event is fired.
	 */
	private synchronized CIMDocFrame openMap() {
		String mapName = getMapName();
		if (mapName != null) {
			Object mapID = getMapID();
			if (!isMapEnabled()) {
					// keep mapWin in sync
				mapWin = null;
			}

			if (mapWin == null) {
				Object resource = connection.getOpenResource(mapID);
				if (resource instanceof Window) {
					setMapWindow((Window) resource);
				}
			}

			if (mapWin == null) {
				onEventThread(() -> {
					CIMDocFrame win = new CIMDocFrame(connection, mapName, mapID, isDetectionMap());
					win.pack();
					setMapWindow(win);
				});
			} else {
				final CIMDocFrame win = (CIMDocFrame) mapWin;
				onEventThread(() -> win.open(mapName, mapID));
			}
			infoChanged(false, true);
		}
		return (CIMDocFrame) mapWin;
	}


	/**
	 * The map window is built and opened on the event thread: another thread waits there, and
	 * what the job throws is thrown on to the caller.
	 */
	private static void onEventThread(Runnable job) {
		if (SwingUtilities.isEventDispatchThread()) {
			job.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(job);
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				if (t instanceof RuntimeException) {
					throw (RuntimeException) t;
				}
				if (t instanceof Error) {
					throw (Error) t;
				}
				throw new IllegalStateException(t);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
	

	/**
	 * If the connection already shows an enabled, visible frame for this map, the frame is
	 * assigned to mapWin directly rather than through setMapWindow. Otherwise the map is opened
	 * through the Chooser.
	 */
	void openIfOpenMap() {
		if (checkForOpenMap()) {
			boolean openmap = true;
			if (mapInfo.getKaliListSize() == 1 && !isMapEnabled()) {
				final IMConnection conn = getConnection();
				if (conn != null) {
					final Object win = conn.getOpenResource(getMapID());
					if (win instanceof CIMDocFrame) {
						if (((CIMDocFrame) win).isVisible() && (((CIMDocFrame) win).getMap()).isEnabled()) {
							mapWin = (Window) win;
							openmap = false;
						}
					}
				}
			}
			if (openmap) {
				externalOpen();
			}
		}
	}
		
	
	/**
	 * True only for a single-list entry not enabled here when the connection holds an open
	 * resource for its id.
	 */
	boolean checkForOpenMap() {
		boolean openmap = false;
		if (mapInfo.getKaliListSize() == 1 && !isMapEnabled()) {
			IMConnection conn = getConnection();
			if (conn != null) {
				openmap = (conn.getOpenResource(getMapID()) != null);
			}
		}
		
		return openmap;
	}
	
	
	private void externalOpen() {
		Chooser.openMap(connection.getHost(), connection.getPort(), getMapName(), getMapID(), null, null);
	}
	

    /**
     * Uses the same three fields as equals, so equal nodes hash alike.
     */
    public int hashCode() {
    	return mapInfo.hashCode() ^ serverURL.hashCode() ^ serverID.hashCode();
    }
    
	public boolean equals(Object o) {
		// Requires the exact same class, so subclasses never equal this node.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		final MapNode entry = (MapNode) o;
		return (serverURL.equals(entry.serverURL) && serverID.equals(entry.serverID) &&
							   isEqual(entry.mapInfo));
	}


	/**
	 * Discovery takes priority: first the pane's own receiving state, then any child in discovery.
	 * Otherwise the value farther from -0.75 wins, and the node's own status wins a tie. Child 2
	 * against own 1 compares 2.75 with 1.75 and returns 2; -1 gives 0.25 and loses to 0 at 0.75.
	 */
	public final int getStatus() {
		if (mapInfo != null && mapInfo.isDetectionMap() && detectionStatusPane != null && detectionStatusPane.isReceivingMessages()) {
			// This is detection map and it is still receiving status messages,
			// so this map is running discovery mode
			return Vertex2D.AUTODISCOVERING;
		}
		
		final int childStatus = super.getStatus();
		if (childStatus == Vertex2D.AUTODISCOVERING) {
			// One of this map's children is in discovery mode, so report
			// discovery mode for this map as well.
			return Vertex2D.AUTODISCOVERING;
		}
		
		final int status = mapInfo.getStatusWithAck();
		if (Math.abs(childStatus + 0.75F) > Math.abs(status + 0.75F)) {
			return childStatus;
		}
		return status;
	}
	
	
	public String toString() {
		String mapName = getName();
		return (mapName == null ? "" : mapName);
	}

	/**
	 * While opening, the user column shows a progress bar wired to the connection's monitor, with
	 * this node listening for changes. Its background follows the selection, and the foreground is
	 * swapped if it would match the background. A detection map that is receiving messages shows
	 * the pane there instead. Every other cell falls back to the inherited renderer.
	 */
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
		Component c = null;
		
		if (isOpening()) {
						
			col = table.convertColumnIndexToModel(col);
			if (col == MapTableModel.USER_COL) {
				BoundedRangeModel model = (connection != null ? connection.getProgressMonitor(getMapID()) : null);
				
				if (progress == null && connection != null) {
					if (model != null) {
						model.addChangeListener(this);
						progress = new ProgressBarRenderer(model);
						c = progress;
					}
				} else if (progress != null) {
					c = progress;
				}

				if (c != null) {
					final Color bg;
					if (isSelected) {
						bg = table.getSelectionBackground();
					} else {
						bg = table.getBackground();
					}
					
					if (bg.equals(c.getForeground())) {
						c.setForeground(c.getBackground());
					}
					c.setBackground(bg);
				}
			}
		} else if (statusPaneInCell && isDetectionMap() && detectionStatusPane != null && detectionStatusPane.isReceivingMessages()) {
			col = table.convertColumnIndexToModel(col);
			
			if (col == MapTableModel.USER_COL) {
				c = detectionStatusPane;
				detectionStatusPane.requestFocusInWindow();
			}
		}
		
		if (c == null) {
			c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		}
		return c;
	}

	
	/**
	 * Returns the getter for the given count column.
	 */
	private Supplier<Integer> fieldGetter(int index) {
		switch(index) {
			case MapTableModel.DEVICE_COL: return this::getDeviceCount;
			case MapTableModel.OKAY_COL: return this::getOkayCount;
			case MapTableModel.DOWN_COL: return this::getDownCount;
			case MapTableModel.CRIT_COL: return this::getCriticalCount;
			case MapTableModel.ALARM_COL: return this::getAlarmCount;
			case MapTableModel.WARN_COL: return this::getWarningCount;
			case MapTableModel.UNKNOWN_COL: return this::getUnknownCount;
			case MapTableModel.ACK_COL: return this::getAckCount;
			case MapTableModel.LINK_COL: return this::getLinkCount;
			case MapTableModel.LINK_OKAY_COL: return this::getLinkOkayCount;
			case MapTableModel.LINK_DOWN_COL: return this::getLinkDownCount;
			case MapTableModel.LINK_CRIT_COL: return this::getLinkCriticalCount;
			case MapTableModel.LINK_ALARM_COL: return this::getLinkAlarmCount;
			case MapTableModel.LINK_WARN_COL: return this::getLinkWarningCount;
			case MapTableModel.LINK_ACK_COL: return this::getLinkAckCount;
			// Only count columns are valid; any other index throws.
			default: throw new ArrayIndexOutOfBoundsException("Column #" + index + " is not a count column");
		}
	}
	
	
	private Object columnValue(int v) {
		// Negative counts are shown as "?".
		return (v >= 0 ? Integer.valueOf(v) : "?");
	}
	
	
	/**
	 * Non-leaf map nodes get a bold name. A FontUIResource is replaced by a plain Font so that
	 * look-and-feel updates do not reset it. Count columns are taken as the contiguous range from
	 * DEVICE_COL to LINK_ACK_COL.
	 */
	public Object getTableCellRendererValue(Component renderer, JTable table, boolean isSelected, int column) {
		final int col = table.convertColumnIndexToModel(column);
		Object value = super.getTableCellRendererValue(renderer, table, isSelected, column);
		
		if (!isLeaf() && col == MapTableModel.MAP_COL) {
			Font f = renderer.getFont();
			// use Font.BOLD here, otherwise make sure the size is > 1
			final int style = Font.BOLD;
			if (style != f.getStyle()) {
				f = f.deriveFont(style);
				if (f instanceof FontUIResource) {
					f = new Font(f.getAttributes());
				}
				renderer.setFont(f);
			}
			
		} else if ((MapTableModel.DEVICE_COL <= col) && (col <= MapTableModel.LINK_ACK_COL)) { 
			final Supplier<Integer> getter = fieldGetter(col);
			value = columnValue(getter.get());
		}
		
		return value;
	}
	

	protected final Icon getDefaultIcon() {
		return MAP_ICON;
	}
	
	
	protected final int getColor() {
		// Open maps report a fixed colour value; the others use the inherited colour.
		return (isOpen() ? 50331648 : super.getColor());
	}
	
	
	/**
	 * When the path really changes on a node with children, the children move to the folder for
	 * the old path and this node is cleared.
	 */
	private void setPath(String newPath) {
		String oldPath = getPath();
		path = newPath;
		if (oldPath != null && newPath != null && !oldPath.equals(newPath) && isLeaf() == false) {
			MapFolderNode folder = getMapFolderNode(oldPath, true);
			moveChildren(this, folder);
			clear();
		}
	}

	
	/**
	 * A separator is added only when the path does not already end in one. "a/b" with "m" gives
	 * "a/b/m", "a/" gives "a/m", and a null path gives "/m".
	 */
	static protected String createPath(String path, String name) {
		final char separator = '/';
		if (path == null) {
			path = "";
		}
	
		int pathLen = path.length();	
		StringBuilder buf = new StringBuilder(pathLen + 1 + name.length());
		buf.append(path);
		if (pathLen == 0 || path.charAt(pathLen - 1) != separator) {
			buf.append(separator);
		}
		buf.append(name);
	
		return (new String(buf));
	}
	

	public final void componentResized(ComponentEvent e) {
	}
	

	public final void componentMoved(ComponentEvent e) {
	}
	

	/**
	 * The window becoming shown ends the opening state.
	 */
	public final void componentShown(ComponentEvent e) {
		setOpening(false);
	}
	
	
	public final void componentHidden(ComponentEvent e) {
	}
	
	
	/**
	 * Resolves a connection lazily, by server id first and then by creating one from serverURL,
	 * and installs it through setConnection.
	 */
	private IMConnection getConnection2() {
		if (connection == null && serverID != null) {
			IMConnection conn = IMConnectionFactory.getConnection(serverID);
			if (conn == null && serverURL != null) {
				conn = IMConnectionFactory.createConnection(serverURL);
			}
			if (conn != null) {
				setConnection(conn);
			}
		}
		return connection;
	}
	
	
	/**
	 * On closing, the detection listener is taken back from the open window together with its last
	 * percent. If discovery is still running and not complete, the pane resumes from that percent.
	 * Otherwise the pane stops and the saved status is restored, defaulting to UP when none
	 * greater than 0 was saved.
	 */
	private void showADStatusPaneAtWindowClose() {
		if (isDetectionMap()) {
			if (detectionStatusPane != null) {
				boolean runningAndNotDone = false;
				final IMConnection conn = getConnection();
				if (conn != null) {
					short lastPercent = conn.removeDetectionListenerInOpenWin(null);
					if (conn.isAutoDiscoveryRunning() && !conn.isAutoDiscoveryCompleted()) {
						detectionStatusPane.onStartReceiveMessages();
						detectionStatusPane.setInitialPercent(lastPercent);
						runningAndNotDone = true;
					}
				}
				
				if (!runningAndNotDone) {
					detectionStatusPane.onStopReceiveMessages();
					if (getStatus() == Vertex2D.AUTODISCOVERING) {
						if (statusBeforeAutoDiscover <= 0) {
							statusBeforeAutoDiscover = Vertex2D.UP;
						}
						setDetectionStatus(false);
					}
				}

			} else if (statusBeforeAutoDiscover > 0) {
				// no status pane: revert the map's status to its value before auto-discovery
				mapInfo.setStatus(statusBeforeAutoDiscover);
			}
		}
	}
	

	public final void windowOpened(WindowEvent e) {
		setOpening(false);
	}


	public final void windowClosing(WindowEvent e) {
		showADStatusPaneAtWindowClose();
		nodeChanged();
	}


	/**
	 * The tracked window is fully released; any other window only loses this node's listeners.
	 */
	public final void windowClosed(WindowEvent e) {
		final Window win = e.getWindow();
		if (mapWin == win) {
			setMapWindow(null);
		} else {
			win.removeWindowListener(this);
			win.removeComponentListener(this);
		}
	}


	public final void windowIconified(WindowEvent e) {
	}


	public final void windowDeiconified(WindowEvent e) {
	}
	
	
	public final void windowActivated(WindowEvent e) {
	}
	
	
	public final void windowDeactivated(WindowEvent e) {
	}


	/**
	 * Re-runs itself on the event thread. At full progress, opening stays flagged only while a
	 * window exists but is not yet visible.
	 */
	public final void stateChanged(ChangeEvent e) {
		if (SwingUtilities.isEventDispatchThread()) {
			nodeChanged();
			BoundedRangeModel model = (BoundedRangeModel) e.getSource();
			if (model.getValue() >= model.getMaximum()) {
				setOpening(isOpening() && mapWin != null && !mapWin.isVisible());
			}
		} else {
			SwingUtilities.invokeLater(() -> stateChanged(e));
		}
	}
	
	
	/**
	 * One list gives level 0; the level is capped at SUPER_USER.
	 */
	public int getUserLevel() {
		int usrLevel = mapInfo.getKaliListSize() - 1;
		if (usrLevel > UserStack.SUPER_USER) {
			usrLevel = UserStack.SUPER_USER;
		}
		return usrLevel;
	}
	
	
	/**
	 * When the map's level is below the user stack's level, users are searched from the highest
	 * level down for one whose open map list is among the entry's lists. Otherwise the user at the
	 * map's own level is taken.
	 */
	public User getUser() {
		User topUser = null;
		UserStack users = getUsers();
		if (users != null && users.isUser()) {
		    int numUsers = getUserLevel();
			int maxUserLevel = users.getUserLevel();
		    if (numUsers < maxUserLevel) {
				List<KaliList<?>> parentMapLists = mapInfo.getKaliLists();
				for (int i=maxUserLevel; topUser == null && i >= 0; i--) {
					User usr = users.getUser(i);
					if (usr != null && usr.mapListOpen()) {
						MapList maplist = usr.getMapList();
						if (maplist != null && parentMapLists != null && parentMapLists.contains(maplist)) {
							topUser = usr;
						}
					}
				}
			} else {
				topUser = getUser(numUsers);
			}
		}
		
		return topUser;
	}
	
	
	/**
	 * Null arguments fall back to this node's connection, resolved lazily if needed, and to its
	 * own entry. The subscription is for status updates keyed by the map id.
	 */
	public final void addMapEntryAsListener(IMConnection c, MapListEntry m) {
		final IMConnection conn = (c != null ? c : (connection != null ? connection : getConnection2()));
		final MapListEntry map = (m != null ? m : mapInfo);
		if (map != null && conn != null) {
	    	conn.addKaliUpdateListener(getMapID(), null, map, MapList.STATUS_UPDATES);
		}
	}
	
	
	public final void removeMapEntryAsListener(MapListEntry m) {
		final IMConnection conn = (connection != null ? connection : getConnection2());
		final MapListEntry map = (m != null ? m : mapInfo);
		if (map != null && conn != null) {
			conn.removeKaliUpdateListener(getMapID(), null, map, MapList.STATUS_UPDATES);
		}
	}


	/**
	 * Changes from the entry are dispatched by property name. A name or id change rebuilds the
	 * path, reinserts the node at its index and refreshes the window. "open" acts only when true.
	 * "poplist" removes and disposes the node once the entry has left the list. Status or ack
	 * changes unsubscribe at NONE and update the icon on the event thread. Changes from other
	 * sources go to the folder implementation, and a server name change retitles the window.
	 */
	public void propertyChange(PropertyChangeEvent e) {
	    if (e.getSource() == mapInfo) {
			String property = e.getPropertyName();
		    if ("name".equalsIgnoreCase(property) || "id".equalsIgnoreCase(property)) {
				setPath(createPath(mapInfo.getPath(), mapInfo.getName()));
				TreeNode parent = getParent();
				if (parent instanceof MutableTreeNode) {
					// name changed & path stays the same --> need to resort
					int index = parent.getIndex(this);
					((MutableTreeNode) parent).insert(this, index);
				}
				infoChanged(true, true);
			} else if ("open".equalsIgnoreCase(property)) {
		    	boolean open = ((Boolean) e.getNewValue()).booleanValue();
				if (open) {
					externalOpen();
				}
			} else if ("pushlist".equalsIgnoreCase(property)) {
				// check for an open map window
		    	openIfOpenMap();
				nodeChanged(this);
			} else if ("poplist".equalsIgnoreCase(property)) {
				if (!mapInfo.inList()) {
					if (!isLeaf()) {
				        removeFromParent();
				    }
					dispose();
				}
				nodeChanged(this);
			} else if ("status".equalsIgnoreCase(property) || "ack".equalsIgnoreCase(property)) {
				if ( mapInfo.getStatus()==Vertex2D.NONE ){ 
					removeMapEntryAsListener(mapInfo);
				}
				statusChanged();
				SwingUtilities.invokeLater(() -> updateMapStatusIcon());
			} else if ("status_counts".equalsIgnoreCase(property)) {
				nodeChanged(this);
			} else if ("path".equalsIgnoreCase(property)) {
				setPath(createPath(mapInfo.getPath(), mapInfo.getName()));
			}
	    } else {
	    	super.propertyChange(e);
			if (e.getSource() == serverURL && "name".equals(e.getPropertyName()) && mapWin instanceof CIMDocFrame) {
				final CIMDocFrame docFrame = (CIMDocFrame) mapWin;
				final Map map = docFrame.getMap();
				if (map != null) {
			    	docFrame.setTitle(CIMDocFrame.getTitle(map));
				}
			}
	    }
	}

}
