/*
 * Moves the labels of the selected vertices to one of nine spots on a three-by-three grid
 * (top/middle/bottom by left/center/right). A menu built from the parallel POSITIONS and COMMANDS
 * arrays calls doAction with a command string. doAction changes only the vertices whose position
 * differs and records their old positions in an undoable edit. selectionChanged moves the "UI"
 * property listener onto the current selection and shows the shared position name, or nothing when
 * the positions differ. The inner listener sends UI changes on a tracked vertex back into
 * selectionChanged.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.SelectedToggleEditAction;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTextPositionEdit;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Vertex2DTextPositionAction controls the position of an icon, wire or text Vertex's label.
 */
public
class Vertex2DTextPositionAction extends SelectedToggleEditAction {
    
    public static final String TOPLEFT =     "topleft";
    public static final String TOP =         "top";
    public static final String TOPRIGHT =    "topright";
    public static final String LEFT =        "left";
    public static final String CENTER =      "center";
    public static final String RIGHT =       "right";
    public static final String BOTTOMLEFT =  "bottomleft";
    public static final String BOTTOM =      "bottom";
    public static final String BOTTOMRIGHT = "bottomright";
    
    /**
     * Localized menu labels; index i labels the command at COMMANDS[i], so the two arrays must
     * keep the same order and length.
     */
    public static final String[] POSITIONS = {
        GUIResources.getText("label", "Top Left"),
        GUIResources.getText("label", "Top"),
        GUIResources.getText("label", "Top Right"),
        GUIResources.getText("label", "Left"),
        GUIResources.getText("label", "Center"),
        GUIResources.getText("label", "Right"),
        GUIResources.getText("label", "Bottom Left"),
        GUIResources.getText("label", "Bottom"),
        GUIResources.getText("label", "Bottom Right")};
    
    public static final String[] COMMANDS = {
        TOPLEFT,
        TOP,
        TOPRIGHT,
        LEFT,
        CENTER,
        RIGHT,
        BOTTOMLEFT,
        BOTTOM,
        BOTTOMRIGHT};
    
    /**
     * The Vertex2D PropertyChangeListener which keeps this
     * action in line with the state of the displayed Vertex2Ds.
     */
    protected final PropertyChangeListener vertexPropertyChangeListener;
    
    /**
     * The object actually added to and removed from each vertex, wrapping
     * vertexPropertyChangeListener; removal must pass this same instance.
     */
    protected final PropertyChangeListener vertexPropertyChangeDelegate;
    
    /**
     * Vertices that currently carry vertexPropertyChangeDelegate, kept so the next selection
     * change can detach exactly those.
     */
    private final List<Vertex2D> selectedVertices;
    
    /**
     * Constructs a <code>Vertex2DTextPositionAction</code> for
     *   the specified <code>CIMDocPanel</code>.
     */
    public
    Vertex2DTextPositionAction(CIMDocPanel owner) {
        super("text-position-action", owner);
        selectedVertices = new LinkedList<Vertex2D>();
        vertexPropertyChangeListener = new VertexPropertyChangeListener(this);
        vertexPropertyChangeDelegate = new WeakPropertyChangeDelegate(vertexPropertyChangeListener);
    }

    /**
     * Checks for applicability.
     */
    public
    void setEnabled(boolean enabled) {
        
        // Disabled outright when there is no map, the map is not editable or enabled, or nothing
        // is selected.
        enabled = enabled && (map != null) && map.isEnabled() && map.isEditing() &&
            (map.getSelectedVertexCount() > 0);
        
        if (enabled) {
            Iterator<Vertex2D> itr = map.getSelectedVertices();
            // From here on, the action is enabled only if at least one selected vertex has a wire,
            // icon or text shape; the loop stops at the first match.
            enabled = false;
            while (itr.hasNext() && !enabled) {
                Vertex2D vertex = itr.next();
                if (vertex != null) {
                    Vertex2DShape shape = (Vertex2DShape)(vertex.getUI());
                    if (shape != null) {
                        Vertex2DShape.Shape type = shape.getType();
                        if (type != null) {
                            enabled = (Vertex2DShape.Shape.wire == type) ||
                                      (Vertex2DShape.Shape.icon == type) ||
                                      (Vertex2DShape.Shape.text == type);
                        }
                    }
                }
            }
        }
        super.setEnabled(enabled);
    }
    
