/*
 * Asks for a number of devices through a spinner set inside a sentence, then selects each network
 * whose count of entering edges equals that number. The label text is split around its "{0}"
 * marker: the part before it goes to the left of the spinner and the part after it goes to the
 * right. The dialog's button order follows the platform. Selection is rebuilt in one adjusting
 * batch, after the old selection is cleared.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.BoundedRangeComponent;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.SpinnerFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.MapAction;
import com.dalteren.intermapper.graph.graph2d.Network;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Class SelectSizedNetworksAction.  Prompts user for a number of devices,
then selects all networks with that number of devices.
 */
public class SelectSizedNetworksAction extends MapAction
{

	// *************************************
	// S E L E C T  S I Z E D  A C T I O N
	// *************************************

    /**
	 * Action constructor.
	 * @param view The {@link CIMDocPanel CIMDocPanel} that this action is associated with.
	 */
	public SelectSizedNetworksAction( final CIMDocPanel view )
	{
		super( "select-network-by-size", view );
	}


	// ****************************************
	// A C T I O N   P E R F O R M E D
	// ****************************************

	/**
	 * Invoked when the action occurs.
	 */
    @Override
	public void actionPerformed( final ActionEvent evt )
	{
		 // Obtain a number from the user.
		final BoundedRangeComponent brc = SpinnerFactory.createNumberSpinner( 0, 0, 100 );
		final Component c = brc.getComponent();
		if ( c instanceof JComponent ) ( (JComponent) c ).setToolTipText( GUIResources.getText( "tooltip", "Enter number of devices" ) );

		final String markerStr = "{0}";
		String labelText = GUIResources.getText( "label", "Select networks with exactly {0} devices." );
		// If the marker is absent, the whole label goes before the spinner. For example, "Select
		// networks with exactly {0} devices." gives "Select networks with exactly" once the
		// trailing spaces are trimmed.
		int textIdx = labelText.indexOf( markerStr, 0 );
		if ( textIdx < 0 ) textIdx = labelText.length();
		String text = labelText.substring( 0, textIdx );
		for ( ; text.endsWith( " " ); ) text = text.substring( 0, text.length() - 1 );

		Container p;
		final JLabel l = new JLabel( text );
		l.setLabelFor( c );
		if ( ComponentOrientation.getOrientation( Locale.getDefault() ).isHorizontal() )
		{
			p = new Box( BoxLayout.LINE_AXIS );
			p.add( l );
			p.add( Box.createHorizontalStrut( 4 ) );
			p.add( c );
			p.add( Box.createHorizontalStrut( 2 ) );
		} else
		{
			p = new Box( BoxLayout.PAGE_AXIS );
			p.add( l );
			p.add( Box.createVerticalStrut( 4 ) );
			p.add( c );
			p.add( Box.createVerticalStrut( 2 ) );
		}

		// Skips past the marker. For a missing marker, idx is the length plus three, so the test
		// below fails and no trailing label is added.
		final int idx = textIdx + markerStr.length();
		if ( idx <= labelText.length() )
		{
			// For the example label, the rest is " devices." and leading spaces are stripped to
			// give "devices.".
			for ( text = labelText.substring( idx ); text.startsWith( " " ); ) text = text.substring( 1 );
			p.add( new JLabel( text ) );
		}

		final String oks = GUIResources.getText( "button", "Select" );
		final String canceles = GUIResources.getText( "button", "Cancel" );
		final Object[] options;
		final int ok;
		// On Mac the Select button comes first. ok holds Select's index so the returned option can
		// be matched whatever the order.
		if ( CUtils.isMac )
		{
			options = new Object[] { oks, canceles };
			ok = 0;
		} else
		{
			options = new Object[] { canceles, oks };
			ok = 1;
		}
		final int action = OptionDialogFactory.getOptionNow( docPanel, p, null, -1, -1, options, oks, CGenericDialog.DOCUMENT_MODAL, true );
		if ( action == ok )
		{
			int count = -1;
			try {
				// If the value can't be read as a number, the action beeps and leaves the
				// selection alone.
				count = ( (Number) brc.getValue() ).intValue();
			} catch ( final NumberFormatException ex )
			{
				map.getToolkit().beep();
				return;
			}

			final Map<Object, Network> networks = map.getNetworks();
			Network[] list;
			// Copies the networks while holding the map's lock, so the loop below works on a
			// snapshot.
			synchronized ( networks )
			{
				list = networks.values().toArray( new Network[ networks.size() ] );
			}
			final int n = list.length;

			// The old selection is cleared first, so only matching networks end up selected.
			// Adjusting stays on until the loop ends.
			map.setSelectionIsAdjusting( true );
			map.selectNone();
			for ( int index = 0; index < n; ++index )
			{
				final Vertex2D v = list[ index ];
				if ( count == v.getEdgesEnteringCount() ) map.selectVertex( v, true );
			}
			map.setSelectionIsAdjusting( false );
		}
	}

	@Override
    protected boolean isDocumentModal() { return true; }

}
