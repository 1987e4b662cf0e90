/*
 * Edits the server-wide defaults that new strip charts start with: vertical axis ranges and
 * dividers, the horizontal time-axis label format, sub-dividers and interval, data line and
 * highlight styles, and chart colors. refresh asks the connection for every "pref.chart.*"
 * property, with this pane as the responder. handleKaliResponse stores the returned map in prefs
 * and queues GUIInitializer on the event thread, which builds the vertical-axis panes, lays out
 * all rows and loads the controls from prefs. getChanges later calls createXML, which compares
 * each control with the value in prefs and wraps only the differing ones in a preflist XML string.
 * The pane stays disabled until a successful response arrives.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.BoundedRangeComponent;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.CheckColorButton;
import com.dalteren.gui.swing.ColorButton;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericMutableComboBoxModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.SpinnerFactory;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.chart.EditLegendDialog;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.chart.StripChartWindow;
import com.dalteren.intermapper.chart.VerticalAxis;
import com.dalteren.intermapper.chart.VerticalAxisOptionsPane;
import com.dalteren.intermapper.chart.edit.ChartHaxisChangeEdit;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.LocalizableString;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Acts as the item listener of the Show Date and Show Time checkboxes, so every toggle of either
 * re-runs enableTimeFormatCheckboxes.
 */
public final class ChartDefaultsPane extends ServerSettingsPane implements KaliEventResponder, ItemListener
{
	/**
	 * Combo of default time intervals; its items come from createIntervalModel and are converted
	 * to and from the "haxis.default.interval" pref, which holds a minute count.
	 */
	protected final GenericComboBox horizInterval;
	/**
	 * Spinner for the horizontal axis sub-divider count, limited to 0 through 100 and written as
	 * "haxis.default.subticks".
	 */
	protected final BoundedRangeComponent horizSubDividers;
	protected final JCheckBox showDate = new JCheckBox( GUIResources.getText( "button", "Show Date" ) );
	protected final JCheckBox showTime = new JCheckBox( GUIResources.getText( "button", "Show Time" ) );
	protected final JCheckBox hourMode = new JCheckBox( GUIResources.getText( "button", "24 Hour Time" ) );
	protected final JCheckBox showDOW = new JCheckBox( GUIResources.getText( "button", "Show Day of Week" ) );
	protected final JCheckBox leftToRight = new JCheckBox( GUIResources.getText( "button", "Time Flows Left To Right" ) );
	protected final GenericComboBox styleChoice = new GenericComboBox<>( EditLegendDialog.STYLES );
	protected final GenericComboBox dotChoice = new GenericComboBox<>( EditLegendDialog.SHAPES );
	/**
	 * Raw server values keyed by full pref name, such as "pref.chart.haxis.default.timefmt";
	 * filled by handleKaliResponse and used both to load the controls and as the baseline that
	 * createXML compares against.
	 */
	protected final Map<String, Object> prefs = new HashMap<>( 10 );
	protected final TabularLayout.MinHeightPanel horizontalAxisPane;
	protected final JPanel dataPanel;
	/**
	 * Added as an extra layout row by onAddedDynamicalPanels only when it is non-null.
	 */
	protected JPanel colorPanel = null;
	/**
	 * Color buttons in the order layoutColorsPanelGroup creates them; each button's name is the
	 * key suffix after "pref.chart.color.default.".
	 */
	protected final List<ColorButton> colors;	// ColorButton
	/**
	 * Set by GUIInitializer; createXML reads the left pane unconditionally and the right pane only
	 * when it is non-null.
	 */
	protected VerticalAxisOptionsPane leftAxisPane;
	protected VerticalAxisOptionsPane rightAxisPane;
	/**
	 * Vertical divider spinners, cleared by GUIInitializer and assigned only in its single-axis
	 * branch when showDividersAtBottom holds.
	 */
	protected BoundedRangeComponent dividers;
	protected BoundedRangeComponent subDividers;
	/**
	 * Layout of the pane itself; its rows are filled by onAddedDynamicalPanels once the server
	 * prefs are known.
	 */
	private final TabularLayout gbTbLayout = new TabularLayout( this, 12, "ChartDefaults" );
	/**
	 * Equals 2^32, 4294967296; createVerticalAxis adds it to a negative maximum from older
	 * servers, so -1 becomes 4294967295.
	 */
	private static final long FOUR_GIGS = 0x10000_0000l;

