/*
 * Menu-style action for one device: its label follows the device name, an icon shows while the
 * device is acknowledged, and firing it asks the graph to show that device. The constructor
 * registers the action for the device's "name" and "ack" property changes, which keep NAME and
 * SMALL_ICON current. The shared comparator then sorts these actions by their current names. It
 * compares them as unsigned IPv4 addresses when both parse, and as strings otherwise. On ties,
 * acknowledged devices come first.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CUtils;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.util.StringComparator;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class DeviceShowAction extends AbstractAction implements PropertyChangeListener
{
	private static final ImageIcon ACK_ICON = CUtils.getImageIcon( "/com/dalteren/resource/ack.gif" );
	/**
	 * Stateless and shared by every sort; elements must be DeviceShowAction instances, or the cast
	 * throws ClassCastException.
	 */
	private static final Comparator COMPARATOR = new DSAComparator();
	//
	private Graph2D mGraph2D;
	private Device mDevice;
///////////////////////////////////////////////////////////
	public DeviceShowAction( Graph2D g2d, Device d )
	{
		super( d.getName() );
		mGraph2D = g2d;
		mDevice = d;
		// Set the icon now when the device is already acknowledged, because the listener only
		// reacts to later changes.
		if( d.isAck() ) putValue( SMALL_ICON, ACK_ICON );
		d.addPropertyChangeListener( "ack", this );
		d.addPropertyChangeListener( "name", this );
	}
///////////////////////////////////////////////////////////
	public void actionPerformed( ActionEvent e )
	{
		mGraph2D.showDevice( mDevice );
	}
///////////////////////////////////////////////////////////
	public void propertyChange( PropertyChangeEvent pce )
	{
		if( "name".equalsIgnoreCase( pce.getPropertyName() ) ) {
			putValue( NAME, mDevice.getName() );
		} else { // ack
			// Any event other than "name" is taken as an ack change, and its new value must be a
			// Boolean.
			if( ((Boolean)pce.getNewValue()).booleanValue() ) {
				putValue( SMALL_ICON, ACK_ICON );
			} else {
				putValue( SMALL_ICON, null );
			}
		}
	}
///////////////////////////////////////////////////////////
	public static Comparator getComparator()
	{
		return COMPARATOR;
	}
///////////////////////////////////////////////////////////
	private static class DSAComparator implements Comparator
	{
		public int compare( Object a, Object b )
		{
			DeviceShowAction dsaA = (DeviceShowAction)a, dsaB = (DeviceShowAction)b;
			String nameA = (String)dsaA.getValue( NAME );
			String nameB = (String)dsaB.getValue( NAME );
			//
			int result;
			// Reference test: two nulls or the same String object count as equal, and a null name
			// sorts before any non-null one.
			if( nameA == nameB ) {
				result = 0;
			} else if( nameA == null ) {
				result = -1;
			} else if( nameB == null ) {
				result = 1;
			} else {
				try {
					// addresses are compared as unsigned 32-bit values
					result = Long.compare( parseIPAddress( nameA ) & 0xFFFFFFFFL, parseIPAddress( nameB ) & 0xFFFFFFFFL );
				} catch( NumberFormatException nfe ) {
					result = StringComparator.INSTANCE.compare( nameA, nameB );
				}
			}
			//
			if( result == 0 ) {
				// With equal names the acknowledged device sorts first: result 0 becomes -1 when
				// only a is acknowledged.
				if( dsaA.mDevice.isAck() && !dsaB.mDevice.isAck() ) {
					result--;
				} else if( dsaB.mDevice.isAck() && !dsaA.mDevice.isAck() ) {
					result++;
				}
			}
			//
			return result;
		}
///////////////////////////////////////////////////////////
		private static int parseIPAddress( String s ) throws NumberFormatException
		{
			String message = s + " is not a valid IP address.";
			int result = 0;
			int dots = 0;
			char[] chars = s.toCharArray();
			//
			char c;
			for( int i = 0; i < chars.length; i++ ) {
				c = chars[i];
				if( c < '0' || c > '9' ) {
					throw new NumberFormatException( message );
				}
				int value = 0;
				// Reads digits up to a dot or the end of the string, and the outer loop's i++ then
				// skips that dot; a leading dot or two dots in a row fail the digit check above.
				while( c != '.' ) {
					if( c >= '0' && c <= '9' ) {
						value = value * 10 + c - '0';
					} else {
						throw new NumberFormatException( message );
					}
					if( ++i < chars.length ) {
						c = chars[i];
					} else {
						break;
					}
				}
				if( value > 255 ) {
					throw new NumberFormatException( message + " (" + value + " is > 255)" );
				}
				result = (result << 8) + value;
				// Counts octets, not dots, so "1.2.3.4." also reaches four and is rejected only by
				// the trailing-dot test.
				dots++;
			}
			//
			if( dots != 4 || s.endsWith( "." ) ) {
				throw new NumberFormatException( message );
			}
			//
			return result;
		}
	}
}
