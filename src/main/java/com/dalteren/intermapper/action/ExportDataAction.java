/*
 * Builds and runs a modal dialog that exports tabular data from a server. The user picks a table,
 * moves fields into an ordered export list, and the dialog sends an "#export" query whose reply is
 * written to a file. exportData10 creates the dialog with a NonBlockingSemaphore, and the dialog
 * becomes usable only after that count drops to zero, which takes the schema reply and, for a
 * connected server, the export-format reply. getSchema keeps at most one schema request per
 * connection pending, holding a weak semaphore in SCHEMA_CACHE while it runs and a soft reference
 * to the parsed schema afterwards. On Export, getQuery builds the query from the chosen table,
 * fields and map or device selection, and ExportListener closes the stream, renames the server's
 * saved file and reports errors.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericTransferable;
import com.dalteren.gui.MessageDisplayer;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.server.ServerDeviceListPane;
import com.dalteren.intermapper.xml.ExportParser;
import com.dalteren.io.Base64Util;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.LocalizableString;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.xml.XMLReader;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;

/**
 * Document-modal admin action that hands the open map's export to ExportMapAction.export. The
 * static members below hold the dialog, the shared schema cache and the reply handlers that
 * exportData10 and getSchema wire together.
 */
public final class ExportDataAction extends AdminAction
{
	/** default title for new documents */
	private static final String UNTITLED = GUIResources.getText( "title", "Untitled" );

	/** choices for the export format */
	private static final LocalizableString[] TYPES =
	{
		new LocalizableString( "tab", GUIResources.getText( "label", "Tab-Delimited" ) ),
		new LocalizableString( "xml", GUIResources.getText( "label", "XML" ) ),
		new LocalizableString( "html", GUIResources.getText( "label", "HTML" ) ),
	};

	public ExportDataAction( CIMDocPanel docPanel)
	{
		super( "export-direct", docPanel );
	}

	@Override
	public final void actionPerformed( ActionEvent evt )
	{
		// The fully qualified name is needed because java.util.Map is imported into this file.
		com.dalteren.intermapper.Map map = getMap();
		if ( map != null )
		{
			// The Runnable returned by CGenericFrame.waitOnComponent is passed on as the restorer,
			// so ExportMapAction.export can undo the window state that this call set up once it is
			// done.
			Runnable restorer = CGenericFrame.waitOnComponent( SwingUtilities.windowForComponent( docPanel ) );
			final boolean forMapsOnly = true;
			ExportMapAction.export( docPanel, map.getName(),
						   map.getID(),
						   docPanel.getServer(),
						   restorer, true, forMapsOnly, null );
		}
		else
		{
			CDebug.provideErrorFeedback( docPanel );
		}
	}

	@Override
	public final boolean supportsListView()
	{
		return true;
	}

	@Override
	protected final boolean isDocumentModal()
	{
		return true;
	}

	/**
	 * Shows the export data dialog once the export schema is available.
	 */
	public static void exportData10( Component comp,
				     DeviceListPane deviceListPane,
				     String mapName, Object mapID,
				     IMConnection server,
				     OutputStream outputStream, File absoluteFile,
				     boolean selectedOnlyIfNoSpecified,
				     ExportType type,
				     Collection<Chooser.MapStateRecord> maps )
	{
		// The count taken here stands for the schema reply: the dialog's handleKaliResponse
		// releases it in its finally block. Together with the format request's count, this keeps
		// the dialog from filling its tables until both replies have arrived.
		NonBlockingSemaphore sema = new NonBlockingSemaphore();
		sema.increment();

		// The constructor takes and releases its own count and, for a connected server, one more
		// count that FormatListener releases. After construction, only the schema count and the
		// possible format count remain.
		ExportDataDialog dialog = new ExportDataDialog( comp, deviceListPane,
								server,
								mapName, mapID, sema,
								outputStream, absoluteFile,
								selectedOnlyIfNoSpecified,
								type,
								maps );
		// The dialog is the listener, so a cached schema and a fresh reply both reach its
		// handleKaliResponse, which fills the table list and then releases the count taken above.
		getSchema( server, dialog );
		// Called right after the request, so the dialog usually opens while the semaphore is still
		// held and shows its loading text until the reply arrives.
		dialog.display();
	}

	// Per connection: a semaphore while the schema request is pending, then the parsed schema.
	private static final Map< IMConnection, Reference< Object > > SCHEMA_CACHE = new WeakHashMap<>( 4 );

	/**
	 * Handles three cases under the cache lock. If nothing is cached, or the weak or soft
	 * reference has been cleared, it stores a new pending semaphore and sends the schema request.
	 * If a request is pending, a SchemaSemaphoreListener waits for it and then calls getSchema
	 * again. If a parsed schema is cached, it is posted to the listener on the event queue. The
	 * listener is always wrapped, so every path delivers through SchemaListenerWrapper.gotSchema.
	 */
	public static void getSchema( IMConnection server, KaliEventListener listener )
	{
		SchemaListenerWrapper schemaListener = new SchemaListenerWrapper( server, listener );

		NonBlockingSemaphore schemaSemaphore = null;
		Object schemaValue;

		// Only one schema request per server is sent; later callers wait for it or use the cached result.
		synchronized( SCHEMA_CACHE )
		{
			schemaValue = SCHEMA_CACHE.get( server );

			if ( schemaValue instanceof Reference )
			{
				// Every cache value is a Reference: weak while a request is pending, soft once the
				// schema is parsed. A collected referent reads as null and is handled like an
				// empty entry.
				schemaValue = ( (Reference) schemaValue ).get();
			}

			if ( schemaValue == null )
			{
				schemaSemaphore = new NonBlockingSemaphore();
				schemaSemaphore.increment();
				// Only a weak reference is stored. The semaphore stays alive through the local
				// variable and the wrapper's setSemaphore while the request is in flight, and once
				// it is dropped the entry reads as missing.
				SCHEMA_CACHE.put( server, new WeakReference<>( schemaSemaphore ) );
			}
			else if ( schemaValue instanceof NonBlockingSemaphore )
			{
				NonBlockingSemaphore sema = (NonBlockingSemaphore) schemaValue;
				// run() either registers a wait on the pending semaphore or, if it is already
				// clear, repeats getSchema on the EDT. It runs under the cache lock, which is
				// reentrant, so an immediate re-entry on the same thread does not block. Clearing
				// schemaValue afterwards keeps the code below from posting anything for this
				// caller.
				new SchemaSemaphoreListener( server, schemaListener, sema ).run();
				schemaValue = null;
			}
		}

		if ( schemaValue != null )
		{
			// Post a wrapper to listener associated with the server that has already been queried.
			EventQueue.invokeLater( new SchemaCacheResponder( schemaValue, schemaListener ) );
		}
		else if ( schemaSemaphore != null )
		{
			String id = "schema";
			// The semaphore must be attached before the request is sent, so that the reply's
			// gotSchema can release it and let waiting callers go ahead.
			schemaListener.setSemaphore( schemaSemaphore );
			String query = "#export format=xml table=schema";
			File absFile = null;
			// The XML schema is collected in memory. SchemaListenerWrapper.handleKaliResponse
			// casts the reply value to ByteArrayOutputStream and parses its bytes.
			OutputStream dataFile = new ByteArrayOutputStream();
			server.export( id, "direct", null, null, query, schemaListener, id, absFile, dataFile );
		}
	}

	/**
	 * The XML-escaped file name doubles as the request name, and an ExportListener bound to the
	 * same file and stream handles the server's reply.
	 */
	private static void export( String filename, File file, OutputStream outputStream, Object target, Object query,
				    IMConnection server )
	{
		server.export( CUtils.escapeXML( filename ), "direct", null, target, query,
			       new ExportListener( file, outputStream ), filename, file, outputStream );
	}

	/**
	 * Export without a target object; the full overload passes null in its place.
	 */
	private static void export( String filename, File file, OutputStream outputStream, Object query, IMConnection server )
	{
		export( filename, file, outputStream, null, query, server );
	}

	/**
	 * Added by SchemaListenerWrapper after each parsed schema, so a server that disconnects loses
	 * its cache entry and the next getSchema sends a fresh request.
	 */
	private static class CacheConnectionListener implements ConnectionListener
	{
		@Override
		public void connectionChanged( ConnectionChangeEvent evt )
		{
			IMConnection conn = evt.getConnection();
			if ( ! conn.isConnected() )
			{
				// Purge cached schema data when the server disconnects.
				synchronized( SCHEMA_CACHE )
				{
					// It removes itself inside the same lock that guards the cache, so the
					// listener and the entry it watches go away together.
					conn.removeConnectionListener( this );
					Object schemaValue = SCHEMA_CACHE.remove( conn );

					if ( schemaValue instanceof Reference )
					{
						schemaValue = ( (Reference) schemaValue ).get();
					}

					if ( schemaValue instanceof NonBlockingSemaphore )
					{
						NonBlockingSemaphore sema = (NonBlockingSemaphore) schemaValue;
						// Draining the pending semaphore to clear lets every
						// SchemaSemaphoreListener waiting on it run. Each then calls getSchema,
						// finds no entry and sends its own request.
						while ( ! sema.isClear() )
						{
							sema.decrement();
						}
					}
					else if ( schemaValue instanceof Collection )
					{
						((Collection) schemaValue).clear();
					}
				}
			}
		}
	}

	/**
	 * Runs body() on the event dispatch thread once the semaphore is clear, without ever blocking.
	 * A null semaphore counts as clear.
	 */
	private static abstract class SemaphoreWaiter implements Runnable
	{
		protected final NonBlockingSemaphore semaphore;

		private SemaphoreWaiter( NonBlockingSemaphore sema )
		{
			semaphore = sema;
		}

		protected abstract void body();

		@Override
		public final void run()
		{
			// waitUntilClear calls this run() again later, so the clear and EDT checks are
			// repeated at that point.
			if ( semaphore != null && ! semaphore.isClear() )
			{
				// Run again once the semaphore is clear, without blocking the EDT
				semaphore.waitUntilClear( this );
			}
			else if ( SwingUtilities.isEventDispatchThread() )
			{
				body();
			}
			else
			{
				// From a thread that is not the EDT, run() is re-posted, and the semaphore check
				// is repeated there before body() runs.
				SwingUtilities.invokeLater( this );
			}
		}
	}

	/**
	 * Waits for the dialog's semaphore and then calls display() again. By then the semaphore is
	 * clear, so display() goes straight to displayImpl.
	 */
	private static final class DialogDisplayer extends SemaphoreWaiter
	{
		private final ExportDataDialog dialog;

		private DialogDisplayer( ExportDataDialog dialog, NonBlockingSemaphore sema )
		{
			super( sema );
			this.dialog = dialog;
		}

		@Override
		protected final void body()
		{
			dialog.display();
		}
	}

	/**
	 * Holds the status, reason and title of a schema error until displayImpl runs it in place of
	 * the table setup.
	 */
	private static class ErrorDisplayer implements Runnable
	{
		private final String status;
		private final String reason;
		private final String title;

		private ErrorDisplayer( String s, String r, String t )
		{
			status = s;
			reason = r;
			title = t;
		}

		@Override
		public final void run()
		{
			OptionDialogFactory.showMessageDialogLater( status, reason, title, JOptionPane.ERROR_MESSAGE );
		}
	}

