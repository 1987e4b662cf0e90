/*
 * Draws text runs that an IMDocument can hide and that can be kept from wrapping. Every span
 * method returns zero while the run is hidden, so hidden text takes no room. Line breaking is
 * switched by the pane's LineWrap client property, as read by isWrap.
 */
package com.dalteren.intermapper.text;

import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.JTextComponent;
import javax.swing.text.TabExpander;
import javax.swing.text.View;

public class IMGlyphView extends GlyphView {

    private JComponent comp;
    private boolean wrap;

    public IMGlyphView(Element elem) {
        super(elem);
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
     * The result is cached per container, and the property is read only when the container differs
     * from the last one. A missing property means wrap, and a container that is not a
     * JTextComponent keeps the previous value, which starts as false.
     */
    public boolean isWrap() {
        JComponent c = (JComponent)getContainer();
        if(c != comp) {
            comp = c;
            if(comp instanceof JTextComponent) {
                Boolean wrapObj = (Boolean)comp.getClientProperty("LineWrap");
                wrap = (wrapObj == null) || wrapObj.booleanValue();
            }
        }
        return wrap;
    }

    public void paint(Graphics g, Shape allocation) {
        if(isVisible()) {
            super.paint(g, allocation);
        }
    }

    /**
     * Strike-through, subscript and superscript are always reported false, so those attributes do
     * not affect drawing.
     */
    public boolean isStrikeThrough() {
        return false;
    }

    public boolean isSubscript() {
        return false;
    }

    public boolean isSuperscript() {
        return false;
    }

    /**
     * Without wrapping, the weight is 0, which is View.BadBreakWeight, and breakView returns this
     * view whole, so a line is never split inside the run.
     */
    public int getBreakWeight(int axis, float pos, float len) {
        if(isWrap()) {
            return super.getBreakWeight(axis, pos, len);
        } else {
        return 0;
        }
    }

    public View breakView(int axis, int startOffset, float pos, float len) {
        if(isWrap()) {
            return super.breakView(axis, startOffset, pos, len);
        } else {
        return this;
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

    /**
     * Tab and partial spans are zeroed as well, so every width measure agrees with the zero
     * preferred span of a hidden run.
     */
    public float getTabbedSpan(float x, TabExpander e) {
        float span;
        if(isVisible()) {
            span = super.getTabbedSpan(x, e);
        } else {
            span = 0f;
        }
        return span;
    }

    public float getPartialSpan(int startOffset, int endOffset) {
        float span;
        if(isVisible()) {
            span = super.getPartialSpan(startOffset, endOffset);
        } else {
            span = 0f;
        }
        return span;
    }
}
