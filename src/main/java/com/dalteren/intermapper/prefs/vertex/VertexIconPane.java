/*
 * Lets the user choose a drawn shape or an icon for one map vertex through an EditIconPane. When
 * no Vertex2D is available, a red message takes the pane's place. refresh(VertexInfo) takes the
 * target ID and vertex from the info, and setVertex loads that vertex into the editor.
 * applyChanges compares the choice with the vertex's current shape and icon, changes the vertex,
 * and posts a Vertex2DShapeEdit to the open map.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.EditIconPane;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DShapeEdit;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape.Shape;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Color;
import java.awt.Font;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class VertexIconPane
    extends VertexInfoPane
{
    protected final EditIconPane iconPane;
    protected final JLabel notApplicableMsg;

    /**
     * Null when the info carries no vertex; this decides which component is visible and whether
     * applyChanges does anything.
     */
    protected Vertex2D vertex2d;

    public VertexIconPane(IMConnection cxn, Object mID, Object tgtID)
    {
        super(cxn, mID, tgtID);
        iconPane = new EditIconPane();
        notApplicableMsg = new JLabel(GUIResources.getText("label",
            "Member probes are not displayed on the map."));

        Font msgFont = notApplicableMsg.getFont();
        notApplicableMsg.setFont(msgFont.deriveFont(Font.BOLD));
        notApplicableMsg.setForeground(Color.red);
        notApplicableMsg.setVerticalAlignment(SwingConstants.CENTER);
        notApplicableMsg.setHorizontalAlignment(SwingConstants.CENTER);
        notApplicableMsg.setVisible(false);

        // "hidemode 3" gives invisible components no space, so whichever of the two is visible
        // fills the pane.
        MigLayout layout
            = new MigLayout("insets panel, fill, hidemode 3", "[fill]", "[fill]");

        setLayout(layout);
        setBorder(null);
        add(iconPane, "grow");
        add(notApplicableMsg, "grow");

        iconPane.setEnabled(isEditable());
    }

    @Override
    public String getName()
    {
        return "icon";
    }

    @Override
    public void dispose()
    {
        // The icon editor is disposed along with the pane.
        super.dispose();
        iconPane.dispose();
    }

    @Override
    public void setEditable(boolean editable)
    {
        if(editable != isEditable()) {
            super.setEditable(editable);
            iconPane.setEnabled(isEditable());
        }
    }

    @Override
    public void applyChanges()
    {
        IMConnection cxn = getConnection();
        if(vertex2d != null && cxn != null && cxn.isConnected()) {
            Map map = cxn.getOpenMapByID(getMapID());
            Vertex2D v = vertex2d;

            if(map != null && v != null) {
                Shape shape;
                Icon icon;

                // Shape mode uses a null icon; icon mode uses Shape.icon with the selected icon.
                if(iconPane.isShape()) {
                    shape = iconPane.getSelectedShape();
                    icon = null;
                } else {
                    shape = Shape.icon;
                    icon = iconPane.getSelectedIcon();
                }

                // Icon mode with no icon selected makes no change.
                if(shape != Shape.icon || icon != null) {
                    // The vertex UI is cast to Vertex2DShape; if it is null, only an icon
                    // difference triggers a change.
                    Vertex2DShape vss = (Vertex2DShape)v.getUI();
                    Icon oldIcon = v.getIcon();

                    // Icons are compared by reference, so a different but equal Icon object still
                    // counts as a change.
                    if(oldIcon != icon || (vss != null && vss.getType() != shape)) {
                        Vertex2DShapeEdit vse;
                        vse = new Vertex2DShapeEdit(getMapID(), shape, icon);
                        // The edit records the old UI and icon before setShape and setIcon change
                        // them; doing this after would record the new state.
                        vse.add(v, vss, oldIcon);

                        v.setShape(shape);
                        // For the wire shape the vertex keeps its existing icon.
                        if(Shape.wire != shape) {
                            v.setIcon(icon);
                        }
                        // The edit is closed before it is posted to the map.
                        vse.end();
                        map.postEdit(vse);
                    }
                }
            }
        }
    }

    @Override
    public void refresh()
    {
        // Only the editor's visibility is updated here; the message label is left as setVertex set
        // it.
        iconPane.setVisible(vertex2d != null);
    }

    @Override
    public void refresh(VertexInfo vi)
    {
        // The target ID comes from the info's "target" entry and may be null.
        setTargetID(vi.getInfo("target"));
        setVertex(vi.getVertex2D());
    }

    protected void setVertex(Vertex2D v)
    {
        vertex2d = v;
        iconPane.setVisible(v != null);
        notApplicableMsg.setVisible(v == null);
        /* Re-lay out after switching which component is visible. */
        doLayout();
        if(v != null) {
            IMConnection cnx = getConnection();
            ColorDefinitions cd;

            // Without a graph the editor gets a null color table.
            Graph2D g2 = v.getGraph2D();
            if(g2 != null) {
                cd = g2.getColorTable();
            } else {
                cd = null;
            }

            iconPane.editIcon(cnx, cd, Collections.singleton(v).iterator());
        }
    }
}
