/*
 * Adds device addresses to a context. ContextFactory builds this kind for any type it does not
 * otherwise know, so TYPE is not checked there.
 */
package com.dalteren.intermapper.ext;

/**
 * A context for the devices whose addresses it holds.
 */
public interface BuiltinContext
extends Context
{
    public static final String TYPE = "builtincontext";

    String[] getAddresses();
}
