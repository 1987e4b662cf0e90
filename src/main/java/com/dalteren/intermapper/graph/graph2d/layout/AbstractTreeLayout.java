package com.dalteren.intermapper.graph.graph2d.layout;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.GenericKaliEditContainer;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DOriginEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTranslateEdit;
import com.dalteren.kali.KaliEdit;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.undo.UndoableEdit;

/**
   A layout class that traverses the input graph and creates a set
   ("forest") of tree data structure(s), then translates the vertices
   for each tree.

   This is a template or framework for tree-based layout algorithms.
   This algorithm works as follows:
   the selected vertices in the input graph are traversed using breadth-first
   search, and actual tree(s) are then created. The vertices in these trees
   are then transformed (translated) into tree-like positions.
  */
public abstract class AbstractTreeLayout extends GraphLayout {

    /**
       Constructs a new <CODE>AbstractTreeLayout</CODE>.
      */
    protected AbstractTreeLayout() {
    }

    /**
       Translate the vertices in the graph into tree-like positions.
       @param g the graph in which the nodes will be rearranged
      */
    public void applyLayout(Graph2D g) {
        GraphTree [] forest = null;
        // get current trees
        synchronized (this) {
            // Only the reference is read under the lock; the loop below runs without holding it.
            forest = currentForest;
        }
        if (g != null && forest != null) {
            for (int i = 0; i < forest.length; ++i) {
                translateVertices(g, forest[ i ]);
            }
        }
    }

    /**
       Restore the graph to its original positions.
      */
    public void undoLayout(Graph2D g) {
        GraphTree [] forest = null;
        // get current trees
        synchronized (this) {
            forest = currentForest;
        }
        if (g != null && forest != null) {
            for (int i = 0; i < forest.length; ++i) {
                undoLayout(g, forest[ i ]);
            }
        }
    }

    /**
       Return a list of "edits".
      */
    public List<UndoableEdit> getLayoutEdits(Graph2D g) {
        GraphTree [] forest = null;
        // get current trees and clear reference
        synchronized (this) {
            forest = currentForest;
            // The forest is taken and cleared here, so edits are collected at most once; later
            // applyLayout or undoLayout calls do nothing until doLayoutImpl builds a new forest.
            currentForest = null;
        }
        List<UndoableEdit> editList;
        if (g != null && forest != null) {
            GenericKaliEditContainer e =
                new GenericKaliEditContainer(
                    GUIResources.getText("label", "Layout"));
            for (int i = 0; i < forest.length; ++i) {
                e.addAllKaliEdits(getLayoutEdits(g, forest[ i ]));
            }
            // An insignificant container is dropped, and the empty list returned is immutable.
            if (e.isSignificant()) {
                editList = Collections.<UndoableEdit>singletonList(e);
            }
            else {
                editList = Collections.emptyList();
            }
        }
        else {
            editList = new LinkedList<UndoableEdit>();
        }
        return editList;
    }

    /**
       Get all the work out of the way that wont slow the
       GUI... the call to <CODE>initLayout<CODE> put aside new work to
       do in <CODE>nextWorkUnit</CODE>, now it is created when this
       gets called in the background thread.
      */
    public void doLayoutImpl() {
        int forestSize = 0;
        Iterator<GraphTree> forestItr = null;
        GraphTree [] forest = null;
        synchronized (this) {
            if (nextWorkUnit != null) {
                forestSize = nextWorkUnit.numTrees;
                numVertices = nextWorkUnit.numNodes;
                forestItr = nextWorkUnit.forestItr;
                nextWorkUnit = null;  // let GC
                // The array is published before findRoot fills it. Entries stay null if isDone()
                // stops the root search early, which is why the layout loop skips null trees.
                currentForest = forest = new GraphTree [forestSize];
            }
        }

        if (forest == null) {
            return;
        }

        // The count starts at -1 and grows by each tree's size. For example, trees of 3 and 4
        // nodes give 2, then 6.
        verticesDone = -1;
        // find roots...
        if (forestItr != null) {
            if (forestSize > 1) {
                setStatus(GUIResources.getText("label", "Searching for Roots..."));
            }
            else {
                setStatus(GUIResources.getText("label", "Searching for Root..."));
            }
            for (int size = 0; forestItr.hasNext() && size < forestSize && !isDone();
                    ++ size) {
                forest[ size] = findRoot(forestItr.next(), treeFactory, this);
            }
        }
        // layout the tree (or forest of trees...)
        for (int size = 0; size < forest.length && !isDone(); ++ size) {
            GraphTree subGraph = forest[ size ];
            if (subGraph == null) continue;
            GraphTreeNode root = subGraph.getRoot();
            if (root != null) {
                setStatus(GUIResources.getText("label", "Tree Layout with Root:"));
                setCurrentNode(root);
                layoutRoot(root);
            }
            // This is counted even when the tree has no root.
            verticesDone += subGraph.getSize();
        }
    }

