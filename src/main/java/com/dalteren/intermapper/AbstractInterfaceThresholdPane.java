/*
 * Builds a Swing preference pane for interface thresholds by creating one SingleLinkThresholdPane
 * for a single threshold category, or one per sub-type (errors, utilization, discards) when the
 * type is ALL, aligning their label and unit column widths and stacking them in a tabular layout.
 * At server context it adds a compatibility-settings button that opens AlertCompatibilityDialog
 * over a copy of a boolean preference map; linkChildDialog disables the button and handleConfig,
 * once it receives the server's map, enables it. formatConfiguration writes such a map back as
 * pref elements filtered by server version. Subclasses supply startInitialization, which refresh
 * runs once. SetAttributeListener counts responses down on a shared semaphore and, once none
 * remain, starts an enabler and shows any collected errors in one dialog.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.Window;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** AbstractInterfaceThresholdPane provides a common functionality base for interface threshold panes.
 *
 */
public abstract class AbstractInterfaceThresholdPane extends AbstractPreferencePane implements java.awt.event.ActionListener {

	// Upper bound for the error and discard thresholds.
	private static final int MAX_ERRORS_AND_DISCARDS = 65530;

	// Property fired when the supported state changes.
	private static final String SUPPORTED_PROPERTY = "supported";

	/**
	 * Unit label passed to the error and discard subpanes; the utilization subpane gets "%"
	 * instead.
	 */
	protected static final String PER_MINUTE = GUIResources.getText("label", "per minute");

	/**
	 * Column headings passed to every subpane; their order matches the three ThresholdLevel
	 * constants.
	 */
	protected static final String[] topRowHeadings = {
		GUIResources.getText("label", "Warning"),
		GUIResources.getText("label", "Alarm"),
		GUIResources.getText("label", "Critical")
	};

	protected static final String ERRORS_TITLE = GUIResources.getText("label", "Error Thresholds");
	protected static final String[] errorLabelTexts = {
		GUIResources.getText("label", "Rx Errors (Received)"),
		GUIResources.getText("label", "Tx Errors (Transmitted)"),
		GUIResources.getText("label", "Total Errors (Rx + Tx)")
	};
	/**
	 * Default values handed to initializePane for the error subpane; like the utilization and
	 * discard defaults, the array has three entries, one for each heading.
	 */
	protected final int[] errorAbsoluteDefaults = { 10, 20, 30 };

	protected static final String TRAFFIC_TITLE = GUIResources.getText("label", "Utilization Thresholds");
	protected static final String[] trafficLabelTexts = {
		GUIResources.getText("label", "Rx Utilization (Received)"),
		GUIResources.getText("label", "Tx Utilization (Transmitted)"),
		GUIResources.getText("label", "Total Utilization (Rx + Tx)")
	};
	protected final int[] trafficAbsoluteDefaults = { 75, 85, 95 };

	protected static final String DISCARDS_TITLE = GUIResources.getText("label", "Discard Thresholds");
	protected static final String[] discardsLabelTexts = {
		GUIResources.getText("label", "Rx Discards (Received)"),
		GUIResources.getText("label", "Tx Discards (Transmitted)"),
		GUIResources.getText("label", "Total Discards (Rx + Tx)")
		};
	protected final int[] discardsAbsoluteDefaults = { 15, 25, 35 };

	protected final IMConnection connection;
	protected final ContextLevel contextLevel;
	/**
	 * Column span given to every component added in layoutControls.
	 */
	protected final int NUM_LAYOUT_COLUMNS = 2;

	protected static final String DEFAULT_INSTRUCTIONS = GUIResources.getText("label", "Set interface thresholds to alert you to network problems.");
	protected final List<String> elementIds;
	protected final ThresholdType thresholdType;
	protected final JLabel instructions = new JLabel( DEFAULT_INSTRUCTIONS );
	protected final String mapID;
	protected final String deviceId;

    /**
     * Starts true, so a first setSupported(true) call changes nothing and fires no event.
     */
    protected boolean supported = true;

	/**
	 * Lets refresh start initialization only once.
	 */
	private boolean initialized = false;
	/**
	 * True when no map id is given; otherwise it follows the map's editing state and decides
	 * whether threshold controls start enabled.
	 */
	protected final boolean isMapEditing;
	
