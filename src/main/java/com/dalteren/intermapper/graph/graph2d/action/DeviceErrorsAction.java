/*
 * Device threshold action fixed to the ERRORS threshold type; everything else is inherited from
 * the base class.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.AbstractInterfaceThresholdPane;
import com.dalteren.intermapper.CIMDocPanel;

public class DeviceErrorsAction extends AbstractDeviceThresholdAction {
    public DeviceErrorsAction(CIMDocPanel panel) {
        super("interface-errors-action", panel, AbstractInterfaceThresholdPane.ThresholdType.ERRORS);
    }
}
