/*
 * Forwards property change events to a listener held only through a weak reference, so registering
 * this delegate does not keep that listener reachable. Once the listener has been collected, the
 * next event makes the delegate unregister itself from the event's source, by BoundPropertyChanges
 * or reflection, so later events stop arriving.
 */
package com.dalteren;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class WeakPropertyChangeDelegate implements PropertyChangeListener
	{

	private final Reference<PropertyChangeListener> listenerRef;

	public WeakPropertyChangeDelegate(PropertyChangeListener listener)
		{
		listenerRef = new WeakReference<PropertyChangeListener>(listener);
		}

	public void propertyChange(PropertyChangeEvent evt)
		{

		PropertyChangeListener listener = listenerRef.get();
		if (listener == null)
			{

			// We need to remove this from whatever is firing events so
			// future changes are not delivered.

			Object source = evt.getSource();
			if (source instanceof BoundPropertyChanges)
				{
				((BoundPropertyChanges)source).removePropertyChangeListener(this);
				}
			else
				{
				try
					{
					Method method = source.getClass().getMethod("removePropertyChangeListener",
						new Class[]
							{PropertyChangeListener.class});
					method.invoke(source, new Object[]
						{this});
					}
				catch (Throwable t)
					{
					}
				}
			// Runs after either removal path, in case the delegate was registered for one named
			// property; any failure is ignored, for example when the source has no such method.
			try
				{
				Method method = source.getClass().getMethod("removePropertyChangeListener",
					new Class[]
						{String.class, PropertyChangeListener.class});
				method.invoke(source, new Object[]
					{evt.getPropertyName(), this});
				}
			catch (Throwable t)
				{
				}
			}
		else
			{
			listener.propertyChange(evt);
			}
		}

	}
