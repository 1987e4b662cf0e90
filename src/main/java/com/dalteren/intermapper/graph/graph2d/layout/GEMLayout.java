package com.dalteren.intermapper.graph.graph2d.layout;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.Edge;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.GenericKaliEditContainer;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DOriginEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTranslateEdit;
import com.dalteren.util.EmptyIterator;
import com.dalteren.util.StringComparator;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.undo.UndoableEdit;

/**
 * <p>
 * GEMLayout is an implementation of the Graph Energy-based Minimization (GEM) algorithm for
 * positioning nodes in a Graph.</p>
 * 
 * <p>
 * This algorithm treats Nodes as particles with mass, temperature and skew, and treats Edges as
 * springs that attach the particles into a larger system. During each iteration, each particle
 * calculates the repulsive forces from the other particles, a gravity force towards the center of
 * the system, a small random impulse and the attractive forces of the Edges that connect it to
 * other particles. The resulting force vector is scaled by the particle's temperature, which is
 * raised or lowered depending on whether the particle oscillates or rotates.</p>
 * 
 * <p>
 * Repulsive forces in the main pass are approximated with a quad-tree that stores the combined
 * center of mass of nearby particles.</p>
 * 
 * <p>
 * Leaf nodes that hang off a single node are folded into that node as children of a supernode.
 * Supernodes with at least MINIMUM_SUPERNODE_SIZE children are laid out separately as clusters;
 * smaller ones are dissolved back into the main graph. Unconnected nodes are gathered into a
 * single island cluster.</p>
 */
public class GEMLayout extends GraphLayout {
	/**
	 * Default for whether all forest trees are connected to a central vertex.
	 */
	public static final boolean CONNECT_ALL_CLUSTERS = true;

	/**
	 * Top-level gravity factor; clusters use SUB_GRAVITY. Both defaults apply when the constructor
	 * gets a value ≤ 0.
	 */
	public static final float MACRO_GRAVITY = 0.125f;

	public static final float SUB_GRAVITY = 0.0625f;

	/**
	 * Default ideal spring lengths for the top level and inside clusters.
	 */
	public static final float MACRO_IDEAL_SPRING_LEN = 60.0f;

	public static final float SUB_IDEAL_SPRING_LEN = 77.0f;

	/**
	 * doGEMLayout keeps iterating while any particle is above this value; it is not a floor on
	 * temperature.
	 */
	private static final float MIN_TEMP = 3.0f;

	/**
	 * Upper bound on temperature, which is also the step length.
	 */
	private static final float MAX_TEMP = 256.0f;

	private static final float START_TEMP = 10.0f;

	private static final float MIN_DISTANCE = 0.01f;

	/**
	 * The random impulse length lies in [-16, 16).
	 */
	private static final float MAX_RANDOM_IMPULSE = 32.0f;

	/**
	 * π/6, so COS_OSCILLATION is cos(π/12), about 0.966.
	 */
	private static final float OSCILLATION_ANGLE = 0.5235988f;

	private static final float OSCILLATION_TEMP_DELTA = (1f/3f);

	/**
	 * π/3, so SIN_ROTATION is sin(π/2 + π/6), about 0.866.
	 */
	private static final float ROTATION_ANGLE = 1.0471976f;

	/**
	 * A quad node is treated as one mass when width²/distance² ≤ this value.
	 */
	private static final float FADE_TOLERANCE = 1.0f;

	/**
	 * Supernodes with fewer children are dissolved, except the island cluster.
	 */
	private static final int MINIMUM_SUPERNODE_SIZE = 4;

	private static final int CHILD_DISTANCE = 20;

	/**
	 * Eight offsets per ring: west, east, north, south, then the four diagonals, which lie √2
	 * farther out.
	 */
	private static final int[] STAR_FACTOR_X = new int[] { -1, 1, 0, 0, -1, 1, 1, -1 };

	private static final int[] STAR_FACTOR_Y = new int[] { 0, 0, -1, 1, 1, -1, 1, -1 };

	private static final float COS_OSCILLATION = (float) Math.cos(OSCILLATION_ANGLE / 2);

	private static final float SIN_ROTATION = (float) Math.sin(Math.PI / 2 + ROTATION_ANGLE / 2);

	protected final String CALCULATING_STATUS;

	protected final String CALCULATING_LINKS_STATUS;

	protected final String CALCULATING_NODES_STATUS;

	protected final String UPDATING_NODE_STATUS;


	/**
	 * These hold ideal spring lengths, not stiffness.
	 */
	private final float macroSpringK;

	private final float subSpringK;
		
	private final float macroGravity;

	private final float subGravity;
	
	private final boolean useSpringsInClusters;

	/**
	 * If true, the parents of clusters stay in place while their child nodes are laid out around
	 * them.
	 */
	private final boolean clusterParentsAreStationary;

	/**
	 * If true, then the parent nodes act as the gravity center for the child nodes of their
	 * cluster instead of the center of the cluster.
	 */
	private final boolean parentsAreClusterGravityWells;

	/**
	 * Causes the spring to try to maintain a minimum distance between the centers of the connected
	 * {@link GEMParticle} bubbles rather than between their closest edges.
	 */
	private final boolean applySpringsToCenters;

	/**
	 * Specifies whether all forest trees are connected to a central vertex.
	 */
	private final boolean connectAllClusters;

	/**
	 * Written by initLayout and taken and cleared by doLayoutImpl, always under this object's
	 * lock.
	 */
	protected WorkUnit nextWorkUnit;

	/**
	 * The particles of the last layout run.
	 */
	protected GEMParticle currentParticles[];

	protected Point2D currentCenter = new Point2D.Float();

	/**
	 * The original starting position for GEMLayout (used to account for any shifts away from it
	 * when updating Node positions).
	 */
	protected int originalCenterX, originalCenterY;

	public GEMLayout() {
		this(MACRO_IDEAL_SPRING_LEN, SUB_IDEAL_SPRING_LEN, MACRO_GRAVITY, SUB_GRAVITY, true, false,
				false, true, true);
	}

	public GEMLayout(float macroSpring, float subSpring, float macroG, float subG,
			boolean ringClusters, boolean stationaryParents, boolean parentGravity,
			boolean springsAttachToCenter, boolean connectClusters) {
		CALCULATING_STATUS = GUIResources.getText("label", "Calculating forces...");
		CALCULATING_LINKS_STATUS = GUIResources.getText("label", "Calculating link forces...");
		CALCULATING_NODES_STATUS = GUIResources.getText("label", "Calculating node forces...");
		UPDATING_NODE_STATUS = GUIResources.getText("label", "Updating node position...");

		// Non-positive arguments fall back to the defaults, so passing 0 for all four values
		// matches the no-argument constructor for them.
		if (macroSpring <= 0.0f) {
			macroSpring = MACRO_IDEAL_SPRING_LEN;
		}
		this.macroSpringK = macroSpring;

		if (subSpring <= 0.0f) {
			subSpring = SUB_IDEAL_SPRING_LEN;
		}
		this.subSpringK = subSpring;

		if (macroG <= 0.0f) {
			macroG = MACRO_GRAVITY;
		}
		this.macroGravity = macroG;

		if (subG <= 0.0f) {
			subG = SUB_GRAVITY;
		}
		this.subGravity = subG;

		this.useSpringsInClusters = ringClusters;
		this.clusterParentsAreStationary = stationaryParents;
		this.parentsAreClusterGravityWells = parentGravity;
		this.applySpringsToCenters = springsAttachToCenter;

		this.connectAllClusters = connectClusters;

		// initialize to known state.
		stop();
	}