	/**
	 * The export dialog, with a field list on the left, the Add and Remove buttons in the middle
	 * and the ordered export list on the right. It listens to its own widgets. As a
	 * KaliEventResponder it receives the schema rows, and as a Runnable its run() fills the field
	 * list for the chosen table.
	 */
	private static final class ExportDataDialog extends CGenericDialog
			implements ActionListener, ItemListener,
				   ListSelectionListener, ListDataListener,
				   PropertyChangeListener, MouseListener,
				   KaliEventResponder, Runnable
	{
		/** title when exporting from all maps */
		private static final String TITLE_EXPORT_FORMAPS_ALL = GUIResources.getText( "title", "Export Data from All Maps" );

		/** title when exporting from a single map */
		private static final String TITLE_EXPORT_FORMAP_ONE = GUIResources.getText( "title", "Export Data from Map ''{0}''" );

		/**
		 * {0} is replaced by the number of selected maps.
		 */
		private static final String TITLE_EXPORT_FORMAPS_SELECTED = GUIResources.getText( "title", "Export Data from Selected Maps ({0})" );

		private static final String EXPORT_FOR_ALL_MAPS = GUIResources.getText( "button", "Export from all maps" );

		private static final String EXPORT_FOR_SELECTED_MAP = GUIResources.getText( "button", "Export from selected map" );

		/**
		 * Initial text of the selectedMaps button; the constructor replaces it, filling {0} with
		 * the count when several maps are selected.
		 */
		private static final String EXPORT_FOR_SELECTED_MULTIMAPS = GUIResources.getText( "button", "Export from selected maps ({0})" );

		/** drop-down menu for choosing the export data format */
		private final JComboBox formatChoice = new GenericComboBox<>(TYPES);

		private final JCheckBox insertTitles = new JCheckBox( GUIResources.getText( "button", "Include column titles in first line of output" ) );

		/**
		 * Choosing this switches maps to the server's full map list (see itemStateChanged); shown
		 * only when the dialog is not lame.
		 */
		private final JRadioButton allMaps = new JRadioButton( EXPORT_FOR_ALL_MAPS );

		/**
		 * Selecting or clearing this swaps the dialog title and the maps collection, and rechecks
		 * whether selectedOnly may be used.
		 */
		private final JRadioButton selectedMaps = new JRadioButton( EXPORT_FOR_SELECTED_MULTIMAPS );

		/**
		 * When checked, getQuery limits the export to the selected devices or vertices. It starts
		 * from selectedOnlyIfNoSpecified, and checkSelectedOnly clears and disables it whenever
		 * nothing suitable is selected.
		 */
		private final JCheckBox selectedOnly = new JCheckBox( GUIResources.getText( "button", "Only export selected items" ), false );

		/**
		 * Its model is replaced with the schema's table IDs. The "model" property listener then
		 * refreshes the field list.
		 */
		private final JComboBox tableChoice = new GenericComboBox<>();

		/**
		 * Shows the Field objects of the chosen table; tableChanged installs a new
		 * DefaultListModel each time the table changes.
		 */
		private final JList fieldList = new JList<>();

		/**
		 * The order of this list is the order of the fields= clause in the query. Its
		 * DefaultListModel is set once in the constructor and only cleared or edited afterwards.
		 */
		private final JList exportList = new JList<>();

		/**
		 * The blank lines give the pane a few lines of height before any description is shown.
		 */
		private final LabelPane description = new LabelPane( "\n" + GUIResources.getText( "label", "Loading schema..." ) + "\n\n " );

		private final JButton add = new JButton( GUIResources.getText( "button", "Add" ) + " >>" );

		private final JButton remove = new JButton( "<< " + GUIResources.getText( "button", "Remove" ) );

		private final JButton addAll = new JButton( GUIResources.getText( "button", "Add All" ) );

		private final JButton clear = new JButton( GUIResources.getText( "button", "Remove All" ) );

		private final JButton cancel = new JButton( GUIResources.getText( "button", "Cancel" ) );

		private final JButton ok = new JButton( GUIResources.getText( "button", "Export" ) );

		/**
		 * Maps each table ID to its Field objects in the order the schema rows arrived; rebuilt on
		 * every schema response.
		 */
		private final Map<Object,List<Field>> tableFields = new HashMap<>( 4 );

		/**
		 * Shared with exportData10 and FormatListener; display only fills the tables once the
		 * count is back to zero.
		 */
		private final NonBlockingSemaphore semaphore;

		private final DeviceListPane deviceListPane;

		private final IMConnection connection;

		/**
		 * ID of the map being exported, or null when no single map was given.
		 */
		private final Object graphID;

		/**
		 * Full, unshortened map name, used for the default file name in the save dialog.
		 */
		private final String mapName;

		/**
		 * When both the stream and absoluteFile are set, Export writes to them without asking for
		 * a file. Cancel closes the stream and deletes the file.
		 */
		private final OutputStream outputStream;

		private final File absoluteFile;

		/**
		 * Forces the device-selection branch in getQuery and decides the initial state of the map
		 * radio buttons for the server device list.
		 */
		private final boolean selectedOnlyIfNoSpecified;

		private final ExportType type;

		/**
		 * Title restored when selectedMaps is chosen again after switching to all maps.
		 */
		private final String selectedMapsTitle;

		/**
		 * Starts as the caller's selection and is replaced by fullListOfMaps while All Maps is
		 * chosen.
		 */
		private Collection<Chooser.MapStateRecord> maps;

		/**
		 * Copy of the original selection, taken the first time All Maps is chosen, so re-selecting
		 * the selected-maps option can restore it.
		 */
		private Collection<Chooser.MapStateRecord> oldSelectedMaps = null;

		/**
		 * Fetched from Chooser once, on the first switch to All Maps, and reused afterwards.
		 */
		private Collection<Chooser.MapStateRecord> fullListOfMaps = null;

		/**
		 * Set by handleKaliResponse to an ErrorDisplayer when the schema reply fails, and read by
		 * displayImpl; null means displayImpl uses this dialog's run(). Being volatile, a value
		 * written on another thread is visible to displayImpl.
		 */
		private volatile Runnable displayer;

		/**
		 * Characters at which shortenMapName may cut a long name.
		 */
		private static final String MAPNAME_STOP_CHARS = " \n.)_->";

		private static final int MAX_MAPNAME_LEN = 40;

		/**
		 * Titles allow 16 more characters than the button text: 56 against 40.
		 */
		private static final int MAX_MAPNAME_LEN_TITLE = MAX_MAPNAME_LEN + 16;

		/**
		 * Limit for the file path shown next to the export buttons.
		 */
		private static final int MAX_FILEPATH_LEN = 72;

		/**
		 * Generate an export dialog for a user-specified Map or all Maps on the server.
		 */
		private ExportDataDialog( Component comp,
					  DeviceListPane listPane,
					  IMConnection server,
					  String map, Object mapID,
					  NonBlockingSemaphore sema,
					  OutputStream _outputStream,
					  File _absoluteFile,
					  boolean doSelectedOnly,
					  ExportType type,
					  Collection<Chooser.MapStateRecord> maps )
		{
			// The frame that holds comp becomes the owner, so the dialog is positioned and made
			// modal relative to that window.
			super( JOptionPane.getFrameForComponent( comp ) );
			semaphore = sema;
			// Held for the whole constructor and released by the decrement at its end.
			semaphore.increment();

			deviceListPane = listPane;
			connection = server;

			outputStream = _outputStream;
			absoluteFile = _absoluteFile;
			selectedOnlyIfNoSpecified = doSelectedOnly;
			this.type = type;
			this.maps = maps;

			selectedOnly.setSelected(doSelectedOnly);

			// A connected server gets one more count. FormatListener releases it whatever the
			// reply is, so the table setup also waits for the export formats.
			if ( connection != null && connection.isConnected() )
			{
				semaphore.increment();
				// Initialize formatChoice from the server's preferences
				connection.getProperty( "export.formats", new FormatListener( formatChoice, semaphore ), true );
			}

			String realMapName = map;

			// An empty or untitled name is looked up again: from the document panel's map when
			// there is one, otherwise from the server's map list by ID.
			if ( ( map == null || map.isEmpty() || map.equalsIgnoreCase( UNTITLED ) ) &&
			     ( listPane != null || mapID != null ) )
			{
				if ( listPane instanceof CIMDocPanel )
				{
					CIMDocPanel docPane = (CIMDocPanel) listPane;
					com.dalteren.intermapper.Map mapObj = docPane.getMap();
					if ( mapObj != null )
					{
						realMapName = mapObj.getName();
					}
				}
				else if ( mapID != null )
				{
					realMapName = ServerDeviceListPane.getMapName( mapID, connection.getUsers() );
				}
			}

			graphID = mapID;
			// mapName keeps the full name; realMapName may be shortened below for display only.
			mapName = realMapName;

			String mapNameForTitle = realMapName;
			// Example: a 50-character name with a space at index 30 is cut to its first 30
			// characters plus "..." for the button. The title keeps all 50 characters, since only
			// names over 56 characters are shortened there. "..." is added only when it actually
			// makes the text shorter.
			if (realMapName != null && realMapName.length() > MAX_MAPNAME_LEN) {
				String shorten = shortenMapName( realMapName, MAX_MAPNAME_LEN, MAPNAME_STOP_CHARS );
				if (shorten.length() + "...".length() < realMapName.length())
				{
					realMapName = shorten + "...";
				}
				if ( mapNameForTitle.length() > MAX_MAPNAME_LEN_TITLE ) {
					shorten = shortenMapName( mapNameForTitle, MAX_MAPNAME_LEN_TITLE, MAPNAME_STOP_CHARS );
					if (shorten.length() + "...".length() < mapNameForTitle.length())
					{
						mapNameForTitle = shorten + "...";
					}
				}
			}


			Collection<Chooser.MapStateRecord> forMaps = maps;
			int selectedMapCount;
			// The server device list counts no selected maps unless selectedOnlyIfNoSpecified is
			// set. Otherwise the count is the size of maps, or 1 when no maps were passed but a
			// named map ID was.
			if ( ( listPane instanceof ServerDeviceListPane ) && ! selectedOnlyIfNoSpecified )
			{
				selectedMapCount = 0;
			}
			else
			{
				selectedMapCount = forMaps != null ? forMaps.size() : 0;
				if ( ( selectedMapCount == 0 ) && ( graphID != null ) && ( realMapName != null ) && ( ! realMapName.isEmpty() ) )
				{
					selectedMapCount = 1;
				}
			}


			String realTitle;
			String selectedTitle;
			boolean lame;
			// With no selected maps, only All Maps makes sense. lame also keeps both radio buttons
			// out of the layout further down.
			if ( selectedMapCount == 0 )
			{
				lame = true;
				selectedTitle = "";
				realTitle = TITLE_EXPORT_FORMAPS_ALL;
				allMaps.setSelected( true );
				allMaps.setEnabled( false );
				selectedMaps.setEnabled( false );
				selectedMaps.setSelected( false );
				selectedMaps.setText( EXPORT_FOR_SELECTED_MAP );
			}
			else
			{
				lame = false;
				// One named map gives the single-map title, several give the count title, and a
				// single map without a name leaves the title empty.
				if ( selectedMapCount == 1 && realMapName != null && ! realMapName.isEmpty() )
				{
					selectedTitle = MessageFormat.format( TITLE_EXPORT_FORMAP_ONE, mapNameForTitle );
					selectedMaps.setText( EXPORT_FOR_SELECTED_MAP + " (" + realMapName + ")" );
				}
				else if ( selectedMapCount > 1 )
				{
					selectedTitle = MessageFormat.format( TITLE_EXPORT_FORMAPS_SELECTED, Integer.valueOf( selectedMapCount ) );
					selectedMaps.setText( MessageFormat.format( EXPORT_FOR_SELECTED_MULTIMAPS, Integer.valueOf( selectedMapCount ) ) );
				}
				else
				{
					selectedTitle = "";
				}
				realTitle = selectedTitle;
				selectedMaps.setEnabled( true );
				selectedMaps.setSelected( true );
			}

			selectedMapsTitle = selectedTitle;
			setTitle( realTitle );

			// In the server device list the radio buttons are never shown. Their state only
			// records whether getQuery should use the map selection.
			if ( listPane instanceof ServerDeviceListPane )
			{
				boolean doSelectedMaps = selectedOnlyIfNoSpecified && ( selectedMapCount > 0 );
				selectedMaps.setSelected( doSelectedMaps );
				allMaps.setSelected( ! doSelectedMaps );
				lame = true;
				allMaps.setEnabled( false );
				selectedMaps.setEnabled( false );
			}


			// The model must be a DefaultListModel, since later code casts to it. It is set here,
			// before the ListDataListener is added to it.
			exportList.setModel( new DefaultListModel<>() );

			setModality( DOCUMENT_MODAL );
			setDefaultCloseOperation( DISPOSE_ON_CLOSE );

			JPanel contentPane = new CGenericPanel( null );
			contentPane.setLayout( new BoxLayout( contentPane, BoxLayout.PAGE_AXIS ) );
			contentPane.setBorder( BorderFactory.createEmptyBorder( 12, 18, 14, 18 ) );

			// insert column titles checkbox
			Container pane = new Box( BoxLayout.LINE_AXIS );
			pane.add( Box.createHorizontalStrut( 10 ) );
			pane.add( insertTitles );
			pane.add( Box.createHorizontalGlue() );

			// table chooser
			pane = new Box( BoxLayout.LINE_AXIS );
			JLabel label = new JLabel( GUIResources.getText( "label", "Table:" ) );
			label.setLabelFor( tableChoice );
			pane.add( label );
			pane.add( Box.createHorizontalStrut( 4 ) );
			pane.add( tableChoice );
			pane.add( Box.createHorizontalGlue() );
			contentPane.add( pane );
			contentPane.add( Box.createVerticalStrut( 4 ) );

			// field selectors
			pane = new Container();
			// ThreeColumnLayout reads exactly three children by index: the field list panel, the
			// button column and the export list panel, in that order.
			pane.setLayout( new ThreeColumnLayout() );

			Container pane2 = new CGenericPanel( new BorderLayout( 0, 4 ) );
			label = new JLabel( GUIResources.getText( "label", "Fields:" ) );
			label.setLabelFor( fieldList );
			pane2.add( label, BorderLayout.PAGE_START );
			pane2.add( new JScrollPane( fieldList ), BorderLayout.CENTER );
			pane.add( pane2 );

			// The vertical glue above and below centres the four buttons between the two lists.
			pane2 = new Box( BoxLayout.PAGE_AXIS );
			pane2.add( Box.createVerticalGlue() );
			pane2.add( add );
			pane2.add( Box.createVerticalStrut( 4 ) );
			pane2.add( remove );
			pane2.add( Box.createVerticalStrut( 4 ) );
			pane2.add( addAll );
			pane2.add( Box.createVerticalStrut( 4 ) );
			pane2.add( clear );
			pane2.add( Box.createVerticalGlue() );
			pane.add( pane2 );

			pane2 = new CGenericPanel( new BorderLayout( 0, 4 ) );
			label = new JLabel( GUIResources.getText( "label", "Field Export Order:" ) );
			label.setLabelFor( exportList );
			pane2.add( label, BorderLayout.PAGE_START );
			pane2.add( new JScrollPane( exportList ), BorderLayout.CENTER );
			pane.add( pane2 );

			contentPane.add( pane );
			contentPane.add( Box.createVerticalStrut( 4 ) );

			// description
			JScrollPane scroller = new JScrollPane( description );
			scroller.setOpaque( false );
			scroller.getViewport().setOpaque( false );
			// The preferred height of 64 leaves room for a few lines of description; BoxLayout
			// stretches the width to the dialog.
			scroller.setPreferredSize( new Dimension( 40, 64 ) );
			contentPane.add( scroller );
			contentPane.add( Box.createVerticalStrut( 10 ) );

			// export to
			final boolean showDisabledSelected = false;
			JPanel lowerPane = new CGenericPanel( null );
			final int maxCol = 4;
			TabularLayout tlayout = new TabularLayout( lowerPane, 2, maxCol * 2, 4 );
			int rowIndex = 0;

			// The path is shortened to at most MAX_FILEPATH_LEN characters before it is shown (see
			// shortenFileName).
			String shortenPath = shortenFileName(absoluteFile.getAbsolutePath(), MAX_FILEPATH_LEN);
			String exportTo = GUIResources.getText( "label", "Export to" );
			JLabel filePathLabel = new JLabel( exportTo + ": " + shortenPath );
			filePathLabel.setHorizontalAlignment( JLabel.RIGHT );
			tlayout.setRightMargin( 5 );

			// The radio buttons go into the lower pane only when there is a real choice; otherwise
			// the file path and buttons stand alone.
			if ( ! lame )
			{
				tlayout.addComponent( rowIndex, allMaps );
			}
			// The path label spans the remaining columns of the first row.
			tlayout.addComponentAt( rowIndex, 1, filePathLabel, maxCol - 1 );

			Box buttonPane = new Box( BoxLayout.LINE_AXIS );
			buttonPane.add( Box.createHorizontalGlue() );
			layoutConfirmationButtons( buttonPane, ok, cancel );
			rowIndex++;

			if ( ! lame )
			{
				tlayout.addComponent( rowIndex, selectedMaps, maxCol - 1 );
			}
			tlayout.addComponentAt( rowIndex, maxCol - 1, buttonPane );

			// The first and fourth columns take widths that fit their text.
			tlayout.setColumnWidthFitText( 0, 10 );
			tlayout.setColumnWidthFitText( 3, 0 );

			contentPane.add( lowerPane );

			setContentPane( contentPane );
			// Enter triggers Export once Export is enabled.
			getRootPane().setDefaultButton( ok );

			// Grouping makes All Maps and selected maps mutually exclusive, so itemStateChanged on
			// selectedMaps covers both choices.
			ButtonGroup radioGroup = new ButtonGroup();
			radioGroup.add( allMaps );
			radioGroup.add( selectedMaps );

			// give all four list buttons the wider of the "Remove All" and "Remove" sizes
			Dimension size = clear.getPreferredSize();
			Dimension size2 = remove.getPreferredSize();
			if ( size2.width > size.width )
			{
				size = size2;
			}
			add.setPreferredSize( size );
			add.setMinimumSize( size );
			add.setMaximumSize( size );
			addAll.setPreferredSize( size );
			addAll.setMinimumSize( size );
			addAll.setMaximumSize( size );
			remove.setPreferredSize( size );
			remove.setMinimumSize( size );
			remove.setMaximumSize( size );
			clear.setPreferredSize( size );
			clear.setMinimumSize( size );
			clear.setMaximumSize( size );
			// All list buttons and Export start disabled. checkAddEnabled, tableChanged,
			// contentsChanged and valueChanged enable them once fields exist or are selected.
			add.setEnabled( false );
			addAll.setEnabled( false );
			remove.setEnabled( false );
			clear.setEnabled( false );
			ok.setEnabled( false );

			// drag-and-drop from fieldList to exportList and reordering within exportList
			new ListDnDHandler( fieldList, exportList );

			add.addActionListener( this );
			addAll.addActionListener( this );
			remove.addActionListener( this );
			clear.addActionListener( this );
			cancel.addActionListener( this );
			ok.addActionListener( this );

			selectedMaps.addItemListener( this );
			tableChoice.addItemListener( this );
			// handleKaliResponse replaces the whole combo box model, and that does not always fire
			// an item event, so the "model" property change also triggers tableChanged.
			tableChoice.addPropertyChangeListener( "model", this );
			fieldList.getSelectionModel().addListSelectionListener( this );
			exportList.getSelectionModel().addListSelectionListener( this );
			// Edits to the export list, from buttons or drag-and-drop, arrive here and decide
			// whether Remove All and Export are enabled.
			exportList.getModel().addListDataListener( this );
			// Only the field list gets this listener, for double-click adding.
			fieldList.addMouseListener( this );

			setResizable( false );
			// The size is fixed after packing, and the dialog is centred on its parent.
			pack();
			WindowPositioner.setByParent( this );
			initCancelButton( cancel );

			fieldList.setToolTipText( GUIResources.getText( "tooltip", "Select fields to export" ) );
			exportList.setToolTipText( GUIResources.getText( "tooltip", "Drag to change order, or click to select" ) );
			add.setToolTipText( GUIResources.getText( "tooltip", "Add selected fields" ) );
			addAll.setToolTipText( GUIResources.getText( "tooltip", "Add all fields" ) );
			remove.setToolTipText( GUIResources.getText( "tooltip", "Remove selected fields" ) );
			clear.setToolTipText( GUIResources.getText( "tooltip", "Remove all fields" ) );
			tableChoice.setToolTipText( GUIResources.getText( "tooltip", "Choose a data table to export" ) );
			if ( connection != null )
			{
				String pattern = GUIResources.getText( "tooltip", "Export data from all maps on {0}" );
				allMaps.setToolTipText( MessageFormat.format( pattern, connection.getName() ) );
			}
			else
			{
				allMaps.setToolTipText( GUIResources.getText( "tooltip", "Export data from all maps" ) );
			}

			if ( selectedMapCount > 1 )
			{
				selectedMaps.setToolTipText( GUIResources.getText( "tooltip", "Export data from the selected maps only" ) );
			}
			else
			{
				selectedMaps.setToolTipText( GUIResources.getText( "tooltip", "Export data from this map only" ) );
			}

			// Releases the constructor's count. What remains are the schema count and, for a
			// connected server, the format count.
			semaphore.decrement();

			// Closing the window by its frame runs the same cleanup as Cancel: the stream is
			// closed and the export file deleted. The source check makes sure only this dialog's
			// own window events count.
			Object thisDialog = this;
			addWindowListener( new WindowAdapter()
			{
				@Override
				public void windowClosed( WindowEvent e )
				{

				}

				@Override
				public void windowClosing( WindowEvent e )
				{
					if ( e.getSource() == thisDialog )
					{
						onCancelingDialog();
					}
				}
			});
		}

		/**
		 * Cuts a name at the last stop character before maxLen, or at maxLen when there is none,
		 * and trims the result. Example: "Main office core switches" with maxLen 10 has stop
		 * characters at indexes 4 and 11. Index 4 is kept, index 11 ends the scan, and the result
		 * is "Main". A name whose only early stop character is at index 0 yields an empty string.
		 */
		private static String shortenMapName(String oldMapName, int maxLen, String stopChars)
		{
			// Null, empty and short names come back unchanged.
			if ( oldMapName == null || oldMapName.isEmpty()
					|| oldMapName.length() < maxLen )
			{
				return oldMapName;
			}

			int lastSpaceIndex = -1;

			// The scan stops at the first stop character at or beyond maxLen, so lastSpaceIndex
			// holds the last one before the limit.
			for ( int k = 0; k < oldMapName.length(); ++k )
			{
				if ( stopChars.indexOf( oldMapName.charAt( k ) ) >= 0 )
				{
					if ( k >= maxLen )
					{
						break;
					}
					else
					{
						lastSpaceIndex = k;
					}
				}
			}
			if ( lastSpaceIndex < 0 )
			{
				lastSpaceIndex = maxLen;
			}
			return oldMapName.substring( 0, lastSpaceIndex ).trim();
		}

		/**
		 * Shortens a path in stages. First the extension after the last '.' and the directory
		 * before the last separator are split off, and a path that already fits is returned whole.
		 * A directory that is too long loses up to three middle parts. A trailing separator is
		 * ensured. Finally, if the result is still too long, the file name itself is cut with
		 * shortenMapName, keeping at least 16 characters.
		 */
		private static String shortenFileName(String oldFileName, int maxLen) {
			if ( oldFileName == null || oldFileName.isEmpty()
					|| oldFileName.length() < maxLen )
			{
				return oldFileName;
			}

			String ext = "";
			String realFileName = oldFileName;
			int dotIndex = realFileName.lastIndexOf( '.' );
			if ( dotIndex >= 0 )
			{
				ext = realFileName.substring( dotIndex );
				realFileName = realFileName.substring( 0, dotIndex );
			}
			int lastIndex = realFileName.lastIndexOf( File.separatorChar );
			String dirpath = "";
			if ( lastIndex >= 0 )
			{
				dirpath = realFileName.substring( 0, lastIndex );
				realFileName = realFileName.substring( lastIndex + 1 );
			}
			// The separator between directory and name is not counted in this check.
			if ( dirpath.length() + realFileName.length() + ext.length() <= maxLen )
			{
				return oldFileName;
			}
			int totalLen = dirpath.length();
			// localMax is the room left for the directory once the full name and extension are
			// kept.
			int localMax = maxLen - realFileName.length() - ext.length();
			if ( totalLen > localMax )
			{
				// The separator is escaped because split takes a regular expression and the
				// separator may be a backslash. A leading separator gives an empty first part.
				String subs[] = dirpath.split( "\\" + File.separatorChar );
				// The directory always keeps at least 16 characters, even if the name alone nearly
				// fills maxLen.
				if ( localMax < 16 )
				{
					localMax = 16;
				}
				// paths with fewer than three parts are left as they are
				if ( subs != null && subs.length >= 3 )
				{
					int startRemove;
					int endRemove;

					// The middle part is always dropped. Example with 7 parts: index 3 goes first;
					// if still too long, index 2 goes, allowed because halfIndex 3 is greater than
					// 2; and then index 4. At most three parts are removed.
					int halfIndex = subs.length / 2;
					startRemove = endRemove = halfIndex;
					if ( subs[ halfIndex ] != null
							&& subs[ halfIndex ].length() > 0 )
					{
						totalLen -= subs[ halfIndex ].length();
					}
					if ( halfIndex > 2 && totalLen > localMax )
					{
						--startRemove;
						if ( subs[ startRemove ] != null
								&& subs[ startRemove ].length() > 0 )
						{
							totalLen -= subs[ startRemove ].length();
						}
					}
					if ( halfIndex + 1 < subs.length && totalLen > localMax )
					{
						++endRemove;
						if ( subs[ endRemove ] != null
								&& subs[ endRemove ].length() > 0 )
						{
							totalLen -= subs[ endRemove ].length();
						}
					}
					// The directory is rebuilt from parts 0 to startRemove-1, then the removed
					// range, then the parts after endRemove. Within the removed range, parts
					// longer than three characters become "..." and shorter parts are kept.
					int k = 1;
					// Assume dirPath begins with '/'
					dirpath = subs[ 0 ];
					for ( ; k < startRemove; ++k )
					{
						dirpath = dirpath + File.separatorChar + subs[ k ];
					}
					for ( ; k <= endRemove; ++k )
					{
						if ( subs[ k ] != null && subs[ k ].length() > 0 )
						{
							if ( subs[ k ].length() > 3 )
								dirpath = dirpath + File.separatorChar + "...";
							else
								dirpath = dirpath + File.separatorChar + subs[ k ];
						}
					}
					for ( k = endRemove + 1; k < subs.length; ++k )
					{
						dirpath = dirpath + File.separatorChar + subs[ k ];
					}
				}
			}
			// Add dirpath's last File.separatorChar if necessary.
			if ( ! dirpath.endsWith( File.separatorChar + "" ) )
			{
				dirpath = dirpath + File.separatorChar;
			}

			// If still too long, shorten the file name itself
			if ( dirpath.length() + realFileName.length() + ext.length() > maxLen )
			{
				int remainLen = maxLen - dirpath.length() - ext.length();
				if ( remainLen < 16 )
				{
					remainLen = 16;
				}
				realFileName = shortenMapName( realFileName, remainLen, MAPNAME_STOP_CHARS );
			}

			return dirpath + realFileName + ext;
		}

		/**
		 * The export uses the map IDs as strings, and the file's own name is used as the request
		 * name.
		 */
		private void doExport( File output, OutputStream outputStream,
				       Object[] fieldsToExport, IMConnection connection )
		{
			// With no maps collection the ID list is empty; accumulateIds then falls back to
			// graphID alone.
			Collection<String> mapIds = maps != null ? maps.stream().map( (e) -> String.valueOf( e.getId() ) ).collect( Collectors.toList() ) : new ArrayList<>();
			ExportDataAction.export( output.getName(), output, outputStream,
						 getQuery( fieldsToExport, type, mapIds ),
						 connection );
		}

		/**
		 * Called on Cancel and when the window is closing: closes the output
		 * stream, deletes the export file and closes the dialog.
		 */
		void onCancelingDialog() {
			// The stream is closed before the delete, so platforms that refuse to delete an open
			// file can remove it. Failures of either step are ignored, and the dialog closes
			// regardless.
			if ( outputStream != null )
			{
				try
				{
					outputStream.close();
				}
				catch ( IOException e )
				{
				}
			}

			if ( absoluteFile != null )
			{
				try
				{
					absoluteFile.delete();
				}
				catch ( SecurityException e )
				{
				}
			}

			setVisible( false );
			dispose();
		}

		/**
		 * Dispatches the six buttons. Add, Remove, Add All and Remove All edit the export list,
		 * and the ListDataListener then updates Remove All and Export. Export validates, sends the
		 * query and closes the dialog. Cancel runs the shared cleanup.
		 */
		@Override
		public final void actionPerformed( ActionEvent evt )
		{
			Object source = evt.getSource();
			if ( source == add )
			{
				addToExportList( fieldList.getSelectedValues() );
			}
			else if ( source == remove )
			{
				// Each selected value is removed from the model, and each removal fires
				// intervalRemoved.
				List<Object> selectedValues = exportList.getSelectedValuesList();
				if ( ! selectedValues.isEmpty() )
				{
					DefaultListModel model = (DefaultListModel) exportList.getModel();
					selectedValues.forEach( (v) -> model.removeElement( v ) );
				}
				// Removed fields may be addable again, so Add and Add All are rechecked.
				checkAddEnabled();
			}
			else if ( source == addAll )
			{
				// addToExportList skips fields already present, so Add All only appends the
				// missing ones, in field-list order.
				addToExportList( ( (DefaultListModel) fieldList.getModel() ).toArray() );
			}
			else if ( source == clear )
			{
				( (DefaultListModel) exportList.getModel() ).clear();
				checkAddEnabled();
			}
			else if ( source == ok )
			{
				// An empty export list or a missing format gives error feedback and keeps the
				// dialog open.
				Object[] fieldsToExport = ( (DefaultListModel) exportList.getModel() ).toArray();
				if ( fieldsToExport == null || fieldsToExport.length == 0 )
				{
					CDebug.provideErrorFeedback( exportList );
					return;
				}
				else if ( formatChoice.getSelectedItem() == null )
				{
					CDebug.provideErrorFeedback( formatChoice );
					return;
				}

				// With a stream and file supplied by the caller, the export goes straight there
				// without a save dialog.
				if ( outputStream != null &&
				     absoluteFile != null )
				{
					doExport( absoluteFile, outputStream, fieldsToExport, connection );
				}
				else
				{
					IMJFileDialog chooser = WindowManager.getFileDialog( this );
					String title = GUIResources.getText( "title", "Export" );
					String name = mapName != null ? mapName : UNTITLED;
					chooser.setTitle( title );
					chooser.setMode( FileDialog.SAVE );
					// The default file name is the map name, or the untitled title, plus the
					// chosen format's value, for example "Core.xml" when XML is selected.
					chooser.setFile( name + "." + getFormat() );

					// A null or empty tuple, or one without a File, means no file was chosen. The
					// method returns and the dialog stays open. A missing second element leaves
					// the stream null.
					Object[] tuple = Base64Util.getWritableFile( chooser );
					if ( tuple != null && tuple.length > 0 && tuple[ 0 ] != null )
					{
						File f = (File) tuple[ 0 ];
						OutputStream s = (tuple.length > 1) ? (OutputStream) tuple[ 1 ] : null;
						doExport( f, s, fieldsToExport, connection );
					}
					else
					{
						return;
					}
				}
				// The dialog closes as soon as the request is sent; ExportListener handles the
				// reply after it is gone.
				setVisible( false );
				dispose();
			}
			else if ( source == cancel )
			{
				onCancelingDialog();
			}
		}

		/**
		 * Remove All and Export are enabled exactly when the export list has at least one field.
		 * If Remove All had the focus and becomes disabled, the focus moves to Export.
		 */
		@Override
		public void contentsChanged( ListDataEvent e )
		{
			boolean focused = clear.hasFocus();
			boolean hasExportFields = exportList.getModel().getSize() > 0;
			clear.setEnabled( hasExportFields );
			ok.setEnabled( hasExportFields );
			if ( focused && ! clear.isEnabled() )
				ok.requestFocus();
		}

		/**
		 * Display this dialog when it is ready.
		 */
		private void display()
		{
			// On the first call the semaphore is usually still held, so the dialog is shown at
			// once with its loading text. The DialogDisplayer calls display again once the replies
			// are in, and that second call fills the tables or shows the error.
			if ( semaphore.isClear() )
			{
				displayImpl();
			}
			else
			{
				Runnable displayer = new DialogDisplayer( this, semaphore );
				displayer.run();
				pack();
				setVisible( true );
			}
		}

		/**
		 * An explicit ExportType wins over the chosen format, and the chosen format wins over
		 * TYPES[0]. Example: a null type with "XML" chosen gives "xml"; with nothing chosen it
		 * gives "tab".
		 */
		private Object getFormat( ExportType type )
		{
			LocalizableString l = (LocalizableString) formatChoice.getSelectedItem();
			Object result;
			if ( type != null )
			{
				result = type.getExtension();
			}
			else if ( l != null )
			{
				result = l.getValue();
			}
			else
			{
				result = TYPES[0].getValue();
			}
			return result;
		}

		private Object getFormat()
		{
			return getFormat( null );
		}

		/**
		 * The three table IDs are compared case-insensitively. tableID must not be null, since
		 * toString is called on it.
		 */
		private boolean isMapSpecificTable(Object tableID)
		{
			return (tableID.toString().equalsIgnoreCase("devices")
					|| tableID.toString().equalsIgnoreCase("vertices")
					|| tableID.toString().equalsIgnoreCase("interfaces") );
		}

		/**
		 * Receives the schema, or an error, from SchemaListenerWrapper. On OK, the value is a list
		 * of Object[] rows, one per field, with the table ID at index 0. The rows are grouped into
		 * tableFields and the table combo box, filtered by context. Any problem sets reason, and
		 * displayImpl then shows an ErrorDisplayer instead of the table setup.
		 */
		@Override
		public final void handleKaliResponse( KaliResponse evt )
		{
			try
			{
				int error = evt.getResponseCode();
				Object value = evt.getValue();
				String status = GUIResources.getText( "errors", "Unable to export." );
				String reason = null;
				String title = GUIResources.getText( "errors", "Export Error" );

				switch ( error )
				{
					case KaliResponse.NOT_FOUND:
					case KaliResponse.UNIMPLEMENTED:
						// Only replies mentioning "Chart ID" get the server-update message. Other
						// NOT_FOUND or UNIMPLEMENTED replies leave reason null, so the table setup
						// goes ahead.
						if ( value != null && value.toString().indexOf( "Chart ID", 0 ) >= 0 )
						{
							String line1 = GUIResources.getText( "errors", "This feature is not implemented in this version of the InterMapper server software." );
							String line2 = GUIResources.getText( "errors", "A server update may be required to access this functionality." );
							reason = line1 + "\n" + line2;
						}
						break;

					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.SERVER_ERROR:
						if ( value != null )
						{
							reason = value.toString();
						}
						break;

					case KaliResponse.OK:
					{
						// The value is whatever ExportParser produced, passed on directly or from
						// the cache.
						List<?> rows = (List) value;
						if ( rows != null )
						{
							// Clearing first means a repeated schema delivery replaces the field
							// lists instead of adding to them.
							tableFields.clear();

							// A map counts as selected when an ID and name were given, or when
							// selectedOnly is checked and maps is not empty.
							boolean mapIsSelected = ( graphID != null ) && ( mapName != null );
							if ( ! mapIsSelected && selectedOnly.isSelected() && maps != null && maps.size() > 0 )
							{
								mapIsSelected = true;
							}

							// Tables keep the order in which their first field arrived, and the
							// contains check stops each table from appearing once per field.
							List<Object> tables = new ArrayList<>( rows.size() );
							Iterator<?> itr = rows.iterator();
							while ( itr.hasNext() )
							{
								Object[] values = (Object[]) itr.next();
								Object tableID = values[ 0 ];

								// The three branches decide which tables are offered. The server
								// device list gets only "devices". With a map selected, only
								// devices, vertices and interfaces are offered. Without a map,
								// "devices" and every table that is not map-specific are offered.
								// Rows matching no branch are dropped.
								if ( deviceListPane instanceof ServerDeviceListPane )
								{
									// The server device list offers only the devices table.
									if ( tableID.toString().equalsIgnoreCase( "devices" ) )
									{
										if (!tables.contains( tableID ))
										{
											tables.add( tableID );
										}

										List<Field> fields = tableFields.get( tableID );
										if ( fields == null )
										{
											fields = new LinkedList<>();
											tableFields.put( tableID, fields );
										}
										fields.add( new Field( values ) );
									}
									continue;
								}
								else if (mapIsSelected && isMapSpecificTable(tableID))
								{
									// With a map selected, offer only the map-specific tables.
									if ( ! tables.contains( tableID ) )
									{
										tables.add( tableID );
									}

									List<Field> fields = tableFields.get( tableID );
									if ( fields == null )
									{
										fields = new LinkedList<>();
										tableFields.put( tableID, fields );
									}
									fields.add( new Field( values ) );
									continue;
								}
								else if ( ! mapIsSelected && ( tableID.toString().equalsIgnoreCase("devices") || ! isMapSpecificTable( tableID ) ) )
								{
									// Without a map, offer devices and the tables that are not map-specific.
									if ( ! tables.contains( tableID ) )
									{
										tables.add( tableID );
									}

									List<Field> fields = tableFields.get( tableID );
									if ( fields == null )
									{
										fields = new LinkedList<>();
										tableFields.put( tableID, fields );
									}
									fields.add( new Field( values ) );
									continue;
								}
							}

							// With no tables, a placeholder item fills the combo box so it is
							// never empty, it is disabled, and the reason triggers an error
							// dialog.
							boolean hasTables = ! tables.isEmpty();
							if ( ! hasTables )
							{
								tables.add( GUIResources.getText( "errors", "No tables found." ) );
								reason = GUIResources.getText("errors", "No tables found to export.");
							}

							// Replacing the model fires the "model" property change, which calls
							// tableChanged and selects the first entry.
							tableChoice.setModel( new GenericComboBoxModel( tables ) );
							tableChoice.setEnabled( hasTables );

							// Italic text marks the placeholder entry, and plain text restores the
							// normal look when real tables arrive.
							Font f = tableChoice.getFont();
							if ( hasTables )
							{
								if ( f.getStyle() != Font.PLAIN )
								{
									f = f.deriveFont( Font.PLAIN );
								}
							}
							else
							{
								if ( ( f.getStyle() & Font.ITALIC ) == 0 )
								{
									f = f.deriveFont( Font.ITALIC );
								}
							}
							tableChoice.setFont( f );
						}
						else
						{
							// An OK reply without rows is reported as an unexpected schema
							// response.
							status = GUIResources.getText( "errors", "Unable to get export schema." );
							reason = GUIResources.getText( "errors", "Received an unexpected response." );
						}
					}
					break;

					default:
						KaliDebug.handleError(evt);
				}

				if ( reason != null )
				{
					// shown by displayImpl() in place of the table setup
					displayer = new ErrorDisplayer( status, reason, title );
				}
			}
			finally
			{
				// Released in finally, so the dialog still gets past its loading state even if
				// processing throws.
				semaphore.decrement();
			}
		}

		@Override
		public void intervalAdded( ListDataEvent e )
		{
			contentsChanged( e );
		}

		@Override
		public void intervalRemoved( ListDataEvent e )
		{
			contentsChanged( e );
		}

		/**
		 * Table changes refresh the field list only on SELECTED, so each change triggers one
		 * refresh rather than a second one for the deselection. The selectedMaps branch also
		 * covers choosing All Maps, since the two buttons share a group.
		 */
		@Override
		public void itemStateChanged( ItemEvent evt )
		{
			if ( evt.getSource() == tableChoice )
			{
				if ( evt.getStateChange() == ItemEvent.SELECTED )
				{
					tableChanged();
				}
			}
			else if ( evt.getSource() == selectedMaps )
			{
				// Whether selectedOnly can be used depends on the map choice, so it is rechecked
				// before the maps collection changes.
				checkSelectedOnly( tableChoice.getSelectedItem() );
				if ( evt.getStateChange() == ItemEvent.SELECTED )
				{
					setTitle( selectedMapsTitle );
					if ( oldSelectedMaps != null )
					{
						maps = oldSelectedMaps;
					}
				}
				else
				{
					setTitle( TITLE_EXPORT_FORMAPS_ALL );
					// The original selection is copied only once, so switching back and forth
					// always restores what the caller passed.
					if ( oldSelectedMaps == null )
					{
						oldSelectedMaps = new ArrayList<>();
						if ( maps != null )
						{
							for ( Chooser.MapStateRecord rec : maps )
							{
								oldSelectedMaps.add( rec );
							}
						}
					}
					if ( fullListOfMaps == null )
					{
						fullListOfMaps = Chooser.getFullStateModelData( connection );
					}
					maps = fullListOfMaps;
				}
			}
		}

		@Override
		public void mouseClicked( MouseEvent e )
		{
			if ( e.getClickCount() == 2 )
			{
				Object source = e.getSource();
				// add the item when double clicked on it in fieldList
				if ( source == fieldList )
				{
					// doClick goes through actionPerformed, so a double click follows the same
					// rules as pressing Add.
					add.doClick();
				}
				else if ( source == exportList )
				{
				}
			}
		}

		@Override
		public void mouseEntered( MouseEvent e )
		{
		}

		@Override
		public void mouseExited( MouseEvent e )
		{
		}

		@Override
		public void mousePressed( MouseEvent e )
		{
		}

		@Override
		public void mouseReleased( MouseEvent e )
		{
		}

		/**
		 * After a new model is installed, tableChanged runs at once. If nothing is selected,
		 * selecting index 0 fires an item event that runs it again with a table in place.
		 * handleKaliResponse never installs an empty model, so index 0 exists.
		 */
		@Override
		public void propertyChange( PropertyChangeEvent evt )
		{
			if ( evt.getSource() == tableChoice &&
			     "model".equals( evt.getPropertyName() ) )
			{
				tableChanged();
				if ( tableChoice.getSelectedItem() == null )
				{
					tableChoice.setSelectedIndex( 0 );
				}
			}
		}

		/**
		 * The default displayer used by displayImpl: it fills the field list for the chosen table
		 * on the event dispatch thread.
		 */
		@Override
		public void run()
		{
			tableChanged();
		}

		/**
		 * Only a list that has the focus updates the description and clears the other list's
		 * selection, so selection changes made in code do not clear anything. Field-list
		 * selections then recheck Add, and export-list selections decide Remove.
		 */
		@Override
		public void valueChanged( ListSelectionEvent e )
		{
			Object source = e.getSource();
			if ( source == fieldList.getSelectionModel() )
			{
				if ( fieldList.hasFocus() )
				{
					setDescription( fieldList.getSelectedValues() );
					exportList.clearSelection();
				}
				checkAddEnabled();
			}
			else if ( source == exportList.getSelectionModel() )
			{
				boolean enabled;
				try
				{
					Object[] fields = exportList.getSelectedValues();
					enabled = fields != null && fields.length > 0;
					if ( exportList.hasFocus() )
					{
						setDescription( fields );
						fieldList.clearSelection();
					}
				}
				catch ( ArrayIndexOutOfBoundsException aioobe )
				{
					// If reading the selection throws ArrayIndexOutOfBoundsException, Remove is
					// left enabled.
					enabled = true;
				}
				boolean focused = remove.hasFocus();
				remove.setEnabled( enabled );
				if ( focused && ! enabled ) ok.requestFocus();
			}
		}

		/**
		 * Appends fields in the order given. Field does not override equals, so the duplicate
		 * check compares identity, and that works because both lists hold the same Field objects
		 * from tableFields.
		 */
		private void addToExportList( Object[] values )
		{
			if ( values != null && values.length > 0 )
			{
				DefaultListModel model = getExportModel();
				for ( Object f : values )
				{
					if ( ! model.contains( f ) )
					{
						model.addElement( f );
					}
				}
				checkAddEnabled();
			}
		}

		private DefaultListModel getExportModel()
		{
			return (DefaultListModel) exportList.getModel();
		}

		protected void checkAddEnabled()
		{
			// Enable "Add" iff at least one of the fields selected in
			// fieldList is not present in exportList;
			// after "Add" is pressed and "Export" is focused, disable
			// it again unless another field is added or selected
			DefaultListModel exportModel = getExportModel();
			Object[] fields = fieldList.getSelectedValues();
			boolean addEnabled;
			if ( fields != null && fields.length > 0 )
			{
				addEnabled = false;
				Field f;
				int i = 0;
				while ( ! addEnabled && i < fields.length )
				{
					f = (Field) fields[ i ];
					addEnabled = ! exportModel.contains( f );
					i++;
				}
			}
			else
			{
				addEnabled = false;
			}

			DefaultListModel fieldModel = (DefaultListModel) fieldList.getModel();
			// Different sizes mean some field is missing from the export list. Equal sizes still
			// need the element check, because the export list is compared by membership. Example:
			// five fields with all five already exported disables Add All.
			boolean addAllEnabled = fieldModel.getSize() != exportModel.getSize();
			if ( ! addAllEnabled )
			{
				Field f;
				Enumeration<?> elements = fieldModel.elements();
				while ( ! addAllEnabled && elements.hasMoreElements() )
				{
					f = (Field) elements.nextElement();
					addAllEnabled = ! exportModel.contains( f );
				}
			}

			// The focus is checked before the buttons are disabled, so a button that loses its
			// enabled state hands the focus to Export.
			boolean transferFocus =
					( add.hasFocus() && ! addEnabled ) ||
							( addAll.hasFocus() && ! addAllEnabled );

			add.setEnabled( addEnabled );
			addAll.setEnabled( addAllEnabled );

			if ( transferFocus )
				ok.requestFocus();
		}

		/**
		 * selectedOnly can be used only when selected maps is on, the table is "devices" or
		 * "vertices", and the pane has a matching selection. For "vertices" on a document panel,
		 * any selected vertex counts. In other cases, a device list entry counts only if it has a
		 * vertex ID. Without such a selection the box is cleared and disabled.
		 */
		protected void checkSelectedOnly( Object table )
		{
			boolean hasSelectedItems = false;
			if ( deviceListPane != null )
			{
				String tableID;

				if ( selectedMaps.isEnabled() && selectedMaps.isSelected() && table != null )
				{
					tableID = table.toString();

					boolean devices = "devices".equalsIgnoreCase( tableID );
					if ( devices || "vertices".equalsIgnoreCase( tableID ) )
					{
						if ( ! devices && deviceListPane instanceof CIMDocPanel )
						{
							Iterator<Vertex2D> itr = ( (CIMDocPanel) deviceListPane ).getSelectedVertices();
							while ( itr.hasNext() && ! hasSelectedItems )
							{
								hasSelectedItems = itr.next() != null;
							}
						}
						else
						{
							Iterator<DeviceListEntry> itr = deviceListPane.getSelectedDevices();

							while ( itr.hasNext() && ! hasSelectedItems )
							{
								DeviceListEntry device = itr.next();
								if ( device != null )
								{
									hasSelectedItems = device.getVertexID() != null;
								}
							}
						}
					}
				}
			}

			if ( ! hasSelectedItems )
			{
				selectedOnly.setSelected(false);
			}
			selectedOnly.setEnabled( hasSelectedItems );
		}

		/**
		 * A description is shown only when exactly one non-null field is selected; the loop stops
		 * as soon as a second one is counted, and two or more leave the text empty.
		 */
		protected void setDescription( Object[] fields )
		{
			String text = "";
			if ( fields != null && fields.length > 0 )
			{
				int numFields = 0;
				for ( int i = 0; i < fields.length && numFields <= 1; i++ )
				{
					Field f = (Field) fields[ i ];
					if ( f != null )
					{
						numFields++;
						text = f.description;
					}
				}
				if ( numFields > 1 )
					text = "";
			}
			description.setText( text );
		}

		/**
		 * Rebuilds the field list from tableFields for the chosen table and empties the export
		 * list, because fields of another table cannot be exported with it. A null selection
		 * changes nothing.
		 */
		protected void tableChanged()
		{
			Object table = tableChoice.getSelectedItem();
			if ( table != null )
			{
				DefaultListModel model = new DefaultListModel<>();
				List<Field> fields = tableFields.get( table );
				boolean hasMapContext = false;
				if ( fields != null )
				{
					for ( Field field : fields )
					{
						model.addElement( field );
						hasMapContext |= "MapId".equalsIgnoreCase( field.toString() );
					}
				}
				hasMapContext &= graphID != null;

				String desc;
				if ( description.isShowing() )
				{
					desc = "";
				}
				else
				{
					// While the pane is hidden, blank lines keep its height for pack; once it
					// shows, an empty text is enough.
					desc = "\n\n\n ";
				}
				description.setText( desc );

				fieldList.setModel( model );

				// Enable "Add All" iff the table has fields; if it was focused
				// and becomes disabled, move the focus to "Export"
				boolean focused = addAll.hasFocus();
				addAll.setEnabled( model.getSize() > 0 );
				if ( focused && ! addAll.isEnabled() )
					ok.requestFocus();

				getExportModel().clear();
			}
		}

		/**
		 * Runs the ErrorDisplayer set by handleKaliResponse, or else this dialog's run(), always
		 * on the event dispatch thread. From another thread it waits with invokeAndWait, and
		 * failures are only logged.
		 */
		private void displayImpl()
		{
			if ( displayer == null )
			{
				displayer = this;
			}

			if ( ! SwingUtilities.isEventDispatchThread() )
			{
				try
				{
					SwingUtilities.invokeAndWait( displayer );
				}
				catch ( Throwable t )
				{
					CDebug.error( "ExportDataAction", "Unable to display " + displayer, t );
				}
			}
			else
			{
				displayer.run();
			}
		}

		/**
		 * Appends " match=MapId" followed by one map ID per line, for example "
		 * match=MapId\n12\n15" for maps "12" and "15". The graph ID alone is used when maps is
		 * empty, and nothing is appended when both are empty. A graph ID missing from a non-empty
		 * maps throws IllegalStateException.
		 */
		private static void accumulateIds( StringBuilder b, Object graph, Collection<String> maps )
		{
			if ( graph != null || ! maps.isEmpty() )
			{
				if ( maps.isEmpty() )
				{
					b.append( " match=MapId" ).append( "\n" ).append( graph );
				}
				else
				{
					if ( graph != null && ! maps.contains( graph.toString() ) )
					{
						throw new IllegalStateException( "Graph \"" + graph + "\" missing from \"maps\"" );
					}
					b.append( " match=MapId" );
					maps.forEach( (id) -> b.append( "\n" ).append( id ) );
				}
			}
		}

		/**
		 * Without a graph ID, one map in maps counts as a single map. With one, maps must hold
		 * exactly that map's ID.
		 */
		private boolean isSingleMap()
		{
			if ( graphID == null )
			{
				return maps != null && maps.size() == 1;
			}
			if ( maps == null )
			{
				return false;
			}
			return maps.size() == 1 && graphID.equals( maps.iterator().next().getId() );
		}

		/**
		 * Returns the graph ID when it is set, otherwise the one ID in maps; returns null when
		 * isSingleMap is false.
		 */
		private Object getSingleMapId()
		{
			if ( ! isSingleMap() )
			{
				return null;
			}
			if ( graphID != null )
			{
				return graphID;
			}
			return maps.iterator().next().getId();
		}


		/**
		 * Builds the query header, then picks one way to restrict it: device selection, map
		 * selection or none. Example: tab format, table devices and fields Name and Address give
		 * "#export format=tab table=devices fields=Name,Address," including the trailing comma.
		 * With two selected vertices, " match=VertexId,MapId" is inserted after the header and
		 * lines such as "\n7,12" follow, each vertex ID with its map ID.
		 */
		private String getQuery( Object[] values, ExportType type, Collection<String> maps )
		{
			StringBuilder str = new StringBuilder();
			str.append( "#export " );

			str.append( "format=" ).append( getFormat( type ) );
			str.append( " table=" ).append( tableChoice.getSelectedItem() );
			str.append( " fields=" );
			for ( Object value : values )
			{
				str.append( value ).append( ',' );
			}

			boolean singleMap = isSingleMap();
			boolean useDeviceSelection = selectedOnly.isSelected();
			boolean useMapSelection = selectedMaps.isEnabled() && selectedMaps.isSelected();

			// With selectedOnly unchecked, the server device list with a non-empty maps collection
			// always restricts by map.
			if ( ! useDeviceSelection && ! useDeviceSelection ) {
				if ( deviceListPane != null && deviceListPane instanceof ServerDeviceListPane )
				{
					if ( maps != null && maps.size() > 0 )
					{
						useMapSelection = true;
					}
				}
			}

			// Without any device pane, a non-empty maps collection also means a map restriction.
			if ( ! useMapSelection && deviceListPane == null )
			{
				if ( maps != null && maps.size() > 0 )
				{
					useMapSelection = true;
				}
			}

			// The device branch runs for a single map with map selection, or whenever
			// selectedOnlyIfNoSpecified is set. If it finds no selection, it falls back to the map
			// restriction.
			if ( ( singleMap && useMapSelection ) || selectedOnlyIfNoSpecified )
			{
				if ( ( deviceListPane != null && useDeviceSelection ) || selectedOnlyIfNoSpecified )
				{
					// g is the map ID written beside every device. When it is null, each device's
					// own map is used instead.
					Object g = singleMap ? getSingleMapId() : graphID;
					// The header length is kept so the match clause can be inserted before the
					// rows, and only when at least one row was appended.
					int offset = str.length();
					String matched = " match=VertexId,MapId";
					boolean foundSelection = false;
					Iterator<?> itr;
					if ( deviceListPane != null && deviceListPane instanceof CIMDocPanel )
					{
						CIMDocPanel panel = (CIMDocPanel) deviceListPane;
						Object lg;
						itr = panel.getSelectedVertices();
						while ( itr.hasNext() )
						{
							Vertex2D v = (Vertex2D) itr.next();
							if ( v != null )
							{
								foundSelection = true;
								lg = g != null ? g : v.getIMID();
								str.append( '\n' ).append( v.getID() ).append( ',' ).append( lg );
							}
						}
					}
					else if ( deviceListPane != null )
					{
						DeviceListEntry deviceEntry;
						itr = deviceListPane.getSelectedDevices();
						while ( itr.hasNext() )
						{
							deviceEntry = (DeviceListEntry) itr.next();
							if ( deviceEntry != null )
							{
								// Entries without a vertex ID are skipped and do not count as a
								// selection.
								Object id = deviceEntry.getVertexID();
								if ( id != null )
								{
									foundSelection = true;
									Object lg = g != null ? g : deviceEntry.getMap();
									str.append( '\n' ).append( id ).append( ',' ).append( lg );
								}
							}
						}
					}
					if ( foundSelection )
					{
						str.insert( offset, matched );
					}
					else if ( useMapSelection )
					{
						accumulateIds( str, graphID, maps );
					}
				}
				else if ( useMapSelection )
				{
					accumulateIds( str, graphID, maps );
				}
			}
			else if ( useMapSelection )
			{
				accumulateIds( str, graphID, maps );
			}

			return str.toString();
		}
	}

