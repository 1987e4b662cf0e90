/*
 * A Vertex2D that reports type 2 and otherwise keeps Vertex2D behaviour.
 */
package com.dalteren.intermapper.graph.graph2d;

public class SubMap extends Vertex2D {

	public SubMap(Graph2D graph, Object newID, Object imid) {
		super(graph, newID, imid);
	}

	public int getType() {
		return 2;
	}
}