	/**
	 * Builds the next work unit from the chosen vertices. It folds leaves into their one neighbor,
	 * gathers unconnected vertices, dissolves small supernodes and links forest roots to an
	 * anchor. With fewer than two vertices nothing is queued.
	 */
	@Override
	protected void initLayout(Graph2D graph2D, int numNodes, Iterator<Vertex2D> vertexItr,
			boolean onlySelected, boolean onlyVisible) {
		Point pt = new Point();
		List<Vertex2D> vertices = new LinkedList<Vertex2D>();
		Map<Object, GEMParticle> particleMap = new HashMap<Object, GEMParticle>(numNodes);

		Map<Object, GEMParticle> supergraphMap = new HashMap<Object, GEMParticle>(numNodes / 4);
		// TreeMaps order by the IDs' natural ordering, so the IDs must be mutually comparable.
		// That order decides the island host and the largest cluster on ties.
		Map<Object, GEMParticle> subgraphs = new TreeMap<Object, GEMParticle>();
		List<AbstractTreeLayout.GraphTree> forest = new LinkedList<AbstractTreeLayout.GraphTree>();
		Map<Object, AbstractTreeLayout.GraphTreeNode> treeNodes = new HashMap<Object, AbstractTreeLayout.GraphTreeNode>(
				vertices.size(), 1.0f);
		AbstractTreeLayout.GraphTreeFactory treeFactory;
		if (connectAllClusters) {
			treeFactory = new AbstractTreeLayout.DefaultGraphTreeFactory();
		} else {
			treeFactory = null;
		}

		int totalX = 0, totalY = 0;
		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
		Vertex2D node;

		// get the positions of the particles and their bounding box.
		while (vertexItr.hasNext()) {
			node = vertexItr.next();
			if (node == null) {
				continue;
			}
			// background vertices are not laid out
			if ((onlyVisible && !node.isVisible()) || node.getType() == Vertex2D.BACKGROUND) {
				continue;
			}
			vertices.add(node);
			// createGraphNode also writes the vertex origin into pt.
			GEMParticle particle = (GEMParticle) createGraphNode(node, pt);

			particle.temp = START_TEMP;
			totalX += pt.x;
			totalY += pt.y;
			if (pt.x < minX) {
				minX = pt.x;
			}
			if (pt.x > maxX) {
				maxX = pt.x;
			}
			if (pt.y < minY) {
				minY = pt.y;
			}
			if (pt.y > maxY) {
				maxY = pt.y;
			}
			particleMap.put(particle.id, particle);

			if (connectAllClusters && !treeNodes.containsKey(node.getID())) {
				forest.add(AbstractTreeLayout.findTreeBFS(node, treeNodes, !onlySelected,
						onlyVisible, treeFactory));
			}
		}

		int numParticles = vertices.size();

		if (numParticles > 1) {
			Edge2D edge;
			Vertex2D otherNode;
			Object id, otherID;
			GEMParticle particle, otherParticle;
			int degree;

			// create particle connections based on the outgoing links.
			Iterator<Vertex2D> vtxItr = vertices.iterator();
			Map<Object, GEMParticle> leafMap = new TreeMap<Object, GEMParticle>();
			Map<Object, GEMParticle> islandMap = new TreeMap<Object, GEMParticle>();
			while (vtxItr.hasNext()) {
				node = vtxItr.next();
				id = node.getID();
				particle = particleMap.get(id);

				// Each leaving link adds the pair in both directions. Two vertices linked both
				// ways, or linked twice, therefore get degree 2 each, because degree counts
				// entries, not distinct neighbors. Links to vertices outside particleMap are
				// ignored.
				Iterator<Edge> otherNodes = node.getEdgesLeaving();
				while (otherNodes.hasNext()) {
					edge = (Edge2D) otherNodes.next();
					if (edge == null || !edge.isEdgeVisible()) {
						continue;
					}

					otherNode = edge.getEnd2D();
					if (otherNode == null || (onlySelected && !otherNode.isSelected())) {
						continue;
					}

					otherID = otherNode.getID();
					otherParticle = particleMap.get(otherID);
					if (otherParticle != null) {
						particle.addEdge(otherParticle);
						otherParticle.addEdge(particle);
						// leafMap follows degree 1 as degrees grow, and a neighbor whose degree
						// later rises is dropped from it.
						if (otherParticle.getDegree() == 1) {
							leafMap.put(otherID, otherParticle);
						} else {
							leafMap.remove(otherID);
						}
					}
				}

				supergraphMap.put(id, particle);

				degree = particle.getDegree();
				if (degree > 1) {
					leafMap.remove(id); // in case it was previously added
				} else {
					leafMap.put(id, particle);
				}
			}
			// Make each leaf a child of the one node it is connected to; unconnected nodes are
			// collected as islands.
			Iterator<GEMParticle> particleItr = leafMap.values().iterator();
			while (particleItr.hasNext()) {
				particle = particleItr.next();
				id = particle.getID();
				// A leaf whose only neighbor was attached to it earlier now has children, so it
				// stays top-level. In a two-vertex component, the lower ID becomes the child of
				// the higher.
				if (particle.getNumChildren() == 0) {
					degree = particle.getDegree();
					if (degree == 1) {
						otherParticle = particle.getEdges().next();
						otherID = otherParticle.getID();
						// addChild also removes the edge pair, so the host loses the degree this
						// leaf gave it.
						otherParticle.addChild(particle);
						subgraphs.put(otherID, otherParticle);
						supergraphMap.remove(id);
					} else if (degree == 0) {
						islandMap.put(id, particle);
					} else {
						supergraphMap.put(id, particle);
					}
				} else {
					supergraphMap.put(id, particle);
				}
			}
			leafMap.clear();
			leafMap = null;

			GEMParticle fakeRoot;
			// The anchor is never put in supergraphMap, so it is never moved or applied. It only
			// pulls each linked root toward its fixed position and adds one to that root's degree.
			if (connectAllClusters && forest.size() > 1) {
				verticesDone = -1;

				// connect the roots of all of the forest trees to a single particle so that the
				// trees are held together.
				fakeRoot = new GEMParticle(minX + ((maxX - minX) / 2), minY + ((maxY - minY) / 2), 0, 0, "<dummy>");

				for (AbstractTreeLayout.GraphTree tree : forest) {
					// Single-vertex trees are left to the island handling.
					if (tree.getSize() > 1) {
						tree = AbstractTreeLayout.findRoot(tree, treeFactory, this);
						if (tree != null) {
							AbstractTreeLayout.GraphTreeNode treeRoot = tree.getRoot();
							if (treeRoot != null) {
								particle = particleMap.get(treeRoot.getID());
								if (particle != null) {
									fakeRoot.addEdge(particle);
									particle.addEdge(fakeRoot);
								}
							}
						}
					}
				}
			} else {
				fakeRoot = null;
			}

			// Find the node with the most children. The nodes are automatically sorted by the
			// natural ordering of the object ID.

			GEMParticle largestSubgraph = null;
			int maxChildren = 0;
			GEMParticle islandSubgraph = null;
			if (islandMap.size() > 0) {
				particleItr = islandMap.values().iterator();
				// The first island by ID hosts the others. A lone island stays a plain top-level
				// particle and is not put in subgraphs.
				islandSubgraph = particleItr.next();
				if (particleItr.hasNext()) {
					while (particleItr.hasNext()) {
						particle = particleItr.next();
						islandSubgraph.addChild(particle);
						supergraphMap.remove(particle.getID());
					}
					subgraphs.put(islandSubgraph.id, islandSubgraph);
				}
				supergraphMap.put(islandSubgraph.getID(), islandSubgraph);
			}
			if (!subgraphs.isEmpty()) {
				particleItr = subgraphs.values().iterator();
				while (particleItr.hasNext()) {
					particle = particleItr.next();
					int numChildren = particle.getNumChildren();
					// The island host is exempt from the minimum size.
					if (particle != islandSubgraph) {
						// Small supernodes are undone: each child becomes an ordinary neighbor
						// again and returns to the top level. The list is emptied here, so
						// dissolve() adds no second edge pair.
						if (numChildren < MINIMUM_SUPERNODE_SIZE) {
							Iterator<GEMParticle> childItr = particle.getChildren();
							while (childItr.hasNext()) {
								otherParticle = childItr.next();
								childItr.remove();
								particle.addEdge(otherParticle);
								otherParticle.addEdge(particle);
								supergraphMap.put(otherParticle.getID(), otherParticle);
							}
							particle.dissolve();
							particleItr.remove();
						} else if (numChildren > maxChildren) {
							maxChildren = numChildren;
							largestSubgraph = particle;
						}
					}
				}
				if (islandSubgraph != null) {
					// The island cluster is linked to the anchor when there is one, otherwise to
					// the largest remaining cluster; with neither, it stays unlinked.
					if (connectAllClusters && fakeRoot != null) {
						largestSubgraph = fakeRoot;
					}
					if (largestSubgraph != null && largestSubgraph != islandSubgraph) {
						islandSubgraph.addEdge(largestSubgraph);
						largestSubgraph.addEdge(islandSubgraph);
						// addChild removes the edge pair just added, so a lone island ends up only
						// as a child.
						if (islandSubgraph.getNumChildren() == 0) {
							largestSubgraph.addChild(islandSubgraph);
							supergraphMap.remove(islandSubgraph.getID());
						}
					}
				}
			}
			// Create final graph and pass to GEM Algorithm
			Collection<GEMParticle> supergraphSet = supergraphMap.values();
			GEMParticle[] particleArray = supergraphSet.toArray(new GEMParticle[supergraphSet
					.size()]);
			// The larger side is passed as both width and height.
			int width = Math.max(maxX - minX, maxY - minY);

			// A unit not yet taken by doLayoutImpl is replaced.
			synchronized (this) {
				// the original center is just the center of all particles.
				nextWorkUnit = new WorkUnit(numParticles, particleArray, subgraphs.values(),
						totalX, totalY, width, width);

				if (isDone() && !isRunning()) {
					verticesDone = -1;
				}
			}

			if (autoStart) {
				start();
			}
		}
	}

