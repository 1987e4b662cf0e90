/*
 * Shows a modal dialog where the user picks network-scan filters: one scan type from three radio
 * buttons, extra probes from a checkbox list, and optionally an address range. The constructor
 * builds the layout with the radios and OK disabled, then asks the server for the
 * "networkdiscoveryflags" property with this dialog as responder. handleKaliResponse parses the
 * comma-terminated key list it gets back into Filter objects. setFilterArray gives the first three
 * filters to the radios and the rest to the checkbox list, applies the caller's preselection and
 * enables OK. On OK, actionPerformed copies the widget states into each Filter's enabled flag,
 * which wasCancelled, getFilterList and getAddressRange then expose to the caller.
 */
package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.JCheckList;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * The dialog is its own listener for the server reply, list selection and button/radio actions, so
 * every event passes through the three interface methods below.
 */
@SuppressWarnings("serial") public final class ScanFilterDialog extends CGenericDialog implements KaliEventResponder, ListSelectionListener, ActionListener {
	private final JCheckList	filterList			= new FilterList();
	private final LabelPane		checkboxDescription	= new LabelPane(4, 25);
	private final LabelPane		radioDescription	= new LabelPane(4, 25);
	private final JButton		ok					= new JButton(GUIResources.getText("button", "OK"));
	private final JButton		cancel				= new JButton(GUIResources.getText("button", "Cancel"));
	/**
	 * Comma-terminated keys to preselect; setFilterArray uses this once and then sets it to null.
	 */
	private String				selectedFilters;
	/**
	 * Full server-ordered filter list, null until the server reply arrives; the first NUM_RADIOS
	 * entries back the radios and the rest back the checkbox list.
	 */
	private Object[]			filterArray;
	private final FilterRadio[]	scanTypeRadios		= new FilterRadio[NUM_RADIOS];
	/**
	 * Set to true by show, so closing the window any way other than OK reads as cancelled.
	 */
	private boolean				cancelled;
	private static final int	NUM_RADIOS			= 3;
	/**
	 * Stays null when the range row is not built, and getAddressRange then returns "".
	 */
	private JTextField			rangeField			= null;
	/**
	 * Every key must be followed by a comma, because the parsers drop any text after the last
	 * comma.
	 */
	protected static final String DEFAULT_FILTERS = "ACTIVE,";
	
	/**
	 * Static and shared by every dialog instance, so the enabled flags written on these Filter
	 * objects carry over from one dialog to the next.
	 */
	private static final java.util.Map<String, Filter>	LOCAL_FILTERS	= new HashMap<String, Filter>(
																					20);
	
	static {
		java.util.Map<String, Filter> filters = LOCAL_FILTERS;
		// NONE is only a source of placeholder description text for when no list row is selected.
		filters.put("NONE",
				new Filter("NONE", "", GUIResources.getText("label", "Select a filter name for more information about it."), null));
		filters.put(
				"ACTIVE",
				new Filter(
						"ACTIVE",
						GUIResources.getText("label", "Active"),
						GUIResources.getText("label", "All addresses that answer Ping/Echoes. Added using the Automatic probe type."),
						GUIResources.getText("tooltip", "Scan for devices that respond to Ping/Echo")));
		filters.put(
				"NAMED",
				new Filter(
						"NAMED",
						GUIResources.getText("label", "Named"),
						GUIResources
						.getText(
								"label",
								"All addresses which are listed in the DNS, regardless of whether they answer pings or not. Added using Automatic probe type."),
								GUIResources.getText("tooltip", "Scan devices listed in DNS")));
		filters.put(
				"SNMP",
				new Filter(
						"SNMP",
						GUIResources.getText("label", "SNMP"),
						GUIResources.getText("label", "All addresses that answer SNMP queries. Added using the SNMP probe type."),
						GUIResources.getText("tooltip", "Scan for SNMP devices")));
		filters.put(
				"AIRPORT",
				new Filter("AIRPORT", GUIResources.getText("label", "AirPort\u2122"), GUIResources
						.getText("label",
								"All addresses that answer SNMP queries and identify themselves as Apple AirPort\u2122 devices. Added using the SNMP probe type."),
								GUIResources.getText("tooltip", "Scan for AirPort devices")));
		filters.put(
				"HTTP",
				new Filter("HTTP", GUIResources.getText("label", "HTTP"), GUIResources
						.getText("label",
								"All addresses which answer an HTTP GET with an HTTP response.  Added using the HTTP probe type."),
								GUIResources.getText("tooltip", "Scan for HTTP devices")));
	}
	
