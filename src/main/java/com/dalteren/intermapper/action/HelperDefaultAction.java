package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.HelperAppList;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.WindowClosingKaliListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Sets which helper app runs on double-click for the selected vertices. The server attribute set
 * is "url".
 */
public class HelperDefaultAction extends SelectedVertexEditAction
{
	public HelperDefaultAction( CIMDocPanel docPanel )
	{
		super( "set-default-action-helper", docPanel );
	}

	@Override
	protected void doAction( Map m, List<?>IDs )
	{
		setDefaultAction( docPanel, m, IDs );
	}
	
	@Override
	protected boolean isDocumentModal()
	{
		return true;
	}

	public static void setDefaultAction( Component c, Map m, List<?>IDs )
	{
		// A null or empty ID list only gives error feedback; no dialog opens.
		if( IDs == null || IDs.isEmpty() )
			CDebug.provideErrorFeedback(c);	// report an error
		else	// valid IDs
			new HelperDefaultActionDialog( c, m, IDs );
	}
	
	/**
	 * The dialog is modal and its constructor shows it, so getURL is read after it closes. It is
	 * null on cancel and "" when no helper app was chosen.
	 */
	public static String getDefaultAction( Component c, String defaultURL )
	{
		HelperDefaultActionDialog myDialog = getDialog(c, defaultURL);
		return myDialog.getURL();
	}
	
	/**
	 * Gets the Double-click Helper App Dialog
	 *
	 * @param c The Component from which to get the default parent frame
	 * @param defaultURL The string representing the default URL to use
	 *
	 * @return The HelperDefaultActionDialog
	 */
	public static HelperDefaultActionDialog getDialog( Component c, String defaultURL )
	{
		return new HelperDefaultActionDialog( c, defaultURL );
	}
	
	/**
	 * Gets the helper app title that matches the given url.
	 *
	 * @param actionURL The URL for the helper app whose action to get.
	 *
	 * @return The title or null if the given action name does not match a known Helper App
	 */
	public static String getActionName( String actionURL ) {
		String actionName = null;
		if (actionURL != null) {
			String helperProtocol = "imremote_helper://";
			if (actionURL.regionMatches(true, 0, helperProtocol, 0, helperProtocol.length())) {
				actionURL = actionURL.substring(helperProtocol.length());
			}
			Iterator<HelperAppList.HelperApp> helperapps = HelperAppList.getList().iterator();
			// The first helper app whose key matches wins.
			while (helperapps.hasNext() && actionName == null) {
				HelperAppList.HelperApp happ = helperapps.next();
				if (actionURL.equals(happ.key)) {
					actionName = happ.title;
				}
			}
		}
		return actionName;
	}
	
	public static class HelperDefaultActionDialog extends CGenericDialog implements ActionListener
	{
		private final JList helpers = new JList();
		private final JButton customize = new JButton( GUIResources.getText( "button", "Customize..." ) );
		private final JButton ok = new JButton( GUIResources.getText( "button", "OK" ) );
		private final JButton cancel = new JButton( GUIResources.getText( "button", "Cancel" ) );

		private String url;
		private String actionName;
		private Map map;
		private List<?>vertices;
		
		private HelperDefaultActionDialog( Component c, String defaultURL )
		{
			// With no map or IDs, OK only records the choice and sends nothing to the server.
			this( c, GUIResources.getText( "title", "Select Double-click Helper App" ), null, null, defaultURL );
		}
	
		private HelperDefaultActionDialog( Component c, Map m, List<?>IDs )
		{
			this( c, GUIResources.getText( "title", "Set Double-click Helper App" ), m, IDs, null );
		}
		