    /**
       Initialize the graph layout algorithm with new input graph information.
       @param vertexItr Iterator of vertices to layout
      */
    protected void initLayout(Graph2D g, int numVert,
	    Iterator<Vertex2D> vertexItr, boolean selectedOnly,
	    boolean visibleOnly) {
	// create our working data structures
	LinkedList<GraphTree> treesList = new LinkedList<GraphTree>();
        Map<Object,GraphTreeNode> nodes = new HashMap<Object,GraphTreeNode>(
        		numVertices, 1.0F);

	// convert our graph into searchable trees
        while(vertexItr.hasNext()) {
            Vertex2D v = vertexItr.next();
	    if (v == null
	    		// not visible and only visible
	        || (visibleOnly && !v.isVisible())
	    		// already part of a tree
	        || nodes.containsKey(v.getID())
	        	// excluded vertex type
	        || v.getType() == Vertex2D.BACKGROUND) {
		continue;
	    }
	    // not all nodes are included if only looking at selected vertices
	    // so findTreeBFS() needs to know
	    GraphTree nuTree = findTreeBFS(v, nodes, !selectedOnly,
		    visibleOnly, treeFactory);
	    treesList.add(nuTree);
	}

	// start doing work if we have some
	synchronized (this) {
	    nextWorkUnit = new WorkUnit(numVert, treesList.size(),
                treesList.iterator());
	    // Progress resets only when no layout is running.
	    if (isDone() && !isRunning()) {
		verticesDone = -1;
	    }
	}
	if (autoStart) {
	    start();
	}
    }

    /**
       Create and initialize a new GraphNode with given attributes.
      */
    protected GraphNode createGraphNode(Vertex2D v, Point origin) {
        return treeFactory.createGraphNode(v, origin);
    }

    /**
       Creates the trees and nodes used by the layout.
      */
    public interface GraphTreeFactory {
        GraphTree createGraphTree(GraphTreeNode root);
        GraphNode createGraphNode(Vertex2D v, Point tempPt);
        GraphTreeNode createDummyNode(int centerX, int centerY);
    }

    /**
       @see #createTreeFactory()
      */
    protected final GraphTreeFactory treeFactory = createTreeFactory();

    /**
     * This runs while the treeFactory field is initialized, before any subclass constructor body,
     * so an override must not depend on subclass fields.
     */
    protected GraphTreeFactory createTreeFactory() {
        return new DefaultGraphTreeFactory();
    }

    protected static class DefaultGraphTreeFactory implements GraphTreeFactory {
        DefaultGraphTreeFactory() {
        }

        public GraphTree createGraphTree(GraphTreeNode root) {
            return new GraphTree(root);
        }

        /**
         * The caller's Point is overwritten with the vertex origin, which becomes the node's
         * recorded original position.
         */
        public GraphNode createGraphNode(Vertex2D v, Point origin) {
            v.getOrigin(origin);
            return new GraphTreeNode(v.getID(), origin.x, origin.y);
        }

        public GraphTreeNode createDummyNode(int x, int y) {
            // All dummy nodes share one ID, so a tree's ID map can hold only one of them.
            return new GraphTreeNode("<dummy>", x, y);
        }
    } // end of class: DefaultGraphTreeFactory

