/*
 * Lets java.beans listeners register and unregister for an object's bound property changes.
 */
package com.dalteren;

import java.beans.PropertyChangeListener;

public interface BoundPropertyChanges {
	
	
	public void addPropertyChangeListener(PropertyChangeListener l);
	
	public void removePropertyChangeListener(PropertyChangeListener l);
	

}
