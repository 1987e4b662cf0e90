/*
 * Tags a context as devicehelperappcontext, which ContextFactory matches to build a
 * DefaultDeviceHelperAppContext.
 */
package com.dalteren.intermapper.ext;

/**
 * The context of an extension offered in a device's helper-app menu.
 */
public interface DeviceHelperAppContext
extends Context
{
    public static final String TYPE = "devicehelperappcontext";
}
