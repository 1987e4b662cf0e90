/*
 * Models a tree node bound to one server URL: it shares that server's connection through
 * IMConnectionFactory, tracks the current user level from the connection's UserStack, and renders
 * itself as a table row with a user column, a status icon and a state-dependent text colour.
 * Listeners are registered through a weak delegate on the server URL at construction and on the
 * user stack whenever the connection changes. dispose() must be called to remove them. Derived
 * colours are cached by a key built from the foreground/background pair and the colour type.
 */
package com.dalteren.intermapper;

import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.vertexlist.DeviceListToolBar;
import com.dalteren.slp.ServiceURL;
import com.dalteren.util.SoftValueHashMap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.plaf.FontUIResource;
import javax.swing.tree.TreeNode;

public abstract class AbstractIMNode extends MapTreeNode implements PropertyChangeListener {

	/**
	 * The colour type codes live only in the top byte, so getColor(Color, Color, int) can OR them
	 * onto a 24-bit RGB value to build a cache key. DEFAULT_COLOR, being zero, means no tint.
	 */
	protected static final int			DEFAULT_COLOR			= 0x0000_0000;

	protected static final int			GUEST_COLOR				= 0x0100_0000;

	protected static final int			DISCONNECTED_COLOR		= 0x0200_0000;

	protected static final int			OPEN_COLOR				= 0x0300_0000;

	protected static final int			OPENING_COLOR			= 0x0400_0000;

	/**
	 * Keys are (fg XOR bg, low 24 bits) | type, and values come from createColor. A missing entry
	 * is simply rebuilt on the next lookup.
	 */
	protected static final Map<Integer, Color>		COLOR_CACHE		= new SoftValueHashMap<>( 25 );	// Instead of regular Map

	protected final ServiceURL					serverURL;

	/**
	 * The factory key for serverURL, used to find the shared connection and as half of
	 * equals/hashCode.
	 */
	protected final Object						serverID;

	protected final PropertyChangeListener		propertyChangeDelegate;

	protected IMConnection						connection;

	/**
	 * Stays -1 while no user stack is attached; it is refreshed in setConnection and by property
	 * events from the UserStack.
	 */
	protected int								userLevel;

	protected AbstractIMNode( ServiceURL server, List<MapTreeNode> children ) {
		super( null, children );

		serverURL = server;
		serverID = IMConnectionFactory.getKey( serverURL );

		// Registered in place of this node so that the event sources only hold it weakly.
		propertyChangeDelegate = new WeakPropertyChangeDelegate( this );

		userLevel = -1;

		serverURL.addPropertyChangeListener( propertyChangeDelegate );

		// A connection is only adopted if the factory already holds one for this key; construction
		// never opens a new one.
		if ( IMConnectionFactory.getConnection( serverID ) != null ) {
			ensureConnection();
		}
	}

	protected AbstractIMNode( AbstractIMNode entry, List<MapTreeNode> children ) {
		this( entry.serverURL, children );

		// If this equals the connection that ensureConnection already adopted in this(),
		// setConnection re-registers nothing, because both of its checks are false.
		setConnection( entry.connection );
		userLevel = entry.userLevel;
	}

	@Override
	public void dispose() {
		// Detaching the connection first removes the listener from the user stack before the URL
		// listener is dropped.
		setConnection( null );
		setOpening( false );

		serverURL.removePropertyChangeListener( propertyChangeDelegate );

		super.dispose();
	}

	public Object getServerID() {
		return serverID;
	}

	public ServiceURL getURL() {
		return serverURL;
	}

	public String getServer() {
		return serverURL.toString();
	}
	
	public final IMConnection getConnection() {
		return connection;
	}