    /**
       Translate all nodes in <code>tree</code> in <code>g</code>.

       @param tree an already-initialized tree structure.
      */
    protected abstract void translateVertices(Graph2D g, GraphTree tree);

    /**
       Move the vertices of <code>tree</code> back to their original positions.
      */
    protected void undoLayout(Graph2D g, GraphTree tree) {
	if (tree == null || g == null) {
	    return;
	}
	Point origin = new Point();
	for (Iterator<GraphTreeNode> i = tree.iterator(); i.hasNext();) {
	    GraphNode nd = i.next();
	    // Nodes with no vertex in g are skipped.
	    Vertex2D v = g.getVertex2D(nd.getID());
            if (v != null) {
                v.getOrigin(origin);
                // This moves back by original minus current. For example, original (10,20) and
                // current (40,25) give translate(-30,-5).
                v.translate(nd.origX - origin.x, nd.origY - origin.y);
            }
	}
    }

    /**
       Get the edits for the layout of <code>tree</code>.

       A Vertex2DTranslateEdit is created for each vertex moved
       during layout.
      */
    protected List<KaliEdit> getLayoutEdits(Graph2D g, GraphTree tree) {
	if (tree == null || g == null) {
	    return Collections.<KaliEdit>emptyList();
	}
        
        List<KaliEdit> editList = new LinkedList<KaliEdit>();
	Point origin = new Point();
        Vertex2DOriginEdit centerEdit = null;
        
	for (Iterator<GraphTreeNode> i = tree.iterator(); i.hasNext();) {
            GraphTreeNode node = i.next();
            Vertex2D v = g.getVertex2D(node.getID());
            if (v != null) {
                // centerEdit is threaded through every vertex; if set, it is ended and appended
                // after all translate edits.
                centerEdit = centerVertex(v, g, centerEdit);
                v.getOrigin(origin);
                // The delta runs from original to laid-out position. For example, original (10,20)
                // and current (40,25) give dx=30, dy=5. Unmoved vertices get no edit.
                int dx = origin.x - node.origX;
                int dy = origin.y - node.origY;
                if (dx != 0 || dy != 0) {
                    List<Vertex2D> vertexList = new ArrayList<Vertex2D>(1);
                    vertexList.add(v);
                    editList.add(new Vertex2DTranslateEdit(g, vertexList, dx, dy));
                }
            }
        }
            
        if (centerEdit != null) {
            centerEdit.end();
            editList.add(centerEdit);
        }
        
	return editList;
    }

    /**
       The work to do in the background thread.
      */
    protected static class WorkUnit {
        final int numNodes;
        final int numTrees;
        final Iterator<GraphTree> forestItr;

        WorkUnit(int numNodes, int numTrees,
                Iterator<GraphTree> forestItr)
        {
            this.numNodes = numNodes;
            this.numTrees = numTrees;
            this.forestItr = forestItr;
        }
    }
    protected WorkUnit nextWorkUnit;

    /**
       The trees in this collection...
      */
    protected GraphTree [] currentForest;

    protected static class GraphTreeNode extends GraphNode {
        GraphTreeNode parent;
        int treeDepth;
        protected LinkedList<GraphTreeNode> children;
        /**
         * fx and fy sum the pull coordinates, and this counts them, so findRoot can average them.
         */
        int numExternalForces = 0;

        GraphTreeNode(Object nodeID, int x, int y) {
            super(x, y, nodeID);
        }

        private GraphTreeNode(GraphTreeNode orig) {
            this(orig.getID(), orig.origX, orig.origY);
        }

        public void addChild(GraphTreeNode nd) {
            if (children == null) {
                children = new LinkedList<GraphTreeNode>();
            }
            children.add(nd);
            // The depth is fixed when linked, as the parent's current depth plus one; later
            // changes to the parent's depth are not passed on.
            nd.setDepth(getDepth() + 1);
            nd.parent = this;
        }

