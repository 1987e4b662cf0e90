/*
 * Device threshold action fixed to the DISCARDS threshold type; all enabling and dialog logic
 * comes from the base class.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.AbstractInterfaceThresholdPane;
import com.dalteren.intermapper.CIMDocPanel;

public class DeviceDiscardsAndOutagesAction extends AbstractDeviceThresholdAction {
    public DeviceDiscardsAndOutagesAction(CIMDocPanel panel) {
        super("interface-discards-outages-action", panel, AbstractInterfaceThresholdPane.ThresholdType.DISCARDS);
    }
}