	/**
	 * Builds only the horizontal-axis panel and the chart style panel. The vertical-axis panes
	 * depend on which keys the server returns, so they and the final row layout come later from
	 * GUIInitializer.
	 */
	public ChartDefaultsPane( final IMConnection connection )
	{
		super( connection );

		setLayout( gbTbLayout );

		gbTbLayout.setLeftMargin( 10 );
		gbTbLayout.setTopMargin( 10 );
		// The horizontal axis panel holds two rows: first the date, day-of-week and time
		// checkboxes, then the sub-divider spinner, the interval combo and the 24-hour checkbox.
		horizontalAxisPane = TabularLayout.createMinHeightPanel( 4, 5 );
		horizontalAxisPane.setBorder( BorderFactory.createEmptyBorder( 4, 18, 0, 18 ) );
		horizontalAxisPane.setOpaque( true );

		horizontalAxisPane.setAlignmentX( LEFT_ALIGNMENT );
		horizontalAxisPane.setVerticalInsets( 0, 15 );
		TabularLayout axixTblayout = (TabularLayout) horizontalAxisPane.getLayout();
		int rowIndex = 0;
		horizontalAxisPane.setLayout( axixTblayout );

		horizontalAxisPane.setOpaque( false );
		axixTblayout.setTopMargin( 20 );
		axixTblayout.setLeftMargin( 10 );
		axixTblayout.setRightMargin( 50 );
		axixTblayout.setBottomMargin( 5 );
		JPanel checkboxPanel = new JPanel();

		checkboxPanel.setOpaque( false );
		checkboxPanel.setLayout( new FlowLayout( FlowLayout.LEADING ) );
		checkboxPanel.setBorder( BorderFactory.createEmptyBorder( 0, 10, 0, 0 ) );
		showDate.setOpaque( false );
		showDate.setToolTipText( GUIResources.getText( "tooltip", "Include date in horizontal (time) axis label" ) );
		showDOW.setOpaque( false );
		showDOW.setToolTipText( GUIResources.getText( "tooltip", "Include day of week in horizontal (time) axis label" ) );
		showTime.setOpaque( false );
		showTime.setToolTipText( GUIResources.getText( "tooltip", "Include time in horizontal (time) axis label" ) );
		hourMode.setOpaque( false );
		hourMode.setToolTipText( GUIResources.getText( "tooltip", "Use 24-hour time in horizontal (time) axis label" ) );
		checkboxPanel.add( showDate );
		checkboxPanel.add( showDOW );
		checkboxPanel.add( showTime );
		axixTblayout.addComponent( rowIndex, checkboxPanel );
		rowIndex++;

		// The direction checkbox starts hidden; GUIInitializer shows it only when the server sends
		// a "haxis.default.direction" value.
		leftToRight.setOpaque( false );
		leftToRight.setVisible( false );


		JPanel secondRowPanel = new JPanel();
		secondRowPanel.setOpaque( false );
		secondRowPanel.setLayout( new FlowLayout( FlowLayout.LEADING ) );
		secondRowPanel.setBorder( BorderFactory.createEmptyBorder( 0, 10, 0, 0 ) );
		JLabel label;

		horizSubDividers = SpinnerFactory.createNumberSpinner( 0, 0, 100 );
		Component comp = horizSubDividers.getComponent();

		if ( comp instanceof JComponent )
		{
			JComponent jcomp = (JComponent) comp;
			jcomp.setOpaque( false );
			jcomp.setToolTipText( GUIResources.getText( "tooltip", "Set number of sub-dividers" ) );
			Dimension size = jcomp.getPreferredSize();

			// Clamps the spinner's preferred height to the standard button height so the second
			// row lines up with the combo box beside it.
			if ( size.height > GuiUtils.getStdButtonHeight() )
			{
				size.height = GuiUtils.getStdButtonHeight();
				jcomp.setPreferredSize( size );
			}

			jcomp.getMinimumSize();
			jcomp.getMaximumSize();
			final Dimension size2 = jcomp.getSize();

			// A component not yet laid out reports width 0. In that case, or when it is too tall,
			// its current size is replaced by the wider of the two widths and the standard button
			// height.
			if ( size2 != null && (size2.width == 0 || size2.height > GuiUtils.getStdButtonHeight()) )
			{
				size2.width = Math.max( size.width, size2.width );
				size2.height = GuiUtils.getStdButtonHeight();
				jcomp.setSize( size2 );
			}
		}
		label  = new JLabel( GUIResources.getText( "label", "Sub-Dividers:" ) );
		label.setHorizontalAlignment( JLabel.TRAILING );
		label.setLabelFor( comp );
		secondRowPanel.add( label );
		secondRowPanel.add( comp );

		// Built from createIntervalModel so that null gaps in the interval list appear as
		// separators.
		horizInterval = new GenericComboBox<>( createIntervalModel() );
		horizInterval.setOpaque( false );
		horizInterval.setUseSeparator( true );
		horizInterval.ensureMinimumTextWidth( 5 );

		label  = new JLabel( GUIResources.getText( "label", "Default Interval:" ) );
		label.setHorizontalAlignment( JLabel.TRAILING );
		label.setLabelFor( horizInterval );
		secondRowPanel.add( label );
		secondRowPanel.add( horizInterval );
		secondRowPanel.add( hourMode );

		axixTblayout.addComponent( rowIndex, secondRowPanel );
		rowIndex++;

		GuiUtils.unifyComponentHeights( horizontalAxisPane );

		// Must exist before layoutDataPanelGroup runs, because that method calls
		// layoutColorsPanelGroup, which adds each button to this list.
		colors = new LinkedList<>();

		dataPanel = layoutDataPanelGroup( "Chart Style" );

		// Listeners are attached before the first enableTimeFormatCheckboxes call, so any forced
		// selection it makes fires itemStateChanged and recomputes the enabled states.
		showDate.addItemListener( this );
		showTime.addItemListener( this );
		enableTimeFormatCheckboxes();

		// The line-style combo's preferred size, widened to at least 120 pixels, becomes the
		// maximum size of both style combos; for example, a preferred width of 90 gives both a
		// 120-pixel cap.
		final Dimension size = styleChoice.getPreferredSize();

		if ( size.width < 120 )
			size.width = 120;

		styleChoice.setMaximumSize( size );
		dotChoice.setMaximumSize( size );
		dotChoice.setSize( dotChoice.getPreferredSize() );

		horizInterval.setToolTipText( GUIResources.getText( "tooltip", "Choose default time unit" ) );

		// We start out disabled until we fetch the stuff we need from the server.
		setEnabled( false );
	}

	/**
	 * Also fills the {0} placeholder in the error dialogs of handleKaliResponse.
	 */
	@Override
	public final String getName()
	{
		return "Chart Defaults";
	}

	/**
	 * Lays out the seven default-color buttons in a three-column grid below an explanatory label
	 * and appends each to colors. The exterior, horizontal-divider and vertical-divider buttons
	 * are check buttons whose unchecked state is written as "none".
	 */
	private JPanel layoutColorsPanelGroup()
	{
		final JPanel panel = new JPanel( new GridBagLayout() );
		panel.setOpaque( false );
		final GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets( 0, 0, 10, 5 );
		c.anchor = GridBagConstraints.LINE_START;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridx = 0;
		c.gridy = 0;
		final JLabel label = new JLabel( GUIResources.getText( "label", "New Charts will have the following color scheme." ) );
		label.setOpaque( false );
		panel.add( label, c );
		c.anchor = GridBagConstraints.LINE_END;
		c.gridwidth = 1;
		c.gridy++;
		c.gridx = 0;
		ColorButton b = new CheckColorButton( GUIResources.getText( "button", "Exterior:" ), null );
		// The name set from the StripChart key becomes the pref key suffix in both createXML and
		// GUIInitializer, so it must match the server's key exactly.
		b.setName( StripChart.EXTERIOR_COLOR.toString() );
		colors.add( b );
		panel.add( b, c );
		c.gridx++;
		b = new ColorButton( GUIResources.getText( "button", "Interior:" ), null );
		b.setName( StripChart.INTERIOR_COLOR.toString() );
		colors.add( b );
		panel.add( b, c );
		c.gridx++;
		b = new ColorButton( GUIResources.getText( "button", "Frame:" ), null );
		b.setName( StripChart.FRAME_COLOR.toString() );
		colors.add( b );
		panel.add( b, c );
		c.gridy++;
		c.gridx = 0;
		b = new ColorButton( GUIResources.getText( "button", "Text:" ), null );
		b.setName( StripChart.TEXT_COLOR.toString() );
		colors.add( b );
		panel.add( b, c );
		c.gridx++;
		b = new CheckColorButton( GUIResources.getText( "button", "Horizontal Dividers:" ), null );
		b.setName( StripChart.L_RULES_COLOR.toString() );
		colors.add( b );
		panel.add( b, c );
		c.gridx++;
		b = new CheckColorButton( GUIResources.getText( "button", "Vertical Dividers:" ), null );
		b.setName( StripChart.V_RULES_COLOR.toString() );
		colors.add( b );
		panel.add( b, c );
		c.gridy++;
		c.gridx = 0;
		b = new ColorButton( GUIResources.getText( "button", "Major Dividers:" ), null );
		b.setName( StripChart.V_MAJOR_RULES_COLOR.toString() );
		colors.add( b );
		panel.add( b, c );
		return panel;
	}