	@Override
	public void applyLayout(Graph2D graph2D) {
		GEMParticle[] particles;
		int offsetX, offsetY;

		synchronized (this) {
			particles = currentParticles;

			// currentCenter is the running center of the main pass. Subtracting its drift from the
			// original center keeps the layout where it started. The (int) cast truncates toward
			// zero.
			offsetX = (int) currentCenter.getX() - originalCenterX;
			offsetY = (int) currentCenter.getY() - originalCenterY;
		}

		if (graph2D != null && particles != null) {
			GEMParticle node;
			Vertex2D vertex;
			Point pt = new Point();
			float pdx, pdy;

			for (GEMParticle particle : particles) {
				node = particle;
				vertex = graph2D.getVertex2D(node.getID());
				if (vertex != null) {
					vertex.getOrigin(pt);
					// translate takes a delta, so the current origin is subtracted to reach the
					// target.
					vertex.translate(((int) (node.x - pt.x)) - offsetX, ((int) (node.y - pt.y))
							- offsetY);
				}

				// Children were stored relative to the parent's original position, so the parent's
				// final displacement is added to each.
				pdx = node.x - node.origX;
				pdy = node.y - node.origY;

				// node is reused for each child; the parent's values were taken above.
				Iterator<GEMParticle> childItr = node.getChildren();
				while (childItr.hasNext()) {
					node = childItr.next();
					if (node != null) {
						vertex = graph2D.getVertex2D(node.getID());
						if (vertex != null) {
							vertex.getOrigin(pt);
							vertex.translate((int) (pdx + node.x - pt.x) - offsetX,
									(int) (pdy + node.y - pt.y) - offsetY);
						}
					}
				}
			}
		}
	}

	@Override
	public void undoLayout(Graph2D graph2D) {
		GEMParticle[] particles;

		synchronized (this) {
			particles = currentParticles;
		}

		if (graph2D != null && particles != null) {
			GEMParticle node;
			Vertex2D vertex;
			Point pt = new Point();

			for (GEMParticle particle : particles) {
				node = particle;
				vertex = graph2D.getVertex2D(node.getID());
				if (vertex != null) {
					vertex.getOrigin(pt);
					// Every vertex, children included, returns to the origin recorded in
					// initLayout. currentParticles is kept, so applyLayout still works afterwards.
					vertex.translate(node.origX - pt.x, node.origY - pt.y);
				}

				Iterator<GEMParticle> childItr = node.getChildren();
				while (childItr.hasNext()) {
					node = childItr.next();
					if (node != null) {
						vertex = graph2D.getVertex2D(node.getID());
						if (vertex != null) {
							vertex.getOrigin(pt);
							vertex.translate(node.origX - pt.x, node.origY - pt.y);
						}
					}
				}
			}
		}
	}

	/**
	 * Makes the same moves as applyLayout but records them as undoable edits under one "Layout"
	 * container. It consumes the particles, so a second call returns an empty list.
	 */
	@Override
	public List<UndoableEdit> getLayoutEdits(Graph2D graph2D) {
		GEMParticle[] particles;
		int offsetX, offsetY;

		synchronized (this) {
			particles = currentParticles;

			offsetX = (int) currentCenter.getX() - originalCenterX;
			offsetY = (int) currentCenter.getY() - originalCenterY;

			// the particles are consumed by this call.
			currentParticles = null;
		}

		List<UndoableEdit> edits;

		if (graph2D != null && particles != null) {
			GenericKaliEditContainer layoutEdit = new GenericKaliEditContainer(GUIResources
					.getText("label", "Layout"));
			edits = Collections.<UndoableEdit> singletonList(layoutEdit);

			GEMParticle node;
			Vertex2D vertex;
			Point pt = new Point();
			float pdx, pdy;
			List<Vertex2D> vertexList;
			Vertex2DOriginEdit originEdit = null;

			for (GEMParticle particle : particles) {
				node = particle;
				vertex = graph2D.getVertex2D(node.getID());
				if (vertex != null) {
					// The same originEdit is passed to every centerVertex call and closed once
					// after the loop.
					originEdit = centerVertex(vertex, graph2D, originEdit);
					vertex.getOrigin(pt);
					vertex.translate(((int) (node.x - pt.x)) - offsetX, ((int) (node.y - pt.y))
							- offsetY);
					// Reading the origin back makes dx and dy the actual move from the original
					// position after truncation. Vertices that end where they began get no edit.
					vertex.getOrigin(pt);
					vertexList = new ArrayList<Vertex2D>(1);
					vertexList.add(vertex);
					int dx = pt.x - node.origX;
					int dy = pt.y - node.origY;
					if (dx != 0 || dy != 0) {
						layoutEdit.addKaliEdit(new Vertex2DTranslateEdit(graph2D, vertexList, dx,
								dy));
					}
				}

				pdx = node.x - node.origX;
				pdy = node.y - node.origY;

				Iterator<GEMParticle> childItr = node.getChildren();
				while (childItr.hasNext()) {
					node = childItr.next();
					if (node != null) {
						vertex = graph2D.getVertex2D(node.getID());
						if (vertex != null) {
							originEdit = centerVertex(vertex, graph2D, originEdit);
							vertex.getOrigin(pt);
							vertex.translate((int) (pdx + node.x - pt.x) - offsetX,
									(int) (pdy + node.y - pt.y) - offsetY);
							vertex.getOrigin(pt);
							vertexList = new ArrayList<Vertex2D>(1);
							vertexList.add(vertex);
							int dx = pt.x - node.origX;
							int dy = pt.y - node.origY;
							if (dx != 0 || dy != 0) {
								layoutEdit.addKaliEdit(new Vertex2DTranslateEdit(graph2D,
										vertexList, dx, dy));
							}
						}
					}
				}
			}
			if (originEdit != null) {
				originEdit.end();
				layoutEdit.addKaliEdit(originEdit);
			}
		} else {
			edits = Collections.emptyList();
		}

		return edits;
	}

