/*
 * Builds a label-format change sent as a "labelformatchange" edit. The value wraps the XML-escaped
 * format text and the vertex ID list in <labelformat> and <vertices> elements. Vertices or device
 * IDs are grouped into child MiniLabelEdit entries, one per distinct label attribute, and each
 * child builds the same XML for its own IDs. edit and toggle leave vertices unchanged here, so the
 * edit's effect is carried by the text it produces.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.kali.KaliEdit;

import java.util.Iterator;

public class Vertex2DLabelEdit
extends AbstractVertexKaliEdit
{

    /**
     * Format text placed in the <labelformat> element of the top-level value.
     */
    private String format;
    /**
     * Cached value, built on the first getKaliEditValue call and returned as-is afterwards.
     */
    private String value;

    public Vertex2DLabelEdit(final Graph2D graph, final String fmt) {
        super(graph, fmt);
        // Drops any "label" entry from attributes, so the format is carried only in the value
        // body.
        attributes.remove(getAttribute());
        format = fmt;
    }

    public Vertex2DLabelEdit(final Object graphID, final String fmt) {
        super(graphID, fmt);
        attributes.remove(getAttribute());
        format = fmt;
    }

    public void setFormat(final String fmt) {
        format = fmt;
    }

    public String getPresentationName() {
        return GUIResources.getText("label", "Label");
    }

    protected String getAttribute() {
        return "label";
    }

    public String getKaliEditName() {
        return "labelformatchange";
    }

    /**
     * Example: format "%name%" and vertex list "3,7," give
     * "<labelformat>%name%</labelformat><vertices>3,7,</vertices>".
     */
    public Object getKaliEditValue() {
        if (value == null) {
            final String vertexIdList = (String)super.getKaliEditValue();
            // The fixed tag text is 48 characters, so the extra 51 leaves room beyond the two
            // variable parts; escaping may still grow the buffer.
            final StringBuilder buffer = new StringBuilder(vertexIdList.length() + format.length() + 51);
            buffer.append("<labelformat>");
            buffer.append(CUtils.escapeXML(format));
            buffer.append("</labelformat><vertices>");
            buffer.append(vertexIdList);
            buffer.append("</vertices>");
            value = new String(buffer);
        }

        return value;
    }

    public String getErrorStatusString() {
        // undoData holds a device ID and attribute pair per added device, so halving its size
        // counts the items for the singular or plural message.
        return GUIResources.getPlural("errors", undoData.size() / 2, "Unable to change the label of the selected item.", "Unable to change the label of the selected items.");
    }

    /**
     * Files the device under the child for its attribute, using the "name" attribute as graph ID,
     * then records the ID and attribute as a pair.
     */
    public void addDevice(final Object deviceID, final Object attribute) {
        getEdit(attributes.get("name"), deviceID, attribute);
        undoData.add(deviceID);
        undoData.add(attribute);
    }

    protected void toggle() {

    } // toggle

    /**
     * Returns the requested attribute unchanged and does not touch the vertex.
     */
    protected Object edit(final Vertex2D vertex, final Object attribute) {
        return attribute;
    }

    /**
     * Finds the first child whose attribute equals the given one (two nulls count as equal) and
     * adds the vertex there, so each attribute value gets only one child; when edits is null
     * nothing is recorded.
     */
    protected void getEdit(final Object graphID, final Vertex2D vertex, final Object attribute) {
        if (edits != null) {
            for (final Iterator<KaliEdit> itr = edits.iterator(); itr.hasNext();) {
                final MiniEdit edit = (MiniEdit)itr.next();
                if (attribute == null ? edit.attribute == null :
                        attribute.equals(edit.attribute)) {
                    edit.addVertex(vertex);
                    return;
                }
            }

            // Reached only when no child matched, so this vertex starts a new group.
            addKaliEdit(new MiniLabelEdit(graphID, vertex, attribute));
        }
    }

    protected void getEdit(final Object graphID, final Object deviceID, final Object attribute) {
        if (edits != null) {
            for (final Iterator<KaliEdit> itr = edits.iterator(); itr.hasNext();) {
                final MiniEdit edit = (MiniEdit)itr.next();
                if (attribute == null ? edit.attribute == null :
                        attribute.equals(edit.attribute)) {
                    edit.addID(deviceID);
                    return;
                }
            }

            // The device starts a new group with no vertex; its ID is added before the child is
            // registered.
            final MiniEdit edit = new MiniLabelEdit(graphID, null, attribute);
            edit.addID(deviceID);
            addKaliEdit(edit);
        }
    }

    /**
     * Child edit for one label attribute value; its value lists only the IDs gathered into this
     * group.
     */
    protected class MiniLabelEdit
    extends Vertex2DLabelEdit.MiniEdit
    {

        private final String labelFormat;
        private String editValue;

        MiniLabelEdit(final Object graphID, final Vertex2D vertex, final Object attr) {
            super(graphID, vertex, attr);
            // The group's attribute is the label format itself, so it must be a String or null.
            labelFormat = (String)attr;
            // Removes the "label" entry from the child's attributes, as the outer constructor does
            // for its own.
            miniAttributes.remove(Vertex2DLabelEdit.this.getAttribute());
        }

        /**
         * Unlike the outer value, both parts may be null: a null format leaves an empty
         * <labelformat></labelformat> element.
         */
        public Object getKaliEditValue() {
            if (editValue == null) {
                final String vertexIdList = (String)super.getKaliEditValue();
                int predictedLength = 51;
                if (vertexIdList != null) {
                    predictedLength += vertexIdList.length();
                }
                if (labelFormat != null) {
                    predictedLength += labelFormat.length();
                }
                final StringBuilder buffer = new StringBuilder(predictedLength);
                buffer.append("<labelformat>");
                if (labelFormat != null) {
                    buffer.append(CUtils.escapeXML(labelFormat));
                }
                buffer.append("</labelformat><vertices>");
                buffer.append(vertexIdList);
                buffer.append("</vertices>");
                editValue = new String(buffer);
            }

            return editValue;
        }

    } // class MiniLabelEdit

} // Class Vertex2DLabelEdit
