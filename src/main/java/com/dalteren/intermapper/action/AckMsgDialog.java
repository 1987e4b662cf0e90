/*
 * Gathers a message and an acknowledge-or-maintenance choice, then sends one acknowledge request
 * per map. The constructor groups the entries by map ID and builds the form through the
 * overridable init. It then calls requestAlarmPoints; when that sends a request, the dialog is
 * shown later from handleKaliResponse. AlarmPointListParser is registered for that single reply
 * and removed when it arrives. The table model's check boxes drive whether OK is enabled. OK leads
 * to doAction for each map, which builds a valuelist of targets and sends it. Device vertices on
 * open maps are marked at once, before the server's updates arrive.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.AlertableListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Acknowledges problems of devices or links, or puts them in maintenance mode, with a message.
 * The alertables are grouped by map, and one request is sent per map. For a device the server is
 * first asked for its alarm points; they are listed in a table so that only some of them can be
 * acknowledged. The dialog shows itself once that answer has come (at once for links).
 */
public class AckMsgDialog extends CGenericDialog implements ActionListener, KaliEventListener, ListSelectionListener {

	/** The tag of the alarm point list in the reply, and the attribute that asks for it. */
	protected static final String ALARM_POINT_LIST = "alarmpointlist";
	protected static final String ALARM_POINTS_ATTRIBUTE = "alarmpoints";

	protected final CIMDocPanel docPanel;
	protected final Interface.LinkUpdateListener linkUpdateListener;
	/** The alertables to act on, by the ID of their map. */
	protected final Map<Object, List<AlertableListEntry>> alertables = new LinkedHashMap<>();
	protected final JButton ok = new JButton(GUIResources.getText("button", "OK"));
	protected final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
	/** The alarm points of a device; hidden until initTable fills it. */
	protected final JTable alarmPoints = new JTable();
	protected JTextArea message;
	protected JRadioButton maintenance;
	protected JSpinner maintenanceHours;

	private final IMConnection connection;
	private final JScrollPane alarmPointsPane;

	public AckMsgDialog(Window w, CIMDocPanel panel, IMConnection server, List<AlertableListEntry> entries) {
		this(w, panel, server, entries, null);
	}

	public AckMsgDialog(Window w, CIMDocPanel panel, IMConnection server, List<AlertableListEntry> entries,
			Interface.LinkUpdateListener listener) {
		// Created with an empty title; getDefaultTitle sets the real one next, so a subclass can
		// supply its own.
		super(w, "", true);
		docPanel = panel;
		connection = server;
		linkUpdateListener = listener;
		setTitle(getDefaultTitle());
		setModality(DOCUMENT_MODAL, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		for (AlertableListEntry entry : entries) {
			if (entry != null) {
				// An entry whose map ID is "" is filed under the panel's map, so it joins the same
				// request as entries that name that map.
				Object mapID = entry.deriveMapID();
				if ("".equals(mapID) && panel != null && panel.getMap() != null)
					mapID = panel.getMap().getID();
				// LinkedHashMap keeps the order in which maps were first seen, which decides what
				// requestAlarmPoints treats as the first entry.
				alertables.computeIfAbsent(mapID, k -> new ArrayList<>()).add(entry);
			}
		}

		JPanel contentPane = new CGenericPanel(null);
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		contentPane.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));
		// init runs before the table and buttons are added, so its fields appear above them.
		init(contentPane);

		// While the table is hidden, checkOKEnabled puts no condition on OK.
		alarmPoints.setVisible(false);
		alarmPointsPane = new GenericScrollPane(alarmPoints);
		alarmPointsPane.setVisible(false);
		alarmPointsPane.setAlignmentX(0f);
		contentPane.add(alarmPointsPane);
		contentPane.add(Box.createVerticalStrut(12));

		Box buttons = new Box(BoxLayout.LINE_AXIS);
		buttons.setAlignmentX(0f);
		buttons.add(Box.createHorizontalGlue());
		layoutConfirmationButtons(buttons, ok, cancel);
		contentPane.add(buttons);
		setContentPane(contentPane);