	/**
	 * Handles the server's reply to a data export. It closes the stream first, renames the file
	 * the server saved to the requested name when they differ, and on error replies shows a
	 * message and deletes the file only if it is empty.
	 */
	private static final class ExportListener implements KaliEventResponder
	{
		private final File dataFile;

		private final OutputStream outputStream;

		private ExportListener( File file, OutputStream stream )
		{
			dataFile = file;
			outputStream = stream;
		}

		/**
		 * Returns true when both files are the same. Otherwise it renames, and if that fails while
		 * the target exists, it deletes the target and renames once more. Exceptions count as
		 * failure.
		 */
		private static boolean retryRename(File from, File to) {
			boolean result = from.equals(to);
			if ( ! result )
			{
				try
				{
					result = from.renameTo( to );
				}
				catch ( Exception e )
				{
				}
			}

			// If the target exists, delete it and try once more
			if ( ! result && to.exists() )
			{
				try
				{
					if ( to.delete() )
					{
						result = from.renameTo( to );
					}

				}
				catch ( Exception e )
				{
				}
			}
			return result;
		}

		/**
		 * Moves the saved file onto dataFile and returns true when that works. On failure, or on a
		 * SecurityException, it shows an error naming where the data actually is and returns
		 * false.
		 */
		private boolean rename( File from )
		{
			String reason;

			try
			{
				if ( retryRename( from, dataFile ) )
				{
					try
					{
						// After a successful rename, CUtils.DosFileAttribute.unhide is applied to
						// the target; an IOException from it is ignored.
						CUtils.DosFileAttribute.unhide( dataFile.toPath() );
					}
					catch ( IOException e )
					{
					}
					reason = null;
				}
				else
				{
					String pattern = GUIResources.getText( "errors", "The file was saved as {0}." );
					reason = MessageDisplayer.getReasonWithArguments( pattern, from );
				}
			}
			catch ( SecurityException securityError )
			{
				String pattern = GUIResources.getText( "errors", "The file was instead saved as {0}." );
				reason = securityError.getLocalizedMessage() + "\n" + MessageDisplayer.getReasonWithArguments( pattern, from );
			}

			if ( reason != null )
			{
				String title = GUIResources.getText( "title", "Export Error" );
				String statusPattern = GUIResources.getText( "errors", "Unable to export map data to {0}." );
				String status = MessageDisplayer.getStatusWithArguments( statusPattern, dataFile );
				OptionDialogFactory.showMessageDialogLater( status, reason, title, JOptionPane.ERROR_MESSAGE );
				return false;
			}
			return true;
		}

