/*
 * Builds a non-floating Swing toolbar of toggle buttons that filter the device, device-notifier
 * and link-notifier tables by status and by acknowledged state, with each button's text showing a
 * live count. Each button's ToggleAction belongs to a FilterButtonGroup. The group turns a click
 * into filter changes on the models, keeps the other buttons' states in step and notifies
 * listeners added through addFilterActionListener. setCurrentViewType and refresh choose which
 * model's counts the buttons show for the active view, and the selected filters are saved to
 * Preferences as a bit mask. Static helpers serve status icons at several sizes from a
 * weak-reference cache and compose acked variants on demand.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.DocumentModalActionEnabler;
import com.dalteren.gui.swing.DropShadowBorder;
import com.dalteren.gui.swing.GenericToggleButton;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.intermapper.DeviceListModel;
import com.dalteren.intermapper.LinkNotifierListTable;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

public final class DeviceListToolBar extends JToolBar implements PrefsSavable {

	/**
	 * Bits of the preference mask written by save and read by init; setFilterMask and
	 * getFilterMask map each bit to a status or ack filter, for example OKAY_FILTER_MASK (1) to
	 * status 3 and UNACK_FILTER_MASK (128) to the unacknowledged filter.
	 */
	public static final int
		OKAY_FILTER_MASK = 1 << 0,
		DOWN_FILTER_MASK = 1 << 1,
		CRITICAL_FILTER_MASK = 1 << 2,
		ALARM_FILTER_MASK = 1 << 3,
		WARNING_FILTER_MASK = 1 << 4,
		UNKNOWN_FILTER_MASK = 1 << 5,
		ACKED_FILTER_MASK = 1 << 6,
		UNACK_FILTER_MASK = 1 << 7,
		ADMINDOWN_FILTER_MASK = 1 << 8;

	/**
	 * Client property key the Mac look and feel reads for a button's style; addImpl sets it on
	 * every added button and ButtonTypeListener reacts when it changes.
	 */
	public static final String OSX_BUTTON_TYPE = "JButton.buttonType";

	/**
	 * Client property marking a button's place in a segmented run: the constructor gives the first
	 * status button "first", the rest "middle", the last one "last", and the ack pair "first" and
	 * "last".
	 */
	public static final String OSX_SEGMENT_POSITION = "JButton.segmentPosition";
	public static final String OSX_SEGMENT_FIRST = "first";
	public static final String OSX_SEGMENT_MIDDLE = "middle";
	public static final String OSX_SEGMENT_LAST = "last";
	public static final String OSX_SEGMENT_ONLY = "only";

	/**
	 * Status icons for list rows; ICON_CACHE files them under the bare status value because their
	 * slot in ICON_SIZES is 0.
	 */
	public final static ImageIcon OKAY_ICON = CUtils.getImageIcon("/com/dalteren/resource/status_okay_14.png");
	public final static ImageIcon DOWN_ICON = CUtils.getImageIcon("/com/dalteren/resource/status_down_14.png");
	public final static ImageIcon AMINDOWN_ICON = CUtils.getImageIcon("/com/dalteren/resource/amin-x_14.png");
	public final static ImageIcon CRITICAL_ICON = CUtils.getImageIcon("/com/dalteren/resource/status_critical_14.png");
	public final static ImageIcon ALARM_ICON = CUtils.getImageIcon("/com/dalteren/resource/status_alarm_14.png");
	public final static ImageIcon WARNING_ICON = CUtils.getImageIcon("/com/dalteren/resource/status_warning_14.png");
	public final static ImageIcon UNKNOWN_ICON = CUtils.getImageIcon("/com/dalteren/resource/status_unknown_14.png");
	public final static ImageIcon AUTODISCOVERING_ICON = CUtils.getImageIcon("/com/dalteren/resource/scan_network_16.png"); //the 16 icon is used in the 14 spot

	public final static ImageIcon
		OKAY_ICON_16 = CUtils.getImageIcon("/com/dalteren/resource/status_okay_16.png");
	public final static ImageIcon DOWN_ICON_16 = CUtils.getImageIcon("/com/dalteren/resource/status_down_16.png");
	public final static ImageIcon AMINDOWN_ICON_16 = CUtils.getImageIcon("/com/dalteren/resource/amin-x_16.png");
	public final static ImageIcon CRITICAL_ICON_16 = CUtils.getImageIcon("/com/dalteren/resource/status_critical_16.png");
	public final static ImageIcon ALARM_ICON_16 = CUtils.getImageIcon("/com/dalteren/resource/status_alarm_16.png");
	public final static ImageIcon WARNING_ICON_16 = CUtils.getImageIcon("/com/dalteren/resource/status_warning_16.png");
	public final static ImageIcon UNKNOWN_ICON_16 = CUtils.getImageIcon("/com/dalteren/resource/status_unknown_16.png");
	public final static ImageIcon AUTODISCOVERING_ICON_16 = CUtils.getImageIcon("/com/dalteren/resource/scan_network_16.png");

	public final static ImageIcon
		OKAY_ICON_32 = CUtils.getImageIcon("/com/dalteren/resource/status_okay_32.png");
	public final static ImageIcon DOWN_ICON_32 = CUtils.getImageIcon("/com/dalteren/resource/status_down_32.png");
	public final static ImageIcon AMINDOWN_ICON_32 = CUtils.getImageIcon("/com/dalteren/resource/amin-x_32.png");
	public final static ImageIcon CRITICAL_ICON_32 = CUtils.getImageIcon("/com/dalteren/resource/status_critical_32.png");
	public final static ImageIcon ALARM_ICON_32 = CUtils.getImageIcon("/com/dalteren/resource/status_alarm_32.png");
	public final static ImageIcon WARNING_ICON_32 = CUtils.getImageIcon("/com/dalteren/resource/status_warning_32.png");
	public final static ImageIcon UNKNOWN_ICON_32 = CUtils.getImageIcon("/com/dalteren/resource/status_unknown_32.png");
	public final static ImageIcon AUTODISCOVERING_ICON_32 = CUtils.getImageIcon("/com/dalteren/resource/scan_network_32.png");

	public final static ImageIcon
		OKAY_ICON_64 = CUtils.getImageIcon("/com/dalteren/resource/status_okay_64.png");
	public final static ImageIcon DOWN_ICON_64 = CUtils.getImageIcon("/com/dalteren/resource/status_down_64.png");
	public final static ImageIcon AMINDOWN_ICON_64 = CUtils.getImageIcon("/com/dalteren/resource/amin-x_64.png");
	public final static ImageIcon CRITICAL_ICON_64 = CUtils.getImageIcon("/com/dalteren/resource/status_critical_64.png");
	public final static ImageIcon ALARM_ICON_64 = CUtils.getImageIcon("/com/dalteren/resource/status_alarm_64.png");
	public final static ImageIcon WARNING_ICON_64 = CUtils.getImageIcon("/com/dalteren/resource/status_warning_64.png");
	public final static ImageIcon UNKNOWN_ICON_64 = CUtils.getImageIcon("/com/dalteren/resource/status_unknown_64.png");
	public final static ImageIcon AUTODISCOVERING_ICON_64 = CUtils.getImageIcon("/com/dalteren/resource/scan_network_64.png");

	/**
	 * Badges that createAckedIcon draws over a dimmed status icon: the 16-pixel one for size 32
	 * and the 12-pixel one for every other size.
	 */
	private static final Icon ACK_ICON_12 = CUtils.getImageIcon("/com/dalteren/resource/ack_12.png");
	private static final Icon ACK_ICON_16 = CUtils.getImageIcon("/com/dalteren/resource/ack_16.png");

	/**
	 * getAckedIcon serves these under the keys Integer.MAX_VALUE and Integer.MIN_VALUE, which lie
	 * outside the range of status + size * 1000 keys used for the sized icons.
	 */
	private static final Icon ACK_MAINT_ICON_16 = ACK_ICON_16;
	private static final Icon NO_ACK_MAINT_ICON_16 = CUtils.getImageIcon("/com/dalteren/resource/no_ack_maint_16.png");

	/**
	 * Sizes the status cache is keyed by; getStatusIcon(status, ack, forList) picks index 0 for
	 * lists and 16 otherwise, and getStatusIcons walks all four.
	 */
	private static final int[] ICON_SIZES = new int[] { 0, 16, 32, 64 }; //0 = the 14 pixel icons
	/**
	 * Keyed by status + size * 1000, and for acked variants by the negated key minus one. Access
	 * is guarded by synchronizing on the map itself. Values are held weakly, so composed acked
	 * icons can be collected and rebuilt later.
	 */
	private static final Map<Integer, Reference<Icon>> ICON_CACHE;

	static {
		ICON_CACHE = new HashMap<Integer, Reference<Icon>>(ICON_SIZES.length * 7);

		synchronized (ICON_CACHE) {
			ICON_CACHE.put(Integer.MAX_VALUE, new WeakReference<Icon>(ACK_MAINT_ICON_16));
			ICON_CACHE.put(Integer.MIN_VALUE, new WeakReference<Icon>(NO_ACK_MAINT_ICON_16));

			// Each block files one status's icons at the four sizes; for status 3 the keys are 3,
			// 16003, 32003 and 64003.
			int key = 1;

			ICON_CACHE.put(key, new WeakReference<Icon>(UNKNOWN_ICON));
			ICON_CACHE.put(key + 16 * 1000, new WeakReference<Icon>(UNKNOWN_ICON_16));
			ICON_CACHE.put(key + 32 * 1000, new WeakReference<Icon>(UNKNOWN_ICON_32));
			ICON_CACHE.put(key + 64 * 1000, new WeakReference<Icon>(UNKNOWN_ICON_64));

			key = 3;

			ICON_CACHE.put(key, new WeakReference<Icon>(OKAY_ICON));
			ICON_CACHE.put(key + 16 * 1000, new WeakReference<Icon>(OKAY_ICON_16));
			ICON_CACHE.put(key + 32 * 1000, new WeakReference<Icon>(OKAY_ICON_32));
			ICON_CACHE.put(key + 64 * 1000, new WeakReference<Icon>(OKAY_ICON_64));

			key = 7;

			ICON_CACHE.put(key, new WeakReference<Icon>(DOWN_ICON));
			ICON_CACHE.put(key + 16 * 1000, new WeakReference<Icon>(DOWN_ICON_16));
			ICON_CACHE.put(key + 32 * 1000, new WeakReference<Icon>(DOWN_ICON_32));
			ICON_CACHE.put(key + 64 * 1000, new WeakReference<Icon>(DOWN_ICON_64));

			key = 8;

			ICON_CACHE.put(key, new WeakReference<Icon>(AMINDOWN_ICON));
			ICON_CACHE.put(key + 16 * 1000, new WeakReference<Icon>(AMINDOWN_ICON_16));
			ICON_CACHE.put(key + 32 * 1000, new WeakReference<Icon>(AMINDOWN_ICON_32));
			ICON_CACHE.put(key + 64 * 1000, new WeakReference<Icon>(AMINDOWN_ICON_64));

			key = 6;

			ICON_CACHE.put(key, new WeakReference<Icon>(CRITICAL_ICON));
			ICON_CACHE.put(key + 16 * 1000, new WeakReference<Icon>(CRITICAL_ICON_16));
			ICON_CACHE.put(key + 32 * 1000, new WeakReference<Icon>(CRITICAL_ICON_32));
			ICON_CACHE.put(key + 64 * 1000, new WeakReference<Icon>(CRITICAL_ICON_64));

			key = 5;

			ICON_CACHE.put(key, new WeakReference<Icon>(ALARM_ICON));
			ICON_CACHE.put(key + 16 * 1000, new WeakReference<Icon>(ALARM_ICON_16));
			ICON_CACHE.put(key + 32 * 1000, new WeakReference<Icon>(ALARM_ICON_32));
			ICON_CACHE.put(key + 64 * 1000, new WeakReference<Icon>(ALARM_ICON_64));

			key = 4;

			ICON_CACHE.put(key, new WeakReference<Icon>(WARNING_ICON));
			ICON_CACHE.put(key + 16 * 1000, new WeakReference<Icon>(WARNING_ICON_16));
			ICON_CACHE.put(key + 32 * 1000, new WeakReference<Icon>(WARNING_ICON_32));
			ICON_CACHE.put(key + 64 * 1000, new WeakReference<Icon>(WARNING_ICON_64));

			key = 9;

			ICON_CACHE.put(key, new WeakReference<Icon>(AUTODISCOVERING_ICON));
			ICON_CACHE.put(key + 16 * 1000, new WeakReference<Icon>(AUTODISCOVERING_ICON_16));
			ICON_CACHE.put(key + 32 * 1000, new WeakReference<Icon>(AUTODISCOVERING_ICON_32));
			ICON_CACHE.put(key + 64 * 1000, new WeakReference<Icon>(AUTODISCOVERING_ICON_64));
		}
	}

	//acked versions of the admin down icons, loaded on demand

	private static final int[] ACK_ADMNDOWN_SIZES = { 12, 14, 16, 24, 32, 64 };
	/**
	 * Acked admin-down icons keyed by pixel size, filled lazily by getAckAdminDownIcon while
	 * holding the lock on this map.
	 */
	private static final Map<Integer, Reference<Icon>> ACK_ADMNDOWN_ICONS = new HashMap<Integer, Reference<Icon>>(ACK_ADMNDOWN_SIZES.length);

	/**
	 * View codes taken by setCurrentViewType and switched on by isOwnerViewModel. OTHER_LIST_VIEWS
	 * is also stored in currentViewIndex to force the next setCurrentViewType call to treat its
	 * view as new.
	 */
	public static final int OTHER_LIST_VIEWS = -1;

	public static final int ICON_VIEW_INDEX = 0;

	public static final int LIST_OF_DEVICES = 1;

	public static final int NOTIFIERS_FOR_DEVICES = 2;

	public static final int NOTIFIERS_FOR_LINKS = 3;

	/**
	 * Base shades that the classic style blends against the current background to fill
	 * tbrColorsActual and the border layers.
	 */
	static Color[] toolBarColors = {
			StringUtils.strToAwtColor("#CCCCCC", Color.white),
			StringUtils.strToAwtColor("#d5d5d5", Color.white),
			StringUtils.strToAwtColor("#e5e5e5", Color.white)
	};

	// down, critical, alarm, warning, okay, unknown
	public static final int[] STATUS_FILTERS =
	{ Vertex2D.DOWN, Vertex2D.CRITICAL, Vertex2D.ALARM, Vertex2D.WARNING, Vertex2D.UP, Vertex2D.UNKNOWN };

	/**
	 * Added to every filter button by initFilterButton, but only on Mac; it turns the label white
	 * while the button is selected.
	 */
	private static final ItemListener FOREGROUND_INVERTER = CUtils.isMac ? new ForegroundInverter() : null;

	/**
	 * Set once from the OS version by the static block below; it is the starting buttonType of
	 * each toolbar.
	 */
	private static String DEFAULT_BUTTON_TYPE;

	static {
		if (CUtils.isMac_10_7) {
			DEFAULT_BUTTON_TYPE = "segmented";
		}
		else {
			DEFAULT_BUTTON_TYPE = "segmentedCapsule";
		}
	}

	/**
	 * One listener shared by all buttons of all toolbars; addImpl attaches it, and it keeps no
	 * per-toolbar state.
	 */
	private static final PropertyChangeListener BUTTON_TYPE_LISTENER = new ButtonTypeListener();

	/**
	 * Owns the six status toggle actions, while ackGroup owns the acknowledged and unacknowledged
	 * pair. Both groups are created even when no filter buttons are shown, so the add/remove
	 * filter methods still reach the models.
	 */
	private final FilterButtonGroup statusGroup;

	private final FilterButtonGroup ackGroup;

	/**
	 * Current Mac button style, put on each button by addImpl and setButtonType.
	 */
	private String buttonType = DEFAULT_BUTTON_TYPE;

	/**
	 * Slots after the status values in statusCounts and keys in filterButtons for the two ack
	 * buttons; every getDeviceStatusCounts call here is passed 10 as its index argument.
	 */
	public static final int
		LOCAL_ACK_STATUS_INDEX = 10, LOCAL_UNACK_STATUS_INDEX = 11;

	/**
	 * Starts on the device-notifier view, so the tooltips built in the constructor name devices.
	 */
	private int currentViewIndex = NOTIFIERS_FOR_DEVICES;

	/**
	 * Keys are the status values from STATUS_FILTERS plus LOCAL_ACK_STATUS_INDEX and
	 * LOCAL_UNACK_STATUS_INDEX. Each key is also the index read from statusCounts, so every key
	 * must stay below its length of 12. The map stays empty when filter buttons are hidden.
	 */
	private final Map<Integer, AbstractButton> filterButtons = new HashMap<Integer, AbstractButton>();

	private final FilteredDeviceTreeTableModel deviceListModel;

	private final FilteredDeviceTreeTableModel devicesNotifyModel;

	private final LinkNotifierListTable.LinkNotifierTableModel linkNotifierModel;

	/**
	 * Source of the icon-view counts; it may be set after the icon view is already selected, which
	 * queuedToolBarUpdates covers.
	 */
	private DeviceListModel iconViewDeviceModel = null;

	/**
	 * Counts icon-view switches made while iconViewDeviceModel was null. A nonzero value makes
	 * setIconViewDeviceModel schedule a recount, and a successful icon-view recount resets it to
	 * 0.
	 */
	private int queuedToolBarUpdates = 0;

	/**
	 * Scratch array that the models fill with per-status counts, reused by refresh and
	 * setCurrentViewType.
	 */
	private final int[] statusCounts = new int[LOCAL_UNACK_STATUS_INDEX + 1];
	/**
	 * Per-instance copy of toolBarColors; the classic style overwrites entries with shades derived
	 * from the background.
	 */
	Color[] tbrColorsActual =  {
			StringUtils.strToAwtColor("#CCCCCC", Color.white),
			StringUtils.strToAwtColor("#d5d5d5", Color.white),
			StringUtils.strToAwtColor("#e5e5e5", Color.white)
	};
	static Color DEVICETB_COLOR1 = new Color(250, 252, 253);
	static Color DEVICETB_COLOR2 = new Color(230, 240, 250);
	static Color DEVICETB_COLOR3 = new Color(220, 230, 244);
	static Color DEVICETB_COLOR4 = new Color(221, 233, 247);
	static Color DEVICETB_COLOR5 = new Color(228, 239, 251);
	static Color DEVICETB_COLOR6 = new Color(205, 218, 234);

	/**
	 * Registers each filter action in actionMap and in the document-modal enabler, then binds
	 * Meta+Alt+Shift+T, active anywhere in the focused window, to cycle the Mac button style. The
	 * notifier models may be null. The button groups use devicesModel without a null check.
	 */
	public DeviceListToolBar(FilteredDeviceTreeTableModel devicesModel, FilteredDeviceTreeTableModel deviceNotifiersModel,
			LinkNotifierListTable.LinkNotifierTableModel linkNotifierModel, final ActionMap actionMap, boolean showFilterButtons)
	{
		super();

		// Line axis places the children in add order: the STATUS_FILTERS buttons, a separator,
		// then the acked and unacked buttons.
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		this.deviceListModel = devicesModel;
		this.devicesNotifyModel = deviceNotifiersModel;
		this.linkNotifierModel = linkNotifierModel;

		// The classic style derives shades from the current background and installs a layered
		// drop-shadow border built from them.
		if(GuiUtils.isIMClassicStyle()) {
			Color currentBk = GuiUtils.getNormalBackground();
			DropShadowBorder border = new DropShadowBorder(tbrColorsActual.length - 1);
			for (int index = 0; index < tbrColorsActual.length -1; index++) {
				tbrColorsActual[index] = CSStyleFile.getParallelColor(currentBk, Color.white, toolBarColors[index]);
				border.setLayerColor(index, tbrColorsActual[index+1]);
			}
			this.setBorder(border);
		}

		AbstractButton button = null;

		statusGroup = new StatusButtonGroup(devicesModel, deviceNotifiersModel, linkNotifierModel);
		ackGroup = new AckButtonGroup(devicesModel, deviceNotifiersModel, linkNotifierModel);

		final DocumentModalActionEnabler documentModalActionEnabler = new DocumentModalActionEnabler(this);

		if (showFilterButtons) {
			ListFilterAction action;

			// Each status gets an action in statusGroup and a button that listens for that
			// status's counts. Its icon is the 16-pixel one, because forList false picks
			// ICON_SIZES[1].
			for (int i = 0; i < STATUS_FILTERS.length; i++) {
				int status = STATUS_FILTERS[i];
				action = new StatusFilterAction(statusGroup, status);
				CGenericFrame.addAction(action, actionMap);
				button = addListFilterButton(devicesModel, deviceNotifiersModel, linkNotifierModel,
						status, action);
				filterButtons.put(status, button);

				if (i == 0) {
					button.putClientProperty(OSX_SEGMENT_POSITION, OSX_SEGMENT_FIRST);
				}
				else {
					button.putClientProperty(OSX_SEGMENT_POSITION, OSX_SEGMENT_MIDDLE);
				}

				button.setIcon(getStatusIcon(status, false));
				button.setToolTipText(getStatusFilterTooltipText(status, currentViewIndex));
				documentModalActionEnabler.addAction(action);
			}
			// At this point button still refers to the last status button; a one-element
			// STATUS_FILTERS would make it the only segment.
			if (button != null) {
				button.putClientProperty(OSX_SEGMENT_POSITION, (STATUS_FILTERS.length == 1) ? OSX_SEGMENT_ONLY : OSX_SEGMENT_LAST);
			}

			// JToolBar's no-argument addSeparator goes through the addSeparator(Dimension)
			// override below, so the Mac 10.5 strut applies here too.
			addSeparator();

			action = new AckFilterAction(ackGroup, true);
			CGenericFrame.addAction(action, actionMap);
			button = addListFilterButton(devicesModel, deviceNotifiersModel, linkNotifierModel,
					true, action);
			filterButtons.put(LOCAL_ACK_STATUS_INDEX, button);

			button.putClientProperty(OSX_SEGMENT_POSITION, OSX_SEGMENT_FIRST);
			button.setIcon(getAckedIcon(true));
			button.setToolTipText(getStatusFilterTooltipText(LOCAL_ACK_STATUS_INDEX, currentViewIndex));
			documentModalActionEnabler.addAction(action);

			action = new AckFilterAction(ackGroup, false);
			CGenericFrame.addAction(action, actionMap);
			button = addListFilterButton(devicesModel, deviceNotifiersModel, linkNotifierModel,
					false, action);
			filterButtons.put(LOCAL_UNACK_STATUS_INDEX, button);

			button.putClientProperty(OSX_SEGMENT_POSITION, OSX_SEGMENT_LAST);
			button.setIcon(getAckedIcon(false));
			button.setToolTipText(getStatusFilterTooltipText(LOCAL_UNACK_STATUS_INDEX, currentViewIndex));
			documentModalActionEnabler.addAction(action);
		}

		setFloatable(false);
		setFocusable(false);

		// Keyed by the action's name "rotate-button-type" in both the input map and the action
		// map.
		Action rotateAction = new RotateButtonTypeAction(this);
		Object cmd = rotateAction.getValue(AbstractAction.NAME);
		InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_T, MenuBuilder.META_KEY | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK), cmd);
		getActionMap().put(cmd, rotateAction);
	}

	/**
	 * The index counts every child component, separators included: with filter buttons shown, 0 to
	 * 5 are status buttons, 6 is the separator and 7 the acked button. Out-of-range or non-toggle
	 * indexes are ignored. This method only selects and never deselects.
	 */
	public void setButtonSelected(int btnIndex) {
		if (btnIndex >= 0) {
			int count = getComponentCount();

			if (btnIndex < count) {
				Component comp = getComponent(btnIndex);

				if (comp instanceof JToggleButton) {
					JToggleButton btn = (JToggleButton)comp;
					btn.setSelected(true);
				}
			}
		}
	}

	/**
	 * Setting the same model again is ignored. If the icon view is active and a recount was queued
	 * while no model was set, a later event-queue task forces the recount by first moving
	 * currentViewIndex to OTHER_LIST_VIEWS. The task checks the queue counter again because a
	 * switch in between may already have cleared it.
	 */
	public void setIconViewDeviceModel(DeviceListModel model) {
		if (iconViewDeviceModel != model) {
			iconViewDeviceModel = model;

			if (currentViewIndex == ICON_VIEW_INDEX && queuedToolBarUpdates > 0) {
				SwingUtilities.invokeLater(() -> {
						if (queuedToolBarUpdates > 0) {
							// force setCurrentViewType() to update the counts
							currentViewIndex = OTHER_LIST_VIEWS;
							setCurrentViewType(ICON_VIEW_INDEX);
						}
					});
			}
		}
	}

	/**
	 * Decides whether a count reported through countChanged2 comes from a model the buttons should
	 * show. The icon view accepts every source. The device list accepts anything except a
	 * link-notifier table model, null included. Each notifier view accepts only its own model.
	 * Codes -1, -2 and -3 accept nothing, and any other value throws IllegalArgumentException.
	 */
	public final boolean isOwnerViewModel(Object viewModel) {
		switch (currentViewIndex) {
			case ICON_VIEW_INDEX:
				return true;
			case LIST_OF_DEVICES:
				if (viewModel == deviceListModel || viewModel == null || viewModel == devicesNotifyModel) return true;
				if (viewModel instanceof LinkNotifierListTable.LinkNotifierTableModel) return false;
				return  true ; // a part of the main device list
			case NOTIFIERS_FOR_LINKS:
				if (viewModel == linkNotifierModel) return true;
				break;
			case NOTIFIERS_FOR_DEVICES:
				if (viewModel == devicesNotifyModel) return true;
				break;
			case -3:
			case -2:
			case OTHER_LIST_VIEWS: // none match
				return false;
			default:
				throw new IllegalArgumentException("Invalid value for \"currentNotfiersView\": " + currentViewIndex);
		}
		return false;
	}

	/**
	 * Recounts from the device list model in that view and from the device-notifier model
	 * otherwise, icon view included, then pushes each count to its button. The link view and a
	 * null model leave the buttons unchanged.
	 */
	public final void refresh() {
		FilteredDeviceTreeTableModel filterModel = currentViewIndex == LIST_OF_DEVICES ? deviceListModel : devicesNotifyModel;

		if (filterModel != null && currentViewIndex != NOTIFIERS_FOR_LINKS) {
			boolean refreshModel = true;
			final int ACK_INCLUDING_REASON_IDX = 10;
			filterModel.getDeviceStatusCounts(statusCounts, ACK_INCLUDING_REASON_IDX,  true);

			for (Map.Entry<Integer, AbstractButton> e : filterButtons.entrySet()) {
				Integer index = e.getKey();
				AbstractButton button = e.getValue();
				if (index != null && button instanceof ListFilterButton) {
					ListFilterButton lfb = (ListFilterButton)button;
					lfb.countChanged(statusCounts[index]);
				}
			}
		}
	}
	/**
	 * True for a null, empty or all-zero array; {0, 0, 3} gives false.
	 */
	static boolean allZreosInts(int[] counts) {
		if (counts == null || counts.length == 0) {
			return true;
		}
		for (int k = 0; k < counts.length ;k++) {
			if (counts[k] != 0) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Switches the view and, when the counts come from a different source, refills statusCounts
	 * and pushes the counts to the buttons. Tooltips are rebuilt only when the link view is
	 * entered, left or re-entered, because only that view names links instead of devices.
	 */
	public void setCurrentViewType(int viewType) {
		if (currentViewIndex != viewType || viewType == LIST_OF_DEVICES) {
			final int lastViewIndex = currentViewIndex;
			// Computed from the old view and the raw argument, before currentViewIndex changes.
			final boolean toolTipChange = (currentViewIndex == NOTIFIERS_FOR_LINKS || viewType == NOTIFIERS_FOR_LINKS);
			// Negative codes fall back to the device list; other codes wrap modulo 4, so 5 becomes
			// LIST_OF_DEVICES.
			if (viewType < 0) {
				currentViewIndex = LIST_OF_DEVICES;
			}
			else {
				int newIndex = viewType % 4;	//check the bounds of the passed in integer
				if (newIndex == currentViewIndex && !toolTipChange ) {
					return; //no change so return;

				}
				currentViewIndex = newIndex ;

			}

			// The toolbar recomputes no counts for the link view, so without a tooltip change
			// there is nothing left to do.
			if (!toolTipChange && currentViewIndex == NOTIFIERS_FOR_LINKS) {
				return;
			}

			boolean countsChanged = false;

			// The icon view reads its counts from iconViewDeviceModel. If no model is set yet, the
			// request is counted so that setIconViewDeviceModel can replay it.
			if (currentViewIndex == ICON_VIEW_INDEX) {
				if (iconViewDeviceModel != null) {
					queuedToolBarUpdates = 0;
					iconViewDeviceModel.getDeviceStatusCounts(statusCounts, LOCAL_ACK_STATUS_INDEX);
					countsChanged = true;
				} else if (iconViewDeviceModel == null) {
					queuedToolBarUpdates++;
				}
			}
			else {
				switch (currentViewIndex) {
					case NOTIFIERS_FOR_LINKS:
						break;

					// Moving between the device list and the device-notifier view, in either
					// direction, keeps the counts on display. Otherwise NOTIFIERS_FOR_DEVICES
					// falls through to the shared recount below.
					case NOTIFIERS_FOR_DEVICES:
						if ( lastViewIndex == LIST_OF_DEVICES)
						{ break; }
					case LIST_OF_DEVICES:
						if (currentViewIndex == LIST_OF_DEVICES && lastViewIndex == NOTIFIERS_FOR_DEVICES)
						{ break; }

						FilteredDeviceTreeTableModel filterModel = currentViewIndex == LIST_OF_DEVICES
								? deviceListModel : devicesNotifyModel;
						if (filterModel != null) {
							filterModel.getDeviceStatusCounts(statusCounts, LOCAL_ACK_STATUS_INDEX, true);
							countsChanged = true;
						}
						// An all-zero notifier count falls back to counts from the icon-view model
						// or, failing that, from the device list model.
						if (currentViewIndex ==  NOTIFIERS_FOR_DEVICES
								&& allZreosInts(statusCounts)
								)
						{
							if (iconViewDeviceModel != null) {
								iconViewDeviceModel.getDeviceStatusCounts(statusCounts, LOCAL_ACK_STATUS_INDEX);
							}
							else if (deviceListModel != null) {
									deviceListModel.getDeviceStatusCounts(statusCounts, LOCAL_ACK_STATUS_INDEX, true);
								}
							countsChanged = true;
						}
						break;
				}
			}

			// Tooltip text depends only on the view type; counts are pushed only when they were
			// refilled, and never in the link view.
			for (Map.Entry<Integer, AbstractButton> e : filterButtons.entrySet()) {
				Integer index = e.getKey();
				AbstractButton button = e.getValue();
				if (toolTipChange) {
					String toolTip = getStatusFilterTooltipText(index, currentViewIndex);
					button.setToolTipText(toolTip);
				}
				if (countsChanged && button instanceof ListFilterButton
						&& currentViewIndex != NOTIFIERS_FOR_LINKS) {
					ListFilterButton filterBtn = (ListFilterButton)button;
					filterBtn.countChanged(statusCounts[index]);
				}
			}
		}
	}

	/**
	 * Has both device models recheck the changed source with ack counting on, then refreshes the
	 * buttons for the current view.
	 */
	public void onDeviceAckChanged(Object source) {

		boolean checkAckCount = true;

		if (deviceListModel != null) {
			deviceListModel.doCheckModel(source, checkAckCount, false);
		}

		if (devicesNotifyModel != null) {
			devicesNotifyModel.doCheckModel(source, checkAckCount, false);
		}

		refreshFilterButtons(source);

	}

	/**
	 * Forces a recount by parking currentViewIndex at OTHER_LIST_VIEWS and re-entering the current
	 * view, which gets past the no-change returns in setCurrentViewType. The device-notifier view
	 * is left as it is.
	 */
	public void refreshFilterButtons(Object source) {
		switch (currentViewIndex) {
			case ICON_VIEW_INDEX:
				// forcing update to tooltips for ackstate, counts & etc
				currentViewIndex = OTHER_LIST_VIEWS;
				setCurrentViewType(ICON_VIEW_INDEX);
				break;
			case NOTIFIERS_FOR_LINKS:
				// forcing update to tooltips for ackstate, counts & etc
				currentViewIndex = OTHER_LIST_VIEWS;
				setCurrentViewType(NOTIFIERS_FOR_LINKS);
				break;
			case LIST_OF_DEVICES:
				// forcing update to tooltips for ackstate, counts & etc
				currentViewIndex = OTHER_LIST_VIEWS;
				setCurrentViewType(LIST_OF_DEVICES);
				break;
			case NOTIFIERS_FOR_DEVICES:
				break;
		}
	}

	/**
	 * If the UI delegate throws a NullPointerException while measuring, reinstalls the UI for this
	 * toolbar and its children and measures once more; a second exception propagates.
	 */
	@Override
	public Dimension getPreferredSize() {
		try {
			return super.getPreferredSize();
		}
		catch (NullPointerException npe) {
			CDebug.warn("DeviceListToolBar", "Resetting UI for DeviceListToolBar due to NPE in getPreferredSize().", npe);
			CDebug.addProfileDetail("DeviceListToolBar UI reset due to "+npe);
			invalidate();
			SwingUtilities.updateComponentTreeUI(this);
			revalidate();
			return super.getPreferredSize();
		}
	}

	/**
	 * pos is the child index passed to add, and -1 appends.
	 */
	public void addSeparator(int pos) {
		addSeparator(null, pos);
	}

	@Override
	public void addSeparator(Dimension size) {
		addSeparator(size, -1);
	}

	/**
	 * On Mac OS X 10.5 a strut is used. With no size given, the UIManager's ToolBar.separatorSize
	 * is used, swapped to height by width for a horizontal bar. If that entry is absent, a 4x4
	 * default is stored there.
	 */
	public void addSeparator(Dimension size, int pos) {
		Component separator;

		if (CUtils.isMac_10_5) {
			// on Mac OS X 10.5 a plain strut is used instead of JToolBar.Separator
			if (size == null) {
				size = (Dimension)UIManager.get("ToolBar.separatorSize");

				if (size == null) {
					size = new Dimension(4, 4);
					UIManager.put("ToolBar.separatorSize", size);
				}
				else {
					if (getOrientation() == HORIZONTAL) {
						size = new Dimension(size.height, size.width);
					}
				}
			}

			if (getOrientation() == VERTICAL) {
				separator = Box.createVerticalStrut(size.height);
			}
			else {
				separator = Box.createHorizontalStrut(size.width);
			}
		}
		else {
			separator = new JToolBar.Separator(size);
		}
		add(separator, pos);
	}

	/**
	 * One listener hears both groups. Each event's command is the chosen value as text: a status
	 * number such as "3", or "true" or "false" for the ack pair.
	 */
	public void addFilterActionListener(ActionListener l) {
		statusGroup.addActionListener(l);
		ackGroup.addActionListener(l);
	}

	public void removeFilterActionListener(ActionListener l) {
		statusGroup.removeActionListener(l);
		ackGroup.removeActionListener(l);
	}

	public boolean isStatusFiltered() {
		return statusGroup.isFiltered();
	}

	/**
	 * With addFilter true the status is added to the selected buttons; with false it becomes the
	 * only selected status button. The models are updated even when no buttons were created.
	 */
	public void addStatusFilter(int status, boolean addFilter) {
		if (statusGroup != null) {
			statusGroup.select(status, true, addFilter);
		}
	}

	public void removeStatusFilter(int status) {
		if (statusGroup != null) {
			statusGroup.select(status, false, false);
		}
	}

	/**
	 * Selecting either ack state turns the other ack button off.
	 */
	public void addAckFilter(boolean acked, boolean addFilter) {
		if (ackGroup != null) {
			ackGroup.select(acked, true, addFilter);
		}
	}

	public void removeAckFilter(boolean acked) {
		if (ackGroup != null) {
			ackGroup.select(acked, false, false);
		}
	}

	/**
	 * Registers the new button for this status's count updates on every non-null model and seeds
	 * its text from the device table's count. initFilterButton then styles it, and add appends it,
	 * which also applies the current button type.
	 */
	private AbstractButton addListFilterButton(FilteredDeviceTreeTableModel deviceTableModel,
			FilteredDeviceTreeTableModel deviceNotifierModel, LinkNotifierListTable.LinkNotifierTableModel linkNotifierModel,
			int status, ToggleAction action)
	{
		ListFilterButton button = new ListFilterButton(this,action);

		if (deviceTableModel != null) {
			deviceTableModel.addStatusCountListener(status, button);
		}

		if (deviceNotifierModel != null) {
			deviceNotifierModel.addStatusCountListener(status, button);
		}

		if (linkNotifierModel != null) {
			linkNotifierModel.addStatusCountListener(status, button);
		}

		if (deviceTableModel != null) {
			button.countChanged(deviceTableModel.getDeviceStatusCount(status, true));
		}

		initFilterButton(button);

		add(button);

		return button;
	}
	/**
	 * Ack counterpart: the device models report through ack-count listeners, while the link model
	 * reports under status index 10 for acked or 11 for unacked.
	 */
	public AbstractButton addListFilterButton(FilteredDeviceTreeTableModel deviceTableModel,
			FilteredDeviceTreeTableModel deviceNotifierModel,
			LinkNotifierListTable.LinkNotifierTableModel linkNotifierModel,
			boolean ack, ToggleAction action)
	{
		ListFilterButton button = new ListFilterButton(this, action);

		if (deviceTableModel != null) {
			deviceTableModel.addAckCountListener(ack, button);
		}

		if (deviceNotifierModel != null) {
			deviceNotifierModel.addAckCountListener(ack, button);
		}

		if (linkNotifierModel != null) {
			linkNotifierModel.addStatusCountListener(ack ? LOCAL_ACK_STATUS_INDEX : LOCAL_UNACK_STATUS_INDEX, button);
		}

		if (deviceTableModel != null) {
			button.countChanged(deviceTableModel.getDeviceAckCount(ack));
		}

		initFilterButton(button);

		add(button);

		return button;
	}

	/**
	 * Null-safe change check. A real change is put on every button child, and each change triggers
	 * ButtonTypeListener.
	 */
	public void setButtonType(String type) {
		if (type != null ? !type.equals(buttonType) : buttonType != null) {
			buttonType = type;

			for (int i=0; i<getComponentCount(); i++) {
				Component comp = getComponent(i);

				if (comp instanceof AbstractButton) {
					((JComponent)comp).putClientProperty(OSX_BUTTON_TYPE, buttonType);
				}
			}
		}
	}

	public String getButtonType() {
		return buttonType;
	}

	public String getKey() {
		return "toolbar";
	}

	/**
	 * Reads the saved mask, where 0 means no filters, and turns on each filter the mask names;
	 * filters that are already on are not cleared.
	 */
	public boolean init(Preferences prefs) {
		int filterMask = prefs.getInt("filters", 0);
		setFilterMask(filterMask);
		return true;
	}

	/**
	 * Writes the mask of currently selected filters under the same "filters" key that init reads.
	 */
	public void save(Preferences prefs) {
		prefs.putInt("filters", getFilterMask());
	}

	/**
	 * Returns one of the two ack icons placed in the cache by the static block. A cleared
	 * reference is dropped from the cache and null is returned.
	 */
	public static Icon getAckedIcon(boolean acked) {
		int hash;
		if (acked)
		{ hash = Integer.MAX_VALUE; }
		else
		{ hash = Integer.MIN_VALUE; }

		Icon icon;
		int key = hash;
		synchronized (ICON_CACHE) {
			Reference<Icon> iconRef = ICON_CACHE.get(key);

			if (iconRef != null)
			{ icon = iconRef.get(); }
			else
			{ icon = null; }

			if (icon == null)
			{ ICON_CACHE.remove(key); }
		}

		return icon;
	}
	/**
	 * Maps a requested size onto ACK_ADMNDOWN_SIZES. Sizes up to 13, the midpoint of 12 and 14,
	 * use the shape's ready-made acked admin-down icon. Sizes above 48, the midpoint of 32 and 64,
	 * use 64. In between, the loop stops at the first listed size not below the request and steps
	 * back one, so 20 picks 16, 16 picks 14 and 32 picks 24. The image for that key is loaded from
	 * resources and cached weakly.
	 */
	private static Icon getAckAdminDownIcon(int size)
	{
		Icon icon;
		synchronized (ACK_ADMNDOWN_ICONS)
		{
			if (size <= (ACK_ADMNDOWN_SIZES[0] + ACK_ADMNDOWN_SIZES[1]) / 2)
			{
				icon = Vertex2DShape.ADIMINDOWN_ICON_ACK;
			}
			else
			{
				int k = 1;

				int largerSize = (ACK_ADMNDOWN_SIZES[ACK_ADMNDOWN_SIZES.length - 1]
						+ ACK_ADMNDOWN_SIZES[ACK_ADMNDOWN_SIZES.length - 2]) / 2;
				int key = ACK_ADMNDOWN_SIZES[1];

				if (size > largerSize)
				{ key = ACK_ADMNDOWN_SIZES[ACK_ADMNDOWN_SIZES.length - 1]; }
				else
				{
					for (; k < ACK_ADMNDOWN_SIZES.length && ACK_ADMNDOWN_SIZES[k] < size; k++) { }
					k--;
					key = ACK_ADMNDOWN_SIZES[k];
				}

				Reference<Icon> iconRef = ACK_ADMNDOWN_ICONS.get(key);
				icon = null;
				if (iconRef != null)
				{ icon = iconRef.get(); }

				// A failed load returns null without caching anything, so the next call tries to
				// load again.
				if (icon == null)
				{
					icon = CUtils.getImageIcon("/com/dalteren/resource/amin-xack_" + key + ".png");

					if (icon != null)
					{ ACK_ADMNDOWN_ICONS.put(key, new WeakReference<Icon>(icon)); }
				}
			}
		}
		return icon;
	}

	/**
	 * Unacked icon: the 14-pixel one when forList is true, the 16-pixel one otherwise.
	 */
	public static Icon getStatusIcon(int status, boolean forList) {
		return getStatusIcon(status, false, forList);
	}

	public static Icon getStatusIcon(int status, boolean ack, boolean forList) {
		return getStatusIcon(status, ack, ICON_SIZES[forList ? 0 : 1]);
	}

	/**
	 * Status 3 at size 16 gives key 16003, and its acked form gives -(16003 + 1) = -16004. Acked
	 * admin-down bypasses this cache. On a miss, an unacked key is removed and null is returned,
	 * since only the static block fills those keys. An acked key is built from the unacked icon
	 * and cached, even when the result is null.
	 */
	private static Icon getStatusIcon(int status, boolean ack, int size) {

		int hash = status;
		hash += size * 1000;
		if (ack)
		{
			hash = -(hash + 1);  // acked keys are negative and never collide with unacked ones
		}

		final boolean isAckAdmin =  status == Vertex2D.ADMINDOWN && ack;

		if (isAckAdmin) {
			return getAckAdminDownIcon(size);
		}

		Icon icon;
		int key = hash;
		synchronized (ICON_CACHE) {
			Reference<Icon> iconRef = ICON_CACHE.get(key);

			if (iconRef != null)
			{ icon = iconRef.get(); }
			else
			{ icon = null; }

			if (icon == null)
			{
				if (ack) {
					icon = getStatusIcon(status, false, size);

					if (icon != null) {
						icon = createAckedIcon(icon, size);
					}

					ICON_CACHE.put(key, new WeakReference<Icon>(icon));
				}
				else
				{ ICON_CACHE.remove(key); }
			}
		}

		return icon;
	}

	/**
	 * Clears a translucent image the size of the status icon, then paints the icon at half opacity
	 * and the ack badge at full opacity in the bottom-right corner. A null icon gives null.
	 */
	private static Icon createAckedIcon(Icon statusIcon, int size) {
		Icon ackedIcon;

		if (statusIcon != null) {
			int w = statusIcon.getIconWidth(), h = statusIcon.getIconHeight();

			Image img = GraphicsEnvironment.getLocalGraphicsEnvironment().
					getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(w, h, Transparency.TRANSLUCENT);

			Graphics2D g2 = (Graphics2D)img.getGraphics();
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0, 0, w, h);

			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			statusIcon.paintIcon(null, g2, 0, 0);

			g2.setComposite(AlphaComposite.SrcOver);

			final Icon ackIcon;

			switch (size) {
				case 32:
					ackIcon = ACK_ICON_16;
					break;
				default:
					ackIcon = ACK_ICON_12;
					break;
			}

			ackIcon.paintIcon(null, g2, w - ackIcon.getIconWidth(), h - ackIcon.getIconHeight());
			g2.dispose();

			ackedIcon = new ImageIcon(img);
		}
		else {
			ackedIcon = null;
		}

		return ackedIcon;
	}

	/**
	 * Collects the shape's status badge, with the okay badge standing in for UP when no badge
	 * exists, followed by the icon at each of the four cache sizes. Entries that are not
	 * ImageIcon, null included, are skipped; ack affects only the sized icons.
	 */
	public static List<Image> getStatusIcons(int status) {
		return getStatusIcons(status, false);
	}

	public static List<Image> getStatusIcons(int status, boolean ack) {
		List<Image> statusIcons = new LinkedList<Image>();

		Icon icon = Vertex2DShape.getStatusBadge(status);

		if (icon == null && status == Vertex2D.UP) {
			icon = Vertex2DShape.OKAY_BADGE;
		}

		if (icon instanceof ImageIcon) {
			statusIcons.add(((ImageIcon)icon).getImage());
		}

		for (int element : ICON_SIZES) {
			icon = getStatusIcon(status, ack, element);
			if (icon instanceof ImageIcon) {
				statusIcons.add(((ImageIcon)icon).getImage());
			}
		}

		return statusIcons;
	}

	/**
	 * An InternalError while painting is logged and leads to a UI reinstall and a repaint request
	 * instead of propagating.
	 */
	@Override
	public void paint(Graphics g) {
		try {
			super.paint(g);
		}
		catch (InternalError err) {
			CDebug.warn("DeviceListToolBar", "Resetting UI for DeviceListToolBar due to error in paint.", err);
			CDebug.addProfileDetail("DeviceListToolBar UI reset due to "+err);
			invalidate();
			SwingUtilities.updateComponentTreeUI(this);
			revalidate();
			repaint();
		}
	}

	/**
	 * Chooses the background painting for the current style.
	 */
	@Override
	protected final void paintComponent(Graphics g)
	{
		if (!GuiUtils.isIMClassicStyle())
		{ paintComponent_591(g); }
		else
		{ paintComponent_classic(g); }
	}

	/**
	 * On Windows paints two vertical gradients split at y = 14 over the default background, then
	 * two one-pixel lines along the bottom edge; other platforms keep the default painting.
	 */
	private void paintComponent_classic(Graphics g)
	{
		super.paintComponent(g);

		if (CUtils.isWindows) {
			Graphics2D g2 = (Graphics2D)g;
			int width = getWidth();
			int height = getHeight();

			int midY = 14;
			final GradientPaint topGradient = new GradientPaint(0, 0, new Color(250, 252, 253),     0, midY, new Color(230, 240, 250), false);
			final GradientPaint bottomGradient = new GradientPaint(0, midY, new Color(220, 230, 244), 0, height - 2, new Color(221, 233, 247), false);
			final Color bottomLine1 = new Color(228, 239, 251);
			final Color bottomLine2 = new Color(205, 218, 234);
			g2.setPaint(topGradient);
			g2.fillRect(0, 0, width, midY);
			g2.setPaint(bottomGradient);
			g2.fillRect(0, midY, width, height - 1);
			g2.setColor(bottomLine1);
			g2.drawLine(0, height - 2, width, height - 2);
			g2.setColor(bottomLine2);
			g2.drawLine(0, height - 1, width, height - 1);
		}
	}

	/**
	 * On Windows fills with the normal background lightened by 12, on other non-Mac systems
	 * lightened by 16; Mac keeps the UI's own painting.
	 */
	private void paintComponent_591(Graphics g)
	{
		super.paintComponent(g);

		if (CUtils.isWindows) {

			Graphics2D g2 = (Graphics2D)g;

			int width  = getWidth();
			int height = getHeight();

			Color bkColor =  GuiUtils.getNormalBackground();
			bkColor = CSStyleFile.getLighterColor(bkColor, 12);
			g2.setColor(bkColor);
			g2.fillRect(0, 0, width, height);
		} else if (!CUtils.isMac) {
			Color newBaseColor = GuiUtils.getNormalBackground();

			Color lighter = CSStyleFile.getLighterColor(newBaseColor, 16);
			Graphics2D g2 = (Graphics2D)g;
			int width = getWidth();
			int height = getHeight();

			g2.setColor(lighter);
			g2.fillRect(0, 0, width, height);
		}
	}

	/**
	 * Every button added by any route gets the shared type listener and the current button type,
	 * inside the same tree lock as the add.
	 */
	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		synchronized (getTreeLock()) {
			super.addImpl(comp, constraints, index);

			if (comp instanceof AbstractButton) {
				comp.addPropertyChangeListener(OSX_BUTTON_TYPE, BUTTON_TYPE_LISTENER);
				((JComponent)comp).putClientProperty(OSX_BUTTON_TYPE, buttonType);
			}
		}
	}

	/**
	 * Turns on the filter for each set bit, adding to the current selection rather than replacing
	 * it; unset bits leave the current filters as they are.
	 */
	protected void setFilterMask(int mask) {
		if ((mask & OKAY_FILTER_MASK) != 0) {
			addStatusFilter(3, true);
		}
		if ((mask & DOWN_FILTER_MASK) != 0) {
			addStatusFilter(7, true);
		}
		if ((mask & ALARM_FILTER_MASK) != 0) {
			addStatusFilter(5, true);
		}
		if ((mask & WARNING_FILTER_MASK) != 0) {
			addStatusFilter(4, true);
		}
		if ((mask & CRITICAL_FILTER_MASK) != 0) {
			addStatusFilter(6, true);
		}
		if ((mask & UNKNOWN_FILTER_MASK) != 0) {
			addStatusFilter(1, true);
		}
		if ((mask & ACKED_FILTER_MASK) != 0) {
			addAckFilter(true, true);
		}
		if ((mask & UNACK_FILTER_MASK) != 0) {
			addAckFilter(false, true);
		}
	}

	/**
	 * Inverse of setFilterMask, read from the actions' states; when the filter buttons were not
	 * created, every bit is 0.
	 */
	private int getFilterMask() {
		int mask = 0;

		if (statusGroup.isFiltered(3)) {
			mask |= OKAY_FILTER_MASK;
		}
		if (statusGroup.isFiltered(7)) {
			mask |= DOWN_FILTER_MASK;
		}
		if (statusGroup.isFiltered(5)) {
			mask |= ALARM_FILTER_MASK;
		}
		if (statusGroup.isFiltered(4)) {
			mask |= WARNING_FILTER_MASK;
		}
		if (statusGroup.isFiltered(6)) {
			mask |= CRITICAL_FILTER_MASK;
		}
		if (statusGroup.isFiltered(1)) {
			mask |= UNKNOWN_FILTER_MASK;
		}
		if (ackGroup.isFiltered(true)) {
			mask |= ACKED_FILTER_MASK;
		}
		if (ackGroup.isFiltered(false)) {
			mask |= UNACK_FILTER_MASK;
		}

		return mask;
	}

	/**
	 * Places the count text before the icon and keeps the button out of focus traversal;
	 * "hideActionText" false keeps the text shown even though the button has an action.
	 */
	private static void initFilterButton(AbstractButton button) {
		button.putClientProperty("hideActionText", Boolean.FALSE);
		button.setHorizontalTextPosition(AbstractButton.LEADING);
		button.setVerticalTextPosition(AbstractButton.CENTER);
		button.setFocusable(false);

		if (FOREGROUND_INVERTER != null) {
			button.addItemListener(FOREGROUND_INVERTER);
		}
	}

	/**
	 * The wording names links in the link view and devices otherwise. ADMINDOWN shares the DOWN
	 * text, and unlisted status values give null.
	 */
	private static String getStatusFilterTooltipText(int status, int viewType) {
		String tip = null, typeStr = viewType == NOTIFIERS_FOR_LINKS ?
				GUIResources.getPlural("tooltip", 2, "link", "links")
				: GUIResources.getPlural("tooltip", 2, "device", "devices");

		switch (status) {
			case Vertex2D.ADMINDOWN:
			case Vertex2D.DOWN:
				tip = MessageFormat.format(GUIResources.getText("tooltip", "List DOWN {0}"), typeStr);
				break;
			case Vertex2D.ALARM:
				tip = MessageFormat.format(GUIResources.getText("tooltip", "List {0} in ALARM state"), typeStr);
				break;
			case Vertex2D.WARNING:
				tip = MessageFormat.format(GUIResources.getText("tooltip", "List {0} in WARNING state"), typeStr);
				break;
			case Vertex2D.CRITICAL:
				tip = MessageFormat.format(GUIResources.getText("tooltip", "List {0} in CRITICAL state"), typeStr);
				break;
			case Vertex2D.UNKNOWN:
				tip = MessageFormat.format(GUIResources.getText("tooltip", "List {0} in UNKNOWN state"), typeStr);
				break;
			case Vertex2D.UP:
				tip = MessageFormat.format(GUIResources.getText("tooltip", "List OK {0}"), typeStr);
				break;
			case LOCAL_ACK_STATUS_INDEX:
				tip = MessageFormat.format(GUIResources.getText("tooltip", "List Acknowledged {0}"), typeStr);
				break;
			case LOCAL_UNACK_STATUS_INDEX:
				tip = MessageFormat.format(GUIResources.getText("tooltip", "List Un-Acknowledged {0}"), typeStr);
				break;
		}

		return tip;
	}

	/**
	 * Toggle button whose text is its live count. Its width does not shrink as the count changes,
	 * and countChanged2 accepts a count only when the toolbar says the reporting model belongs to
	 * the current view.
	 */
	public static final class ListFilterButton extends GenericToggleButton implements CountListener {
		/**
		 * Three digits set the starting width, so counts of up to three digits fit without the
		 * button growing.
		 */
		private static final String SIZING_STRING = "000";
		private static final Icon NO_ICON = null;

		/**
		 * Widest preferred width reported so far; -1 means none yet.
		 */
		private int preferredWidth = -1;

		private final DeviceListToolBar toolBar;

		private ListFilterButton(DeviceListToolBar toolBar, ToggleAction action) {
			super(SIZING_STRING, NO_ICON, action);
			this.toolBar = toolBar;
			this.setHorizontalAlignment(TRAILING);
		}

		@Override
		public void setIcon(Icon i) {
			// An icon change clears the width memory and measures again with the sizing text, so
			// the new icon sets the minimum width; the count text is restored afterwards.
			Icon oldIcon = getIcon();

			super.setIcon(i);

			Icon newIcon = getIcon();

			if (oldIcon != newIcon) {
				String oldText = getText();
				preferredWidth = -1;
				setText(SIZING_STRING);
				getPreferredSize();
				setText(oldText);

			}
		}

		// the button never gets narrower than the widest size it has reported
		@Override
		public Dimension getPreferredSize() {
			// A button that measured 40 wide with "000" still reports 40 when the text "7" alone
			// would need 30.
			Dimension preferredSize = super.getPreferredSize();
			if (preferredSize.width < preferredWidth){

				preferredSize.width = preferredWidth;

			}	else {

				preferredWidth = preferredSize.width;

			}

			return preferredSize;
		}

		/**
		 * Unconditional update used by refresh and setCurrentViewType; countChanged2 checks the
		 * source first.
		 */
		@Override
		public void countChanged(int count) {
			setText(String.valueOf(count));
		}

		@Override
		public void countChanged2(int newCount, Object callingFrom) {
			if (toolBar != null && toolBar.isOwnerViewModel(callingFrom)) {
				setText(String.valueOf(newCount));
			}
		}
	}

	/**
	 * Bound in the constructor to Meta+Alt+Shift+T; each press moves the toolbar to the next Mac
	 * button style in TYPES and prints it to standard output.
	 */
	private static class RotateButtonTypeAction extends AbstractAction {
		private static final String[] TYPES =
		{ "icon", "text", "toggle", "toolbar", "well", "round", "texturedRound", "disclosure", "scrollColumnSizer", "combobox",
				"comboboxInternal", "comboboxEndCap",
				"square", "gradient", "bevel", "textured", "roundRect", "recessed", "help", "segmented", "segmentedRoundRect",
				"segmentedCapsule", "segmentedTextured" };

		private final DeviceListToolBar toolbar;

		RotateButtonTypeAction(DeviceListToolBar tb) {
			super("rotate-button-type");

			toolbar = tb;
		}

		public void actionPerformed(ActionEvent e) {
			String currentType = toolbar.getButtonType();

			int i;
			for (i=0; i<TYPES.length; i++) {
				if (TYPES[i].equalsIgnoreCase(currentType)) {
					break;
				}
			}
			// A type not found leaves i at TYPES.length. Such a type, like the last entry, wraps
			// to the first entry, "icon".
			if (++i >= TYPES.length) {
				i = 0;
			}

			toolbar.setButtonType(TYPES[i]);
			System.out.println(toolbar.getButtonType());
		}
	}

	/**
	 * Links toggle actions to the models they filter. Each action registers itself on construction
	 * and forwards every click to actionPerformed here. That method turns the action command back
	 * into a value and hands it to the subclass's select, which updates the models and the action
	 * states and notifies the registered listeners.
	 */
	private abstract static class FilterButtonGroup implements ActionListener {
		protected final List<ListFilterAction> toggleActions = new LinkedList<ListFilterAction>();
		protected final List<ActionListener> actionListeners = new LinkedList<ActionListener>();

		protected final FilteredDeviceTreeTableModel devicesModel;

		protected final FilteredDeviceTreeTableModel notifiersModel;

		FilterButtonGroup(FilteredDeviceTreeTableModel devices, FilteredDeviceTreeTableModel notifiers) {
			devicesModel = devices;
			notifiersModel = notifiers;
		}

		public void addActionListener(ActionListener l) {
			if (l != null) {
				actionListeners.add(l);
			}
		}

		public void removeActionListener(ActionListener l) {
			actionListeners.remove(l);
		}

		public void add(ListFilterAction lfa) {
			if (!toggleActions.contains(lfa)) {
				toggleActions.add(lfa);
			}
		}

		/**
		 * A shift-click passes addFilter true, so the value is added to the selection instead of
		 * replacing it.
		 */
		public void actionPerformed(ActionEvent e) {
			Object cmdValue = getActionCommandValue(e.getActionCommand());

			Iterator<ListFilterAction> itr = toggleActions.iterator();
			ListFilterAction action = null;

			// Stops at the first action whose value matches. The test below repeats the match
			// check because the loop also ends when the actions run out.
			while (itr.hasNext() && (action == null || !equals(cmdValue, action.getValue()))) {
				action = itr.next();
			}
			
			if (action != null && equals(cmdValue, action.getValue())) {
				select(cmdValue, action.getState(), (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
			}
		}

		/**
		 * True when any action is on; false when there are no actions.
		 */
		public boolean isFiltered() {
			boolean filtered = false;

			Iterator<ListFilterAction> itr = toggleActions.iterator();
			ListFilterAction action;

			while (!filtered && itr.hasNext()) {
				action = itr.next();
				filtered = action.getState();
			}

			return filtered;
		}

		/**
		 * State of the first action holding value; false when no action does.
		 */
		public boolean isFiltered(Object value) {
			Iterator<ListFilterAction> itr = toggleActions.iterator();
			ListFilterAction action;

			while (itr.hasNext()) {
				action = itr.next();

				if (action != null && equals(value, action.getValue())) {
					return action.getState();
				}
			}

			return false;
		}

		public abstract void select(Object value, boolean selected, boolean addFilter);

		protected void fireActionEvent(ActionEvent evt) {
			Iterator<ActionListener> itr = actionListeners.iterator();

			while (itr.hasNext()) {
				itr.next().actionPerformed(evt);
			}
		}

		/**
		 * Null-safe equality, so a null command matches only a null value.
		 */
		protected boolean equals(Object o1, Object o2) {
			return o1 == null ? o2 == null : o1.equals(o2);
		}

		protected abstract Object getActionCommandValue(String actionCommand);
	}

	/**
	 * Toggle action carrying a filter value. Its action command is String.valueOf(value), which
	 * the group's getActionCommandValue parses back: status 3 gives the command "3" and acked
	 * gives "true".
	 */
	private abstract static class ListFilterAction extends ToggleAction {
		private final Object value;

		private final ActionListener listener;

		ListFilterAction(FilterButtonGroup group, Object val) {
			super("filter-view-");

			value = val;

			// The name gets a readable suffix from the subclass, for example "filter-view-ack".
			putValue(AbstractAction.NAME, "filter-view-" + getActionCommand(val));
			putValue(AbstractAction.ACTION_COMMAND_KEY, String.valueOf(val));
			group.add(this);

			listener = group;
		}

		/**
		 * The state is changed only when it differs, so setSelected runs only for real changes.
		 */
		public void setState(boolean b) {
			if (b != getState()) {
				state = b;
				setSelected(state);
			}
		}

		/**
		 * After the toggle's own handling, the group decides how the click affects the models and
		 * the other buttons.
		 */
		public void actionPerformed(ActionEvent evt) {
			super.actionPerformed(evt);

			if(listener != null)
			{ listener.actionPerformed(evt); }
		}

		public Object getValue() {
			return value;
		}

		protected abstract String getActionCommand(Object value);
	}

	private static class StatusFilterAction extends ListFilterAction {
		StatusFilterAction(FilterButtonGroup group, int s) {
			super(group, s);
		}

		public int getStatus() {
			Object value = getValue();
			int status;

			if (value instanceof Number) {
				status = ((Number)value).intValue();
			}
			else {
				status = -1;
			}

			return status;
		}

		/**
		 * Names the action after the matching Vertex2D.STATUSTYPES entry; non-numeric or
		 * out-of-range values give an empty suffix.
		 */
		protected String getActionCommand(Object value) {
			int status;

			if (value instanceof Number) {
				status = ((Number)value).intValue();
			}
			else {
				status = -1;
			}

			if (status >= 0 && status < Vertex2D.STATUSTYPES.length) {
				return Vertex2D.STATUSTYPES[status];
			}
			else {
				return "";
			}
		}
	}

	private static class AckFilterAction extends ListFilterAction {
		AckFilterAction(FilterButtonGroup group, boolean ack) {
			super(group, ack);
		}

		public boolean getAck() {
			return Boolean.TRUE.equals(getValue());
		}

		protected String getActionCommand(Object value) {
			return Boolean.TRUE.equals(value) ? "ack" : "noack";
		}
	}

	/**
	 * When a button is deselected, restores the look and feel's Button.foreground.
	 */
	private static class ForegroundInverter implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			AbstractButton c = (AbstractButton)e.getSource();

			if (c.isSelected()) {
				c.setForeground(Color.white);
			}
			else {
				c.setForeground(UIManager.getColor("Button.foreground"));
			}
		}
	}

	/**
	 * Applies status selections to the device models and, when present, the link model, then
	 * updates the actions' states.
	 */
	private static class StatusButtonGroup extends FilterButtonGroup {
		final LinkNotifierListTable.LinkNotifierTableModel linkNotifierModel;

		StatusButtonGroup(FilteredDeviceTreeTableModel devices, FilteredDeviceTreeTableModel notifiers,
				LinkNotifierListTable.LinkNotifierTableModel linkNotifierModel)
		{
			super(devices, notifiers);
			this.linkNotifierModel = linkNotifierModel;
		}

		/**
		 * Non-numeric values are ignored and no event is fired.
		 */
		@Override
		public void select(Object value, boolean selected, boolean addFilter) {

			if (value instanceof Number) {
				int status = ((Number)value).intValue();
				Iterator<ListFilterAction> itr = toggleActions.iterator();
				StatusFilterAction action;

				// devicesModel must be non-null here; only the notifier models are checked.
				if (selected) {
					devicesModel.addStatusFilter(status, addFilter);

					if (notifiersModel != null) {
						notifiersModel.addStatusFilter(status, addFilter);
					}
					if (linkNotifierModel != null) {
						linkNotifierModel.addStatusFilter(status, addFilter);
					}

					// Exclusive select: each action's state becomes whether it holds this status,
					// so only this button stays on. This pass uses up the iterator, which the
					// block below does not need in this case.
					if (!addFilter) {
						while (itr.hasNext()) {
							action = (StatusFilterAction)itr.next();

							if (action != null) {
								boolean equalStatus = equals(value, action.getValue());
								action.setState(equalStatus);
							}
						}
					}
				}
				else {
					devicesModel.removeStatusFilter(status);

					if (notifiersModel != null) {
						notifiersModel.removeStatusFilter(status);
					}
					if (linkNotifierModel != null) {
						linkNotifierModel.removeStatusFilter(status);
					}
				}

				// A deselect or an additive select changes only the matching action.
				if (!selected || addFilter) {
					while (itr.hasNext()) {
						action = (StatusFilterAction)itr.next();

						if (action != null && equals(value, action.getValue())) {
							action.setState(selected);
							break;
						}
					}
				}
				// Fires even when no state changed.
				fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, String.valueOf(value)));
			}
		}

		@Override
		protected Object getActionCommandValue(String cmd) {
			return getStatusForCommand(cmd);
		}

		/**
		 * An unparsable command is logged and treated as status 3, the status setFilterMask uses
		 * for OKAY.
		 */
		static int getStatusForCommand(String cmd) {
			int status;

			try {
				status = Integer.parseInt(cmd);
			}
			catch (NumberFormatException err) {
				CDebug.error("DeviceListToolBar", "Unable to get status for actionCommand: " + cmd, err);
				status = 3;
			}
			return status;
		}
	}

	/**
	 * Treats the two ack buttons like a radio pair that can also be left with neither button on.
	 */
	private static class AckButtonGroup extends FilterButtonGroup {
		final LinkNotifierListTable.LinkNotifierTableModel linkNotifierModel;

		AckButtonGroup(FilteredDeviceTreeTableModel devices, FilteredDeviceTreeTableModel notifiers,
				LinkNotifierListTable.LinkNotifierTableModel linkNotifierModel)
		{
			super(devices, notifiers);
			this.linkNotifierModel = linkNotifierModel;
		}

		/**
		 * value must be a Boolean or null; any other type throws ClassCastException.
		 */
		@Override
		public void select(Object value, boolean selected, boolean addFilter) {
			Boolean acked = (Boolean)value;
			Iterator<ListFilterAction> itr = toggleActions.iterator();
			ListFilterAction action;

			// Deselecting clears the device models' ack filter, whichever state was on, and turns
			// off only the matching action. The link model instead receives the (false, acked)
			// pair.
			if (!selected) {
				devicesModel.setAckFilter(null);

				if (notifiersModel != null) {
					notifiersModel.setAckFilter(null);
				}
				if (linkNotifierModel != null) {
					linkNotifierModel.setAckFilter(selected, acked);
				}

				while (itr.hasNext()) {
					action = itr.next();

					if (action != null && equals(value, action.getValue())) {
						action.setState(selected);
						break;
					}
				}
			}
			else {

				// Selecting sets acked on every model and leaves only the matching action on.
				devicesModel.setAckFilter(acked);
				if (notifiersModel != null) {
					notifiersModel.setAckFilter(acked);
				}
				if (linkNotifierModel != null) {
					linkNotifierModel.setAckFilter(selected, acked);
				}

				while (itr.hasNext()) {
					action = itr.next();

					if (action != null) {
						action.setState(equals(value, action.getValue()));
					}
				}
			}

			fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, value != null ? String.valueOf(value) : null));
		}

		/**
		 * Any text other than "true", ignoring case, maps to false; null stays null.
		 */
		@Override
		protected Object getActionCommandValue(String actionCommand) {
			Object cmdValue;

			if (actionCommand == null) {
				cmdValue = null;
			}
			else {
				cmdValue = Boolean.valueOf(actionCommand);
			}

			return cmdValue;
		}
	}

	/**
	 * Listens on each button for OSX_BUTTON_TYPE changes. Types not starting with "segmented" and
	 * buttons without a segment position are left alone.
	 */
	private static class ButtonTypeListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent e) {
			if (OSX_BUTTON_TYPE.equalsIgnoreCase(e.getPropertyName())) {
				Object source = e.getSource();

				if (source instanceof AbstractButton) {
					String newType = (String)e.getNewValue();

					if (newType.startsWith("segmented")) {
						JComponent jcomp = (JComponent)source;
						Object pos = jcomp.getClientProperty(OSX_SEGMENT_POSITION);

						if (pos != null) {
							// clear and reapply the segment position, restoring a border first if none is set
							jcomp.putClientProperty(OSX_SEGMENT_POSITION, null);

							if (jcomp.getBorder() == null) {
								Border border = UIManager.getBorder("ToggleButton.border");

								if (border == null) {
									border = UIManager.getBorder("Button.border");
								}

								jcomp.setBorder(border);
							}

							// Setting the value back after null makes putClientProperty fire a
							// change event, since it differs from the null just stored.
							jcomp.putClientProperty(OSX_SEGMENT_POSITION, pos);
						}
					}
				}
			}
		}
	}
}
