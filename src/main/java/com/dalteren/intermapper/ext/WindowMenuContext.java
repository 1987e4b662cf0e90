/*
 * Context subtype identified by TYPE; it adds no methods of its own.
 */
package com.dalteren.intermapper.ext;

public interface WindowMenuContext
extends Context
{
    /****************************************************************
     * The type identifier of this <code>Context</code>.
     ****************************************************************/
    public static final String TYPE = "windowmenucontext";
}
