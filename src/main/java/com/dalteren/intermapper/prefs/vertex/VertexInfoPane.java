/*
 * Base for the panes of a vertex info window. It holds the server connection, a fixed map ID, a
 * changeable target ID and an editable flag that starts false. Subclasses mirror the flag into
 * their widgets and reload from a VertexInfo through refresh.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;

import java.awt.Container;
import java.awt.Dimension;

public abstract class VertexInfoPane
    extends AbstractPreferencePane
{
    private final IMConnection connection;
    private final Object mapID;
    private Object targetID;
    private boolean editable;

    public VertexInfoPane(IMConnection cxn, Object mID, Object tgtID)
    {
        connection = cxn;
        mapID = mID;
        setTargetID(tgtID);
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable(boolean high)
    {
        editable = high;
    }

    @Override
    public void refresh()
    {
    }

    /**
     * Called with freshly fetched info; implementations may change the target ID and contents.
     */
    public abstract void refresh(VertexInfo vi);

    protected IMConnection getConnection()
    {
        return connection;
    }

    protected Object getMapID()
    {
        return mapID;
    }

    protected Object getTargetID()
    {
        return targetID;
    }

    protected void setTargetID(Object tgtID)
    {
        targetID = tgtID;
    }

    @Override
    public boolean getScrollableTracksViewportWidth()
    {
        // Stretches to the viewport only when the parent is wider than the minimum width. A
        // 700-pixel parent with a 600-pixel minimum gives true; a 500-pixel parent gives false, so
        // a scroll pane scrolls horizontally. With no parent the result is false.
        Container p = getParent();
        if(p != null) {
            int cSize = p.getWidth();
            Dimension tSize = getMinimumSize();
            if(cSize > tSize.width) {
                return true;
            }
        }
        return false;
    }
}
