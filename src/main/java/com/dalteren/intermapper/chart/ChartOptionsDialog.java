/*
 * A modal dialog that edits a strip chart's title, vertical axes, time axis, datasets and colors,
 * spread over four tabs. The constructor reads the chart's current state into the widgets and
 * records the original values. OK and Apply compare each widget with the chart's current state and
 * post a KaliEdit to the chart window only where they differ. Cancel posts edits that put the
 * recorded originals back. Dragging in the legend list reorders the model as the pointer moves,
 * and on release a single DataSetReorderEdit is posted.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericTransferable;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.BoundedRangeComponent;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.CheckColorButton;
import com.dalteren.gui.swing.ColorButton;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.SpinnerFactory;
import com.dalteren.gui.swing.text.BoundedDocumentFilter;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.chart.action.DeleteChartDataAction;
import com.dalteren.intermapper.chart.action.ExportDataSetAction;
import com.dalteren.intermapper.chart.edit.ChartColorEdit;
import com.dalteren.intermapper.chart.edit.ChartHaxisChangeEdit;
import com.dalteren.intermapper.chart.edit.ChartVaxisTicksEdit;
import com.dalteren.intermapper.chart.edit.DataSetReorderEdit;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.AbstractDocument;

/**
 * One object serves as every listener. itemStateChanged handles the date and time check boxes,
 * propertyChange handles the map's editor state, valueChanged handles the legend selection, and
 * actionPerformed handles the buttons and the drag handler's reorder event.
 */
public final class ChartOptionsDialog extends CGenericDialog implements ActionListener, PropertyChangeListener, ItemListener, ListSelectionListener {

	/**
	 * Text is capped by a 255-character document filter; OK and Apply rename the chart only when
	 * this text differs from the chart's current name.
	 */
	private final JTextField titleField;

	/** spinner for the number of time-axis sub-dividers */
	private final BoundedRangeComponent horizSubDividers;
	/**
	 * These four boxes are combined by ChartHaxisChangeEdit.getTimeFormat into one time format
	 * string; checkEnabled keeps at least one of showDate and showTime selected.
	 */
	private final JCheckBox showDate = new JCheckBox(GUIResources.getText("button", "Show Date"));
	private final JCheckBox showTime = new JCheckBox(GUIResources.getText("button", "Show Time"));
	private final JCheckBox hourMode = new JCheckBox(GUIResources.getText("button", "24 Hour Time"));
	private final JCheckBox showDOW  = new JCheckBox(GUIResources.getText("button", "Show Day of Week"));
	/**
	 * Hidden by the constructor, yet its state is still compared and sent as "right" or "left" in
	 * the time-axis edit.
	 */
	private final JCheckBox leftToRight =  new JCheckBox(GUIResources.getText("button", "Time Flows Left To Right"));

	/**
	 * Shows the chart's own model, so reordering by drag changes the chart's dataset order
	 * directly.
	 */
	private final JList legends;
	private final JButton edit   = new JButton(GUIResources.getText("button", "Edit..."));
	private final JButton delete = new JButton(GUIResources.getText("button", "Remove"));
	private final JButton export = new JButton(GUIResources.getText("button", "Export..."));
	private final JButton deleteData = new JButton(GUIResources.getText("button", "Delete..."));
	private final JButton apply  = new JButton(GUIResources.getText("button", "Apply"));
	private final JButton ok     = new JButton(GUIResources.getText("button", "OK"));
	private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

	/**
	 * The left pane always exists; rightAxisPane is null when the chart has no right axis.
	 */
	private final VerticalAxisOptionsPane leftAxisPane;
	private final VerticalAxisOptionsPane rightAxisPane;
	/**
	 * Both spinners exist only when the chart has a right axis; otherwise both are null, OK and
	 * Apply fall back to the left axis's current ticks (so no tick edit), and Cancel skips
	 * restoring ticks.
	 */
	private final BoundedRangeComponent dividers;
	private final BoundedRangeComponent subDividers;

	private final StripChartWindow chartWindow;

	/* Color buttons, each named after the color key it edits. */
	private final List<ColorButton> colors;

	/* The states to which we must return if the user hits cancel */
	private final String originalName;
	/**
	 * Read from the left axis and the horizontal axis at construction; only the Cancel branch uses
	 * them.
	 */
	private final int originalTicks;
	private final int originalSubTicks;
	private final String originalScale;
	private final int originalHorizSubTicks;
	private final String originalTimeFormat;
	private final boolean originalLeftToRight;


	/**
	 * The order matters: widgets are built and filled first, listeners are attached next, then
	 * pack, positioning and the first enableButtons call, so the initial enabled state reflects
	 * the chart window's editing state.
	 */
	ChartOptionsDialog(StripChartWindow win) {
	 super(win, GUIResources.getText("title", "Chart Options"), true);
		chartWindow = win;

		// Follow the map's editor state so the buttons can be enabled or disabled.
		Map map = chartWindow.getMap();
		// Whenever the map's "editor" property changes, propertyChange re-runs enableButtons; with
		// no map the buttons keep the state set at construction.
		if (map != null)
			map.addPropertyChangeListener("editor", new WeakPropertyChangeDelegate(this));

		StripChart chart = chartWindow.getStripChart();

		// Replaces the plain modal flag passed to the superclass with document modality.
		setModality(DOCUMENT_MODAL);
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);

