/*
 * Lays out a tree of graph vertices in one of four directions by first placing every node as if
 * the tree grew downward, then rotating and moving the real vertices. layoutRoot runs firstWalk, a
 * post-order pass in which apportion pushes each subtree clear of its left siblings' contours and
 * executeShifts applies the moves it recorded. translateVertices then walks down from the root,
 * adding each parent's offset to its children and spacing generations by per-row heights. The
 * inner factory swaps width and height for LEFT and RIGHT so the same horizontal pass serves the
 * rotated layouts, and BJLGraphTree keeps the tallest node of each depth for row spacing.
 */
package com.dalteren.intermapper.graph.graph2d.layout;

import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class BJLTreeLayout extends AbstractTreeLayout {
    public static final int UP = 1;
    public static final int LEFT = 7;
    public static final int RIGHT = 3;
    public static final int DOWN = 5;

    /**
     * HORIZ_OFFSET is the sibling gap for UP and DOWN and the generation gap for LEFT and RIGHT;
     * the other two are the generation gap for UP and DOWN and the sibling gap for LEFT and RIGHT.
     */
    private static final int HORIZ_OFFSET = 30;
    private static final int UP_DOWN_VERT_OFFSET = 50;
    private static final int LEFT_RIGHT_VERT_OFFSET = 10;

    /**
     * A value other than the four constants is laid out like DOWN but with the gaps chosen for
     * LEFT and RIGHT.
     */
    private final int direction;

    public BJLTreeLayout(int dir) {
        this.direction = dir;
    }

    public BJLTreeLayout() {
        this(DOWN);
    }

    @Override
    protected GraphTreeFactory createTreeFactory() {
        return new BLGraphTreeFactory();
    }

    @Override
    protected void translateVertices(Graph2D graph2D, GraphTree tree) {
        if (tree == null || graph2D == null) return;
        BJLGraphTreeNode root = (BJLGraphTreeNode) tree.getRoot();
        if (root == null) return;
        // The tree is anchored at the root vertex's current origin, falling back to the origin
        // stored in the node when the graph has no vertex with that ID.
        Point pt = new Point();
        Vertex2D vertex = graph2D.getVertex2D(root.getID());
        int rootX, rootY;
        if (vertex != null) {
            vertex.getOrigin(pt);
            rootX = pt.x;
            rootY = pt.y;
        } else {
            rootX = root.origX;
            rootY = root.origY;
        }
        int generationOffset;
        if (direction == DOWN || direction == UP) {
            generationOffset = UP_DOWN_VERT_OFFSET;
        } else {
            generationOffset = HORIZ_OFFSET;
        }
        // Passing -root.x cancels the root's computed x, so the root lands exactly on (rootX,
        // rootY) and every other node keeps its computed distance from it.
        translateVertices(root, (BJLGraphTree) tree, (int) -root.x, 0, rootX, rootY, 0, direction, generationOffset, graph2D);
    }

    @Override
    protected void layoutRoot(GraphTreeNode root) {
        int horizontalOffset;
        if (direction == DOWN || direction == UP) {
            horizontalOffset = HORIZ_OFFSET;
        } else {
            horizontalOffset = LEFT_RIGHT_VERT_OFFSET;
        }
        firstWalk((BJLGraphTreeNode) root, horizontalOffset);
    }

    /**
     * Sets each node's preliminary x and its offset, which translateVertices adds to the x of all
     * descendants. Example: a leaf whose left sibling sits at x 40 with halfWidth 20, with its own
     * halfWidth 10 and a gap of 30, gets x = 40 + 20 + 10 + 30 = 100.
     */
    private static void firstWalk(BJLGraphTreeNode node, int horizontalOffset) {
        if (node.isLeaf()) {
            BJLGraphTreeNode sibling = node.getLeftSibling();
            if (sibling != null) {
                node.x = sibling.x + sibling.halfWidth + node.halfWidth + horizontalOffset;
            } else {
                node.x = 0;
            }
        } else {
            BJLGraphTreeNode leftmostChild = node.getLeftmostChild();
            Iterator<GraphTreeNode> children = node.children();
            BJLGraphTreeNode defaultAncestor = leftmostChild;
            BJLGraphTreeNode child = null;
            while (children.hasNext()) {
                child = (BJLGraphTreeNode) children.next();
                firstWalk(child, horizontalOffset);
                // Each child is placed before apportion compares it with the siblings to its left;
                // the returned default ancestor carries over to the next child.
                defaultAncestor = apportion(child, defaultAncestor, horizontalOffset);
            }
            // Moves recorded by moveSubtree take effect only here, after all children are placed
            // and before the midpoint is read.
            executeShifts(node);
            int midpoint;
            if (child != null) {
                // A parent is centred over its first and last child: children at 0 and 100 give a
                // midpoint of 50.
                midpoint = (int) (leftmostChild.x + child.x) / 2;
            } else {
                midpoint = (int) leftmostChild.x;
            }
            BJLGraphTreeNode sibling = node.getLeftSibling();
            if (sibling != null) {
                node.x = sibling.x + sibling.halfWidth + node.halfWidth + horizontalOffset;
                // A parent with a left sibling keeps its place beside that sibling, and the
                // distance to its children's midpoint becomes its offset so the whole subtree
                // follows it; a first child sits directly over its children.
                node.offset = (int) (node.x - midpoint);
            } else {
                node.x = midpoint;
            }
        }
    }

    /**
     * Walks down the facing contours of the new subtree and of the siblings to its left level by
     * level, following threads where a contour ends. It keeps running offset sums so that each
     * level's true x can be compared. Whenever the two contours come closer than the gap, the new
     * subtree is pushed right by the shortfall. If one side is deeper, the shallower side's outer
     * contour gets a thread into the other subtree, with its offset adjusted by the difference of
     * the sums.
     */
    private static BJLGraphTreeNode apportion(BJLGraphTreeNode node, BJLGraphTreeNode defaultAncestor, int horizontalOffset) {
        BJLGraphTreeNode sibling = node.getLeftSibling();
        if (sibling != null) {
            BJLGraphTreeNode rightOutside = node;
            BJLGraphTreeNode rightInside = node, leftInside = sibling;
            BJLGraphTreeNode leftOutside = ((BJLGraphTreeNode) rightInside.parent).getLeftmostChild();
            float s_rightInside = rightInside.offset, s_leftInside = leftInside.offset;
            float s_rightOutside = rightOutside.offset, s_leftOutside = leftOutside.offset;
            BJLGraphTreeNode nextRight = nextRight(leftInside);
            BJLGraphTreeNode nextLeft = nextLeft(rightInside);
            while (nextRight != null && nextLeft != null) {
                leftInside = nextRight;
                rightInside = nextLeft;
                leftOutside = nextLeft(leftOutside);
                rightOutside = nextRight(rightOutside);
                if (rightOutside != null) {
                    // Marks the new subtree's right contour so that ancestor can later tell which
                    // sibling subtree a left contour node came from.
                    rightOutside.ancestor = node;
                }
                // Example: a left contour node at x 50 with halfWidth 10 reaches 60, and a right
                // contour node at x 70 with halfWidth 10 starts at 60, so with a gap of 30 the
                // shift is 60 - 60 + 30 = 30.
                float shift = (leftInside.x + leftInside.halfWidth + s_leftInside) -
                        (rightInside.x - rightInside.halfWidth + s_rightInside) + horizontalOffset;
                if (shift > 0) {
                    moveSubtree(ancestor(leftInside, node, defaultAncestor), node, shift);
                    s_rightInside += shift;
                    s_rightOutside += shift;
                }
                s_leftInside += leftInside.offset;
                s_rightInside += rightInside.offset;
                if (leftOutside != null) s_leftOutside += leftOutside.offset;
                if (rightOutside != null) s_rightOutside += rightOutside.offset;
                nextRight = nextRight(leftInside);
                nextLeft = nextLeft(rightInside);
            }
            if (nextRight != null && rightOutside != null && nextRight(rightOutside) == null) {
                rightOutside.thread = nextRight;
                rightOutside.offset = (int) (rightOutside.offset + (s_leftInside - s_rightOutside));
            }
            if (nextLeft != null && leftOutside != null && nextLeft(leftOutside) == null) {
                leftOutside.thread = nextLeft;
                leftOutside.offset = (int) (leftOutside.offset + (s_rightInside - s_leftOutside));
                // The new subtree now reaches deeper than the siblings to its left, so it becomes
                // the default ancestor for later siblings.
                defaultAncestor = node;
            }
        }
        return defaultAncestor;
    }

    /**
     * Gives the next node down a left contour: the first child of an inner node, or a leaf's
     * thread, which is null where the contour ends.
     */
    private static BJLGraphTreeNode nextLeft(BJLGraphTreeNode node) {
        if (node == null) return null;
        if (node.isLeaf()) {
            return node.thread;
        } else {
            return node.getLeftmostChild();
        }
    }

    /**
     * Mirrors nextLeft for a right contour, using the last child.
     */
    private static BJLGraphTreeNode nextRight(BJLGraphTreeNode node) {
        if (node == null) return null;
        if (node.isLeaf()) {
            return node.thread;
        } else {
            return node.getRightmostChild();
        }
    }

    /**
     * Moves rightTree at once and records a per-gap change that executeShifts spreads over the
     * siblings in between. Example: a shift of 30 between children 1 and 4 gives a delta of 10, so
     * the children at positions 3 and 2 later move by 20 and 10. Equal indices move nothing.
     */
    private static void moveSubtree(BJLGraphTreeNode leftTree, BJLGraphTreeNode rightTree, float shift) {
        int subtrees = rightTree.getIndexInParent() - leftTree.getIndexInParent();
        if (subtrees != 0) {
            float delta = shift / subtrees;
            leftTree.change += delta;
            rightTree.change -= delta;
            rightTree.shift += shift;
            rightTree.x += shift;
            rightTree.offset = (int) (rightTree.offset + shift);
        }
    }

    /**
     * Walks the children from right to left. shift is the running move for the current child and
     * change is the per-gap step, so the move shrinks across the siblings in between. offset grows
     * with x, so each child's descendants move too.
     */
    private static void executeShifts(BJLGraphTreeNode node) {
        float shift = 0, change = 0;
        for (ListIterator<GraphTreeNode> children = node.reverseChildren(); children.hasPrevious(); ) {
            BJLGraphTreeNode child = (BJLGraphTreeNode) children.previous();
            child.x += shift;
            child.offset = (int) (child.offset + shift);
            change += child.change;
            shift += child.shift + change;
        }
    }

    /**
     * The move is measured from the subtree that the left contour node was marked with, if that
     * subtree is a sibling of node; otherwise the default ancestor is used.
     */
    private static BJLGraphTreeNode ancestor(BJLGraphTreeNode leftInside, BJLGraphTreeNode node, BJLGraphTreeNode defaultAncestor) {
        BJLGraphTreeNode ancestor;
        if (leftInside != null && leftInside.ancestor != null && leftInside.ancestor.parent == node.parent) {
            ancestor = leftInside.ancestor;
        } else {
            ancestor = defaultAncestor;
        }
        return ancestor;
    }

    /**
     * x accumulates the offsets of every ancestor and rowOffset is this row's distance from the
     * root's row. The downward point (tree x, rowOffset) is mirrored for UP or turned onto the
     * other axis for LEFT and RIGHT before the anchor is added.
     */
    private static void translateVertices(BJLGraphTreeNode node, BJLGraphTree tree, int x, int y,
                                          int offsetX, int offsetY, int rowOffset, int direction, int generationOffset, Graph2D graph2D) {
        // get position
        int dx = (int) node.x + x, dy;
        if (node.treeDepth != 0) {
            dy = rowOffset;
            switch (direction) {
                case UP:
                    dy = y - dy;
                    break;
                // y is always 0 from the caller, so LEFT puts generations at x = -rowOffset and
                // lays siblings out along y by their tree x.
                case LEFT: {
                    int d = y - dy;
                    dy = dx - y;
                    dx = d;
                    break;
                }
                // RIGHT puts generations at x = +rowOffset and lays siblings out along y in
                // reverse order of their tree x.
                case RIGHT: {
                    int d = y + dy;
                    dy = y - dx;
                    dx = d;
                    break;
                }
                case DOWN:
                    dy = y + dy;
                    break;
                default:
                    break;
            }
        } else {
            dy = y;
        }
        // adjust position
        dx += offsetX;
        dy += offsetY;
        Iterator<GraphTreeNode> children = node.children();
        // update the vertex
        Vertex2D vertex = graph2D.getVertex2D(node.getID());
        if (vertex != null) {
            Point pt = vertex.getOrigin(null);
            // Each vertex is moved by the difference from its current origin rather than set
            // directly.
            vertex.translate(dx - pt.x, dy - pt.y);
        }
        // The next generation lies half the tallest node of this row plus half the tallest of the
        // next row plus the gap further out: rows of 40 and 60 with a gap of 50 add 100.
        rowOffset += tree.getRowHeight(node.treeDepth) / 2 + tree.getRowHeight(node.treeDepth + 1) / 2 + generationOffset;
        while (children.hasNext()) {
            BJLGraphTreeNode child = (BJLGraphTreeNode) children.next();
            translateVertices(child, tree, x + node.offset, y, offsetX, offsetY, rowOffset, direction, generationOffset, graph2D);
        }
    }

    /**
     * Builds the tree nodes sized for this layout's direction.
     */
    private class BLGraphTreeFactory implements GraphTreeFactory {
        @Override
        public GraphTree createGraphTree(GraphTreeNode root) {
            return new BJLGraphTree(root);
        }

        @Override
        public GraphNode createGraphNode(Vertex2D vertex, Point pt) {
            // pt receives the vertex origin, which is stored in the node and used for the root
            // when the vertex is gone.
            vertex.getOrigin(pt);
            int width, height;
            if (vertex.getIcon() != null) {
                Rectangle bounds = vertex.getIconBounds();
                width = bounds.width;
                height = bounds.height;
            } else {
                width = vertex.getWidth();
                height = vertex.getHeight();
            }
            // For sideways layouts a node's screen height becomes its width in the downward pass,
            // because siblings are stacked vertically.
            if (direction == LEFT || direction == RIGHT) {
                int tmp = height;
                height = width;
                width = tmp;
            }
            return new BJLGraphTreeNode(vertex.getID(), pt.x, pt.y, width, height);
        }

        @Override
        public GraphTreeNode createDummyNode(int x, int y) {
            // Dummy nodes share one ID and have a fixed 50 by 50 size.
            return new BJLGraphTreeNode("<dummy>", x, y, 50, 50);
        }
    }

    /**
     * Records the tallest node of each depth as nodes are added; translateVertices spaces the
     * generations by these heights.
     */
    private static class BJLGraphTree extends GraphTree {
        private int[] rowHeights;

        BJLGraphTree(GraphTreeNode node) {
            super(node);
        }

        @Override
        public void addNode(GraphTreeNode node) {
            super.addNode(node);
            BJLGraphTreeNode bjlNode = (BJLGraphTreeNode) node;
            int height = bjlNode.height;
            int depth = bjlNode.treeDepth;
            if (height > getRowHeight(depth)) {
                setRowHeight(depth, height);
            }
        }

        /**
         * Reading a row past the array grows it, and the new rows read as 0; before any row is
         * set, every row reads 0.
         */
        public int getRowHeight(int row) {
            if (rowHeights == null) {
                return 0;
            }
            int knownRows = rowHeights.length;
            if (row >= knownRows) {
                int[] tmp = new int[row + 1];
                System.arraycopy(rowHeights, 0, tmp, 0, knownRows);
                rowHeights = tmp;
            }
            return rowHeights[row];
        }

        public void setRowHeight(int row, int height) {
            if (rowHeights == null) {
                // The array starts with four rows and grows to exactly row + 1 when a deeper row
                // is set.
                rowHeights = new int[4];
            }
            int knownRows = rowHeights.length;
            if (row >= knownRows) {
                int[] tmp = new int[row + 1];
                System.arraycopy(rowHeights, 0, tmp, 0, knownRows);
                rowHeights = tmp;
            }
            rowHeights[row] = height;
        }
    }

    private static class BJLGraphTreeNode extends GraphTreeNode {
        final int halfWidth, height; // half width and height of node
        BJLGraphTreeNode leftSibling;
        int parentIndex;
        /**
         * offset is added to the x of every descendant, change and shift hold moves waiting for
         * executeShifts, thread continues a contour below a leaf, and ancestor starts as the node
         * itself.
         */
        int offset;
        float change;
        float shift;
        BJLGraphTreeNode thread;
        BJLGraphTreeNode ancestor;

        BJLGraphTreeNode(Object uid, int ox, int oy, int w, int h) {
            super(uid, ox, oy);
            this.halfWidth = w / 2;
            this.height = h;
            this.ancestor = this;
        }

        private BJLGraphTreeNode(BJLGraphTreeNode node) {
            // The width is rebuilt from halfWidth, so an odd width comes back one smaller; the
            // layout fields start fresh.
            this(node.getID(), node.origX, node.origY, node.halfWidth * 2, node.height);
        }

        @Override
        public GraphTreeNode copy() {
            return new BJLGraphTreeNode(this);
        }

        @Override
        public void addChild(GraphTreeNode child) {
            // Only when a children list already exists is the new child numbered by the current
            // count and linked to the rightmost child; otherwise it keeps index 0 and no left
            // sibling.
            if (children != null) {
                BJLGraphTreeNode rightmostChild = getRightmostChild();
                BJLGraphTreeNode node = (BJLGraphTreeNode) child;
                node.setIndexInParent(getChildCount());
                node.setLeftSibling(rightmostChild);
            }
            super.addChild(child);
        }

        public void setLeftSibling(BJLGraphTreeNode sibling) {
            leftSibling = sibling;
        }

        public BJLGraphTreeNode getLeftSibling() {
            return leftSibling;
        }

        public void setIndexInParent(int index) {
            parentIndex = index;
        }

        public int getIndexInParent() {
            return parentIndex;
        }

        public ListIterator<GraphTreeNode> reverseChildren() {
            List<GraphTreeNode> childList;
            if (children != null) {
                childList = children;
            } else {
                childList = Collections.emptyList();
            }
            // The iterator starts past the last child, so callers step through it with previous
            // from right to left.
            return childList.listIterator(childList.size());
        }

        public BJLGraphTreeNode getLeftmostChild() {
            return isLeaf() ? null : (BJLGraphTreeNode) children.getFirst();
        }

        public BJLGraphTreeNode getRightmostChild() {
            return isLeaf() ? null : (BJLGraphTreeNode) children.getLast();
        }

        /**
         * The list runs from the root down to this node.
         */
        public LinkedList<GraphTreeNode> getPathToRoot() {
            LinkedList<GraphTreeNode> path = new LinkedList<>();
            for (GraphTreeNode node = this; ; ) {
                path.addFirst(node);
                if ((node = node.parent) == null) break;
            }
            return path;
        }
    }
}