	/**
	 * Applies the GEM algorithm to the pending work unit: first to each supernode cluster, then
	 * to the top-level graph.
	 **/
	@Override
	protected void doLayoutImpl() {
		GEMParticle[] particles;
		Collection<GEMParticle> supernodes;
		float totalX, totalY;
		int width;
		Point2D centerPoint;
		int origX, origY;

		// The pending unit is taken and cleared under the lock so initLayout can queue the next
		// one. currentParticles and the centers are published for applyLayout at the same moment.
		synchronized (this) {
			if (nextWorkUnit == null) {
				return;
			}

			particles = nextWorkUnit.particles;
			supernodes = nextWorkUnit.supernodes;
			totalX = nextWorkUnit.totalX;
			totalY = nextWorkUnit.totalY;
			width = Math.max(nextWorkUnit.width, nextWorkUnit.height);
			numVertices = nextWorkUnit.numParticles;

			nextWorkUnit = null;

			currentParticles = particles;
			// currentCenter becomes the same object that firstPass and doGEMLayout update in the
			// main pass. numVertices counts children too, and it is above 1 because initLayout
			// queues nothing otherwise.
			currentCenter = centerPoint = new Point2D.Float(totalX / numVertices, totalY
					/ numVertices);
			origX = originalCenterX = (int) currentCenter.getX();
			origY = originalCenterY = (int) currentCenter.getY();
		}

		Random rng = new Random();
		Point2D total = new Point2D.Float(totalX, totalY);

		// Width is raised to 1024 times a power of 4: 3000 becomes 4096, and 5000 becomes 16384.
		if (width < 1024) {
			width = 1024;
		} else {
			int power4;
			for (power4 = 1024; power4 < width; power4 <<= 2) {
				// do nothing
			}
			width = power4;
		}

		float skewDelta;
		float fullTotalX = totalX, fullTotalY = totalY;
		int fullWidth = width;
		QuadTreeNode treecode;

		verticesDone = -1;

		if (supernodes != null && supernodes.size() > 0) {
			Point2D subCenter = new Point2D.Float();
			GEMParticle subgraph, parent, child;
			int numChildren, distance, step;
			Iterator<GEMParticle> itr = supernodes.iterator(), childItr;
			GEMParticle[] children;
			float x, y, minX, minY, maxX, maxY, t;
			int i;

			Map<Object, GEMParticle> childMap = new HashMap<Object, GEMParticle>(numVertices
					- supernodes.size());
			float springK = subSpringK;

			while (itr.hasNext() && !isDone()) {
				subgraph = itr.next();

				// Build particle array for this supernode and its child nodes:
				//
				numChildren = subgraph.getNumChildren();
				childItr = subgraph.getChildren();

				// Cluster copies start from the original positions and carry no edges or children.
				// The supergraph particles are untouched until the copy-back below.
				parent = new GEMParticle(subgraph);
				parent.temp = START_TEMP;
				totalX = subgraph.x;
				totalY = subgraph.y;
				minX = totalX;
				maxX = totalX;
				minY = totalY;
				maxY = totalY;
				children = new GEMParticle[numChildren + 1];

				distance = CHILD_DISTANCE;
				step = 0;
				// Star placement uses eight spots per ring, with rings 20 apart. With 10 children,
				// the first 8 sit at offset 20 and the next two at offset 40, to the west and
				// east.
				for (i = 0; i < numChildren; i++) {
					child = new GEMParticle(childItr.next());
					child.temp = START_TEMP;
					children[i] = child;
					childMap.put(child.getID(), child);
					// Either connect the children to the parent with springs, or
					// place the children on rings of grid locations around the parent
					if (useSpringsInClusters) {
						parent.addEdge(child);
						child.addEdge(parent);
					} else {
						child.x = parent.x + (STAR_FACTOR_X[step] * distance); // multiplier
																				// +1,-1,0
						child.y = parent.y + (STAR_FACTOR_Y[step] * distance); // multiplier
																				// +1,-1,0
						if (step < 7) {
							step++;
						} else {
							distance += CHILD_DISTANCE;
							step = 0;
						}
					}
					totalX += child.x;
					totalY += child.y;
					if (child.x < minX) {
						minX = child.x;
					}
					if (child.x > maxX) {
						maxX = child.x;
					}
					if (child.y < minY) {
						minY = child.y;
					}
					if (child.y > maxY) {
						maxY = child.y;
					}
				}

				// i equals numChildren here, so the parent takes the last slot. The count now
				// includes it for the center and skewDelta.
				children[i] = parent; // add the parent in
				numChildren++;

				width = (int) Math.max(maxX - minX, maxY - minY);
				if (width < 1024) {
					width = 1024;
				} else {
					int power4;
					for (power4 = 1024; power4 < width; power4 <<= 2) {
						// do nothing
					}
					width = power4;
				}
				// For example, 4 children plus the parent give 1/10.
				skewDelta = 1f / (2f * numChildren);

				subCenter.setLocation(totalX / numChildren, totalY / numChildren);
				// Masking the two low bits rounds down to a multiple of 4: 37 becomes 36, and -3
				// becomes -4.
				treecode = new QuadTreeNode((((int) subCenter.getX()) & 0xfffffffc) + 0,
						(((int) subCenter.getY()) & 0xfffffffc) + 0, width, width);
				treecode.setCenter((float) subCenter.getX(), (float) subCenter.getY());
				total.setLocation(totalX, totalY);
				// Only the copy is pinned; the supergraph parent stays free in the main pass.
				parent.setStationary(clusterParentsAreStationary);
				treecode = firstPass(children, children.length, total, subCenter, treecode, rng,
						skewDelta, springK, subGravity,
						parentsAreClusterGravityWells ? parent : null);

				doGEMLayout(children, children.length, total, subCenter, treecode, rng, skewDelta,
						springK, subGravity, parentsAreClusterGravityWells ? parent : null);

				// Update the position of the nodes in the full graph,
				// aligning the parent back to the subgraph's position.
				minX = (float) subCenter.getX() - subgraph.radius;
				maxX = (float) subCenter.getX() + subgraph.radius;
				minY = (float) subCenter.getY() - subgraph.radius;
				maxY = (float) subCenter.getY() + subgraph.radius;

				// Locked because applyLayout reads these positions and may run while the layout is
				// in progress.
				synchronized (this) {
					x = parent.x - parent.origX;
					y = parent.y - parent.origY;
					childItr = subgraph.getChildren();
					while (childItr.hasNext()) {
						// Here `parent` is reused for the original child particle, and `child` is
						// its laid-out copy, found by ID.
						parent = childItr.next();
						child = childMap.get(parent.getID());
						if (child != null) {
							// The child is stored as if its parent had not moved in the cluster
							// pass. For example, the parent moved by (10, -5) and the child ended
							// at (150, 120), so (140, 125) is kept. applyLayout later adds the
							// parent's displacement from the main pass.
							parent.x = child.x - x;
							parent.y = child.y - y;

							t = parent.x - parent.radius;
							if (t < minX) {
								minX = t;
							}
							t = parent.x + parent.radius;
							if (t > maxX) {
								maxX = t;
							}
							t = parent.y - parent.radius;
							if (t < minY) {
								minY = t;
							}
							t = parent.y + parent.radius;
							if (t > maxY) {
								maxY = t;
							}
						}
					}
				}
				subgraph.radius = (Math.max(maxX - minX, maxY - minY) / 2.0f);
				childMap.clear();
			}
		}

		// All supernodes processed; process rest of graph:
		//
		if (!isDone()) {
			// numVertices counts every laid-out vertex, children included, so skewDelta is smaller
			// than the array size alone would give.
			skewDelta = 1f / (2f * numVertices);
			float springK = macroSpringK;

			// The main pass restarts from the mean of all original positions; the cluster results
			// only change supernode radii.
			centerPoint.setLocation(fullTotalX / numVertices, fullTotalY / numVertices);

			total.setLocation(fullTotalX, fullTotalY);
			treecode = new QuadTreeNode(origX & 0xfffffffc, origY & 0xfffffffc, fullWidth,
					fullWidth);
			treecode.setCenter(origX, origY);
			// numVertices exceeds particles.length whenever children were folded away, and
			// firstPass then resets total.
			treecode = firstPass(particles, numVertices, total, centerPoint, treecode, rng,
					skewDelta, springK, macroGravity, null);

			// Attracting force between neighbors, and a repulsive force between nodes:
			//
			doGEMLayout(particles, numVertices, total, centerPoint, treecode, rng, skewDelta,
					springK, macroGravity, null);
		}
	}

	@Override
	protected GraphNode createGraphNode(Vertex2D node, Point pt) {
		node.getOrigin(pt);
		// The radius is the larger half side, using integer division: a 40 by 25 vertex gives 20.
		return new GEMParticle(pt.x, pt.y, (node.getWidth() / 2), (node.getHeight() / 2),
				node.getID());
	}

	private static List<?> getKeys(Map<?, ?> map) {
		Set<?> keySet = map.keySet();
		List<Object> keys = new ArrayList<Object>(keySet);
		Collections.sort(keys, StringComparator.INSTANCE);
		return keys;
	}

	/**
	 * Representation of a graph node with a mass.
	 */
	protected static class GEMParticle extends GraphNode {
		float radius;

		float temp;

		float skew;

		boolean stationary = false;

		private List<GEMParticle> edges;

		private List<GEMParticle> children;

		GEMParticle(GEMParticle particle) {
			// Copies only the original position, radius and ID; edges, children, temperature and
			// skew start fresh.
			this(particle.origX, particle.origY, particle.radius, particle.radius, particle.getID());
		}

		GEMParticle(int x, int y, float w, float h, Object id) {
			super(x, y, id);
			radius = Math.max(w, h);
		}

		/** Adds an Edge to another end `otherEnd`. */
		public void addEdge(GEMParticle otherEnd) {
			// Duplicates are kept, so each call adds one entry and one degree.
			if (edges == null) {
				edges = new LinkedList<GEMParticle>();
			}
			edges.add(otherEnd);
		}

		public void removeEdge(GEMParticle otherEnd) {
			if (edges != null) {
				// Removes one entry only, and drops the list when it empties so getDegree returns
				// 0.
				edges.remove(otherEnd);
				if (edges.isEmpty()) {
					edges = null;
				}
			}
		}

		public int getDegree() {
			return edges == null ? 0 : edges.size();
		}

		public Iterator<GEMParticle> getEdges() {
			return edges == null ? new EmptyIterator<GEMParticle>() : edges.iterator();
		}

		/** Adds a child node to the supernode. */
		public void addChild(GEMParticle child) {
			// Also removes one edge entry in each direction, so a pair linked twice keeps one edge
			// beside the child relation.
			if (children == null) {
				children = new LinkedList<GEMParticle>();
			}
			children.add(child);
			removeEdge(child); // by definition, the child isn't an edge, so it's removed
			child.removeEdge(this); // same
		}

		public void removeChild(GEMParticle child) {
			if (children != null) {
				children.remove(child);
				// Restores the edge pair that the child link replaced.
				addEdge(child);
				child.addEdge(this);
				if (children.isEmpty()) {
					children = null;
				}
			}
		}

		public int getNumChildren() {
			return children == null ? 0 : children.size();
		}

		public Iterator<GEMParticle> getChildren() {
			return children == null ? new EmptyIterator<GEMParticle>() : children.iterator();
		}

		public void dissolve() {
			// Turns every child back into a neighbor with an edge each way, and leaves no
			// children.
			if (children != null) {
				GEMParticle child;
				while (!children.isEmpty()) {
					child = children.remove(0);
					if (child != null) {
						addEdge(child);
						child.addEdge(this);
					}
				}
				children = null;
			}
		}

		public void setStationary(boolean b) {
			stationary = b;
		}