	private final JLabel childDialogLabel = createHeader( GUIResources.getText("label","Compatibility Settings") );
	private final JButton childDialogButton = new JButton( GUIResources.getText("button","Additional Settings") );
	private final JLabel childDialogAnnotation = new JLabel( GUIResources.getText("label", "Device/interface alerting and map status interactions") );

	/**
	 * Decides whether linkChildDialog is scheduled, whether the compatibility row is laid out, and
	 * whether handleConfig accepts a map.
	 */
	private boolean isServerSettings(){
		return contextLevel.equals(ContextLevel.SERVER);
	}
	
	public interface CloseDialoListener{
		void doCloseDialog();
	}
	
	/**
	 * getParentLevel walks up one step at a time: INTERFACE to DEVICE to MAP to SERVER, and SERVER
	 * or INVALID to INVALID.
	 */
	public enum ContextLevel{
		INVALID, SERVER, MAP, DEVICE, INTERFACE;

		public ContextLevel getParentLevel(){
			switch( this ){
			case INTERFACE: return DEVICE;
			case DEVICE: return MAP;
			case MAP: return SERVER;
			default: return INVALID;
			}
		}

		/**
		 * Lower-cased name, e.g. SERVER gives "server", which SetAttributeListener puts into its
		 * dialog title and status.
		 */
		@Override
        public String toString()
		{
			return name().toLowerCase();
		}
	}

	public enum ThresholdType {
		ERRORS, TRAFFIC, DISCARDS, ALL, INVALID;

		/**
		 * Sets the order in which the ALL pane creates and stacks its subpanes: errors,
		 * utilization, discards.
		 */
		private static final ThresholdType[] all_subTypes = { ERRORS, TRAFFIC, DISCARDS };

		@Override
        public String toString()
		{
			return name().toLowerCase();
		}

		/**
		 * Returns null for every type except ALL, which sends the constructor down its single-pane
		 * branch.
		 */
		public ThresholdType[] getSubTypes()
		{
			return ( this == ALL ? all_subTypes : null );
		}
	}

	protected enum ThresholdDirection {
		RECV, XMIT, AGGR;

		@Override
        public String toString()
		{
			return name().toLowerCase();
		}
	}

	protected enum ThresholdLevel {
		WARNING, ALARM, CRITICAL;

		@Override
        public String toString()
		{
			return name().toLowerCase();
		}
	}


