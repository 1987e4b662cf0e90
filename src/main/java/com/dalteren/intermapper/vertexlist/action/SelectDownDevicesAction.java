/*
 * Status-based selection action whose enabled statuses come from a one-value array that is sorted
 * once at class load and returned by getEnabledStatuses.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.util.Arrays;

public class SelectDownDevicesAction extends DeviceStatusAction {
    private static final int[] DOWN_STATUSES = {
        7
    };

    static {
        Arrays.sort(DOWN_STATUSES);
    }


    public SelectDownDevicesAction(DeviceListPane dlp) {
        super("select-down-devices", dlp);
    }

    protected int[] getEnabledStatuses() {
        return DOWN_STATUSES;
    }

}