		JPanel contentPane = new CGenericPanel(null);
		contentPane.setOpaque(true);
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

		// add title
		Container pane = new Box(BoxLayout.LINE_AXIS);
		Dimension size = new Dimension(18, 0);
		JLabel label = new JLabel(GUIResources.getText("label", "Title:"));
		titleField = new PassiveTextField(16);
		label.setLabelFor(titleField);

		pane.add(Box.createRigidArea(size));
		pane.add(label);
		pane.add( Box.createRigidArea(new Dimension(2, 0)));
		originalName = chart.getName();
		((AbstractDocument) titleField.getDocument()).setDocumentFilter(new BoundedDocumentFilter(255));
		titleField.setText(originalName);
		pane.add(titleField);
		pane.add(Box.createRigidArea(size));
		contentPane.add(Box.createRigidArea(new Dimension(0, 10)));
		contentPane.add(pane);

		// add tabbed pane for vertical axis, time axis, data and colors
		Color c = contentPane.getBackground();
		JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP);
		contentPane.add(Box.createRigidArea(new Dimension(0, 4)));
		contentPane.add(tabbedPane);
		
		if (CUtils.isMac) {
			tabbedPane.setBorder(BorderFactory.createEmptyBorder(0, -5, -5, -5));
		}

		// Vertical Axis
		JPanel tab = new CGenericPanel(null);
		tab.setBackground(Color.blue);
		tab.setOpaque(false);
		tab.setBorder(BorderFactory.createEmptyBorder(4, 18, 0, 18));
		tab.setLayout(new BoxLayout(tab, BoxLayout.PAGE_AXIS));

		VerticalAxis leftAxis = chart.getLeftAxis();
		VerticalAxis rightAxis = chart.getRightAxis();

		Color thisBack = getBackground();
		if (leftAxis != null)
			leftAxis.setBackground(thisBack);
		if (rightAxis != null)
			rightAxis.setBackground(thisBack);

		// With a right axis, the left pane is told not to show dividers, and one shared pair of
		// divider spinners is placed below both panes instead.
		boolean showDividersAtBottom = rightAxis != null;
 		
		boolean has64BitData = false;
		if (map != null) {
			IMConnection connection = map.getServer();
			if (connection != null)
				has64BitData = connection.isServerVersionNewerOrEqualTo("6.2");
		}
 		
		leftAxisPane = new VerticalAxisOptionsPane(chart, leftAxis, !showDividersAtBottom);
		leftAxisPane.setOpaque(false);
		tab.add(leftAxisPane);
		leftAxisPane.setBackground(c);
		if (rightAxis != null) {
			rightAxisPane = new VerticalAxisOptionsPane(chart, rightAxis, false);
			rightAxis.setOpaque(false);

			if (leftAxisPane != null) {
				tab.add(Box.createVerticalStrut(4));
			}
			tab.add(rightAxisPane);
		} else {
			// Only one axis: it is always selected and its check box is hidden.
			leftAxisPane.setSelected(true);
			leftAxisPane.getCheckBox().setEnabled(false);
			leftAxisPane.setCheckBoxVisible(false);
			leftAxisPane.setBorder(null);
			rightAxisPane = null;
		}

		// Tick, sub-tick and scale originals come only from the left axis, and the tick edits in
		// actionPerformed target only the left axis's ID.
		originalTicks = leftAxis.getTicks();
		originalSubTicks = leftAxis.getSubTicks();
		originalScale = leftAxis.getScale();

		if (showDividersAtBottom) {
			pane = new Box(BoxLayout.LINE_AXIS);
			// Dividers range from 2 to 100, sub-dividers from 0 to 100, both starting at the left
			// axis's current values.
			dividers = SpinnerFactory.createNumberSpinner(originalTicks, 2, 100);
			Component brcComponent = dividers.getComponent();
			label = new JLabel(GUIResources.getText("label", "Dividers:"));
			label.setLabelFor(brcComponent);
			pane.add(label);
			pane.add(Box.createHorizontalStrut(2));
			pane.add(brcComponent);
			pane.add(Box.createHorizontalStrut(10));

			subDividers = SpinnerFactory.createNumberSpinner(originalSubTicks, 0, 100);
			brcComponent = subDividers.getComponent();
			label = new JLabel(GUIResources.getText("label", "Sub-Dividers:"));
			label.setLabelFor(brcComponent);
			pane.add(label);
			pane.add(Box.createHorizontalStrut(2));
			pane.add(brcComponent);
			tab.add(Box.createVerticalStrut(2));
			tab.add(pane);
		} else {
			subDividers = null;
			dividers = null;
		}

		// A count of 2 picks the plural tab title when there is a right axis.
		tabbedPane.addTab(GUIResources.getPlural("label", (rightAxis != null ? 2 : 1), "Vertical Axis", "Vertical Axes"), null, tab, GUIResources.getText(
				"tooltip", "Set Vertical Axis parameters"));

		// Time Axis
		tab = new CGenericPanel(null);
		tab.setOpaque(false);
		tab.setBorder(BorderFactory.createEmptyBorder(4, 18, 0, 18));
		tab.setLayout(new BoxLayout(tab, BoxLayout.PAGE_AXIS));

		JPanel axisPane = new CGenericPanel(null);
		axisPane.setLayout(new BoxLayout(axisPane, BoxLayout.PAGE_AXIS));
		axisPane.setOpaque(false);

		HorizontalAxis haxis = chart.getHorizontalAxis();
		// Each time-axis check box is set by asking ChartHaxisChangeEdit whether this format
		// string contains that element.
		originalTimeFormat = haxis.getDefaultTimeFormat();
		pane = new Box(BoxLayout.LINE_AXIS);
		showDate.setOpaque(false);
		showDate.setSelected(ChartHaxisChangeEdit.isShowDate(originalTimeFormat));
		pane.add(showDate);
		pane.add(Box.createHorizontalStrut(8));
		showDOW.setOpaque(false);
		showDOW.setSelected(ChartHaxisChangeEdit.isShowDayOfWeek(originalTimeFormat));
		pane.add(showDOW);
		axisPane.add(pane);
		axisPane.add(Box.createVerticalStrut(6));
		pane = new Box(BoxLayout.LINE_AXIS);
		showTime.setOpaque(false);
		showTime.setSelected(ChartHaxisChangeEdit.isShowTime(originalTimeFormat));
		pane.add(showTime);
		pane.add(Box.createHorizontalStrut(8));
		hourMode.setOpaque(false);
		hourMode.setSelected(ChartHaxisChangeEdit.is24Hour(originalTimeFormat));
		pane.add(hourMode);
		axisPane.add(pane);
		axisPane.add(Box.createHorizontalGlue());
		axisPane.add(Box.createVerticalStrut(6));

		pane = new CGenericPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		((JPanel) pane).setOpaque(false);
		leftToRight.setOpaque(false);
		originalLeftToRight = haxis.isLeftToRight();
		leftToRight.setSelected(originalLeftToRight);
		pane.add(leftToRight);
		axisPane.add(pane);
		axisPane.add(Box.createVerticalStrut(6));
		// Laid out like the other rows but never shown.
		leftToRight.setVisible(false);
		pane = new Box(BoxLayout.LINE_AXIS);
		originalHorizSubTicks = haxis.getSubTicks();
		// Sub-dividers along the time axis range from 0 to 100; this spinner is always created, so
		// actionPerformed reads it without a null check.
		horizSubDividers = SpinnerFactory.createNumberSpinner(originalHorizSubTicks, 0, 100);
		Component brcComponent = horizSubDividers.getComponent();
		if (brcComponent instanceof JComponent) {
			((JComponent) brcComponent).setOpaque(false);
		}
		label = new JLabel(GUIResources.getText("label", "Sub-Dividers:"));
		label.setLabelFor(brcComponent);
		pane.add(label);
		pane.add(Box.createHorizontalStrut(2));
		pane.add(brcComponent);
		axisPane.add(pane);
		tab.add(axisPane);

		tabbedPane.addTab(GUIResources.getText("label", "Time Axis"), null, tab, GUIResources.getText("tooltip", "Set Time Axis parameters"));

		// Data
		tab = new CGenericPanel(new BorderLayout(6, 2));
		tab.setOpaque(false);
		tab.setBorder(BorderFactory.createEmptyBorder(4, 18, 0, 18));

		// Kept in a local variable for the double-click handler; the drag handler later casts the
		// list's model to DataSetList.
		ListModel legendModel = chart.getModel();
		/* WideningList always tracks the viewport width. */
		legends = new WideningList(legendModel);
		legends.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		legends.setVisibleRowCount(5);
		// The renderer reads each dataset's swatch color from the chart's color table.
		legends.setCellRenderer(new ChartOptionsDialog.LegendRenderer(chart.getColorTable()));
		legends.addListSelectionListener(this);
		pane = new CGenericPanel(GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
		((JPanel) pane).setOpaque(false);
		label = new JLabel(GUIResources.getText("label", "Legend Style & Text"));
		label.setOpaque(false);
		label.setLabelFor(legends);
		pane.add(label);
		tab.add(pane, BorderLayout.PAGE_START);
		// The vertical scroll bar is always shown and the horizontal one never is; WideningList
		// tracks the viewport width, so long legend text is clipped rather than scrolled sideways.
		JScrollPane legendPane = new JScrollPane(legends, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		tab.add(legendPane, BorderLayout.CENTER);

		pane = new Box(BoxLayout.PAGE_AXIS);
		edit.setOpaque(false);
		pane.add(edit);
		delete.setOpaque(false);
		pane.add(Box.createVerticalStrut(4));
		pane.add(delete);
		pane.add(Box.createVerticalStrut(24));
		export.setOpaque(false);
		pane.add(export);
		pane.add(Box.createVerticalStrut(4));
		deleteData.setOpaque(false);
		pane.add(deleteData);
		pane.add(Box.createVerticalGlue());
		tab.add(pane, BorderLayout.LINE_END);

		tabbedPane.addTab(GUIResources.getText("label", "Data"), null, tab, GUIResources.getText("tooltip", "Set Data Labels and Legends"));

		// Colors
		ColorDefinitions defaultColorTable = chart.getColorTable();
		colors = new LinkedList<>();
		// Seven buttons fill a 4 by 2 grid, leaving the last cell empty.
		tab = new CGenericPanel(new GridLayout(4, 2));
		tab.setOpaque(false);
		tab.setBorder(BorderFactory.createEmptyBorder(4, 18, 0, 18));

		// EXTERIOR_COLOR
		ColorButton button = new CheckColorButton(GUIResources.getText("label", "Exterior:"), defaultColorTable.getColor(StripChart.EXTERIOR_COLOR));
		// The component name holds the color key; actionPerformed uses getName as the key when
		// building the ColorDefinitions edit, so each name must match its key.
		button.setName(StripChart.EXTERIOR_COLOR.toString());
		tab.add(button);
		colors.add(button);

		// INTERIOR_COLOR
		button = new ColorButton(GUIResources.getText("label", "Interior:"), defaultColorTable.getColor(StripChart.INTERIOR_COLOR));
		button.setName(StripChart.INTERIOR_COLOR.toString());
		tab.add(button);
		colors.add(button);

		// FRAME_COLOR
		button = new ColorButton(GUIResources.getText("label", "Frame:"), defaultColorTable.getColor(StripChart.FRAME_COLOR));
		button.setName(StripChart.FRAME_COLOR.toString());
		tab.add(button);
		colors.add(button);

		// TEXT_COLOR
		button = new ColorButton(GUIResources.getText("label", "Text:"), defaultColorTable.getColor(StripChart.TEXT_COLOR));
		button.setName(StripChart.TEXT_COLOR.toString());
		tab.add(button);
		colors.add(button);

		// L_RULES_COLOR
		button = new CheckColorButton(GUIResources.getText("label", "Horizontal Dividers:"), defaultColorTable.getColor(StripChart.L_RULES_COLOR));
		button.setName(StripChart.L_RULES_COLOR.toString());
		tab.add(button);
		colors.add(button);

		// V_RULES_COLOR
		button = new CheckColorButton(GUIResources.getText("label", "Vertical Dividers:"), defaultColorTable.getColor(StripChart.V_RULES_COLOR));
		button.setName(StripChart.V_RULES_COLOR.toString());
		tab.add(button);
		colors.add(button);

		// V_MAJOR_RULES_COLOR
		button = new ColorButton(GUIResources.getText("label", "Major Dividers:"), defaultColorTable.getColor(StripChart.V_MAJOR_RULES_COLOR));
		button.setName(StripChart.V_MAJOR_RULES_COLOR.toString());
		tab.add(button);
		colors.add(button);

		tabbedPane.addTab(GUIResources.getText("label", "Colors"), null, tab, GUIResources.getText("tooltip", "Set Chart Colors"));

		// seal the window with Apply/OK/Cancel
		Box buttonPane = new Box(BoxLayout.LINE_AXIS);
		buttonPane.add(Box.createHorizontalStrut(18));
		buttonPane.add(apply);
		buttonPane.add(Box.createHorizontalStrut(18));
		buttonPane.add(Box.createHorizontalGlue());
		// OK and Cancel are placed by the superclass helper; Apply stays at the left, pushed apart
		// by the glue.
		layoutConfirmationButtons(buttonPane, ok, cancel);
		buttonPane.add(Box.createHorizontalStrut(18));
		contentPane.add(Box.createRigidArea(new Dimension(0, 8)));
		contentPane.add(buttonPane);
		contentPane.add(Box.createRigidArea(new Dimension(0, 8)));

		setContentPane(contentPane);

		// All four data buttons take the width of the widest of Export, Remove and Delete, so the
		// column lines up; Edit is sized to match but not measured.
		size = export.getPreferredSize();
		size.width = Math.max(size.width, delete.getPreferredSize().width);
		size.width = Math.max(size.width, deleteData.getPreferredSize().width);
		edit.setPreferredSize(size);
		edit.setMaximumSize(size);
		delete.setPreferredSize(size);
		delete.setMaximumSize(size);
		export.setPreferredSize(size);
		export.setMaximumSize(size);
		deleteData.setPreferredSize(size);
		deleteData.setMaximumSize(size);
		size = legendPane.getPreferredSize();
		// The legend list is capped at 250 pixels wide; its height stays at the preferred size for
		// five visible rows.
		size.width = Math.min(250, size.width);
		legendPane.setPreferredSize(size);

		edit.addActionListener(this);
		delete.addActionListener(this);
		export.addActionListener(this);
		deleteData.addActionListener(this);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		apply.addActionListener(this);
		initCancelButton(cancel);
		// Only these two boxes drive checkEnabled, since it reads only their states.
		showDate.addItemListener(this);
		showTime.addItemListener(this);
		// Run once so the initial enabled and forced-selected states agree with the loaded time
		// format.
		checkEnabled();
		// The handler fires its event with itself as source, which is not a Component, so
		// actionPerformed routes it to the reorder branch.
		new ListDnDHandler(legends).addActionListener(this);
		MouseListener mouseListener = new MouseAdapter() {

			@Override
  		public void mouseClicked(MouseEvent e) {
				// Double-click opens the editor only when Edit is enabled, so it follows the same
				// editing and selection rules as the button; locationToIndex returns -1 on an
				// empty list, hence the bounds check.
				if (edit.isEnabled() && e.getClickCount() == 2) {
					int index = legends.locationToIndex(e.getPoint());
					if (index >= 0 && index < legendModel.getSize()) {
						editLegend((DataSet) legendModel.getElementAt(index));
					}
				}
			}
		};
		legends.addMouseListener(mouseListener);
		// Enter activates OK, which applies the changes and closes the dialog.
		getRootPane().setDefaultButton(ok);
		apply.setToolTipText(GUIResources.getText("tooltip", "Apply and view changes now"));
		edit.setToolTipText(GUIResources.getText("tooltip", "Edit legend and graphing properties"));
		export.setToolTipText(GUIResources.getText("tooltip", "Export dataset"));
		delete.setToolTipText(GUIResources.getText("tooltip", "Remove dataset from chart"));
		deleteData.setToolTipText(GUIResources.getText("tooltip", "Delete a range of data"));
		hourMode.setToolTipText(GUIResources.getText("tooltip", "Use 24-hour time in horizontal (time) axis label"));
		showTime.setToolTipText(GUIResources.getText("tooltip", "Include time in horizontal (time) axis label"));
		showDate.setToolTipText(GUIResources.getText("tooltip", "Include date in horizontal (time) axis label"));
		showDOW.setToolTipText(GUIResources.getText("tooltip", "Include day of week in horizontal (time) axis label"));
		if (subDividers != null) {
			Component spinnerComponent = subDividers.getComponent();
			if (spinnerComponent instanceof JComponent) {
				((JComponent) spinnerComponent).setToolTipText(GUIResources.getText("tooltip", "Set number of sub-dividers"));
			}
		}
		if (dividers != null) {
			Component spinnerComponent = dividers.getComponent();
			if (spinnerComponent instanceof JComponent) {
				((JComponent) spinnerComponent).setToolTipText(GUIResources.getText("tooltip", "Set number of dividers"));
			}
		}
		if (horizSubDividers != null) {
			Component spinnerComponent = horizSubDividers.getComponent();
			if (spinnerComponent instanceof JComponent) {
				((JComponent) spinnerComponent).setToolTipText(GUIResources.getText("tooltip", "Set number of sub-dividers"));
			}
		}

		// Pack first so the window's final size is known before it is positioned relative to the
		// chart window.
		pack();
		WindowPositioner.setLocationRelativeTo(chartWindow, this);
		enableButtons();
	}


	/* ItemListener methods */

	@Override
	public void itemStateChanged(ItemEvent evt) {
		// Any toggle of Show Date or Show Time re-applies the rule that at least one of them stays
		// selected.
		checkEnabled();
	}


	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		// The event content is ignored; enabled states are recomputed from chartWindow.isEditing.
		enableButtons();
	}


	/* ActionListener methods */

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Branches are tested by identity against the buttons; any non-Component source is taken
		// as the drag handler's reorder notice.
		Object source = evt.getSource();
		if (source == edit) {
			DataSet data = (DataSet) legends.getSelectedValue();
			if (data != null)
				editLegend(data);

		} else if (source == delete) {
			// Removal asks first; the options put Remove at index 0 and make Cancel the initial
			// value, so only choosing index 0 removes the dataset by its ID.
			DataSet data = (DataSet) legends.getSelectedValue();
			if (data != null) {
				Object cancelChoice = GUIResources.getText("button", "Cancel");
				Object remove = GUIResources.getPlural("button", 1, "Remove Dataset", "Remove Datasets");
				Object options[] = { remove, cancelChoice };
				int okOption = 0;
				int choice = OptionDialogFactory.getOptionNow(this, GUIResources.getPlural("errors", 1,
						"Are you sure you want to remove the selected dataset from this chart?", "Are you sure you want to remove the selected datasets from this chart?"),
						GUIResources.getText("errors", "The data will be lost if it is not part of another chart."), GUIResources.getPlural("errors", 1,
								"Remove Dataset from Chart", "Remove Datasets from Chart"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, options, cancelChoice,
						DOCUMENT_MODAL, true);
	
				if (choice == okOption)
					chartWindow.removeDataSet(data.getID());
			}

		} else if (source == export) {
			// Export works on the selected dataset's name and ID within this chart, using the
			// chart window's connection.
			DataSet data = (DataSet) legends.getSelectedValue();
			if (data != null) {
				StripChart chart = chartWindow.getStripChart();
				ExportDataSetAction.exportDataSet(data.getName(), chart.getID(), data.getID(), chartWindow.getConnection(), this);
			}

		} else if (source == deleteData) {
			// Because the list is single-selection this array holds at most one dataset, but the
			// delete action is given a list.
			Object values[] = legends.getSelectedValues();
			if (values != null && values.length > 0) {
				StripChart chart = chartWindow.getStripChart();
				List<DataSet> datasets = new LinkedList<>();
				for (Object value : values) {
					datasets.add((DataSet) value);
				}

				DeleteChartDataAction.deleteChartData(chart.getID(), datasets, chartWindow.getConnection(), this);
			}

		} else if (!(source instanceof Component)) {
			// reorder from drag and drop
			chartWindow.postEdit(new DataSetReorderEdit(chartWindow.getStripChart()));

		} else {
			// OK and Apply share this path: each section compares the widget with the chart's
			// current value and posts an edit only on difference, so an unchanged dialog posts
			// nothing.
			if (source == ok || source == apply) {
				// Check for a changed title, and rename the chart.
				StripChart chart = chartWindow.getStripChart();
				String newName = titleField.getText();
				if (!newName.equals(chart.getName()))
					chartWindow.setChartName(newName);

				// Each axis pane supplies its own edits; null means it has none.
				if (leftAxisPane != null) {
					KaliEdit edits[] = leftAxisPane.getEdits();
					if (edits != null) {
						for (KaliEdit kaliEdit : edits) {
							chartWindow.postEdit(kaliEdit);
						}
					}
				}
				if (rightAxisPane != null) {
					KaliEdit edits[] = rightAxisPane.getEdits();
					if (edits != null) {
						for (KaliEdit kaliEdit : edits) {
							chartWindow.postEdit(kaliEdit);
						}
					}
				}

				// verticaldivisions
				VerticalAxis leftAxis = chart.getLeftAxis();

				// Without spinners, both values equal the axis's own, so no edit is posted; e.g.
				// dividers at 5 with the axis at 4 posts an edit with ticks 5, the axis's
				// sub-ticks and its current scale.
				int ticks = (dividers != null) ? ((Number) dividers.getValue()).intValue() : leftAxis.getTicks();
				int subticks = (subDividers != null) ? ((Number) subDividers.getValue()).intValue() : leftAxis.getSubTicks();
				if (ticks != leftAxis.getTicks() || subticks != leftAxis.getSubTicks()) {
					chartWindow.postEdit(new ChartVaxisTicksEdit(chart, leftAxis.getID(), ticks, subticks, leftAxis.getScale()));
				}

				// Colors
				ColorDefinitions colorTable = new ColorDefinitions();
				Iterator<ColorButton> itr = colors.iterator();
				while (itr.hasNext()) {
					ColorButton button = itr.next();
					final Color c = button.getColor();
					// && binds tighter than ||, so a key is written when the color is non-null and
					// differs from its original, or when a check button's selected state changed;
					// in the second case a null color can be written.
					if (c != null && !c.equals(button.getOriginalColor()) || button instanceof CheckColorButton && ((CheckColorButton) button).selectedChanged())
						colorTable.setColor(button.getName(), c);
				}
				// An empty table means no color changed, and no edit is posted.
				if (colorTable.size() > 0)
					chartWindow.postEdit(new ChartColorEdit(chart, colorTable));

				// horizontaldivisions
				HorizontalAxis haxis = chart.getHorizontalAxis();
				subticks = ((Number) horizSubDividers.getValue()).intValue();
				String timeformat = ChartHaxisChangeEdit.getTimeFormat(showTime.isSelected(), showDate.isSelected(), hourMode.isSelected(), showDOW.isSelected());
				// Any change to sub-ticks, format string or direction sends one edit carrying all
				// three; a selected leftToRight becomes "right", otherwise "left".
				if (subticks != haxis.getSubTicks() || !timeformat.equals(haxis.getDefaultTimeFormat()) || leftToRight.isSelected() != haxis.isLeftToRight())
					chartWindow.postEdit(new ChartHaxisChangeEdit(chart, 60, subticks, timeformat,
							leftToRight.isSelected() ? "right" : "left"));
			} else if (source == cancel) {
				// Restore original settings
				StripChart chart = chartWindow.getStripChart();
				// Cancel posts edits back to the recorded originals, since Apply may already have
				// changed the chart.
				String oldName = originalName;
				if (!oldName.equals(chart.getName()))
					chartWindow.setChartName(oldName);

				if (leftAxisPane != null) {
					KaliEdit edits[] = leftAxisPane.getRestoreEdits();
					if (edits != null) {
						for (KaliEdit kaliEdit : edits) {
							chartWindow.postEdit(kaliEdit);
						}
					}
				}
				if (rightAxisPane != null) {
					KaliEdit edits[] = rightAxisPane.getRestoreEdits();
					if (edits != null) {
						for (KaliEdit kaliEdit : edits) {
							chartWindow.postEdit(kaliEdit);
						}
					}
				}

				// verticaldivisions
				VerticalAxis leftAxis = chart.getLeftAxis();
				int ticks = originalTicks;
				int subticks = originalSubTicks;
				// Ticks are restored only when the dialog owned the spinners; otherwise tick
				// changes came through the axis panes' restore edits.
				if (dividers != null && subDividers != null) {
					if (ticks != leftAxis.getTicks() || subticks != leftAxis.getSubTicks()) {
						chartWindow.postEdit(new ChartVaxisTicksEdit(chart, leftAxis.getID(), ticks, subticks, originalScale));
					}
				}

				// Colors
				ColorDefinitions colorTable = new ColorDefinitions();
				Iterator<ColorButton> itr = colors.iterator();
				while (itr.hasNext()) {
					ColorButton button = itr.next();
					Color c = button.getColor();
					Color oldColor = button.getOriginalColor();
					final boolean selectionChanged = button instanceof CheckColorButton && ((CheckColorButton) button).selectedChanged();
	
					// If the check state changed and the box is now selected, null is written for
					// that key; if it changed and is now cleared, the original color is written.
					if (selectionChanged && ((CheckColorButton) button).isSelected())
						oldColor = null;
	
					// Also read as selectionChanged || (c != null && !c.equals(oldColor)); when
					// the check state is unchanged, only a changed color is reverted.
					if (selectionChanged || c != null && !c.equals(oldColor)) {
						colorTable.setColor(button.getName(), oldColor);
					}
				}
				if (colorTable.size() > 0)
					chartWindow.postEdit(new ChartColorEdit(chart, colorTable));

				// horizontaldivisions
				HorizontalAxis haxis = chart.getHorizontalAxis();
				subticks = originalHorizSubTicks;
				String timeformat = originalTimeFormat;
				boolean oldLeftToRight = originalLeftToRight;
				if (subticks != haxis.getSubTicks() || !timeformat.equals(haxis.getDefaultTimeFormat()) || leftToRight.isSelected() != haxis.isLeftToRight())
					chartWindow.postEdit(new ChartHaxisChangeEdit(chart, 60, subticks, timeformat,
						oldLeftToRight ? "right" : "left"));
			}

			// Apply keeps the dialog open; OK and Cancel hide and dispose it after their edits are
			// posted.
			if (source != apply) {
				setVisible(false);
				dispose();
			}
		}
	}


	/* ListSelectionListener method */

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Edit, Remove, Export and Delete depend on a selection, so they are rechecked on every
		// selection change.
		enableButtons();
	}


	/**
	 * The two boxes lock each other: if Show Date is cleared, Show Time is disabled and forced on,
	 * and vice versa, so the time format never lacks both; hour mode follows Show Time and
	 * day-of-week follows Show Date.
	 */
	private void checkEnabled() {
		boolean time = showTime.isSelected();
		boolean date = showDate.isSelected();
		hourMode.setEnabled(time);
		showDOW.setEnabled(date);
		showTime.setEnabled(date);
		showDate.setEnabled(time);
		if (!date)
			showTime.setSelected(true);
		if (!time)
			showDate.setSelected(true);
	}


	/**
	 * OK and Apply need only the editing state; the data buttons also need a selected legend.
	 */
	private void enableButtons() {
		boolean enabled = chartWindow.isEditing();
		ok.setEnabled(enabled);
		apply.setEnabled(enabled);
		enabled &= !legends.isSelectionEmpty();
		edit.setEnabled(enabled);
		deleteData.setEnabled(enabled);
		export.setEnabled(enabled);
		delete.setEnabled(enabled);
	}


	/**
	 * The dialog is built with this dialog and the chart window and is not kept here.
	 */
	private void editLegend(DataSet data) {

		new EditLegendDialog(this, chartWindow, data);
	}

	/**
	 * The renderer is also its own icon: each render call sets the size and color fields, which
	 * the list then uses to paint the cell straight away, so one instance serves every row.
	 */
	static private class LegendRenderer extends DefaultListCellRenderer implements Icon {

		private final ColorDefinitions colorTable;
		private Color iconColor;
		private int iconSize;


		LegendRenderer(ColorDefinitions colorTable) {
			super();
			this.colorTable = colorTable;
		}


		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			Font f = label.getFont();
			// The swatch is square, two pixels shorter than the font's line height; e.g. a
			// 16-pixel height gives a 14-pixel swatch, and no font gives 10.
			if (f != null)
				iconSize = getFontMetrics(f).getHeight() - 2;
			else
				iconSize = 10;
			// The value is always cast to DataSet, so the model must hold only datasets.
			iconColor = colorTable.getColor(((DataSet) value).getColorName());
			label.setIcon(this);
			return label;
		}


		// Icon methods

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Fills the swatch, then outlines it in the label's foreground color; the width - 1
			// and height - 1 keep the one-pixel border inside the filled area.
			final int width = getIconWidth();
			final int height = getIconHeight();
			g.setColor(iconColor);
			g.fillRect(x, y, width, height);
			g.setColor(getForeground());
			g.drawRect(x, y, width - 1, height - 1);
		}


		@Override
		public int getIconWidth() {
			return iconSize;
		}


		@Override
		public int getIconHeight() {
			return iconSize;
		}

	}

	/**
	 * Supports drag and drop reordering of list items using mouse input.
	 */
	static private class ListDnDHandler extends MouseInputAdapter implements DragGestureListener {

		/**
		 * Used both to wrap and to unwrap the dragged selection, so the two sides match.
		 */
		private static final DataFlavor LEGEND_FLAVOR = new DataFlavor(Object.class, "Chart Legend");
		/**
		 * Up and down resize cursors show the direction of the last pointer movement while
		 * dragging.
		 */
		private static final Cursor DRAG_UP_CURSOR = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
		private static final Cursor DRAG_DOWN_CURSOR = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);

		/**
		 * Only one listener is held; adding another replaces it.
		 */
		private ActionListener listener;
		/** data being dragged, or null */
		private Transferable transferable;
		/** true while a drag is in progress */
		private boolean dragging;
		/**
		 * Y position of the previous drag event, compared to pick the cursor direction.
		 */
		private int lastY;


		/**
		 * If the gesture recognizer cannot be created, the warning is logged and the mouse
		 * listeners are still added, but dragging never becomes true, so no reordering happens.
		 */
		ListDnDHandler(JList list) {
			super();
			try {
				// hook into the system's drag and drop functionality for lists.
				DragSource dragSource = DragSource.getDefaultDragSource();
				DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer(list, DnDConstants.ACTION_MOVE, this);
				dgr.setSourceActions(dgr.getSourceActions() & ~4);
			}
			catch (RuntimeException err) {
				CDebug.warn("ChartOptionsDialog", "Could not initialize Legend drag-and-drop handler.", err);
			}

			list.addMouseListener(this);
			list.addMouseMotionListener(this);
		}


		/** @see #removeActionListener(java.awt.event.ActionListener) */
		public void addActionListener(ActionListener l) {

			this.listener = l;
		}


		/** @see #addActionListener(java.awt.event.ActionListener) */
		public void removeActionListener(ActionListener l) {

			// Clears the listener only when the given one is the current one.
			if (l != null && l.equals(this.listener))
				this.listener = null;
		}


		@Override
		public void dragGestureRecognized(DragGestureEvent e) {

			// A drag starts only with a non-empty selection; the origin's Y seeds the direction
			// tracking.
			JList list = (JList) e.getComponent();
			Object values[] = list.getSelectedValues();
			if (values != null && values.length > 0) {
				this.transferable = createTransferable(values);
				this.dragging = true;
				this.lastY = (int) e.getDragOrigin().getY();
			}
		}


		@Override
		public void mouseReleased(MouseEvent e) {

			// The last position is applied through mouseDragged before the state is reset, then
			// the selection and cursor are cleared and one reorder event is fired for the whole
			// drag.
			if (this.dragging) {
				mouseDragged(e);
				this.dragging = false;
				this.transferable = null;

				JList list = (JList) e.getSource();
				list.clearSelection();
				list.setCursor(null);
				fireActionEvent();
			}
		}


		@Override
		public void mouseEntered(MouseEvent e) {

			// Delegates so that re-entering the list during a drag updates the cursor and
			// position; outside a drag it does nothing.
			mouseDragged(e);
		}


		@Override
		public void mouseExited(MouseEvent e) {

			// Records the exit position and resets the cursor; the drag stays active until
			// release.
			if (this.dragging) {
				this.lastY = e.getY();
				((Component) e.getSource()).setCursor(null);
			}
		}


		@Override
		public void mouseDragged(MouseEvent e) {

			// Each drag event moves the dragged values to the row under the pointer, so the list
			// reorders live; equal Y values show the down cursor.
			if (this.dragging) {
				Cursor cursor;
				if (e.getY() < this.lastY)
					cursor = DRAG_UP_CURSOR;
				else
					cursor = DRAG_DOWN_CURSOR;
				this.lastY = e.getY();

				JList list = (JList) e.getSource();
				list.setCursor(cursor);

				if (this.transferable != null) {
					try {
						if (this.transferable.isDataFlavorSupported(getSupportedDataFlavor())) {
							final int destinationIndex = list.locationToIndex(e.getPoint());
							// -1 means the list is empty, so nothing is moved.
							if (destinationIndex >= 0) {
								doDrag(list, destinationIndex, transferable.getTransferData(getSupportedDataFlavor()));
							}
						}
					}
					catch (IOException | UnsupportedFlavorException unused) {
					}
				}
			}
		}


		/**
		 * Wraps the selected values under LEGEND_FLAVOR for later unwrapping in mouseDragged.
		 */
		protected Transferable createTransferable(Object value[]) {

			return GenericTransferable.createTransferable(getSupportedDataFlavor(), value);
		}


		protected DataFlavor getSupportedDataFlavor() {

			return LEGEND_FLAVOR;
		}


		protected void fireActionEvent() {

			// Copied to a local so a concurrent removeActionListener cannot null it between the
			// check and the call.
			ActionListener listener = this.listener;
			if (listener != null) {
				ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "list reorder");
				listener.actionPerformed(evt);
			}
		}


		/**
		 * Moves the values through the model, then selects the block at its new position; e.g. one
		 * value dropped at index 3 selects 3 to 3.
		 */
		protected static void doDrag(JList list, int destinationIndex, Object value) {

			Object values[] = (Object[]) value;
			list.clearSelection();
			((DataSetList) list.getModel()).move(values, destinationIndex);
			list.setSelectionInterval(destinationIndex, destinationIndex + values.length - 1);
		}

	}

	/**
	 * Always tracking the viewport width makes cells as wide as the visible area, which fits the
	 * scroll pane's disabled horizontal scroll bar.
	 */
	static private class WideningList extends JList {

		WideningList(ListModel model) {
			super(model);
		}


		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

	}


}