	/**
	 *
	 * @param connection IntermapperConnection
	 */
	public AbstractInterfaceThresholdPane( IMConnection connection, String mapID, String deviceId, ContextLevel contextLevel, List<String> elementIds, ThresholdType thresholdType ) {
		// Same as the full constructor with the instructions row included.
		this(connection, mapID, deviceId, contextLevel, elementIds, thresholdType, true);
	}
	public AbstractInterfaceThresholdPane( IMConnection connection, String mapID, String deviceId, ContextLevel contextLevel, List<String> elementIds, ThresholdType thresholdType, boolean includeInstructions ) {
		this.connection = connection;
		this.mapID = mapID;
		this.deviceId = deviceId;
		this.contextLevel = contextLevel;
		this.elementIds = elementIds;
		this.thresholdType = thresholdType;
		
		// invokeLater defers linkChildDialog until after construction, on the event thread.
		if( isServerSettings() ) SwingUtilities.invokeLater( this::linkChildDialog );

		if( mapID != null && !mapID.isEmpty() ) {
			MapState mapState = connection.getMapState( mapID );
			isMapEditing = ( mapState != null && mapState.isEditing() );
		}
		else {
			// With no map id the controls are treated as editable.
			isMapEditing = true;
		}
		
		int labelColMaxWidth = 0;
		// The vertex list is built once and shared by each subpane.
		String vertextStr = createVertexList();
		ThresholdType [] subTypes = thresholdType.getSubTypes();

		if( subTypes != null && subTypes.length > 0 ) {
			int unitColMaxWidth = 0;
			subpanes = new SingleLinkThresholdPane[subTypes.length];

			for( int index = 0; index < subTypes.length; ++index ) {
				subpanes[index] = new SingleLinkThresholdPane( this, mapID, deviceId, contextLevel, elementIds, subTypes[index], vertextStr );

				if( null != subTypes[index] ) {
					switch( subTypes[index] ) {
					case ERRORS:
						// Error and discard thresholds are capped at 65530; utilization is capped
						// at 100 percent.
						subpanes[index].initializePane( ERRORS_TITLE, PER_MINUTE, errorLabelTexts, topRowHeadings, MAX_ERRORS_AND_DISCARDS, errorAbsoluteDefaults );
						break;
					case DISCARDS:
						subpanes[index].initializePane( DISCARDS_TITLE, PER_MINUTE, discardsLabelTexts, topRowHeadings, MAX_ERRORS_AND_DISCARDS, discardsAbsoluteDefaults );
						break;
					case TRAFFIC:
						subpanes[index].initializePane( TRAFFIC_TITLE, "%", trafficLabelTexts, topRowHeadings, 100,trafficAbsoluteDefaults );
						break;
					default:
						break;
					}

				}

				// Track the widest label and unit columns across subpanes; widths are read after
				// initializePane has filled each subpane.
				int colWidth = subpanes[index].getLabelColumnWidth();

				if( labelColMaxWidth < colWidth )
					labelColMaxWidth = colWidth;

				colWidth = subpanes[index].getUnitColumnWidth();
				if( unitColMaxWidth < colWidth )
					unitColMaxWidth = colWidth;
			}

			// The second pass gives every subpane the same widths so their columns line up; it
			// needs the maxima from the whole first pass.
			for( int index = 0; index < subTypes.length; ++index ) {
				subpanes[index].setLabelColumnWidth( labelColMaxWidth );
				subpanes[index].setUnitColumnWidth( unitColMaxWidth );
			}
		}
		else {
			// Single-type branch; a type with no case, such as INVALID, still gets one subpane
			// that is never initialized.
			subpanes = new SingleLinkThresholdPane[1];
			subpanes[0] = new SingleLinkThresholdPane( this, mapID, deviceId, contextLevel, elementIds, thresholdType, vertextStr );

			switch( thresholdType ) {
			case ERRORS:
				subpanes[0].initializePane( ERRORS_TITLE, PER_MINUTE, errorLabelTexts, topRowHeadings, MAX_ERRORS_AND_DISCARDS, errorAbsoluteDefaults );
				break;
			case DISCARDS:
				subpanes[0].initializePane( DISCARDS_TITLE, PER_MINUTE, discardsLabelTexts, topRowHeadings, MAX_ERRORS_AND_DISCARDS, discardsAbsoluteDefaults );
				break;
			case TRAFFIC:
				subpanes[0].initializePane( TRAFFIC_TITLE, "%", trafficLabelTexts, topRowHeadings, 100,trafficAbsoluteDefaults );
				break;
			default:
				break;
			}
		}

		if( subpanes != null ) {
			// set background colors only if subpanes are present...
			java.awt.Color bkColor = getBackground();

			for( SingleLinkThresholdPane subpane : subpanes )
				subpane.setBackground( bkColor );
		}

		layoutControls(includeInstructions, isServerSettings());
		// ALL enables every subpane; any other type enables only the matching one.
		setThresholdControlsEnabled(thresholdType, isMapEditing);
	}

