/*
 * Edits a map's color settings: either the server's default colors or a color table specific to
 * this map. The constructor asks the server for the map's "mapspecificcolors" attribute and keeps
 * the controls disabled until handleKaliResponse records the answer. run, always on the Swing
 * thread, then syncs the controls with that answer. applyChanges sends the attribute only if the
 * checkbox now disagrees with the recorded answer. When map-specific colors are in use, it also
 * fires a ColorTableEdit carrying the table as XML and merges the table into the map's own color
 * table. SetAttributeListener reports failures of the attribute change.
 */
package com.dalteren.intermapper.prefs.map;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.prefs.MapColorsPane;
import com.dalteren.intermapper.xml.ColorTableParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEditListener;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Preferences pane used during Preferences maintenance for a map.
 */
public class ColorsPane extends AbstractMapSettingsPane implements KaliEventListener, Runnable, ActionListener
{
	private final MapColorsPane		mapColorsPane;
	private final JCheckBox			useDefaults					= new JCheckBox( GUIResources.getText( "button", "Use server defaults" ) );
	/**
	 * Holds the server's last reported answer. applyChanges compares it with the checkbox to
	 * decide whether the attribute must be sent.
	 */
	private boolean					useMapSpecificColors;


	public ColorsPane(Map m)
	{
		super( m );

		// The request is asynchronous, and this pane is its listener. The reply arrives in
		// handleKaliResponse.
		map.getServer().getAttribute( this.map, null, "mapspecificcolors", this );

		setLayout( new BoxLayout( this, BoxLayout.PAGE_AXIS ) );
		
		// Keep the useDefaults checkbox oriented to the left.
		JPanel box = new CGenericPanel(GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
		box.setOpaque( false );
		box.setBackground(null);
		box.add( useDefaults );

		add( box );
		add( Box.createRigidArea( new Dimension( 8, 0 ) ) );

		mapColorsPane = new MapColorsPane( this.map.getServer(), this.map.getColorTable() );
		mapColorsPane.setBorder( BorderFactory.createEmptyBorder( CUtils.isWindows ? 12 : 10, 8, CUtils.isWindows ? 2 : 4, CUtils.isWindows ? 4 : 8 ) );
		mapColorsPane.setOpaque( false );
		mapColorsPane.setLegend( null );
		mapColorsPane.setAllowFactoryDefaults( false );
		add( mapColorsPane );

		// Both controls stay disabled until the server's answer arrives, so the user can't edit
		// against an unknown state.
		mapColorsPane.setEnabled( false );

		useDefaults.setEnabled( false );
		useDefaults.addActionListener( this );
		
		useDefaults.setToolTipText(GUIResources.getText("tooltip", "Clear to customize settings"));
	}


	public void refresh()
	{
	}


	/**
	 * Returns the pane's internal name.
	 *
	 * @return		the name <code>"colors"</code>
	 */
	public String getName()
	{
		return "colors";
	}


	/**
	 * Color settings are applicable to all maps, so this method returns true.
	 */
	final public boolean isAppropriateToMap()
	{
		return true;
	}


	/**
	 * Commits and sends preference changes to the map.
	 */
	public void applyChanges()
	{
		// Example: the server reported true, and the user ticks "Use server defaults". nowUse
		// becomes false and changed becomes true, so "false" is sent and the color table is not
		// touched.
		boolean nowUseMapSpecificColors = !useDefaults.isSelected();
		boolean useMapSpecificChanged = nowUseMapSpecificColors != useMapSpecificColors;

		if( useMapSpecificChanged ) {
			Map m = map;
			m.getServer().setAttribute( m, null, "mapspecificcolors", ( nowUseMapSpecificColors ? "true" : "false" ), new SetAttributeListener( m ) );
		}

		if( nowUseMapSpecificColors ) {

			ColorDefinitions cTable = mapColorsPane.getColorTable();

			// After switching to map-specific colors, the edit is sent even for an empty table.
			// Otherwise it is sent only when the table has entries.
			if( useMapSpecificChanged || cTable.size() > 0 ) {
				map.fireEdit( new ColorTableEdit( map.getID(), cTable ) );

				// The map's local color table is updated right away with the edited entries.
				ColorDefinitions mappedColors = this.map.getColorTable();
				mappedColors.update( cTable );
			}
		}
	}


	/**
	 * Enables/disables appropriate controls when the default color checkbox
	 * is changed.
	 *
	 * @param		evt		event that triggered this handler
	 */
	public void actionPerformed( ActionEvent evt )
	{
		mapColorsPane.setEnabled( !useDefaults.isSelected() );
	}


	/**
	 * Handles a KaliResponse from the server and whether the map
	 * is using its own color settings.
	 *
	 * @param		evt		      response from a Kali update message
	 */
	public void handleKaliResponse( KaliResponse evt )
	{
		int error = evt.getResponseCode();

		switch( error ) {
		case KaliResponse.OK:
		case KaliResponse.BAD_PARAMETER:
			// String.valueOf turns a null value into "null", so only a case-insensitive "true"
			// enables map-specific colors. BAD_PARAMETER is handled the same way as OK.
			useMapSpecificColors = "true".equalsIgnoreCase( String.valueOf( evt.getValue() ) );
			// run changes Swing components, so it must execute on the event dispatch thread.
			if( EventQueue.isDispatchThread() ) {
				run();
			} else {
				SwingUtilities.invokeLater( this );
			}
			break;

		case KaliResponse.UNAUTHORIZED:
		case KaliResponse.UNKNOWN_USER:
		case KaliResponse.UNIMPLEMENTED:
			String status = GUIResources.getText( "errors", "Unable to access settings for {0}." );

			// The response value is cast to String and shown as the dialog's detail text.
			OptionDialogFactory.showMessageDialogLater( this.map, MessageFormat.format( status, this.map.getName() ), (String)evt.getValue(), GUIResources.getText( "errors", "Access Denied" ), JOptionPane.ERROR_MESSAGE );
			break;

		default:
			KaliDebug.handleError( evt );
		}
	}


	/**
	 * Ignores a KaliUpdate from the server.
	 *
	 * @param		evt		update from the server
	 */
	public void handleKaliUpdate( KaliUpdate evt )
	{
	}


	/**
	 * Called after the Kali response is received to update the GUI.
	 */
	public void run()
	{
		mapColorsPane.setEnabled( useMapSpecificColors );
		useDefaults.setSelected( !useMapSpecificColors );
		useDefaults.setEnabled( true );
	}


	/**
	 * Receives the reply to the attribute change sent by applyChanges. It holds the map so the
	 * error dialog can name it and attach to its window.
	 */
	private static class SetAttributeListener implements KaliEventListener
	{
		private final Map map;


		SetAttributeListener(Map m)
		{
			map = m;
		}


		public void handleKaliResponse(KaliResponse evt)
		{
			int error = evt.getResponseCode();

			switch( error ) {
			// Only 200 is success. Unlike handleKaliResponse in the enclosing pane, 406 is
			// reported as a failure here.
			case KaliResponse.OK:
				break;

			case KaliResponse.UNAUTHORIZED:
			case KaliResponse.UNKNOWN_USER:
			case KaliResponse.BAD_PARAMETER:
			case KaliResponse.UNIMPLEMENTED:
				String status = GUIResources.getText( "errors", "Unable to change colors for {0}." );

				OptionDialogFactory.showMessageDialogLater( map.getWindowAncestor(), MessageFormat.format( status, map.getName() ), (String)evt.getValue(), GUIResources.getText( "errors", "Access Denied" ), JOptionPane.ERROR_MESSAGE );
				break;

			default:
				KaliDebug.handleError( evt );
			}
		}


		/**
		 * Ignore
		 */
		public void handleKaliUpdate(KaliUpdate evt)
		{
		}
	}


	/**
	 * An edit that sends a map's whole color table as XML under the edit name "colortablechange".
	 */
	private static class ColorTableEdit implements KaliEdit
	{
		private final java.util.Map<String, Object> attributes							= new HashMap<>( 4 );
		private final ColorDefinitions colorTable;
		private Object							ID;


		ColorTableEdit(	Object graphID, ColorDefinitions colors)
		{
			// The only attribute is the map's ID, stored under "name".
			attributes.put( "name", graphID );

			colorTable = colors;
		}


		public String getKaliEditName()
		{
			return "colortablechange";
		}


		public java.util.Map<String, Object> getKaliEditAttributes()
		{
			return attributes;
		}


		public Object getKaliEditValue()
		{
			// The XML is built on every call from the table reference held, not from a copy taken
			// at construction.
			return ColorTableParser.createXML( colorTable );
		}

		public void setKaliEditID( Object ID )
		{
			this.ID = ID;
		}


		public Object getKaliEditID()
		{
			return ID;
		}


		/**
		 * Edit listeners are ignored, so no one is notified of this edit's outcome through them.
		 */
		public void addEditListener( KaliEditListener listener )
		{
		}


		public void removeEditListener( KaliEditListener listener )
		{
		}
		
		public String getErrorStatusString()
		{
			return GUIResources.getText( "errors", "Unable to change the colors for the map." );
		}
	}
}
