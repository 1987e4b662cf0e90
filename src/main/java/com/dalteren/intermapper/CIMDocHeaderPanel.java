/*
 * Shows a strip of five counters with drop-down lists for the current map: devices, down devices,
 * alarms, warnings and charts. The panel listens for "map" and "enabled" property changes from the
 * document panel and its parent. A new map swaps the graph's list models into each combo box's
 * PopupComboBoxModel, and the enabled state reaches the combo boxes only while a map is set. Each
 * combo box writes its item count into its paired NumberLabel when it is enabled. Picking an entry
 * either brings a device into view or opens a chart.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.FontCache;
import com.dalteren.gui.swing.GenericListCellRenderer;
import com.dalteren.gui.swing.IconButtonComboBox;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.intermapper.chart.ChartManager;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.util.CGenericResourceBundle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicLabelUI;

public class CIMDocHeaderPanel extends JPanel implements ActionListener, PropertyChangeListener {
	public static final ImageIcon OKAY_ICON = CUtils.getImageIcon("/com/dalteren/resource/status_okay.gif");
	public static final ImageIcon DOWN_ICON = CUtils.getImageIcon("/com/dalteren/resource/status_down.gif");
	public static final ImageIcon CRITICAL_ICON = CUtils.getImageIcon("/com/dalteren/resource/critical_status.gif");
	public static final ImageIcon ALARM_ICON = CUtils.getImageIcon("/com/dalteren/resource/status_alarm.gif");
	public static final ImageIcon WARNING_ICON = CUtils.getImageIcon("/com/dalteren/resource/status_warning.gif");
	public static final ImageIcon UNKNOWN_ICON = CUtils.getImageIcon("/com/dalteren/resource/unknown_status.gif");
	public static final ImageIcon CHARTS_ICON = CUtils.getImageIcon("/com/dalteren/resource/chart.gif");
	private static final Border DEFAULT_BORDER =
		BorderFactory.createCompoundBorder(
			BorderFactory.createRaisedBevelBorder(),
			BorderFactory.createEmptyBorder(2, 4, 2, 4));
	private final NumberLabel mOkayLabel = new NumberLabel(" Devices");
	private final NumberLabel mDownLabel = new NumberLabel(" Down");
	private final NumberLabel mAlarmLabel = new NumberLabel(" Alarms");
	private final NumberLabel mWarningLabel = new NumberLabel(" Warnings");
	private final NumberLabel mChartLabel = new NumberLabel(" Charts");
	/**
	 * Each combo box starts with no list model, so it shows only the "(none)" row and a count of 0
	 * until setGraph supplies the map's lists.
	 */
	private final PopupComboBox mOkayButton = new PopupComboBox(mOkayLabel, OKAY_ICON, new PopupComboBoxModel(null));
	private final PopupComboBox mDownButton = new PopupComboBox(mDownLabel, DOWN_ICON, new PopupComboBoxModel(null));
	private final PopupComboBox mAlarmButton = new PopupComboBox(mAlarmLabel, ALARM_ICON, new PopupComboBoxModel(null));
	private final PopupComboBox mWarningButton = new PopupComboBox(mWarningLabel, WARNING_ICON, new PopupComboBoxModel(null));
	private final PopupComboBox mChartButton = new PopupComboBox(mChartLabel, CHARTS_ICON, new PopupComboBoxModel(null));
	private Graph2D mGraph2D;
	
	/**
	 * Starts with a null layout and then installs a horizontal BoxLayout; glue around the five
	 * label/combo pairs spreads them across the width.
	 */
	public CIMDocHeaderPanel(CIMDocPanel documentPanel) {
		super(null, true);
		documentPanel.addPropertyChangeListener(this);
		BoxLayout layout = new BoxLayout(this, BoxLayout.X_AXIS);
		this.setLayout(layout);
		DeviceListRenderer renderer = new DeviceListRenderer();
		Border border = BorderFactory.createEmptyBorder(0, 4, 0, 2);
		
		mOkayLabel.setLabelFor(mOkayButton);
		mOkayLabel.setForeground(Color.black);
		mOkayLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		mOkayLabel.setBorder(border);
		this.add(Box.createHorizontalGlue());
		this.add(mOkayLabel);
		mOkayButton.setRenderer(renderer);
		this.add(mOkayButton);
		this.add(Box.createHorizontalGlue());
		
		mDownLabel.setLabelFor(mDownButton);
		mDownLabel.setForeground(Color.black);
		mDownLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		mDownLabel.setBorder(border);
		this.add(mDownLabel);
		mDownButton.setRenderer(renderer);
		this.add(mDownButton);
		this.add(Box.createHorizontalGlue());
		
		mAlarmLabel.setLabelFor(mAlarmButton);
		mAlarmLabel.setForeground(Color.black);
		mAlarmLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		mAlarmLabel.setBorder(border);
		this.add(mAlarmLabel);
		mAlarmButton.setRenderer(renderer);
		this.add(mAlarmButton);
		this.add(Box.createHorizontalGlue());
		
		mWarningLabel.setLabelFor(mWarningButton);
		mWarningLabel.setForeground(Color.black);
		mWarningLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		mWarningLabel.setBorder(border);
		this.add(mWarningLabel);
		mWarningButton.setRenderer(renderer);
		this.add(mWarningButton);
		this.add(Box.createHorizontalGlue());
		
		mChartLabel.setLabelFor(mChartButton);
		mChartLabel.setForeground(Color.black);
		mChartLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		mChartLabel.setBorder(border);
		this.add(mChartLabel);
		mChartButton.setRenderer(new ChartListRenderer());
		this.add(mChartButton);
		
		this.add(Box.createHorizontalGlue());
		this.setBorder(DEFAULT_BORDER);
		
		// Every tooltip is optional: a missing bundle or a missing key leaves that component
		// without one.
		CGenericResourceBundle resource = CGenericResourceBundle.getBundle("com/dalteren/resource/maptooltip");
		if (resource != null) {
			String tip = resource.getString("oklabel");
			if (tip != null) {
				mOkayLabel.setToolTipText(tip);
			}
			tip = resource.getString("okbutton");
			if (tip != null) {
				mOkayButton.setToolTipText(tip);
			}
			tip = resource.getString("downlabel");
			if (tip != null) {
				mDownLabel.setToolTipText(tip);
			}
			tip = resource.getString("downbutton");
			if (tip != null) {
				mDownButton.setToolTipText(tip);
			}
			tip = resource.getString("alarmlabel");
			if (tip != null) {
				mAlarmLabel.setToolTipText(tip);
			}
			tip = resource.getString("alarmbutton");
			if (tip != null) {
				mAlarmButton.setToolTipText(tip);
			}
			tip = resource.getString("warnlabel");
			if (tip != null) {
				mWarningLabel.setToolTipText(tip);
			}
			tip = resource.getString("warnbutton");
			if (tip != null) {
				mWarningButton.setToolTipText(tip);
			}
			tip = resource.getString("chartlabel");
			if (tip != null) {
				mChartLabel.setToolTipText(tip);
			}
			tip = resource.getString("chartbutton");
			if (tip != null) {
				mChartButton.setToolTipText(tip);
			}
		}
	}
	/**
	 * Removing before adding keeps a single registration on the parent if addNotify runs more than
	 * once. Action listeners added here are removed in removeNotify, so selections are handled
	 * only while the panel is displayed.
	 */
	public void addNotify() {
		super.addNotify();
		this.getParent().removePropertyChangeListener(this);
		this.getParent().addPropertyChangeListener(this);
		Font labelFont = new Font("SansSerif", Font.BOLD, 12);
		mOkayButton.addActionListener(this);
		mOkayLabel.setFont(labelFont);
		mDownButton.addActionListener(this);
		mDownLabel.setFont(labelFont);
		mAlarmButton.addActionListener(this);
		mAlarmLabel.setFont(labelFont);
		mWarningButton.addActionListener(this);
		mWarningLabel.setFont(labelFont);
		mChartButton.addActionListener(this);
		mChartLabel.setFont(labelFont);
	}
	/**
	 * Detaches from the parent and drops the graph, which clears every combo model and disables
	 * the panel.
	 */
	public void removeNotify() {
		this.getParent().removePropertyChangeListener(this);
		setGraph(null);
		super.removeNotify();
		mOkayButton.removeActionListener(this);
		mDownButton.removeActionListener(this);
		mAlarmButton.removeActionListener(this);
		mWarningButton.removeActionListener(this);
		mChartButton.removeActionListener(this);
	}
	public boolean isFocusTraversable() {
		return false;
	}
	/**
	 * Fixes the preferred width at 60 and keeps the computed height; the minimum size is the same,
	 * so the labels rely on NumberLabelUI to shorten themselves when space is short.
	 */
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		dim.width = 60;
		return dim;
	}
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	/**
	 * Does nothing when the graph is unchanged. The graph is also cast to Map to reach its chart
	 * manager; without a chart manager the chart box gets no model and shows only "(none)". A null
	 * graph clears all five models and disables the panel.
	 */
	private void setGraph(Graph2D graph2D) {
		if (mGraph2D != graph2D) {
			mGraph2D = graph2D;
			ListModel chartListModel = null;
			DeviceListModel deviceListModel;
			DeviceListModel downListModel;
			DeviceListModel alarmListModel;
			DeviceListModel warningListModel;
			if (mGraph2D != null) {
				ChartManager chartManager = ((Map) mGraph2D).getChartManager();
				if (chartManager != null) {
					chartListModel = chartManager.getModel();
				}
				deviceListModel = mGraph2D.getDeviceListModel();
				downListModel = mGraph2D.getDownListModel();
				alarmListModel = mGraph2D.getAlarmListModel();
				warningListModel = mGraph2D.getWarningListModel();
			} else {
				warningListModel = null;
				alarmListModel = null;
				downListModel = null;
				deviceListModel = null;
			}
			((ListComboBoxModel) mOkayButton.getModel()).setListModel(deviceListModel);
			((ListComboBoxModel) mDownButton.getModel()).setListModel(downListModel);
			((ListComboBoxModel) mAlarmButton.getModel()).setListModel(alarmListModel);
			((ListComboBoxModel) mWarningButton.getModel()).setListModel(warningListModel);
			((ListComboBoxModel) mChartButton.getModel()).setListModel(chartListModel);
			setEnabled(mGraph2D != null);
		}
	}
	/**
	 * Acts only when the state changes. The combo boxes are enabled only when the panel is enabled
	 * and a graph is set, so enabling the panel with no map still leaves them disabled.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled != isEnabled()) {
			super.setEnabled(enabled);
			enabled = enabled ? mGraph2D != null : false;
			mOkayButton.setEnabled(enabled);
			mDownButton.setEnabled(enabled);
			mAlarmButton.setEnabled(enabled);
			mWarningButton.setEnabled(enabled);
			mChartButton.setEnabled(enabled);
			if (enabled) {
				setGraph(mGraph2D);
			}
		}
	}
	/**
	 * Reads the graph once into a local. The chart box's selection is cast to ListEntry and the
	 * other boxes' selections to Device; a null selection does nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		Graph2D graph2D = mGraph2D;
		if (graph2D != null) {
			JComboBox button = (JComboBox) e.getSource();
			if (button == mChartButton) {
				ChartManager chartManager = ((Map) graph2D).getChartManager();
				if (chartManager == null) {
					// Gives error feedback instead of opening anything when the map has no chart
					// manager.
					CDebug.provideErrorFeedback(button);
				} else {
					ListEntry entry = (ListEntry) button.getSelectedItem();
					if (entry != null) {
						chartManager.setVisible(entry.getID(), true);
					}
				}
			} else {
				Device device = (Device) button.getSelectedItem();
				if (device != null) {
					graph2D.showDevice(device);
				}
			}
		}
	}
	/**
	 * Handles only the "map" and "enabled" properties; other names are ignored.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		String name = e.getPropertyName();
		if (name == "map") {
			setGraph((Graph2D) e.getNewValue());
		} else
		if (name == "enabled") {
			setEnabled(((Boolean) e.getNewValue()).booleanValue());
		}
	}
	/**
	 * Maps status codes 1 and 3 to 7 to their icons; any other code, including 2, returns null.
	 */
	public static Icon getStatusIcon(int status) {
		ImageIcon icon;
		switch(status) {
			case 1:
			icon = UNKNOWN_ICON;
			break;
			case 3:
			icon = OKAY_ICON;
			break;
			case 4:
			icon = WARNING_ICON;
			break;
			case 5:
			icon = ALARM_ICON;
			break;
			case 6:
			icon = CRITICAL_ICON;
			break;
			case 7:
			icon = DOWN_ICON;
			break;
			default:
			icon = null;
		}
		return icon;
	}
	/**
	 * Shows a count followed by a fixed suffix, for example "12 Devices". The suffix is kept
	 * separately so NumberLabelUI can find it and drop it.
	 */
	private static class NumberLabel extends JLabel {
		private final String label;
		public NumberLabel(String label) {
			super(new StringBuffer().append('0').append(label).toString());
			this.label = label;
		}
		public String getLabel() {
			return label;
		}
		public void setValue(int value) {
			setText(new StringBuffer().append(value).append(label).toString());
		}
		/**
		 * Every NumberLabel shares the single NumberLabelUI instance.
		 */
		public void updateUI() {
			setUI((LabelUI) NumberLabelUI.createUI(this));
		}
	}
	// Drops the trailing label text when the count and label together don't fit.
	private static class NumberLabelUI extends BasicLabelUI {
		/**
		 * One instance serves all NumberLabels, so inMinimumSize is shared state that has meaning
		 * only between the set and the clear in getMinimumSize.
		 */
		protected static BasicLabelUI labelUI = new NumberLabelUI();
		private boolean inMinimumSize;
		public NumberLabelUI() {
			super();
		}
		public static ComponentUI createUI(JComponent c) {
			return labelUI;
		}
		/**
		 * While the flag is set, layoutCL measures only the number, so the minimum width is the
		 * width of the count without its suffix.
		 */
		public Dimension getMinimumSize(JComponent c) {
			inMinimumSize = true;
			Dimension dim = super.getMinimumSize(c);
			inMinimumSize = false;
			return dim;
		}
		/**
		 * The text must contain the label's suffix; otherwise indexOf returns -1 and substring
		 * throws. If the full text does not fit, BasicLabelUI returns a clipped string such as "12
		 * Dev..." that differs from the input, and layout is redone with just "12".
		 */
		protected String layoutCL(JLabel label, FontMetrics fontMetrics, String text, Icon icon, Rectangle viewR, Rectangle iconR, Rectangle textR) {
			if (inMinimumSize) {
				String label2 = ((NumberLabel) label).getLabel();
				int index = text.indexOf(label2, 0);
				text = text.substring(0, index);
			}
			// On that Mac runtime below the given MRJ version, the view rectangle gets one extra
			// pixel of width before layout.
			if (CUtils.isMac && CUtils.is1_4) {
				if (CUtils.MRJ_MAJOR_VERSION < 141.0F) {
					viewR.width++;
				}
			}
			String rval = super.layoutCL(label, fontMetrics, text, icon, viewR, iconR, textR);
			if (!rval.equals(text)) {
				String label2 = ((NumberLabel) label).getLabel();
				int index = text.indexOf(label2, 0);
				text = text.substring(0, index);
				rval = super.layoutCL(label, fontMetrics, text, icon, viewR, iconR, textR);
			}
			return rval;
		}
	}
	/**
	 * A combo box paired with a NumberLabel whose count it keeps current.
	 */
	private static class PopupComboBox extends IconButtonComboBox {
		private final NumberLabel label;
		PopupComboBox(NumberLabel label, Icon icon, ComboBoxModel dataModel) {
			super(icon, dataModel);
			this.label = label;
			// Raises the visible row count to at least 25; a larger existing value is kept.
			if (getMaximumRowCount() < 25) {
				setMaximumRowCount(25);
			}
			// On Mac Java 1.4, the font is switched to a 10-point variant obtained from FontCache.
			if (CUtils.isMac && CUtils.is1_4) {
				Font font = getFont();
				HashMap map = new HashMap(16);
				map.put(TextAttribute.SIZE, new Float(10.0f));
				setFont(FontCache.getFont(map, font));
			}
			checkEnabled();
		}
		/**
		 * checkEnabled ends here, so the count label follows the list.
		 */
		public void setEnabled(boolean enabled) {
			// label is still null if setEnabled runs during the superclass constructor, before the
			// field is set. A list holding only the placeholder counts as 0, so an empty map shows
			// "0 Devices" rather than 1.
			if (label != null) {
				int size = getItemCount();
				if (size == 1 && getItemAt(0) == PopupComboBoxModel.NONE) {
					size = 0;
				}
				label.setValue(size);
			}
			super.setEnabled(enabled);
		}
		protected boolean canBeEnabled() {
			return true;
		}
	}
	/**
	 * Wraps a ListModel so that an empty or missing list still shows one "(none)" row.
	 */
	private static class PopupComboBoxModel extends ListComboBoxModel {
		private static final Object NONE =
		new Object() {
			public String toString() {
				return "(none)";
			}
		};
		public PopupComboBoxModel(ListModel model) {
			super(model);
		}
		/**
		 * Never reports fewer than one row, so an empty list gives size 1 with NONE at index 0.
		 */
		public int getSize() {
			int out = super.getSize();
			if (out == 0) {
				out = 1;
			}
			return out;
		}
		/**
		 * With no usable list, index 0 is the placeholder and any other index is null.
		 */
		public Object getElementAt(int index) {
			Object out;
			if (isModelValid()) {
				out = super.getElementAt(index);
			} else {
				if (index == 0) {
					out = NONE;
				} else {
					out = null;
				}
			}
			return out;
		}
		/**
		 * Selections are ignored while only the placeholder is shown.
		 */
		public void setSelectedItem(Object obj) {
			if (isModelValid()) {
				super.setSelectedItem(obj);
			}
		}
		private boolean isModelValid() {
			ListModel listModel = getListModel();
			return listModel != null && super.getSize() > 0;
		}
	}
	/**
	 * Renders chart entries as check-box menu items whose check shows whether the chart is already
	 * open.
	 */
	private static class ChartListRenderer extends JCheckBoxMenuItem implements ListCellRenderer {
		protected static Border noFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
		ChartListRenderer() {
			super();
			setOpaque(true);
			setBorder(noFocusBorder);
		}
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			boolean selected = value instanceof ListEntry && ((ListEntry) value).isOpen();
			String text = value == null ? "" : value.toString();
			JComponent component;
			// On Mac before Java 1.4, a new GenericListCellRenderer is used for each cell, with a
			// check mark or three spaces in front of the text in place of a check box.
			if (CUtils.isMac && !CUtils.is1_4) {
				GenericListCellRenderer renderer = new GenericListCellRenderer();
				renderer.setText(new StringBuffer().append(selected ? "\u2713" : "   ").append(text).toString());
				component = renderer;
			} else {
				setSelected(selected);
				setText(text);
				component = this;
			}
			component.setComponentOrientation(list.getComponentOrientation());
			if (isSelected) {
				component.setBackground(list.getSelectionBackground());
				component.setForeground(list.getSelectionForeground());
			} else {
				component.setBackground(list.getBackground());
				component.setForeground(list.getForeground());
			}
			// Draws the placeholder row disabled.
			component.setEnabled(list.isEnabled() && value != PopupComboBoxModel.NONE);
			component.setFont(list.getFont());
			component.setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
			return component;
		}
		/**
		 * Except on the Mac and Java 1.5, reports itself as non-opaque when its background equals
		 * that of an opaque grandparent, so no fill is painted over the same colour; otherwise the
		 * superclass decides.
		 */
		public boolean isOpaque() {
			boolean isOpaque = !CUtils.isMac && !CUtils.is1_5;
			if (isOpaque) {
				Color back = getBackground();
				Component p = getParent();
				if (p != null) {
					p = p.getParent();
				}
				isOpaque = back != null && p != null && back.equals(p.getBackground()) && p.isOpaque();
			}
			return !isOpaque && super.isOpaque();
		}
		/**
		 * As in DefaultListCellRenderer, layout and repaint requests are dropped, because the list
		 * paints the renderer as a stamp for each cell.
		 */
		public void validate() {
		}
		public void revalidate() {
		}
		public void repaint(long tm, int x, int y, int width, int height) {
		}
		public void repaint() {
		}
		public void invalidate() {
		}
	}
	/**
	 * Shows devices by name, with an acknowledgement icon for acknowledged devices; other devices
	 * get a blank icon of the same size so the names line up.
	 */
	private static class DeviceListRenderer extends GenericListCellRenderer {
		private static final Icon ACK_ICON = CUtils.getImageIcon("/com/dalteren/resource/ack.gif");
		private static final Icon EMPTY_ICON =
		new Icon() {
			public int getIconWidth() {
				return DeviceListRenderer.ACK_ICON.getIconWidth();
			}
			public int getIconHeight() {
				return DeviceListRenderer.ACK_ICON.getIconHeight();
			}
			public void paintIcon(Component component, Graphics graphics, int x, int y) {
			}
		};
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Icon icon = EMPTY_ICON;
			// Only Component values are reduced to their name; other values, including NONE, pass
			// unchanged to the superclass.
			if (value instanceof Component) {
				if (value instanceof Device && ((Device) value).isAck()) {
					icon = ACK_ICON;
				}
				value = ((Component) value).getName();
			}
			Component out = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			out.setEnabled(out.isEnabled() && value != PopupComboBoxModel.NONE);
			// Applies the icon to whatever component the superclass returned, whether that is this
			// renderer, another JLabel or a button.
			if (out == this) {
				setIcon(icon);
			} else
			if (out instanceof JLabel) {
				((JLabel) out).setIcon(icon);
			} else
			if (out instanceof AbstractButton) {
				((AbstractButton) out).setIcon(icon);
			}
			return out;
		}
	}
}
