/*
 * Gives an extension its name, the owning extension's id and string attributes looked up by key;
 * every context kind here builds on it.
 */
package com.dalteren.intermapper.ext;

/**
 * What an {@link Extension} is opened for: a name, the extension's id and named attributes.
 */
public interface Context
{
    String getName();

    String getExtensionID();

    /** @return the attribute's value, or null when it is not set */
    String getAttribute(String key);
}
