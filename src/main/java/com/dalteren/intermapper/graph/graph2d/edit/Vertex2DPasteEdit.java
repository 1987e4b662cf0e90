/*
 * Sends clipboard contents to be pasted as a "paste" edit, optionally at an x and y position. The
 * data may be a String, a byte array, an InputStream or another object. The first getKaliEditValue
 * call turns it into a String once and stores it back in data. The edit cannot be undone or
 * redone, and it ignores listeners.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.io.Base64Util;
import com.dalteren.kali.KaliEditListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Vertex2DPasteEdit
extends AbstractKaliEdit
{

    private Object data;

    public Vertex2DPasteEdit(final Graph2D graph, final Object dataValue) {
        this(graph, dataValue, null, null);
    }

    public Vertex2DPasteEdit(final Graph2D graph, final Object dataValue, final Integer x, final Integer y) {
        super(graph);
        data = dataValue;

        // Position attributes are added only when both coordinates are given; with just one,
        // neither is sent.
        if ((x != null) && (y != null)) {
            attributes.put("x", x);
            attributes.put("y", y);
        }
    }

    public void die() {
        super.die();

        // Releases the data, which may hold a byte array or an open stream.
        data = null;
    }

    public boolean canUndo() {
        return false;
    }

    public boolean canRedo() {
        return false;
    }

    public String getPresentationName() {
        return GUIResources.getText("label", "Paste");
    }

    public String getKaliEditName() {
        return "paste";
    }

    public Object getKaliEditValue() {
        // A String is returned as-is, so conversion happens only on the first call.
        if ((data != null) && (data.getClass() != String.class)) {
            String d = null;
            if (data instanceof byte[]) {
                // A byte array is wrapped in a stream so it follows the same encoding path as
                // stream input.
                data = new ByteArrayInputStream((byte[])data);
            }
            if (data instanceof InputStream) {
                final InputStream input = (InputStream)data;
                try {
                    // The whole stream is Base64-encoded; if reading fails, d stays null and the
                    // fallback below applies.
                    d = Base64Util.encode(input);
                    input.close();
                } catch (final IOException err) {
                    CDebug.printStackTrace(err);
                }
            }

            if (d != null) {
                final StringBuilder value = new StringBuilder(d.length() + 40);
                // The encoded bytes are wrapped in a flavor element.
                value.append("<flavor type=\"iM!r\">");
                value.append(d);
                value.append("</flavor>");
                data = new String(value);
            } else {
                // When nothing was encoded, whether from a non-stream object or a failed read, the
                // object's toString is used instead.
                data = data.toString();
            }
        }

        return data;
    } // getKaliEditValue

    public String getErrorStatusString() {
        return GUIResources.getText("errors", "Unable to paste the clipboard contents.");
    }

    public void addEditListener(final KaliEditListener listener) {

    } // addEditListener

    protected void toggle() {

    } // toggle

} // class Vertex2DPasteEdit
