/*
 * Adapts the shared server preference pane to the Telnet server, which has no secure option, uses
 * protocol "telnet" and reports no secure selection. When the superclass gets a response that is
 * not OK, the pane asks the connection for the "telneturl" property. The reply is turned into a
 * ServerInfo whose port is taken from the text after the last colon of the URL.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

public class TelnetServerPane extends ServerPreferencePane
{
	public TelnetServerPane( IMConnection conn )
	{
		// Passes 23 as the default port, then detaches this pane from the secure checkbox and
		// removes the checkbox, since isSecureSelected returns false for this pane.
		super( "Telnet Server", GUIResources.getText("label", "Telnet Server"), conn, 23 );
		secure.removeActionListener( this );
		securePane.remove( secure );
		
		power.setToolTipText(GUIResources.getText("tooltip", "Start or stop the Telnet Server"));
		URLlabel.setToolTipText(GUIResources.getText("tooltip", "Click to connect to Telnet Server with default app"));
		
		GuiUtils.changeNonEditableComponents(this);
	}

	public void handleKaliResponse( KaliResponse evt )
	{
		super.handleKaliResponse( evt );
		// A failed response makes the pane re-read the telnet URL so that its server info reflects
		// the server's actual state.
		if( evt.getResponseCode() != KaliResponse.OK )
			connection.getProperty( "telneturl", new TelnetListener(), false );
	}

	protected String getKey()
		{ return "telnetserver"; }
	protected String getProtocol()
		{ return "telnet"; }

	protected boolean isSecureSelected()
		{ return false; }

	private class TelnetListener implements KaliEventListener
	{
		public void handleKaliResponse( KaliResponse evt )
		{
			if( evt.getResponseCode() == KaliResponse.OK )
			{
				String url = (String) evt.getValue();
				// The port stays -1 when the server returns no URL. It falls back to 23 when there
				// is a URL but no number can be read after its last colon.
				int port = -1;
				if( url != null )
				{
					int index = url.lastIndexOf(':');
					port = 23;
					if( index >= 0 )
					{
						try
						{
							port = Integer.parseInt( url.substring( index + 1 ) );
						}
						catch( NumberFormatException badurl )
						{
							CDebug.error( "TelnetServerPane", "Bad telnet URL: " + evt.getValue() );
						}
					}
				}

				// The server counts as running only when a URL came back; secure is always false
				// here.
				ServerInfo info = new ServerInfo( "telnet", url != null, url, port, false, null );
				TelnetServerPane.this.setServerInfo( info );
				// Re-applies the pane's current enabled state after the new server info is
				// installed.
				TelnetServerPane.this.setEnabled( TelnetServerPane.this.isEnabled() );
			}
		}

		public void handleKaliUpdate( KaliUpdate evt )
		{
		}
	}
}
