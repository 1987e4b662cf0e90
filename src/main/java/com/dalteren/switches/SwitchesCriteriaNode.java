/*
 * Holds an immutable entry of the switch criteria tree: path, ID, display name, info text, a count
 * and flags. toString returns the name for display. Two nodes are equal when their ID, path and
 * name all match. The hash uses only the ID, which keeps it consistent with equals because equal
 * nodes always share an ID.
 */
package com.dalteren.switches;

class SwitchesCriteriaNode
{
    private final String path;

    private final String id;

    private final String name;

    private final int count;

    private final String flags;

    private final String info;

    public SwitchesCriteriaNode(String path, String id, String name, String info, int count, String flags)
    {
        this.path = path;
        this.id = id;
        this.name = name;
        this.count = count;
        this.info = info;
        this.flags = flags;
    }

    public String getID()
    {
        return id;
    }

    public String getPath()
    {
        return path;
    }

    public String getName()
    {
        return name;
    }

    public String getInfo()
    {
        return info;
    }

    public String getFlags()
    {
        return flags;
    }

    public int getCount()
    {
        return count;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        boolean equal = false;
        if (o instanceof SwitchesCriteriaNode)
        {
            SwitchesCriteriaNode otherNode = (SwitchesCriteriaNode)o;
            // Count, info and flags are left out of the comparison, so nodes that differ only in
            // those fields are equal.
            equal = otherNode.getID().equals(getID()) &&
                    otherNode.getPath().equals(getPath()) &&
                    otherNode.getName().equals(getName());
        }
        return equal;
    }
}
