/*
 * Hands out one shared shape delegate per shape kind, each built once at class load by calling its
 * class's createUI with no component.
 */
package com.dalteren.intermapper.graph.graph2d.shape;

import java.util.HashMap;

public class Vertex2DShapeFactory
{
    private static final HashMap<Vertex2DShape.Shape, Vertex2DShape> shapeMap =
        new HashMap<Vertex2DShape.Shape, Vertex2DShape>(6);

    static {
        shapeMap.put(Vertex2DShape.Shape.rect, (Vertex2DShape)Vertex2DShapeRect.createUI(null));
        shapeMap.put(Vertex2DShape.Shape.oval, (Vertex2DShape)Vertex2DShapeOval.createUI(null));
        shapeMap.put(Vertex2DShape.Shape.wire, (Vertex2DShape)Vertex2DShapeWire.createUI(null));
        shapeMap.put(Vertex2DShape.Shape.cloud, (Vertex2DShape)Vertex2DShapeCloud.createUI(null));
        shapeMap.put(Vertex2DShape.Shape.text, (Vertex2DShape)Vertex2DShape.createUI(null));
        shapeMap.put(Vertex2DShape.Shape.icon, (Vertex2DShape)Vertex2DShapeIcon.createUI(null));
    }

    /**
     * Returns the same instance on every call for a kind, or null for a kind not in the map.
     */
    public static Vertex2DShape makeShape(Vertex2DShape.Shape shape)
    {
        return shapeMap.get(shape);
    }
}
