package com.dalteren.gui.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

/**
 * BorderLayout that additionally supports a component placed with the
 * {@link #GLASS_PANE} constraint, which is laid out to fill the whole
 * container.
 */
public class BorderLayoutWithGlassPane extends BorderLayout {

	/**
	 * This value indicates that the component is to be put on the
	 * "glass" pane. The component will be resized to fill the
	 * associated container.
	 */
	public final static String GLASS_PANE = "GlassPane";

	/**
	 * The component in the glass pane if there is one.
	 */
	protected Component glassPane;

	public BorderLayoutWithGlassPane() {
		super();
	}

	public BorderLayoutWithGlassPane( int hgap, int vgap ) {
		super( hgap, vgap );
	}

	@Override
	public void addLayoutComponent( Component comp, Object constraints ) {
		// Holds the tree lock, as BorderLayout does, since layout may run on another thread.
		synchronized( comp.getTreeLock() ) {
			// Matched by toString(), so any constraint object that prints as GLASS_PANE qualifies.
			// Only one glass pane is tracked; a later one replaces the reference.
			if( constraints != null && GLASS_PANE.equals( constraints.toString() ) ) {
				glassPane = comp;
			}
			else
				super.addLayoutComponent( comp, constraints );
		}
	}

	@Override
	public void addLayoutComponent( String name, Component comp ) {
		synchronized( comp.getTreeLock() ) {
			if( GLASS_PANE.equals( name ) )
				glassPane = comp;
			else
				super.addLayoutComponent( name, comp );
		}
	}

	@Override
	public void removeLayoutComponent( Component comp ) {
		synchronized( comp.getTreeLock() ) {
			// The glass pane was never registered with BorderLayout, so it is cleared here only.
			if( comp == glassPane )
				glassPane = null;
			else
				super.removeLayoutComponent( comp );
		}
	}

	@Override
	public Component getLayoutComponent( Object constraints ) {
		final Component comp;
		if( constraints != null && GLASS_PANE.equals( constraints.toString() ) )
			comp = glassPane;
		else
			comp = super.getLayoutComponent( constraints );
		return( comp );
	}

	@Override
	public Component getLayoutComponent( Container target, Object constraints ) {
		final Component comp;
		if( constraints != null && GLASS_PANE.equals( constraints.toString() ) )
			comp = glassPane;
		else
			comp = super.getLayoutComponent( target, constraints );
		return( comp );
	}

	@Override
	public Object getConstraints( Component comp ) {
		final Object constraints;
		if( comp == glassPane )
			constraints = GLASS_PANE;
		else
			constraints = super.getConstraints( comp );
		return( constraints );
	}

	@Override
	public void layoutContainer( Container target ) {
		synchronized( target.getTreeLock() ) {
			// Inherited size calculations ignore the glass pane. It is sized after the normal
			// layout to the full container, including insets and gaps.
			super.layoutContainer( target );
			if( glassPane != null ) {
				final Dimension size = target.getSize();
				glassPane.setBounds( 0, 0, size.width, size.height );
			}
		}
	}
}