	public ScanFilterDialog(final Window w, final String selFilters, final IMConnection server, boolean includeRangeField) {
		super(w, GUIResources.getText("title", "Network Scanning"), true);
		// A null selection falls back to DEFAULT_FILTERS, so preselection is applied on the first
		// server reply.
		selectedFilters = (selFilters != null) ? selFilters : DEFAULT_FILTERS;
		
		// Create radio buttons for scan types
		final ButtonGroup scanBG = new ButtonGroup();
		// The order must match the first three filters the server sends, because setFilterArray
		// pairs radios with filterArray purely by index.
		final String[] radioButtonKeys = { "ACTIVE", "NAMED", "SNMP" };
		int idx = 0;
		for (final String key : radioButtonKeys) {
			final Filter f = LOCAL_FILTERS.get(key);
			final FilterRadio rb = new FilterRadio(f);
			// Radios stay disabled until setFilter hands them a server-supplied filter.
			rb.setEnabled(false);
			rb.addActionListener(this);
			rb.setSelected(key.equals("ACTIVE"));
			scanTypeRadios[idx++] = rb;
			scanBG.add(rb);
		}
		
		// OK stays disabled until setFilterArray runs, so the dialog can't be confirmed before the
		// filter list exists.
		ok.setEnabled(false);
		server.getProperty("networkdiscoveryflags", this, true);
		
		setModality(DOCUMENT_MODAL, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		Color windowBackgroundColor = UIManager.getColor("Window.background");
		// On Mac the button row gets a wider gap above it than on other platforms.
		String buttonRowGap = CUtils.isMac ? "unrelated" : "related";
		final JPanel contentPane = new CGenericPanel(new MigLayout(
				"insets dialog",
				"[para!][]unrel[grow,fill]",
				"[]para[]unrel[]para[]unrel[]"+buttonRowGap+"[nogrid, grow 0]"));
		contentPane.setBackground(windowBackgroundColor);
		
		
		LabelPane hdg = new LabelPane(GUIResources.getText("label", "Scan for new devices matching:"));
		java.awt.Font fnt = hdg.getFont();
		float fontSize = fnt.getSize2D();
		// The heading is drawn 2 points larger than the default label font.
		hdg.setFont(hdg.getFont().deriveFont(fontSize+2.0f));
		contentPane.add(hdg, "span,growx,wrap");
		
		final Border emptyBorder = BorderFactory.createEmptyBorder(4, 4, 4, 4);
		JLabel scanTypeHeader = AbstractPreferencePane.createHeader(GUIResources.getText("label", "Scan Type"));
		contentPane.add(scanTypeHeader, "skip,span,growx,wrap");
		
		JPanel radioPanel = new CGenericPanel(new MigLayout("insets 4", "", ""));
		radioPanel.setBackground(windowBackgroundColor);
		for (FilterRadio scanTypeRadio : scanTypeRadios) {
			radioPanel.add(scanTypeRadio, "wrap");
		}
		// The sizegroup "size" is shared with the glue under the range field, so both cells in
		// that column get the same width.
		contentPane.add(radioPanel, "skip,aligny top,gapleft para,sgx size");
		final JScrollPane scrollpane = new GenericScrollPane(radioDescription, 20, 30);
		contentPane.add(scrollpane, "wrap");
		radioDescription.setBorder(emptyBorder);
		
		// Add the range filter if we're supposed to
		JLabel errorLabelRange = null;
		// The range row is built only when the caller asks for it and the server reports version
		// 6.1 or newer.
		if (includeRangeField && server.isServerVersionNewerOrEqualTo("6.1")) {
			JLabel rangeHeader = AbstractPreferencePane.createHeader(GUIResources.getText("label", "Address Range"));
			contentPane.add(rangeHeader, "skip,span,growx,wrap");
			
			JLabel rangeLabel = new JLabel("Range:");
			rangeField = new PassiveTextField("");
			rangeLabel.setLabelFor(rangeField);
			contentPane.add(rangeLabel, "skip, align right");
			contentPane.add(rangeField, "wrap");
			rangeField.setToolTipText(GUIResources.getText("tooltip", "Enter range of IP addresses to restrict scan"));

			errorLabelRange = new JLabel(" ");
			initErrorLabel(errorLabelRange);
			// A single space keeps the label at text height, so the row does not resize when an
			// error message appears.
			errorLabelRange.setText(" ");
			contentPane.add(Box.createHorizontalGlue(), "skip, gapleft para,sgx size");
			contentPane.add(errorLabelRange, "wrap");
		}

		JLabel additionalProbesHeader = AbstractPreferencePane.createHeader(GUIResources.getText("label", "Additional Probes"));
		contentPane.add(additionalProbesHeader, "skip,span,growx,wrap");
		
		// Add the checkbox list filters
		final JScrollPane filterScrollPane = new GenericScrollPane(filterList, 20, 31);
		filterScrollPane.setBackground(filterList.getBackground());
		// The sizegroup "boxy" is shared with the description pane, so the list and its
		// description get the same height.
		contentPane.add(filterScrollPane, "skip, sgy boxy, aligny top, gapleft para");
		// Widen the preferred size and show at least 4 rows.
		final Dimension prefSize = filterList.getPreferredSize();
		// Example: with a 20-pixel row height, the viewport is 80 pixels tall, wide enough for the
		// widest row plus 15 pixels.
		filterList.setPreferredScrollableViewportSize(new Dimension(prefSize.width + 15, filterList.getRowHeight() * 4));
		
		// Add a border to the viewport of the scrollpane, except for the synth LAFs
		Border border = filterScrollPane.getViewportBorder();
		boolean isSynthLAF = false;
		try {
			// Detected by reflection; any failure, including a missing class, leaves isSynthLAF
			// false.
			final Class<?> synthLAF_class = Class.forName("javax.swing.plaf.synth.SynthLookAndFeel");
			isSynthLAF = synthLAF_class.isInstance(UIManager.getLookAndFeel());
		} catch (final Throwable ignored) {
			// treated as not synth
		}
		// For non-Synth looks the viewport gets 4 pixels of padding, wrapped around any existing
		// viewport border.
		if (!isSynthLAF) {
			if (border == null) border = emptyBorder;
			else border = BorderFactory.createCompoundBorder(border, emptyBorder);
		}
		filterScrollPane.setViewportBorder(border);
		
		// Single selection, no row striping
		filterList.setRowStriping(false);
		filterList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		
		// Add our description pane
		final JScrollPane scrollpane2 = new GenericScrollPane(checkboxDescription, 20, 30);
		contentPane.add(scrollpane2, "wrap, aligny top, sgy boxy");
		checkboxDescription.setText(LOCAL_FILTERS.get("NONE").description);
		checkboxDescription.setBorder(emptyBorder);
		
		// Validate the address range and tie the OK button to it
		if (rangeField != null) {
			// The verifier checks the typed range, and createDependencies links the field, the OK
			// button, the error label and the range checker.
			rangeField.setInputVerifier(new AutoDiscoverPane.AddressRangeVerifier());
			if (errorLabelRange != null) {
				boolean noHide = true;
				createDependencies(rangeField, ok, errorLabelRange, new AutoDiscoverPane.AddressRangeChecker(), noHide, false);
			}
		}
		
		// Add the OK/Cancel buttons
		contentPane.add(cancel, "tag cancel, wmin button, sizegroup buttons");
		contentPane.add(ok, "tag ok, wmin button, sizegroup buttons");
		setContentPane(contentPane);
		
		// Install listeners
		filterList.getSelectionModel().addListSelectionListener(this);
		filterList.addActionListener(this);
		cancel.addActionListener(this);
		ok.addActionListener(this);
		getRootPane().setDefaultButton(ok);
		initCancelButton(cancel);
		
		// Fixed size
		setResizable(false);
	}
	
	@Override
	@Deprecated
	public void show() {
		// Reset on each show, so only an OK press in actionPerformed can clear it.
		cancelled = true;
		// packed twice on purpose
		pack();
		pack();
		WindowPositioner.setLocationRelativeTo(getParent(), this);
		super.show();
	}
	
	public boolean wasCancelled() {
		return cancelled;
	}
	
	/**
	 * Returns the enabled keys, each followed by a comma, in server order; for example, ACTIVE and
	 * HTTP enabled give "ACTIVE,HTTP,". That is the same format the constructor accepts. The
	 * result is "" when nothing is enabled and null if the server reply never arrived.
	 */
	public String getFilterList() {
		final String filters;
		if ((filterArray != null) && (filterArray.length > 0)) {
			final StringBuilder buf = new StringBuilder(filterArray.length * 10);
			for (final Object element : filterArray) {
				final Filter f = (Filter) element;
				if (f.enabled) {
					buf.append(f.key).append(',');
				}
			}
			filters = buf.toString();
		} else {
			filters = null;
		}
		return filters;
	}
	
	public final String getAddressRange() {
		return (rangeField != null) ? rangeField.getText() : "";
	}
	
	@Override
	public void valueChanged(final ListSelectionEvent e) {
		String descriptionText = null;
		if (!filterList.isSelectionEmpty()) {
			final Filter selFilter = (Filter) filterList.getSelectedValue();
			descriptionText = selFilter.description;
		}
		// Covers both an empty selection and a filter without a description.
		if (descriptionText == null) {
			descriptionText = LOCAL_FILTERS.get("NONE").description;
		}
		checkboxDescription.setText(descriptionText);
		// Moving the caret to 0 scrolls the pane back to the start of the new text.
		checkboxDescription.setCaretPosition(0);
	}
	
	@Override
	public void actionPerformed(final ActionEvent evt) {
		final Object source = evt.getSource();
		// Toggles the checkbox in column 0 of each selected row; with single selection there is at
		// most one.
		if (source == filterList) {
			// a row in the table has been selected...
			// just change the state of the checkbox in that row
			final int[] rows = filterList.getSelectedRows();
			for (final int row : rows) {
				final Boolean value = (Boolean) filterList.getValueAt(row, 0);
				filterList.setValueAt(!value, row, 0);
			}
		} else if (source instanceof FilterRadio) {
			// it's one of the radio buttons
			// update the description pane if the radio selected was turned on
			final FilterRadio rb = (FilterRadio) evt.getSource();
			if (rb.isSelected()) {
				radioDescription.setText(rb.getFilter().description);
				radioDescription.setCaretPosition(0);
			}
		} else {
			// must be ok or cancel
			cancelled = (source == cancel);
			if (!cancelled) {
				// If it was ok, mark the filters enabled from the current selections
				if (filterArray != null) {
					// The ButtonGroup allows one selected radio, so at most one scan-type filter
					// ends up enabled.
					for (int i = 0; i < NUM_RADIOS; ++i) {
						((Filter) filterArray[i]).enabled = scanTypeRadios[i].isSelected();
					}
				}
				final JCheckList.CheckListModel model = (JCheckList.CheckListModel) filterList.getModel();
				final int len = model.getRowCount();
				for (int i = 0; i < len; ++i) {
					final Filter filter = (Filter) model.getValueAt(i);
					// The checkbox model's selection is the source of truth for the probe filters.
					filter.enabled = model.isSelected(i);
				}
			}
			// And close the dialog.
			setVisible(false);
			dispose();
		}
	}
	
	@Override
	public void handleKaliResponse(final KaliResponse evt) {
		// Load filterArray[] with our filters.
		int idx1, idx2;
		idx1 = 0;
		final String serverFilters = (String) evt.getValue();
		final List<Filter> filters = new LinkedList<Filter>();
		// Example: "ACTIVE,NAMED,SNMP,HTTP," yields four keys. A leading comma makes indexOf
		// return 0 and ends the loop at once, and text after the last comma is ignored.
		for (idx2 = serverFilters.indexOf(',', idx1); idx2 > 0; idx2 = serverFilters.indexOf(',', idx1)) {
			final String key = serverFilters.substring(idx1, idx2++);
			Filter f = LOCAL_FILTERS.get(key);
			if (f == null) {
				// An unknown key gets its own key as label, a generic description and no tooltip.
				f = new Filter(key, key, GUIResources.getText("label", "No description available"), null);
			}
			// Each reply resets the enabled flags to ACTIVE only, even on the shared LOCAL_FILTERS
			// objects.
			f.enabled = key.equalsIgnoreCase("ACTIVE");
			filters.add(f);
			idx1 = idx2;
		}
		setFilterArray(filters.toArray(new Filter[filters.size()]));
	}
	
	/**
	 * Requires at least NUM_RADIOS filters; fewer would make the radio loop or the array sizing
	 * below throw.
	 */
	private void setFilterArray(final Object[] fArray) {
		List<String> selectedFilterList;
		if (selectedFilters != null) {
			final String selection = selectedFilters;
			// Clearing the field makes the preselection apply only to the first reply; later
			// replies fall back to each filter's enabled flag.
			selectedFilters = null;
			selectedFilterList = new LinkedList<String>();
			int idx2, idx1 = 0;
			for (idx2 = selection.indexOf(',', idx1); idx2 > 0; idx2 = selection.indexOf(',', idx1)) {
				selectedFilterList.add(selection.substring(idx1, idx2++));
				idx1 = idx2;
			}
		} else {
			selectedFilterList = null;
		}
		filterArray = fArray;
		for (int i = 0; i < NUM_RADIOS; ++i) {
			final Filter f = (Filter) filterArray[i];
			scanTypeRadios[i].setFilter(f);
			// If several radio keys are preselected, the last one wins, because the ButtonGroup
			// keeps only the latest selection. If none match, the constructor's ACTIVE choice
			// stays and the description pane stays empty.
			if ((selectedFilterList != null) && selectedFilterList.contains(f.key)) {
				scanTypeRadios[i].setSelected(true);
				radioDescription.setText(scanTypeRadios[i].getFilter().description);
				radioDescription.setCaretPosition(0);
			}
		}
		// Everything after the radio filters goes into the checkbox list, in server order.
		final Object[] chkfilterArray = new Object[filterArray.length - NUM_RADIOS];
		System.arraycopy(filterArray, NUM_RADIOS, chkfilterArray, 0, filterArray.length - NUM_RADIOS);
		filterList.setListData(chkfilterArray);
		for (int i = 0; i < chkfilterArray.length; ++i) {
			final Filter f = (Filter) chkfilterArray[i];
			// With a preselection list, a box is checked only when its key is listed; otherwise it
			// shows the filter's enabled flag.
			filterList.setValueAt((selectedFilterList == null) ? f.enabled
					: (selectedFilterList.contains(f.key) ? Boolean.TRUE : Boolean.FALSE), i, 0);
		}
		ok.setEnabled(true);
	}
	
	/**
	 * Pairs a server key with its display text; toString returns the label, which the radios and
	 * the list display.
	 */
	private static final class Filter {
		public final String	key;
		public final String	label;
		public final String	description;
		public final String	tooltip;
		/**
		 * Written by each server reply and by OK, and read by getFilterList.
		 */
		public boolean		enabled;
		
		Filter(final String key, final String label, final String description, final String tip) {
			this.key = key;
			this.label = label;
			this.description = description;
			this.tooltip = tip;
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	private static final class FilterRadio extends JRadioButton {
		private Filter	rbFilter;
		
		public FilterRadio(final Filter f) {
			super(f.label);
			setToolTipText(f.tooltip);
			rbFilter = f;
		}
		
		public Filter getFilter() {
			return rbFilter;
		}
		
		public void setFilter(final Filter f) {
			rbFilter = f;
			// A null filter disables the radio so it can't be chosen.
			setEnabled(rbFilter != null);
		}
	}
	
	/**
	 * Shows the row's Filter tooltip, read from model column 1, and falls back to the default
	 * tooltip when the pointer is over no row or the filter has none.
	 */
	private static final class FilterList extends JCheckList {
		FilterList() {
			super(new DefaultListModel());
		}
		
		@Override
		public String getToolTipText(MouseEvent evt) {
			String tooltip = null;
			int row = rowAtPoint(evt.getPoint());
			if (row >= 0 && row < getRowCount()) {
				Object value = getValueAt(row, convertColumnIndexToView(1));
				if (value instanceof Filter) {
					tooltip = ((Filter)value).tooltip;
				}
			}
			if (tooltip == null) {
				tooltip = super.getToolTipText(evt);
			}
			return tooltip;
		}
	}
}
