/*
 * Opens the NetFlow extension window for selected devices, networks or a link. openFlowWindow
 * finds the server's NetFlow context and builds a DefaultNetFlowContext, an ExtensionWindow and a
 * FlowsExtensionHandler. It then fires attribute requests whose listeners pass each answer to the
 * handler under a numeric request type. parseResponseValues turns those answers into context data:
 * exporter addresses for type 103, an interface index for type 104, and plain addresses for every
 * other type. When no map is given, the device ids themselves are delivered as the address answer,
 * and exporters come from a server-wide property.
 */
package com.dalteren.intermapper.action;

import com.dalteren.AppInfo;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.ExtensionWindow;
import com.dalteren.intermapper.ext.ContextFactory;
import com.dalteren.intermapper.ext.ContextInfo;
import com.dalteren.intermapper.ext.DefaultNetFlowContext;
import com.dalteren.intermapper.ext.ExtensionInfo;
import com.dalteren.intermapper.ext.NetFlowContext;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.AddressDataParser;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.EmptyIterator;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * This action launches the net-flows server extension.
 */
public class FlowWindowAction extends BuiltinExtensionAction {
    
    public FlowWindowAction(CIMDocPanel panel) {
        super("net-flows-action", "com.dalteren.intermapper.flows", panel);
    }
    
    @Override
    protected final void openExtensionWindow(List<?> deviceIDs, List<?> networkIDs, Object graphID, IMConnection connection, Window window) {
        // Selections coming through this action carry no link, so edgeID is null here.
        openFlowWindow(deviceIDs, networkIDs, null, graphID, connection, window);
    }
    
    /**
     * Finds the <code>ContextInfo</code> for <code>NetFlow</code>.
     * The <code>server</code> may be disconnected.
     * @param server InterMapper server to check
     * @return <code>server</code> context information for
     *         <code>NetFlow</code>
     */
    public static ContextInfo getContextInfo(IMConnection server) {
        // The search stops at the first context, across extensions in iteration order, whose type
        // matches "netflowcontext" ignoring case. Null is returned when nothing matches or the
        // server is missing or disconnected.
        ContextInfo ctxt = null;
        final String type = "netflowcontext";
        if (type != null && server != null && server.isConnected()) {
            Iterator<ExtensionInfo> itr = server.getExtensions().iterator();
            while (ctxt == null && itr.hasNext()) {
                ExtensionInfo info = itr.next();
                // Null entries in either list are skipped.
                if (info != null) {
                    Iterator<ContextInfo> contextItr = info.getContexts();
                    while (ctxt == null && contextItr.hasNext()) {
                        ContextInfo contextInfo = contextItr.next();
                        if (contextInfo != null && type.equalsIgnoreCase(contextInfo.getType())) {
                            ctxt = contextInfo;
                        }
                    }
                }
            }
        }   
        return ctxt;
    }
    
    //
    // Begin Class Methods
    //
    
    /**
     * <p>Opens the flow monitor window for the specified device/network.
     * @param deviceIDs the selected device ids
     * @param networkIDs the selected network ids
     * @param edgeID selected link id (may be {@code null})
     * @param graphID the map that is being used to call for extension data
     * @param connection the server connection
     * @param window what called the flow window
     */
    public static void openFlowWindow(List<?> deviceIDs, List<?> networkIDs, Object edgeID, Object graphID, IMConnection connection, Window window) {
        if (connection != null) {
            ContextInfo contextInfo = getContextInfo(connection);
            // When no context is found, no window opens and no message is shown.
            if (contextInfo != null) {
                if (connection.isConnected() && !connection.isFlowsTurnedOffByNdd()) {
                    // The server name attribute is added only when not running as the console.
                    if (!AppInfo.isConsole()) {
                        contextInfo.addAttribute("servername", connection.getName());
                    }
                    // The cast expects the factory to return a NetFlowContext for this context
                    // info.
                    DefaultNetFlowContext ctxt = new DefaultNetFlowContext((NetFlowContext) ContextFactory.createContext(contextInfo));
                    // The administrator flag comes from the connection's user list.
                    ctxt.setAdministrator(connection.getUsers().isAdmin());
                    // The window's actions are the extension manager's menu action and a server
                    // settings action for the same connection.
                    ExtensionWindow extWindow = new ExtensionWindow(ctxt.getName(), ctxt.getExtensionID(), null, null, new Action[] { connection.getExtensionManager().getMenuAction(), new EditServerSettingsAction(connection)});
                    ExtensionHandler extHandler = new FlowsExtensionHandler(connection, extWindow, ctxt, contextInfo.getExtensionClass());
                    if (graphID != null) {
                        // Find address(es) for graph item
                        if (deviceIDs != null && deviceIDs.size() > 0) {
                            // The AddressDataParser is registered for the "addressdata" tag before
                            // the address request is sent.
                            connection.setTagParser("addressdata", new AddressDataParser());
                            // Device addresses come back as request type 0, and network subnets
                            // below as type 1; the handler stores both as addresses.
                            connection.getAttribute(graphID, deviceIDs, "address", new BuiltinExtensionAction.AddressDataListener(0, connection, extWindow, extHandler));
                        }
                        // Find address(es) for selected subnets
                        if (networkIDs != null && networkIDs.size() > 0) {
                            connection.getAttribute(graphID, networkIDs, "subnets", new BuiltinExtensionAction.AttributeListener(1, connection, extWindow, extHandler));
                        }
                        if (edgeID != null) {
                            // The link id is wrapped in a one-element list, and its
                            // interface.index answer is request type 104.
                            connection.getAttribute(graphID, Collections.singletonList(edgeID), "interface.index", new EdgeAttributeListener(FlowsExtensionHandler.INTERFACE_INDEX, connection, extWindow, extHandler));
                        }
                        // Exporters are requested for the whole map, with null ids, on every path
                        // that has a map.
                        connection.getAttribute(graphID, null, "exporters", new BuiltinExtensionAction.AttributeListener(FlowsExtensionHandler.EXPORTER_ADDRESS_LIST, connection, extWindow, extHandler));
                    } else {
                        // Request 0 is registered with the handler before its answer is delivered
                        // two lines below.
                        extHandler.addRequest(0);
                        connection.getProperty("exporters", new GlobalExportersListener(FlowsExtensionHandler.EXPORTER_ADDRESS_LIST, connection, extWindow, extHandler));
                        // The device ids list itself serves as the type-0 answer, so the handler
                        // casts each entry to String and adds it as an address.
                        extHandler.gotResponse(0, deviceIDs, false);
                    }
                } else if (connection.isFlowsTurnedOffByNdd()) {
                    OptionDialogFactory.showMessageDialog(window, GUIResources.getText("errors", "Could not load NetFlow Server Extension."),
                                               GUIResources.getText("errors", "Flows data collection has been turned off in 'New Device Detection' in Server Settings."), GUIResources.getText("errors", "NetFlow Error"), JOptionPane.OK_OPTION);
                }
            }
        } else {
            OptionDialogFactory.showMessageDialog(window, GUIResources.getText("errors", "Could not load NetFlow Server Extension."), GUIResources.getText("errors", "Not connected to an InterMapper Server."), GUIResources.getText("errors", "NetFlow Error"), JOptionPane.OK_OPTION);
        }
    }
    