		@Override
		public final void handleKaliResponse( KaliResponse evt )
		{
			// The stream is closed before anything else, so the file is complete before it is
			// renamed or checked for length.
			if ( outputStream != null )
			{
				try
				{
					outputStream.close();
				}
				catch ( IOException ioerr )
				{
					CDebug.warn( "ExportDataAction", "Could not close outputStream for exported file: " + dataFile + "\n" + ioerr );
				}
			}

			int error = evt.getResponseCode();
			Object value = evt.getValue();
			String status = GUIResources.getText( "errors", "Unable to export." );

			String title = GUIResources.getText( "errors", "Export Error" );
			String reason = null;

			switch ( error )
			{
				case KaliResponse.OK:
					// Only a File value that differs from the requested one needs a rename.
					if ( value instanceof File )
					{
						File savedFile = (File) value;
						if (!dataFile.equals(savedFile))
						{
							rename(savedFile);
						}
					}
					break;

				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNIMPLEMENTED:
					if ( value != null )
					{
						String query = value.toString();
						if ( query.contains( "Chart ID" ) )
						{
							String line1 = GUIResources.getText( "errors",
									"This feature is not implemented in this version of the InterMapper server software." );
							String line2 = GUIResources.getText( "errors",
									"A server update may be required to access this functionality." );
							reason = line1 + "\n" + line2;
						}
					}
					// fall through
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.BAD_PARAMETER:
				case KaliResponse.SERVER_ERROR:
					// NOT_FOUND and UNIMPLEMENTED fall through to here. Their "Chart ID" message
					// takes priority; otherwise the reply value becomes the reason.
					if ( reason == null && value != null )
					{
						reason = value.toString();
					}

					OptionDialogFactory.showMessageDialogLater( status, reason, title, JOptionPane.ERROR_MESSAGE );
					// Only an empty file is deleted, so a partly written export stays on disk; a
					// failed delete is only logged.
					if ( dataFile.exists() && dataFile.length() == 0 )
					{
						boolean deletedFile = false;
						try
						{
							deletedFile = dataFile.delete();
						}
						catch ( Throwable t )
						{
							CDebug.warn( "ExportDataAction", "Ignoring "+t );
						}
						finally
						{
							if ( ! deletedFile )
							{
								CDebug.warn( "ExportDataAction", "Could not delete failed file: "+dataFile );
							}
						}
					}
					break;

				default:
					KaliDebug.handleError(evt);
			}
		}
	}

