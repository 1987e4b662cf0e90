/*
 * Base for device list actions whose enabled state follows the pane they act on. setDeviceListPane
 * subscribes the action to the pane's "connected" and "ancestor" properties, and for
 * document-modal actions to the window manager's modal-child events. propertyChange turns each of
 * these events into a setEnabled call. setEnabled enables only when the pane's server is
 * connected, supports getMinimumProtocolVersion and, for document-modal actions, the pane's window
 * has no modal child open. Subclasses narrow this by overriding setEnabled and calling super, so
 * setEnabled(true) means "enable if every condition allows".
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

public abstract class DeviceListAction
extends AbstractAction implements PropertyChangeListener {

    /**
     * Registered with the pane and the window manager in place of the action itself; events routed
     * through it arrive at propertyChange.
     */
    protected final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);

    protected DeviceListPane deviceListPane;


    public DeviceListAction(String name, DeviceListPane win) {
        super(name);
        setDeviceListPane(win);
    }

    public void setEnabled(boolean b) {
        IMConnection serverConnection = null;
        if (deviceListPane != null) {
            serverConnection = deviceListPane.getServer();
        }

        String minVersion = getMinimumProtocolVersion();

        // A null minimum version skips the protocol check, and the modal-child test applies only
        // when isDocumentModal returns true.
        setEnabledImpl(b && serverConnection != null && serverConnection.isConnected()
                && (minVersion == null || serverConnection.supportsProtocolVersion(minVersion))
                && (!(isDocumentModal())
                || !(WindowManager.hasModalChild(SwingUtilities.windowForComponent(deviceListPane)))));
    }


    protected String getMinimumProtocolVersion() {
        return null;
    }


    /**
     * The one place where the computed state reaches AbstractAction, below every setEnabled
     * override.
     */
    protected void setEnabledImpl(boolean b) {
        super.setEnabled(b);
    }


    public void setDeviceListPane(DeviceListPane win) {
        // Setting the same pane again does nothing, so listeners are never registered twice.
        if (deviceListPane != win) {
            if (deviceListPane != null) {
                deviceListPane.removePropertyChangeListener("connected", propertyChangeDelegate);
                deviceListPane.removePropertyChangeListener("ancestor", propertyChangeDelegate);
            }

            if (isDocumentModal()) {
                if (deviceListPane != null) {
                    WindowManager.removeDocumentModalChildListener(SwingUtilities.windowForComponent(deviceListPane), propertyChangeDelegate);
                }
                if (win != null) {
                    WindowManager.addDocumentModalChildListener(SwingUtilities.windowForComponent(win), propertyChangeDelegate);
                }
            }
            deviceListPane = win;
            if (deviceListPane != null) {
                deviceListPane.addPropertyChangeListener("connected", propertyChangeDelegate);
                deviceListPane.addPropertyChangeListener("ancestor", propertyChangeDelegate);
            }

            setEnabled(deviceListPane != null);
        }
    }


    public void propertyChange(PropertyChangeEvent evt) {
        String type = evt.getPropertyName();
        if ("connected".equals(type)) {
            setEnabled(deviceListPane.isConnected());
        } else if ("ancestor".equals(type)) {
            Object newAncestor = evt.getNewValue();
            Object oldAncestor = evt.getOldValue();
            if (oldAncestor != null) {
                WindowManager.removeDocumentModalChildListener(SwingUtilities.windowForComponent((Component)oldAncestor),
                        propertyChangeDelegate);
            }
            if (newAncestor != null) {
                WindowManager.addDocumentModalChildListener(SwingUtilities.windowForComponent((Component)newAncestor),
                        propertyChangeDelegate);
            }
            // When the pane moves to another window, the modal-child listener moves with it;
            // leaving every window disables the action.
            setEnabled(newAncestor != null);
        } else if ("hasModalChildren".equalsIgnoreCase(type)) {
            setEnabled(!isDocumentModal() || !(Boolean)evt.getNewValue());
        }
    }


    protected boolean isDocumentModal() {
        return false;
    }
}