	public IMConnection ensureConnection() {
		IMConnection conn = getConnection();

		// The node's connection is replaced when it is missing or is no longer the factory's
		// current connection for serverID, so a stale connection is swapped for a freshly created
		// one.
		if ( (conn == null) || !conn.equals( IMConnectionFactory.getConnection( serverID ) ) ) {
			setConnection( IMConnectionFactory.createConnection( serverURL ) );
			conn = getConnection();
		}

		return conn;
	}

	public final boolean isConnected() {
		IMConnection conn = connection;

		return (conn != null) && conn.isConnected();
	}

	public abstract String getPath();

	public abstract int getStatus();

	/**
	 * Searches for the specified map on the server.
	 * @param mapName The map name to search for.
	 * @param mapID The serverID of a map with the same name.
	 * @return the map or MapInfo or <code>null</code>.
	 */
	public abstract AbstractIMNode findMap( String mapName, Object mapID );

	public abstract AbstractIMNode findDetectionMap();

	public boolean isDetectionMap() {
		return false;
	}

	public final boolean isDiscovering() {
		return getStatus() == Vertex2D.AUTODISCOVERING;
	}

	public final boolean isDetectionDiscovering() {
		return isDetectionMap() && isDiscovering();
	}

	public int getUserLevel() {
		return userLevel;
	}

	public User getUser() {
		return getUser( getUserLevel() );
	}

	/**
	 * Returns null when there is no connection, and therefore no user stack.
	 */
	public User getUser( int level ) {
		UserStack users = getUsers();

		if ( users != null ) {
			return users.getUser( level );
		}

		return null;
	}

	public boolean loginAllowed() {
		UserStack users = getUsers();

		// Login is allowed when there is no user stack at all or the stack is not yet
		// authenticated.
		return (users == null) || !users.authenticated();
	}

	public abstract boolean isAuthenticated();

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public boolean isOpen() {
		return isConnected() && (getUser() != null);
	}

	@Override
	public Object open( boolean recurse ) throws IOException {
		Object value = null;

		// The opening flag guards against re-entry, so a nested call returns null. The finally
		// block clears the flag even when openImpl throws.
		if ( !isOpening() ) {
			setOpening( true );
			try {
				value = openImpl( recurse );
			} finally {
				setOpening( false );
			}
		}

		return value;
	}

	// checks address, name and IPv4 address, and matches port if specified.
	public boolean serverIs( String host, int port ) {
		// Host matching is case-insensitive against the address, name or IPv4 address. A port of 0
		// or below accepts any port, e.g. serverIs("HOST", 0) matches regardless of serverURL's
		// port.
		return (host.equalsIgnoreCase( serverURL.getAddress() ) || host.equalsIgnoreCase( serverURL.getName() ) || host.equalsIgnoreCase( serverURL.getIPv4Address() )) && ((port <= 0) || (port == serverURL.getPort()));
	}

	public boolean serverIs( ServiceURL server ) {
		return server.equals( serverURL );
	}

