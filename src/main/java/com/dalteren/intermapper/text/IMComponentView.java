/*
 * Embeds a component in styled text but lets an IMDocument hide it by its attributes. A hidden
 * view paints nothing and reports zero for every span, so layout gives it no room; in any other
 * document type it is always shown.
 */
package com.dalteren.intermapper.text;

import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.text.ComponentView;
import javax.swing.text.Document;
import javax.swing.text.Element;

public class IMComponentView extends ComponentView {

    public IMComponentView(Element elem) {
        super(elem);
    }

    /**
     * Visibility is asked again on each call, so a change in the document's answer takes effect at
     * the next paint or layout.
     */
    public boolean isVisible() {
        boolean visible = true;
        Document doc = getDocument();
        if(doc instanceof IMDocument) {
            visible = ((IMDocument)doc).isVisible(getAttributes());
        }
        return visible;
    }

    public void paint(Graphics g, Shape allocation) {
        if(isVisible()) {
            super.paint(g, allocation);
        }
    }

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
