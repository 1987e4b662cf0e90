/*
 * Holds one vertex's layout state: its starting position, kept for undo, plus a current position
 * that grid layouts overwrite.
 */
package com.dalteren.intermapper.graph.graph2d.layout;

class GraphNode {
	final Object	id;
	final int		origX;
	final int		origY;
	float			x, y;
	float			fx, fy;

	GraphNode(final int xcoord, final int ycoord, final Object nodeID) {
		id = nodeID;
		origX = xcoord;
		x = xcoord;
		origY = ycoord;
		y = ycoord;
	}

	public Object getID() {
		return id;
	}

	@Override
	public String toString() {
		return (String) getID();
	}
}
