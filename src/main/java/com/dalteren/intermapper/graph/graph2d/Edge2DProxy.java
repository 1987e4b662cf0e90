package com.dalteren.intermapper.graph.graph2d;

import com.dalteren.CDebug;

import java.beans.PropertyChangeListener;

/**
 * Holds an edge's endpoint IDs and display settings until createEdge2D builds the real Edge2D from
 * them; it is never attached to vertices itself.
 */
public class Edge2DProxy extends Edge2D {

  private final Object startID;
  private final Object endID;

  private String lineStyle;
  private String markType;
  private String markColor;
  private String rightAnts;
  private String leftAnts;
  private String startDrop;
  private String endDrop;

  /**
   * Creates an {@link Edge2D edge} proxy with the specified ID, that refers
   * to the specified start and end {@link Vertex2D vertices} by ID.
   * <P>
   * It initially <em>is not</em> attached to any vertices.
   * </P>
   */
  public Edge2DProxy(Object newID, Object start, Object end, boolean userDefined) {
    super(newID, userDefined);
    startID = start;
    endID = end;
  }

  public Object getStartID() {
    return startID;
  }

  public Object getEndID() {
    return endID;
  }

  /**
   * Store the visibility for the edge created later.
   */
  @Override
  public void setVisible(boolean b) {
    visible = b;
  }

  /**
   * Store the line width for the edge created later.
   */
  @Override
  public void setWidth(int w) {
    width = w;
  }

  @Override
  public void setStyle(String s) {
    // Setters here only store values; nothing repaints or fires events on a proxy.
    lineStyle = s;
  }

  @Override
  public void setHalo(String h) {
    halo = h;
  }

  @Override
  public void setDimmed(boolean b) {
    dimmed = b;
  }

  @Override
  public void setShadowed(boolean b) {
    shadowed = b;
  }

  /**
   * Store the mark type and color for the edge created later.
   */
  @Override
  public void setMark(String type, String color) {
    markType = type;
    markColor = color;
  }

  @Override
  public void setRightAnts(String ants) {
    rightAnts = ants;
  }

  @Override
  public void setLeftAnts(String ants) {
    leftAnts = ants;
  }

  @Override
  public void setStartDrop(String drop) {
    startDrop = drop;
  }

  @Override
  public void setEndDrop(String drop) {
    endDrop = drop;
  }

  // Not supported on a proxy.
  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    // Any listener registration throws, so property change events never reach a proxy.
    throw new IllegalStateException(
        "Edge2DProxy.setStart( Vertex2D ) " + "is not supported.");
  }

  // Not supported on a proxy.
  @Override
  public void setStart(Vertex2D startV) {
    // null is accepted as a no-op; only attaching a real vertex throws.
    if (startV != null) {
      throw new IllegalStateException("Edge2DProxy.setStart( Vertex2D ) " + "is not supported.");
    }
  }

  // Not supported on a proxy.
  @Override
  public void setEnd(Vertex2D endV) {
    if (endV != null) {
      throw new IllegalStateException("Edge2DProxy.setEnd( Vertex2D ) " + "is not supported.");
    }
  }

  // Not supported on a proxy.
  @Override
  public final void repaint(int x, int y, int w, int h) {
    throw new IllegalStateException("Edge2DProxy.repaint() " + "is not supported.");
  }

  // Not supported on a proxy.
  @Override
  public final boolean revalidate() {
    throw new IllegalStateException("Edge2DProxy.revalidate() " + "is not supported.");
  }

  /**
   * Create proper Edge2D contents from Edge2DProxy. Returns null, and logs a
   * warning, if either vertex no longer exists in the Map or has been removed.
   */
  public Edge2D createEdge2D(Graph2D g) {
    // Both ends must exist in the graph and still have a shape, otherwise null is returned. The
    // start is checked first, so when both ends fail only the start's problem is logged.
    final Vertex2D start = g.getVertex2D(startID);
    final Vertex2D end = g.getVertex2D(endID);
    String errMsg = null;
    Edge2D edge = null;

    if (start == null) {
      // 74 is only the builder's initial capacity.
      errMsg = new String(new StringBuilder(74).append("NULL start vertex for edge ").append(getID())
          .append(" : ").append(startID).append("\nThis edge will be ignored."));
    } else if (end == null) {
      errMsg = new String(new StringBuilder(74).append("NULL end vertex for edge ").append(getID())
          .append(" : ").append(endID).append("\nThis edge will be ignored."));
    } else if (start.getUI() == null) {
      final StringBuilder errBuf = new StringBuilder(74);

      errBuf.append("removed start vertex for edge ").append(getID()).append(" : ").append(startID);

      if (start instanceof Vertex2DProxy) {
        errBuf.append("\n(" + startID + " is a proxy.)");
      }

      errBuf.append("\nThis edge will be ignored.");

      errMsg = new String(errBuf);
    } else if (end.getUI() == null) {
      final StringBuilder errBuf = new StringBuilder(74);

      errBuf.append("removed end vertex for edge ").append(getID()).append(" : ").append(endID);

      if (end instanceof Vertex2DProxy) {
        errBuf.append("\n(" + endID + " is a proxy.)");
      }

      errBuf.append("\nThis edge will be ignored.");

      errMsg = new String(errBuf);
    } else {
      edge = new Edge2D(getID(), start, end, userDefined);
      // Stored settings are copied onto the new edge.
      edge.setShadowed(shadowed);
      edge.setVisible(visible);
      edge.setWidth(width);
      edge.setStyle(lineStyle);
      edge.setHalo(halo);
      edge.setDimmed(dimmed);

      // Ants are applied only when at least one ants or drop value was set, and the mark only when
      // a color was set.
      if (leftAnts != null || rightAnts != null || startDrop != null || endDrop != null) {
        edge.setAntsChange(leftAnts, rightAnts, startDrop, endDrop);
      }

      if (markColor != null) {
        edge.setMark(markType, markColor);
      }
    }

    if (errMsg != null) {
      CDebug.warn("Edge2DProxy", errMsg);
    }

    return edge;
  }

  @Override
  public String toString() {
    return new String(
        new StringBuilder(50).append("Edge2DProxy:").append(getID()).append(" [").append(startID)
            .append('-').append(endID).append(']'));
  }
}