	/**
	 * One field of a schema row: the ID comes from index 1 and the description from index 5, and a
	 * missing index or a null value gives "". toString returns the ID, which the lists show and
	 * getQuery writes into fields=. With no equals override, fields compare by identity.
	 */
	private static final class Field
	{
		private static Object getValue( Object[] values, int index )
		{
			// Guards against a null row, an index outside the row and a null cell, so Field never
			// holds null.
			return values != null && 0 <= index && index < values.length && values[ index ] != null ? values[ index ] : "";
		}

		/** the Kali ID for the field */
		private final Object ID;

		/** description of the field */
		private final String description;

		private Field( Object[] values )
		{
			ID = getValue( values, 1 );
			description = getValue( values, 5 ).toString();
		}

		@Override
		public final String toString()
		{
			return ID.toString();
		}
	}

	/**
	 * Replaces the dialog's format list with the server's "export.formats" reply and always
	 * releases one count of the dialog's semaphore.
	 */
	private static final class FormatListener implements KaliEventResponder
	{
		private final JComboBox combobox;

		private final NonBlockingSemaphore semaphore;

		private FormatListener( JComboBox combo, NonBlockingSemaphore sema )
		{
			combobox = combo;
			semaphore = sema;
		}

		@Override
		public final void handleKaliResponse( KaliResponse evt )
		{
			int error = evt.getResponseCode();

			if ( error == KaliResponse.OK )
			{
				Object value = evt.getValue();
				if ( value != null )
				{
					List<LocalizableString> formatList = new ArrayList<>( 5 );

					// Reads one format per line as "type, description". Example: "xml, XML" gives
					// type "xml" and description "XML". Lines without a comma do not match and are
					// skipped silently.
					Pattern p = Pattern.compile( "^\\s*([^\\s^,]+)\\s*,\\s*(.+)\\s*$", Pattern.MULTILINE );
					Matcher m = p.matcher( value.toString() );
					while ( m.find() )
					{
						String type = m.group( 1 );
						String description = m.group( 2 );
						if ( type != null && type.length() > 0 &&
						     description != null && description.length() > 0 )
						{
							formatList.add( new LocalizableString( type, description ) );
						}
						else
						{
							CDebug.warn( "ExportDataAction", "Bad format in 'export.formats' reply: " + m.group() );
						}

					}

					// The combo box keeps TYPES unless at least one valid line was found. The new
					// model holds LocalizableString items, which getFormat's cast requires.
					if ( ! formatList.isEmpty() )
					{
						combobox.setModel( new DefaultComboBoxModel<>( formatList.toArray() ) );
					}
					else
					{
						CDebug.warn( "ExportDataAction", "No valid formats found in 'export.formats' reply:\n" + value );
					}
				}
			}
			// release the dialog whatever the reply was
			semaphore.decrement();
		}
	}

