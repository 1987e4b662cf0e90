/*
 * Extends the address context with flow exporters, an interface and an administrator flag;
 * ContextFactory builds a DefaultNetFlowContext for its tag.
 */
package com.dalteren.intermapper.ext;

/**
 * The context of the flows window: the flow exporters, the link's interface and whether the user
 * administers the server.
 */
public interface NetFlowContext
extends BuiltinContext
{
    public static final String TYPE = "netflowcontext";

    String[] getExporters();

    String getInterface();

    boolean isAdministrator();
}
