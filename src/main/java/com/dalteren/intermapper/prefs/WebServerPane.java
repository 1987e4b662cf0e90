/*
 * Sets up the web server preference pane with default port 80 and protocol http or https. The
 * protocol comes from the server info when it is present, otherwise from the secure checkbox. A
 * default-refresh combo box is shown only when the server is at least version 6.2.1. Selecting a
 * refresh entry schedules changed, which swaps the port between 80 and 443 when the secure choice
 * differs from the server's and then defers to the superclass.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public final class WebServerPane extends ServerPreferencePane implements ItemListener
{
	
	private static final int DEFAULT_PORT = 80;
	private static final int SECURE_PORT = 443;
	private static final short DEFAULT_REFRESH = 30;
	private static final String REFRESH_VERSION = "6.2.1";

	private final boolean haveRefresh;
	private GenericComboBox<Object> refreshField;
	/**
	 * Shared model for the refresh combo. The values are in seconds as the labels give them, and 0
	 * means never. setRefresh searches this same array.
	 */
	private static final Object[] modelContent = new Object[]
	{
		new RefreshEntry(GUIResources.getText("label", "Never"), Short.valueOf((short)0)),
		GenericComboBoxModel.SEPARATOR,
		new RefreshEntry(GUIResources.getText("label", "5 Seconds"), Short.valueOf((short)5)),
		new RefreshEntry(GUIResources.getText("label", "10 Seconds"), Short.valueOf((short)10)),
		new RefreshEntry(GUIResources.getText("label", "30 Seconds"), Short.valueOf((short)30)),
		GenericComboBoxModel.SEPARATOR,
		new RefreshEntry(GUIResources.getText("label", "1 Minute"), Short.valueOf((short)60)),
		new RefreshEntry(GUIResources.getText("label", "2 Minutes"), Short.valueOf((short)120)),
		new RefreshEntry(GUIResources.getText("label", "5 Minutes"), Short.valueOf((short)300)),
		new RefreshEntry(GUIResources.getText("label", "10 Minutes"), Short.valueOf((short)600)),
		new RefreshEntry(GUIResources.getText("label", "30 Minutes"), Short.valueOf((short)1800)),
		GenericComboBoxModel.SEPARATOR,
		new RefreshEntry(GUIResources.getText("label", "1 Hour"), Short.valueOf((short)3600))
	};

	public WebServerPane(IMConnection connection )
	{
		super( "Web Server", GUIResources.getText("label", "Web Server"), connection, DEFAULT_PORT );
		power.setToolTipText(GUIResources.getText("tooltip", "Start or stop the Web Server"));
		URLlabel.setToolTipText(GUIResources.getText("tooltip", "Click to view Web Server in browser"));
		GuiUtils.changeNonEditableComponents(this);
		
        // addLabel reads this flag only inside a task queued with invokeLater, so the flag is
        // consulted when that task runs rather than when the controls are built.
        haveRefresh = isServerVersionAtLeast( REFRESH_VERSION );

	}
	
	private static class RefreshEntry 
	{
		final String description;
		final Short value;
		
		private RefreshEntry(String desc, Short val)
		{
			description = desc;
			value = val;
		}
		
		public final String toString()
			{ return description; }
	}

    protected final void addLabel( Container pane )
    {
		// The combo and its label are added hidden; the queued task shows them and starts
		// listening only when the server supports refresh.
		refreshField = new GenericComboBox<Object>( modelContent );
		refreshField.setUseSeparator( true );
		final JLabel label = new JLabel( GUIResources.getText("label", "Default Refresh:") );
		pane.add( label );
		pane.add( Box.createHorizontalStrut( 5 ) );
		pane.add( refreshField );
		label.setVisible( false );
		refreshField.setVisible( false );
		SwingUtilities.invokeLater( () -> {
			if(haveRefresh)
			 {
				refreshField.setVisible( true );
				label.setVisible( true );
				refreshField.addItemListener( this );
			}
		});
		add( pane );
	}

	protected final String getKey()
		{ return "webserver"; }

	protected final String getProtocol()
	{
		final boolean isSecure;
		if( serverInfo != null )
			isSecure = serverInfo.isSecure();
		else
			isSecure = isSecureSelected();
		return isSecure ? "https" : "http";
	}

	protected final short getRefresh()
	{
		final Object selected = refreshField.getSelectedItem();
		// A separator or an empty selection yields DEFAULT_REFRESH, 30 seconds.
		return (selected instanceof RefreshEntry) ? ((RefreshEntry)selected).value.shortValue() : DEFAULT_REFRESH;
	}

	protected final void setRefresh(short value)
	{
		// Only an exact value match selects an entry. A value such as 45, or a call made before
		// the combo exists, leaves the selection unchanged.
		RefreshEntry match = null;
		for(Object object : modelContent )
		{
			if( object instanceof RefreshEntry )
			{
				final RefreshEntry entry = (RefreshEntry)object;
				if (entry.value.shortValue() == value){
					match = entry;
					break;
				}
			}
		}
		if( match != null && refreshField != null )
			refreshField.setSelectedItem( match );
	}

    public final void itemStateChanged( ItemEvent event )
    {
		// Deselection events and separators are ignored; the update is deferred to the event
		// queue.
		if (event.getStateChange() == ItemEvent.SELECTED){
			Object item = event.getItem();
			if( item instanceof RefreshEntry )
			{
				SwingUtilities.invokeLater( () -> {
					changed( serverInfo );
				});
			}
		}
	}

    protected final void changed(ServerInfo server )
    {
		final boolean isSecure = isSecureSelected();
		// Example: port 80 with secure checked while the server is not secure becomes 443. Port
		// 443 with secure unchecked becomes 80. A custom port such as 8080 is kept.
		if( isSecure != server.isSecure() ){
			int port = getPort();
			if( secure.isSelected() ){
				if( port == DEFAULT_PORT ) port = SECURE_PORT;
			}else{
				if( port == SECURE_PORT ) port = DEFAULT_PORT;
			}
			portField.setText( String.valueOf(port) );
		}
		super.changed( server );
	}

	public final void dispose(){
		// The item listener is attached only when refresh is supported, so it is removed only in
		// that case.
		if( haveRefresh ){
			refreshField.removeItemListener( this );
		}
		super.dispose();
	}
}