	/**
	 * Drag-and-drop between the field list and the export list. Drags from the field list are real
	 * DnD operations that copy fields into the export list. Drags inside the export list only set
	 * the dragging flag, and the mouse listeners reorder items as the pointer moves. transferable
	 * holds the dragged fields from the gesture until the drop, the drag end or the mouse release.
	 */
	private static final class ListDnDHandler extends MouseInputAdapter implements DragGestureListener, DragSourceListener, DropTargetListener
	{
		/**
		 * data flavor used to drag and drop fields
		 */
		private static final DataFlavor FIELD_FLAVOR = new DataFlavor( Field.class, "Export Field" );

		/**
		 * The up and down resize cursors show which way moveItem is moving the dragged fields.
		 */
		private static final Cursor DRAG_UP_CURSOR = Cursor.getPredefinedCursor( Cursor.N_RESIZE_CURSOR );

		private static final Cursor DRAG_DOWN_CURSOR = Cursor.getPredefinedCursor( Cursor.S_RESIZE_CURSOR );

		/**
		 * destination list
		 */
		private final JList targetList;

		/**
		 * the fields being dragged
		 */
		private Transferable transferable;

		/**
		 * set to true while dragging a field
		 */
		private boolean dragging;

		/**
		 * last vertical coordinate of the mouse pointer in targetList while
		 * dragging
		 */
		private int lastY;

