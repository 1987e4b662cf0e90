/*
 * Records one offered extension. The list parser adds its ContextInfo items in order, and callers
 * read them back through getContexts and use the jar name, version and prefetch flag to get the
 * client part.
 */
package com.dalteren.intermapper.ext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One extension a server offers (an &lt;extension&gt; of its &lt;extensionlist&gt;): its id, the jar
 * holding its client part, its version, whether to fetch the jar at once, and its contexts.
 */
public class ExtensionInfo
{
    private final String id;
    private final String jarName;
    private final String version;
    /**
     * Read through shouldPrefetch.
     */
    private final boolean prefetch;
    /**
     * Kept in the order added. getContexts hands out an iterator over this list itself, so the
     * iterator's remove would change it.
     */
    private final List<ContextInfo> contexts = new ArrayList<ContextInfo>();

    public ExtensionInfo(String id, String jarName, String version, boolean prefetch)
    {
        this.id = id;
        this.jarName = jarName;
        this.version = version;
        this.prefetch = prefetch;
    }

    public String getID()
    {
        return id;
    }

    public String getJarName()
    {
        return jarName;
    }

    public String getVersion()
    {
        return version;
    }

    public boolean shouldPrefetch()
    {
        return prefetch;
    }

    public void addContext(ContextInfo context)
    {
        contexts.add(context);
    }

    public Iterator<ContextInfo> getContexts()
    {
        return contexts.iterator();
    }

    @Override
    public String toString()
    {
        return id + " " + version + " (" + jarName + ")";
    }
}