		public boolean isStationary() {
			return stationary;
		}

		public float calculateMinimumDistance(GEMParticle otherParticle, float space) {
			float distance;

			if ((otherParticle == null) || (otherParticle == this)) {
				distance = 0;
			} else {
				// springK 60 with radii 20 and 10 gives 90.
				distance = space + radius + otherParticle.radius;
			}
			return distance;
		}
	}

	/**
	 * Runs an initial GEM pass over all particles, computing the repulsive forces directly
	 * between every pair of particles, and fills the quad-tree with the particles' new positions.
	 * 
	 * @param particles
	 *            an array of particles to process.
	 * @param numNodes
	 *            the number of nodes used to calculate the center of the system.
	 * @param total
	 *            the total X and Y positions of all of the elements, without consideration for
	 *            mass.
	 * @param centerPoint
	 *            a point to hold the current calculated center of layout.
	 * @param treecode
	 *            the quad-tree to place the passed nodes under.
	 * @param rng
	 *            a random number generator for the random impulses.
	 * @param skewDelta
	 *            the amount the skew should shift when a particle rotates.
	 * @param springK
	 *            the desired spring length.
	 * @param gravity
	 *            the gravity factor pulling particles towards the center.
	 * @param centerNode
	 *            the center node to use for calculating gravity; null to use the center of the
	 *            system.
	 * @return the quad-tree containing the particles, which may have been expanded.
	 **/
	protected QuadTreeNode firstPass(GEMParticle[] particles, int numNodes, Point2D total,
			Point2D centerPoint, QuadTreeNode treecode, Random rng, float skewDelta, float springK,
			float gravity, GEMParticle centerNode) {
		final int numParticles = particles.length; // not numNodes!
		float dx, dy;

		float totalX = (float) total.getX();
		float totalY = (float) total.getY();
		float centerX = (float) centerPoint.getX();
		float centerY = (float) centerPoint.getY();
		float t, d, x, y, f, mass, fx, fy, newTotalX, newTotalY;
		int i, j, size, otherSize;
		GEMParticle particle, otherParticle;

		float treeRight = (d = (treecode.width / 2f)) + treecode.midX;
		float treeLeft = -d + treecode.midX;
		float treeTop = -d + treecode.midY;
		float treeBottom = d + treecode.midY;
		float springKSquared = springK * springK;

		newTotalX = 0.0f;
		newTotalY = 0.0f;
		for (i = 0; i < numParticles && !isDone(); i++) {
			// The center follows the running totals, so gravity sees moves made earlier in this
			// pass.
			centerX = totalX / numNodes;
			centerY = totalY / numNodes;
			centerPoint.setLocation(centerX, centerY);
			particle = particles[i];
			// Stationary particles neither move nor enter the quad-tree. In doGEMLayout they exert
			// no repulsion and only act through springs or as centerNode.
			if (particle.isStationary()) {
				continue;
			}

			setCurrentNode(particle);
			setStatus(CALCULATING_STATUS);
			x = particle.x;
			y = particle.y;
			// Mass is 2 for degree 0, 1.5 for degree 1, 2 for degree 2 and 3 for degree 4. Heavier
			// particles feel more gravity and weaker springs.
			d = particle.getDegree();
			// A supernode counts as itself plus its children, which scales its gravity and both
			// sides of each repulsion. Cluster copies have no children, so size is 1 there.
			size = particle.getNumChildren() + 1;
			// mass is greater if the particle is connected to more particles.
			if (d == 0.0f) {
				mass = 2.0f;
			} else {
				mass = (1.0f + (d / 2.0f));
			}

			if (centerNode != null) {
				dx = centerNode.x - x;
				dy = centerNode.y - y;
			} else {
				dx = centerX - x;
				dy = centerY - y;
			}
			f = gravity * mass * size;
			fx = f * dx;
			fy = f * dy;
			// A random kick of length in [-16, 16) in a uniform direction, so that symmetric
			// positions do not stay balanced.
			dx = (rng.nextFloat() * MAX_RANDOM_IMPULSE) - (MAX_RANDOM_IMPULSE / 2.0f);
			dy = (float) (rng.nextFloat() * 2.0f * Math.PI);
			fx += (float) (dx * Math.cos(dy));
			fy += (float) (dx * Math.sin(dy));

			setStatus(CALCULATING_NODES_STATUS);
			for (j = 0; j < numParticles && !isDone(); j++) {
				if (j == i) {
					continue;
				}
				otherParticle = particles[j];
				dx = x - otherParticle.x;
				dy = y - otherParticle.y;
				d = dx * dx + dy * dy;
				// Clamping only avoids division by zero; coincident particles still get no push
				// because dx and dy are zero.
				if (d < MIN_DISTANCE) {
					d = MIN_DISTANCE;
				}

				if (!applySpringsToCenters) {
					// Without center springs, the repulsion length grows with both radii: springK
					// 60 with radii 20 and 10 gives 90² = 8100. springKSquared is then overwritten
					// for each pair, which is why the mass scaling below applies in center mode
					// only.
					springKSquared = particle.calculateMinimumDistance(otherParticle, springK);
					springKSquared *= springKSquared;
				}
				// The force is dx·K²/distance², a magnitude of K²/distance. Against the spring
				// pull of distance³/(mass·K²), two lone degree-1 particles settle near K·mass^¼,
				// about 66 for K = 60.
				f = springKSquared / d;

				otherSize = otherParticle.getNumChildren();
				if (otherSize > 0) {
					f *= (otherSize + 1);
				}
				if (size > 1) {
					f *= size;
				}
				fx += dx * f;
				fy += dy * f;
			}

			setStatus(CALCULATING_LINKS_STATUS);
			Iterator<GEMParticle> itr = particle.getEdges();

			if (applySpringsToCenters) {
				mass *= springKSquared;
			}
			while (itr.hasNext() && !isDone()) {
				otherParticle = itr.next();
				dx = x - otherParticle.x;
				dy = y - otherParticle.y;
				d = dx * dx + dy * dy;
				if (d < MIN_DISTANCE) {
					d = MIN_DISTANCE;
				}

				if (applySpringsToCenters) {
					f = d / mass;
				} else {
					springKSquared = particle.calculateMinimumDistance(otherParticle, springK);
					springKSquared *= springKSquared;
					f = d / (mass * springKSquared);
				}
				fx -= dx * f;
				fy -= dy * f;
			}
			setStatus(UPDATING_NODE_STATUS);
			t = particle.temp;
			// The step is rescaled to length temp whatever the size of the force: temp 10 and
			// force (30, 40) give a step of (6, 8). f keeps the step length for the temperature
			// update.
			f = (float) Math.sqrt((fx * fx) + (fy * fy));
			if (f > 0.0f) {
				d = t / f;
				fx *= d;
				fy *= d;
				f *= d;

				particle.x += fx;
				particle.y += fy;
				totalX += fx;
				totalY += fy;
				newTotalX += particle.x;
				newTotalY += particle.y;
			}

			// If the particle has run outside of the quadTree's
			// boundaries, insert it into a new quadTree (double
			// the old one's area) containing the particle:
			//
			if (particle.x > treeRight || particle.x < treeLeft || particle.y < treeTop
					|| particle.y > treeBottom) {
				treecode = treecode.expandTree(particle.x, particle.y);
				treeRight = (d = (treecode.width / 2f)) + treecode.midX;
				treeLeft = -d + treecode.midX;
				treeTop = -d + treecode.midY;
				treeBottom = d + treecode.midY;
			}
			// The particle is inserted with weight size even if it did not move.
			treecode.addPoints(particle.x, particle.y, size);

			// Update the particle's temperature factor based on its previous force
			dx = particle.fx;
			dy = particle.fy;
			// Until a particle has moved once, its previous force is zero and its temperature
			// stays as it is.
			if (dx != 0.0 || dy != 0.0) {
				// d is the length of the previous force times the step length. The two ratios
				// below are therefore the sine and the cosine of the turn from the previous force
				// to this step.
				d = (float) Math.sqrt((dx * dx) + (dy * dy)) * f;
				if (d > 0.0f) {
					// acceleration force direction: clockwise or not
					f = ((fx * dy) - (fy * dx)) / d;
					// A turn of 60° to 120° either way (|sine| ≥ 0.866) counts as rotation and
					// moves skew by skewDelta toward that side.
					if (Math.abs(f) >= SIN_ROTATION) {
						if (f < 0.0f) {
							particle.skew -= skewDelta;
						} else if (f > 0.0f) {
							particle.skew += skewDelta;
						}
					}
					// acceleration direction difference: slow down or not
					f = ((fx * dx) + (fy * dy)) / d;
					// Within 15° of the previous direction or its reverse (|cosine| ≥ 0.966), the
					// temperature changes by up to a third. Temp 10 rises to 13.3 going straight
					// on and drops to 6.7 on a reversal.
					if (Math.abs(f) >= COS_OSCILLATION) {
						t += (t * OSCILLATION_TEMP_DELTA * f);
					}
				}

				// Skew in either direction cools the particle: skew 0.25 cuts the temperature by a
				// quarter. There is no lower bound here; MIN_TEMP only ends doGEMLayout.
				t *= (1.0 - Math.abs(particle.skew));
				if (t > MAX_TEMP) {
					t = MAX_TEMP;
				}
				particle.temp = t;
			}
			particle.fx = fx;
			particle.fy = fy;
		}

		// When children are folded into supernodes, numNodes exceeds the array length. The total
		// is then replaced by the sum gathered above, which comes only from particles that took a
		// step. This matches doGEMLayout, which divides by the array length.
		if (numNodes != numParticles) {
			total.setLocation(newTotalX, newTotalY);
		}
		return treecode;
	}