	private void layoutControls(boolean includeInstructions, boolean includeChildDialog) {
		TabularLayout tbLayout = new TabularLayout(this, 8, 4);
		// Spacer rows are 2 pixels high on small screens and 10 otherwise.
		int spaceRowHeight  = (GuiUtils.usingSmallScreen() ? 2 : 10);
		int rowIndex = 0;

		setLayout(tbLayout);
		tbLayout.setTopMargin(10);
		tbLayout.setLeftMargin(10);

		java.awt.Color bkColor = getBackground();
		setBorder(  BorderFactory.createLineBorder( bkColor ) );

		// addSpaceRow takes no index, so rowIndex is bumped after it to stay in step. Example for
		// ALL at server level: instructions at row 0, spacer 1, subpanes 2 to 4, spacer 5, header
		// 6, spacer 7, button box 8.
		if( includeInstructions ) {
			tbLayout.addComponent(rowIndex++, instructions, NUM_LAYOUT_COLUMNS  );
			if (thresholdType == ThresholdType.ALL)
			{
				tbLayout.addSpaceRow( 3 );
				rowIndex++;
			}
		}

		for( SingleLinkThresholdPane subpane : subpanes )
			tbLayout.addComponent(rowIndex++, subpane, NUM_LAYOUT_COLUMNS  );
		
		if (includeChildDialog) {
			tbLayout.addSpaceRow(spaceRowHeight);
			rowIndex++;

			tbLayout.addComponent(rowIndex++, childDialogLabel, NUM_LAYOUT_COLUMNS  );
			tbLayout.addSpaceRow(spaceRowHeight);
			rowIndex++;

			// Glue on both ends centres the button and its annotation, which are kept 20 pixels
			// apart.
			JComponent childDialogBox = new CGenericPanel( BoxLayout.LINE_AXIS ); 
			childDialogBox.add( Box.createGlue() );
			childDialogBox.add( childDialogButton );
			childDialogBox.add( Box.createHorizontalStrut(20) );
			childDialogBox.add( childDialogAnnotation );
			childDialogBox.add( Box.createGlue() );
			childDialogBox.setBackground(getBackground());

			tbLayout.addComponent(rowIndex++, childDialogBox, NUM_LAYOUT_COLUMNS);
		}
	}

	/**
	 * originalConfiguration holds the map given to handleConfig; currentConfiguration holds the
	 * dialog's edits and stays null until the button is first pressed.
	 */
	protected java.util.Map<String, Boolean> originalConfiguration = null; // set this to the things from the server
	protected java.util.Map<String, Boolean> currentConfiguration = null;

	/**
	 * Servers at 6.1 or newer get the action listener and a waiting tooltip; older servers get
	 * only an explanatory tooltip. The button is disabled either way until enableChildDialog runs.
	 */
	private void linkChildDialog(){
		boolean enablement = false;
		String tip;
		if (getConnection().isServerVersionNewerOrEqualTo("6.1")){
			childDialogButton.addActionListener(this);
			tip = GUIResources.getText("tooltip", "Please wait...");
		} else {
			tip = GUIResources.getText("tooltip", "Device only alerting is obsolescent - please upgrade the server for interface alerting");
		}
		childDialogButton.setToolTipText(tip);
		childDialogButton.setEnabled(false);
	}
	/**
	 * Clears the waiting tooltip once the configuration has arrived.
	 */
	private void enableChildDialog(){
		childDialogButton.setEnabled(true);
		childDialogButton.setToolTipText("");
	}
	@Override
	public final void actionPerformed(java.awt.event.ActionEvent event)
	{
		Object source = event.getSource();
		if (source == childDialogButton){
			// The first press copies originalConfiguration into a new map, so the dialog never
			// edits the server's copy; later presses reuse the edited map. It relies on
			// handleConfig having set originalConfiguration, because that is what enables the
			// button.
			if (currentConfiguration == null){
				currentConfiguration = new HashMap<String, Boolean>(originalConfiguration);
			}
			Window w = SwingUtilities.getWindowAncestor(this);
			AlertCompatibilityDialog childDialog = new AlertCompatibilityDialog(w, currentConfiguration, getConnection());
			// The results are read as soon as setVisible returns and replace the working map.
			childDialog.setVisible(true);
			currentConfiguration = childDialog.getResults();
		}
	}
	
	protected final void handleConfig(java.util.Map<String, Boolean> config){
		// Null maps and non-server contexts are ignored, leaving the button disabled.
		if( contextLevel.equals(ContextLevel.SERVER) && config != null ){
			originalConfiguration = config;
			SwingUtilities.invokeLater(this::enableChildDialog);
		}
	}
	
	/**
	 * Only originalConfiguration is updated; once a button press has copied it,
	 * currentConfiguration keeps its own bequeath value.
	 */
	protected final void handle61Propagate(boolean value){
		if (originalConfiguration != null){
			originalConfiguration.put("pref.threshold.interface.bequeath", value);
		}
	}
	
