/*
 * Shows an icon in styled text unless an IMDocument marks its attributes hidden. A hidden icon
 * paints nothing and all three spans are zero, while outside an IMDocument the icon is always
 * visible.
 */
package com.dalteren.intermapper.text;

import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.IconView;

public class IMIconView extends IconView {

    public IMIconView(Element elem) {
        super(elem);
    }

    public void paint(Graphics g, Shape allocation) {
        if(isVisible()) {
            super.paint(g, allocation);
        }
    }

    public boolean isVisible() {
        boolean visible = true;
        Document doc = getDocument();
        if(doc instanceof IMDocument) {
            visible = ((IMDocument)doc).isVisible(getAttributes());
        }
        return visible;
    }

    /**
     * Zero spans on both axes make a hidden icon take no width or height in the row.
     */
    public float getPreferredSpan(int axis) {
        float span;
        if(isVisible()) {
            span = super.getPreferredSpan(axis);
        } else {
            span = 0f;
        }
        return span;
    }

    public float getMinimumSpan(int axis) {
        float span;
        if(isVisible()) {
            span = super.getMinimumSpan(axis);
        } else {
            span = 0f;
        }
        return span;
    }

    public float getMaximumSpan(int axis) {
        float span;
        if(isVisible()) {
            span = super.getMaximumSpan(axis);
        } else {
            span = 0f;
        }
        return span;
    }
}
