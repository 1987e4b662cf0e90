/*
 * Device threshold action fixed to the TRAFFIC threshold type; enabling and dialog logic are
 * inherited from the base class.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.AbstractInterfaceThresholdPane;
import com.dalteren.intermapper.CIMDocPanel;

public class DeviceUtilizationAction extends AbstractDeviceThresholdAction {
    public DeviceUtilizationAction(CIMDocPanel panel) {
        super("interface-utilization-action", panel, AbstractInterfaceThresholdPane.ThresholdType.TRAFFIC);
    }
}
