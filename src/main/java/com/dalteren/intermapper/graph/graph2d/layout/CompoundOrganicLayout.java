/*
 * Lays out a graph in two parts: vertices with at least one edge go through the inherited
 * GEMLayout pass, and vertices with no edges are arranged by a sorted grid layout beside them.
 * initLayout splits the vertices and gives the isolated ones to islandLayout with auto start off.
 * doLayoutImpl finishes the inherited pass, then sizes and places the grid to the right of its
 * result and runs it. Apply, undo, edits, stop and progress combine both parts, and the grid's
 * status and current node are reported only while it runs after the inherited pass is done.
 */
package com.dalteren.intermapper.graph.graph2d.layout;

import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

public final class CompoundOrganicLayout extends GEMLayout {
    protected final GridLayout islandLayout =
            new SortedLayout(4, false, 10, 10, false);

    static final int columns = 4, spacing = 10;
    static final boolean sortHorizontally = false, limitRows = false;

    public CompoundOrganicLayout() {
        super();
    }

    public CompoundOrganicLayout(float macroSpring, float subSpring, float macroG, float subG,
            boolean ringClusters, boolean stationaryParents, boolean parentGravity,
            boolean springsAttachToCenter, boolean connectClusters) {
        super(macroSpring, subSpring, macroG, subG, ringClusters, stationaryParents, parentGravity,
                springsAttachToCenter, connectClusters);
    }

    @Override
    public void applyLayout(Graph2D graph2D) {
        // The connected vertices are applied before the islands, and undone in the same order.
        super.applyLayout(graph2D);
        if (islandLayout != null) {
            islandLayout.applyLayout(graph2D);
        }
    }

    @Override
    public void undoLayout(Graph2D graph2D) {
        super.undoLayout(graph2D);
        if (islandLayout != null) {
            islandLayout.undoLayout(graph2D);
        }
    }

    @Override
    public List<UndoableEdit> getLayoutEdits(Graph2D graph2D) {
        // Edits from the connected part come first, then the islands'; a null list from either is
        // skipped, so the result is never null.
        List<UndoableEdit> edits = new LinkedList<>();
        List<UndoableEdit> otherEdits = super.getLayoutEdits(graph2D);
        if (otherEdits != null) {
            edits.addAll(otherEdits);
        }
        if (islandLayout != null) {
            otherEdits = islandLayout.getLayoutEdits(graph2D);
            if (otherEdits != null) {
                edits.addAll(otherEdits);
            }
        }
        return edits;
    }

    @Override
    public void stop() {
        // The grid is stopped before the inherited layout.
        if (islandLayout != null) {
            islandLayout.stop();
        }
        super.stop();
    }

    @Override
    public synchronized boolean isRunning() {
        // Counts as running while either part runs, but as done only when both are done.
        return super.isRunning() || (islandLayout != null && islandLayout.isRunning());
    }

    @Override
    public boolean isDone() {
        return super.isDone() && (islandLayout == null || islandLayout.isDone());
    }

    @Override
    public String getStatus() {
        String layoutStatus = super.getStatus();
        // The grid's status is returned only after the inherited pass is done while the grid still
        // runs; in every other state this returns null.
        if (super.isDone() && islandLayout != null && islandLayout.isRunning()) {
            layoutStatus = islandLayout.getStatus();
        } else {
            layoutStatus = null;
        }
        return layoutStatus;
    }

    @Override
    public Object getCurrentNode() {
        Object node = super.getCurrentNode();
        if (super.isDone() && islandLayout != null && islandLayout.isRunning()) {
            node = islandLayout.getCurrentNode();
        } else {
            node = null;
        }
        return node;
    }

    @Override
    protected void doLayoutImpl() {
        super.doLayoutImpl();
        if (islandLayout != null) {
            GEMParticle[] particles;
            int offsetX, offsetY;
            // The particles and the centre are read together under the layout's lock, so they come
            // from the same moment.
            synchronized (this) {
                particles = this.currentParticles;
                offsetX = (int) this.currentCenter.getX() - this.originalCenterX;
                offsetY = (int) this.currentCenter.getY() - this.originalCenterY;
            }
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            // Each particle counts as a square of side 2 * radius around its centre, which gives
            // the bounding box of the connected part.
            for (GEMParticle particle : particles) {
                int height = (int) particle.radius;
                int top = (int) particle.y - height;
                int left = (int) particle.x - height;
                int bottom = (int) particle.y + height;
                int right = (int) particle.x + height;
                if ((left) < minX) {
                    minX = left;
                }
                if (right > maxX) {
                    maxX = right;
                }
                if ((top) < minY) {
                    minY = top;
                }
                if (bottom > maxY) {
                    maxY = bottom;
                }
            }

            // The grid starts one spacing right of that box and one spacing below its top, both
            // corrected by how far the centre has moved since the start.
            int right = maxX + islandLayout.getHorizontalSpacing() - offsetX;
            int top = minY + islandLayout.getVerticalSpacing() - offsetY;
            int height = maxY - minY;

            // One column is tried first. If it is taller than the connected part, the grid moves
            // right by that column's width and is rebuilt with ceil(column height / height)
            // columns; a height of 300 against 100 gives 3. Columns are then added one at a time
            // until the grid fits or the count reaches the number of particles.
            islandLayout.reLayout(right, top, -1, 1);
            int rowHeight = islandLayout.getTotalHeight();
            if (rowHeight > height) {
                right += islandLayout.getTotalWidth();
                islandLayout.reLayout(right, top, -1, (int) Math.ceil((float) rowHeight / height));
                rowHeight = islandLayout.getTotalHeight();
                int columnCount = islandLayout.getNumColumns();
                while (rowHeight > height && columnCount < particles.length) {
                    islandLayout.reLayout(right, top, -1, ++columnCount);
                    rowHeight = islandLayout.getTotalHeight();
                }
            }
            // The grid is run on this thread once its place is set.
            islandLayout.doLayoutImpl();
        }
    }

    @Override
    protected void initLayout(Graph2D graph2D, int numNodes, Iterator<Vertex2D> vertexItr,
            boolean onlySelected, boolean onlyVisible) {
        List<Vertex2D> connectedNodes = new LinkedList<>(), islands = new LinkedList<>();
        Vertex2D node;
        while (vertexItr.hasNext()) {
            node = vertexItr.next();
            // Null vertices are skipped, as are hidden ones when onlyVisible is set and unselected
            // ones when onlySelected is set.
            if (node == null || (onlyVisible && !node.isVisible()) || (onlySelected && !node.isSelected())) {
                continue;
            }
            // A vertex with no edges leaving or entering goes to the island grid.
            if (node.getEdgesLeavingCount() == 0 && node.getEdgesEnteringCount() == 0) {
                islands.add(node);
            } else {
                connectedNodes.add(node);
            }
        }
        int numIslands = islands.size();
        if (islandLayout != null && numIslands > 0) {
            // With auto start off, the grid waits to be driven from doLayoutImpl or started below.
            islandLayout.setAutoStart(false);
            islandLayout.layoutNodes(graph2D, numIslands, islands.iterator(), onlyVisible);
        }
        int listSize = connectedNodes.size();
        if (listSize > 0) {
            super.initLayout(graph2D, listSize, connectedNodes.iterator(), onlySelected, onlyVisible);
        } else if (islandLayout != null && numIslands > 0) {
            islandLayout.start();
        }
    }
}
