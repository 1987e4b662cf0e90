/*
 * A toggle action that switches a device list pane to one named view and shows as selected while
 * that view is current. The view name also serves as the action command. The pane is held only
 * through a WeakReference and observed through a WeakPropertyChangeDelegate. "view" events resync
 * the toggle state. "ancestor" events move the modal-child listener to the pane's new window, and
 * "hasModalChildren" events disable the action while that window has a modal child.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 *  Implements a change-view action for the device list pane.
 */
public class ChangeViewAction extends ToggleAction implements PropertyChangeListener {
    /** The delegate that subscribes to all of the notifications we're
        interested in. */
    protected final PropertyChangeListener  propertyChangeDelegate = new WeakPropertyChangeDelegate(this);

    /** The device list pane associated with this action. */
    protected Reference<DeviceListPane>  deviceListPaneRef;

    /** Constructs an action which changes the view for the given
        device list pane.  @param panel the device list pane @param
        view the name of the view */
    public ChangeViewAction(DeviceListPane panel, String view) {
	super(view);
	// The view name is stored as the action command, which getState compares with the pane's
	// current view name.
	this.putValue(Action.ACTION_COMMAND_KEY, view);
	setDeviceListPane(panel);
    }

    /** Sets the device list pane.  @param win the device list pane */
    public void setDeviceListPane(DeviceListPane win) {
	DeviceListPane  deviceListPane = getDeviceListPane();

	// Setting the same pane again does nothing. A different pane first causes every listener to be
	// detached from the old pane and its window.
	if (deviceListPane != win) {
	    if (deviceListPane != null) {
		deviceListPane.removePropertyChangeListener("view", propertyChangeDelegate);
		deviceListPane.removePropertyChangeListener("ancestor", propertyChangeDelegate);
		WindowManager.removeDocumentModalChildListener(SwingUtilities.windowForComponent(deviceListPane),
							       propertyChangeDelegate);
	    }
	    // The reference is cleared first so that passing null leaves no reference behind.
	    deviceListPaneRef = null;
	    deviceListPane = win;
	    if (deviceListPane != null) {
		deviceListPaneRef = new WeakReference<DeviceListPane>(deviceListPane);
		deviceListPane.addPropertyChangeListener("view", propertyChangeDelegate);
		deviceListPane.addPropertyChangeListener("ancestor", propertyChangeDelegate);
		WindowManager.addDocumentModalChildListener(SwingUtilities.windowForComponent(deviceListPane),
							    propertyChangeDelegate);
	    }
	    // Enablement and selected state are recomputed for the new pane, or reset to disabled and
	    // unselected when the pane is null.
	    setEnabled((deviceListPane != null));
	    checkView();
	}
    }

    /** Sets whether this action can be performed.  @param b
        <code>true</code> to be enabled, <code>false</code> otherwise */
    public void setEnabled(boolean b) {
	DeviceListPane  deviceListPane = getDeviceListPane();
	// The action is enabled only while the pane is still reachable and its window has no modal
	// child.
	super.setEnabled(b && (deviceListPane != null) &&
			 !WindowManager.hasModalChild(SwingUtilities.windowForComponent(deviceListPane)));
    }

    /** Returns the state of this action's view.  @return
        <code>true</code> if the view is selected, <code>false</code>
        otherwise */
    public boolean getState() {
	DeviceListPane  deviceListPane = getDeviceListPane();
	String  view = (deviceListPane != null) ? deviceListPane.getCurrentViewName() : null;
	// A missing pane or a null current view reads as unselected.
	return (view != null && view.equals(getValue(Action.ACTION_COMMAND_KEY)));
    }

    /** Performs this action.  @param evt the action event */
    public void actionPerformed(ActionEvent evt) {
	// The view to select is taken from the event's action command, not from this action's stored
	// value.
	doAction(evt.getActionCommand());
    }

    /** Called when a registered property's value changes.  @param evt
        the event */
    public void propertyChange(PropertyChangeEvent evt) {
	String  type = evt.getPropertyName();

	if (type == "view")
	    checkView();
	else if (type == "ancestor") {
	    Object  newAncestor = evt.getNewValue(), oldAncestor = evt.getOldValue();

	    // When the pane moves to another hierarchy, the modal-child listener follows it from the
	    // old ancestor's window to the new one. With no new ancestor, the action is disabled.
	    if (oldAncestor != null) {
		WindowManager.removeDocumentModalChildListener(SwingUtilities.windowForComponent(
									     (Component)oldAncestor), propertyChangeDelegate);
	    }
	    if (newAncestor != null) {
		WindowManager.addDocumentModalChildListener(SwingUtilities.windowForComponent(
									  (Component)newAncestor), propertyChangeDelegate);
	    }
	    setEnabled((newAncestor != null));
	} else if ("hasModalChildren".equalsIgnoreCase(type))
	    setEnabled(!((Boolean)evt.getNewValue()).booleanValue());
    }

    /** Performs this action.  @param view the view to select */
    protected void doAction(String view) {
	DeviceListPane  deviceListPane = getDeviceListPane();
	if (deviceListPane != null)
	    deviceListPane.setCurrentView(view);
    }

    /** Checks the view and changes the selection state if necessary. */
    protected void checkView() {
	setSelected(getState());
    }

    /** Returns the device list pane associated with this action.
        @return the device list pane associated with this action */
    protected DeviceListPane getDeviceListPane() {
	DeviceListPane  dlp = null;
	// The reference is null before any pane is set, and its referent may be null once the pane is
	// collected; both cases return null.
	if (deviceListPaneRef != null)
	    dlp = deviceListPaneRef.get();
	return dlp;
    }

}
