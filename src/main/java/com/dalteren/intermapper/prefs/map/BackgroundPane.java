/*
 * Lets the user turn a map's background image on or off and choose its icon. The constructor reads
 * the map's current background icon and uses it to set both the checkbox and the embedded icon
 * editor. The checkbox's listener only enables or disables the editor. Nothing reaches the map
 * until applyChanges, which compares the chosen icon with the current one and fires either a
 * background-change edit or a removal edit.
 */
package com.dalteren.intermapper.prefs.map;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.EditIconPane;
import com.dalteren.intermapper.GenericIcon;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.BackgroundImage;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.edit.BackgroundChangeEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DRemoveEdit;
import com.dalteren.kali.KaliEdit;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;

/**
 * Allows editing of the background image for a map.
 *
 */
public class BackgroundPane extends AbstractMapSettingsPane implements ActionListener {
	private static final int		PREFERRED_WIDTH		= 600;
	private static final int		PREFERRED_HEIGHT	= 400;

	private final JCheckBox			useImage			= new JCheckBox( GUIResources.getText( "button", "Use background image" ) );
	private final EditIconPane		iconPane			= new EditIconPane();


	public BackgroundPane(Map m)
	{
		super( m );

		MigLayout layout = new MigLayout( "insets panel", "[fill]", "[]related[fill]" );

		setLayout( layout );
		setBorder( null );

		add( useImage, "alignx leading, wrap" );
		add( iconPane, "gapbefore para, alignx leading, aligny top, growx, growy, push" );

		// With no map or no background image, oldIcon stays null, so the checkbox starts cleared
		// and the editor starts disabled.
		BackgroundImage bg = ( this.map != null ? this.map.getBackgroundImage() : null );
		Icon oldIcon;
		if( bg != null ) {
			oldIcon = bg.getIcon();
		} else {
			oldIcon = null;
		}

		ColorDefinitions colorDefs;
		if( this.map != null ) {
			colorDefs = this.map.getColorTable();
		} else {
			colorDefs = null;
		}

		iconPane.editIcon( this.map.getServer(), colorDefs, oldIcon, true );

		useImage.setSelected( oldIcon != null );
		iconPane.setEnabled( oldIcon != null );

		useImage.addActionListener( this );
		
		useImage.setToolTipText(GUIResources.getText("tooltip", "Click to use background image"));
		
		setPreferredSize( new Dimension( PREFERRED_WIDTH, PREFERRED_HEIGHT ) );
	}


	/**
	 * Implementation returns true.
	 */
	final public boolean isAppropriateToMap()
	{
		return true;
	}
	

	public void refresh()
	{
	}


	/**
	 * The superclass cleanup runs first, then the embedded icon editor is disposed.
	 */
	public void dispose()
	{
		super.dispose();

		iconPane.dispose();
	}


	public String getName()
	{
		return "background";
	}


	public void applyChanges()
	{
		Icon newIcon;
		// Clearing the checkbox means "no background", whatever icon the editor still shows.
		if( useImage.isSelected() ) {
			newIcon = iconPane.getSelectedIcon();
		} else {
			newIcon = null;
		}

		BackgroundImage bgVertex = this.map.getBackgroundImage();
		Icon oldIcon;
		if( bgVertex != null ) {
			oldIcon = bgVertex.getIcon();
		} else {
			oldIcon = null;
		}

		// An edit is needed only when the icons differ. For example, a new icon against a null old
		// icon counts as a change. A null new icon against an existing old icon also counts. Two
		// nulls do not.
		if( newIcon != null ? !newIcon.equals( oldIcon ) : ( oldIcon != null ) ) {
			KaliEdit edit = null;
			
			BackgroundImage bg = this.map.getBackgroundImage();

			if( newIcon != null ) {
				String iconName;
				// Only a GenericIcon carries a name, so any other icon type is sent with a null
				// name.
				if( newIcon instanceof GenericIcon ) {
					iconName = ( (GenericIcon)newIcon ).getName();
				} else {
					iconName = null;
				}

				edit = new BackgroundChangeEdit( this.map, iconName );
			} else if( bg != null ) {
				// The removal edit names the background vertex by its ID. The local vertex is
				// removed before the edit is fired.
				Vertex2DRemoveEdit removeEdit = new Vertex2DRemoveEdit( this.map );
				removeEdit.addID( bg.getID() );
				edit = removeEdit;

				bg.remove();
			}

			if( edit != null ) {
				this.map.fireEdit( edit );
			}
		}
	}


	/**
	 * Enables or disables the icon controls according to whether
	 * a background image is used.
	 */
	public void actionPerformed( ActionEvent evt )
	{
		iconPane.setEnabled( useImage.isSelected() );
	}
	
	public boolean getScrollableTracksViewportHeight()
	{
		return true;
	}
}
