/*
 * Shows one chart of a map in a modeless window, keeps it in step with the server, and lets the
 * user change its time scale, legend, options and data sets. setOpen, called from show and
 * dispose, registers the chart, its data model and an inner update listener with the map's server
 * connection under the chart ID. Server updates can then close the window, move the end time, hide
 * or show a vertical axis, or move the legend. updateChart turns the horizontal scroll position
 * into a time range and requests data only when that range leaves the last request, the interval
 * changes or a refresh is forced. Listeners on the chart, the chart entry and the map track
 * loading, title, visibility and enablement, while the combo box, popup menu, double-click, drag
 * and drop, and preferences all lead into the same axis and chart manager calls.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.MouseActionEvent;
import com.dalteren.gui.VerticalFlowLayout;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.CircularProgressIndicator;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericPopupMenu;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.IconButtonComboBox;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.MenuButton;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.ResizeTrackable;
import com.dalteren.gui.swing.ResizeTracker;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.PrintComponentAction;
import com.dalteren.intermapper.EditableMap;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.EditMapAction;
import com.dalteren.intermapper.chart.action.ChartEditAction;
import com.dalteren.intermapper.chart.action.DeleteChartAction;
import com.dalteren.intermapper.chart.action.ExportChartPNGAction;
import com.dalteren.intermapper.chart.action.LegendPositionAction;
import com.dalteren.intermapper.chart.action.LogChartAction;
import com.dalteren.intermapper.chart.action.PrintChartFullPageAction;
import com.dalteren.intermapper.graph.graph2d.ColorListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventUpdater;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.print.DefaultPrintPageSetup;
import com.dalteren.print.PrintPageSetup;
import com.dalteren.util.LocalizableString;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public final class StripChartWindow extends JDialog implements AdjustmentListener, ColorListener,
		PrefsSavable, ResizeTrackable {

	private static final boolean DEBUG = false;

	/**
	 * The update types that UpdateListener handles; setOpen registers and removes exactly this
	 * array under the chart's ID, beside the chart's and model's own arrays.
	 */
	private static final int[] KALI_UPDATES = {
		KaliUpdate.CLOSE_CHART,
		KaliUpdate.NEW_DATA,
		KaliUpdate.CHART_LEGEND_CHANGE,
		KaliUpdate.CHART_VAXIS_HIDE,
		KaliUpdate.CHART_VAXIS_SHOW};

	/**
	 * Items of the time combo box. Each LocalizableString pairs an unlocalized value, which is
	 * what the axis receives and preferences store, with its display text. The minute and hour
	 * values follow the pattern setTimeInterval(int) builds, so a stored "30" resolves to the "30
	 * Minutes" item; separators group minutes, hours and calendar periods.
	 */
	public static final Object[] TIME_INTERVALS = {
		new LocalizableString("1 Minute", GUIResources.getPlural("label", 1,
				"{0,number,integer} Minute", "{0,number,integer} Minutes", true)),
		new LocalizableString("5 Minutes", GUIResources.getPlural("label", 5,
				"{0,number,integer} Minute", "{0,number,integer} Minutes", true)),
		new LocalizableString("10 Minutes", GUIResources.getPlural("label", 10,
				"{0,number,integer} Minute", "{0,number,integer} Minutes", true)),
		new LocalizableString("30 Minutes", GUIResources.getPlural("label", 30,
				"{0,number,integer} Minute", "{0,number,integer} Minutes", true)),
		GenericComboBoxModel.SEPARATOR,
		new LocalizableString("1 Hour", GUIResources.getPlural("label", 1,
				"{0,number,integer} Hour", "{0,number,integer} Hours", true)),
		new LocalizableString("2 Hours", GUIResources.getPlural("label", 2,
				"{0,number,integer} Hour", "{0,number,integer} Hours", true)),
		new LocalizableString("6 Hours", GUIResources.getPlural("label", 6,
				"{0,number,integer} Hour", "{0,number,integer} Hours", true)),
		new LocalizableString("12 Hours", GUIResources.getPlural("label", 12,
				"{0,number,integer} Hour", "{0,number,integer} Hours", true)),
		new LocalizableString("24 Hours", GUIResources.getPlural("label", 24,
				"{0,number,integer} Hour", "{0,number,integer} Hours", true)),
		GenericComboBoxModel.SEPARATOR,
		new LocalizableString("Daily", GUIResources.getText("label", "Daily")),
		new LocalizableString("Weekly", GUIResources.getText("label", "Weekly")),
		new LocalizableString("Monthly", GUIResources.getText("label", "Monthly")),
		new LocalizableString("Yearly", GUIResources.getText("label", "Yearly"))};

	private static final Icon TIME_ICON = CUtils.getImageIcon(
		"/com/dalteren/resource/time.gif");

	protected final Map map;
	protected final ChartListEntry chartEntry;
	protected final StripChart chart;
	protected final StripChartPane chartPane;
	protected final LegendPane legendPane;
	/**
	 * intervals is the model behind timeChoice, so selecting an item in the model updates the
	 * combo box too.
	 */
	protected final MenuButton options = new MenuButton();
	protected final ComboBoxModel intervals = new GenericComboBoxModel(TIME_INTERVALS);
	protected final IconButtonComboBox timeChoice = new IconButtonComboBox(TIME_ICON,
		intervals);

	private PropertyChangeListener propertyListener;
	private final KaliEventListener kaliListener;
	/**
	 * Time range and interval of the last data request, in the units updateChart computes; a later
	 * call fetches again only when the needed range falls outside this range or the interval
	 * differs.
	 */
	private long visibleStart, visibleEnd, lastInterval;
	/**
	 * Color-table key of the current background, kept so setBackground(String) can stop tracking
	 * the old key before tracking a new one.
	 */
	private String background;
	/**
	 * Created on the first "loading" change and reused after that.
	 */
	private Timer progressDelay;

	public StripChartWindow(final Window w, final Map map,
			final ChartListEntry chartInfo, final StripChart chart) {
		// The title starts as the chart entry's name; later renames arrive through the entry's
		// "name" property.
		super(w, chartInfo.getName(), Dialog.ModalityType.MODELESS);
		this.map = map;
		this.chartEntry = chartInfo;
		this.chart = chart;
		chartPane = new StripChartPane(chart);
		legendPane = new LegendPane(this);
		// rt is set by a field initializer, which Java runs before this constructor body, so it is
		// already non-null here.
		rt.attach(this);

		if (CUtils.isMac) {
			getRootPane().putClientProperty("Window.style", "small"); //$NON-NLS-1$ //$NON-NLS-2$
			getRootPane().putClientProperty("apple.awt.smallTitleBar", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The title-bar close button does nothing by itself; the window is hidden through the
		// entry's "open" property or disposed, as the CLOSE_CHART update does.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		JPanel contentPane = new CGenericPanel(new BorderLayout(0, 0));
		if (!GUIResources.ignoreComponentOrientation()) {
			contentPane.applyComponentOrientation(
				ComponentOrientation.getOrientation(Locale.getDefault()));
		}
		contentPane.setOpaque(true);
		setContentPane(contentPane);

		chartPane.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 4));

		JPanel controls = new UnprintableJPanel(new GridLayout(1, 2));
		// The control strip is sized to a scroll bar's thickness; when the look and feel has no
		// "ScrollBar.width" (0), the preferred height of a new horizontal scroll bar is used
		// instead.
		int scrollbarHeight = UIManager.getInt("ScrollBar.width"); //$NON-NLS-1$
		if (scrollbarHeight == 0) {
			scrollbarHeight = new JScrollBar(JScrollBar.HORIZONTAL).getPreferredSize().height;
		}
		options.setIcon(IconFactory.getActionIcon(scrollbarHeight));
		options.putClientProperty("JButton.buttonType", //$NON-NLS-1$
			"segmentedGradient"); //$NON-NLS-1$
		options.putClientProperty("JButton.segmentPosition", //$NON-NLS-1$
			"middle"); //$NON-NLS-1$
		options.setFocusable(false);
		controls.add(options);

		timeChoice.setUseSeparator(true);
		timeChoice.putClientProperty("JComboBox.isPopDown", Boolean.TRUE); //$NON-NLS-1$
		timeChoice.putClientProperty("JComboBox.isSquare", Boolean.TRUE); //$NON-NLS-1$
		JButton timeButton = timeChoice.getButtonRenderer();
		timeButton.putClientProperty("JButton.buttonType", //$NON-NLS-1$
			"segmentedGradient"); //$NON-NLS-1$
		timeButton.putClientProperty("JButton.segmentPosition", //$NON-NLS-1$
			"middle"); //$NON-NLS-1$
		timeButton.setMargin(new Insets(2, 2, 2, 2));
		controls.add(timeChoice);
		options.setMargin(GraphicsUtilities.EMPTY_INSETS);
		options.setMinimumSize(options.getPreferredSize());
		// Minimum size of the strip is the options width plus the combo width, with the larger of
		// the two heights, plus border insets; a 20x15 button and a 60x18 combo give 80x18 before
		// insets.
		Dimension size = options.getMinimumSize();
		Dimension timeMin = timeChoice.getMinimumSize();
		size.width += timeMin.width;
		if (size.height < timeMin.height) {
			size.height = timeMin.height;
		}
		if (CUtils.isMac) {
			controls.setBorder(BorderFactory.createMatteBorder(1, 0, 0, -1, Color.gray));
		}
		Insets borderInsets = controls.getInsets();
		if (borderInsets != null) {
			size.width += borderInsets.left + borderInsets.right;
			size.height += borderInsets.top + borderInsets.bottom;
		}
		controls.setMinimumSize(size);
		chartPane.setCorner(ScrollPaneConstants.LOWER_LEFT_CORNER, controls);

		contentPane.add(chartPane, BorderLayout.CENTER);

		legendPane.setOpaque(true);
		final int legendInsetTop = 5;
		final int legendInsetLeft = 19;
		final int legendInsetBottom = 1;
		final int legendInsetRight = 0;
		legendPane.setBorder(new EmptyBorder(legendInsetTop, legendInsetLeft, legendInsetBottom,
			legendInsetRight));
		// Adds the legend at the north or south, or hides it, according to the position stored in
		// the chart.
		setLegendPosition(chart.getLegendPosition());

		// On Mac systems other than the isMac_10_7 case, a resizable window gets a right inset on
		// the horizontal axis, 4 pixels less than a vertical scroll bar's width, recomputed
		// whenever the vertical scroll bar policy changes.
		if (CUtils.isMac && !CUtils.isMac_10_7 && isResizable()) {
			int rightInset = UIManager.getInt("ScrollBar.width"); //$NON-NLS-1$
			if (rightInset == 0) {
				rightInset = new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width;
			}
			chartPane.addPropertyChangeListener("verticalScrollBarPolicy", //$NON-NLS-1$
				new MacGrowboxAccounter(rightInset - 4));
		}

		pack();
		// The background follows the chart color table's entry under the string form of
		// EXTERIOR_COLOR, through setBackground(String).
		setBackground(StripChart.EXTERIOR_COLOR.toString());

		kaliListener = new UpdateListener();
		// One PropertyListener serves every property below; it dispatches on the property name.
		propertyListener = new PropertyListener();
		chart.addPropertyChangeListener("refresh", propertyListener); //$NON-NLS-1$
		chart.addPropertyChangeListener("loading", propertyListener); //$NON-NLS-1$
		chartEntry.addPropertyChangeListener("open", propertyListener); //$NON-NLS-1$
		chartEntry.addPropertyChangeListener("name", propertyListener); //$NON-NLS-1$
		map.addPropertyChangeListener("editor", propertyListener); //$NON-NLS-1$
		map.addPropertyChangeListener("editable", propertyListener); //$NON-NLS-1$
		map.addPropertyChangeListener("enabled", propertyListener); //$NON-NLS-1$

		JScrollBar scrollBar = chart.getHorizontalAxis();
		scrollBar.addAdjustmentListener(this);
		// The listener is already attached, so this fires adjustmentValueChanged, but updateChart
		// returns at once while the window is not visible. The view starts at the far end, since
		// setValue clamps to the maximum minus the visible amount.
		scrollBar.setValue(scrollBar.getMaximum());

		// Dropping chart variables onto the chart adds their data sets to this chart; see
		// DropListener.
		new DropTarget(chart, DnDConstants.ACTION_LINK,
				new DropListener(this));

		// Actions that the chart menu resource refers to by key; ChartMouseListener rebuilds the
		// popup from this map on every popup trigger.
		final ChartOptionsAction chartOptionsAction = new ChartOptionsAction();
		ActionMap actions = new ActionMap();
		actions.put("edit-chart", new EditMapAction(map)); //$NON-NLS-1$
		actions.put("chart-options", chartOptionsAction); //$NON-NLS-1$
		actions.put("delete-chart", new DeleteChartAction(this)); //$NON-NLS-1$
		actions.put("chart-log", new LogChartAction(this)); //$NON-NLS-1$
		actions.put("legend-position-action", new LegendPositionAction(this)); //$NON-NLS-1$
		actions.put("export-chart-png", new ExportChartPNGAction(this)); //$NON-NLS-1$
		PrintPageSetup pps = DefaultPrintPageSetup.getDefaultPrintPageSetup();
		final String title = getTitle();
		actions.put(
			"print-chart", //$NON-NLS-1$
			new PrintComponentAction(contentPane, title, pps));
		actions.put(
			"print-chart-single-page", //$NON-NLS-1$
			new PrintChartFullPageAction(contentPane, title, pps));

		timeChoice.setOpaque(true);

		// The same name selects the menu in the resource, for both the options button and the
		// mouse listener.
		String optionsMenuName = "options"; //$NON-NLS-1$
		final String menuResource = "com/dalteren/resource/chartmenu"; //$NON-NLS-1$
		MenuBuilder menubar = new MenuBuilder(actions, optionsMenuName, menuResource);
		GenericPopupMenu popup = new GenericPopupMenu();
		popup.setDisposeOnRemoval(false);
		options.setPopupMenu(popup);
		options.setMenuFactory(menubar, optionsMenuName);

		MouseListener popupHandler = new ChartMouseListener(menubar, optionsMenuName,
			popup, chartOptionsAction);
		chartPane.addMouseListener(popupHandler);
		chart.addMouseListener(popupHandler);

		timeChoice.addActionListener(new TimeIntervalActionListener());

		// Options needs an enabled and editable map; setEnabled and the "editable" listener apply
		// the same rule later.
		options.setEnabled(map.isEnabled() && map.isEditable());

		JRootPane rootPanel = getRootPane();
		InputMap inputMap = rootPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = rootPanel.getActionMap();
		Action action;
		Object cmd;
		// The debug and bug report actions are each bound to three keystrokes, active whenever
		// this window has focus.
		action = CGenericFrame.TOGGLE_DEBUG_WINDOW;
		cmd = action.getValue(Action.NAME);
		inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_1, cmd);
		inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_2, cmd);
		inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_3, cmd);
		actionMap.put(cmd, action);
		action = CGenericFrame.SUBMIT_BUG_ACTION;
		cmd = action.getValue(Action.NAME);
		inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_1, cmd);
		inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_2, cmd);
		inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_3, cmd);
		actionMap.put(cmd, action);
		// Tab runs the map's "edit-map" action when the map has one;
		// setFocusTraversalKeysEnabled(false) below lets Tab reach this binding instead of moving
		// focus.
		cmd = "edit-map"; //$NON-NLS-1$
		action = map.getActionMap().get(cmd);
		if (action != null) {
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), cmd);
			actionMap.put(cmd, action);
		}
		// Clears the dialog's own background; getBackground answers from the chart color table,
		// and the content pane carries the tracked color.
		super.setBackground(null);
		setFocusTraversalKeysEnabled(false);
		options.setToolTipText(GUIResources.getText("tooltip", "Chart settings")); //$NON-NLS-1$ //$NON-NLS-2$
		timeChoice.setToolTipText(GUIResources.getText("tooltip", "Choose time scale")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @see java.awt.Window#dispose()
	 */
	@Override
	public void dispose() {
		// Server updates are unregistered first, then the window is disposed, the entry is marked
		// closed and the listeners are detached.
		setOpen(false);
		super.dispose();
		chartEntry.setOpen(false);
		chartEntry.removePropertyChangeListener("open", propertyListener); //$NON-NLS-1$
		chartEntry.removePropertyChangeListener("name", propertyListener); //$NON-NLS-1$
		map.removePropertyChangeListener("editor", propertyListener); //$NON-NLS-1$
		map.removePropertyChangeListener("editable", propertyListener); //$NON-NLS-1$
		map.removePropertyChangeListener("enabled", propertyListener); //$NON-NLS-1$
		chart.getHorizontalAxis().removeAdjustmentListener(this);
		propertyListener = null;
	}

	/**
	 * @see java.awt.Component#show()
	 * @deprecated
	 */
	@Override
	@Deprecated
	public void show() {
		// Acts only when hidden, so repeated calls neither register twice nor refetch. The order
		// matters: updates are registered, the window is shown, the entry is marked open, and only
		// then is data fetched, because updateChart does nothing while the window is invisible.
		if (!isVisible()) {
			// Off the event thread only a warning is logged; the window is still shown.
			if (!SwingUtilities.isEventDispatchThread()) {
				final String message = "ERROR! StripChartWindow shown outside of EventDispatchThread!"; //$NON-NLS-1$
				CDebug.out(message);
				CDebug.warn(getTitle(), message);
			}
			setOpen(true);
			super.show();
			chartEntry.setOpen(true);
			updateChart(false);
		}
	}

	/**
	 * @see java.awt.Component#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(final boolean b) {
		super.setEnabled(b);

		// The time choice follows the window and map enabled state; options also needs an editable
		// map.
		final boolean enabled = isEnabled() && (map != null) && map.isEnabled();
		options.setEnabled(enabled && map.isEditable());
		timeChoice.setEnabled(enabled);
	}

	/**
	 * Registers for {@link #KALI_UPDATES}, and related data.
	 *
	 * @param b if {@code true}, register, otherwise unregister the updates.
	 */
	public void setOpen(final boolean b) {
		// Without a server nothing is registered. The chart receives StripChart updates, its model
		// receives DataSetList updates and kaliListener receives this class's updates, all keyed
		// by the chart ID; unregistering removes each by the same type array.
		if (map != null && map.getServer() != null) {
			final Object chartID = chart.getID();
			IMConnection connection = map.getServer();
			if (b) {
				connection.registerUpdater(chartID, StripChart.KALI_UPDATES,
					chart);
				connection.registerUpdater(chartID, DataSetList.KALI_UPDATES,
					chart.getModel());
				connection.registerUpdater(chartID, KALI_UPDATES, kaliListener);
			} else {
				connection.removeUpdater(chartID, StripChart.KALI_UPDATES);
				connection.removeUpdater(chartID, DataSetList.KALI_UPDATES);
				connection.removeUpdater(chartID, KALI_UPDATES);
			}
		}
	}

	public Map getMap() {
		return map;
	}

	public ChartListEntry getChartListEntry() {
		return chartEntry;
	}

	public Object getID() {
		return chartEntry.getID();
	}

	/**
	 * A delete request goes to the chart manager only over a live connection; otherwise the call
	 * does nothing.
	 */
	public void delete() {
		if (chartEntry != null) {
			IMConnection connection = getConnection();
			if (connection != null && connection.isConnected()) {
				map.getChartManager().removeChart(getID());
			}
		}
	}

	public void setChartName(final String name) {
		// Null or unchanged names are ignored; the title changes later through the entry's "name"
		// property, not here.
		if (name != null && !name.equals(chart.getName())) {
			map.getChartManager().renameChart(getID(), name);
		}
	}

	/**
	 * Posts the given KaliEdit on the map to be fired.
	 */
	public void postEdit(final KaliEdit edit) {
		// Edits go to the map only when it is enabled and editable; otherwise the toolkit beeps
		// and the edit is dropped.
		if (map != null && map.isEnabled() && map.isEditable()) {
			map.fireEdit(edit);
		} else {
			getToolkit().beep();
		}
	}

	/**
	 * @see AdjustmentListener#adjustmentValueChanged(AdjustmentEvent evt)
	 */
	@Override
	public void adjustmentValueChanged(final AdjustmentEvent e) {
		// No fetch happens while the thumb is being dragged; the single call after release fetches
		// for the final position.
		if (!chart.getHorizontalAxis().getValueIsAdjusting()) {
			updateChart(false);
		}
	}

	/**
	 * @see ColorListener#colorChanged(Object, Color)
	 */
	@Override
	public void colorChanged(final Object key, final Color newColor) {
		setBackgroundImpl(newColor);
	}

	/**
	 * @see java.awt.Component#getBackground()
	 */
	@Override
	public Color getBackground() {
		// chart is null only while the JDialog constructor runs, before this class assigns its
		// final fields; after that the color comes from the tracked key.
		return (chart != null) ? chart.getColorTable().getColor(background)
			: super.getBackground();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getID() + " : " + getTitle(); //$NON-NLS-1$
	}

	public StripChart getStripChart() {
		return (chart);
	}

	public IMConnection getConnection() {
		return (map.getServer());
	}

	public boolean isEditing() {
		return ((map != null) && (map.isEnabled()) && (map.isEditing()));
	}

	public int getLegendPosition() {
		return (chart.getLegendPosition());
	}

	public void setLegendPosition(final String pos) {
		// The chart interprets the string; the window is laid out again and "legend_position" is
		// fired with the old and new ints only when the resulting position differs.
		final int oldPosition = chart.getLegendPosition();
		chart.setLegendPosition(pos);
		final int newPosition = getLegendPosition();
		if (oldPosition != newPosition) {
			setLegendPosition(newPosition);
			firePropertyChange("legend_position", Integer.valueOf(oldPosition), //$NON-NLS-1$
				Integer.valueOf(newPosition));
		}
	}

	/**
	 * @see PrefsSavable#getKey()
	 */
	@Override
	public String getKey() {
		// The key is "windows/", then the escaped chart ID, then the escaped server hash, with no
		// separator: ID 42 with hash "abc" gives "windows/42abc", or "windows/42" without a
		// server. The 8 extra characters of capacity cover "windows/".
		String key = CUtils.escapePreferenceNode(String.valueOf(getID()));
		IMConnection server = getConnection();
		if (server != null) {
			final String serverHash = CUtils.escapePreferenceNode(server.getHashString());
			final StringBuilder keybuf = new StringBuilder(key.length() + serverHash.length() + 8);
			keybuf.append("windows/").append(key).append(serverHash); //$NON-NLS-1$
			key = new String(keybuf);
		} else {
			key = "windows/" + key; //$NON-NLS-1$
		}
		return (key);
	}

	/**
	 * @see PrefsSavable#init(Preferences)
	 */
	@Override
	public boolean init(final Preferences prefs) {

		// determine the scroll interval

		String interval = prefs.get("interval", null); //$NON-NLS-1$
		// With no stored value, the axis's interval string is used, then its numeric interval in
		// minutes.
		if (interval == null) {
			interval = chart.getHorizontalAxis().getIntervalString();
			if (interval == null) {
				interval = String.valueOf(chart.getHorizontalAxis().getInterval());
			}
		}

		// try to parse the interval as an integer number of minutes;
		// if this doesn't work, then it is probably a string, as used
		// in the ComboBox model

		try {
			// "30" becomes setTimeInterval(30), selecting "30 Minutes"; "Daily" fails to parse and
			// is matched directly against the combo values.
			setTimeInterval(Integer.parseInt(interval));
		} catch (final NumberFormatException ignore) {
			setTimeInterval(interval);
		}

		// initialize the legend properties

		legendPane.init(prefs.node(legendPane.getKey()));

		// initialize the window bounds

		return (WindowPositioner.initWindowBounds(prefs, this));
	}

	/**
	 * @see PrefsSavable#save(Preferences)
	 */
	@Override
	public void save(final Preferences prefs) {
		// Bounds are stored first; the interval goes under "interval" and the legend settings go
		// to a child node named by the legend pane's key, which init reads back.
		WindowPositioner.storeWindowBounds(prefs, this);

		// save the scroll interval as a String; if a ComboBox item is
		// selected, its LocalizableString value is saved

		Object intervalSelection = intervals.getSelectedItem();
		String value;
		// The unlocalized value is stored, so init can match it whatever the current locale.
		if (intervalSelection instanceof LocalizableString) {
			value = ((LocalizableString) intervalSelection).getValue();
		} else if (intervalSelection != null) {
			value = intervalSelection.toString();
		} else {
			// last resort fallback when nothing is selected in the ComboBox

			value = String.valueOf(chart.getHorizontalAxis().getInterval());
		}
		prefs.put("interval", value); //$NON-NLS-1$

		legendPane.save(prefs.node(legendPane.getKey()));
	}

	protected void setLegendPosition(final int pos) {
		// -1 hides the legend, 1 puts it south and any other value north. Re-adding moves it,
		// since Container.add first removes a component from its old parent; validate then lays it
		// out.
		final boolean visible = pos != -1;
		legendPane.setVisible(visible);
		if (visible) {
			getContentPane().add(legendPane, (pos != 1)
				? BorderLayout.NORTH : BorderLayout.SOUTH);
		}
		getContentPane().invalidate();
		getContentPane().validate();
		repaint();
	}

	protected void setBackground(final String bg) {
		// Tracking of the old key stops before the new one starts; trackColor returns the current
		// color and registers this window, so colorChanged passes later changes to
		// setBackgroundImpl.
		if (background != null) {
			chart.getColorTable().removeColorListener(background, this);
		}
		background = bg;
		setBackgroundImpl(chart.getColorTable().trackColor(background, this));
	}

	protected void setBackgroundImpl(Color bg) {
		Component contentPane = getContentPane();
		// A null color falls back to the look and feel's "window" color.
		if (bg == null) {
			bg = UIManager.getColor("window"); //$NON-NLS-1$
		}
		contentPane.setBackground(bg);
		if (legendPane != null) {
			legendPane.setBackground(bg);
		}
	}

	protected void updateChart(final boolean force) {
		// Nothing is requested unless the map is enabled, its server is connected and the window
		// is visible.
		if (map == null || !map.isEnabled() || map.getServer() == null
				|| !map.getServer().isConnected() || !isVisible()) {
			return;
		}
		final Object chartID = chart.getID();
		IMConnection connection = map.getServer();

		final HorizontalAxis haxis = chart.getHorizontalAxis();
		// scale is the pixel distance of one interval step, and width is the visible pixel span of
		// the axis.
		double scale = haxis.getDistance();
		int width = haxis.getVisibleAmount();

		long start;
		if (haxis.isLeftToRight()) {
			start = haxis.getValue();
		} else {
			// For right-to-left axes the scroll value is mirrored, so start is still the pixel
			// offset from the earliest end of the chart.
			start = (haxis.getMaximum() - (haxis.getValue() + width));
		}
		// Two more steps are added to the span, then floor and ceil below snap both ends to whole
		// steps.
		width += (int) (2 * scale);
		long end = start + width;
		long time = chart.getStartTime();
		// The axis interval is in minutes; multiplying by 60 gives the step length used in the
		// time range.
		long interval = haxis.getInterval() * 60L;
		// With scale 10, value 25, visible amount 100 and a 5-minute interval (300): width 120,
		// end 145, first step floor(2.5) = 2 so start = time + 600, last step ceil(14.5) = 15 so
		// end = time + 4500.
		long x = (long) Math.floor(start / scale);
		start = time + (x * interval);
		x = (long) Math.ceil(end / scale);
		end = time + (x * interval);

		// A request is sent only when forced, when the interval changed, or when the new range
		// reaches beyond the last requested one; scrolling inside that range sends nothing.
		if (force || interval != lastInterval
				|| (visibleStart > start) || (visibleEnd < end)) {
			lastInterval = interval;
			visibleStart = start;
			visibleEnd = end;

			// ratio is pixels per time unit; in the example 3900 × 10 / 300 = 130 pixels are
			// requested.
			final double ratio = scale / interval;
			width = (int) ((end - start) * ratio);
			// Setting the loading flag fires "loading", which starts the delayed progress
			// indicator.
			chart.setLoadingData(true);

			connection.getChartData(chartID, start, end, width, null, chart);
		}
	}

	/**
	 * Builds the combo value from minutes: 5 gives "5 Minutes", 60 gives "1 Hour", 120 gives "2
	 * Hours" and 90 gives "1 Hour" through integer division. A value with no matching item, such
	 * as 45, leaves the selection as it was.
	 */
	protected void setTimeInterval(final int interval) {
		StringBuilder buf = new StringBuilder(64);
		if (interval >= 60) {
			int hours = (interval / 60);
			buf.append(hours).append(" Hour"); //$NON-NLS-1$
			if (hours > 1) {
				buf.append('s');
			}
		} else {
			buf.append(interval).append(" Minute"); //$NON-NLS-1$
			if (interval > 1) {
				buf.append('s');
			}
		}
		setTimeInterval(new String(buf));
	}

	void addDataSet(final Object datasetID) {
		getMap().getChartManager().addDataSet(getID(), datasetID);
	}

	void removeDataSet(final Object datasetID) {
		getMap().getChartManager().removeDataSet(getID(), datasetID);
	}

	/**
	 * Items match case-insensitively on display text or unlocalized value; if several match, the
	 * last one stays selected. The combo box reports a changed selection as an action, which sets
	 * the axis interval.
	 */
	private void setTimeInterval(final String intervalString) {
		final int numItems = intervals.getSize();
		for (int i = 0; i < numItems; i++) {
			Object o = intervals.getElementAt(i);
			if ((o != null) && intervalString.equalsIgnoreCase(o.toString())
					|| ((o instanceof LocalizableString)
							&& intervalString.equalsIgnoreCase(
								((LocalizableString) o).getValue()))) {
				intervals.setSelectedItem(o);
			}
		}
	}

	protected class PropertyListener implements PropertyChangeListener {

		PropertyListener() {
		}

		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			if (event == null) {
				return;
			}
			final String property = event.getPropertyName();
			// Re-fired from the window with the same name and values, so listeners on the window
			// see map editor changes.
			if ("editor".equalsIgnoreCase(property)) { //$NON-NLS-1$
				firePropertyChange(event.getPropertyName(), event.getOldValue(),
					event.getNewValue());
			} else if ("open".equalsIgnoreCase(property)) { //$NON-NLS-1$
				// The entry's open flag drives visibility; setVisible(true) reaches the show
				// override above, which registers updates and fetches.
				setVisible(chartEntry.isOpen());
			} else if ("name".equalsIgnoreCase(property)) { //$NON-NLS-1$
				setTitle(chartEntry.getName());
				chart.setName(chartEntry.getName());
			} else if ("refresh".equalsIgnoreCase(property)) { //$NON-NLS-1$
				updateChart(true);
			} else if ("loading".equalsIgnoreCase(property)) { //$NON-NLS-1$
				// The spinner appears only once a load outlasts the timer delay; when loading ends
				// the timer is stopped and the glass pane hidden, so short loads show nothing.
				Container glassPane =
						(Container) getRootPane().getGlassPane();
				if (chart.isLoadingData()) {
					if (progressDelay == null) {
						progressDelay = new LoadProgressDelay(glassPane);
					}
					if (!progressDelay.isRunning()) {
						progressDelay.start();
					}
				} else {
					if (progressDelay != null) {
						progressDelay.stop();
					}
					glassPane.setVisible(false);
				}
			} else if ("enabled".equalsIgnoreCase(property)) { //$NON-NLS-1$
				// setEnabled recomputes both controls from the window and map state.
				setEnabled(map != null && map.isEnabled());
			} else if ("editable".equalsIgnoreCase(property)) { //$NON-NLS-1$
				options.setEnabled(map != null && map.isEnabled()
						&& map.isEditable());
			}
		}
	}

	protected final class UpdateListener implements KaliEventUpdater {

		@Override
		public final void handleKaliUpdate(final KaliUpdate e) {
			int type = e.getType();

			// Disposing also unregisters this window's updates through setOpen(false).
			if (type == KaliUpdate.CLOSE_CHART) {
				setVisible(false);
				dispose();
			} else if (type == KaliUpdate.NEW_DATA) {
				Object o;
				java.util.Map<?, String> attr = e.getAttributes();

				// The "end" attribute gives the new end time. The view is scrolled only if it was
				// at the live edge: left to right, value 400 with visible amount 100 and maximum
				// 500 gives 500 >= 500; right to left, the value must be at the minimum.
				o = (attr == null) ? null : (attr.get("end")); //$NON-NLS-1$
				if (o != null) {
					try {
						chart.setEndTime(Long.parseLong(o.toString()));
						HorizontalAxis haxis =
								chartPane.getHorizontalAxis();
						boolean scroll;
						if (haxis.isLeftToRight()) {
							scroll =
									haxis.getValue() + haxis.getVisibleAmount() >= haxis.getMaximum();
						} else {
							scroll =
									haxis.getValue() <= haxis.getMinimum();
						}
						updateChart(scroll);
					} catch (final NumberFormatException err) {
						CDebug.printStackTrace(err);
						CDebug.warn("XML", "Illegal number value for 'endtime' attribute of KU_newdata: " + o); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			} else if (type == KaliUpdate.CHART_VAXIS_HIDE) {
				Object o;
				java.util.Map<?, String> attr = e.getAttributes();

				// "right" hides the right axis; any other value hides the left one.
				o = (attr == null) ? null : (attr.get("vaxis")); //$NON-NLS-1$
				if (o != null) {
					if ("right".equals(o)) { //$NON-NLS-1$
						chartPane.setRightAxis(null);
					} else {
						chartPane.setLeftAxis(null);
					}
				}
			} else if (type == KaliUpdate.CHART_VAXIS_SHOW) {
				Object o;
				java.util.Map<?, String> attr = e.getAttributes();

				o = (attr == null) ? null : (attr.get("vaxis")); //$NON-NLS-1$
				if (o != null) {
					// Showing puts back the chart's own axis object on the chosen side.
					if ("right".equals(o)) { //$NON-NLS-1$
						chartPane.setRightAxis(chart.getRightAxis());
					} else {
						chartPane.setLeftAxis(chart.getLeftAxis());
					}
				}
			} else if (type == KaliUpdate.CHART_LEGEND_CHANGE) {
				Object o;
				java.util.Map<?, String> attr = e.getAttributes();

				o = (attr == null) ? null : (attr.get("legend")); //$NON-NLS-1$
				// The attribute's string goes through setLegendPosition(String), which relays out
				// only on a real change.
				if (o != null) {
					setLegendPosition(o.toString());
				}
			}
		}
	}

	protected final class MacGrowboxAccounter implements
			PropertyChangeListener {

		private final int growboxWidth;

		MacGrowboxAccounter(final int growboxWidth) {
			this.growboxWidth = growboxWidth;
			// Applies the initial inset at once; the null event is fine because propertyChange
			// does not read it.
			propertyChange(null);
		}

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			HorizontalAxis axis = chartPane.getHorizontalAxis();
			if (axis != null) {
				int rightInset;
				// The right inset is used only while the vertical scroll bar is never shown;
				// otherwise it is 0.
				if (chartPane.getVerticalScrollBarPolicy() == ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
						&& CUtils.isMac && !CUtils.isMac_10_7
						&& StripChartWindow.this.isResizable()) {
					rightInset = growboxWidth;
				} else {
					rightInset = 0;
				}
				axis.setRightInset(rightInset);
			}
		}
	}

	private final class ChartOptionsAction extends ChartEditAction {

		private ChartOptionsAction() {
			super("chart-options", StripChartWindow.this); //$NON-NLS-1$
		}

		@Override
		public final void actionPerformed(final ActionEvent evt) {
			// Each invocation opens a new options dialog for this window.
			ChartOptionsDialog dialog = new ChartOptionsDialog(StripChartWindow.this);
			dialog.setVisible(true);
		}
	}

	protected class ChartMouseListener extends MouseAdapter implements Runnable {

		/**
		 * A single event object, re-initialized from each qualifying double-click before it is
		 * passed to the action.
		 */
		private final MouseActionEvent actionEvent = new MouseActionEvent(options, "double-click stripchart"); //$NON-NLS-1$
		private final MenuBuilder menuFactory;
		private final String menuResource;
		private final JPopupMenu popupMenu;
		private final Action action;

		ChartMouseListener(final MenuBuilder menubar, final String resources,
				final JPopupMenu popup, final Action a) {
			this.menuFactory = menubar;
			this.menuResource = resources;
			this.popupMenu = popup;
			this.action = a;
		}

		@Override
		public void mousePressed(final MouseEvent e) {
			// Platforms differ on whether press or release is the popup trigger, so both handlers
			// check it.
			show(e);
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
			// On a release that is not a trigger and not a single click, an open popup is closed
			// unless the pointer lies inside it or a showing submenu.
			if (!show(e) && (e.getClickCount() != 1) && popupMenu.isVisible()) {
				Point loc = SwingUtilities.convertPoint(e.getComponent(), e.getX(), e.getY(), popupMenu);
				if (!contains(popupMenu, loc.x, loc.y)) {
					popupMenu.setVisible(false);
				}
			}
		}

		@Override
		public void mouseClicked(final MouseEvent e) {
			// A double left-click opens the options dialog only when options is enabled and the
			// map is enabled.
			if (SwingUtilities.isLeftMouseButton(e) && options.isEnabled() && e.getClickCount() > 1
					&& map != null && map.isEnabled()) {

				// get the edit lock before opening the options dialog

				boolean enabled;
				// Without the edit lock, one is acquired if the map is editable and an
				// EditableMap; otherwise a warning dialog explains that the map is not editable.
				if (!map.isEditing()) {
					enabled = false;
					if (map.isEditable() && (map instanceof EditableMap)) {
						((EditableMap) map).acquireEditLock();
						enabled = true;
					}
				} else {
					enabled = true;
				}

				if (enabled) {
					actionEvent.init(e);
					action.actionPerformed(actionEvent);
				} else {
					Object source = e.getSource();
					if (source instanceof Component) {
						CDebug.provideErrorFeedback((Component) source);
					}
					OptionDialogFactory.showMessageDialogLater(StripChartWindow.this,
						GUIResources.getText("errors", "Unable to open Chart Options."), //$NON-NLS-1$ //$NON-NLS-2$
						GUIResources.getText("errors", "The map is not currently editable."), //$NON-NLS-1$ //$NON-NLS-2$
						map.getName(), JOptionPane.WARNING_MESSAGE, CGenericDialog.DOCUMENT_MODAL, true);
				}
			}
		}

		protected boolean show(final MouseEvent e) {
			// Only when options is enabled; on Mac the menu is placed one pixel up and left of the
			// pointer.
			final boolean show = options.isEnabled() && e.isPopupTrigger();
			if (show) {
				int x = e.getX();
				int y = e.getY();
				if (CUtils.isMac) {
					x--;
					y--;
				}
				showMenu(e.getComponent(), x, y);
			}
			return show;
		}

		@Override
		public void run() {
			// Runs from the event queue and shows the popup only if it has items.
			popupMenu.setVisible(popupMenu.getComponentCount() > 0);
		}

		protected void showMenu(final Component source, int x, int y) {
			// The queued run executes after this method has rebuilt and positioned the popup, so
			// the menu appears once, already in place.
			SwingUtilities.invokeLater(this);
			if (popupMenu.isVisible()) {
				popupMenu.setVisible(false);
			}
			popupMenu.removeAll();
			menuFactory.populateJPopupMenu(popupMenu, menuResource);
			if (popupMenu.getComponentCount() > 0) {
				showMenuImpl(source, x, y);
			}
		}

		protected void showMenuImpl(final Component source, int x, int y) {
			if (source.isShowing()) {
				Point p = source.getLocationOnScreen();
				p.translate(x, y);
				Window win = SwingUtilities.windowForComponent(source);
				Rectangle screenBounds = WindowPositioner.getScreenBounds(win,
					WindowPositioner.getGraphicsConfiguration(win, p.x, p.y), null);

				final Dimension popupSize = popupMenu.getPreferredSize();
				// A menu that would pass the screen's right or bottom edge opens on the other side
				// of the point: right edge 1920, x 1850 and width 200 give 2050 > 1920, so x
				// becomes 1651.
				if ((p.x + popupSize.width) > (screenBounds.x + screenBounds.width)) {
					p.x -= popupSize.width - 1;
				}

				if ((p.y + popupSize.height) > (screenBounds.y + screenBounds.height)) {
					p.y -= popupSize.height - 1;
				}
				popupMenu.setInvoker(source);
				popupMenu.setLocation(p.x, p.y);
			}
		}

		/**
		 * Checks the popup, then recursively each showing popup one level below its elements,
		 * converting the point into each popup's coordinates.
		 */
		protected boolean contains(JPopupMenu popup, final int x, final int y) {
			Component comp = popup;
			if (comp.contains(x, y)) {
				return true;
			}
			MenuElement[] submenus = popup.getSubElements();
			if (submenus != null) {
				final int numMenus = submenus.length;
				for (int i = 0; i < numMenus; i++) {
					MenuElement menu = submenus[i];
					MenuElement[] sub_submenus = menu.getSubElements();
					if (sub_submenus != null && sub_submenus.length > 0) {
						final int num_sub_submenus = sub_submenus.length;
						for (int j = 0; j < num_sub_submenus; j++) {
							menu = sub_submenus[j];
							if (menu instanceof JPopupMenu) {
								popup = (JPopupMenu) menu;
								if (popup.isShowing()) {
									Point loc = SwingUtilities.convertPoint(comp,
										x, y, popup);
									if (contains(popup, loc.x, loc.y)) {
										return (true);
									}
								}
							}
						}
					}
				}
			}
			return false;
		}
	}

	private final class TimeIntervalActionListener extends WindowAdapter implements
			ActionListener {

		private TimeIntervalActionListener() {
			// Registers itself as a window listener when created and removes itself once the
			// window is closed.
			addWindowListener(this);
		}

		@Override
		public final void actionPerformed(final ActionEvent event) {
			final JComboBox box = (JComboBox) event.getSource();
			final Object item = box.getSelectedItem();
			// Only LocalizableString items change the interval, and the axis receives the
			// unlocalized value, such as "5 Minutes" or "Daily".
			if (item instanceof LocalizableString) {
				LocalizableString viewItem = (LocalizableString) item;
				String modelValue = viewItem.getValue();
				HorizontalAxis haxis = getStripChart().getHorizontalAxis();
				haxis.setInterval(modelValue);
			}
		}

		@Override
		public final void windowClosed(final WindowEvent event) {
			removeWindowListener(this);
		}
	}

	protected static class DropListener implements DropTargetListener {

		protected final StripChartWindow chartWin;

		DropListener(final StripChartWindow chartWin) {
			this.chartWin = chartWin;
		}

		@Override
		public void dragEnter(final DropTargetDragEvent e) {
			// Only copy and link are honored; the drag is accepted with a supported flavor and at
			// least one of them, and the chart gets a blue border as feedback.
			final int action = e.getDropAction() & (DnDConstants.ACTION_COPY | DnDConstants.ACTION_LINK);
			if (getSupportedDataFlavor(e.getCurrentDataFlavors()) != null
					&& action != DnDConstants.ACTION_NONE) {
				chartWin.chart.setBorder(BorderFactory.createLineBorder(Color.blue));
				e.acceptDrag(action);
			} else {
				e.rejectDrag();
			}
		}

		@Override
		public void dropActionChanged(final DropTargetDragEvent e) {}

		@Override
		public void dragExit(final DropTargetEvent e) {
			chartWin.setCursor(null);
			chartWin.chart.setBorder(null);
		}

		@Override
		public void dragOver(final DropTargetDragEvent e) {}

		@Override
		@SuppressWarnings("unchecked")
		public void drop(final DropTargetDropEvent e) {
			boolean success = false;
			DataFlavor acceptedFlavor = getSupportedDataFlavor(e.getCurrentDataFlavors());
			try {
				if (acceptedFlavor != null) {
					int action = e.getDropAction() & (DnDConstants.ACTION_COPY | DnDConstants.ACTION_LINK);
					// A drop that asks for neither copy nor link is treated as a link.
					if (action == DnDConstants.ACTION_NONE) {
						action = DnDConstants.ACTION_LINK;
					}
					e.acceptDrop(action);
					Transferable tr = e.getTransferable();
					Object data = tr.getTransferData(acceptedFlavor);
					// The data maps a source chart ID to a list of data set IDs; entries from this
					// chart are skipped, and each other ID is added through the chart manager.
					if (data instanceof java.util.Map) {
						java.util.Map<Object, List<Object>> datasets =
								(java.util.Map<Object, List<Object>>) data;
						Object newChartID = chartWin.getID();
						for (java.util.Map.Entry<Object, List<Object>> entry : datasets.entrySet()) {
							Object oldChartID = entry.getKey();
							if (oldChartID == null || !oldChartID.equals(newChartID)) {
								List<?> datasetIDs = entry.getValue();
								if (datasetIDs != null) {
									for (Object datasetID : datasetIDs) {
										chartWin.addDataSet(datasetID);
										success = true;
									}
								}
							}
						}
					}
					success = true;
				} else {
					e.rejectDrop();
				}
			} catch (IOException | UnsupportedFlavorException error) {
				CDebug.printStackTrace(error);
				e.rejectDrop();
			} finally {
				// dropComplete runs in finally, so the drag source is always told the outcome,
				// after a failure too.
				e.dropComplete(success);
			}
			// Clears the highlight border and cursor that the drag set.
			dragExit(e);
		}

		private DataFlavor getSupportedDataFlavor(final DataFlavor[] flavors) {
			DataFlavor acceptedFlavor = null;
			DataFlavor flav = null;
			boolean foundLinkFlavor = false;
			// Stops at the first LINK_FLAVOR; it is accepted only if its "map" parameter equals
			// this map's ID, so chart variables from other maps are refused.
			for (int i = 0; i < flavors.length && !foundLinkFlavor; i++) {
				flav = flavors[i];
				foundLinkFlavor = (flav != null)
						&& LinkHandler.ChartVariable.LINK_FLAVOR.equals(flav);
			}
			if (foundLinkFlavor) {
				Map m = chartWin.getMap();
				if (m != null) {
					Object mapID = m.getID();
					if (mapID != null && flav != null
							&& mapID.equals(flav.getParameter("map"))) { //$NON-NLS-1$
						chartWin.chart.setBorder(BorderFactory.createLineBorder(Color.blue));
						acceptedFlavor = flav;
					}
				}
			}
			return acceptedFlavor;
		}
	}

	/**
	 * A GenericScrollPane.MouseWheelFilter that zooms the chart when the MouseWheel is rotated.
	 */
	private static class ChartZoomer implements GenericScrollPane.MouseWheelFilter {

		private final JComboBox combo;

		ChartZoomer(final JComboBox choice) {
			this.combo = choice;
		}

		/*
		 * MouseWheel rotation:
		 *	Down == +1
		 *	Up	== -1
		 */
		@Override
		public boolean filteredMouseWheelEvent(final MouseWheelEvent e) {
			final int numClicks = e.getWheelRotation();

			// check if we're scrolling without the shift key

			if ((e.getModifiers() & MouseWheelEvent.SHIFT_MASK) == 0) {

				// make sure we don't scroll past the beginning or end

				if (numClicks != 0) {
					final int maxIndex = combo.getItemCount() - 1;
					int index = combo.getSelectedIndex() + numClicks;
					if (index < 0) {
						index = 0;
					}
					index = Math.min(index, maxIndex);

					// skip over the separator

					if (combo.getItemAt(index) == GenericComboBoxModel.SEPARATOR) {
						if (numClicks < 0) {
							index = Math.max(index - 1, 0);
						} else {
							index = Math.min(index + 1, maxIndex);
						}
					}

					// now set the new index

					combo.setSelectedIndex(index);
					return (true);
				}
			}
			return (false);
		}
	}

	private static final class LoadProgressDelay extends Timer implements ActionListener {

		/**
		 * One second before the indicator appears; setRepeats(false) makes the timer fire once per
		 * start.
		 */
		private static final int PROGRESS_DISPLAY_DELAY = 1000;

		private final Container glassPane;

		LoadProgressDelay(final Container pane) {
			super(PROGRESS_DISPLAY_DELAY, null);
			this.glassPane = pane;
			addActionListener(this);
			setRepeats(false);
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(final ActionEvent e) {
			// The indicator and wait cursor are built only the first time, while the pane is
			// hidden and empty; later firings just show it again.
			if (!glassPane.isVisible() && (glassPane.getComponentCount() == 0)) {
				glassPane.setLayout(new VerticalFlowLayout(0));
				glassPane.add(new CircularProgressIndicator());
				glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			glassPane.setVisible(true);
		}
	}

	private static class UnprintableJPanel extends JPanel {

		/**
		 * @param layout
		 */
		public UnprintableJPanel(final LayoutManager layout) {
			super(layout);
		}

		/**
		 * @see javax.swing.JComponent#print(java.awt.Graphics)
		 */
		@Override
		public void print(final Graphics g) {
			// Prints the parent's background over the strip instead of its controls, and skips its
			// children, so the controls stay off printed output.
			Container parent = getParent();
			if (parent != null) {
				Color bg = parent.getBackground();
				if (bg != null) {
					g.setColor(bg);
					g.fillRect(0, 0, getWidth(), getHeight());
				}
			}
		}
	}

	private final ResizeTracker rt = new ResizeTracker() {

		@Override
		public void resizeCompleted() {
			// After a resize finishes, the cursor remembered by setCursor is restored on a later
			// pass.
			ResizeTracker.defer(() -> restoreCursor());
		}
	};

	@Override
	public final void resizeTrackableMousePressed(final MouseEvent e) {
		rt.resizeTrackableMousePressed(e);
	}

	@Override
	public final void resizeTrackableMouseReleased(final MouseEvent e) {
		rt.resizeTrackableMouseReleased(e);
	}

	private Cursor savedCursor = null;

	/*
	 * Remembers any non-resize cursor set while the look and feel decorates the window,
	 * so it can be restored once a resize has completed.
	 */
	@Override
	public final void setCursor(final Cursor cursor) {
		// Only non-resize cursors are remembered, and only under look-and-feel decoration, so the
		// decoration's resize cursors are never what restoreCursor puts back.
		if (WindowManager.usingLAFDecoration() && !WindowManager.isResizeCursor(cursor)) {
			savedCursor = cursor;
		}
		super.setCursor(cursor);
	}

	// Restores the cursor remembered by setCursor.

	public final void restoreCursor() {
		// If nothing was remembered, savedCursor is null and the window inherits its parent's
		// cursor, as Component.setCursor(null) does.
		super.setCursor(savedCursor);
	}
}
