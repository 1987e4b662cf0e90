/*
 * Adds exporter addresses, an interface index and an administrator flag to a builtin context. A
 * copy made from a base gets its name, id, attributes and addresses, but it starts with no
 * exporters, a null interface and administrator false, and the caller then fills these in.
 */
package com.dalteren.intermapper.ext;

import java.util.ArrayList;
import java.util.List;

/**
 * The flows window's context, filled with the exporters and interface of the selection.
 */
public class DefaultNetFlowContext
extends DefaultBuiltinContext
implements NetFlowContext
{
    private final List<String> exporters = new ArrayList<String>();
    /**
     * Null until setInterface is called.
     */
    private String ifIndex;
    private boolean administrator;

    DefaultNetFlowContext(ContextInfo info)
    {
        super(info);
    }

    public DefaultNetFlowContext(NetFlowContext base)
    {
        super(base);
    }

    public void setAdministrator(boolean admin)
    {
        administrator = admin;
    }

    public boolean isAdministrator()
    {
        return administrator;
    }

    public void addExporter(String address)
    {
        exporters.add(address);
    }

    public String[] getExporters()
    {
        // Returns a new array on each call, like getAddresses.
        return exporters.toArray(new String[exporters.size()]);
    }

    public void setInterface(String index)
    {
        ifIndex = index;
    }

    public String getInterface()
    {
        return ifIndex;
    }

    @Override
    public String toString()
    {
        return super.toString() + " exporters=" + exporters + " interface=" + ifIndex;
    }
}