    /**
     * Callback to handle an altered position.
     */
    public
    void doAction(String pos) {
        
        Vertex2DTextPositionEdit edit = new Vertex2DTextPositionEdit(map, pos);
        
        Graph2D mGraph2D = map;
        
        // Converts the command (for example "topleft") into the integer form stored on vertices,
        // so it can be compared directly with getLabelPosition.
        int position = Vertex2D.parseLabelPosition(pos);

        Iterator<Vertex2D> itr = map.getSelectedVertices();
        while (itr.hasNext()) {
            Vertex2D vertex = itr.next();
            if (vertex != null) {
                
                int pPosition = vertex.getLabelPosition();
                
                // Vertices already at the target are skipped, so the edit holds old positions only
                // for vertices that actually move, and undo restores exactly those.
                if (position != pPosition) {
                    
                    edit.add(vertex, pPosition);

                    vertex.setLabelPosition(position);
                }
            }
        }
        
        // The edit is closed and posted after the loop, so one undo step covers the whole
        // selection.
        edit.end();
        edit.addEditListener(this);
        mGraph2D.postEdit(edit);

        // Shows the chosen command as the checked item without waiting for a selection refresh.
        setSelectedItem(pos);
    }

    /**
     * Populates the specified menu with the menu items that change the position of all selected text's labels.
     */
    public
    void initMenu(GenericMenu menu, GenericMenuFactory factory) {
        initMenu(menu, POSITIONS, COMMANDS, factory);
    }

    /**
     * Checks for changed selection feature values. Uninstalls
     * the previous PropertyChangeListeners and installs them
     * on the currently selected Vertex2Ds.
     */
    protected
    void selectionChanged() {
        
        // Listeners are detached from the previous selection before the list is cleared; clearing
        // first would lose the vertices and leave listeners attached.
        for (Vertex2D v : selectedVertices) v.removePropertyChangeListener("UI", vertexPropertyChangeDelegate);
        
        selectedVertices.clear();

        super.selectionChanged();

        int pos = -1;
        String name = null;

        if (map != null && map.isEnabled() && map.isEditing() && map.getSelectedVertexCount() > 0) {
            
            Iterator<Vertex2D> itr = map.getSelectedVertices();
            while (itr.hasNext()) {
                Vertex2D vertex = itr.next();
                
                if (vertex == null) continue;

                vertex.addPropertyChangeListener("UI", vertexPropertyChangeDelegate);

                selectedVertices.add(vertex);
                
                // The first non-null vertex sets pos; the first vertex with a different position
                // resets it to -1 (mixed) and stops the comparison.
                if (pos < 0) {
                    pos = vertex.getLabelPosition();
                } else if (pos != vertex.getLabelPosition()) {
                    pos = -1;
                    break;
                }
            }

            // Finish adding selected vertices, in case the loop above broke out early.
            while (itr.hasNext()) {
                Vertex2D vertex = itr.next();
                if (vertex != null) {
                    vertex.addPropertyChangeListener("UI", vertexPropertyChangeDelegate);
                    selectedVertices.add(vertex);
                }
            }
            

            // Builds the command name from the grid index: the row is pos / 3 and the column is
            // pos % 3. For example, 0 gives "top"+"left" = "topleft", 5 gives "right", and 4 gives
            // "center" because the middle row adds nothing.
            if (pos >= 0) {
                StringBuilder posName = new StringBuilder(16);
                
                switch (pos / 3) {
                case 0:
                    posName.append(TOP);
                    break;
                case 1:
                    break;
                case 2:
                    posName.append(BOTTOM);
                    break;
                }

                switch (pos % 3) {
                case 0:
                    posName.append(LEFT);
                    break;
                case 1:
                    // The middle column adds text only for the middle row, so 1 gives "top" and 7
                    // gives "bottom" instead of "topcenter" or "bottomcenter".
                    if (posName.length() == 0) {
                        posName.append(CENTER);
                    }
                    break;
                case 2:
                    posName.append(RIGHT);
                    break;
                }

                name = new String(posName);
            }
        }

        // A null name, for mixed positions or an unusable map, leaves no item checked.
        setSelectedItem(name);
        
    }

    /**
     * An inner <code>PropertyChangeListener</code> class to keep
     * the state of this <code>Action</code> in line with the
     * actively selected <code>Vertex</code>s.
     */
    private static
    class VertexPropertyChangeListener implements PropertyChangeListener {

        private final Vertex2DTextPositionAction action;
        
        VertexPropertyChangeListener(Vertex2DTextPositionAction owner) {
            action = owner;
        }

        /**
         * Called when a tracked vertex changes its "UI" property.
         */
        public
        void propertyChange(PropertyChangeEvent e) {

            if (action != null) {
            final Object source = e.getSource();
                if (source instanceof Vertex2D) {
                Vertex2D v = (Vertex2D)source;
                    // A vertex whose UI became null is dropped from the tracked list. If more than
                    // one vertex remains and an item is still checked, the remaining vertices
                    // still share that position, so recomputing is skipped.
                    if (v.getUI() == null) {
                        v.removePropertyChangeListener("UI", this);
                        action.selectedVertices.remove(v);
                        if (action.selectedVertices.size() > 1 && action.getSelectedItem() != null) return;
                    }
                }
                // In every other case the whole selection state is rebuilt, which also
                // re-registers the listeners.
                action.selectionChanged();
            }
            
        }

    } // end inner VertexPropertyChangeListener class

} // end Vertex2DTextPositionAction class
