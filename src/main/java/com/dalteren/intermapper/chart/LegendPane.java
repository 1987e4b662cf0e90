/*
 * Shows one checkbox legend per data set in a DataSetList, laid out in wrapping rows above a strip
 * chart. The pane listens to the list and adds, removes, reorders or rebuilds its legends as the
 * list changes. Each legend writes its checked state to the data set's visibility and follows the
 * data set's name, visibility and color and the chart's color table. A legend can also be dragged
 * to copy its data set ID, and may carry a popup that shows the data source. Checked states are
 * kept in Preferences under each data set's ID, read when a legend is created and in init, and
 * written in save.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.gui.swing.EnablePane;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.ColorListener;
import com.dalteren.util.CGenericResourceBundle;
import com.dalteren.util.ChainedGenericResourceBundle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class LegendPane extends EnablePane
	implements ListDataListener, ActionListener {

	/**
	 * One handler is shared by every legend in the pane. contextID is the map ID given by
	 * LegendPane's constructor, and transferable holds the payload of the drag in progress, or
	 * null between drags.
	 */
	private static class LegendDragHandler
		implements DragGestureListener, DragSourceListener {

		private final Object contextID;
		private Transferable transferable;

		LegendDragHandler(Object context) {
			contextID = context;
		}

		/**
		 * Registers a copy-only gesture recognizer on the legend with this handler as listener. A
		 * RuntimeException is logged, and the legend then cannot be dragged; no error reaches the
		 * caller.
		 */
		public void addDragSource(Legend legend) {
			try {
				DragSource dragSource = DragSource.getDefaultDragSource();
				if (dragSource != null)
					dragSource.createDefaultDragGestureRecognizer(
						legend, DnDConstants.ACTION_COPY, this);
			}
			catch (RuntimeException err) {
				CDebug.warn("LegendPane",
					"Could not initialize Legend drag-and-drop handler.", err);
			}
		}

		// DragGestureListener interfaces ///////////////////////////////////////////////////////////

		public void dragGestureRecognized(DragGestureEvent e) {
			/* Ignore gestures made with the middle or right mouse button. */
			InputEvent inputEvent = e.getTriggerEvent();
			// A drag starts only when there is no trigger event or when neither the middle nor the
			// right button is held, so drags with the left button are the only mouse drags that
			// start.
			if ((inputEvent == null) || ((inputEvent.getModifiersEx()
				& (MouseEvent.BUTTON2_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK)) == 0)) {
				Legend legend = (Legend)e.getComponent();
				Object datasetID = legend.dataSet.getID();
				// A data set whose ID is null cannot be dragged, since there would be nothing to
				// transfer.
				if (datasetID != null) {
					transferable = createTransferable(datasetID);
					try {
						// Passes null for the cursor, the drag image and its offset, so the drag
						// source uses its defaults. AWT throws InvalidDnDOperationException when
						// it cannot start the drag, for example while another drag is still
						// running; it is only logged.
						e.getDragSource().startDrag(
							e, null, null, null, transferable, this);
					}
					catch (InvalidDnDOperationException err) {
						CDebug.printStackTrace(err);
					}
				}
			}
		}

		// DragSourceListener interfaces ////////////////////////////////////////////////////////////

		public void dragDropEnd(DragSourceDropEvent dsde) {
			// Drops the payload reference once the drag ends, whether or not the drop succeeded.
			transferable = null;
		}

		public void dragEnter(DragSourceDragEvent dsde) {
			/* Do not change cursor on Macintosh.
			 */
			if (!CUtils.isMac) {
				DragSourceContext dsc = dsde.getDragSourceContext();
				// The copy-drop cursor shows only while the drop action includes COPY; any other
				// action shows the no-drop cursor.
				if ((dsde.getDropAction() & DnDConstants.ACTION_COPY) != 0)
					dsc.setCursor(DragSource.DefaultCopyDrop);
				else
					dsc.setCursor(DragSource.DefaultCopyNoDrop);
			}
		}
		public void dragOver(DragSourceDragEvent dsde) { }
		public void dropActionChanged(DragSourceDragEvent dsde) { }
		public void dragExit(DragSourceEvent dsde) {

			/* Do not change cursor on Macintosh.
			 */
			if (!CUtils.isMac) {
				DragSourceContext dsc = dsde.getDragSourceContext();
				// Leaving a drop target always falls back to the no-drop cursor.
				dsc.setCursor(DragSource.DefaultCopyNoDrop);
			}

		}

		private Transferable createTransferable(Object id) {
			// The payload is a map holding one null key bound to a one-element list with the ID,
			// tagged with the map's context ID. For ID 42 that is {null: [42]}.
			return new LinkHandler.ChartVariable(
				contextID,
				Collections.singletonMap(null, Collections.singletonList(id))
			);

		}

	}

	// LegendShowDeviceAction ///////////////////////////////////////////////////////////////////////

	private static class LegendShowDeviceAction
		extends AbstractAction {

		/**
		 * The three fields are fixed when the popup is built, so the action always refers to the
		 * data set's target at that time.
		 */
		private final ChartManager chartManager;
		private final Object targetID;
		private final Object graphTargetID;

		LegendShowDeviceAction(Object tgtID, Object graphTgtID, ChartManager chartMgr) {
			super("show-device");
			targetID = tgtID;
			graphTargetID = graphTgtID;
			chartManager = chartMgr;
		}
		public void actionPerformed(ActionEvent e) {
			// Passes both target IDs and a false flag to the chart manager.
			chartManager.showDataSource(targetID, graphTargetID,
				false
				);
		}
	}

	// Legend ///////////////////////////////////////////////////////////////////////////////////////

	private static class Legend
		extends JCheckBox implements PropertyChangeListener, ColorListener {

		/**
		 * Set to null by dispose; ButtonItemListener checks for that before it writes visibility.
		 */
		protected DataSet dataSet;
		private ColorDefinitions colorTable;
		private boolean resizedFont;
		private LegendIcon standardIcon;
		private LegendIcon selectedIcon;

		/**
		 * The initial check state comes from the data set's visibility. Unselected states use a
		 * light gray fill and selected states use the data set's color, both framed in
		 * FRAME_COLOR. The listeners registered here stay in place until dispose is called.
		 */
		Legend(DataSet data, ColorDefinitions colorTable) {
			super(data.getName(), data.isVisible());
			dataSet = data;
			this.colorTable = colorTable;
			setBorder(new EmptyBorder(1, 2, 1, 2));

			Color selectedIconColor = colorTable.getColor(dataSet.getColorName());
			Color frameColor = colorTable.getColor(StripChart.FRAME_COLOR);
			this.standardIcon = new LegendIcon(frameColor, Color.LIGHT_GRAY);
			this.selectedIcon = new LegendIcon(frameColor, selectedIconColor);
			setIcon(standardIcon);
			setDisabledIcon(standardIcon);
			setRolloverIcon(standardIcon);
			setPressedIcon(selectedIcon);
			setSelectedIcon(selectedIcon);
			setDisabledSelectedIcon(selectedIcon);
			setRolloverSelectedIcon(selectedIcon);

			setForeground(colorTable.getColor(StripChart.TEXT_COLOR));
			setBackground(colorTable.getColor(StripChart.EXTERIOR_COLOR));
			setFocusable(false);

			dataSet.addPropertyChangeListener("open", this);
			dataSet.addPropertyChangeListener("name", this);
			dataSet.addPropertyChangeListener("color", this);
			colorTable.trackColor(StripChart.EXTERIOR_COLOR, this);
			colorTable.trackColor(StripChart.TEXT_COLOR, this);
			colorTable.trackColor(StripChart.FRAME_COLOR, this);
			setToolTipText(GUIResources.getText("tooltip", "Click to hide or show"));		
		}

		/**
		 * Detaches every listener the constructor registered. The fields are nulled afterwards, so
		 * a second call does nothing.
		 */
		public void dispose() {
			if (dataSet != null) {
				dataSet.removePropertyChangeListener("open", this);
				dataSet.removePropertyChangeListener("name", this);
				dataSet.removePropertyChangeListener("color", this);
				dataSet = null;
			}
			if (colorTable != null) {
				colorTable.removeColorListener(StripChart.EXTERIOR_COLOR, this);
				colorTable.removeColorListener(StripChart.TEXT_COLOR, this);
				colorTable.removeColorListener(StripChart.FRAME_COLOR, this);
				colorTable = null;
			}
		}

		/**
		 * addNotify runs each time the legend joins a showing hierarchy. resizedFont makes sure
		 * the bold (and, on one platform, 9 point) font is derived only once, not again on each
		 * re-add.
		 */
		public void addNotify() {
			super.addNotify();
			Font f = getFont();
			if (f != null && !resizedFont) {
				f = f.deriveFont(Font.BOLD);
				/* use 9 point type on Mac. */
				if (CUtils.isMac) f = f.deriveFont(9.0f);
				setFont(f);
				resizedFont = true;
			}
		}

		public void setFont(Font f) {
			super.setFont(f);
			// Reads the font back because the value passed in may have been replaced.
			f = getFont(); /* might get a default font if null was passed. */
			// Icons track the font's ascent. An ascent of 11 gives 11×11 squares, and 10 is used
			// when there is no font.
			int iconSize = 10;
			if (f != null)
				iconSize = getFontMetrics(f).getAscent();
			// Swing can call setFont from the JCheckBox constructor before these icon fields are
			// assigned, which is why they are checked for null.
			if (selectedIcon != null) selectedIcon.setIconSize(iconSize);
			if (standardIcon != null) standardIcon.setIconSize(iconSize);
		}

		public void propertyChange(PropertyChangeEvent e) {
			String property = e.getPropertyName();
			// Property names are compared ignoring case. The color case recolors only the selected
			// icon, since the standard icon always fills with light gray.
			if ("open".equalsIgnoreCase(property)) {
				setSelected(dataSet.isVisible());
			}
			else if ("name".equalsIgnoreCase(property)) {
				setText(dataSet.getName());
			}
			else if ("color".equalsIgnoreCase(property)) {
				selectedIcon.setFillColor(colorTable.getColor(dataSet.getColorName()));
			}
		}

		// ColorListener Interfaces /////////////////////////////////

		/**
		 * @param key Key of the changed chart color.
		 * @param newColor New color associated with key
		 */
		public void colorChanged(Object key, Color newColor) {
			System.out.println(key);
			// Routes each tracked color key to the part it affects: background, text, or the frame
			// of both icons.
			if (key.equals(StripChart.EXTERIOR_COLOR))
				setBackground(newColor);
			else if (key.equals(StripChart.TEXT_COLOR))
				setForeground(newColor);
			else if (key.equals(StripChart.FRAME_COLOR)) {
				standardIcon.setFrameColor(newColor);
				selectedIcon.setFrameColor(newColor);
			}
		}

		/**
		 * Replaces the button's item listener so that every change in check state, whether by
		 * click or by setSelected, first sets the data set's visibility and then forwards the
		 * event to registered listeners.
		 */
		@Override
		protected ItemListener createItemListener() {
			return new ButtonItemListener();
		}

		private class ButtonItemListener implements ItemListener {

			public void itemStateChanged(ItemEvent event) {
				if (dataSet != null) {
					dataSet.setVisible(isSelected());
				}
				// Forwards the event; without this call, item listeners added to the legend would
				// never be told.
				fireItemStateChanged(event);
			}
		}

		/**
		 * Draws a square iconSize on a side: the frame color fills the whole square and the fill
		 * color covers the inside, one pixel in from each edge. At size 10 that is a 10×10 frame
		 * around an 8×8 fill.
		 */
		private class LegendIcon implements Icon {

			private int iconSize = 10;
			private Color frameColor = Color.BLACK;
			private Color fillColor = Color.BLUE;

			public LegendIcon(Color frameColor, Color fillColor) {
				super();
				this.frameColor = frameColor;
				this.fillColor = fillColor;
			}

			public void paintIcon(Component c, Graphics g, int x, int y) {
				int width = getIconWidth();
				int height = getIconHeight();
				g.setColor(frameColor);
				g.fillRect(x, y, width, height);
				g.setColor(fillColor);
				g.fillRect(x + 1, y + 1, width - 2, height - 2);
			}

			public int getIconWidth() {
				return iconSize;
			}

			public int getIconHeight() {
				return iconSize;
			}

			/**
			 * Each setter repaints the owning legend, so the change shows without any other call.
			 */
			public void setIconSize(int size) {
				iconSize = size;
				Legend.this.repaint();
			}

			public void setFrameColor(Color frameColor) {
				this.frameColor = frameColor;
				Legend.this.repaint();
			}

			public void setFillColor(Color fillColor) {
				this.fillColor = fillColor;
				Legend.this.repaint();
			}

		}

	}

	private final StripChartWindow chartWin;
	private final LegendDragHandler dragHandler;
	private DataSetList model;
	/**
	 * Shared by every LegendPane: leading alignment, an 8 pixel horizontal gap and no vertical
	 * gap. getPreferredSize uses these gaps only while this layout is installed.
	 */
	private static final FlowLayout defaultLayout = new FlowLayout(FlowLayout.LEADING, 8, 0);

	public LegendPane(StripChartWindow chartWin) {
		super(defaultLayout);
		this.chartWin = chartWin;
		// Drags from this pane are tagged with the map's ID, and the first legends come from the
		// strip chart's current model.
		this.dragHandler = new LegendDragHandler(chartWin.getMap().getID());
		setModel(chartWin.getStripChart().getModel());
	}

	/**
	 * Returns the minimum dimensions needed to layout the legend components
	 * contained in this panel.
	 */
	public Dimension getMinimumSize() {
		// Takes the widest current width and the tallest current height separately, so they may
		// come from different children. It uses current sizes, not preferred ones, so it is 0×0
		// before layout.
		int maxWidth = 0;
		int maxHeight = 0;

		Component[] components = getComponents();
		for (int i = 0; i < components.length; ++i) {
			Component c = components[i];
			if (c.getWidth() > maxWidth) {
				maxWidth = c.getWidth();
			}
			if (c.getHeight() > maxHeight) {
				maxHeight = c.getHeight();
			}
		}
		return new Dimension(maxWidth, maxHeight);
	}

	/**
	 * Returns the preferred dimenensions for this legend. This may not be the
	 * current size.
	 */
	public Dimension getPreferredSize() {
		// Replays the flow layout's row wrapping against the current width. For example, with
		// width 100, no insets, hgap 8 and three children 40 wide and 15 high, the rows are 96
		// then 48 wide, giving 96 by 30.
		int numComponents = getComponentCount();
		Insets insets = getInsets();
		int hgap = 0;
		int vgap = 0;

		if (getLayout() == defaultLayout) {
			hgap = defaultLayout.getHgap();
			vgap = defaultLayout.getVgap();
		}
		final int hpadding = insets.left + insets.right;
		final int availableWidth =  getWidth() - hpadding;

		int maxWidth = 0;
		int totalHeight = 0;

		int rowWidth = 0;
		int rowHeight = 0;
		for (int i = 0; i < numComponents; ++i) {
			Component comp = getComponent(i);
			Dimension compSize = comp.getPreferredSize();
			// The first child always starts the first row, even if it is wider than the space.
			// When the width is still 0, each later child goes on a row of its own.
			if (i != 0 && rowWidth + hgap + compSize.width > availableWidth) {
				// wrap to next row
				totalHeight += rowHeight;
				maxWidth = Math.max(rowWidth, maxWidth);

				rowHeight = vgap + compSize.height;
				rowWidth = hgap + compSize.width;

			}	else {
				rowWidth += (hgap + compSize.width);
				rowHeight = Math.max(rowHeight, vgap + compSize.height);
			}
		}

		maxWidth = Math.max(rowWidth, maxWidth);
		totalHeight += rowHeight;
		maxWidth += hpadding;
		totalHeight += insets.top + insets.bottom;

		return new Dimension(maxWidth, totalHeight);
	}

	/**
	 * Only the listener moves to the new list; existing legends stay in the pane. contentsChanged
	 * removes them before calling this.
	 */
	public void setModel(DataSetList list) {
		if (model != null)
			model.removeListDataListener(this);
		model = list;
		if (model != null) {
			// Registration and the initial scan happen under the model's lock, so together they
			// are one step for any code that also holds getLock().
			synchronized (model.getLock()) {
				model.addListDataListener(this);
				Iterator<DataSet> itr = model.iterator();
				while (itr.hasNext())
					add(createComponent(itr.next()));
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		// An Alt-click on a legend copies that legend's new state to every legend. Each
		// setSelected goes through ButtonItemListener, so the visibility of every data set
		// follows.
		if ((e.getModifiers() & ActionEvent.ALT_MASK) != 0) {
			// Select or deselect everything depending on the current selection
			// setting of the source of the action event.
			Object source = e.getSource();
			if (source instanceof AbstractButton) {
				boolean selected = ((AbstractButton)source).isSelected();
				for (Component comp : getComponents()) {
					if (comp instanceof Legend)
						((AbstractButton)comp).setSelected(selected);
				}
			}
		}
  }

	/**
	 * New legends are always appended at the end, whatever the event's indices. The event must be
	 * a DetailedListEvent.
	 */
	public void intervalAdded(ListDataEvent e) {
		Object[] entries = ((DetailedListEvent)e).getEntries();
		int numEntries = entries.length;
		for (int i = 0; i < numEntries; ++i)
			add(createComponent((DataSet)entries[i]));
	}

	/**
	 * Entries with no matching legend are skipped. Each removed legend is disposed so it stops
	 * listening to its data set and the color table.
	 */
	public void intervalRemoved(ListDataEvent e) {
		Object[] entries = ((DetailedListEvent)e).getEntries();
		int numEntries = entries.length;
		for (int i = 0; i < numEntries; ++i) {
			Legend child = (Legend)find((DataSet)entries[i]);
			if (child != null) {
				remove(child);
				child.dispose();
			}
		}
		revalidate();
		repaint();
	}

	public void contentsChanged(ListDataEvent e) {
		Object[] entries = ((DetailedListEvent)e).getEntries();

		// Null entries mean a full reset: every legend is removed and disposed, then rebuilt from
		// the list that sent the event.
		if (entries == null) {
			Component[] children = getComponents();
			removeAll();
			for (Component legend : children) {
				Legend l = (Legend)legend;
				l.dispose();
			}
			setModel((DataSetList)e.getSource());
		}	else {
			// Check whether each component already exists in the right location,
			// otherwise insert it.
			for (int i = model.getSize() - 1; i >= 0; --i) {
				DataSet data = model.getElementAt(i);
				Component child = find(data);

				if (child == null) {
					child = createComponent(data);
				}

				int numComponents = getComponentCount();
				int index;
				if (i < numComponents) {
					if (child != getComponent(i)) {
						index = i;
					} else {
						index = -1;
					}
				}	else {
					// When the child is already in this pane, the count includes it, and it is
					// taken out before the insert, so the last valid slot is count minus one.
					index = (child.getParent() == this) ? numComponents - 1 : numComponents;
				}


				if (index >= 0)
					add(child, index);
			}
			revalidate();
		}
	}

	// preferences //////////////////////////////////////////////////////////////////////////////////

	public String getKey() {
		// Names the Preferences node for legend states; createComponent builds its path with this
		// key.
		return "legend";
	}

	public boolean init(Preferences prefs) {
		int numComponents = getComponentCount();
		for (int i = 0; i < numComponents; ++i) {
			Component comp = getComponent(i);
			if (comp instanceof Legend) {
				Legend legend = (Legend)comp;
				// Keys are String.valueOf of the data set ID, and a missing key means visible.
				// Both the checkbox and the data set are set, so they agree even if the item event
				// does not fire.
				boolean visible = prefs.getBoolean(String.valueOf(legend.dataSet.getID()), true);
				legend.setSelected(visible);
				legend.dataSet.setVisible(visible);

			}
		}
		// Always reports success.
		return true;
	}

	public void save(Preferences prefs) {
		// Clear previously stored states
		try {
			// Clearing first keeps states of data sets that are no longer shown from staying in
			// the node. If clearing fails, the error is logged and current states are still
			// written.
			prefs.clear();
		}
		catch (BackingStoreException bse) {
			CDebug.warn("LegendPane",
				"Could not clear old selected state of Chart legends: " + bse);
		}
		int numComponents = getComponentCount();
		for (int i = 0; i < numComponents; ++i) {
			Component comp = getComponent(i);
			if (comp instanceof Legend) {
				Legend legend = (Legend)comp;
				prefs.putBoolean(String.valueOf(legend.dataSet.getID()), legend.isSelected());
			}
		}
	}

	// component helpers ////////////////////////////////////////////////////////////////////////////

	protected Component createComponent(DataSet entry) {
		// The legend's color table comes from the strip chart.
		Legend legend = new Legend(entry, chartWin.getStripChart().getColorTable());
		try {
			// Restores the state saved under /com/dalteren/remote/<window key>/legend. On any
			// failure the legend keeps the data set's own visibility.
			Preferences prefs = Preferences.userRoot().node("/com/dalteren/remote/"
				+ chartWin.getKey() + "/" + getKey());
			boolean visible = prefs.getBoolean(String.valueOf(entry.getID()), true);
			legend.setSelected(visible);
			entry.setVisible(visible);
		}
		catch (Throwable t) {
			CDebug.warn("LegendPane",
				"Could not init selected state of Chart legends: " + t);
		}
		legend.addActionListener(this);
		ChartManager chartManager = chartWin.getMap().getChartManager();
		// The popup exists only when the map has an enabled chart manager and the chart entry has
		// information for this data set's ID.
		if (chartManager != null && chartManager.isEnabled()) {
			ChartDataSet datasetInfo = chartWin.getChartListEntry().getDataSet(entry.getID());
			if (datasetInfo != null) {
				JPopupMenu legendMenu = new JPopupMenu();
				JMenuItem menuitem = legendMenu.add(new LegendShowDeviceAction(
					datasetInfo.getTarget(), datasetInfo.getGraphTarget(), chartManager));
				CGenericResourceBundle mResources = ChainedGenericResourceBundle.getChainedBundle(
					"com/dalteren/resource/chartmenu", "com/dalteren/resource/menu_default");
				// The title comes from a chained bundle, chart menu resources first and then the
				// default menu resources.
				menuitem.setText(mResources.getString("menuitem/showdevice.title"));
				legend.setComponentPopupMenu(legendMenu);
			}

		}
		dragHandler.addDragSource(legend);
		// The pane takes the newest legend's background, which is the chart's exterior color.
		setBackground(legend.getBackground());
		return legend;
	}

	/**
	 * Linear scan by ID equality. It expects every child to be a Legend and the entry's ID to be
	 * non-null, and returns null when no legend matches.
	 */
	protected Component find(DataSet entry) {
		Object ID = entry.getID();
		Component[] entries = getComponents();
		int numEntries = entries.length;
		for (int i = 0; i < numEntries; ++i) {
			Legend legend = (Legend)entries[i];
			if (ID.equals(legend.dataSet.getID()))
				return legend;
		}
		return null;
	}

}