	/**
	 * Version gate: from 6.6 every key passes; below 6.1 none do; in between only keys ending
	 * ".inherit" or ".bequeath" pass, plus ".setmapstatus" from 6.5. For example
	 * "pref.threshold.interface.bequeath" passes on 6.1, while a ".setmapstatus" key fails on 6.2.
	 */
	private boolean isKeySupported(String key){
		IMConnection c = getConnection();			
		if (c.isServerVersionNewerOrEqualTo("6.6")) return true;
		if (c.isServerVersionOlderThan("6.1")){
			return false; 
		}
		return key.endsWith(".inherit") || key.endsWith(".bequeath") || (c.isServerVersionNewerOrEqualTo("6.5") && key.endsWith(".setmapstatus"));
	}
	
	public static final String USE_LINK_FOR_MAP_STATUS_CHECK = "6.5";
	public static final String BREAKOUT_CONFIG_CHECK = "6.6";
	
	/**
	 * Appends one element per supported entry in map iteration order, e.g. key "a.inherit" with
	 * true gives <pref key='a.inherit'>true</pref>; it does nothing for a null or empty map or a
	 * null builder.
	 */
	protected final void formatConfiguration(StringBuilder xml, java.util.Map<String, Boolean> values){
		if (values != null && !values.isEmpty() && xml != null){
			values.entrySet().forEach(
					(e)->{ 
						String k = e.getKey();						
						if (isKeySupported(k)){
							xml.append("<pref key='").append(k).append("'>").append(e.getValue()).append("</pref>");
						}
					});
		}
	}

	public List<String> getElements() {
		return elementIds;
	}
	/**
	 * Example: ids "12" and "34" give "<vertices>12,34,</vertices>" with a trailing comma; a null
	 * or empty list gives "".
	 */
	protected final String createVertexList() {
		if( elementIds != null && elementIds.size() > 0 ) {
			StringBuilder xmlData = new StringBuilder(128);

			xmlData.append( "<vertices>" );

			for( String v : elementIds )
				xmlData.append( v ).append( ',' );

			xmlData.append( "</vertices>" );

			return xmlData.toString();
		}

		return "";
	}

	/**
	 * Field initializers run before the constructor body, so this null does not clear the subpanes
	 * the constructor assigns.
	 */
	protected SingleLinkThresholdPane subpanes[] = null;

	/**
	 * Returns the first subpane whose type matches, or null if none does.
	 */
	protected SingleLinkThresholdPane getSubPaneOfType( ThresholdType threshType ) {
		for( SingleLinkThresholdPane subpane : subpanes )
			if( threshType == subpane.getThreshType() )
				return subpane;

		return null;
	}

	public IMConnection getConnection() {
		return connection;
	}

	public boolean isSupported()
	{
		return supported;
	}

	public boolean isMapEditing()
	{
		return isMapEditing;
	}

	/**
	 * Hook for additional initialization; does nothing by default.
	 */
	protected void initialize() {

	}

	/**
	 * Enables or disables the controls for one or more panels containing
	 * threshold settings.
	 *
	 * @param threshType Threshold type
	 * Pass AbstractInterfaceThresholdPane.ThresholdType.ALL to set the enable state for all
	 *          of the threshold panels.
	 * @param enable Boolean value controlled controls for enabled state.
	 */
	protected final void setThresholdControlsEnabled( ThresholdType threshType, boolean enable ) {
		if( threshType == ThresholdType.ALL ) {
			for( SingleLinkThresholdPane subpane : subpanes )
				subpane.enableThresholdControls( enable );
		}
		else {
			SingleLinkThresholdPane pane = getSubPaneOfType( threshType );

			if( pane != null )
				pane.enableThresholdControls( enable );
		}
	}


	/**
	 * Updates the supported state and the instructions text, and fires a property change.
	 */
	protected void setSupported( boolean b ) {
		// Acts only on a change. Losing support disables the pane, but regaining it passes
		// isEnabled() back to setEnabled, so the pane stays disabled.
		if( b != supported ) {
			supported = b;
			setEnabled( supported && isEnabled() );

			if( ! supported ) {
				instructions.setText( GUIResources.getText("label", "The ability to set Device Thresholds is not supported in this version of InterMapper.") );
				instructions.setFont( instructions.getFont().deriveFont( java.awt.Font.BOLD ) );
				instructions.setForeground( java.awt.Color.red );
			}
			else {
				instructions.setText( DEFAULT_INSTRUCTIONS );  // Restore instructions to default state.
				instructions.updateUI();

			}

			// Old and new values are given explicitly so the event always fires with opposite
			// values.
			if( supported )
				firePropertyChange( SUPPORTED_PROPERTY, Boolean.FALSE, Boolean.TRUE );
			else
				firePropertyChange( SUPPORTED_PROPERTY, Boolean.TRUE, Boolean.FALSE );
		}
	}

