/*
 * Shared factory that builds a DefaultListEntry from an ID and a name; the attributes map is not
 * used.
 */
package com.dalteren.intermapper;

public class DefaultListEntryFactory
        implements ListEntryFactory<DefaultListEntry>
{
    public static final DefaultListEntryFactory INSTANCE
            = new DefaultListEntryFactory();
    
    public DefaultListEntry createListEntry(String name, Object ID,
                                            java.util.Map<?, String> attributes)
    {
        return new DefaultListEntry(ID, name);
    }
}
