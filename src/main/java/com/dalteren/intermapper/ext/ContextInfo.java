/*
 * Carries what one context tag declared. The extension list fills it with addAttribute, and
 * ContextFactory picks the context kind from its type. The default contexts either copy its
 * attributes or read them live, which is why the map is visible to the package.
 */
package com.dalteren.intermapper.ext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes one context of an extension: its type (the tag, such as "windowmenucontext"), its
 * name, the extension's id and class, and the attributes of its tag. {@link ContextFactory} makes
 * the {@link Context} from it.
 */
public class ContextInfo
{
    private final String type;
    private final String name;
    private final String extensionID;
    /**
     * Stored for callers; the contexts made from this info do not copy it.
     */
    private final String extensionClass;
    /**
     * Insertion order is kept. Putting a key again replaces its value but keeps its place.
     */
    final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public ContextInfo(String type, String name, String extensionID, String extensionClass)
    {
        this.type = type;
        this.name = name;
        this.extensionID = extensionID;
        this.extensionClass = extensionClass;
    }

    public void addAttribute(String key, String value)
    {
        attributes.put(key, value);
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String getExtensionID()
    {
        return extensionID;
    }

    public String getExtensionClass()
    {
        return extensionClass;
    }
}