        /**
         * A node whose children were cleared is not a leaf by this test, though getChildCount()
         * returns 0 either way.
         */
        public boolean isLeaf() {
            return children == null;
        }

        public void setDepth(int h) {
            treeDepth = h;
        }

        public int getDepth() {
            return treeDepth;
        }

        public int getChildCount() {
            return children == null ?  0 : children.size();
        }

        public ListIterator<GraphTreeNode> children() {
            List<GraphTreeNode> tmp;
            if (children != null) {
                tmp = children;
            }
            else {
                tmp = Collections.emptyList();
            }
            return tmp.listIterator();
        }

        public void addExternalPull(Point p) {
            ++ numExternalForces;
            fx += p.x;
            fy += p.y;
        }

        public void clear() {
            if (children != null) {
                children.clear();
            }
        }

        public GraphTreeNode copy() {
            return new GraphTreeNode(this);
        }
    } // end of class: GraphTreeNode

    /**
       Find a root for given <code>GraphTree</code>.

       If the tree has root candidates (nodes pulled by unselected vertices),
       a dummy root is placed at the average of the pulls and the candidates
       become its children. Otherwise the node giving the shallowest tree,
       and of those the one of maximum degree, is used as the root.
      */
    protected static GraphTree findRoot(GraphTree subGraph, GraphTreeFactory fact, GraphLayout context) {
        int vsize = subGraph.getSize();
        Iterator<GraphTreeNode> treeItr;
        GraphTree tree = null;
        GraphTreeNode root = null;
        // The inner loop drains the candidate iterator, and treeItr is then replaced by an
        // exhausted iterator, so this body runs at most once.
        for (treeItr = subGraph.getRootCandidates(); treeItr.hasNext();) {
            context.setCurrentNode((Object) null);
            LinkedList<GraphTreeNode> nodes = new LinkedList<GraphTreeNode>();
            int numExternalForces = 0, ncx = 0, ncy = 0;
            while (treeItr.hasNext() && !context.isDone()) {
                GraphTreeNode nd = treeItr.next();
                nodes.add(nd);
		numExternalForces += nd.numExternalForces;
		ncx += nd.fx;
		ncy += nd.fy;
            } 
	    // Dummy root position is the integer mean of all pulls. For example, pulls at (100,40) and
	    // (200,60) give (150,50).
	    ncx /= numExternalForces;
	    ncy /= numExternalForces;

	    // need to create a new root, since there is no parent
	    root = fact.createDummyNode(ncx, ncy);
	    tree = fact.createGraphTree(root);
	    // add the children to the tree...
	    treeItr = nodes.iterator();
	    while (treeItr.hasNext()) {
		// Only copies enter the new tree; a copy keeps the ID and original position but no
		// children, so the originals in nodes are still used to walk adjacency.
		GraphTreeNode child = treeItr.next().copy();
		root.addChild(child);
		tree.addNode(child);
	    }
            context.setStatus(GUIResources.getText("label", "Creating Tree..."));
	    createTreeBFSImpl(tree, nodes);
        }
	if (root == null) {
	    treeItr = subGraph.iterator();
	    List<GraphTree> shortestTrees = new LinkedList<GraphTree>();
	    // With at most two nodes any start gives depth 0 or 1, so the first node is used.
	    if (vsize <= 2) {
		// mst of size n is a path (line)
		GraphTreeNode nd = treeItr.next();
		tree = fact.createGraphTree(nd.copy());
                context.setCurrentNode(nd);
                context.setStatus(GUIResources.getText("label", "Creating Tree..."));
		findLongestPathBFS(tree, nd, vsize);
		shortestTrees.add(tree);
	    }
	    else {
                // for each vertex of degree > 1
		// do BFS; in each case compute maximum distance
		// from this vertex to another vertex of the mst
		// i.e., the height/depth of this vertex
		int globalMinimumLength = vsize;
		while(treeItr.hasNext() && !context.isDone()) {
		    GraphTreeNode nd = treeItr.next();
		    // Only nodes with more than one neighbor are tried as roots.
		    if (nd.getChildCount() > 1) { // degree > 1
			tree = fact.createGraphTree(nd.copy());
                        context.setCurrentNode(nd);
			int localMinimumLength = findLongestPathBFS(tree,
				nd, globalMinimumLength);
			// Equal depths keep every tied tree; a strictly shallower one discards the earlier
			// ties.
			if (localMinimumLength <= globalMinimumLength) {
			    if (localMinimumLength < globalMinimumLength) {
				// found a new shortest tree
				// clear the list of shortest trees
				globalMinimumLength = localMinimumLength;
				shortestTrees.clear();
			    }
			    shortestTrees.add(tree);
			}
		    }
		}
	    }
	    // find the mst(s) for which the corresponding root vertices
	    // are of maximum degree
	    Iterator<GraphTree> shortestItr = shortestTrees.iterator();
	    int maxDegree = -1;
	    // If no shortest tree is picked, the last tree built, or null, is returned.
	    GraphTree currentTree = tree;
	    while (shortestItr.hasNext() && !context.isDone()) {
		tree = shortestItr.next();
		GraphTreeNode vRoot = tree.getRoot();
		if (root != vRoot) {
		    int vdegree = vRoot.getChildCount();
		    // The strict comparison keeps the first tree among equal degrees. maxDegree starts at
		    // -1, so the first tree always wins.
		    if (vdegree > maxDegree) {
			root = vRoot;
			maxDegree = vdegree;
			currentTree = tree;
		    }
		}
	    }
	    tree = currentTree;
	}
        return tree;
    }

