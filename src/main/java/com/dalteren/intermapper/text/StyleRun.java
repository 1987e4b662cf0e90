/*
 * Holds one attribute value over the character range from start to end; toString gives a form like
 * "attr = value, 2-7".
 */
package com.dalteren.intermapper.text;

import java.text.AttributedCharacterIterator;

public class StyleRun {

    public final AttributedCharacterIterator.Attribute attribute;
    public final Object value;
    public final int start;
    public final int end;

    public StyleRun(AttributedCharacterIterator.Attribute attribute, Object value, int offset, int limit) {
        this.attribute = attribute;
        this.value = value;
        start = offset;
        end = limit;
    }

    public String toString() {
        return attribute+" = "+value+", "+start+"-"+end;
    }
}
