package com.dalteren.intermapper;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericMenuItemFactory;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.FullScreenable;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericMutableComboBoxModel;
import com.dalteren.gui.swing.GenericPopupMenu;
import com.dalteren.gui.swing.GenericUndoManager;
import com.dalteren.gui.swing.PercentComboBox;
import com.dalteren.intermapper.action.SelectedAction;
import com.dalteren.intermapper.chart.ChartManager;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.kali.KaliEventListener;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Iterator;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JToolTip;
import javax.swing.ListModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.undo.UndoableEdit;

public final class CIMDocPanel
extends DeviceListPane
implements ItemListener, KaliEventListener,
		   PropertyChangeListener, ActionListener
{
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
	
	private interface Conditional
	{
		public abstract boolean evaluate();
	}
	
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
}