	/**
	 * Each call makes a new semaphore, so callers must keep the one instance they share with a
	 * listener.
	 */
	protected NonBlockingSemaphore getInitializationSemaphore()
	{
		return new NonBlockingSemaphore();
	}

	/**
	 * Called by refresh the first time only.
	 */
	protected abstract void startInitialization();
	
	/**
	 * Not used.
	 */
	@Override
	public void applyChanges()
	{
	}

	/**
	 * Starts initialization on the first refresh.
	 *
	 */
	@Override
	public void refresh()
	{
		// The flag is set after startInitialization returns, so if that call throws, the next
		// refresh tries again.
		if( ! initialized )
		{
			startInitialization();
			initialized = true;
		}
	}

	/**
	 * Each element is cast to String. The first non-null becomes the message; later ones are added
	 * on new lines, skipping nulls and consecutive repeats. Example: null, "A", "A", "B", "A"
	 * gives "A\nB\nA". If every element is null, or the list is empty, no dialog is shown.
	 */
	protected static void launchErrorDialog( java.awt.Window parent, String title, String status, List<Object> errors )
	{
		String reason = null;

		/*
		 * Start by finding the first non-null error
		 */
		Iterator<Object> itr = errors.iterator();
		while( itr.hasNext() )
		{
			reason = (String) itr.next();
			if( reason != null )
				break;
		}

		/*
		 * Append any other unique errors, separated by newlines
		 */
		if( itr.hasNext() )
		{
			StringBuilder errorStr = new StringBuilder(128);

			if( reason != null )
				errorStr.append( reason );

			while( itr.hasNext() )
			{
				String err = (String) itr.next();

				if( err == null || (reason != null && reason.equals( err )) )
					continue;

				errorStr.append( '\n' ).append( err );

				// Only consecutive repeats are skipped.
				reason = err;
			}

			// The combined text replaces the single reason for the dialog.
			reason = new String( errorStr );
		}

		if( reason != null )
			OptionDialogFactory.showMessageDialogLater( parent, status, reason, title, JOptionPane.ERROR_MESSAGE );
	}

	/**
	 * Collects the responses to a batch of set requests, counting each one off on the semaphore it
	 * shares with its creator.
	 */
	protected static class SetAttributeListener implements KaliEventResponder, Runnable
	{
		private final NonBlockingSemaphore semaphore;
		private final List<Object> errors;
		private final java.awt.Window win;
		private final ContextLevel context;
		private final Runnable enabler;

		SetAttributeListener( java.awt.Window win, ContextLevel context, NonBlockingSemaphore semaphore, Runnable enabler )
		{
			this.errors = new LinkedList<>();
			this.win = win;
			this.context = context;
			this.semaphore = semaphore;
			this.enabler = enabler;
		}

		@Override
		public void handleKaliResponse( KaliResponse evt )
		{
			// Locking on the semaphore keeps each decrement together with adding that response's
			// error.
			synchronized( semaphore )
			{
				semaphore.decrement();

				if( evt.getResponseCode() != KaliResponse.OK )
					errors.add( evt.getValue() );
			}

			// Once the count reaches zero or below, the enabler runs on a new thread, and if any
			// response failed, run shows the combined errors on another.
			if( enabler != null && semaphore.getCount() <= 0 )
				new Thread( enabler ).start();

			if( ! errors.isEmpty() && semaphore.getCount() <= 0 )
				new Thread( this ).start();
		}

		@Override
		public void run()
		{
			// Both texts name the lower-cased context, e.g. "server", and are passed to
			// launchErrorDialog.
			String title = MessageFormat.format( GUIResources.getText("errors", "Set interface thresholds for {0} failed"), context.toString() );
			String status = MessageFormat.format( GUIResources.getText("errors", "Unable to get interface thresholds for {0}."), context.toString() );
			launchErrorDialog(win, title, status, errors );
		}
	}

}