	@Override
	public Object getTableCellRendererValue( Component renderer, JTable table, boolean isSelected, int column ) {
		int color = getColor();
		Object value = null;
		Icon icon = null;
		int style = 0;
		Color fg, bg;

		// Column choices are made in model order, so reordering view columns does not change what
		// each cell shows.
		column = table.convertColumnIndexToModel( column );

		if ( column == 1 ) {
			if ( isOpening() ) {
				value = GUIResources.getText( "label", "Opening..." );
				style |= Font.BOLD | Font.ITALIC;
			} else if ( !isConnected() ) {
				value = "";
			} else {
				value = getUser();
				if ( value == null ) {
					value = "";
				} else if ( "".equals( value.toString() ) ) {
					value = GUIResources.getText( "label", "(Guest)" );
					if ( color == DEFAULT_COLOR ) {
						color = GUEST_COLOR;
					}
				}

				if ( isAuthenticated() ) {
					style |= Font.BOLD;
				}
			}
		} else if ( column == 2 ) {
			int status = getStatus();
			// A negative status encodes an acknowledged state as -(s+1); for example -3 becomes
			// acknowledged status 2.
			boolean acked = status < 0;

			if ( acked ) {
				status = -(status + 1);
			}

			icon = DeviceListToolBar.getStatusIcon( status, acked, true );
			if ( icon == null ) {
				icon = getDefaultIcon();
			}
		}

		// Selected rows start from the renderer's own colours, falling back to the table's
		// selection background when none is set.
		if ( isSelected ) {
			fg = renderer.getForeground();
			bg = renderer.getBackground();

			if ( bg == null ) {
				if ( isSelected ) {
					bg = table.getSelectionBackground();
				} else {
					bg = table.getBackground();
				}
			}
		} else {
			fg = table.getForeground();
			bg = table.getBackground();
		}

		renderer.setForeground( getColor( fg, bg, color ) );

		Font f = renderer.getFont();

		if ( style != f.getStyle() ) {
			f = f.deriveFont( style );
			// A FontUIResource is swapped for a plain Font, since Swing treats UIResource values
			// as replaceable by the look and feel.
			if ( f instanceof FontUIResource ) {
				f = new Font( f.getAttributes() );
			}

			renderer.setFont( f );
		}

		// The icon is set on every call, so in columns other than 2 a null icon clears one left
		// over from an earlier cell.
		if ( renderer instanceof JComponent ) {
			JComponent jcomp = (JComponent) renderer;

			jcomp.setBorder( null );
			ServiceURL url = getURL();
			jcomp.setToolTipText( url.getAddress() + " : " + url.getPort() );

			if ( jcomp instanceof JLabel ) {
				((JLabel) jcomp).setIcon( icon );
			} else if ( jcomp instanceof AbstractButton ) {
				((AbstractButton) jcomp).setIcon( icon );
			}
		}

		return value;
	}

	@Override
	public void propertyChange( PropertyChangeEvent e ) {
		Object source = e.getSource();

		// A name change on the URL is pushed to the live connection and the node repaints. Events
		// from the current user stack update userLevel.
		if ( source == serverURL ) {
			if ( "name".equals( e.getPropertyName() ) ) {
				IMConnection conn = getConnection();

				if ( conn != null ) {
					conn.setName( (String) e.getNewValue() );
				}

				nodeChanged();
			}
		} else if ( source == getUsers() ) {
			userLevel = ((UserStack) e.getSource()).getUserLevel();
		}
	}

	@Override
	public int hashCode() {
		// Combining with AND stays consistent with equals, which requires both fields to match.
		return serverURL.hashCode() & serverID.hashCode();
	}

	@Override
	public boolean equals( Object o ) {
		// Only exact class matches count, so nodes of different subclasses for the same server are
		// never equal.
		if ( (o == null) || (o.getClass() != getClass()) ) {
			return false;
		}

		AbstractIMNode entry = (AbstractIMNode) o;

		return serverURL.equals( entry.serverURL ) && serverID.equals( entry.serverID );
	}

	@Override
	public String toString() {
		return (connection == null) ? "" : connection.toString();
	}

	protected void setConnection( IMConnection con ) {
		IMConnection oldConnection = connection;

		// This runs while connection still holds the old value, so getUsers() here returns the old
		// stack. Passing the same connection changes nothing.
		if ( (oldConnection != null) && !oldConnection.equals( con ) ) {
			getUsers().removePropertyChangeListener( propertyChangeDelegate );
			userLevel = -1;
		}

		connection = con;

		if ( (connection != null) && !connection.equals( oldConnection ) ) {
			UserStack users = getUsers();

			users.addPropertyChangeListener( propertyChangeDelegate );
			userLevel = users.getUserLevel();
		}
	}

	protected UserStack getUsers() {
		return (connection != null) ? connection.getUsers() : null;
	}
	
