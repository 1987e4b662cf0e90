/*
 * Builds a device helper-app context from its info, or copies one and sets its map id for one use.
 */
package com.dalteren.intermapper.ext;

/**
 * A device helper-app context for the devices of one map (attribute "mapid").
 */
public class DefaultDeviceHelperAppContext
extends DefaultBuiltinContext
implements DeviceHelperAppContext
{
    DefaultDeviceHelperAppContext(ContextInfo info)
    {
        super(info);
    }

    public DefaultDeviceHelperAppContext(DeviceHelperAppContext base, String mapID)
    {
        super(base);
        // Sets or replaces mapid on the copy only, leaving the base unchanged.
        attributes.put("mapid", mapID);
    }
}