    /**
       Find a tree in given graph using input vertex as the start.
       This method implements Breadth-First-Search.

       For each end of each edge, add the node to the current tree, then add
       the adjacent vertices to the next queue. When there are no more adjacent
       vertices to process (i.e. the graph is not connected), return the built
       tree.
      */
    protected static GraphTree findTreeBFS(Vertex2D rootVertex,
            Map<Object,GraphTreeNode> nodes, boolean defNodes,
            boolean visibleOnly, GraphTreeFactory fact) {
        GraphTree tree = fact.createGraphTree(null);
        if (rootVertex != null) {
            Point pt = new Point();
            LinkedList<Vertex2D> queue = new LinkedList<Vertex2D>();
            GraphTreeNode root = (GraphTreeNode) fact.createGraphNode(rootVertex, pt);
            // The caller shares this map across all trees; a vertex placed here is skipped by
            // initLayout, so each vertex lands in at most one tree.
            nodes.put(root.getID(), root);
            tree.setRoot(root);
            queue.addLast(rootVertex);
            while (!queue.isEmpty()) {
                Vertex2D vertex = queue.removeFirst();
                GraphTreeNode v = nodes.get(vertex.getID());
                for (Iterator<Vertex2D> vertexItr = vertex.getAdjacent(); vertexItr.hasNext();) {
                    vertex = vertexItr.next();
                    if (vertex == null) continue;
		    if (visibleOnly && !vertex.isVisible()) continue;
		    if (defNodes || vertex.isSelected()) {
			// find corresponding node...
			root = nodes.get(vertex.getID());
			if (root == null) {
			    root = (GraphTreeNode) fact.createGraphNode(vertex, pt);
			    nodes.put(root.getID(), root);
			    tree.addNode(root);
			    queue.addLast(vertex);
			}
			// The child link is added even when the neighbor was already reached, so children here
			// hold every included neighbor in both directions rather than a tree. getChildCount()
			// is therefore the degree, and findRoot builds the real tree from it.
			v.addChild(root);
		    }
		    else {
			// vertex connects to unselected vertex
			// record forces
			v.addExternalPull(vertex.getOrigin(pt));
			tree.addRootCandidate(v);
		    }
                } // for: each adjacent vertex
            } // while: still work to do
        } // end if: rootVertex != null
        return tree;
    }