	protected void statusChanged() {
		nodeChanged();

		// A status change bubbles up through every AbstractIMNode ancestor so their rows repaint
		// too.
		TreeNode parent = getParent();

		if ( parent instanceof AbstractIMNode ) {
			((AbstractIMNode) parent).statusChanged();
		}
	}

	protected Icon getDefaultIcon() {
		return null;
	}

	protected int getColor() {
		int color;

		// The opening state takes priority over disconnected.
		if ( isOpening() ) {
			color = OPENING_COLOR;
		} else if ( !isConnected() ) {
			color = DISCONNECTED_COLOR;
		} else {
			color = DEFAULT_COLOR;
		}

		return color;
	}

	protected static Color getColor( Color fg, Color bg, int type ) {
		if ( type != DEFAULT_COLOR ) {
			int rgb;

			rgb = (fg == null) ? 0 : fg.getRGB();
			if ( bg != null ) {
				rgb ^= bg.getRGB();
			}

			// Example: black fg 0xFF000000 with white bg 0xFFFFFFFF XORs to 0x00FFFFFF; with
			// DISCONNECTED_COLOR this gives key 0x02FFFFFF.
			rgb = (rgb & 0x00FF_FFFF) | type;

			Integer key = rgb;
			Color c = COLOR_CACHE.get( key );

			if ( c == null ) {
				c = createColor( fg, bg, type );
				COLOR_CACHE.put( key, c );
			}

			fg = c;
		}

		return fg;
	}

	protected static Color createColor( Color fg, Color bg, int type ) {
		if ( type != DEFAULT_COLOR ) {
			// A missing background is treated as white.
			if ( bg == null ) {
				bg = Color.WHITE;
			}

			switch ( type ) {
				case GUEST_COLOR: {
					// fg is default color, bg is background color.
					fg = new Color( (fg.getRed() + bg.getRed()) / 3, (fg.getGreen() + bg.getGreen()) / 3, (fg.getBlue() + bg.getBlue()) / 3 );
					break;
				}

				case DISCONNECTED_COLOR: {
					// fg is default color, bg is background color.
					if ( fg.getRGB() == bg.getRGB() ) {
						fg = Color.GRAY;
					} else {
						fg = new Color( (fg.getRed() + bg.getRed()) / 2, (fg.getGreen() + bg.getGreen()) / 2, (fg.getBlue() + bg.getBlue()) / 2 );
					}
					break;
				}

				case OPEN_COLOR: {
					// Dark green, or a brighter green when the background is close to it
					int ro = 16;
					int go = 128;
					int bo = 16;
	
					int rb = bg.getRed();
					int gb = bg.getGreen();
					int bb = bg.getBlue();
	
					int rd = rb - ro;
					int gd = gb - go;
					int bd = bb - bo;
					// This is the squared distance of the background from (16,128,16). Below
					// 65536, i.e. closer than 256, the brighter green is used. A white background
					// gives 130371, so dark green is used.
					int d = (rd * rd) + (gd * gd) + (bd * bd);
	
					if ( d < (256 * 256) ) {
						fg = new Color( 0, 224, 0 );
					} else {
						fg = new Color( ro, go, bo );
					}
					break;
				}

				case OPENING_COLOR: {
					// Blue, or a lighter blue when the background is close to blue
					int ro2 = 0;
					int go2 = 192;
					int bo2 = 255;
	
					int rb1 = bg.getRed();
					int gb1 = bg.getGreen();
					int bb1 = bg.getBlue();
	
					int rd = rb1;
					int gd = gb1;
					// The distance is measured from pure blue (0,0,255). A blue background gives 0
					// and the lighter blue, while white gives 130050 and Color.BLUE.
					int bd = bo2 - bb1;
	
					int d = (rd * rd) + (gd * gd) + (bd * bd);
	
					if ( d < (256 * 256) ) {
						fg = new Color( ro2, go2, bo2 );
					} else {
						fg = Color.BLUE;
					}
					break;
				}
			}
		}

		return fg;
	}

}
