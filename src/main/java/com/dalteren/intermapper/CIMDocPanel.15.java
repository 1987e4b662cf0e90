package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.CircularProgressIcon;
import com.dalteren.gui.swing.CircularProgressIndicator;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.StatusOverlay;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Edge2DProxy;
import com.dalteren.intermapper.graph.graph2d.Network;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2DProxy;
import com.dalteren.intermapper.graph.graph2d.layout.GraphLayout;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.DeviceListTable;
import com.dalteren.intermapper.vertexlist.DeviceTreeTableModel;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventUpdater;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.Percent;
import com.dalteren.xml.XMLName;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseWheelEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEdit;

public final class CIMDocPanel extends DeviceListPane 
		implements ItemListener, KaliEventListener, PropertyChangeListener, ActionListener {

	private static class LayoutAnimator implements ActionListener {

		protected final GraphLayout layout;

		protected int timesFired = 0;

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

	private static class LayoutStopper extends AbstractAction {

		private final ActionMap actionMap;
		private final Action oldAction;
		private final LayoutAnimator layoutAnimator;

		/**
		 * Installs itself as the "stop-current-action" and remembers the previous one. done() must
		 * run when layout ends, or this stopper stays bound.
		 */
		LayoutStopper(final LayoutAnimator animator, final ActionMap aMap) {
			super("stop-current-action");

			actionMap = aMap;
			layoutAnimator = animator;
			oldAction = actionMap.get("stop-current-action");
			actionMap.put("stop-current-action", this);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// The stop is handled here first and then passed on to the action this one replaced.
			layoutAnimator.stop();
			done();
			if (oldAction != null) {
				oldAction.actionPerformed(e);
			}
		}

		public void done() {
			actionMap.put("stop-current-action", oldAction);
		}
	}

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

	private static class ZoomListComboBoxModel extends GenericComboBoxModel {

		ZoomListComboBoxModel(final Object[] values) {
			super(values);
		}

		@Override
		public void setSelectedItem(final Object anObject) {
			// The separator can never be selected, and reselecting the current item fires nothing.
			if ( (anObject == SEPARATOR) || ( (selectedItem != null) && selectedItem.equals(anObject))) {
				return;
			}

			// A Percent that is not in the list can still be selected, such as a typed zoom level.
			// The -1, -1 range signals a selection change only.
			if ( !items.contains(anObject) && (anObject instanceof Percent)) {
				selectedItem = anObject;
				fireContentsChanged(this, -1, -1);
			} else {
				super.setSelectedItem(anObject);
			}
		}
	}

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

	}

}
