/*
 * Shows a table of notifiers for a set of selected devices and collects the user's changes to
 * them. Each row aggregates one notifier's per-target NotifyInfo objects: state columns show TRUE
 * when every target has the state on, FALSE when none do, and null when mixed, while delay, repeat
 * and count show a shared value or null. Table edits are stored per row as key/value maps; OK
 * turns them into notify XML in the shared output buffer and writes them through to the targets,
 * and Cancel empties that buffer. Both buttons then pass an "okayed" or "cancelled" event to
 * listeners registered under that name. Server responses and updates are moved onto the event
 * dispatch thread before they touch the model.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.NotifierTableHelper;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.gui.swing.GenericBooleanTableCellRenderer;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.NotificationList;
import com.dalteren.intermapper.NotificationListEntry;
import com.dalteren.intermapper.NotifyEditorLauncher;
import com.dalteren.intermapper.NotifyInfo;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.BooleanComparator;
import com.dalteren.util.NumberComparator;
import com.dalteren.util.StringComparator;
import com.dalteren.util.StringUtils;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class AttachNotifierServerPane extends JPanel implements ActionListener, KaliEventListener,
		PropertyChangeListener, PrefsSavable, NotifyEditorLauncher.NotifyEditingListener {
	private static final String NOTIFYLIST_ATTRIBUTE = "notifylist";
	private static final String NOTIFYLIST_ATTRIBUTE2 = "notifylist2";

	/**
	 * Update kinds of interest to this pane; of these, handleKaliUpdateInEDT acts only on
	 * CLOSE_NOTIFY_LIST.
	 */
	protected static final int[] KALI_UPDATES = { KaliUpdate.CHANGE_NOTIFIER, KaliUpdate.CLOSE_NOTIFY_LIST };

	/**
	 * Repeat-interval choices for the combo editor. Zero is drawn with the "Never" label, and the
	 * SEPARATOR entries draw dividers because initTable turns separators on for this editor.
	 */
	private static final Object[] REPEAT_DATA = { Integer.valueOf( 0 ), GenericComboBoxModel.SEPARATOR,
			Integer.valueOf( 5 ), Integer.valueOf( 10 ), Integer.valueOf( 20 ), Integer.valueOf( 30 ),
			GenericComboBoxModel.SEPARATOR, Integer.valueOf( 60 ), Integer.valueOf( 120 ), Integer.valueOf( 180 ),
			Integer.valueOf( 240 ), Integer.valueOf( 300 ), Integer.valueOf( 600 ), Integer.valueOf( 900 ),
			Integer.valueOf( 1200 ), Integer.valueOf( 1800 ), GenericComboBoxModel.SEPARATOR, Integer.valueOf( 3600 ),
			Integer.valueOf( 7200 ), Integer.valueOf( 10_800 ), Integer.valueOf( 14_400 ), Integer.valueOf( 18_000 ),
			Integer.valueOf( 43_200 ) };

	/**
	 * Delay choices for the combo editor. Zero is drawn with the "None" label, and SEPARATOR
	 * entries split the list into groups.
	 */
	private static final Object[] DELAY_DATA = { Integer.valueOf( 0 ), GenericComboBoxModel.SEPARATOR,
			Integer.valueOf( 60 ), Integer.valueOf( 120 ), Integer.valueOf( 180 ), Integer.valueOf( 240 ),
			Integer.valueOf( 300 ), Integer.valueOf( 360 ), Integer.valueOf( 420 ), Integer.valueOf( 480 ),
			Integer.valueOf( 540 ), GenericComboBoxModel.SEPARATOR, Integer.valueOf( 600 ), Integer.valueOf( 900 ),
			Integer.valueOf( 1200 ), Integer.valueOf( 1500 ), Integer.valueOf( 1800 ), Integer.valueOf( 2100 ),
			Integer.valueOf( 2400 ), Integer.valueOf( 2700 ), Integer.valueOf( 3000 ), Integer.valueOf( 3300 ),
			GenericComboBoxModel.SEPARATOR, Integer.valueOf( 3600 ), Integer.valueOf( 7200 ),
			Integer.valueOf( 10_800 ), Integer.valueOf( 14_400 ), Integer.valueOf( 18_000 ),
			Integer.valueOf( 21_600 ), GenericComboBoxModel.SEPARATOR, Integer.valueOf( 43_200 ),
			Integer.valueOf( 64_800 ) };

	/**
	 * Count choices, listed from -1 and then 10 down to 1. The value -1 is what getCount reports
	 * for a raw 0xFFFF, and it is also what gets set when repeat goes from zero to non-zero.
	 */
	private static final Integer[] COUNT_DATA = { Integer.valueOf( -1 ), Integer.valueOf( 10 ), Integer.valueOf( 9 ),
			Integer.valueOf( 8 ), Integer.valueOf( 7 ), Integer.valueOf( 6 ), Integer.valueOf( 5 ), Integer.valueOf( 4 ),
			Integer.valueOf( 3 ), Integer.valueOf( 2 ), Integer.valueOf( 1 ) };

	/**
	 * The constructor always picks DEVICE. LINK would drop the trap column, which shifts the
	 * delay, repeat and count columns left by one.
	 */
	private enum AlertableType {
		DEVICE, LINK, DEFAULT
	}

	/**
	 * Opaque caption above the table; its text is set by changeLabels.
	 */
	private final JLabel tableLabel = new JLabel();

	private final GenericTableList notifications = new GenericTableList();

	private final JButton editButton = new JButton( GUIResources.getText( "button", "Edit Notifiers..." ) );
	private final JButton ok = new JButton( GUIResources.getText( "button", "OK" ) );
	private final JButton cancel = new JButton( GUIResources.getText( "button", "Cancel" ) );

	/**
	 * Stays null when there is no connection; otherwise it holds the result of checking the server
	 * against resetMinimumVersion.
	 */
	private Boolean resetSupported = null;
	private final String resetMinimumVersion = "1.8";

	private final IMConnection connection;
	/**
	 * Device IDs split out of the selected maps' comma lists. The table model keeps a read-only
	 * view of this same list, so removals made by CLOSE_NOTIFY_LIST updates show up there too.
	 */
	private final List<String> elementIDs = new ArrayList<>();
	private final AlertableType elementType;
	/**
	 * Map key to a builder of comma-separated device IDs, exactly as passed in by the caller.
	 */
	final Map<Object, StringBuilder> selectedDevsOnMaps;
	/**
	 * Receives the notify XML when OK is pressed and is emptied on Cancel. It is never null,
	 * because a fresh builder stands in when the caller passes none.
	 */
	final StringBuilder xmlOut;

	/**
	 * Replaced each time one of the initializeModel overloads runs.
	 */
	private NotifierTableModel model;

	private boolean editable = false;

	/**
	 * Starts true, so a pane that is closed without pressing OK reads as cancelled.
	 */
	private boolean isCancelled = true;

	public AttachNotifierServerPane( final IMConnection _conn, final Map<Object, StringBuilder> selectedMaps,
			final StringBuilder _xmlOut ) {
		super( new BorderLayout( 0, 4 ) );
		selectedDevsOnMaps = selectedMaps;

		// Keeping xmlOut non-null lets actionPerformed and commitChangedFields append without null
		// checks.
		xmlOut = ( _xmlOut != null ) ? _xmlOut : new StringBuilder();

		connection = _conn;

		// Fills elementIDs before initializeModel runs, because the model is handed this list.
		if ( selectedMaps != null && selectedMaps.size() > 0 ) {
			selectedMapsToDevIDs( selectedMaps, elementIDs );
		}

		final List<String> mapIDs = new ArrayList<>();
		// selectedMaps must be non-null: unlike the guarded call above, keySet runs here
		// unconditionally.
		final Set<Object> keys = selectedMaps.keySet();
		for ( final Object key : keys ) {
			mapIDs.add( key.toString() );
		}

		// Fixed to DEVICE, so the comparator branch below always runs and no column offset
		// applies.
		elementType = AlertableType.DEVICE;

		setOpaque( false );

		notifications.setGridColor( Color.lightGray );
		// Horizontal grid lines are drawn only when row striping is off, so the two never appear
		// together.
		notifications.setShowHorizontalLines( !notifications.isRowStriping() );
		notifications.setColumnEditAllowed( true );
		notifications.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		final GenericBooleanTableCellRenderer booleanRenderer = new GenericBooleanTableCellRenderer( true );
		booleanRenderer
				.setToolTipText( GUIResources.getText( "tooltip", "Use notifier when device changes to this state" ) );
		notifications.setDefaultRenderer( Boolean.class, booleanRenderer );
		notifications.setDefaultEditor( Boolean.class, GenericBooleanTableCellRenderer.getEditor() );
		notifications.setDefaultRenderer( NotificationListEntry.class, new NotifierTableHelper.NotifierLabelRenderer() );
		// Temporary size of five rows; initTable later sets the real width from the column widths.
		notifications.setPreferredScrollableViewportSize( new Dimension( 150, notifications.getRowHeight() * 5 ) );
		// Needs a non-null connection, since building the model reads
		// connection.getNotificationList() without a check.
		initializeModel( selectedMaps );

		final Comparator<Object> booleanComparator = BooleanComparator.INSTANCE;
		final Comparator<Number> intComparator = NumberComparator.INSTANCE;
		if ( elementType == AlertableType.DEVICE ) {
			// Eleven comparators, one per DEVICE column: a string order for the name, Boolean
			// order for the seven state columns, and numeric order for delay, repeat and count.
			notifications.setColumnComparators( new Comparator[] { StringComparator.INSTANCE, booleanComparator,
					booleanComparator, booleanComparator, booleanComparator, booleanComparator, booleanComparator,
					booleanComparator, intComparator, intComparator, intComparator } );
		}

		String label = null;
		Object source = this;
		if ( elementIDs.size() == 1 ) {
			final Object element = elementIDs.get( 0 );
			if ( element instanceof DeviceListEntry ) {
				final DeviceListEntry entry = ( DeviceListEntry ) element;
				label = entry.getName();
				entry.addPropertyChangeListener( "name", this );
				source = entry;
			}
		}

		if ( label == null ) {
			label = GUIResources.getText( "title", "Notifiers" );
		}

		// Sends the first label through propertyChange. A DeviceListEntry source sets the labels
		// from the device name; any other source drops into the admin check, so changeLabels(null)
		// below sets the generic plural label instead.
		propertyChange( new PropertyChangeEvent( source, "name", null, label ) );
		if ( !( source instanceof DeviceListEntry ) ) {
			changeLabels( null );
		}

		tableLabel.setOpaque( true );
		// The label is opaque, so it copies the panel's background to blend in.
		tableLabel.setBackground( getBackground() );
		tableLabel.setLabelFor( notifications );
		add( tableLabel, BorderLayout.PAGE_START );

		final JScrollPane scrollPane = new GenericScrollPane( notifications, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		scrollPane.setOpaque( false );
		scrollPane.setViewportBorder( null );
		add( scrollPane, BorderLayout.CENTER );

		if ( connection != null ) {
			resetSupported = connection.supportsProtocolVersion( resetMinimumVersion );
		}

		final Container controlPane = new Box( BoxLayout.LINE_AXIS );

		editButton.setToolTipText( GUIResources.getText( "tooltip", "Click to edit notifiers" ) );
		controlPane.add( editButton );

		controlPane.add( Box.createHorizontalGlue() );
		controlPane.add( cancel );
		controlPane.add( ok );

		CGenericDialog.layoutConfirmationButtons( controlPane, ok, cancel );

		add( controlPane, BorderLayout.PAGE_END );
		editButton.addActionListener( this );
		ok.addActionListener( this );
		cancel.addActionListener( this );

		// Both calls end in checkEnabled, which leaves the table enabled and editable.
		setEnabled( true );
		setEditable( true );

		if ( connection != null ) {
			// Changes to the user list come back through propertyChange under other property
			// names, which re-runs the admin check.
			connection.getUsers().addPropertyChangeListener( this );
		}
		// The edit button is visible only to an admin on a live connection.
		checkCanEditNotifierList();

		// Runs last because it reads the table selection, which only exists once the model is
		// installed.
		configureNotifierEditing();
	}

	public boolean isCancelled() {
		return isCancelled;
	}

	/**
	 * Splits each map's comma-separated device IDs into deviceIDs and returns how many were added.
	 */
	public static int selectedMapsToDevIDs( final Map<Object, StringBuilder> selectedMaps,
			final List<String> deviceIDs ) {
		int count = 0;
		if ( selectedMaps != null && selectedMaps.size() > 0 ) {
			final Set<Object> mapIds = selectedMaps.keySet();

			for ( final Object mapId : mapIds ) {
				final StringBuilder b = selectedMaps.get( mapId );

				// Each builder is split on commas and every piece is counted. For example, {m1:
				// "d1,d2"} adds "d1" and "d2" and returns 2, while an empty builder splits into
				// one empty string, so it adds "" and counts 1.
				final String[] devIds = b.toString().split( "," );
				if ( devIds != null && devIds.length > 0 ) {
					for ( int k = 0; k < devIds.length; k++ ) {
						deviceIDs.add( devIds[ k ] );
						count++;
					}
				}
			}
		}

		return count;
	}

	/**
	 * Acts on the second press of a double click anywhere in the table. The runner reads the
	 * table's current selection itself, so it edits whichever row is selected at that moment.
	 */
	private static void installDoubleClickAction( final JTable table, final Runnable runner ) {
		table.addMouseListener( new MouseAdapter() {
			@Override
			public final void mousePressed( final MouseEvent me ) {
				if ( me.getClickCount() == 2 ) {
					runner.run();
				}
			}
		} );
	}

	private void configureNotifierEditing() {
		installDoubleClickAction( notifications, () -> doEditSelectedNotifyInfo() );
		// The edit button starts disabled unless a row is already selected.
		editButton.setEnabled( notifications.getSelectedRows().length > 0 );
		notifications.getSelectionModel().addListSelectionListener( event -> {
			// The check is deferred with invokeLater so it reads the selection after the change
			// has settled; it is skipped while the button is hidden for non-admins.
			SwingUtilities.invokeLater( () -> {
				if ( editButton.isVisible() ) {
					editButton.setEnabled( notifications.getSelectedRows().length > 0 );
				}
			} );
		} );
	}

	public boolean isModified() {
		// True once setValueAt has recorded at least one change; false before any model exists.
		return ( model != null ) ? model.isModified() : false;
	}

	@Override
	public final void setName( final String name ) {
		super.setName( name );
		// Copies the title that changeLabels sets onto the table as its print-job name.
		notifications.putClientProperty( "print-job.name", getName() );
	}

	/**
	 * Detaches from the user list, disposes every row aggregate through setModel(null), unhooks
	 * the notification-list listener, and forgets the element IDs. The pane is not meant for reuse
	 * afterwards.
	 */
	public void dispose() {
		if ( connection != null ) {
			connection.getUsers().removePropertyChangeListener( this );
		}

		if ( model != null ) {
			model.setModel( null );
			model.setNotificationList( null );
		}

		elementIDs.clear();
	}

	public void checkCanEditNotifierList() {
		// Checks the connection first, so a pane without a connection always hides the edit
		// button.
		editButton.setVisible( ( connection != null ) && connection.getUsers().isAdmin() );
	}

	public void setEditable( final boolean on ) {
		editable = on;
		notifications.setEditable( on );
		checkEnabled();
	}

	public boolean isEditable() {
		return editable;
	}

	@Override
	public void setEnabled( final boolean on ) {
		super.setEnabled( on );
		checkEnabled();
	}

	protected void checkEnabled() {
		// The table's enabled state follows the panel's own state.
		final boolean enabled = isEnabled();
		notifications.setEnabled( enabled );
	}

	@Override
	public void notifyEditingDone( final NotifyEditorLauncher.EditNotifyCallParams params, final boolean success ) {
		if ( success && params.isModified() ) {
			final NotifyInfo notify = params.getNotifyInfo();
			if ( notify != null ) {
				final NotificationListEntry entry = model.getNotificationEntry( notify.getID() );
				if ( !entry.getName().equals( params.getNotifyName() ) ) {
					entry.setName( params.getNotifyName() );
				}
				final int[] rows = notifications.getSelectedRows();
				if ( rows != null && rows.length > 0 ) {
					final int viewRowIndex = rows[ 0 ];
					// Selection indexes are view rows; converting them keeps the refresh on the
					// right row when the table is sorted.
					final int modelRowIndex = notifications.convertRowIndexToModel( viewRowIndex );
					model.fireTableRowUpdated( modelRowIndex );
				} else {
					model.fireTableDataChanged();
				}
			}
		}
	}

	/**
	 * Opens the editor for the first selected row, using its first target's NotifyInfo as the
	 * row's representative. Rows whose aggregate has no targets are ignored, since getFirst would
	 * throw on an empty list.
	 */
	private void doEditSelectedNotifyInfo() {
		final int[] rows = notifications.getSelectedRows();
		if ( rows != null && rows.length > 0 ) {
			final int tableRow = rows[ 0 ];
			// getRowObject expects a model index, so the view index is converted first.
			final int modelRow = notifications.convertRowIndexToModel( tableRow );
			final Object obj = model.getRowObject( modelRow );
			if ( obj instanceof AggregateNotifyInfo ) {
				final AggregateNotifyInfo info = ( AggregateNotifyInfo ) obj;
				if ( info.getTotal() > 0 ) {
					final boolean onDetectionMap = false;
					final NotifyInfo notify = info.getFirst();
					// The entry supplies the display name and method handed to the editor; it must
					// exist for this notifier ID.
					final NotificationListEntry entry = model.getNotificationEntry( notify.getID() );
					final NotifyEditorLauncher.EditNotifyCallParams params = new NotifyEditorLauncher.EditNotifyCallParams(
							notify, entry.getName(), entry.getMethod(), this );
					NotifyEditorLauncher.editNotifyInfo( this, connection, params, false );
				}
			}
		}
	}

	@Override
	public void actionPerformed( final ActionEvent evt ) {
		final Object source = evt.getSource();

		if ( ( source == editButton ) || ( source == notifications ) ) {
			doEditSelectedNotifyInfo();
		} else if ( source == cancel ) {
			isCancelled = true;
			if ( xmlOut != null ) {
				xmlOut.setLength( 0 );
			}
			propertyChange( new PropertyChangeEvent( this, "cancelled", Boolean.valueOf( false ), Boolean.valueOf( true ) ) );
		} else if ( source == ok ) {
			isCancelled = false;
			if ( xmlOut != null ) {
				// getChangedNotifyXML clears the buffer first, so xmlOut holds only this commit's
				// XML.
				model.getChangedNotifyXML( xmlOut, true );
			}
			propertyChange( new PropertyChangeEvent( this, "okayed", Boolean.valueOf( false ), Boolean.valueOf( true ) ) );
		}
	}

	/**
	 * On a failed response, shows an error dialog chosen by response-code group, then disables and
	 * disposes the pane. On success, a non-empty list whose first element is a NotifyInfo rebuilds
	 * the model; any other value leaves the model as it is.
	 */
	protected void handleKaliResponseInEDT( final KaliResponse evt ) {
		int responseCode = 0;
		boolean okResponse = true;

		responseCode = evt.getResponseCode();
		okResponse = responseCode == KaliResponse.OK;

		if ( okResponse == false ) {
			final Window win = SwingUtilities.windowForComponent( this );
			if ( ( win != null ) && win.isShowing() || ( connection != null ) ) {
	
			}
			// Unimplemented responses get a fixed message; the listed error codes show the
			// server's message text; any other code goes to KaliDebug.
			switch ( responseCode ) {
			case KaliResponse.UNDEFINED:
			case KaliResponse.UNIMPLEMENTED:
				OptionDialogFactory.showMessageDialogLater( win, GUIResources
						.getText( "errors", "Unable to get the list of notifiers for this Map." ),
						GUIResources.getText( "errors", "Notifier list is not implemented in this version of "
								+ "the InterMapper server." ), GUIResources.getText( "errors", "Unimplemented Feature" ),
						JOptionPane.ERROR_MESSAGE );
				break;
			case KaliResponse.UNAUTHORIZED:
			case KaliResponse.NOT_FOUND:
			case KaliResponse.UNKNOWN_USER:
			case KaliResponse.BAD_PARAMETER:
			case 408:
			case KaliResponse.SERVER_ERROR:
				// evt.getValue() is cast to String here, so these error responses are expected to
				// carry text.
				OptionDialogFactory.showMessageDialogLater( win,
						GUIResources.getText( "errors", "Unable to get notifier list for this Map." ),
						( String ) evt.getValue(), GUIResources.getText( "errors", "Notifier List Error" ),
						JOptionPane.ERROR_MESSAGE );
				break;
			default: 
				KaliDebug.handleError( evt );
			}

		} else {
			
			final Object value = evt.getValue();
			final boolean oldEvtValEmpty = value == null;
			if ( ( value != null ) && ( value instanceof List ) ) {
				final List<?> list = oldEvtValEmpty ? ( List ) value : ( List ) evt.getValue();
				if ( list != null && list.size() > 0 ) {
					// Only the first element is type-checked; the rest of the list is cast to
					// NotifyInfo as it is walked.
					if ( list.get( 0 ) instanceof NotifyInfo ) {
						initializeModel( ( List<NotifyInfo> ) list );
					}
				}
			}
		}

		// Clears any cursor set on this panel so the parent's cursor shows again.
		setCursor( null );
		// A failed response leaves the panel disabled as well as disposed.
		setEnabled( okResponse );
		if ( okResponse == false ) {
			dispose();
		}
	}

	/**
	 * Builds one aggregate per notifier in the connection's list order, then for every map, device
	 * and notifier asks fetchNotifyInfo_Device for that device's setting and adds any non-null
	 * result. For example, two maps of three devices each and four notifiers make 24 lookups.
	 */
	private void initializeModel( final Map<Object, StringBuilder> selectedMaps ) {
		final javax.swing.DefaultListModel<AggregateNotifyInfo> listModel = new javax.swing.DefaultListModel<>();

		if ( selectedMaps != null && selectedMaps.size() > 0 ) {
			final Set<Object> mapIDs = selectedMaps.keySet();
			final NotificationList notifyList = connection.getNotificationList();
			final int notifierCount = notifyList.getSize();
			for ( int k = 0; k < notifierCount; k++ ) {
				final NotificationListEntry enty = notifyList.getElementAt( k );
				final Object userId = enty.getID();
				final AggregateNotifyInfo aggregateInfo = new AggregateNotifyInfo( userId );
				listModel.addElement( aggregateInfo );
			}

			boolean inSettingValue = true;
			for ( final Object idObj : mapIDs ) {
				final String mapId = idObj.toString();
				// The builder is looked up by the key's string form, so it is found only when the
				// map keys are Strings that equal their own toString.
				final StringBuilder devIdsBuff = selectedMaps.get( mapId );
				final String[] devIds = devIdsBuff.toString().split( "," );

				for ( final String target : devIds ) {
					for ( int k = 0; k < notifierCount; k++ ) {
						// Rows were added in notifier-list order above, so index k here is the
						// same notifier as index k in that list.
						final AggregateNotifyInfo aggInfo = listModel.getElementAt( k );
						final NotifyInfo notify = NotifyInfo.fetchNotifyInfo_Device( mapId, target, aggInfo.getID(),
								inSettingValue );
						if ( notify != null ) {
							aggInfo.add( notify );
						}
					}
				}
			}
		}
		// The model constructor runs setNotificationList, which adds rows for notifiers that have
		// none and removes rows whose ID is no longer in the list.
		model = new NotifierTableModel( listModel, connection.getNotificationList(), elementIDs, elementType,
				notifications );
		notifications.setModel( model );

		// Zero for DEVICE. For LINK, the delay, repeat and count view columns sit one lower
		// because there is no trap column.
		final int offset = elementType == AlertableType.LINK ? 1 : 0;
		initTable( notifications, NotifierTableModel.NAME_COLUMN, NotifierTableModel.DELAY_COLUMN - offset,
				NotifierTableModel.REPEAT_COLUMN - offset, NotifierTableModel.COUNT_COLUMN - offset );
	}

	/**
	 * Groups the incoming NotifyInfo objects into one row per notifier ID, matched by
	 * matchedNotifierIDs. On the first sighting of an ID with element IDs present, the row is
	 * filled with one looked-up NotifyInfo per element instead of the incoming object. Without
	 * element IDs, the incoming object itself becomes the row's target. Later objects with an ID
	 * already seen are skipped.
	 */
	private void initializeModel( final List<NotifyInfo> notifyList ) {
		final javax.swing.DefaultListModel<AggregateNotifyInfo> listModel = new javax.swing.DefaultListModel<>();

		if ( ( notifyList != null ) && ! notifyList.isEmpty() ) {
			final List<AggregateNotifyInfo> notifiers = new LinkedList<>();

			for ( final Iterator<?> itr = notifyList.iterator(); itr.hasNext(); ) {
				final NotifyInfo info = ( NotifyInfo ) itr.next();

				final Object infoID = info.getID();
				boolean alreadyAdded = false;
				AggregateNotifyInfo aggregateInfo = null;
				// Stops at the first match, leaving aggregateInfo pointing at the matched row.
				for ( final Iterator<AggregateNotifyInfo> addedItr = notifiers.iterator(); addedItr
						.hasNext() && ( alreadyAdded == false ); ) {
					aggregateInfo = addedItr.next();
					alreadyAdded = NotifyInfo.matchedNotifierIDs( aggregateInfo.getID(), infoID );
				}

				if ( alreadyAdded == false ) {
					aggregateInfo = new AggregateNotifyInfo( infoID );
					if ( ( elementIDs != null ) && ! elementIDs.isEmpty() ) {
						final long userId = NotifyInfo.objectToLong( infoID, 0 );
						for ( final Object elementID : elementIDs ) {
							final String mapId = NotifyInfo.getMapIdFrom( elementID );
							NotifyInfo local = null;
							// When the incoming object came from this element, its own target is
							// used for the lookup rather than the element ID.
							if ( ( userId == info.getID() ) && ( info.getSourceAlias() != null )
									&& elementID.equals( info.getSourceAlias() ) ) {
								local = NotifyInfo.findNotifyInfo( mapId, infoID, info.getTarget(),
										"device", true, null );
								aggregateInfo.add( local );
							} else {
								// Element IDs starting with "e" are edges (links)
								if ( ( mapId != null ) && ! mapId.isEmpty() && elementID.toString().startsWith( "e" ) ) {
									local = NotifyInfo.findNotifyInfoByEdge( mapId, infoID, elementID,
											"device" );
									if ( local != null ) {
										aggregateInfo.add( local );
									}
								}
								// Falls back to a lookup by element ID. A null result is harmless,
								// because add ignores null.
								if ( local == null ) {
									local = NotifyInfo.findNotifyInfo( mapId, infoID, elementID, "device",
											true, null );
									aggregateInfo.add( local );
								}
							}
							// Setting this inside the loop stops the incoming object itself from
							// being added once per-element targets exist.
							alreadyAdded = true;
						} 
					} 
					notifiers.add( aggregateInfo );
					listModel.addElement( aggregateInfo );
				} 

				if ( ( aggregateInfo != null ) && ( alreadyAdded == false ) ) {
					aggregateInfo.add( info );
				}

			} 

		}

		model = new NotifierTableModel( listModel, connection.getNotificationList(), elementIDs, elementType,
				notifications );
		notifications.setModel( model );

		final int offset = elementType == AlertableType.LINK ? 1 : 0;
		initTable( notifications, NotifierTableModel.NAME_COLUMN, NotifierTableModel.DELAY_COLUMN - offset,
				NotifierTableModel.REPEAT_COLUMN - offset, NotifierTableModel.COUNT_COLUMN - offset );
	}

	@Override
	public final void handleKaliResponse( final KaliResponse evt ) {
		// Kali callbacks can arrive on any thread, while the model and aggregates must be changed
		// on the EDT, where they log an error otherwise.
		if ( !SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater( () -> {
				handleKaliResponseInEDT( evt );
			} );
		} else {
			handleKaliResponseInEDT( evt );
		}
	}

	protected void handleKaliUpdateInEDT( final KaliUpdate update ) {
		// Only CLOSE_NOTIFY_LIST is acted on: its target leaves elementIDs, and through the
		// read-only view, the model's device list as well.
		if ( update.getType() == KaliUpdate.CLOSE_NOTIFY_LIST ) {
			final Object target = update.getAttributes().getValue( "target" );
			if ( target != null ) {
				elementIDs.remove( target );
			}
		}
	}

	@Override
	public final void handleKaliUpdate( final KaliUpdate evt ) {
		if ( !SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater( () -> {
				handleKaliUpdateInEDT( evt );
			} );
		} else {
			handleKaliUpdateInEDT( evt );
		}
	}

	@Override
	public void propertyChange( final PropertyChangeEvent evt ) {
		if ( evt.getSource() instanceof DeviceListEntry ) {
			changeLabels( ( DeviceListEntry ) evt.getSource() );
		}
		else if ( ( evt.getPropertyName().equals( "okayed" ) == false )
				&& ( evt.getPropertyName().equals( "cancelled" ) == false ) ) {
			checkCanEditNotifierList();
		} else {
			// Returns only listeners registered under this exact property name, not those
			// listening to all properties.
			final PropertyChangeListener[] listeners = getPropertyChangeListeners( evt.getPropertyName() );
			if ( listeners != null && listeners.length > 0 ) {
				for ( int i = 0; i < listeners.length; i++ ) {
					if ( listeners[ i ] != null ) {
						listeners[ i ].propertyChange( evt );
					}
				}
			}
		}
	}

	public void refresh() {
		setEnabled( true );
		if ( model != null ) {
			// Syncs rows with the connection's current list; nothing happens if it is the same
			// list object.
			model.setNotificationList( connection.getNotificationList() );
		}
	}

	public boolean isEmpty() {
		// Counts view rows, so it reflects any row filtering the table applies.
		return ( notifications.getRowCount() <= 0 );
	}

	@Override
	public final String getKey() {
		// Key under which the table's preferences, such as column layout, are saved and restored.
		return "notifier_table";
	}

	@Override
	public final void save( final Preferences prefs ) {
		notifications.save( prefs );
	}

	@Override
	public final boolean init( final Preferences prefs ) {
		return notifications.init( prefs );
	}

	/**
	 * A null or unnamed device gets the generic title and a singular or plural caption chosen by
	 * the number of element IDs. Otherwise the device name is formatted into both the caption and
	 * the title. setName then passes the title on to the table's print-job name.
	 */
	protected void changeLabels( final DeviceListEntry device ) {
		String labelStr;
		String title;
		if ( device == null || device.getName() == null ) {
			labelStr = GUIResources.getPlural( "label", elementIDs.size(), "Attach Notifiers to selected Device.",
					"Attach Notifiers to selected Devices." );
			title = GUIResources.getText( "title", "Notifier Settings" );
		} else {
			labelStr = GUIResources.getText( "label", "Attach Notifiers to \"{0}\"." );
			labelStr = MessageFormat.format( labelStr, device.getName() );
			title = GUIResources.getText( "title", "{0} Settings" );
			title = MessageFormat.format( title, device.getName() );
		}

		setName( title );
		tableLabel.setText( labelStr );
	}

	/**
	 * Puts time renderers and combo editors on the delay and repeat columns and a count renderer
	 * and editor on the count column. It then sizes each column from firstColumn onward to fit its
	 * header and, for data columns, the first row's renderer and editor. The method is static, so
	 * any table with this column layout can use it.
	 */
	public static void initTable( final JTable notificationTable, final int firstColumn, final int delayColumn,
			final int repeatColumn, final int countColumn ) {
		final TableColumnModel columnModel = notificationTable.getColumnModel();
		TableColumn column = columnModel.getColumn( delayColumn );
		column.setCellRenderer( new NotifierTableHelper.TimeTableCellRenderer( GUIResources.getText( "label", "None" ),
				GUIResources.getText( "tooltip", "Choose delay interval" ) ) );
		GenericComboBox<?> comboEditor = new GenericComboBox<>( DELAY_DATA );
		comboEditor.setUseSeparator( true );
		comboEditor.setRenderer(
				new NotifierTableHelper.TimeListCellRenderer( GUIResources.getText( "label", "None" ) ) );
		comboEditor.setUI( GenericComboBox.createPlacardUI( comboEditor ) );
		column.setCellEditor( new DefaultCellEditor( comboEditor ) );

		column = columnModel.getColumn( repeatColumn );
		column.setCellRenderer( new NotifierTableHelper.TimeTableCellRenderer( GUIResources.getText( "label", "Never" ),
				GUIResources.getText( "tooltip", "Choose repeat interval" ) ) );
		comboEditor = new GenericComboBox<>( REPEAT_DATA );
		comboEditor.setUseSeparator( true );
		comboEditor.setRenderer( new NotifierTableHelper.TimeListCellRenderer( GUIResources.getText( "label", "Never" ) ) );
		comboEditor.setUI( GenericComboBox.createPlacardUI( comboEditor ) );
		column.setCellEditor( new DefaultCellEditor( comboEditor ) );

		column = columnModel.getColumn( countColumn );

		// This renderer asks NotifierTableModel whether a count should be shown as none, which
		// happens when repeat is zero.
		final DefaultTableCellRenderer renderer = new CounterCellRendererLocal();
		renderer.setToolTipText( GUIResources.getText( "tooltip", "Choose repeat count" ) );
		column.setCellRenderer( renderer );
		comboEditor = new GenericComboBox<>( COUNT_DATA );
		comboEditor.setRenderer( new NotifierTableHelper.IntListCellRenderer() );
		comboEditor.setUI( GenericComboBox.createPlacardUI( comboEditor ) );
		column.setCellEditor( new DefaultCellEditor( comboEditor ) );

		final JTableHeader header = notificationTable.getTableHeader();
		// Header padding is 2 on Mac; elsewhere twice the intercell spacing is added, so a spacing
		// of 1 gives 4.
		final int headerMargin = 2 + ( CUtils.isMac ? 0 : notificationTable.getIntercellSpacing().width * 2 );

		boolean hasRows = ( notificationTable.getRowCount() > 0 );
		Component comp;

		for ( int i = firstColumn; i < columnModel.getColumnCount(); i++ ) {
			column = columnModel.getColumn( i );
			TableCellRenderer headerRenderer = column.getHeaderRenderer();
			if ( headerRenderer == null ) {
				headerRenderer = header.getDefaultRenderer();
			}
			comp = headerRenderer.getTableCellRendererComponent( notificationTable, column.getHeaderValue(), false, false,
					0, i );
			Dimension size = comp.getPreferredSize();
			// Minimum width is header text width plus header height plus margin; for example 40 +
			// 18 + 4 gives 62.
			int w = size.width + size.height + headerMargin;
			column.setMinWidth( w );

			// Data columns may grow to fit their cell content. The name column instead gets 20
			// extra pixels and keeps its default maximum.
			if ( i > firstColumn ) {

				// The count column's maximum is its header width, so it never widens for its
				// editor.
				if ( i != countColumn ) {
					final TableCellRenderer tableRenderer = notificationTable.getCellRenderer( 0, i );
					// With rows present, the real first-row components are measured; otherwise the
					// renderer or editor component itself is measured, if there is one.
					if ( hasRows ) {
						comp = tableRenderer.getTableCellRendererComponent( notificationTable,
								notificationTable.getValueAt( 0, i ), false, false, 0, i );
					} else if ( tableRenderer instanceof Component ) {
						comp = ( Component ) tableRenderer;
					} else {
						comp = null;
					}
					if ( comp != null ) {
						size = comp.getPreferredSize();
						w = Math.max( size.width, w );
					}

					final TableCellEditor tableEditor = notificationTable.getCellEditor( 0, i );
					if ( hasRows ) {
						comp = tableEditor.getTableCellEditorComponent( notificationTable,
								notificationTable.getValueAt( 0, i ), false, 0, i );
					} else if ( tableEditor instanceof DefaultCellEditor ) {
						comp = ( ( DefaultCellEditor ) tableEditor ).getComponent();
					} else if ( tableEditor instanceof Component ) {
						comp = ( Component ) tableEditor;
					} else {
						comp = null;
					}
					int maxWidth = w;
					if ( comp != null ) {
						size = comp.getPreferredSize();
						maxWidth = w = Math.max( size.width, w );
						// On Mac the preferred width is 20 less than the editor width, while the
						// maximum still allows the full editor width.
						if ( CUtils.isMac ) {
							w -= 20;
						}
					}

					column.setMaxWidth( maxWidth );
				} else {
					column.setMaxWidth( w );
				}

			} else {
				w += 20;
			}

			column.setPreferredWidth( w );
			column.setWidth( w );
			// Only the name column and the columns from delay up to, but not including, count can
			// be resized. For a DEVICE table that means columns 0, 8 and 9.
			column.setResizable( ( i == firstColumn ) || ( i >= delayColumn && i < countColumn ) );
		} 

		// The viewport width becomes the sum of the sized columns, still five rows high.
		notificationTable.setPreferredScrollableViewportSize(
				new Dimension( columnModel.getTotalColumnWidth(), notificationTable.getRowHeight() * 5 ) );
	}

	private static class CounterCellRendererLocal extends NotifierTableHelper.IntTableCellRenderer {
		@Override
		public final boolean isMappedToNone( final JTable table, final int modelRow, final int modelColumn ) {
			boolean mapToNone = false;
			if ( table != null ) {
				final TableModel model = table.getModel();
				if ( model instanceof NotifierTableModel ) {
					final NotifierTableModel m = ( NotifierTableModel ) model;
					mapToNone = m.isMapToNone( modelRow, modelColumn );
				}
			}
			return mapToNone;
		}
	}

	/**
	 * One table row: all targets' NotifyInfo for a single notifier ID. The state fields count how
	 * many targets have each state on, and delay, repeat and count hold the shared value or null
	 * when targets differ. Until commitChangedFields sets commitChanges, the setters change only
	 * these displayed tallies; after it, they also write through to every target.
	 */
	private class AggregateNotifyInfo implements PropertyChangeListener {
		private final Object notifierId;

		private final LinkedList<NotifyInfo> infoList = new LinkedList<>();

		private List<ChangeListener> changeListeners;

		/**
		 * Each count stays between 0 and getTotal(); getValue throws when a count falls outside
		 * that range.
		 */
		private int down;
		private int up;
		private int critical;
		private int alarm;
		private int warning;
		private int okay;
		private int trap;

		/**
		 * A null value means the targets disagree or there are no targets.
		 */
		private Number delay;
		private Number repeat;
		private Number count;
		private boolean commitChanges = false;

		/**
		 * Created on first use and then reused for every notification.
		 */
		private ChangeEvent changeEvent;

		public AggregateNotifyInfo( final Object notifierId ) {
			this.notifierId = notifierId;
		}

		public Object getID() {
			return notifierId;
		}

		public NotifyInfo getFirst() {
			// Throws on an empty list, so callers check getTotal() first.
			return infoList.get( 0 );
		}

		public int getTargetCount() {
			return getTotal();
		}

		/**
		 * First swaps in a per-device copy for each target whose fetched setting is a copy of the
		 * default. It then turns on write-through and appends one element to the pane's xmlOut,
		 * not the buffer argument; on the OK path these are the same builder. For example, {down:
		 * "true", delay: "300"} for ID 7 gives <notify id='7' down='true' delay='300' />, with
		 * attributes in HashMap order.
		 */
		void commitChangedFields( final Map<String, String> changedValues, final StringBuilder buffer ) {
			List<NotifyInfo> listOfDefaults = null;

			synchronized ( infoList ) {
				final boolean inSettingValue = true;
				for ( final ListIterator<NotifyInfo> it = infoList.listIterator( 0 ); it.hasNext(); ) {
					final NotifyInfo notify = it.next();

					final Object target = notify.getTarget();
					final String mapId = NotifyInfo.getMapIdFrom( target );
					final NotifyInfo nonDefault = NotifyInfo.fetchNotifyInfo_Device( mapId, target, notify.getID(),
							inSettingValue );

					if ( NotifyInfo.isCopyOfDefault( nonDefault ) ) {
						if ( listOfDefaults == null ) {
							listOfDefaults = new ArrayList<>();
						}

						it.set( nonDefault );
						listOfDefaults.add( nonDefault );
					}
				}
			}

			// Must be set before the commitField calls below, so that each setter writes the value
			// through to the targets.
			commitChanges = true;

			xmlOut.append( "<notify id='" ).append( notifierId ).append( "' " );
			if ( ( changedValues != null ) && ( changedValues.size() > 0 ) ) {
				final Set<String> keys = changedValues.keySet();
				for ( final String key : keys ) {
					final String val = changedValues.get( key );
					xmlOut.append( key ).append( "='" ).append( val ).append( "' " );
					commitField( key, val );
				}
			}
			xmlOut.append( "/>" );

			// Registered only after the changed fields were written into them, so the clones carry
			// the new values.
			if ( listOfDefaults != null && ( listOfDefaults.size() > 0 ) ) {
				for ( final NotifyInfo info : listOfDefaults ) {
					NotifyInfo.addGlobalSelectedNotifier( info.cloneExact() );
				}
			}
		}

		/**
		 * Decimal strings go to delay, repeat or count; anything else is read as a Boolean for a
		 * state field. Field names ignore case, "warn" and "warning" both mean warning, and "okay"
		 * and "ok" both mean okay. Null or empty values are skipped.
		 */
		private void commitField( final String field, final String value ) {
			if ( value != null && ( value.length() > 0 ) ) {
				if ( StringUtils.isDecimalNumber( value ) ) {
					final int intVal = StringUtils.strToInt32( value, 0 );
					if ( field.equalsIgnoreCase( "delay" ) ) {
						setDelay( intVal );
					} else if ( field.equalsIgnoreCase( "repeat" ) ) {
						final Object repeatObj = getRepeatValue();
						final int oldRepeat = ( repeatObj != null ) ? StringUtils.strToInt32( repeatObj.toString(), 0 ) : 0;

						setRepeat( intVal );

						// When setValueAt already stored this repeat, the old and new values are
						// equal and neither branch runs; the "count" entry that setValueAt
						// recorded alongside supplies the count instead.
						if ( ( oldRepeat == 0 ) && ( intVal != 0 ) ) {
							setCount( -1 );
						} else if ( ( oldRepeat != 0 ) && ( intVal == 0 ) ) {
							setCount( 0 );
						}

					} else if ( field.equalsIgnoreCase( "count" ) ) {
						setCount( intVal );
					}
				} else {
					final boolean bVal = StringUtils.strToBool( value, false );
					if ( field.equalsIgnoreCase( "down" ) ) {
						setDown( bVal );
					} else if ( field.equalsIgnoreCase( "up" ) ) {
						setUp( bVal );
					} else if ( field.equalsIgnoreCase( "critical" ) ) {
						setCritical( bVal );
					} else if ( field.equalsIgnoreCase( "alarm" ) ) {
						setAlarm( bVal );
					} else if ( field.equalsIgnoreCase( "warn" )
							|| field.equalsIgnoreCase( "warning" ) ) {
						setWarning( bVal );
					} else if ( field.equalsIgnoreCase( "okay" )
							|| field.equalsIgnoreCase( "ok" ) ) {
						setOkay( bVal );
					} else if ( field.equalsIgnoreCase( "trap" ) ) {
						setTrap( bVal );
					}
				}
			}
		}

		/**
		 * A match is either the same object, or the same ID together with the same alertable type.
		 */
		private boolean containsNotify( final NotifyInfo info ) {
			boolean found = false;
			synchronized ( infoList ) {
				for ( final NotifyInfo i : infoList ) {
					if ( ( i == info )
							|| ( ( i.getID() == info.getID() ) && ( i.getAlertableType() == info.getAlertableType() ) ) ) {
						found = true;
						break;
					}
				}
				return found;
			}
		}

		public Boolean getDownValue() {
			// With three targets: all three down gives TRUE, none gives FALSE, and two gives null.
			return getValue( down, getTotal() );
		}

		public void setDown( final boolean on ) {
			// Setting a state marks it on for every current target or for none. The other state
			// setters below follow the same pattern.
			down = on ? getTotal() : 0;
			if ( commitChanges ) {
				synchronized ( infoList ) {
					for ( final NotifyInfo info : infoList ) {
						info.setDown( on, false );
					}
				}
			}
		}

		public Boolean getUpValue() {
			return getValue( up, getTotal() );
		}

		public void setUp( final boolean on ) {
			up = on ? getTotal() : 0;
			if ( commitChanges ) {
				synchronized ( infoList ) {
					for ( final NotifyInfo info : infoList ) {
						info.setUp( on, false );
					}
				}
			}
		}

		public Boolean getCriticalValue() {
			return getValue( critical, getTotal() );
		}

		public void setCritical( final boolean on ) {
			critical = on ? getTotal() : 0;
			if ( commitChanges ) {
				synchronized ( infoList ) {
					for ( final NotifyInfo info : infoList ) {
						info.setCritical( on, false );
					}
				}
			}
		}

		public Boolean getAlarmValue() {
			return getValue( alarm, getTotal() );
		}

		public void setAlarm( final boolean on ) {
			alarm = on ? getTotal() : 0;
			if ( commitChanges ) {
				synchronized ( infoList ) {
					for ( final NotifyInfo info : infoList ) {
						info.setAlarm( on, false );
					}
				}
			}
		}

		public Boolean getWarningValue() {
			return getValue( warning, getTotal() );
		}

		public void setWarning( final boolean on ) {
			warning = on ? getTotal() : 0;
			if ( commitChanges ) {
				synchronized ( infoList ) {
					for ( final NotifyInfo info : infoList ) {
						info.setWarning( on, false );
					}
				}
			}
		}

		public Boolean getOkayValue() {
			return getValue( okay, getTotal() );
		}

		public void setOkay( final boolean on ) {
			okay = on ? getTotal() : 0;
			if ( commitChanges ) {
				synchronized ( infoList ) {
					for ( final NotifyInfo info : infoList ) {
						info.setOkay( on, false );
					}
				}
			}
		}

		public Boolean getTrapValue() {
			return getValue( trap, getTotal() );
		}

		public void setTrap( final boolean on ) {
			trap = on ? getTotal() : 0;
			if ( commitChanges ) {
				synchronized ( infoList ) {
					for ( final NotifyInfo info : infoList ) {
						info.setTrap( on, false );
					}
				}
			}
		}

		public Object getDelayValue() {
			return delay;
		}

		public void setDelay( final int seconds ) {
			delay = Integer.valueOf( seconds );
			if ( commitChanges ) {
				synchronized ( infoList ) {
					for ( final NotifyInfo info : infoList ) {
						info.setDelay( seconds, false );
					}
				}
			}
		}

		public Object getRepeatValue() {
			return repeat;
		}

		public void setRepeat( final int interval ) {
			repeat = Integer.valueOf( interval );
			if ( commitChanges ) {
				synchronized ( infoList ) {
					for ( final NotifyInfo info : infoList ) {
						info.setRepeat( interval, false );
					}
				}
			}
		}

		public Object getCountValue() {
			return count;
		}

		public void setCount( final int countValue ) {
			// The short cast keeps -1 as all sixteen bits set, the 0xFFFF pattern that getCount
			// turns back into -1.
			count = Integer.valueOf( countValue );
			if ( commitChanges ) {
				synchronized ( infoList ) {
					for ( final NotifyInfo info : infoList ) {
						info.setCount( ( short ) countValue, false );
					}
				}
			}
		}

		/**
		 * Registers the listener only on the targets present at this moment.
		 */
		private void addPropertyListener( final PropertyChangeListener listener ) {
			if ( listener != null ) {
				synchronized ( infoList ) {
					for ( final NotifyInfo info : infoList ) {
						info.addPropertyChangeListener( listener );
					}
				}
			}
		}

		private void removePropertyListener( final PropertyChangeListener listener ) {
			if ( listener != null ) {
				synchronized ( infoList ) {
					for ( final NotifyInfo info : infoList ) {
						info.removePropertyChangeListener( listener );
					}
				}
			}
		}

		/**
		 * Accepts only a NotifyInfo whose ID has the same string form as this row's, so a numeric
		 * 5 and the string "5" match. Adding the same object again does nothing. A new object for
		 * an existing target replaces the old one, and an equal object is not stored twice. In
		 * either of those cases, all tallies are rebuilt.
		 */
		public void add( final NotifyInfo info ) {
			if ( SwingUtilities.isEventDispatchThread() == false ) {
				CDebug.error( "AttachNotifierServerPane", "AggregateNotifyInfo.add invoked outside the GUI EDT.",
						new IllegalStateException() );
			}

			if ( info != null && ( notifierId.toString().equals( String.valueOf( info.getID() ) ) ) ) {
				boolean removed = false;
				boolean repeated = false;

				synchronized ( infoList ) {
					for ( final Iterator<NotifyInfo> itr = infoList.iterator(); ( itr.hasNext() ) && !removed; ) {
						final NotifyInfo oldInfo = itr.next();
						if ( oldInfo != null ) {
							if ( info == oldInfo ) {
								return;
							}

							if ( NotifyInfo.targetsMatch( info, oldInfo ) ) {
								itr.remove();
								oldInfo.removePropertyChangeListener( this );
								removed = true;
							}
						}
					}

					if ( infoList.isEmpty() == false ) {
						for ( final Iterator<NotifyInfo> itr = infoList.iterator(); itr.hasNext(); ) {
							final NotifyInfo oldInfo = itr.next();
							if ( oldInfo != null && ( oldInfo.equals( info ) ) ) {
								repeated = true;
								break;
							}
						}
					}

					if ( !repeated ) {
						// Removing before adding keeps this aggregate registered only once on the
						// target.
						info.removePropertyChangeListener( this );
						info.addPropertyChangeListener( this );
						infoList.add( info );
					}
				}

				// The incremental update is valid only for a plain addition. A replacement or
				// duplicate must first take the old target's contribution out, which only
				// recalculate does.
				if ( !removed && !repeated ) {
					if ( info.getDown() ) {
						down++;
					}
					if ( info.getUp() ) {
						up++;
					}
					if ( info.getCritical() ) {
						critical++;
					}
					if ( info.getAlarm() ) {
						alarm++;
					}
					if ( info.getWarning() ) {
						warning++;
					}
					if ( info.getOkay() ) {
						okay++;
					}
					if ( info.getTrap() ) {
						trap++;
					}

					// A total of one means this is the first target, so its values seed delay,
					// repeat and count.
					if ( getTotal() == 1 ) {
						setDelay( info.getDelay() );
						setRepeat( info.getRepeat() );
						setCount( getCount( info ) );
					} else {
						// Differing values across targets are shown as mixed (null)
						if ( delay != null && ( delay.intValue() != info.getDelay() ) ) {
							delay = null;
						}
						if ( repeat != null && ( repeat.intValue() != info.getRepeat() ) ) {
							repeat = null;
						}
						if ( count != null && ( count.intValue() != getCount( info ) ) ) {
							count = null;
						}
					}
				} else {
					recalculate();
				}
			}

		}

		public void remove( final NotifyInfo info ) {
			if ( info != null ) {
				remove( info.getTarget() );
			}
		}

		/**
		 * Removes only the first target that matches, then rebuilds the tallies. recalculate fires
		 * a state change, which lets the table model drop a row left with no targets.
		 */
		public void remove( final Object target ) {
			if ( SwingUtilities.isEventDispatchThread() == false ) {
				CDebug.error( "AttachNotificationPane", "AggregateNotifyInfo.remove invoked outside the GUI EDT.",
						new IllegalStateException() );
			}

			if ( target != null ) {
				boolean removed = false;
				synchronized ( infoList ) {
					for ( final Iterator<NotifyInfo> itr = infoList.iterator(); itr.hasNext(); ) {
						final NotifyInfo otherInfo = itr.next();

						if ( target.equals( otherInfo.getTarget() ) ) {
							itr.remove();
							removed = true;
							break;
						}
					}
				}

				if ( removed ) {
					NotifyInfo.removePropertyChangeListener( notifierId.toString(), this );
					recalculate();
				}
			}
		}

		/**
		 * Drops all change listeners and unhooks this aggregate from every target, then empties
		 * the target list.
		 */
		public void dispose() {
			if ( changeListeners != null ) {
				changeListeners.clear();
				changeListeners = null;
			}

			if ( infoList != null && !infoList.isEmpty() ) {
				for ( final NotifyInfo notify : infoList ) {
					if ( notify != null ) {
						NotifyInfo.removePropertyChangeListener( notifierId.toString(), this );
						notify.removePropertyChangeListener( this );
					}
				}
			}
			infoList.clear();
		}

		@Override
		public String toString() {
			return String.valueOf( getID() );
		}

		@Override
		public void propertyChange( final PropertyChangeEvent evt ) {
			// A "die" event from a target removes that target; any other property change rebuilds
			// all tallies.
			if ( "die".equalsIgnoreCase( evt.getPropertyName() ) ) {
				remove( ( NotifyInfo ) evt.getSource() );
			} else {
				recalculate();
			}
		}

		public void addChangeListener( final ChangeListener l ) {
			if ( changeListeners == null ) {
				changeListeners = new LinkedList<>();
			}
			changeListeners.add( l );
		}

		public void removeChangeListener( final ChangeListener l ) {
			if ( changeListeners != null ) {
				changeListeners.remove( l );
			}
		}

		protected void fireStateChanged() {
			if ( SwingUtilities.isEventDispatchThread() == false ) {
				CDebug.error( "AttachNotificationPane", "AggregateNotifyInfo.fireStateChanged() invoked outside the GUI EDT.",
						new IllegalStateException() );
			}

			if ( changeListeners != null ) {
				for ( final Iterator<ChangeListener> itr = changeListeners.iterator(); itr.hasNext(); ) {
					final ChangeListener listener = itr.next();
					// One event object is shared across all notifications; its source is always
					// this aggregate.
					if ( changeEvent == null ) {
						changeEvent = new ChangeEvent( this );
					}
					listener.stateChanged( changeEvent );
				}
			}
		}

		private int getTotal() {
			synchronized ( infoList ) {
				return infoList.size();
			}
		}

		/**
		 * Resets every tally and shared value, re-adds each target through add to rebuild them,
		 * and then notifies change listeners. The targets are copied and cleared under the lock so
		 * that add can take the lock again while rebuilding.
		 */
		private void recalculate() {
			if ( SwingUtilities.isEventDispatchThread() == false ) {
				CDebug.error( "AttachNotificationPane", "AggregateNotifyInfo.recalculate() invoked outside the GUI EDT.",
						new IllegalStateException() );
			}

			trap = 0;
			okay = 0;
			warning = 0;
			alarm = 0;
			critical = 0;
			up = 0;
			down = 0;

			repeat = null;
			delay = null;
			count = null;

			final List<NotifyInfo> copy;

			synchronized ( infoList ) {
				copy = new LinkedList<>( infoList );
				infoList.clear();
			}

			for ( final NotifyInfo info : copy ) {
				add( info );
			}

			fireStateChanged();
		}

		private int getCount( final NotifyInfo info ) {
			final int rawCount = info.getCount();
			// A raw value of 0xFFFF reads as -1; every other value passes through unchanged.
			return rawCount == 0xFFFF ? -1 : rawCount;
		}

		/**
		 * Turns a count out of a total into a tri-state Boolean. With a total of 3, a value of 3
		 * gives TRUE, 0 gives FALSE, 2 gives null, and 4 throws. A total of zero always gives
		 * null.
		 */
		private Boolean getValue( final int value, final int total ) {
			if ( ( total < 0 ) || ( value < 0 ) || ( value > total ) ) {
				throw new IllegalStateException( "value=" + value + ", total= " + total );
			}

			// Null means no targets or a mixed state
			Boolean result = null;
			if ( total == 0 ) {
				result = null; 
			} else {
				if ( value == total ) {
					result = Boolean.TRUE;
				} else if ( value == 0 ) {
					result = Boolean.FALSE;
				} else {
					result = null;
				}
			}

			return result;
		}
	}

	/**
	 * Table model over a list of row aggregates. The column constants describe the DEVICE layout,
	 * and LINK layouts are mapped onto them by toStaticColumnIndex. Edits are gathered in
	 * accuChanges until OK, and a list listener keeps the rows in step with the notification list.
	 */
	private class NotifierTableModel extends ListTableModel<AggregateNotifyInfo>
			implements ChangeListener, PropertyChangeListener {
		static final int NAME_COLUMN = 0;
		static final int DOWN_COLUMN = 1;
		static final int UP_COLUMN = 2;
		static final int CRITICAL_COLUMN = 3;
		static final int ALARM_COLUMN = 4;
		static final int WARNING_COLUMN = 5;
		static final int OK_COLUMN = 6;
		static final int TRAP_COLUMN = 7;
		static final int DELAY_COLUMN = 8;
		static final int REPEAT_COLUMN = 9;
		static final int COUNT_COLUMN = 10;

		private final List<Object> deviceIDs;
		private KaliList<NotificationListEntry> notificationList;
		private NotificationListListener listListener;
		private boolean ismodified = false;
		final AlertableType alertableType;
		final GenericTableList theTable;
		/**
		 * Per row, the latest value for each edited key; a later edit overwrites an earlier one
		 * for the same key.
		 */
		final Map<AggregateNotifyInfo, Map<String, String>> accuChanges = new HashMap<>();

		NotifierTableModel( final DefaultListModel<AggregateNotifyInfo> listModel,
				final KaliList<NotificationListEntry> notifList, final List<String> ids, final AlertableType type,
				final GenericTableList notificationsTable ) {
			super( listModel );

			theTable = notificationsTable;
			alertableType = type;
			// A read-only view over the pane's elementIDs, so removals made there are seen here.
			deviceIDs = Collections.unmodifiableList( ids );
			setNotificationList( notifList );
		}

		// Link tables have no trap column, so later view columns shift by one
		protected int toStaticColumnIndex( final int colIndex ) {
			// For example, LINK view column 7 maps to static column 8, the delay column.
			return ( alertableType == AlertableType.LINK && colIndex >= TRAP_COLUMN ) ? colIndex + 1 : colIndex;
		}

		/**
		 * A count cell shows as none when its row's repeat is zero or mixed, because a null repeat
		 * is read as zero.
		 */
		public boolean isMapToNone( final int rowIndex, final int columnIndex ) {
			boolean result = false;
			final int rows = getRowCount();
			if ( ( columnIndex == COUNT_COLUMN ) && ( rowIndex < rows ) ) {

				final Object repeat = getValueAt( rowIndex, REPEAT_COLUMN );
				int v;
				if ( repeat == null ) {
					v = 0;
				} else if ( repeat instanceof Number ) {
					v = ( ( Number ) repeat ).intValue();
				} else {
					v = StringUtils.strToInt32( repeat.toString(), 0 );
				}

				result = v == 0;
			}
			return result;
		}

		/**
		 * Disposes the aggregates of the list being replaced, then attaches this model as change
		 * and property listener to each aggregate in the new list. Passing null disposes the old
		 * rows and attaches nothing.
		 */
		@Override
		public void setModel( final ListModel<AggregateNotifyInfo> list ) {
			if ( model != list ) {
				if ( model != null ) {
					final int numRows = model.getSize();
					for ( int i = 0; i < numRows; i++ ) {
						final AggregateNotifyInfo info = model.getElementAt( i );
						info.dispose();
					}
				}

				super.setModel( list );

				if ( model != null ) {
					final int numRows = model.getSize();
					for ( int i = 0; i < numRows; i++ ) {
						final AggregateNotifyInfo info = model.getElementAt( i );
						if ( info != null ) {
							info.addChangeListener( this );
							info.addPropertyListener( this );
						}
					}
				}
			}
		}

		/**
		 * Returns the list index of the first aggregate that holds the given target, or -1 if none
		 * does.
		 */
		int getRowIndexByNotifyInfo( final NotifyInfo notify ) {
			if ( model != null && ( model.getSize() > 0 ) ) {
				final int numRows = model.getSize();
				for ( int i = 0; i < numRows; i++ ) {
					final AggregateNotifyInfo info = model.getElementAt( i );
					if ( info != null && ( info.containsNotify( notify ) == true ) ) {
						return i;
					}
				}
			}

			return -1;
		}

		@Override
		public void propertyChange( final PropertyChangeEvent evt ) {
			final String propName = evt.getPropertyName();
			if ( propName != null && !propName.isEmpty() ) {
				final Object srcObj = evt.getSource();
				if ( srcObj != null && ( srcObj instanceof NotifyInfo ) ) {
					final NotifyInfo notify = ( NotifyInfo ) srcObj;
					final int rowIndex = getRowIndexByNotifyInfo( notify );
					if ( rowIndex >= 0 ) {
						// Redraws just the affected row; the table is repainted either way.
						fireTableChanged( new TableModelEvent( this, rowIndex, rowIndex ) );
					}

					theTable.repaint();
				}
			}
		}

		public final boolean isModified() {
			return ismodified;
		}

		@Override
		public int getColumnCount() {
			// Eleven columns for DEVICE; LINK leaves out the trap column.
			return alertableType == AlertableType.LINK ? 10 : 11;
		}

		@Override
		public String getColumnName( final int column ) {
			final int realIndex = toStaticColumnIndex( column );
			String name;
			switch ( realIndex ) {
			case NAME_COLUMN:
				name = GUIResources.getText( "column", "Notifier Name" );
				break;
			case DOWN_COLUMN:
				name = GUIResources.getText( "column", "Down" );
				break;
			case UP_COLUMN:
				name = GUIResources.getText( "column", "Up" );
				break;
			case CRITICAL_COLUMN:
				name = GUIResources.getText( "column", "Critical" );
				break;
			case ALARM_COLUMN:
				name = GUIResources.getText( "column", "Alarm" );
				break;
			case WARNING_COLUMN:
				name = GUIResources.getText( "column", "Warn" );
				break;
			case OK_COLUMN:
				name = GUIResources.getText( "column", "OK" );
				break;
			case TRAP_COLUMN:
				name = GUIResources.getText( "column", "Trap" );
				break;
			case DELAY_COLUMN:
				name = GUIResources.getText( "column", "Delay" );
				break;
			case REPEAT_COLUMN:
				name = GUIResources.getText( "column", "Repeat" );
				break;
			case COUNT_COLUMN:
				name = GUIResources.getText( "column", "Count" );
				break;
			default:
				name = "";
				break;
			}

			return name;
		}

		@Override
		public Class<?> getColumnClass( final int column ) {
			final int staticColIndex = toStaticColumnIndex( column );
			Class<?> clazz;
			switch ( staticColIndex ) {
			case NAME_COLUMN:
				clazz = NotificationListEntry.class;
				break;
			case DOWN_COLUMN:
			case UP_COLUMN:
			case CRITICAL_COLUMN:
			case ALARM_COLUMN:
			case WARNING_COLUMN:
			case OK_COLUMN:
			case TRAP_COLUMN:
				clazz = Boolean.class;
				break;
			case DELAY_COLUMN:
			case REPEAT_COLUMN:
			case COUNT_COLUMN:
				clazz = Integer.class;
				break;
			default:
				clazz = String.class;
				break;
			}

			return clazz;
		}

		@Override
		public boolean isCellEditable( final int rowIndex, final int columnIndex ) {
			final int staticColIndex = toStaticColumnIndex( columnIndex );

			if ( staticColIndex >= COUNT_COLUMN ) {
				// The base model's value is cast to the row's aggregate, whichever column is asked
				// for.
				final AggregateNotifyInfo notify = ( AggregateNotifyInfo ) super.getValueAt( rowIndex, columnIndex );
				if ( notify != null ) {
					final Object value = notify.getRepeatValue();
					return value == null ? true : ( ( Number ) value ).intValue() > 0;
				}

			}

			return staticColIndex > NAME_COLUMN;
		}

		/**
		 * Returns null when the ID is not in the current notification list.
		 */
		public final NotificationListEntry getNotificationEntry( final Object ID ) {
			return notificationList.findID( ID );
		}

		@Override
		public Object getValueAt( final int rowIndex, final int columnIndex ) {
			final int staticColIndex = toStaticColumnIndex( columnIndex );
			final AggregateNotifyInfo n = ( AggregateNotifyInfo ) super.getValueAt( rowIndex, columnIndex );
			Object value;
			switch ( staticColIndex ) {
			case NAME_COLUMN:
				// The name column yields the NotificationListEntry itself, which the table draws
				// with NotifierLabelRenderer.
				value = notificationList.findID( n.getID() );
				break;
			case DOWN_COLUMN:
				value = n.getDownValue();
				break;
			case UP_COLUMN:
				value = n.getUpValue();
				break;
			case CRITICAL_COLUMN:
				value = n.getCriticalValue();
				break;
			case ALARM_COLUMN:
				value = n.getAlarmValue();
				break;
			case WARNING_COLUMN:
				value = n.getWarningValue();
				break;
			case OK_COLUMN:
				value = n.getOkayValue();
				break;
			case TRAP_COLUMN:
				value = n.getTrapValue();
				break;
			case DELAY_COLUMN:
				value = n.getDelayValue();
				break;
			case REPEAT_COLUMN:
				value = n.getRepeatValue();
				break;
			case COUNT_COLUMN:
				value = n.getCountValue();
				break;
			default:
				value = null;
				break;
			}
			return value;
		}

		/**
		 * Keys without a matching value get an empty string; keys {"repeat", "count"} with values
		 * {"300"} store count as "".
		 */
		void updateValueMap( final Map<String, String> changed, final String[] keys, final String[] values ) {
			if ( keys != null && ( keys.length > 0 ) ) {
				for ( int k = 0; k < keys.length; k++ ) {
					final String v = ( values != null ) && ( k < values.length ) ? values[ k ] : "";
					changed.put( keys[ k ], v );
				}
			}
		}

		void recordChanges( final AggregateNotifyInfo n, final String[] keys, final String[] values ) {
			if ( n != null && keys != null && ( keys.length > 0 ) ) {
				Map<String, String> changed;
				if ( ( accuChanges.size() > 0 ) && ( accuChanges.containsKey( n ) ) ) {
					changed = accuChanges.get( n );
				} else {
					changed = new HashMap<>();
					accuChanges.put( n, changed );
				}

				updateValueMap( changed, keys, values );
			}
		}

		/**
		 * Empties the buffer first, so a call with commitChanges false leaves it empty and returns
		 * false. Otherwise, each row with recorded edits appends its element and applies the
		 * edits, and the result is true if anything was written.
		 */
		public boolean getChangedNotifyXML( final StringBuilder xmlOut, final boolean commitChanges ) {
			if ( xmlOut != null ) {
				xmlOut.setLength( 0 );
			}

			if ( ( accuChanges != null ) && ( accuChanges.size() > 0 ) && ( xmlOut != null ) && commitChanges ) {
				final Set<AggregateNotifyInfo> infos = accuChanges.keySet();
				for ( final AggregateNotifyInfo n : infos ) {
					final Map<String, String> changed = accuChanges.get( n );
					if ( ( changed != null ) && ( changed.size() > 0 ) ) {
						n.commitChangedFields( changed, xmlOut );
					}
				}
			}

			return ( ( xmlOut != null ) && ( xmlOut.length() > 0 ) );
		}

		/**
		 * Maps an edited cell to attribute keys and values, applies the change to the row
		 * aggregate, and records it for OK. State columns below trap are the same in both layouts.
		 * For LINK, view column 7 equals TRAP_COLUMN but sets no value, so it falls through to the
		 * numeric branch and maps to delay.
		 */
		@Override
		public void setValueAt( final Object aValue, final int rowIndex, final int columnIndex ) {
			if ( ( columnIndex > NAME_COLUMN ) && ( aValue != null ) ) {
				final AggregateNotifyInfo n = ( AggregateNotifyInfo ) super.getValueAt( rowIndex, NAME_COLUMN );
				String[] keys = null;
				String[] values = null;
				if ( columnIndex < TRAP_COLUMN ) {
					final boolean value = ( ( Boolean ) aValue ).booleanValue();
					switch ( columnIndex ) {
					case DOWN_COLUMN:
						keys = new String[] { "down" };
						n.setDown( value );
						break;
					case UP_COLUMN:
						keys = new String[] { "up" };
						n.setUp( value );
						break;
					case CRITICAL_COLUMN:
						keys = new String[] { "critical" };
						n.setCritical( value );
						break;
					case ALARM_COLUMN:
						keys = new String[] { "alarm" };
						n.setAlarm( value );
						break;
					case WARNING_COLUMN:
						keys = new String[] { "warn" };
						n.setWarning( value );
						break;
					case OK_COLUMN:
						keys = new String[] { "okay" };
						n.setOkay( value );
						break;
					default: 
						break;
					}
					values = new String[] { String.valueOf( value ) };
				} else if ( columnIndex == TRAP_COLUMN ) {
					if ( alertableType == AlertableType.DEVICE ) {
						final boolean value = ( ( Boolean ) aValue ).booleanValue();
						keys = new String[] { "trap" };
						n.setTrap( value );
						values = new String[] { String.valueOf( value ) };
					}
				}

				// Numbers are used directly, and any other value is parsed from its text, with 0
				// when parsing fails.
				if ( ( values == null ) && ( columnIndex >= TRAP_COLUMN ) ) {
					final int staticColIndex = toStaticColumnIndex( columnIndex );
					int value = 0;
					if ( aValue instanceof Number ) {
						value = ( ( Number ) aValue ).intValue();
					} else {
						value = StringUtils.strToInt32( aValue.toString(), 0 );
					}

					if ( staticColIndex == DELAY_COLUMN ) {
						keys = new String[] { "delay" };
						n.setDelay( value );
					} else if ( staticColIndex == REPEAT_COLUMN ) {
						int oldRepeat = 0;

						final Object repeatValue = n.getRepeatValue();
						if ( repeatValue != null ) {
							if ( repeatValue instanceof Number ) {
								oldRepeat = ( ( Number ) repeatValue ).intValue();
							} else {
								oldRepeat = StringUtils.strToInt32( repeatValue.toString(), 0 );
							}
						}

						n.setRepeat( value );

						// A repeat going from 0 to 300 also records count -1, one going from 300
						// to 0 records count 0, and one going from 300 to 600 records only repeat.
						if ( ( oldRepeat == 0 ) && ( value != 0 ) ) {
							n.setCount( -1 );
							keys = new String[] { "repeat", "count" };
							values = new String[] { String.valueOf( value ), "-1" };
						} else if ( ( oldRepeat != 0 ) && ( value == 0 ) ) {
							n.setCount( 0 );
							keys = new String[] { "repeat", "count" };
							values = new String[] { String.valueOf( value ), "0" };
						} else {
							keys = new String[] { "repeat" };
						}
					} else if ( staticColIndex == COUNT_COLUMN ) {
						keys = new String[] { "count" };
						n.setCount( value );
					}

					if ( values == null ) {
						values = new String[] { String.valueOf( value ) };
					}
				}

				// Only cells that produced a key mark the model as modified, so a null value or
				// the name column does not.
				if ( keys != null ) {
					ismodified = true;
					recordChanges( n, keys, values );
				}
			}

			// The event fires even when nothing was changed, so the edited cell is always redrawn.
			fireTableChanged( new TableModelEvent( this, rowIndex, rowIndex, columnIndex ) );
		}

		/**
		 * Switches the list listener to the new list. It adds a row for each ID that has none,
		 * then removes rows whose ID is missing from the list. The removal scan runs backwards so
		 * that removing a row does not shift rows still to be visited. Passing null only detaches
		 * from the old list.
		 */
		public void setNotificationList( final KaliList<NotificationListEntry> notifiers ) {
			if ( notifiers != notificationList ) {
				if ( notificationList != null ) {
					notificationList.removeListDataListener( listListener );
				}

				notificationList = notifiers;

				boolean datachanged = false;

				if ( notificationList != null ) {
					listListener = new NotificationListListener();
					notificationList.addListDataListener( listListener );

					for ( final Iterator<NotificationListEntry> itr = notificationList.iterator(); itr.hasNext(); ) {
						final ListEntry entry = itr.next();
						final Object id = entry.getID();
						final AggregateNotifyInfo info = findID( id );
						if ( info == null ) {
							addID( id );
							datachanged = true;
						}
					}
				}

				if ( datachanged ) {
					fireTableDataChanged();
				}

				if ( notificationList != null ) {
					for ( int i = getRowCount() - 1; i >= 0; i-- ) {
						final AggregateNotifyInfo info = model.getElementAt( i );
						if ( notificationList.findID( info.getID() ) == null ) {
							( ( DefaultListModel ) model ).removeElement( info );
						}
					}
				}
			}
		}

		/**
		 * Matching uses matchedNotifierIDs, so IDs of different types can still match.
		 */
		public AggregateNotifyInfo findID( final Object id ) {
			if ( id != null ) {
				final int len = getRowCount();
				for ( int i = 0; i < len; i++ ) {
					final AggregateNotifyInfo info = model.getElementAt( i );
					if ( NotifyInfo.matchedNotifierIDs( id, info.getID() ) ) {
						return info;
					}
				}
			}
			return null;
		}

		/**
		 * A row left with no targets is removed from the list; any other change redraws that row.
		 */
		@Override
		public void stateChanged( final ChangeEvent e ) {
			AggregateNotifyInfo info = ( AggregateNotifyInfo ) e.getSource();
			if ( info != null ) {
				if ( info.getTargetCount() == 0 ) {
					info = findID( info.getID() );
					if ( info != null ) {
						( ( DefaultListModel ) getModel() ).removeElement( info );
					}
				} else {
					final int row = getRowIndexOf( info );
					if ( row >= 0 ) {
						fireTableRowUpdated( row );
					}
				}
			}
		}

		/**
		 * Creates a row for a new notifier with one looked-up target per device ID and listens for
		 * its state changes. add ignores a null lookup result.
		 */
		protected void addID( final Object id ) {
			final AggregateNotifyInfo info = new AggregateNotifyInfo( id );
			if ( ( deviceIDs != null ) && ! deviceIDs.isEmpty() ) {
				for ( final Object entry : deviceIDs ) {
					final String mapId = NotifyInfo.getMapIdFrom( entry );
					info.add( NotifyInfo.findNotifyInfo( mapId, id, entry, "device", true, null ) );
				}
			}

			info.addChangeListener( this );
			if ( model != null ) {
				( ( DefaultListModel ) model ).addElement( info );
			}
		}

		/**
		 * Expects each event to be a DetailedListEvent carrying the affected entries. Added
		 * entries become rows, removed entries drop their rows, and changed entries redraw the
		 * name cell.
		 */
		private class NotificationListListener implements ListDataListener {
			@Override
			public void intervalAdded( final ListDataEvent e ) {
				final NotificationListEntry[] entries = ( NotificationListEntry[] ) ( ( DetailedListEvent ) e ).getEntries();
				for ( final NotificationListEntry entry : entries ) {
					addID( entry.getID() );
				}
			}

			@Override
			public void intervalRemoved( final ListDataEvent e ) {
				final NotificationListEntry[] entries = ( NotificationListEntry[] ) ( ( DetailedListEvent ) e ).getEntries();
				for ( final NotificationListEntry entry : entries ) {
					final AggregateNotifyInfo info = findID( entry.getID() );
					if ( info != null ) {
						( ( DefaultListModel ) model ).removeElement( info );
					}
				}
			}

			@Override
			public void contentsChanged( final ListDataEvent e ) {
				final NotificationListEntry[] entries = ( NotificationListEntry[] ) ( ( DetailedListEvent ) e ).getEntries();
				for ( final NotificationListEntry entry : entries ) {
					final AggregateNotifyInfo info = findID( entry.getID() );
					if ( info != null ) {
						final int row = getRowIndexOf( info );
						fireTableCellUpdated( row, 0 );
					}
				}
			}
		}
	}
}