		ListDnDHandler( JList srcList, JList dstList )
		{
			// drag gesture recognizers for both lists, a drop target and
			// mouse listeners for the destination list
			targetList = dstList;
			try
			{
				DragSource dragSource = DragSource.getDefaultDragSource();
				// The export list's gesture allows MOVE and the field list's allows COPY. If
				// creating either fails, only a warning is logged, and the drop target and mouse
				// listeners below are still installed.
				dragSource.createDefaultDragGestureRecognizer( dstList, DnDConstants.ACTION_MOVE, this );
				dragSource.createDefaultDragGestureRecognizer( srcList, DnDConstants.ACTION_COPY, this );
			}
			catch ( RuntimeException err )
			{
				CDebug.warn( "ExportDataAction", "Could not initialize Export Data Field drag-and-drop handler.", err );
			}
			new DropTarget( dstList, this );
			dstList.addMouseListener( this );
			dstList.addMouseMotionListener( this );
		}

		/**
		 * Invoked when the drag ends.
		 */
		@Override
		public void dragDropEnd( DragSourceDropEvent dsde )
		{
			// Cleared so that later drop-target events, which all check transferable first, ignore
			// a finished drag.
			transferable = null;
		}

		/**
		 * Invoked when the drag cursor enters a drop target.
		 */
		@Override
		public void dragEnter( DragSourceDragEvent dsde )
		{
			// The source side reuses dragOver's cursor choice when entering a target.
			dragOver( dsde );
		}

		/**
		 * Invoked when the drag cursor enters a drop target; inserts the
		 * dragged fields into the target list.
		 */
		@Override
		public void dragEnter( DropTargetDragEvent e )
		{
			// Only drags started by this handler carry a transferable, so drags from elsewhere are
			// ignored.
			if ( transferable == null )
			{
				return;
			}
			boolean supportedFlavor = false;
			try
			{
				supportedFlavor = e.isDataFlavorSupported( getSupportedDataFlavor() );
			}
			catch ( NullPointerException e1 )
			{
			}
			Component comp = e.getDropTargetContext().getComponent();
			Cursor cursor = DragSource.DefaultCopyNoDrop;
			if ( supportedFlavor )
			{
				cursor = DragSource.DefaultCopyDrop;
				( (JComponent) comp ).setBorder( BorderFactory.createLineBorder( Color.blue ) );
				e.acceptDrag( e.getDropAction() );
				try
				{
					if ( transferable == null )
					{
						e.rejectDrag();
					}
					else if ( transferable.isDataFlavorSupported( getSupportedDataFlavor() ) )
					{
						int destinationIndex;
						JList destList = (JList) comp;
						// An empty list takes the fields at index 0; otherwise locationToIndex
						// gives the cell nearest the pointer.
						if ( destList.getModel().getSize() > 0 )
						{
							destinationIndex = destList.locationToIndex( e.getLocation() );
						}
						else
						{
							destinationIndex = 0;
						}
						if ( destinationIndex >= 0 )
						{
							// insert the fields at destinationIndex in destList
							DefaultListModel destModel = (DefaultListModel) destList.getModel();
							Object[] items = (Object[]) transferable.getTransferData( getSupportedDataFlavor() );
							// Each field goes in at the same index, so several fields land in
							// reverse order until the next dragOver, whose doDrag puts them back
							// in drag order. Fields already in the list are skipped.
							for ( Object item : items )
							{
								Object f = item;
								if ( ! destModel.contains( f ) )
								{
									destModel.insertElementAt( f, destinationIndex );
								}
							}
						}
					}
				}
				catch ( IOException | UnsupportedFlavorException ex )
				{
					e.rejectDrag();
				}
			}
			else
			{
				e.rejectDrag();
			}
			// the Mac JVM does not update the changed cursor by itself
			if ( CUtils.isMac )
			{
				comp.setCursor( cursor );
			}
		}

		/**
		 * Invoked when the drag cursor exits a drop target.
		 */
		@Override
		public void dragExit( DragSourceEvent dsde )
		{
			// Mac JVM automatically updates the cursor
			if ( ! CUtils.isMac )
			{
				DragSourceContext dsc = dsde.getDragSourceContext();
				dsc.setCursor( DragSource.DefaultCopyNoDrop );
			}
		}

		/**
		 * Invoked when the drag cursor exits a drop target.
		 */
		@Override
		public void dragExit( DropTargetEvent e )
		{
			if ( transferable != null )
			{
				Component comp = e.getDropTargetContext().getComponent();
				if ( CUtils.isMac )
				{
					comp.setCursor( Cursor.getDefaultCursor() );
				}
				( (JComponent) comp ).setBorder( null );
				// remove the items inserted by dragEnter()
				try
				{
					// Removes the fields that dragEnter inserted, so a drag that leaves the list
					// does not leave them behind.
					DefaultListModel destModel = (DefaultListModel) ( (JList) comp ).getModel();
					Object[] items = (Object[]) transferable.getTransferData( getSupportedDataFlavor() );
					for ( Object item : items )
					{
						destModel.removeElement( item );
					}
				}
				catch ( IOException | UnsupportedFlavorException e1 )
				{
				}
			}
		}