		/**
		 * The constructor ends by showing the modal dialog, so all setup, including pre-selection,
		 * must come before setVisible.
		 */
		private HelperDefaultActionDialog( Component c, String title, Map m, List<?>IDs, String defaultURL )
		{
			super( JOptionPane.getFrameForComponent( c ), title, true );
			setModality(DOCUMENT_MODAL, true);
			setDefaultCloseOperation( DISPOSE_ON_CLOSE );
			
			map = m;
			vertices = IDs;
			
			// dialog layout
			JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout( new BoxLayout(contentPane, BoxLayout.PAGE_AXIS) );
			
			Container panel = new CGenericPanel();
			JLabel label = new JLabel( GUIResources.getText( "label", "Helper App to launch when double-clicked:" ) );
			label.setLabelFor( helpers );
			panel.add( label );
			contentPane.add( panel );
			
			helpers.setVisibleRowCount( 6 );
			helpers.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			contentPane.add( new GenericScrollPane(helpers) );
			contentPane.add( Box.createVerticalStrut( 10 ) );
			
			Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			buttonPanel.add(customize);
			layoutConfirmationButtons( buttonPanel, ok, cancel );
			contentPane.add(buttonPanel);
					
			contentPane.setBorder( BorderFactory.createEmptyBorder(10, 20, 14, 20) );
			setContentPane(contentPane);
			
			setResizable( false );
			
			getRootPane().setDefaultButton( ok );
			helpers.addMouseListener(new ListDoubleClickListener(helpers, ok));
			
			customize.addActionListener( this );
			ok.addActionListener( this );
			cancel.addActionListener( this );
			
			pack();
			
			// position the dialog relative to the parent window
			Window win = SwingUtilities.windowForComponent(c);
			WindowPositioner.setLocationRelativeTo(win, this);
			if (CUtils.isMac) // on macOS, align with the top of the parent's content area
				setLocation(getX(), win.getY()+win.getInsets().top);
			
			initCancelButton(cancel);
			
			// The model must be set before any setSelectedValue call can find its item.
			helpers.setModel( HelperAppList.getList() );
			helpers.clearSelection();
			
			// try to select the helper app already associated with these vertices
			String vertexURL = null;
			
			// does the map have vertices?
			if( vertices != null && map != null )
			{
				// select the first
				Iterator<?> itr = vertices.iterator();
				// A pre-selection happens only when every found vertex shares the first vertex's
				// URL. Any mismatch falls back to defaultURL.
				if( itr.hasNext() )
				{
					Vertex2D vertex = map.getVertex2D( itr.next() );
					vertexURL = ( vertex != null ) ? vertex.getURL() : null;	//copy URL of first vertex
					
					// for subsequent vertex IDs we check the url of the associated vertex, setting to null if don't match
					while( vertexURL != null && itr.hasNext() )
					{
						vertex = map.getVertex2D( itr.next() );
						if( vertex != null )
						{
							String testURL = vertex.getURL();
							
							if( !vertexURL.equals(testURL) )
								vertexURL = null;	// couldn't match vertices in selection, so fail
						}
					}
				}
			}
			
			//URL for this vertex not found - use the global default.
			if (vertexURL == null) {
				vertexURL = defaultURL;
			}

			//if there is a default helper app associated with the vertex/vertices, find it in the list and pre-select it.
			if( vertexURL != null ) {
				String helperProtocol = "imremote_helper://";
				// Only prefixed URLs can pre-select an entry; any other URL leaves the list
				// unselected.
				if (vertexURL.regionMatches(true, 0, helperProtocol, 0, helperProtocol.length())) {
					vertexURL = vertexURL.substring(helperProtocol.length());

					Iterator<HelperAppList.HelperApp> helperapps = HelperAppList.getList().iterator();
					while( helperapps.hasNext() ) {
						HelperAppList.HelperApp happ = helperapps.next();
						// The loop does not stop, so with duplicate keys the last match stays
						// selected.
						if( vertexURL.equals( happ.key ) ) {
							helpers.setSelectedValue( happ, true );
						}
					}
				}
			}

			helpers.setToolTipText( GUIResources.getText( "tooltip", "Select Helper App" ) );
			customize.setToolTipText( GUIResources.getText( "tooltip", "Configure Helper Apps" ) );
			
			setVisible(true);
		}

		@Override
		public void dispose() {
			super.dispose();
			// Removing the listeners releases the buttons' references to this dialog.
			customize.removeActionListener( this );
			ok.removeActionListener( this );
			cancel.removeActionListener( this );
		}

		@Override
		@Deprecated
		public void show()
		{
			super.show();
			SwingUtilities.invokeLater( () -> helpers.requestFocus() );
		}
		
		/**
		 * Gets the url that the user selected from this dialog
		 *
		 * @return The url, or null if cancel was pressed
		 */
		public String getURL()
		{
			return url;
		}
		
		/**
		 * Gets the action name that the user selected from this dialog
		 *
		 * @return The action name, or null if cancel was pressed
		 */
		public String getActionName()
		{
			return actionName;
		}
	
