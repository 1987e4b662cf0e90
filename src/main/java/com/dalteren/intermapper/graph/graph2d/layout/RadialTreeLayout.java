/*
 * Places tree nodes on circles around their parents and then moves the matching graph vertices
 * there. layoutRoot puts the root's children evenly around a full circle of radius 200 about the
 * root. layoutChild fans each node's children over a half circle centred on the direction that
 * node was placed in, recursing with a radius derived from the spacing between siblings.
 * translateVertices finally moves each vertex to its node's truncated position.
 */
package com.dalteren.intermapper.graph.graph2d.layout;

import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.Point;
import java.util.Iterator;

public class RadialTreeLayout extends AbstractTreeLayout {
	private static final int	STARTING_RADIUS	= 200;
	private static final float	ARC_ANGLE		= (float)Math.PI;

	public RadialTreeLayout() {
		super();
	}

	/**
	 * Skips null nodes and nodes whose vertex is not in the graph.
	 */
	@Override
	protected void translateVertices(final Graph2D graph2D, final GraphTree tree) {
		if (tree != null && graph2D != null) {
			final Iterator<GraphTreeNode> nodes = tree.iterator();
			GraphTreeNode node;
			Vertex2D vertex;
			final Point pt = new Point();
			while (nodes.hasNext()) {
				node = nodes.next();
				if (node != null) {
					vertex = graph2D.getVertex2D(node.getID());
					if (vertex != null) {
						vertex.getOrigin(pt);
						vertex.translate((int)(node.x - pt.x), (int)(node.y - pt.y));
					}
				}
			}
		}
	}

	@Override
	protected void layoutRoot(final GraphTreeNode root) {
		layoutRoot(root, STARTING_RADIUS);
	}

	private static void layoutRoot(final GraphTreeNode node, final float radius) {
		final int numChildren = node.getChildCount();

		if (numChildren > 0) {
			float angleDelta, angle;
			float x, y;

			{
				final Iterator<GraphTreeNode> children = node.children();
				GraphTreeNode child;

				x = node.x;
				y = node.y;
				// Children sit at angles 0, Δ, 2Δ and so on, in radians from the x axis; four
				// children, for example, are a quarter turn apart.
				angleDelta = (float)(Math.PI * 2.0 / numChildren);

				float childRadius;

				if (numChildren > 1) {
					// Law of sines in the isosceles triangle between neighbouring children
					final double childArc = angleDelta / 2.0;
					final double centralArc = (Math.PI - childArc) / 2.0;

					// This is the chord spanning half the sibling step: with 4 children Δ = π/2,
					// so 200·sin(π/4)/sin(3π/8) ≈ 153, which equals 2·200·sin(22.5°).
					childRadius = (float)(radius * Math.sin(childArc) / Math.sin(centralArc));
				}
				else {
					// A single child has no sibling spacing, so the next level uses half the
					// radius.
					childRadius = radius / 2.0f;
				}

				for (angle = 0.0f; children.hasNext(); angle += angleDelta) {
					child = children.next();
					child.x = (float)(radius * Math.cos(angle)) + x;
					child.y = (float)(radius * Math.sin(angle)) + y;
					layoutChild(child, angle, ARC_ANGLE, childRadius);
				}
			}
		}
	}

	/**
	 * Children are placed at distance radius from the node; the radius computed here is passed
	 * down for the next level only.
	 */
	private static void layoutChild(final GraphTreeNode node, final float baseAngle, final float arcAngle, final float radius) {
		final int numChildren = node.getChildCount();

		if (numChildren > 0) {
			final Iterator<GraphTreeNode> children = node.children();
			GraphTreeNode child;
			float x, y;
			float angleDelta, angle;
			float childRadius;

			x = node.x;
			y = node.y;
			// Dividing by n+1 leaves a margin of one step at each end of the arc.
			angleDelta = arcAngle / (numChildren + 1);
			angle = baseAngle;

			if (numChildren > 1) {
				// Law of sines in the isosceles triangle between neighbouring children
				final double childArc = angleDelta / 2.0;
				final double centralArc = (Math.PI - childArc) / 2.0;

				childRadius = (float)(radius * Math.sin(childArc) / Math.sin(centralArc));

				// Spread the children over the arc centered on the base angle
				angle += angleDelta - arcAngle / 2.0f;

				// With arc π and 3 children, Δ = π/4 and the angles run base − π/4, base, base +
				// π/4.
				while (children.hasNext()) {
					child = children.next();
					child.x = (float)(radius * Math.cos(angle)) + x;
					child.y = (float)(radius * Math.sin(angle)) + y;
					layoutChild(child, angle, ARC_ANGLE, childRadius);
					angle += angleDelta;
				}
			}
			else {
				child = children.next();

				// A single child continues straight along baseAngle; its children keep the radius
				// if there are several, otherwise the radius grows by half, capped at 200.
				if (child.getChildCount() > 1) {
					childRadius = radius;
				}
				else {
					childRadius = Math.min(1.5f * radius, STARTING_RADIUS);
				}

				child.x = (float)(radius * Math.cos(angle)) + x;
				child.y = (float)(radius * Math.sin(angle)) + y;
				layoutChild(child, angle, ARC_ANGLE, childRadius);
			}
		}
	}
}