	/**
	 * Builds the titled Chart Style group: a label, the line-style and highlight combos on one
	 * row, and the colors grid spanning the row beneath them.
	 */
	private JPanel layoutDataPanelGroup( final String title )
	{
		final JPanel mainPanel = new CGenericPanel();
		mainPanel.setBackground( getBackground() );
		mainPanel.setBorder( BorderFactory.createTitledBorder( title ) );
		mainPanel.setLayout( new FlowLayout( FlowLayout.LEADING ) );
		final JPanel panel = new JPanel( new GridBagLayout() );
		panel.setBorder( BorderFactory.createEmptyBorder( 0, 10, 0, 0 ) );
		panel.setOpaque( false );
		final GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets( 5, 5, 5, 5 );
		c.anchor = GridBagConstraints.LINE_START;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridx = 0;
		c.gridy = 0;
		JLabel label = new JLabel( GUIResources.getText( "label", "Data plots in new charts will have the following line styles and highlights." ) );
		label.setOpaque( false );
		if ( CUtils.isMac )
			label.setBackground( null );
		panel.add( label, c );
		c.gridwidth = 1;
		c.gridy++;
		c.gridx = 0;
		label = new JLabel( GUIResources.getText( "label", "Line Style:" ) );
		label.setLabelFor( styleChoice );
		panel.add( label, c );
		c.gridx++;
		// The renderers draw each style and shape entry instead of showing its raw value.
		styleChoice.setValueDisplayMapping( new EditLegendDialog.StyleRenderer() );
		styleChoice.setOpaque( false );
		styleChoice.setToolTipText( GUIResources.getText( "tooltip", "Choose default line style" ) );
		panel.add( styleChoice, c );
		c.gridx++;
		label = new JLabel( GUIResources.getText( "label", "Highlight:" ) );
		label.setLabelFor( dotChoice );
		panel.add( label, c );
		c.gridx++;
		dotChoice.setValueDisplayMapping( new EditLegendDialog.ShapeRenderer( dotChoice ) );
		dotChoice.setOpaque( false );
		dotChoice.setToolTipText( GUIResources.getText( "tooltip", "Choose default data point style" ) );
		panel.add( dotChoice, c );
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridy++;
		c.gridx = 0;
		panel.add( layoutColorsPanelGroup(), c );
		mainPanel.add( panel );
		return mainPanel;
	}

	/**
	 * Wraps the XML from createXML under the single key "pref.chart.*"; returns null rather than
	 * an empty map when no control differs from the server value.
	 */
	@Override
	public final Map<String, Object> getChanges( final boolean apply )
	{
		Map<String, Object> changes = new HashMap<>( 1, 1f );
		final String chartPrefsXML = createXML();

		// createXML returns null when prefs is empty or nothing changed, so a blank or null result
		// adds no entry.
		if ( chartPrefsXML != null && chartPrefsXML.trim().length() > 0 )
		{
			changes.put( "pref.chart.*", chartPrefsXML );
		}

		if ( changes.isEmpty() )
			changes = null;

		return changes;
	}

	/**
	 * Only a call made before any response sends a request; once handleKaliResponse sets the
	 * inherited initialized flag, later calls do nothing.
	 */
	@Override
	public final void refresh()
	{
		if ( !initialized )
		{
			setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
			// The answer arrives through handleKaliResponse on this pane, which also clears the
			// wait cursor set just before.
			connection.getProperty( "pref.chart.*", this, false );
		}
	}

	@Override
	public final boolean getScrollableTracksViewportHeight()
	{
		return true;
	}

	/**
	 * Fired by the Show Date and Show Time checkboxes, including by the setSelected calls that
	 * enableTimeFormatCheckboxes itself makes.
	 */
	@Override
	public final void itemStateChanged( final ItemEvent evt )
	{
		enableTimeFormatCheckboxes();
	}

