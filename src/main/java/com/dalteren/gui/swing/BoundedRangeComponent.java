package com.dalteren.gui.swing;

import java.awt.Component;

import javax.swing.BoundedRangeModel;

/**
 * Interface that should be implemented by any component that contains a "bounded range" model
 * similar to what is supplied by JSlider.
 */
public interface BoundedRangeComponent {

	/**
	 * Returns us as a UI element.
	 */
	public Component getComponent();

	/**
	 * Returns the bounded range model.
	 */
	public BoundedRangeModel getModel();

	/**
	 * Sets the bounded range model on the component.
	 */
	public void setModel( BoundedRangeModel model );

	/**
	 * Method to get the value as an Object.
	 */
	public Object getValue();

	/**
	 * Method to set the value on the panel for this component.
	 */
	public void setValue( Object raw );

}