	/**
	 * Runs the GEM iterations until all particles have cooled down, the iteration limit is reached
	 * or the layout is stopped. Repulsive forces are approximated with the quad-tree.
	 * 
	 * @param particles
	 *            an array of particles to process.
	 * @param numNodes
	 *            the number of nodes used to limit the number of iterations.
	 * @param total
	 *            the total X and Y positions of all of the elements, without consideration for
	 *            mass.
	 * @param centerPoint
	 *            a point to hold the current calculated center of layout.
	 * @param treecode
	 *            the quad-tree containing the particles.
	 * @param rng
	 *            a random number generator for the random impulses.
	 * @param skewDelta
	 *            the amount the skew should shift when a particle rotates.
	 * @param springK
	 *            the desired spring length.
	 * @param gravity
	 *            the gravity factor pulling particles towards the center.
	 * @param centerNode
	 *            the center node to use for calculating gravity; null to use the center of the
	 *            system.
	 **/
	protected void doGEMLayout(GEMParticle[] particles, int numNodes, Point2D total,
			Point2D centerPoint, QuadTreeNode treecode, Random rng, float skewDelta, float springK,
			float gravity, GEMParticle centerNode) {
		final int numParticles = particles.length; // not numNodes!
		float d, dx, dy, x, y, t, f, mass;
		GEMParticle particle, otherParticle;
		Point2D.Float force = new Point2D.Float();

		// Cap the number of iterations.
		final int maxIterations = Math.min(1400, 4 * numNodes * numNodes);
		float springKSquared = springK * springK;

		float totalX = (float) total.getX();
		float totalY = (float) total.getY();
		float centerX = 0.0f;
		float centerY = 0.0f;
		boolean notFrozen;
		int iterations = 0;

		float treeRight, treeLeft, treeTop, treeBottom;
		int j, size;
		float fx, fy, temperature;
		treeRight = (d = (treecode.width / 2f)) + treecode.midX;
		treeLeft = -d + treecode.midX;
		treeTop = -d + treecode.midY;
		treeBottom = d + treecode.midY;

		// Passes repeat until no particle is above MIN_TEMP, the layout is stopped, or min(1400,
		// 4·numNodes²) passes have run. For example, 10 nodes allow 400 passes, and 19 or more
		// allow 1400.
		do {
			notFrozen = false;
			temperature = 0.0f;
			for (int i = 0; i < numParticles && !isDone(); i++) {
				// Unlike firstPass, the center here divides by the array length, which matches the
				// total firstPass left behind.
				centerX = totalX / numParticles;
				centerY = totalY / numParticles;
				centerPoint.setLocation(centerX, centerY);

				// Randomly swap particles to prevent locked stability:
				//
				j = i + (int) (rng.nextDouble() * (numParticles - i));
				particle = particles[j];
				particles[j] = particles[i];
				particles[i] = particle;
				if (particle.isStationary()) {
					continue;
				}

				setCurrentNode(particle);
				setStatus(CALCULATING_STATUS);
				x = particle.x;
				y = particle.y;
				d = particle.getDegree();
				size = particle.getNumChildren() + 1;
				// mass is greater if the particle is connected to more particles.
				if (d == 0.0f) {
					mass = 2.0f;
				} else {
					mass = (1.0f + (d / 2.0f));
				}

				if (centerNode != null) {
					dx = centerNode.x - x;
					dy = centerNode.y - y;
				} else {
					dx = centerX - x;
					dy = centerY - y;
				}
				f = gravity * mass * size;
				fx = f * dx;
				fy = f * dy;
				dx = (rng.nextFloat() * MAX_RANDOM_IMPULSE) - (MAX_RANDOM_IMPULSE / 2.0f);
				dy = (float) (rng.nextFloat() * 2.0f * Math.PI);
				fx += (float) (dx * Math.cos(dy));
				fy += (float) (dx * Math.sin(dy));

				setStatus(CALCULATING_NODES_STATUS);
				force.setLocation(fx, fy);
				if (!treecode.isLeaf()) {
					if (!applySpringsToCenters) {
						// The tree holds no radii, so this particle's radius is counted twice:
						// springK 60 and radius 15 give 90² = 8100.
						springKSquared = springK + particle.radius + particle.radius;
						springKSquared *= springKSquared;
					}
					calculateNodeForces(treecode, x, y, force, size, springKSquared);
				}
				fx = force.x;
				fy = force.y;

				setStatus(CALCULATING_LINKS_STATUS);
				// handle the attractive force of those particles connected
				// to our current particle ("spring forces") :
				//
				if (applySpringsToCenters) {
					// As in firstPass, folding springK² into mass gives the same d/(mass·K²) as
					// the other branch.
					mass *= springKSquared;
				}
				Iterator<GEMParticle> itr = particle.getEdges();
				while (itr.hasNext() && !isDone()) {
					otherParticle = itr.next();
					dx = x - otherParticle.x;
					dy = y - otherParticle.y;
					d = dx * dx + dy * dy;
					// Coincident neighbors are skipped rather than clamped.
					if (d > 0.0) {
						if (applySpringsToCenters) {
							f = d / mass;
						} else {
							springKSquared = particle.calculateMinimumDistance(otherParticle,
									springK);
							springKSquared *= springKSquared;
							f = d / (mass * springKSquared);
						}
						fx -= dx * f;
						fy -= dy * f;
					}
				}
				setStatus(UPDATING_NODE_STATUS);
				t = particle.temp;
				f = (float) Math.sqrt((fx * fx) + (fy * fy));
				if (f > 0.0f) {
					d = t / f;
					fx *= d;
					fy *= d;
					f *= d;

					x = particle.x;
					y = particle.y;
					particle.x += fx;
					particle.y += fy;
					// if the particle has run outside of the quadTree
					// tree's boundaries, insert it into a new quadTree
					// tree (double the old one's area) containing the
					// old tree.
					if (particle.x > treeRight || particle.x < treeLeft || particle.y < treeTop
							|| particle.y > treeBottom) {
						// The old position leaves the tree before expandTree copies the root's
						// count and center, and the new position is then added to the new root.
						// One doubling is enough when the particle started inside: it moved at
						// most MAX_TEMP (256), and the width added on that side is at least 1024.
						treecode.removePoints(x, y, size);
						treecode = treecode.expandTree(particle.x, particle.y);
						treeRight = (d = (treecode.width / 2f)) + treecode.midX;
						treeLeft = -d + treecode.midX;
						treeTop = -d + treecode.midY;
						treeBottom = d + treecode.midY;
						treecode.addPoints(particle.x, particle.y, size);
					} else {
						// dx and dy must equal the move, because the ancestors shift their centers
						// by them.
						treecode.movePoints(x, y, particle.x, particle.y, fx, fy, size);
					}
					totalX += fx;
					totalY += fy;
				}
				// Update the particle's temperature factor based on its previous force
				dx = particle.fx;
				dy = particle.fy;
				if (dx != 0.0 || dy != 0.0) {
					d = (float) Math.sqrt((dx * dx) + (dy * dy)) * f;
					if (d > 0.0f) {
						// acceleration force direction: clockwise or not:
						f = ((fx * dy) - (fy * dx)) / d;
						if (Math.abs(f) >= SIN_ROTATION) {
							if (f < 0.0f) {
								particle.skew -= skewDelta;
							} else if (f > 0.0f) {
								particle.skew += skewDelta;
							}
						}
						// acceleration direction difference: slow down or not:
						f = ((fx * dx) + (fy * dy)) / d;
						if (Math.abs(f) >= COS_OSCILLATION) {
							t += (t * OSCILLATION_TEMP_DELTA * f);
						}
					}

					t *= (1.0 - Math.abs(particle.skew));
					if (t > MAX_TEMP) {
						t = MAX_TEMP;
					}
					particle.temp = t;
				}
				temperature += t;
				// Stationary particles are skipped before this line, so they never keep the loop
				// going.
				notFrozen |= (t > MIN_TEMP);

				particle.fx = fx;
				particle.fy = fy;
			}
		} while (++iterations < maxIterations && notFrozen && !isDone());
	}

