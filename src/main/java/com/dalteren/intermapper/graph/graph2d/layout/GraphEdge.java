/*
 * Pairs a start node with an end node, both fixed once built.
 */
package com.dalteren.intermapper.graph.graph2d.layout;

class GraphEdge {
    final GraphNode start, end;

    GraphEdge(GraphNode s, GraphNode e) {
        start = s;
        end = e;
    }
}
