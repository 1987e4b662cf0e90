/*
 * Base for actions tied to one window, which is held weakly so the action doesn't keep the window
 * alive. setEnabled lets the action become enabled only while that window still exists and
 * WindowManager reports no modal child for it. When CUtils.isMac is true, setWindow also attaches
 * a state listener that disables the action while the frame is iconified, plus a listener for
 * "hasModalChildren" changes; switching windows detaches both from the old window.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CUtils;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.swing.WindowManager;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class WindowAction extends AbstractAction
	implements PropertyChangeListener
{
	/**
	 * Handed to WindowManager in place of this action, wrapped in a WeakPropertyChangeDelegate
	 * that forwards to propertyChange.
	 */
	private final PropertyChangeListener propertyChangeDelegate =
		new WeakPropertyChangeDelegate(this);

	private Reference<Window> window;

	private WindowStateChangeListener windowListener;

	protected
	WindowAction(String name, Window w) {
		super(name);

		setWindow(w);
	}

	public void
	setEnabled(boolean enabled) {
		Window win = getWindow();
		// Every caller goes through this check, so for example setEnabled(true) with a collected
		// window leaves the action disabled.
		super.setEnabled(enabled && win != null && !WindowManager.hasModalChild(win));
	}

	public void
	setWindow(Window w) {
		Window oldWindow = getWindow();
		if(oldWindow != w) {
			if(oldWindow != null && windowListener != null) {
				oldWindow.removeWindowStateListener(windowListener);
				WindowManager.removeDocumentModalChildListener(oldWindow, propertyChangeDelegate);
			}
			window = new WeakReference<Window>(w);
			// Listeners are attached on Mac only, and only when there is a window to attach them to.
			if(w != null && CUtils.isMac) {
				if(windowListener == null) {
					windowListener = new WindowStateChangeListener(this);
				}
				w.addWindowStateListener(windowListener);
				WindowManager.addDocumentModalChildListener(w, propertyChangeDelegate);
			}
			if(w instanceof Frame) {
				// An iconified frame starts disabled; windows that aren't Frames keep their
				// current enabled state.
				setEnabled((((Frame)w).getState() & Frame.ICONIFIED) != Frame.ICONIFIED);
			}
		}
	}

	/**
	 * This method gets called when a bound property is changed.
	 */
	public void
	propertyChange(PropertyChangeEvent evt) {
		String type = evt.getPropertyName();
		if("hasModalChildren".equalsIgnoreCase(type)) {
			// When the modal child goes away the new value is false, so true is requested, and
			// setEnabled still checks the window again.
			setEnabled(!(Boolean)evt.getNewValue());
		}
	}

	protected Window
	getWindow() {
		Window win;
		if(window != null)
			win = window.get();
		else
			win = null;

		return win;
	}

	private static class WindowStateChangeListener
		implements WindowStateListener
	{
		private final Reference<Action> action;

		public
		WindowStateChangeListener(Action owner) {
			// Holds the action weakly so this listener doesn't keep it alive; once the action is
			// collected, the listener removes itself on the next state change.
			action = new WeakReference<Action>(owner);
		}

		/**
		 *  Invoked when the window's state is changed
		 *  by the Iconify operation, or by a restore operation.
		 */
		public void
		windowStateChanged(WindowEvent e) {
			Action act = action.get();
			if(act != null) {
				act.setEnabled((((Frame)e.getSource()).getState() & Frame.ICONIFIED) != Frame.ICONIFIED);
			}
			else {
				((Window)e.getSource()).removeWindowStateListener(this);
			}
		}
	}
}
