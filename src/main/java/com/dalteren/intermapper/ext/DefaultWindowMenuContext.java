/*
 * Reads the name, id and attributes live from the ContextInfo it wraps, so attributes added to the
 * info later are seen here, unlike in the copying builtin contexts.
 */
package com.dalteren.intermapper.ext;

/**
 * A window-menu context read from its {@link ContextInfo}.
 */
public class DefaultWindowMenuContext
implements WindowMenuContext
{
    private final ContextInfo info;

    public DefaultWindowMenuContext(ContextInfo info)
    {
        this.info = info;
    }

    public String getName()
    {
        return info.getName();
    }

    public String getExtensionID()
    {
        return info.getExtensionID();
    }

    public String getAttribute(String key)
    {
        return info.attributes.get(key);
    }
}