		getRootPane().setDefaultButton(ok);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		initCancelButton(cancel);
		pack();
		WindowPositioner.setLocationRelativeTo(w, this);

		// When no request was sent, the dialog is shown at once. Because it is modal, setVisible
		// does not return until the dialog is closed.
		if (!requestAlarmPoints())
			setVisible(true);
	}

	/** Adds the message field and the choice of a plain acknowledgement or maintenance. */
	protected void init(Container contentPane) {
		JLabel label = new JLabel(GUIResources.getText("label", "Message:"));
		label.setAlignmentX(0f);
		contentPane.add(label);
		contentPane.add(Box.createVerticalStrut(4));
		message = new JTextArea(4, 32);
		message.setLineWrap(true);
		message.setWrapStyleWord(true);
		JScrollPane messagePane = new GenericScrollPane(message);
		messagePane.setAlignmentX(0f);
		contentPane.add(messagePane);
		contentPane.add(Box.createVerticalStrut(8));

		JRadioButton basic = new JRadioButton(GUIResources.getText("label", "Acknowledge"), true);
		maintenance = new JRadioButton(GUIResources.getText("label", "Maintenance for (hours, 0 = until cleared):"));
		ButtonGroup group = new ButtonGroup();
		group.add(basic);
		group.add(maintenance);
		// Whole hours from 0 to 8760 (24 × 365), where 0 means until cleared.
		maintenanceHours = new JSpinner(new SpinnerNumberModel(0, 0, 24 * 365, 1));
		maintenanceHours.setMaximumSize(maintenanceHours.getPreferredSize());
		maintenanceHours.setEnabled(false);
		// The hours can only be edited while maintenance is chosen.
		maintenance.addItemListener(e -> maintenanceHours.setEnabled(maintenance.isSelected()));
		basic.setAlignmentX(0f);
		contentPane.add(basic);
		Box row = new Box(BoxLayout.LINE_AXIS);
		row.setAlignmentX(0f);
		row.add(maintenance);
		row.add(Box.createHorizontalStrut(4));
		row.add(maintenanceHours);
		row.add(Box.createHorizontalGlue());
		contentPane.add(row);
		contentPane.add(Box.createVerticalStrut(8));
	}

	protected String getDefaultTitle() {
		return GUIResources.getText("title", "Acknowledge");
	}

	public IMConnection getConnection() {
		return connection;
	}

	/**
	 * Asks the server for the alarm points of the first alertable when it is a device. Returns
	 * false when no request was sent.
	 */
	protected boolean requestAlarmPoints() {
		// Returning false makes the constructor show the dialog at once, without a table.
		if (connection == null || !connection.isConnected() || alertables.isEmpty())
			return false;
		Map.Entry<Object, List<AlertableListEntry>> first = alertables.entrySet().iterator().next();
		// Only the first entry of the first map is looked at: a device placed later in the list
		// never triggers the request.
		AlertableListEntry entry = first.getValue().get(0);
		if (!(entry instanceof DeviceListEntry))
			return false;
		// Registered only for this reply; handleKaliResponse removes it.
		connection.setTagParser(ALARM_POINT_LIST, new AlarmPointListParser());
		connection.getAttribute(first.getKey(), Collections.singletonList(getTargetID(entry)),
				ALARM_POINTS_ATTRIBUTE, this);
		return true;
	}

	/** The alarm points of the device: listed in the table when there are any; then shown. */
	@Override
	public void handleKaliResponse(final KaliResponse evt) {
		// The reply may arrive on another thread, so it is handled again on the Swing event thread
		// before any component is touched.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> handleKaliResponse(evt));
			return;
		}
		if (connection != null && connection.isConnected())
			connection.removeTagParser(ALARM_POINT_LIST);
		// the points are offered for a single device; several are acknowledged whole
		List<AlarmPointInfo> points = getAlarmPoints(evt);
		// The table is used only when exactly one map holds exactly one entry; otherwise the
		// dialog is shown without it.
		if (!points.isEmpty() && alertables.size() == 1 && alertables.values().iterator().next().size() == 1)
			initTable(points);
		// Shown even after a refused reply, which getAlarmPoints turns into an empty list, so the
		// user can still acknowledge the whole target.
		setVisible(true);
	}

	/** The alarm points of the first value of a 200 reply; empty for any other. */
	protected static List<AlarmPointInfo> getAlarmPoints(KaliResponse evt) {
		List<AlarmPointInfo> points = new LinkedList<>();
		if (evt.getResponseCode() == KaliResponse.OK && evt.getValue() instanceof List) {
			for (Object o : (List<?>) evt.getValue()) {
				// Only the first attribute value that holds a list is read, and the break skips
				// the rest. Points without a name are dropped.
				if (o instanceof AttributeValue && ((AttributeValue) o).getValue() instanceof List) {
					for (Object p : (List<?>) ((AttributeValue) o).getValue()) {
						if (p instanceof AlarmPointInfo && ((AlarmPointInfo) p).getName() != null)
							points.add((AlarmPointInfo) p);
					}
					break;
				}
			}
		}
		return points;
	}

	@Override
	public void handleKaliUpdate(KaliUpdate evt) {
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		checkOKEnabled();
	}

	/** With the alarm points listed, OK needs at least one checked point. */
	protected void checkOKEnabled() {
		// OK is always enabled while no alarm-point model is shown. Otherwise at least one checked
		// row is needed: with 3 rows all unchecked, OK is disabled.
		boolean enabled = !alarmPoints.isVisible() || !(alarmPoints.getModel() instanceof AlarmPointTableModel);
		if (!enabled) {
			AlarmPointTableModel model = (AlarmPointTableModel) alarmPoints.getModel();
			for (int i = 0; !enabled && i < model.getRowCount(); i++)
				enabled = Boolean.TRUE.equals(model.getValueAt(i, model.getEditableColumn()));
		}
		ok.setEnabled(enabled);
	}

	protected AlarmPointTableModel createTableModel(List<AlarmPointInfo> list) {
		return new AlarmPointTableModel(list);
	}

	/** Lists the alarm points in the table and shows it. */
	protected void initTable(List<AlarmPointInfo> apList) {
		AlarmPointTableModel model = createTableModel(apList);
		alarmPoints.setModel(model);
		alarmPoints.setDefaultRenderer(AlarmPointInfo.class, new AckRenderer(alarmPoints));
		alarmPoints.getSelectionModel().addListSelectionListener(this);
		// Check-box edits reach this through fireTableCellUpdated in setValueAt, so OK follows
		// each change.
		model.addTableModelListener(e -> checkOKEnabled());
		// The viewport is the full column width and six rows high; longer lists scroll.
		alarmPoints.setPreferredScrollableViewportSize(new Dimension(
				alarmPoints.getColumnModel().getTotalColumnWidth(), alarmPoints.getRowHeight() * 6));
		alarmPoints.setVisible(true);
		alarmPointsPane.setVisible(true);
		checkOKEnabled();
		pack();
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Read before the dialog is hidden, because isShowing is false from then on.
		final boolean alarmPointsShown = alarmPoints.isShowing();
		setVisible(false);
		dispose();
		// Any source other than Cancel counts as OK, including the default button reached with
		// Enter.
		if (evt.getSource() != cancel) {
			String msg = message != null ? message.getText() : "";
			for (Map.Entry<Object, List<AlertableListEntry>> e : alertables.entrySet())
				doAction(e.getValue(), e.getKey(), msg, alarmPointsShown);
		}
	}

	/**
	 * Acknowledges the entries of one map: the checked alarm points when the table was shown for a
	 * single device, else each whole device or link.
	 */
	protected void doAction(List<AlertableListEntry> entries, Object gID, String msg, boolean alarmPointsShown) {
		StringBuilder xml = new StringBuilder(64).append("<valuelist>");
		// Marks the length of the opening tag, so the check further down can tell whether any
		// target was added.
		final int empty = xml.length();
		List<Object> wholeTargets = new LinkedList<>();
		if (alarmPointsShown && entries.size() == 1) {
			Object id = getTargetID(entries.get(0));
			AlarmPointTableModel model = (AlarmPointTableModel) alarmPoints.getModel();
			StringBuilder points = new StringBuilder();
			for (int i = 0; i < model.getRowCount(); i++) {
				// Column 1 holds the AlarmPointInfo itself.
				AlarmPointInfo info = (AlarmPointInfo) model.getValueAt(i, 1);
				if (Boolean.TRUE.equals(model.getValueAt(i, model.getEditableColumn()))) {
					// A checked device row targets the whole device, by its own ID or else the
					// entry's.
					if (info.isDevice())
						wholeTargets.add(info.getID() != null ? info.getID() : id);
					else
						points.append(info.getID()).append(',');
				}
			}
			for (Object target : wholeTargets)
				xml.append("<value target=\"").append(target).append("\"/>");
			if (points.length() > 0)
				xml.append("<value target=\"").append(id).append("\">").append(points).append("</value>");
		} else {
			for (AlertableListEntry entry : entries) {
				Object id = getTargetID(entry);
				wholeTargets.add(id);
				xml.append("<value target=\"").append(id).append("\"/>");
			}
		}
		// Nothing to send, for example when only uncheckable rows exist, so the request is skipped
		// and the toolkit beeps.
		if (xml.length() == empty) {
			getToolkit().beep();
			return;
		}
		xml.append("</valuelist>");

		boolean inMaintenance = maintenance != null && maintenance.isSelected();
		long ackTime = -1;
		if (inMaintenance) {
			int hours = ((Number) maintenanceHours.getValue()).intValue();
			// Maintenance end as epoch seconds: 2 hours at 1,000,000 s gives 1,007,200. 0 hours
			// gives 0; a plain acknowledgement keeps -1. The 3600L keeps the multiplication in
			// long.
			ackTime = hours > 0 ? System.currentTimeMillis() / 1000 + hours * 3600L : 0;
		}
		if (connection != null) {
			connection.acknowledge(gID, new String(xml), msg, ackTime, false, new AckResponseListener(this, entries));
			// the server's updates follow; show the new state of whole devices at once
			Graph2D graph = gID != null ? connection.getOpenMapByID(gID) : null;
			if (graph != null && graph.isEnabled()) {
				for (Object target : wholeTargets) {
					Vertex2D vertex = graph.getVertex2D(target);
					if (vertex != null && vertex.getType() == Vertex2D.DEVICE) {
						if (inMaintenance)
							((Device) vertex).setMaintenanceMode(true);
						else
							((Device) vertex).acknowledge();
					}
				}
			}
		}
	}

	/** Sends the un-acknowledgement of the targets in xml (a valuelist) on the map gID. */
	protected void unacknowledge(String xml, Object gID) {
		// The listener gets no entries, so a successful un-acknowledgement reloads no interfaces.
		if (connection != null)
			connection.unacknowledge(gID, xml, new AckResponseListener(this, null));
	}

	/** The vertex ID of an entry, or its own ID. */
	protected static Object getTargetID(AlertableListEntry entry) {
		// Entries that have no vertex ID are addressed by their own ID.
		Object id = entry.getVertexID();
		return id != null ? id : entry.getID();
	}

	/** Reports a refused request; links have their interfaces reloaded once it succeeded. */
	private static final class AckResponseListener implements KaliEventListener {
		private final AckMsgDialog dialog;
		private final List<AlertableListEntry> entries;

		AckResponseListener(AckMsgDialog d, List<AlertableListEntry> list) {
			dialog = d;
			entries = list;
		}

		@Override
		public void handleKaliResponse(KaliResponse evt) {
			// A refused request is reported through a message dialog shown later, with the
			// server's text when it sent any.
			if (evt.getResponseCode() != KaliResponse.OK) {
				Object value = evt.getValue();
				OptionDialogFactory.showMessageDialogLater(dialog.getOwner(),
						GUIResources.getText("errors", "Unable to change the acknowledgement."),
						value != null ? value.toString() : "", dialog.getDefaultTitle(), JOptionPane.ERROR_MESSAGE);
			} else if (dialog.linkUpdateListener != null && entries != null) {
				// IDs are sent as strings; String.valueOf turns a null ID into "null".
				List<String> ids = new ArrayList<>(entries.size());
				for (AlertableListEntry entry : entries)
					ids.add(String.valueOf(entry.getID()));
				dialog.linkUpdateListener.updateInterfaces(ids);
			}
		}

		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}

	/** One alarm point of a device: the device itself or one of its problems. */
	public static class AlarmPointInfo implements Cloneable {
		/**
		 * Not final, so setID can readdress a point after it was parsed.
		 */
		private Object id;
		private final Object deviceID;
		private final String name;
		private final int severity;
		private final boolean device;
		private final boolean acknowledged;
		private final boolean maintenanceMode;
		private final boolean enabled;

		public AlarmPointInfo(Object id, Object deviceID, String name, int severity, boolean device,
				boolean acknowledged, boolean maintenanceMode, boolean enabled) {
			this.id = id;
			this.deviceID = deviceID;
			this.name = name;
			this.severity = severity;
			this.device = device;
			this.acknowledged = acknowledged;
			this.maintenanceMode = maintenanceMode;
			this.enabled = enabled;
		}

		public Object getID() { return id; }
		public void setID(Object newID) { id = newID; }
		public Object getDeviceID() { return deviceID; }
		public String getName() { return name; }
		public int getSeverity() { return severity; }
		public boolean isDevice() { return device; }
		public boolean isAcknowledged() { return acknowledged; }
		public boolean isInMaintenanceMode() { return maintenanceMode; }
		public boolean isEnabled() { return enabled; }

		@Override
		public AlarmPointInfo clone() {
			try {
				// A shallow copy: the clone shares the ID and device ID objects.
				return (AlarmPointInfo) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e);
			}
		}

		@Override
		public String toString() { return name; }
	}

	/**
	 * The alarm points, one a row: a check box (the editable column), the point, its severity and
	 * its state. Only enabled points not yet acknowledged or in maintenance can be checked; they
	 * start checked.
	 */
	public static class AlarmPointTableModel extends AbstractTableModel {
		protected static final String[] COLUMN_NAMES = {
			GUIResources.getText("column", "Ack"),
			GUIResources.getText("column", "Alarm Point"),
			GUIResources.getText("column", "Severity"),
			GUIResources.getText("column", "State")};

		protected final List<AlarmPointInfo> points;
		private final String[] columnNames;
		private final boolean[] checked;

		public AlarmPointTableModel(List<AlarmPointInfo> list) {
			this(list, COLUMN_NAMES);
		}

		protected AlarmPointTableModel(List<AlarmPointInfo> list, String[] names) {
			// Rows are a private copy of the list; checked runs parallel to them, one flag per
			// row.
			points = new ArrayList<>(list);
			columnNames = names;
			checked = new boolean[points.size()];
			// Each checkable point starts checked and every other point unchecked, and since those
			// cannot be edited they stay unchecked.
			for (int i = 0; i < checked.length; i++)
				checked[i] = isCheckable(points.get(i));
		}

		private static boolean isCheckable(AlarmPointInfo info) {
			return info.isEnabled() && !info.isAcknowledged() && !info.isInMaintenanceMode();
		}

		@Override
		public int getRowCount() { return points.size(); }

		@Override
		public int getColumnCount() { return columnNames.length; }

		@Override
		public String getColumnName(int column) { return columnNames[column]; }

		@Override
		public Class<?> getColumnClass(int column) {
			switch (column) {
				case 0: return Boolean.class;
				case 1: return AlarmPointInfo.class;
				case 2: return Integer.class;
				default: return String.class;
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == getEditableColumn() && isCheckable(points.get(row));
		}

		@Override
		public Object getValueAt(int row, int column) {
			AlarmPointInfo info = points.get(row);
			switch (column) {
				case 0: return checked[row];
				case 1: return info;
				case 2: return info.getSeverity();
				case 3:
					if (info.isInMaintenanceMode())
						return GUIResources.getText("label", "Maintenance");
					return info.isAcknowledged() ? GUIResources.getText("label", "Acknowledged") : "";
				default: return null;
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			// setValueAt repeats the editability rule, so a direct call cannot check a locked row
			// either.
			if (column == getEditableColumn() && isCheckable(points.get(row))) {
				checked[row] = Boolean.TRUE.equals(value);
				fireTableCellUpdated(row, column);
			}
		}

		protected int getEditableColumn() { return 0; }
	}

	/** Shows an alarm point by name: bold for the device itself, greyed when disabled. */
	public static class AckRenderer extends DefaultTableCellRenderer {
		private final Font plain;
		private final Font bold;

		public AckRenderer(JTable table) {
			plain = table.getFont();
			// The bold variant is derived only when the table has a font.
			bold = plain != null ? plain.deriveFont(Font.BOLD) : null;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// The superclass shows value.toString(), which is the point's name.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value instanceof AlarmPointInfo) {
				AlarmPointInfo info = (AlarmPointInfo) value;
				setFont(info.isDevice() ? bold : plain);
				setEnabled(info.isEnabled());
			}
			return this;
		}
	}

	/**
	 * Parses &lt;alarmpointlist&gt; (of &lt;alarmpoint id name severity type device acked
	 * maintenance enabled/&gt;) into a list of AlarmPointInfo, which becomes the value of the
	 * &lt;value&gt; element around it.
	 */
	private static final class AlarmPointListParser extends KaliElementHandler {
		/**
		 * Compared with each element's uniqueID to pick out the alarmpoint elements.
		 */
		private static final int ALARM_POINT = getNameID("alarmpoint");
		private int tag;
		private Object parentValue;
		private AttributeValue target;
		private List<AlarmPointInfo> points;

		@Override
		public void parse(XMLName name, KaliAttributes atts, Object parentValue) throws ParseException {
			super.parse(name, atts, parentValue);
			tag = name.uniqueID;
			this.parentValue = parentValue;
			points = new LinkedList<>();
			target = null;
			if (parentValue instanceof List && !((List<?>) parentValue).isEmpty()) {
				Object last = ((List<?>) parentValue).get(((List<?>) parentValue).size() - 1);
				if (last instanceof AttributeValue)
					target = (AttributeValue) last;
			}
		}

		@Override
		public void startElement(XMLName name, KaliAttributes atts) {
			if (name.uniqueID == ALARM_POINT) {
				int severity;
				try {
					// A missing or non-numeric severity, where parseInt throws, counts as 0.
					severity = Integer.parseInt(atts.get("severity"));
				} catch (NumberFormatException e) {
					severity = 0;
				}
				// acked and maintenance are true only for exactly "true"; enabled is true unless
				// exactly "false", so a missing attribute means enabled.
				points.add(new AlarmPointInfo(atts.get("id"), atts.get("device"), atts.get("name"), severity,
						"device".equals(atts.get("type")), "true".equals(atts.get("acked")),
						"true".equals(atts.get("maintenance")), !"false".equals(atts.get("enabled"))));
			}
		}

		@Override
		public void endElement(XMLName name) {
			// Only the end of the list tag itself finishes parsing; the end of each alarmpoint is
			// passed over.
			if (name.uniqueID == tag) {
				if (target != null)
					target.setValue(points);
				endParsing();
			}
		}

		/** The parent's list, whose last value receives the points; the points without one. */
		@Override
		public Object getValue() {
			return target != null ? parentValue : points;
		}
	}
}