	/**
	 * Places rows in this order: left axis pane, right axis pane, horizontal axis panel, chart
	 * style panel and, if set, colorPanel. A null axis pane takes no row, so with only a left pane
	 * the horizontal panel lands in row 1.
	 */
	private void onAddedDynamicalPanels( final VerticalAxisOptionsPane laxPane, final VerticalAxisOptionsPane raxPane )
	{
		int rowIndex = 0;

		if ( laxPane != null )
		{
			// The axis pane is forced selected, with its checkbox disabled and hidden, so the user
			// cannot turn the axis off here.
			laxPane.setSelected( true );
			laxPane.getCheckBox().setEnabled( false );
			laxPane.setCheckBoxVisible( false );
			// The title is the plural form when a right pane exists, e.g. "Vertical Axes" for two
			// panes and "Vertical Axis" for one.
			laxPane.setTitle( GUIResources.getPlural( "label", raxPane != null ? 2 : 1, "Vertical Axis", "Vertical Axes" ) );
			laxPane.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( laxPane.getTitle() ),
									       BorderFactory.createEmptyBorder( 2, 2, 0, 2 ) ) );
			add( laxPane );
			laxPane.setAlignmentX( LEFT_ALIGNMENT );
			gbTbLayout.addComponent( rowIndex, laxPane );
			rowIndex++;
		}
		if ( raxPane != null )
		{
			raxPane.setSelected( true );
			raxPane.getCheckBox().setEnabled( false );
			raxPane.setCheckBoxVisible( false );
			raxPane.setTitle( GUIResources.getPlural( "label", 2, "Vertical Axis", "Vertical Axes" ) );
			raxPane.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( laxPane.getTitle() ),
									       BorderFactory.createEmptyBorder( 2, 2, 0, 2 ) ) );
			add( raxPane );
			raxPane.setAlignmentX( LEFT_ALIGNMENT );
			gbTbLayout.addComponent( rowIndex, raxPane );
			rowIndex++;
		}

		gbTbLayout.addComponent( rowIndex, horizontalAxisPane );
		rowIndex++;

		gbTbLayout.addComponent( rowIndex, dataPanel );
		rowIndex++;

		if ( colorPanel != null )
			gbTbLayout.addComponent( rowIndex, colorPanel );

		// After the new rows are added, heights are unified and the enclosing window, if any, is
		// packed so it grows to fit them.
		GuiUtils.unifyComponentHeights( this );
		Window window = SwingUtilities.windowForComponent( this );
		if ( window != null )
		{
			window.pack();
		}
	}

	/**
	 * Handles the reply to the request sent by refresh. It marks the pane initialized whatever the
	 * result, so refresh does not repeat a fetch that failed.
	 */
	@Override
	public final void handleKaliResponse( final KaliResponse evt )
	{
		setCursor( null );
		initialized = true;
		// Old values are dropped first, so a failed response leaves prefs empty, which makes
		// createXML and getChanges report no changes.
		prefs.clear();
		final int responseCode = evt.getResponseCode();
		boolean okResponse = responseCode == KaliResponse.OK;

		if ( ! okResponse )
		{
			switch( responseCode )
			{
				// An undefined response means the server has no chart defaults; the dialog is
				// shown later rather than from inside this callback.
				case KaliResponse.UNDEFINED:
				{
					String status = GUIResources.getText( "errors", "Unable to get {0} settings for this InterMapper server." );
					OptionDialogFactory.showMessageDialogLater( SwingUtilities.windowForComponent( this ), MessageFormat.format( status, getName() ),
												GUIResources.getText( "errors", "Chart Defaults are not implemented in this version of the InterMapper server." ),
												GUIResources.getText( "errors", "Unimplemented Feature" ),
												JOptionPane.ERROR_MESSAGE );
				}
				break;

				// For these codes the response value is shown as the dialog detail, so it is cast
				// to String.
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.BAD_PARAMETER:
				{
					String status = GUIResources.getText( "errors", "Unable to get {0} settings." );
					OptionDialogFactory.showMessageDialogLater( SwingUtilities.windowForComponent( this ),
						MessageFormat.format( status, getName() ), ( (String) evt.getValue() ),
						GUIResources.getText( "errors", "Invalid Preferences" ), JOptionPane.ERROR_MESSAGE );
				}
				break;

				// Other error codes go to the shared Kali error handler without a dialog.
				default:
					KaliDebug.handleError( evt );
			}
		}
		else
		{
			final Object value = evt.getValue();

			// Only a Map value is accepted; any other value leaves prefs empty and the controls
			// unloaded.
			if ( value instanceof Map )
			{
				//noinspection unchecked
				Map<String, Object> tmpMap = (Map<String, Object>) value;
				prefs.putAll( tmpMap );

				// An empty map skips GUIInitializer, so no vertical axis rows are added.
				if ( !prefs.isEmpty() )
				{
					// GUIInitializer touches Swing components, so it is queued on the event
					// thread.
					EventQueue.invokeLater( new GUIInitializer() );
				}
			}
		}

		// The pane is enabled only for an OK response, even if the returned map was empty.
		setEnabled( okResponse );
	}

	@Override
	public final void setEnabled( final boolean b )
	{
		final boolean wasEnabled = isEnabled();
		super.setEnabled( b );

		// Child controls are updated only when the enabled state really changes, so repeated calls
		// with the same value do no work.
		if ( wasEnabled != isEnabled() )
		{
			checkEnabled();
		}
	}

	/**
	 * Pushes the pane's enabled state to every editor it owns. The date and time checkboxes are
	 * left to enableTimeFormatCheckboxes, which also needs their selection.
	 */
	private void checkEnabled()
	{
		boolean enabled = isEnabled();

		horizInterval.setEnabled( enabled );
		horizSubDividers.getComponent().setEnabled( enabled );
		enableTimeFormatCheckboxes();
		leftToRight.setEnabled( enabled );
		styleChoice.setEnabled( enabled );
		dotChoice.setEnabled( enabled );
		colors.forEach( c -> c.setEnabled( enabled ) );
	}

	/**
	 * Keeps at least one of date and time shown. Each of these two checkboxes is enabled only
	 * while the other is selected, so the last selected one cannot be cleared, and if either is
	 * found cleared the other is selected.
	 */
	private void enableTimeFormatCheckboxes()
	{
		boolean enabled = isEnabled();
		boolean time = showTime.isSelected();
		boolean date = showDate.isSelected();
		// 24-hour mode only matters with time shown, and day of week only with date shown.
		hourMode.setEnabled( enabled && time );
		showDOW.setEnabled( enabled && date );
		showTime.setEnabled( enabled && date );
		showDate.setEnabled( enabled && time );

		// For example, with both cleared, time and then date are selected. Each setSelected fires
		// itemStateChanged, which re-enters this method with the new selection, so the enabled
		// states end up consistent.
		if ( !date )
			showTime.setSelected( true );
		if ( !time )
			showDate.setSelected( true );
	}

	/**
	 * Builds a preflist XML document holding one pref element for each control whose value
	 * differs, case-insensitively, from prefs. Returns null when prefs is empty or no element was
	 * added.
	 */
	private String createXML()
	{
		final String xmlStr;

		if ( prefs != null && !prefs.isEmpty() )
		{
			final StringBuilder xml = new StringBuilder( 608 );
			xml.append( "<preflist>" );

			final StringBuilder prefix = new StringBuilder( 30 );
			prefix.append( "pref.chart." );
			final int prefixLen = prefix.length();

			// Left axis entries come first, followed by the right axis only when GUIInitializer
			// created a right pane.
			xml.append( createVerticalAxisXML( prefs, leftAxisPane, connection ) );

			if ( rightAxisPane != null )
				xml.append( createVerticalAxisXML( prefs, rightAxisPane, connection ) );

			// Horizontal Axis info
			prefix.setLength( prefixLen );
			prefix.append( "haxis.default." );
			int baseLen = prefix.length();

			// Time format
			String key = prefix.append( "timefmt" ).toString();
			// The four checkbox states are folded into one time-format string and compared with
			// the server's timefmt value.
			String value = ChartHaxisChangeEdit.getTimeFormat( showTime.isSelected(), showDate.isSelected(), hourMode.isSelected(), showDOW.isSelected() );
			String defaultValue = (String) prefs.get( key );

			if ( ! defaultValue.equalsIgnoreCase( value ) )
			{
				xml.append( "<pref key='" ).append( key ).append( "'>" );
				xml.append( CUtils.escapeXML( value ) ).append( "</pref>" );
			}

			// Direction is written only while its checkbox is showing; a selected box maps to
			// "right" and a cleared one to "left".
			if ( leftToRight.isShowing() )
			{
				prefix.setLength( baseLen );
				key = prefix.append( "direction" ).toString();
				value = leftToRight.isSelected() ? "right" : "left";
				defaultValue = (String) prefs.get( key );

				if ( ! value.equalsIgnoreCase( defaultValue ) )
				{
					xml.append( "<pref key='" ).append( key ).append( "'>" );
					xml.append( CUtils.escapeXML( value ) ).append( "</pref>" );
				}
			}

			// Sub-dividers
			{
				// Each section resets the builder to the "haxis.default." base before appending
				// its own key name.
				prefix.setLength( baseLen );
				key = prefix.append( "subticks" ).toString();
				value = horizSubDividers.getValue().toString();
				defaultValue = (String) prefs.get( key );

				if ( ! defaultValue.equalsIgnoreCase( value ) )
				{
					xml.append( "<pref key='" ).append( key ).append( "'>" );
					xml.append( CUtils.escapeXML( value ) ).append( "</pref>" );
				}
			}

			// Interval/time spacing
			{
				// The selected interval is converted back to the server's minute count, so an
				// entry such as "2 Hours" yields 120 and "15 Minutes" yields 15.
				final Object selectedInterval = horizInterval.getSelectedItem();

				if ( selectedInterval != null )
				{
					int index;
					prefix.setLength( baseLen );
					key = prefix.append( "interval" ).toString();

					if ( selectedInterval instanceof LocalizableString )
						value = ( (LocalizableString) selectedInterval ).getValue();
					else
						value = selectedInterval.toString();

					// A space after at least one character marks a number-plus-unit label: the
					// number is parsed and multiplied by 60 when "Hour" follows the space. Entries
					// without a space are sent lowercased.
					if ( ( index = value.indexOf( ' ', 0 ) ) > 0 )
					{
						int intVal = 0;

						try
						{
							// index is advanced past the space so the "Hour" search starts at the
							// unit; a non-numeric number part leaves intVal at 0, so "0" is sent.
							intVal = Integer.parseInt( value.substring( 0, index++ ) );

							if ( value.indexOf( "Hour", index ) > 0 )
								intVal *= 60;
						}
						catch ( final NumberFormatException e1 )
						{
						}

						value = String.valueOf( intVal );
					}
					else
						value = value.toLowerCase();

					defaultValue = (String) prefs.get( key );

					if ( ! defaultValue.equalsIgnoreCase( value ) )
					{
						xml.append( "<pref key='" ).append( key ).append( "'>" );
						xml.append( CUtils.escapeXML( value ) ).append( "</pref>" );
					}
				}
			}

			// Style and Dot data
			{
				// Switches the prefix to "pref.chart.dataset.default." for the highlight and line
				// style keys.
				prefix.setLength( prefixLen );
				prefix.append( "dataset.default." );
				baseLen = prefix.length();
				prefix.setLength( baseLen );
				key = prefix.append( "dotstyle" ).toString();
				value = dotChoice.getSelectedItem().toString();
				defaultValue = (String) prefs.get( key );

				if ( ! defaultValue.equalsIgnoreCase( value ) )
				{
					xml.append( "<pref key='" ).append( key ).append( "'>" );
					xml.append( CUtils.escapeXML( value ) ).append( "</pref>" );
				}
				prefix.setLength( baseLen );
				key = prefix.append( "linestyle" ).toString();
				value = styleChoice.getSelectedItem().toString();
				defaultValue = (String) prefs.get( key );

				if ( ! defaultValue.equalsIgnoreCase( value ) )
				{
					xml.append( "<pref key='" ).append( key ).append( "'>" );
					xml.append( CUtils.escapeXML( value ) ).append( "</pref>" );
				}
			}

			// Default colors
			prefix.setLength( prefixLen );
			prefix.append( "color.default." );
			baseLen = prefix.length();

			// Colors go under "pref.chart.color.default." plus each button's name, in list order.
			for ( final ColorButton button : colors )
			{
				// Hidden buttons are those the server sent no value for, and they are skipped.
				if ( button.isVisible() )
				{
					final Color c = button.getColor();

					// A button counts as changed when its color differs from the one it was loaded
					// with or, for a check button, when its checked state has flipped.
					if ( ( c != null && ! c.equals( button.getOriginalColor() ) ) ||
							button instanceof CheckColorButton && ( (CheckColorButton) button ).selectedChanged() )
					{
						prefix.setLength( baseLen );
						key = prefix.append( button.getName() ).toString();
						// A cleared check button yields "none"; any other color is written as its
						// hex string preceded by '#'.
						value = ( c == null ) ? "none" : GraphicsUtilities.colorToHexString( c );
						defaultValue = (String)prefs.get( key );

						// The server value is compared as well, so a color changed back to the
						// loaded value is dropped; a checked-state flip is always written.
						if ( ( defaultValue != null && ! defaultValue.equalsIgnoreCase( value ) ) ||
								button instanceof CheckColorButton && ( (CheckColorButton) button ).selectedChanged() )
						{
							xml.append( "<pref key='" ).append( key ).append( "'>" );

							if ( c != null )
								xml.append( '#' );

							xml.append( CUtils.escapeXML( value ) ).append( "</pref>" );
						}
					}
				}
			}

			// The opening "<preflist>" alone is 10 characters, so a longer buffer means at least
			// one pref was appended and the closing tag is added.
			if ( xml.length() > 10 )
			{
				xml.append( "</preflist>" );
				xmlStr = new String( xml );
			}
			else
				xmlStr = null;
		}
		else
			xmlStr = null;

		return xmlStr;
	}

	/**
	 * Reads the min, max, signedness, prefix, auto-adjust, ticks, subticks and scale prefs for one
	 * axis ID into a new VerticalAxis. Missing or bad numbers fall back to min 0, max 100, 3 ticks
	 * and 0 subticks, and null is returned when none of the seven keys is present.
	 */
	protected static VerticalAxis createVerticalAxis( final Map<String, Object> prefs, final String vaxisID, final IMConnection conn )
	{
		boolean keyFound = false;
		final StringBuilder prefix = new StringBuilder( 30 );
		prefix.append( "pref.chart." ).append( vaxisID ).append( ".default." );
		int baseLen = prefix.length();

		int signed = 0;

		String key = prefix.append( "positiveonly" ).toString();
		keyFound = keyFound || prefs.containsKey( key );
		if ( keyFound )
		{
			// Maps "signed" or "false" to 0, "unsigned" or "true" to 1, and "mixed" to 2; any
			// other string keeps 0.
			if ( "signed".equals( prefs.get( key ) ) || "false".equals( prefs.get( key ) ) )
				signed = 0;
			else if ( "unsigned".equals( prefs.get( key ) ) || "true".equals( prefs.get( key ) ) )
				signed = 1;
			else if ( "mixed".equals( prefs.get( key ) ) )
				signed = 2;
		}

		prefix.setLength( baseLen );
		key = prefix.append( "min" ).toString();
		keyFound = keyFound || prefs.containsKey( key );
		Object value = prefs.get( key );
		double minVal, maxVal;

		if ( value != null )
		{
			try
			{
				// The value's text is parsed through BigDecimal; unparseable text gives 0.
				minVal = new BigDecimal( value.toString() ).doubleValue();
			}
			catch ( final NumberFormatException err )
			{
				minVal = 0.;
			}
		}
		else
			minVal = 0.;

		prefix.setLength( baseLen );
		key = prefix.append( "max" ).toString();
		keyFound = keyFound || prefs.containsKey( key );
		value = prefs.get( key );

		if ( value != null )
		{
			try
			{
				maxVal = new BigDecimal( value.toString() ).doubleValue();

				// For servers older than 6.2, a non-negative minimum makes the axis unsigned and a
				// negative maximum is shifted by FOUR_GIGS, so min 0 and max -1 give max
				// 4294967295; a negative minimum makes the axis signed.
				if ( conn.isServerVersionOlderThan( "6.2" ) )
				{
					if ( minVal >= 0. )
					{
						signed = 1;

						if ( maxVal < 0. )
							maxVal = (double) FOUR_GIGS + maxVal;
					}
					else
						signed = 0;
				}
			}
			catch ( final NumberFormatException err )
			{
				maxVal = 100.;
			}
		}
		else
			maxVal = 100.;

		// The axis is built once min and max are known, and the remaining prefs are applied
		// through setters.
		final VerticalAxis vaxis = new VerticalAxis( vaxisID, minVal, maxVal );
		prefix.setLength( baseLen );
		key = prefix.append( "prefix" ).toString();
		keyFound = keyFound || prefs.containsKey( key );
		vaxis.setPrefix( (String) prefs.get( key ) );
		prefix.setLength( baseLen );
		key = prefix.append( "adjustmax" ).toString();
		keyFound = keyFound || prefs.containsKey( key );
		// Auto-adjust is on only when the pref text is exactly "true".
		vaxis.setAutoAdjust( "true".equals( prefs.get( key ) ) );
		vaxis.setSignedUnsigned( signed );
		prefix.setLength( baseLen );
		key = prefix.append( "ticks" ).toString();
		keyFound = keyFound || prefs.containsKey( key );
		String att = (String) prefs.get( key );
		int attrValue;

		if ( att != null && att.trim().length() > 0 )
		{
			try
			{
				attrValue = Integer.parseInt( att );
			}
			catch ( final NumberFormatException err )
			{
				CDebug.printStackTrace( err );
				CDebug.warn( "XML", "Illegal number value for '" + prefix + "' pref: " + att );
				// A malformed ticks value is logged with its key and replaced by 3.
				attrValue = 3;
			}
		}
		else
			attrValue = 3;

		vaxis.setTicks( attrValue );
		prefix.setLength( baseLen );
		key = prefix.append( "subticks" ).toString();
		keyFound = keyFound || prefs.containsKey( key );
		att = (String) prefs.get( key );

		if ( att != null && att.trim().length() > 0 )
		{
			try
			{
				attrValue = Integer.parseInt( att );
			}
			catch ( final NumberFormatException err )
			{
				CDebug.printStackTrace( err );
				CDebug.warn( "XML", "Illegal number value for '" + prefix + "' pref: " + att );
				attrValue = 0;
			}
		}
		else
			attrValue = 0;

		vaxis.setSubTicks( attrValue );
		prefix.setLength( baseLen );
		key = prefix.append( "scale" ).toString();
		keyFound = keyFound || prefs.containsKey( key );
		vaxis.setScale( (String) prefs.get( key ) );
		// Returning null tells GUIInitializer this axis is absent, which decides whether a right
		// axis pane is built.
		return keyFound ? vaxis : null;
	}

	/**
	 * Writes pref elements for one vertical axis pane, comparing min, max, ticks and subticks with
	 * prefs as strings. Prefix and scale are written only when the server sent those keys.
	 */
	private static String createVerticalAxisXML( final Map<String, Object> prefs, final VerticalAxisOptionsPane axisPane, final IMConnection conn )
	{
		final StringBuilder xml = new StringBuilder( 100 );
		final StringBuilder prefix = new StringBuilder( 30 );
		prefix.append( "pref.chart." ).append( axisPane.getVerticalAxisID() ).append( ".default." );
		final int baseLen = prefix.length();
		prefix.setLength( baseLen );
		String key = prefix.append( "min" ).toString();
		// Min and max are formatted through BigDecimal, so a value of 100 becomes "100"; a server
		// string in a different form, such as "100.0", counts as changed.
		BigDecimal bdValue = new BigDecimal( axisPane.getMinimum( conn ) );
		String value = bdValue.toString();
		String defaultValue = (String) prefs.get( key );

		if ( ! defaultValue.equalsIgnoreCase( value ) )
		{
			xml.append( "<pref key='" ).append( key ).append( "'>" );
			xml.append( CUtils.escapeXML( value ) ).append( "</pref>" );
		}

		prefix.setLength( baseLen );
		key = prefix.append( "max" ).toString();
		bdValue = new BigDecimal( axisPane.getMaximum( conn ) );
		value = bdValue.toString();
		defaultValue = (String) prefs.get( key );

		if ( ! defaultValue.equalsIgnoreCase( value ) )
		{
			xml.append( "<pref key='" ).append( key ).append( "'>" );
			xml.append( CUtils.escapeXML( value ) ).append( "</pref>" );
		}

		prefix.setLength( baseLen );
		key = prefix.append( "prefix" ).toString();

		if ( prefs.containsKey( key ) )
		{
			value = axisPane.getPrefix();
			defaultValue = (String) prefs.get( key );

			if ( value != null && ! value.equalsIgnoreCase( defaultValue ) )
			{
				xml.append( "<pref key='" ).append( key ).append( "'>" );
				xml.append( CUtils.escapeXML( value ) ).append( "</pref>" );
			}
		}

		prefix.setLength( baseLen );
		key = prefix.append( "adjustmax" ).toString();
		defaultValue = (String) prefs.get( key );

		// Parsed as (not default-true) == isAutoAdjust, which holds exactly when the two disagree;
		// e.g. a default of "false" with auto-adjust on gives true == true, so "true" is written.
		if ( ! "true".equalsIgnoreCase( defaultValue ) == axisPane.isAutoAdjust() )
		{
			xml.append( "<pref key='" ).append( key ).append( "'>" );
			xml.append( axisPane.isAutoAdjust() ).append( "</pref>" );
		}

		prefix.setLength( baseLen );
		key = prefix.append( "ticks" ).toString();
		value = String.valueOf( axisPane.getTicks() );
		defaultValue = (String) prefs.get( key );

		if ( ! defaultValue.equalsIgnoreCase( value ) )
		{
			xml.append( "<pref key='" ).append( key ).append( "'>" );
			xml.append( CUtils.escapeXML( value ) ).append( "</pref>" );
		}

		prefix.setLength( baseLen );
		key = prefix.append( "subticks" ).toString();
		value = String.valueOf( axisPane.getSubTicks() );
		defaultValue = (String) prefs.get( key );

		if ( ! defaultValue.equalsIgnoreCase( value ) )
		{
			xml.append( "<pref key='" ).append( key ).append( "'>" );
			xml.append( CUtils.escapeXML( value ) ).append( "</pref>" );
		}

		prefix.setLength( baseLen );
		key = prefix.append( "scale" ).toString();

		if ( prefs.containsKey( key ) )
		{
			final Object scale = axisPane.getScale();
			value = ( scale != null ) ? scale.toString() : null;
			defaultValue = (String) prefs.get( key );

			if ( ! defaultValue.equalsIgnoreCase( value ) )
			{
				xml.append( "<pref key='" ).append( key ).append( "'>" );
				xml.append( CUtils.escapeXML( value ) ).append( "</pref>" );
			}
		}

		return new String( xml );
	}

	/**
	 * Copies StripChartWindow.TIME_INTERVALS into a mutable model and puts a separator in place of
	 * each null entry. Removing and inserting at the same index keeps the size fixed, so the loop
	 * bound stays valid.
	 */
	private static ComboBoxModel createIntervalModel()
	{
		final GenericMutableComboBoxModel model = new GenericMutableComboBoxModel( StripChartWindow.TIME_INTERVALS );
		final int numObjects = model.getSize();

		for ( int i = 0; i < numObjects; i++ )
		{
			final Object obj = model.getElementAt( i );

			if ( obj == null )
			{
				model.removeElementAt( i );
				model.insertElementAt( GenericComboBoxModel.SEPARATOR, i );
			}
		}

		return model;
	}

	/**
	 * Fills in the pane from prefs on the event thread after a successful fetch; it must run after
	 * prefs is filled, because every control is loaded from that map.
	 */
	private class GUIInitializer implements Runnable
	{
		private final ChartDefaultsPane pane = ChartDefaultsPane.this;

		@Override
		public void run()
		{
			final Map<String, Object> prefs = pane.prefs;
			// Both axes are parsed; a right axis exists only when the server sent at least one
			// right-axis key.
			final VerticalAxis leftAxis = createVerticalAxis( prefs, "left", pane.connection );
			final VerticalAxis rightAxis = createVerticalAxis( prefs, "right", pane.connection );

			if ( leftAxis != null )
				leftAxis.setBackground( pane.getBackground() );

			if ( rightAxis != null )
				rightAxis.setBackground( pane.getBackground() );

			// With two axes, the left pane is built without its bottom divider controls.
			final boolean showDividersAtBottom = (rightAxis != null);
			final VerticalAxisOptionsPane leftAxisPane = new VerticalAxisOptionsPane( leftAxis, ! showDividersAtBottom );
			leftAxisPane.setOpaque( false );
			leftAxisPane.setLabelVisible( false );
			// Prefix and scale editors are shown only when the server has those keys, matching the
			// containsKey checks in createVerticalAxisXML.
			leftAxisPane.setPrefixVisible( prefs.containsKey( "pref.chart.left.default.prefix" ) );
			leftAxisPane.setScaleVisible( prefs.containsKey( "pref.chart.left.default.scale" ) );
			final VerticalAxisOptionsPane rightAxisPane;

			if ( rightAxis != null )
			{
				rightAxisPane = new VerticalAxisOptionsPane( null, rightAxis, false );
				rightAxisPane.setOpaque( false );
				rightAxisPane.setLabelVisible( false );
				rightAxisPane.setPrefixVisible( prefs.containsKey( "pref.chart.right.default.prefix" ) );
				rightAxisPane.setScaleVisible( prefs.containsKey( "pref.chart.right.default.scale" ) );
			}
			else
				rightAxisPane = null;

			// Stored on the pane so that createXML can read the axes later.
			pane.leftAxisPane = leftAxisPane;
			pane.rightAxisPane = rightAxisPane;
			pane.subDividers = pane.dividers = null;

			final JPanel horizontalAxisPane = pane.horizontalAxisPane;
			final JComboBox horizInterval = pane.horizInterval;

			if ( rightAxisPane != null )
			{
				final JPanel tab = new CGenericPanel( null );
				tab.setBorder( BorderFactory.createEmptyBorder( 4, 18, 0, 18 ) );
				tab.setLayout( new BoxLayout( tab, BoxLayout.PAGE_AXIS ) );
				tab.add( leftAxisPane );
				tab.add( Box.createVerticalStrut( 4 ) );
				tab.add( rightAxisPane );
				pane.onAddedDynamicalPanels( leftAxisPane, rightAxisPane );
			}
			else
			{
				// Single-axis case: the left pane is set up as the only vertical axis row before
				// the rows are laid out.
				final VerticalAxisOptionsPane axisPane = leftAxisPane;

				axisPane.setSelected( true );
				axisPane.getCheckBox().setEnabled( false );
				axisPane.setCheckBoxVisible( false );
				axisPane.setTitle( GUIResources.getPlural( "label", rightAxis != null ? 2 : 1, "Vertical Axis", "Vertical Axes" ) );
				axisPane.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( axisPane.getTitle() ),
											BorderFactory.createEmptyBorder( 2, 2, 0, 2 ) ) );
				pane.onAddedDynamicalPanels( leftAxisPane, rightAxisPane );

				if ( showDividersAtBottom )
				{
					final Box box = new Box( BoxLayout.LINE_AXIS );

					BoundedRangeComponent dividers = SpinnerFactory.createNumberSpinner( leftAxis.getTicks(), 2, 100 );
					Component brcComponent = dividers.getComponent();

					if ( brcComponent instanceof JComponent )
						( (JComponent) brcComponent ).setOpaque( false );

					JLabel label = new JLabel( GUIResources.getText( "label", "Dividers:" ) );
					label.setLabelFor( brcComponent );
					box.add( label );
					box.add( Box.createHorizontalStrut( 2 ) );
					box.add( brcComponent );
					box.add( Box.createHorizontalStrut( 10 ) );

					BoundedRangeComponent subDividers = SpinnerFactory.createNumberSpinner( leftAxis.getSubTicks(), 0, 100 );
					brcComponent = subDividers.getComponent();

					if ( brcComponent instanceof JComponent )
						( (JComponent) brcComponent ).setOpaque( false );

					label = new JLabel( GUIResources.getText( "label", "Sub-Dividers:" ) );
					label.setLabelFor( brcComponent );
					box.add( label );
					box.add( Box.createHorizontalStrut( 2 ) );
					box.add( brcComponent );

					pane.dividers = dividers;
					pane.subDividers = subDividers;
				}

				// Only in the single-axis case does the horizontal axis panel get its titled
				// "Horizontal Axis" border.
				horizontalAxisPane.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder(
							GUIResources.getText( "label", "Horizontal Axis" ) ), BorderFactory.createEmptyBorder( 0, 2, 0, 2 ) ) );
			}

			// Time formats, direction and intervals
			final StringBuilder prefix = new StringBuilder( 30 );
			prefix.append( "pref.chart." );
			final int prefixLen = prefix.length();
			prefix.setLength( prefixLen );
			prefix.append( "haxis.default." );
			int baseLen = prefix.length();
			// The time-format flags are parsed from the stored timefmt string; setting showDate
			// and showTime fires itemStateChanged, so the enabled states follow.
			Object value = prefs.get( prefix.append( "timefmt" ).toString() );

			if ( value != null )
			{
				String timeFormat = value.toString();
				pane.showDate.setSelected( ChartHaxisChangeEdit.isShowDate( timeFormat ) );
				pane.showDOW.setSelected( ChartHaxisChangeEdit.isShowDayOfWeek( timeFormat ) );
				pane.showTime.setSelected( ChartHaxisChangeEdit.isShowTime( timeFormat ) );
				pane.hourMode.setSelected( ChartHaxisChangeEdit.is24Hour( timeFormat ) );
			}

			prefix.setLength( baseLen );
			// The direction checkbox is shown only when the server sends the key; any value other
			// than "left" selects it.
			value = prefs.get( prefix.append( "direction" ).toString() );
			pane.leftToRight.setVisible( value != null );

			if ( value != null )
				pane.leftToRight.setSelected( ! "left".equalsIgnoreCase( (String) value ) );

			prefix.setLength( baseLen );
			value = prefs.get( prefix.append( "subticks" ).toString() );

			if ( value != null )
				pane.horizSubDividers.setValue( value );

			prefix.setLength( baseLen );
			value = prefs.get( prefix.append( "interval" ).toString() );

			// A numeric interval is turned into the display label: with the default text, 120
			// gives 2 hours, formatted as "2 Hours", while 30 stays in minutes as "30 Minutes".
			// Non-numeric text is matched as it is.
			if ( value != null )
			{
				int interval;
				String intervalString = value.toString();

				try
				{
					interval = Integer.parseInt( intervalString );

					if ( interval >= 60 )
					{
						int hours = interval / 60;
						String timeUnit = GUIResources.getPlural( "label", hours, "{0,number,integer} Hour", "{0,number,integer} Hours" );
						intervalString = MessageFormat.format( timeUnit, hours );
					}
					else
					{
						String timeUnit = GUIResources.getPlural( "label", interval, "{0,number,integer} Minute", "{0,number,integer} Minutes" );
						intervalString = MessageFormat.format( timeUnit, interval );
					}
				}
				catch ( final NumberFormatException e ) {}

				// The first localizable item whose value matches case-insensitively is selected;
				// with no match, the selection is left unchanged.
				final int numItems = horizInterval.getItemCount();

				for ( int i = 0; i < numItems; i++ )
				{
					final Object o = horizInterval.getItemAt( i );

					if ( o instanceof LocalizableString )
					{
						final String str = ( (LocalizableString) o ).getValue();

						if ( intervalString.equalsIgnoreCase( str ) )
						{
							horizInterval.setSelectedItem( o );
							break;
						}
					}
				}
			}

			// Style and Dot data
			prefix.setLength( prefixLen );
			prefix.append( "dataset.default." );
			baseLen = prefix.length();
			value = prefs.get( prefix.append( "dotstyle" ).toString() );

			if ( value != null )
				pane.dotChoice.setSelectedItem( value );

			prefix.setLength( baseLen );
			value = prefs.get( prefix.append( "linestyle" ).toString() );

			if ( value != null )
				pane.styleChoice.setSelectedItem( value );

			// Default colors
			prefix.setLength( prefixLen );
			prefix.append( "color.default." );
			baseLen = prefix.length();

			// Each color button is shown only if the server has a value for its key, and is then
			// loaded with the decoded color.
			for ( final ColorButton color : pane.colors )
			{
				value = prefs.get( prefix.append( color.getName() ).toString() );
				color.setVisible( value != null );
				final Color c = ( value == null ) ? null : ColorDefinitions.decodeColor( (String) value );
				color.setColor( c );

				// The initial checked state is recorded so that createXML can detect a later
				// toggle through selectedChanged.
				if ( color instanceof CheckColorButton )
				{
					final CheckColorButton colorcheck = (CheckColorButton) color;
					colorcheck.setSelected( c != null );
					colorcheck.setOriginallySelected( colorcheck.isSelected() );
				}

				// The prefix is trimmed back after each button because the next iteration appends
				// its name without resetting.
				prefix.setLength( baseLen );
			}
		}
	}
}
