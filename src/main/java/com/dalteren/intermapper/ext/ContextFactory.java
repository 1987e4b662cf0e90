/*
 * Turns a ContextInfo into a context by its type. A window-menu type gets a context that reads the
 * info directly. The netflow and device helper-app types, and every other type, get builtin
 * contexts that copy the info's attributes.
 */
package com.dalteren.intermapper.ext;

/**
 * Makes the {@link Context} a {@link ContextInfo} describes, by its type.
 */
public final class ContextFactory
{
    private ContextFactory()
    {
    }

    public static Context createContext(ContextInfo info)
    {
        // Types compare ignoring case, so "NetFlowContext" matches too. A null type matches none
        // and, like any unknown type, falls through to a builtin context.
        String type = info.getType();
        if (WindowMenuContext.TYPE.equalsIgnoreCase(type))
            return new DefaultWindowMenuContext(info);
        if (NetFlowContext.TYPE.equalsIgnoreCase(type))
            return new DefaultNetFlowContext(info);
        if (DeviceHelperAppContext.TYPE.equalsIgnoreCase(type))
            return new DefaultDeviceHelperAppContext(info);
        return new DefaultBuiltinContext(info);
    }
}
