/*
 * Colours and writes already formatted text to its own CGenericLogPane, which the constructor
 * creates and setTextPane can replace. A single attributes map is reused between calls and handed
 * to the pane with each message.
 */
package com.dalteren;

import com.dalteren.gui.swing.CGenericLogPane;

import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple class to route text to a CGenericLogPane.
 */
public class GenericTextPaneAppender implements TextPaneAppender
{
    private final Map attributes = new HashMap(3, 1F);
    private CGenericLogPane textpane;

    public GenericTextPaneAppender() {
        super();
        setTextPane(new CGenericLogPane());
    }

    public void append(final String category, final int level, final Object message) {
        if(message != null) {
            final char[] text = message.toString().toCharArray();

            // Cleared first so only FATAL messages carry the red background; a level outside 0–4
            // keeps whatever foreground the previous call set.
            attributes.remove(TextAttribute.BACKGROUND);
            switch(level) {
                case 0:
                    attributes.put(TextAttribute.FOREGROUND, DEBUG_COLOR);
                    break;
                case 1:
                    attributes.put(TextAttribute.FOREGROUND, INFO_COLOR);
                    break;
                case 2:
                    attributes.put(TextAttribute.FOREGROUND, WARN_COLOR);
                    break;
                case 3:
                    attributes.put(TextAttribute.FOREGROUND, ERROR_COLOR);
                    break;
                case 4:
                    attributes.put(TextAttribute.FOREGROUND, FATAL_FG);
                    attributes.put(TextAttribute.BACKGROUND, FATAL_BG);
                    break;
            }
            textpane.append(text, attributes);
        }
    }

    public CGenericLogPane getTextPane() {
        return textpane;
    }

    public void setTextPane(final CGenericLogPane value) {
        textpane = value;
    }
}
