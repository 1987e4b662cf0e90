/*
 * Holds string attributes of one vertex, with every non-empty value passed through
 * CUtils.sanitizeCSVString, plus a Vertex2D reference that can be attached later.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.CUtils;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.util.HashMap;
import java.util.Map;

public class VertexInfo
{
    private final Map<String, String> info;
    private Vertex2D vertex;

    public VertexInfo(Map<?, String> infoMap)
    {
        // Sizes the map at about size × 4/3, so 6 entries get capacity 8 and fit under HashMap's
        // default 0.75 load factor without resizing.
        info = new HashMap<String, String>((int)(infoMap.size() * 1.3333334f));

        for(java.util.Map.Entry<?, String> e : infoMap.entrySet()) {
            Object key = e.getKey();
            String value = null;

            if(e.getValue() != null) {
                value = CUtils.sanitizeCSVString(e.getValue().toString());
            }

            // Keys are stored by toString and a null key stays null. Two keys with the same string
            // form collapse, and the later entry wins.
            info.put(key == null ? null : key.toString(), value);
        }
    }

    public void setInfo(String key, String value)
    {
        // Only non-empty values are sanitized; null and "" are stored unchanged.
        if(value != null && !value.isEmpty()) {
            value = CUtils.sanitizeCSVString(value);
        }
        info.put(key, value);
    }

    public String getInfo(String key)
    {
        return info.get(key);
    }

    public Vertex2D getVertex2D()
    {
        return vertex;
    }

    public void setVertex2D(Vertex2D vtx)
    {
        vertex = vtx;
    }

    @Override
    public String toString()
    {
        final StringBuilder buf = new StringBuilder(128);
        buf.append("VertexInfo: ").append(info);
        return new String(buf);
    }
}