    private static class FlowsExtensionHandler extends ExtensionHandler {
        
        /**
         * Request types beyond the address types 0 and 1 used by openFlowWindow.
         */
        public static final int EXPORTER_ADDRESS_LIST = 103;
        public static final int INTERFACE_INDEX = 104;
        
        public FlowsExtensionHandler(IMConnection connection, ExtensionWindow w, DefaultNetFlowContext ctxt, String className) {
            super(connection, w, ctxt, className);
        }
        
        @Override
        protected void parseResponseValues(int type, List<?> responseValues) {
            // A null list is treated as empty.
            Iterator<?> itr = (responseValues != null) ? responseValues.iterator() : EmptyIterator.getInstance();
            if (type == EXPORTER_ADDRESS_LIST) {
                while (itr.hasNext()) {
                    ((DefaultNetFlowContext) context).addExporter((String) itr.next());
                }
            } else if (type == INTERFACE_INDEX) {
                // Only the first value sets the interface; later values are ignored, and a null
                // first value leaves the interface unset.
                if (itr.hasNext()) {
                    java.lang.Object ifIndex = itr.next();
                    if (ifIndex != null)
                        ((DefaultNetFlowContext) context).setInterface(ifIndex.toString());
                }
            } else {
                while (itr.hasNext()) {
                    context.addAddress((String) itr.next());
                }
            }
        }
        
    }
    
    private static class EdgeAttributeListener extends BuiltinExtensionAction.AttributeListener {
        
        public EdgeAttributeListener(int attrType, IMConnection connection, Window w, ExtensionHandler handler) {
            super(attrType, connection, w, handler);
        }

        @Override
        public void handleKaliResponse(KaliResponse evt) {
            int error = evt.getResponseCode();
            if (error == KaliResponse.OK) {
                // Each AttributeValue is unwrapped to its raw value, so a two-value reply [a, b]
                // reaches the handler as a list of those two values; a null reply becomes an empty
                // list.
                List<?> attributes = (List<?>) evt.getValue();
                List<Object> indices;
                if (attributes != null) {
                    indices = new ArrayList<>(attributes.size());
                    Iterator<?> itr = attributes.iterator();
                    while (itr.hasNext()) {
                        AttributeValue value = (AttributeValue) itr.next();
                        indices.add(value.getValue());
                    }
                } else {
                    indices = Collections.emptyList();
                }
                extHandler.gotResponse(type, indices, false);
            } else {
                // Non-OK responses get the superclass's handling.
                super.handleKaliResponse(evt);
            }
        }
 
    }

    private static class GlobalExportersListener extends BuiltinExtensionAction.AttributeListener {
        
        public GlobalExportersListener(int attrType, IMConnection connection, Window w, ExtensionHandler handler) {
            super(attrType, connection, w, handler);
        }

        @Override
        public void handleKaliResponse(KaliResponse evt) {
            int error = evt.getResponseCode();
            if (error == KaliResponse.OK) {
                super.handleKaliResponse(evt);
            } else {
                // On any non-OK code, an empty exporter list is still delivered for this request
                // type instead of going through the superclass's handling.
                extHandler.gotResponse(type, Collections.EMPTY_LIST, false);
            }
        }

        
    }
    
}