    /**
       Build the tree by breadth-first search from <code>root</code> and
       return its depth; no more children are added once the depth
       exceeds <code>globalMin</code>.
      */
    protected static int findLongestPathBFS(GraphTree tree, GraphTreeNode root,
	    int globalMin)
    {
        GraphTreeNode rootNode = tree.getRoot();
        rootNode.setDepth(0);
        int maxLen = rootNode.getDepth();
        LinkedList<GraphTreeNode> queue = new LinkedList<GraphTreeNode>();
        queue.addLast(root);
        while (!queue.isEmpty()) {
            GraphTreeNode parent = queue.removeFirst();
            // This is the copy in the new tree with the same ID as the dequeued original; new
            // copies are hung under it.
            GraphTreeNode vertex = tree.getNode(parent.getID());
            // Once maxLen exceeds globalMin, no more children are added. maxLen can reach
            // globalMin + 1, and such a partial tree compares as longer, so findRoot never keeps
            // it.
            for (ListIterator<GraphTreeNode> i = parent.children(); i.hasNext() && maxLen <= globalMin;) {
                parent = i.next();
		// The new tree's ID map is the visited set; a null result means this neighbor has no copy
		// yet.
		if ((rootNode = tree.getNode(parent.getID())) == null) {
                    rootNode = parent.copy();
                    queue.addLast(parent);
		    vertex.addChild(rootNode);
		    tree.addNode(rootNode);
                    int len = rootNode.getDepth();
                    if (len > maxLen) maxLen = len;
                }
            }
        }
        return maxLen;
    }

    /**
       Complete the tree by breadth-first search from the nodes in
       <code>queue</code>.
      */
    protected static void createTreeBFSImpl(GraphTree tree, LinkedList<GraphTreeNode> queue) {
        while (!queue.isEmpty()) {
            GraphTreeNode parent = queue.removeFirst();
            GraphTreeNode vertex = tree.getNode(parent.getID());
            for (Iterator<GraphTreeNode> i = parent.children(); i.hasNext();) {
                parent = i.next();
		GraphTreeNode v = tree.getNode(parent.getID());
		if (v == null) {
		    v = parent.copy();
		    queue.addLast(parent);
		    vertex.addChild(v);
		    tree.addNode(v);
		}
            }
        }
    }

    /**
       Called in doLayoutImpl(), after the root of the tree has been chosen.
      */
    protected abstract void layoutRoot(GraphTreeNode root);

    /**
       GraphTree represents a separate connected subgraph of selected
       vertices in the input graph.
      */
    protected static class GraphTree {
	/**
	 * A TreeMap with no comparator needs mutually comparable IDs. It iterates in ID order, which
	 * sets the order of translate and undo edits.
	 */
	protected final Map<Object,GraphTreeNode> nodes = new TreeMap<Object,GraphTreeNode>();
	protected final List<GraphTreeNode> rootCandidates = new LinkedList<GraphTreeNode>();
	protected GraphTreeNode root;

        GraphTree() {
        }

	GraphTree(GraphTreeNode inputRoot) {
	    this();
	    if (inputRoot != null) {
		setRoot(inputRoot);
	    }
	}

	public void setRoot(GraphTreeNode inputRoot) {
            root = inputRoot;
	    addNode(root);
	}

	public GraphTreeNode getRoot() {
	    return root;
	}

	/**
           Add node to internal map, this is not to add the node
           as a tree child... that is the charge of GraphTreeNode.
	  */
	public void addNode(GraphTreeNode newNode) {
	    nodes.put(newNode.getID(), newNode);
	}

	public void addRootCandidate(GraphTreeNode newCandidate) {
	    // A node with several unselected neighbors is offered once per pull; the check keeps it
	    // listed once.
	    if (!rootCandidates.contains(newCandidate)) {
		rootCandidates.add(newCandidate);
	    }
	}

	public Iterator<GraphTreeNode> getRootCandidates() {
	    return rootCandidates.iterator();
	}

	public Iterator<GraphTreeNode> iterator() {
	    return nodes.values().iterator();
	}

	public GraphTreeNode getNode(Object nodeID) {
	    return nodes.get(nodeID);
	}

	public int getSize() {
	    return nodes.size();
	}
    } // end of class: GraphTree
} // end of class: AbstractTreeLayout