	/**
	 * Recursively calculate the forces from QuadTree nodes on an arbitrary point.
	 * 
	 * @param parent
	 *            the quad-tree node whose children exert the forces.
	 * @param x
	 *            the X location for which we want to calculate a force vector.
	 * @param y
	 *            the Y location for which we want to calculate a force vector.
	 * @param force
	 *            the place where the force should be added (it should be prefilled with the
	 *            other forces).
	 * @param numPoints
	 *            number of points at the location.
	 * @param springK
	 *            the squared spring length used for the repulsive forces.
	 */
	protected void calculateNodeForces(QuadTreeNode parent, float x, float y, Point2D force,
			int numPoints, float springK) {
		QuadTreeNode child = null;
		for (int i = 0; i < 4; i++) {
			child = parent.children[i];
			if (child != null) {
				float dx = x - child.centerX;
				float dy = y - child.centerY;
				float d = dx * dx + dy * dy;

				// d is the squared distance to the node's weighted center; a node centered exactly
				// on (x, y) is skipped.
				if (d > 0.0f) {
					// A leaf or a node that is small compared to its distance is
					// treated as a single mass at its center; otherwise recurse
					// into its children.
					if (child.isLeaf()
							|| ((child.width * child.width) / d) <= FADE_TOLERANCE) {
						// A node counts as one mass once width²/distance² ≤ FADE_TOLERANCE, that
						// is, once width ≤ distance. Width 256 at distance 300 gives 0.73. The
						// push is springK/distance² per unit of weight, multiplied by the node's
						// weight and this particle's.
						d = (springK / d) * child.getNumDescendants() * numPoints;
						force.setLocation(force.getX() + (dx * d), force.getY() + (dy * d));
					} else {
						calculateNodeForces(child, x, y, force, numPoints, springK);
					}
				}
			}
		}
	}

	/**
	 * Maintains the data needed for GEM Algorithm.
	 */
	protected static class WorkUnit {
		final GEMParticle particles[];

		final Collection<GEMParticle> supernodes;

		/**
		 * Counts all laid-out vertices, children included; particles holds only the top-level
		 * ones.
		 */
		final int numParticles;

		final int totalX;

		final int totalY;

		final int width;

		final int height;

		WorkUnit(int numNodes, GEMParticle[] p, Collection<GEMParticle> subgraphs, int x, int y, int w, int h) {
			numParticles = numNodes;
			supernodes = subgraphs;
			particles = p;
			totalX = x;
			totalY = y;
			width = w;
			height = h;
		}
	}

	/**
	 * A node for a quad-tree.
	 */
	protected static class QuadTreeNode {
		/**
		 * In the quadrant index, bit 0 is set for x ≥ midX and bit 1 for y ≥ midY, so 0 is
		 * north-west when y grows downward.
		 */
		private static final int NORTH_WEST = 0;

		/**
		 * The geometric middle of the square; centerX and centerY hold the weighted center of the
		 * points inside.
		 */
		final float midX, midY;

		final int width, height;

		QuadTreeNode[] children = null;

		float centerX, centerY;

		/**
		 * numChildren counts non-null quadrants. numDescendants is the summed weight of the
		 * points, where a supernode weighs its size.
		 */
		int numChildren, numDescendants;

		/**
		 * Creates a node describing a rectangle centered at (x, y) and spanning w by h pixels.
		 */
		public QuadTreeNode(float x, float y, int w, int h) {
			midX = x;
			midY = y;
			width = w;
			height = h;
		}

		/**
		 * Force sets the node's center location.
		 */
		public void setCenter(float x, float y) {
			// Bad values are reported with a stack dump but are still stored.
			if (Float.isInfinite(x) || Float.isNaN(x) || Float.isInfinite(y) || Float.isNaN(y)) {
				Thread.dumpStack();
			}
			centerX = x;
			centerY = y;
		}

		public int getNumDescendants() {
			return numDescendants;
		}

		/**
		 * Expands the tree towards the given point. Returns a node of twice the width, with this
		 * node as one of its four children.
		 */
		public QuadTreeNode expandTree(float x, float y) {
			// For example, take a node at (0, 0) of width 1024 and a point at (600, -700). The
			// point is in quadrant 1, the new root sits at (512, -512) with width 2048, and this
			// node becomes its quadrant 2. The point itself is not added; the caller must add it.
			int newQuadrant = getQuadrant(x, y);
			int ourQuadrant = NORTH_WEST; // 0
			float rootX = midX, rootY = midY;
			if ((newQuadrant & 1) == 0) {
				ourQuadrant++;
				rootX -= (width / 2f);
			} else {
				rootX += (width / 2f);
			}
			if ((newQuadrant & 2) == 0) {
				ourQuadrant += 2;
				rootY -= (width / 2f);
			} else {
				rootY += (width / 2f);
			}

			int rootWidth = width * 2;
			QuadTreeNode newRoot = new QuadTreeNode(rootX, rootY, rootWidth, rootWidth);
			newRoot.setCenter(centerX, centerY);
			if (numDescendants > 0) {
				// an empty node is not kept as a child
				newRoot.children = new QuadTreeNode[4];

				// this node lies in the quadrant opposite to the new point
				newRoot.children[ourQuadrant] = this;
				newRoot.numChildren = 1;
			}
			newRoot.numDescendants = numDescendants;

			return newRoot;
		}

		/**
		 * Adds numPoints of weight at (x, y), splitting leaves as needed. A point outside the
		 * square is reported but still filed by quadrant.
		 */
		public void addPoints(float x, float y, int numPoints) {
			boolean breakUpLeaf = false;

			if (!contains(x, y)) {
				CDebug.warn("GEMLayout", "Cannot add point to GEMLayout quad-tree: " + x + ", "
						+ y + " : " + numPoints);
				CDebug.warn("GEMLayout", midX + ", " + midY + " x " + width);
				if (children != null) {
					CDebug.warn("GEMLayout", "\t" + children[0]);
					CDebug.warn("GEMLayout", "\t" + children[1]);
					CDebug.warn("GEMLayout", "\t" + children[2]);
					CDebug.warn("GEMLayout", "\t" + children[3]);
				}
			}
			// Subdivision stops at width 1. Below that, weights accumulate in one node, which
			// keeps its center.
			if ((width > 1) && (height > 1)) {
				int quadrant = getQuadrant(x, y);
				boolean wasLeaf = isLeaf();

				if (children == null) {
					children = new QuadTreeNode[4];
					numChildren = 0;
				}
				QuadTreeNode child = children[quadrant];
				if (child == null) {
					// Child squares are offset by a quarter width: a node at (0, 0) of width 1024
					// has children at (±256, ±256) of width 512.
					float newMidX = width / 4f, newMidY = height / 4f;
					if (x < midX) {
						newMidX = midX - newMidX;
					} else {
						newMidX += midX;
					}
					if (y < midY) {
						newMidY = midY - newMidY;
					} else {
						newMidY += midY;
					}

					children[quadrant] = child = new QuadTreeNode(newMidX, newMidY, width / 2,
							height / 2);
					numChildren++;
					child.setCenter(x, y);
					child.numDescendants = numPoints;
					// A leaf that already holds weight is split: the new point goes into a child
					// now, and the old weight is re-added below.
					if (wasLeaf) {
						if (numDescendants > 0) {
							// if there is already something there, split the leaf
							breakUpLeaf = true;
						} else {
							// otherwise, just reset the center
							setCenter(x, y);
						}
					}
				} else {
					child.addPoints(x, y, numPoints);
				}

				if (wasLeaf == false) {
					if (numDescendants > 0) {
						int newNumDescendants = numDescendants + numPoints;
						// Weighted mean: center (0, 0) with weight 3, plus weight 1 at (40, 0),
						// gives (10, 0).
						centerX = ((centerX * numDescendants) + (x * numPoints))
								/ newNumDescendants;
						centerY = ((centerY * numDescendants) + (y * numPoints))
								/ newNumDescendants;
					} else {
						centerX = child.centerX;
						centerY = child.centerY;
					}

					if (Float.isInfinite(centerX) || Float.isNaN(centerX) || Float.isInfinite(centerY)
							|| Float.isNaN(centerY)) {
						Thread.dumpStack();
					}
				}
			}
			if (breakUpLeaf) {
				// The node now counts only the new point, so re-adding the old weight does not
				// count it twice.
				float oldCenterX = centerX;
				float oldCenterY = centerY;

				setCenter(x, y);

				int oldNumDescendants = numDescendants;
				numDescendants = numPoints;
				addPoints(oldCenterX, oldCenterY, oldNumDescendants);
			} else {
				numDescendants += numPoints;
			}

			if (numDescendants == 0) {
				CDebug.warn("GEMLayout", "add didn't work.");
			}
			if (!contains(centerX, centerY)) {
				CDebug.warn("GEMLayout", "Bad add in GEMLayout quad-tree: " + x + ", " + y + " : "
						+ numPoints);
				CDebug.warn("GEMLayout", midX + ", " + midY + "\t" + centerX + ", " + centerY);
				contains(centerX, centerY);
				if (children != null) {
					CDebug.warn("GEMLayout", "\t" + children[0]);
					CDebug.warn("GEMLayout", "\t" + children[1]);
					CDebug.warn("GEMLayout", "\t" + children[2]);
					CDebug.warn("GEMLayout", "\t" + children[3]);
				}
			}
		}

