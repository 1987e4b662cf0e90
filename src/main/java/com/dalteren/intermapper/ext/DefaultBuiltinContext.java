/*
 * Holds a context's name, extension id, attributes and device addresses. One constructor copies
 * them from a ContextInfo. The public constructor copies another context, so each use starts from
 * a fresh object that callers fill with addAddress before the extension reads getAddresses.
 */
package com.dalteren.intermapper.ext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A context to which the addresses of the chosen devices are added before the extension opens.
 */
public class DefaultBuiltinContext
implements BuiltinContext
{
    private final String name;
    private final String extensionID;
    /**
     * Protected so subclasses can add attributes, as DefaultDeviceHelperAppContext does with
     * mapid.
     */
    protected final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<String> addresses = new ArrayList<String>();

    DefaultBuiltinContext(ContextInfo info)
    {
        name = info.getName();
        extensionID = info.getExtensionID();
        // The attributes are copied, so later addAttribute calls on the info do not reach this
        // context.
        attributes.putAll(info.attributes);
    }

    /** A copy of the given context, to be filled for one use */
    public DefaultBuiltinContext(Context base)
    {
        name = base.getName();
        extensionID = base.getExtensionID();
        // Only another DefaultBuiltinContext passes on attributes and addresses. Any other Context
        // gives just its name and extension id, since the interface cannot list its attributes.
        if (base instanceof DefaultBuiltinContext) {
            attributes.putAll(((DefaultBuiltinContext) base).attributes);
            // Copied addresses stay, so addAddress on the copy appends to those of the base.
            addresses.addAll(((DefaultBuiltinContext) base).addresses);
        }
    }

    public String getName()
    {
        return name;
    }

    public String getExtensionID()
    {
        return extensionID;
    }

    public String getAttribute(String key)
    {
        return attributes.get(key);
    }

    public void addAddress(String address)
    {
        addresses.add(address);
    }

    public String[] getAddresses()
    {
        // Returns a new array on each call, so changing the array leaves the context's list alone.
        return addresses.toArray(new String[addresses.size()]);
    }

    @Override
    public String toString()
    {
        return name + " (" + extensionID + ") addresses=" + addresses + " attributes=" + attributes;
    }
}
