/*
 * Status-based selection action that supplies a fixed set of four status values.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.util.Arrays;

public class SelectUpDevicesAction extends DeviceStatusAction {
    private static final int[] UP_STATUSES = {
        3,
        5,
        4,
        6
    };

    static {
        // Sorting at class load turns the listed order 3, 5, 4, 6 into 3, 4, 5, 6, which is the
        // array every getEnabledStatuses call returns.
        Arrays.sort(UP_STATUSES);
    }


    public SelectUpDevicesAction(DeviceListPane dlp) {
        super("select-up-devices", dlp);
    }

    protected int[] getEnabledStatuses() {
        return UP_STATUSES;
    }

}