		/**
		 * Invoked when a drag gesture is recognized.
		 */
		@Override
		public void dragGestureRecognized( DragGestureEvent e )
		{
			// start dragging the selected fields unless mouse button 2 or 3 is down
			Object[] values;
			InputEvent inputEvent = e.getTriggerEvent();
			// A drag starts only when mouse button 2 and button 3 are both up. The selected values
			// become the transferable for both lists.
			if ( inputEvent == null || ( inputEvent.getModifiersEx() & ( InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK ) ) == 0 )
			{
				JList srcList = (JList) e.getComponent();
				values = srcList.getSelectedValues();
				if ( values != null && values.length > 0 )
				{
					transferable = createTransferable( values );
					// Only the field list starts a system drag. In the export list, setting
					// dragging and lastY is enough for the mouse listeners to reorder.
					if ( srcList != targetList )
					{
						Image dragImage;
						Point hotspot;
						if ( DragSource.isDragImageSupported() )
						{
							// The drag image covers the union of the selected cells' bounds, and
							// each cell is painted at its offset inside it.
							Rectangle totalBounds = null;
							LinkedList<Rectangle> cellRects = new LinkedList<>();
							int[] selectedRows = srcList.getSelectedIndices();
							int i;
							int numRows = selectedRows.length;
							for ( i = 0; i < numRows; i++ )
							{
								int row = selectedRows[ i ];
								Rectangle cellBounds = srcList.getCellBounds( row, row );
								if ( totalBounds == null )
								{
									totalBounds = new Rectangle( cellBounds );
								}
								else
								{
									totalBounds.add( cellBounds );
								}
								cellRects.add( cellBounds );
							}
							if ( totalBounds == null )
							{
								return;
							}
							dragImage = ( srcList.getGraphicsConfiguration() ).createCompatibleImage( totalBounds.width, totalBounds.height, Transparency.TRANSLUCENT );
							Graphics g = dragImage.getGraphics();
							Graphics2D g2 = (Graphics2D) g;
							// Drawing with SRC at alpha 0 clears the image to full transparency;
							// the cells are then painted over at 50% opacity.
							g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC, 0.0f ) );
							g.setColor( new Color( 0xFF, 0xFF, 0xFF, 0x0 ) );
							g.fillRect( 0, 0, totalBounds.width, totalBounds.height );
							g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.5f ) );
							ListCellRenderer renderer = srcList.getCellRenderer();
							Iterator<Rectangle> itr = cellRects.iterator();
							for ( i = 0; i < numRows; i++ )
							{
								Field f = (Field) values[ i ];
								Component comp = renderer.getListCellRendererComponent( srcList, f, selectedRows[ i ], false, false );
								Rectangle cellBounds = itr.next();
								SwingUtilities.paintComponent( g, comp, srcList, cellBounds.x - totalBounds.x, cellBounds.y - totalBounds.y, cellBounds.width, cellBounds.height );
							}
							g.dispose();
							// The hotspot is the offset from the pointer to the image's top-left
							// corner, negative when the pointer lies inside the image. A pointer
							// outside it places the image at most 4 pixels up and left of the
							// pointer, and when CUtils.is1_7 is set both signs are flipped.
							hotspot = new Point( e.getDragOrigin() );
							if ( totalBounds.contains( hotspot ) )
							{
								hotspot.x = totalBounds.x - hotspot.x;
								hotspot.y = totalBounds.y - hotspot.y;
							}
							else
							{
								hotspot.x = -Math.min( totalBounds.width, 4 );
								hotspot.y = -Math.min( totalBounds.height, 4 );
							}
							if ( CUtils.is1_7 )
							{
								hotspot.x = -hotspot.x;
								hotspot.y = -hotspot.y;
							}
						}
						else
						{
							dragImage = null;
							hotspot = null;
						}
						try
						{
							// A failed startDrag is only logged; the dragging flag is still set
							// below.
							e.getDragSource().startDrag( e, null, // initial cursor
									dragImage, // drag image; use cursor if null
									hotspot, // drag image offset from cursor
									transferable, // the transferable to drop
									this // drag source listener
							);
						}
						catch ( InvalidDnDOperationException err )
						{
							CDebug.printStackTrace( err );
						}
					}
					dragging = true;
					// store in lastY the initial vertical mouse pointer
					// coordinate for comparison with subsequent values
					lastY = (int) e.getDragOrigin().getY();
				}
			}
		}

		/**
		 * Invoked while the drag cursor is over a drop target.
		 */
		@Override
		public void dragOver( DragSourceDragEvent dsde )
		{
			// Mac JVM automatically updates the cursor
			if ( ! CUtils.isMac )
			{
				DragSourceContext dsc = dsde.getDragSourceContext();
				Cursor cursor;
				// During a copy over a list with more than one item, the list's own cursor is
				// used, which moveItem sets to the up or down arrow. Otherwise the copy-drop
				// cursor is shown, and actions other than copy get the no-drop cursor.
				if ( ( dsde.getDropAction() & DnDConstants.ACTION_COPY ) != 0 )
				{
					if ( targetList.getModel().getSize() > 1 )
					{
						cursor = targetList.getCursor();
					}
					else
					{
						cursor = DragSource.DefaultCopyDrop;
					}
				}
				else
				{
					cursor = DragSource.DefaultCopyNoDrop;
				}
				if ( ! cursor.equals( dsc.getCursor() ) )
				{ // avoid flicker by updating the cursor only when it changes
					dsc.setCursor( cursor );
				}
			}
		}

		/**
		 * Invoked while the drag cursor is over a drop target; reorders the
		 * dragged fields.
		 */
		@Override
		public void dragOver( DropTargetDragEvent e )
		{
			if ( transferable == null )
			{
				return;
			}
			boolean supportedFlavor = false;
			try
			{
				supportedFlavor = e.isDataFlavorSupported( getSupportedDataFlavor() );
			}
			catch ( NullPointerException e1 )
			{
			}
			// Moves the dragged fields while the pointer is over the list; anything without the
			// field flavor is rejected.
			if ( supportedFlavor && transferable != null && transferable.isDataFlavorSupported( getSupportedDataFlavor() ) )
			{
				moveItem( e.getDropTargetContext().getComponent(), e.getLocation() );
			}
			else
			{
				e.rejectDrag();
			}
		}

		/**
		 * Handles a drop.
		 */
		@Override
		public void drop( DropTargetDropEvent e )
		{
			boolean success = false;
			Component comp = e.getDropTargetContext().getComponent();
			// dragEnter has already inserted the fields, so the drop only checks that every
			// dragged item is in the list and reports success on that basis.
			if ( e.isDataFlavorSupported( getSupportedDataFlavor() ) )
			{
				e.acceptDrop( e.getDropAction() );
				try
				{
					success = true;
					// the items have already been inserted in the list, enabling
					// us to check for success like this
					DefaultListModel destModel = (DefaultListModel) ( (JList) comp ).getModel();
					Object[] items = (Object[]) transferable.getTransferData( getSupportedDataFlavor() );
					for ( int i = 0; success && i < items.length; i++ )
					{
						success = destModel.contains( items[ i ] );
					}
				}
				catch ( IOException | UnsupportedFlavorException e1 )
				{
				}
			}
			else
			{
				e.rejectDrop();
			}
			comp.setCursor( Cursor.getDefaultCursor() );
			( (JComponent) comp ).setBorder( null );
			// The cursor and border are reset and transferable is cleared whether the drop
			// succeeded or not.
			e.dropComplete( success );
			transferable = null;
		}

		/**
		 * Invoked when the drop action changes - not used
		 */
		@Override
		public void dropActionChanged( DragSourceDragEvent dsde )
		{
		}

		/**
		 * Invoked when the drop action changes - not used
		 */
		@Override
		public void dropActionChanged( DropTargetDragEvent e )
		{
		}

		/**
		 * Reorders the dragged fields while the mouse moves over the list.
		 */
		@Override
		public void mouseDragged( MouseEvent e )
		{
			if ( dragging )
			{
				moveItem( e.getComponent(), e.getPoint() );
			}
		}

		@Override
		public void mouseEntered( MouseEvent e )
		{
			// Re-entering the list during an in-list drag moves the fields at once.
			mouseDragged( e );
		}

		@Override
		public void mouseExited( MouseEvent e )
		{
			// store in lastY the last vertical mouse pointer coordinate
			// for comparison with the next mouseDragged() value
			if ( dragging )
			{
				lastY = e.getY();
				// force the cursor to be updated
				e.getComponent().setCursor( null );
			}
		}

		@Override
		public void mouseReleased( MouseEvent e )
		{
			// One last move at the release point, then the drag state is reset.
			if ( dragging )
			{
				mouseDragged( e );
				dragging = false;
				transferable = null;
				// reset the drag cursor
				e.getComponent().setCursor( null );
			}
		}

		protected Transferable createTransferable( Object[] value )
		{
			// Wraps the selected values with FIELD_FLAVOR, so both lists accept only this
			// handler's Field arrays.
			return GenericTransferable.createTransferable( getSupportedDataFlavor(), value );
		}

		protected DataFlavor getSupportedDataFlavor()
		{
			return FIELD_FLAVOR;
		}

		/**
		 * Changes the order of the fields in targetList's model while dragging
		 * to respect the dragged fields' new order.
		 */
		private void moveItem( Component comp, Point p )
		{
			Cursor cursor;
			// The direction is measured from the previous y. Example: lastY 40 and p.y 25 give the
			// up cursor; 25 or more gives the down cursor.
			if ( p.y < lastY )
			{
				cursor = DRAG_UP_CURSOR;
			}
			else
			{
				cursor = DRAG_DOWN_CURSOR;
			}
			lastY = p.y;

			JList destList = (JList) comp;
			// With fewer than two items there is nothing to reorder, so neither the cursor nor the
			// order changes.
			if ( destList.getModel().getSize() > 1 )
			{
				if ( ! cursor.equals( comp.getCursor() ) )
				{
					comp.setCursor( cursor );
				}

				if ( transferable != null )
				{
					try
					{
						if ( transferable.isDataFlavorSupported( getSupportedDataFlavor() ) )
						{
							int destinationIndex = destList.locationToIndex( p );
							if ( destinationIndex >= 0 )
							{
								doDrag( destList, destinationIndex, transferable.getTransferData( getSupportedDataFlavor() ) );
							}
						}
					}
					catch ( IOException | UnsupportedFlavorException e )
					{
					}
				}
			}
		}

		/**
		 * Updates destination list with the dragged items.
		 */
		private static void doDrag( JList list, int destinationIndex, Object value )
		{
			// Removes the dragged fields, then inserts them back from last to first at the same
			// index so they keep their order as one block, and selects that block. Example: model
			// A,B,C,D with A,B dragged to index 3: removal leaves C,D, the index is clamped to 2,
			// and the result is C,D,A,B with rows 2 to 3 selected.
			Object[] fields = (Object[]) value;
			DefaultListModel listModel = (DefaultListModel) list.getModel();
			list.clearSelection();
			int numFields = fields.length;
			int i;
			for ( i = 0; i < numFields; i++ )
			{
				Field field = (Field) fields[ i ];
				// remove the selected items
				listModel.removeElement( field );
			}
			destinationIndex = Math.min( listModel.getSize(), destinationIndex );
			for ( i = numFields - 1; i >= 0; i-- )
			{
				Field field = (Field) fields[ i ];
				// insert them in the target index
				listModel.insertElementAt( field, destinationIndex );
			}
			list.setSelectionInterval( destinationIndex, destinationIndex + numFields - 1 );
		}

	}
	/**
	 * Delivers a cached schema to a listener on the event dispatch thread, re-posting itself when
	 * run from another thread.
	 */
	private static class SchemaCacheResponder implements Runnable
	{

		private final SchemaListenerWrapper listener;
		private final Object schemaValue;
		private SchemaCacheResponder( Object value, SchemaListenerWrapper l )
		{
			schemaValue = value;
			listener = l;
		}
		@Override
		public void run() {
			if ( EventQueue.isDispatchThread() ) {
				listener.gotSchema( null, schemaValue );
			} else {
				EventQueue.invokeLater( this );
			}
		}
	}

	/**
	 * Stands between the schema request and the caller's listener. A good reply is parsed, cached
	 * softly and registered for cleanup on disconnect. A failed reply removes the cache entry.
	 * Both paths go through gotSchema, which calls the listener and then releases the pending
	 * semaphore so that waiting callers continue.
	 */
	private static class SchemaListenerWrapper implements KaliEventListener
	{
		private final IMConnection connection;
		private final KaliEventListener listener;
		private NonBlockingSemaphore semaphore;

		private SchemaListenerWrapper( IMConnection conn, KaliEventListener l )
		{
			connection = conn;
			listener = l;
		}

		/**
		 * A wrapper that wraps another wrapper hands the value inward until the caller's own
		 * listener is reached, then releases its own semaphore, so nested waits unwind in turn.
		 */
		public void gotSchema( KaliResponse evt, Object schemaValue ) {
			if ( listener instanceof SchemaListenerWrapper )
			{
				((SchemaListenerWrapper) listener).gotSchema( evt, schemaValue );
			}
			else
			{
				if ( evt == null )
				{
					// A cached schema arrives without an event, so a synthetic OK response with ID
					// -1 carries it to the listener.
					evt = new KaliResponse( -1, KaliResponse.OK, null );
				}
				evt.setValue( schemaValue );
				listener.handleKaliResponse( evt );
			}

			down();
		}

		/**
		 * Decrements only while the semaphore is not clear, so the count never drops below zero
		 * even if gotSchema runs more than once.
		 */
		private synchronized void down() {
			if (semaphore != null) {
				synchronized( semaphore ) {
					if ( ! semaphore.isClear() )
					{
						semaphore.decrement();
					}
				}
			}
		}

		@Override
		public final void handleKaliResponse( KaliResponse evt )
		{
			int error = evt.getResponseCode();
			if ( error == KaliResponse.OK && evt.getValue() != null )
			{
				XMLReader reader = new XMLReader();
				ExportParser parser = new ExportParser();
				reader.setContentHandler( parser );
				try
				{
					// A parse error is logged, and whatever the parser built so far is still
					// cached and delivered.
					reader.parse( new ByteArrayInputStream( ( (ByteArrayOutputStream) evt.getValue() ).toByteArray() ) );
				}
				catch ( Exception err )
				{
					CDebug.error( "ExportDataAction", err.getMessage() , err );
				}

				Object schemaValue = parser.getValue();
				synchronized ( SCHEMA_CACHE ) {
					connection.addConnectionListener( new CacheConnectionListener() );
					// A soft reference lets memory pressure drop the schema, after which the next
					// getSchema sends a new request.
					SCHEMA_CACHE.put( connection, new SoftReference<>( schemaValue ) );
				}
				gotSchema( evt, schemaValue );
			}
			else
			{
				// Nothing is cached for a failed reply, so a later caller sends a new request.
				synchronized ( SCHEMA_CACHE ) {
					// Nothing is cached for a failed reply, and the raw value is passed on so the
					// dialog can report the response code.
					SCHEMA_CACHE.remove( connection );
				}
				gotSchema( evt, evt.getValue() );
			}
		}

		@Override
		public void handleKaliUpdate( KaliUpdate evt )
		{
			listener.handleKaliUpdate( evt );
		}

		/**
		 * Synchronized together with down(), so the reply cannot read a half-set semaphore.
		 */
		public synchronized void setSemaphore( NonBlockingSemaphore sema )
		{
			this.semaphore = sema;
		}
	}

	/**
	 * Waits for another caller's pending schema request, then repeats getSchema. By then the cache
	 * holds the schema, or nothing, in which case this caller sends its own request.
	 */
	private static class SchemaSemaphoreListener extends SemaphoreWaiter
	{
		private final IMConnection connection;
		private final SchemaListenerWrapper listener;

		private SchemaSemaphoreListener( IMConnection connection, SchemaListenerWrapper listener, NonBlockingSemaphore sema )
		{
			super( sema );
			this.connection = connection;
			this.listener = listener;
		}

		@Override
		protected final void body()
		{
			ExportDataAction.getSchema( connection, listener );
		}
	}

	/**
	 * Lays out exactly three children by index. The middle one gets its preferred width, the left
	 * and right share the remaining width equally, and 2-pixel gaps separate them.
	 */
	private static final class ThreeColumnLayout implements LayoutManager
	{

		/**
		 * Components are read by index, so adding and removing need no bookkeeping.
		 */
		@Override
		public final void addLayoutComponent( String name, Component comp )
		{
		}

		@Override
		public final void layoutContainer( Container parent )
		{
			Insets insets = parent.getInsets();
			Component left = parent.getComponent( 0 );
			Component middle = parent.getComponent( 1 );
			Component right = parent.getComponent( 2 );

			int middle_width = middle.getPreferredSize().width;

			int width = parent.getWidth() - ( insets.left + insets.right );
			// Example: an inner width of 400 with a middle width of 90 leaves 306, or 153 per
			// side. An inner width of 401 leaves 307, and the odd pixel widens the middle to 91.
			width -= 2 + middle_width + 2;

			int w = width / 2;
			if ( w * 2 != width )
			{
				++middle_width;
			}
			width = w;
			int x = insets.left;
			int y = insets.top;
			int height = parent.getHeight() - ( y + insets.bottom );
			left.setBounds( x, y, width, height );
			x += width + 2;
			middle.setBounds( x, y, middle_width, height );
			x += middle.getWidth() + 2;
			right.setBounds( x, y, width, height );
		}

		@Override
		public final Dimension minimumLayoutSize( Container parent )
		{
			// Minimum and preferred sizes add the three widths, the 4 gap pixels and the insets,
			// with the tallest child's height plus the insets.
			Insets insets = parent.getInsets();
			Dimension size = new Dimension( 4 + insets.left + insets.right, 0 );

			Component left = parent.getComponent( 0 );
			Component middle = parent.getComponent( 1 );
			Component right = parent.getComponent( 2 );

			Dimension s = left.getMinimumSize();
			size.width += s.width;
			int h = s.height;
			s = middle.getMinimumSize();
			size.width += s.width;
			if ( s.height > h )
				h = s.height;
			s = right.getMinimumSize();
			size.width += s.width;
			if ( s.height > h )
				h = s.height;
			size.height = h + insets.top + insets.bottom;
			return size;
		}

		@Override
		public final Dimension preferredLayoutSize( Container parent )
		{
			Insets insets = parent.getInsets();
			Dimension size = new Dimension( 4 + insets.left + insets.right, 0 );

			Component left = parent.getComponent( 0 );
			Component middle = parent.getComponent( 1 );
			Component right = parent.getComponent( 2 );

			Dimension s = left.getPreferredSize();
			size.width += s.width;
			int h = s.height;
			s = middle.getPreferredSize();
			size.width += s.width;
			if ( s.height > h )
				h = s.height;
			s = right.getPreferredSize();
			size.width += s.width;
			if ( s.height > h )
				h = s.height;
			size.height = h + insets.top + insets.bottom;
			return size;
		}

		@Override
		public final void removeLayoutComponent( Component comp )
		{
		}

	}

}