		@Override
		public void actionPerformed( ActionEvent evt )
		{
			Object source = evt.getSource();
			if( source == customize )
			{
				// Display Customize Helper Apps...
				CustomizeHelperAppsAction.customizeHelpers( this );
				
				// revaluate list constructing
				HelperAppList.HelperApp item;
				// getSelectedValue can throw when the selection index is past the end of the
				// model; that case is treated as no selection.
				try	{
					item = (HelperAppList.HelperApp)helpers.getSelectedValue();
				} catch (IndexOutOfBoundsException ioobe) {
					item = null;    //couldn't get selected value
				}

				helpers.setModel( HelperAppList.getList() );
				
				// reselect the previously selected item from the new list
				if (item != null) {
					Iterator<HelperAppList.HelperApp> itr = HelperAppList.getList().iterator();
					while (itr.hasNext()) {
						HelperAppList.HelperApp happ = itr.next();
						// The list is matched by key because the rebuilt list holds new objects.
						// setModel has already cleared the selection, so a vanished key leaves
						// nothing selected.
						if (item.key.equals(happ.key)) {
							item = happ;
							break;
						}
					}
				}
				
				helpers.setSelectedValue( item, true );	// must call setModel first
			} else if( source == ok ) {
				// retrieve highlighted selection and create associated url
				HelperAppList.HelperApp helperapp;
				try {
					helperapp = (HelperAppList.HelperApp)helpers.getSelectedValue();
				} catch (IndexOutOfBoundsException ioobe) {
					// selection index was out of range
					int selection = helpers.getMinSelectionIndex();
					int numRows   = helpers.getModel().getSize();
					CDebug.error( "HelperDefaultAction", "Caught an IOOBE when OK pressed: " + selection + " >= " + numRows );
					helperapp = null;
				}
	
				// Setting the default action of None
				String newURL;
				String newName;
				if( helperapp != null )
				{
					// This builds the same prefixed form that getActionName and the pre-selection
					// strip off.
					newURL = "imremote_helper://" + helperapp.key;
					newName = helperapp.title;
				}
				else
				{
					newURL = "";	// ok to nullify the url (i.e., "don't use a helper app")
					newName = null;	// the cancel action name would be null, too
				}
				url = newURL;
				actionName = newName;
				
				if( map != null && vertices != null )
				{
					// show busy cursor...
					setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
					
					// ...and then perform asynchronous edit operation
					IMConnection connection = map.getServer();
					if( connection != null && connection.isConnected() )
					{
						Iterator<?> itr = vertices.iterator();
						// The IDs are joined with a trailing comma, e.g. IDs 3 and 7 give
						// "<vertices>3,7,</vertices>". The capacity is only an initial size.
						StringBuilder xmlData = new StringBuilder(vertices.size() * 10 + 10);
						xmlData.append("<vertices>");
						while( itr.hasNext() ) {
							xmlData.append(itr.next()).append(',');
						}
						xmlData.append("</vertices>");
						
						// The dialog is not hidden here. It is handed to the
						// WindowClosingKaliListener together with the failure title and message.
						connection.setAttribute( map, new String(xmlData), "url", newURL, new WindowClosingKaliListener( this,
							GUIResources.getText( "errors", "Double-click Action Unchanged" ),
							GUIResources.getText( "errors", "Unable to change the default action." ) ) );
						// Clearing these makes a second OK take the no-edit branch, which just
						// closes the dialog.
						map = null;	// edit is asynchronous, so clean up
						vertices = null;
					}
					else
					{
						String reason = GUIResources.getText( "errors", "The connection to {0} was lost." );
						OptionDialogFactory.showMessageDialog(this, GUIResources.getText( "errors", "Can not change the Double-click Helper App." ), MessageFormat.format(reason, connection), GUIResources.getText( "errors", "Double-click Helper App Unchanged" ), JOptionPane.WARNING_MESSAGE );
						setVisible(false);
						dispose();	// clean up now
					}
				}
				else	// no edit operation required
				{
					setVisible(false);
					dispose();
				}
			}
			else	// canceled
			{
				// Both are cleared so that a null URL marks a cancel, as distinct from "" for no
				// helper app.
				actionName = null;
				url = null;
				setVisible(false);
				dispose();
			}
		}
		
		private static class ListDoubleClickListener extends MouseAdapter {
			private final JList list;
			private final AbstractButton button;
			
			ListDoubleClickListener(JList list, AbstractButton button) {
				this.list = list;
				this.button = button;
			}
			
			@Override
			public void mouseClicked(MouseEvent event) {
				// A left double-click on a selected entry acts as pressing OK.
				if (SwingUtilities.isLeftMouseButton(event) && !list.isSelectionEmpty() && event.getClickCount() == 2) {
					event.consume();
					// doClick(0) fires OK's listeners without a visible press delay.
					button.doClick(0);	// use button's action
				}
			}
		}
	}
}