		/**
		 * Removes numPoints of weight at (x, y); the coordinates must be the ones the weight was
		 * added with.
		 */
		public void removePoints(float x, float y, int numPoints) {
			if (!contains(x, y)) {
				CDebug.warn("GEMLayout", "Cannot remove point from GEMLayout quad-tree: " + x
						+ ", " + y + " : " + numPoints);
				CDebug.warn("GEMLayout", midX + ", " + midY + " x " + width);
				if (children != null) {
					CDebug.warn("GEMLayout", "\t" + children[0]);
					CDebug.warn("GEMLayout", "\t" + children[1]);
					CDebug.warn("GEMLayout", "\t" + children[2]);
					CDebug.warn("GEMLayout", "\t" + children[3]);
				}
			}
			if ((width > 1) && (height > 1) && !isLeaf()) {
				int quadrant = getQuadrant(x, y);
				QuadTreeNode child = children[quadrant];

				if (child != null) {
					child.removePoints(x, y, numPoints);
					if (child.numDescendants == 0) {
						children[quadrant] = null; // remove pointer to empty
														// child
						numChildren--;
					}

					// With at most one quadrant left, its center is copied exactly instead of
					// reversing the mean.
					if (numChildren <= 1) {
						// reset center if possible
						child = children[quadrant];
						int i = 0;
						while (i < 4 && child == null) {
							child = children[i];
							i++;
						}
						if (child != null) {
							if (Float.isInfinite(child.centerX) || Float.isNaN(child.centerX) || Float.isInfinite(child.centerY)
									|| Float.isNaN(child.centerY)) {
								Thread.dumpStack();
							}
							centerX = child.centerX;
							centerY = child.centerY;
						}
					} else {
						// Reverses the weighted mean: (10, 0) with weight 4, minus weight 1 at
						// (40, 0), gives (0, 0).
						int newNumDescendants = numDescendants - numPoints;
						centerX = ((centerX * numDescendants) - (x * numPoints))
								/ newNumDescendants;
						centerY = ((centerY * numDescendants) - (y * numPoints))
								/ newNumDescendants;
						if (Float.isInfinite(centerX) || Float.isNaN(centerX) || Float.isInfinite(centerY)
								|| Float.isNaN(centerY)) {
							Thread.dumpStack();
						}
					}
				} else {
					CDebug.warn("GEMLayout", "Cannot remove point from GEMLayout quad-tree: " + x
							+ ", " + y);
					CDebug.warn("GEMLayout", midX + ", " + midY + "\t" + width + " x " + height);
					CDebug.warn("GEMLayout", "\t" + children[0]);
					CDebug.warn("GEMLayout", "\t" + children[1]);
					CDebug.warn("GEMLayout", "\t" + children[2]);
					CDebug.warn("GEMLayout", "\t" + children[3]);
				}
			}
			numDescendants -= numPoints;
			// A node left with weight 1 or less becomes a leaf and keeps its center.
			if (numDescendants <= 1) {
				children = null;
				numChildren = 0;
			}
		}

		public void movePoints(float oldX, float oldY, float newX, float newY, float dx, float dy,
				int numPoints) {
			if (!contains(newX, newY) || !contains(oldX, oldY)) {
				CDebug.warn("GEMLayout", "Cannot move point from GEMLayout quad-tree: " + oldX + ", " + oldY
						+ " -> " + newX + ", " + newY);
				CDebug.warn("GEMLayout", midX + ", " + midY);
				if (children != null) {
					CDebug.warn("GEMLayout", "\t" + children[0]);
					CDebug.warn("GEMLayout", "\t" + children[1]);
					CDebug.warn("GEMLayout", "\t" + children[2]);
					CDebug.warn("GEMLayout", "\t" + children[3]);
				}
			}
			if (numDescendants < numPoints) {
				CDebug.warn("GEMLayout",
						"Cannot move " + numPoints
								+ " nodes within a GEMLayout treecode subtree that only contains "
								+ numDescendants);
			}
			// If the move stays inside one child quadrant, only that child is updated and this
			// center shifts by dx·numPoints/numDescendants. Otherwise the weight is removed and
			// re-added.
			if ((width > 1) && (height > 1) && !isLeaf()) {
				int quadrant = getQuadrant(oldX, oldY);
				QuadTreeNode child = children[quadrant];

				if (child != null) {
					if (child.contains(oldX, oldY) && child.contains(newX, newY)
							&& (getQuadrant(newX, newY) == quadrant)) {
						child.movePoints(oldX, oldY, newX, newY, dx, dy, numPoints);
						if (numChildren == 1) {
							centerX = child.centerX;
							centerY = child.centerY;
						} else {
							// For example, moving weight 1 of 4 by (8, 0) shifts the center by (2,
							// 0).
							float ratio = (float) numPoints / numDescendants;
							centerX += (dx * ratio);
							centerY += (dy * ratio);
						}
						if (Float.isInfinite(centerX) || Float.isNaN(centerX) || Float.isInfinite(centerY)
								|| Float.isNaN(centerY)) {
							Thread.dumpStack();
						}
						if (!contains(centerX, centerY)) {
							CDebug.warn("GEMLayout", "Bad move in GEMLayout quad-tree: "
									+ oldX + ", " + oldY + " -> " + newX + ", " + newY);
							CDebug.warn("GEMLayout", midX + ", " + midY + "\t" + centerX + ", "
									+ centerY);
							contains(centerX, centerY);
							if (children != null) {
								CDebug.warn("GEMLayout", "\t" + children[0]);
								CDebug.warn("GEMLayout", "\t" + children[1]);
								CDebug.warn("GEMLayout", "\t" + children[2]);
								CDebug.warn("GEMLayout", "\t" + children[3]);
							}
						}
						return;
					}
					removePoints(oldX, oldY, numPoints);
					addPoints(newX, newY, numPoints);
				} else {
					removePoints(oldX, oldY, numPoints);
					addPoints(newX, newY, numPoints);
				}
			} else {
				// A leaf is taken to hold only the moved weight, so its center simply follows it.
				setCenter(newX, newY);
			}

			if (Float.isInfinite(centerX) || Float.isNaN(centerX) || Float.isInfinite(centerY)
					|| Float.isNaN(centerY)) {
				Thread.dumpStack();
			}
			if (!contains(centerX, centerY)) {
				CDebug.warn("GEMLayout", "Bad move in GEMLayout quad-tree: " + oldX + ", "
						+ oldY + " -> " + newX + ", " + newY);
				CDebug.warn("GEMLayout", midX + ", " + midY + "\t" + centerX + ", " + centerY);
				if (children != null) {
					CDebug.warn("GEMLayout", "\t" + children[0]);
					CDebug.warn("GEMLayout", "\t" + children[1]);
					CDebug.warn("GEMLayout", "\t" + children[2]);
					CDebug.warn("GEMLayout", "\t" + children[3]);
				}
			}
		}

		/**
		 * Returns true if this treecode node has no subnodes.
		 */
		public boolean isLeaf() {
			// An allocated but empty children array also counts as a leaf.
			return (children == null || numChildren == 0);
		}

		/**
		 * Points on the middle line go east or south.
		 */
		private int getQuadrant(float x, float y) {
			int quadrant = NORTH_WEST; // NORTH_WEST is zero, subsequent checks
										// are cumulative.
			if (x >= midX) {
				quadrant++;
			}
			if (y >= midY) {
				quadrant += 2;
			}
			return quadrant;
		}

		/**
		 * The range is half-open on the far side: a node at 256 of width 512 covers [0, 512) on
		 * each axis. A width of 1 or less is treated as half width 1.
		 */
		private boolean contains(float x, float y) {
			final int halfWidth;
			if (width > 1) {
				halfWidth = width / 2;
			} else {
				halfWidth = 1;
			}
			boolean contains = false;

			if (x > midX) {
				contains = (x < (midX + halfWidth));
			} else {
				contains = (x >= (midX - halfWidth));
			}

			if (contains) {
				if (y > midY) {
					contains = (y < (midY + halfWidth));
				} else {
					contains = (y >= (midY - halfWidth));
				}
			}

			return contains;
		}

		@Override
		public String toString() {
			return isLeaf() ? (centerX + ", " + centerY) : (midX + ", " + midY + " : " + numDescendants);
		}
	}
}
