/*
 * Builds maps as empty anonymous subclasses of Graph2D and adds Device vertices to them. Setting a
 * device's status moves it among the down, alarm and warning list models, and maintenance mode or
 * removal takes it out of them. Selecting with true adds or toggles a vertex, while false replaces
 * the selection. A second vertex made under a taken id replaces the first.
 */
package com.dalteren.intermapper.graph.graph2d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A map's selection, and its down, alarm and warning lists that follow the devices' status. */
class Graph2DTest {

	/**
	 * Each device is built with the graph and then added through addVertex.
	 */
	private static Device device(Graph2D graph, String id) {
		Device device = new Device(graph, id, null);
		graph.addVertex(device);
		return device;
	}

	@Test
	void statusListsFollowTheDevices() {
		Graph2D graph = new Graph2D("map", null) { };
		Device a = device(graph, "a");
		Device b = device(graph, "b");

		a.setStatus(Vertex2D.DOWN);
		b.setStatus(Vertex2D.CRITICAL);
		assertEquals(1, graph.getDownListModel().getSize());
		assertEquals(a, graph.getDownListModel().getElementAt(0));
		assertEquals(b, graph.getAlarmListModel().getElementAt(0));
		assertEquals(0, graph.getWarningListModel().getSize());

		a.setStatus(Vertex2D.WARNING);
		assertEquals(0, graph.getDownListModel().getSize());
		assertEquals(a, graph.getWarningListModel().getElementAt(0));

		a.setMaintenanceMode(true);
		// a leaves the warning list although its status is still WARNING.
		assertEquals(0, graph.getWarningListModel().getSize());

		graph.removeVertex(b);
		assertEquals(0, graph.getAlarmListModel().getSize());
	}

	@Test
	void selectingTogglesOrReplacesTheSelection() {
		Graph2D graph = new Graph2D("map", null) { };
		Device a = device(graph, "a");
		Device b = device(graph, "b");
		Device c = device(graph, "c");

		graph.selectVertex(a, false);
		graph.selectVertex(b, true);
		assertEquals(2, graph.getSelectedVertexCount());

		// Selecting an already selected vertex with true removes it and leaves the rest selected.
		graph.selectVertex(a, true);
		assertFalse(graph.isSelected(a));
		assertTrue(graph.isSelected(b));

		graph.selectVertex(c, false);
		assertEquals(1, graph.getSelectedVertexCount());
		assertTrue(graph.isSelected(c));
	}

	@Test
	void aVertexCreatedUnderATakenIdReplacesTheOldOne() {
		Graph2D graph = new Graph2D("map", null) { };
		Device old = device(graph, "a");
		// Only constructed, never passed to addVertex, yet the graph still holds one component and
		// the old device has lost its parent.
		Device replacement = new Device(graph, "a", null);
		assertEquals(1, graph.getComponentCount());
		assertNull(old.getParent());
		assertSame(graph, replacement.getParent());
	}
}
