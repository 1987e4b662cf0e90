/*
 * Receives Log4J events through AppenderSkeleton, formats each with the layout, and writes it to a
 * CGenericLogPane coloured by priority, followed by any stack trace in the same colours. The
 * constructors chain so every instance gets a pane, and the layout-and-name constructor also fills
 * the inherited layout and name fields. The attributes map is shared across events and rebuilt for
 * each one.
 */
package com.dalteren;

import com.dalteren.gui.swing.CGenericLogPane;
import com.dalteren.util.AsciiStringBuffer;

import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * A simple class to route Log4J events to a CGenericLogPane.
 */
public class Log4JTextPaneAppender extends
    AppenderSkeleton implements
    TextPaneAppender
{
    /**
     * Thread in brackets, category in parentheses, then the message on a new line indented by
     * eight spaces.
     */
    public static final String LAYOUT_PATTERN = "[%t] (%c)%n        %m";
    /**
     * One static layout shared by every instance built with the default constructors.
     */
    public static final Layout PATTERN_LAYOUT = new PatternLayout(LAYOUT_PATTERN);
    private CGenericLogPane textpane;
    private final Map attributes = new HashMap(3, 1F);

    public Log4JTextPaneAppender() {
        this(PATTERN_LAYOUT, "Debug Window output");
    }

    public Log4JTextPaneAppender(final Layout layout, final String name) {
        this(new CGenericLogPane());
        this.layout = layout;
        this.name = name;
    }

    public Log4JTextPaneAppender(final CGenericLogPane jtextpane) {
        super();
        setTextPane(jtextpane);
    }

    public void close() {
    // do nothing
    }

    public void append(final LoggingEvent event) {
        final char[] text = layout.format(event).toCharArray();
        char[] exception = null;
        final ThrowableInformation info = event.getThrowableInformation();
        if(info != null) {
            final String[] msgs = info.getThrowableStrRep();
            final AsciiStringBuffer stack = new AsciiStringBuffer(msgs.length * 64); // heuristic
            for(int i = 0; i < msgs.length; i++) {
                String line = msgs[i];
                // Each tab becomes eight spaces; e.g. "\tat Foo.bar" becomes eight spaces followed
                // by "at Foo.bar".
                int tab = line.indexOf('\t', 0);
                while(tab >= 0) {
                    stack.append(line.substring(0, tab++)).append("        ");
                    line = line.substring(tab);
                    tab = line.indexOf('\t', 0);
                }
                stack.append(line).append('\n');
            }
            exception = stack.toCharArray();
        }
        // Cleared so the red background set for FATAL does not carry into the next event.
        attributes.remove(TextAttribute.BACKGROUND);
        Priority P = Priority.DEBUG;
        // Reads the priority field directly; if the loaded Log4J lacks it, the level field is read
        // by reflection, and DEBUG is the last fallback.
        try {
            P = event.priority;
        } catch(final NoSuchFieldError nsfe) {
            try {
                P = (Priority) event.getClass().getField("level").get(event);
            } catch(final Throwable ignore) {
                P = Priority.DEBUG;
            }
        }
        switch(P.toInt()) {
            case Priority.DEBUG_INT:
                attributes.put(TextAttribute.FOREGROUND, DEBUG_COLOR);
                break;
            case Priority.INFO_INT:
                attributes.put(TextAttribute.FOREGROUND, INFO_COLOR);
                break;
            case Priority.WARN_INT:
                attributes.put(TextAttribute.FOREGROUND, WARN_COLOR);
                break;
            case Priority.ERROR_INT:
                attributes.put(TextAttribute.FOREGROUND, ERROR_COLOR);
                break;
            case Priority.FATAL_INT:
                attributes.put(TextAttribute.FOREGROUND, FATAL_FG);
                attributes.put(TextAttribute.BACKGROUND, FATAL_BG);
                break;
        }
        textpane.append(text, attributes);
        if(exception != null) {
            textpane.append(exception, attributes);
        }
    }

    public CGenericLogPane getTextPane() {
        return textpane;
    }

    public void setTextPane(final CGenericLogPane value) {
        textpane = value;
    }

    public void setLayout(final Layout value) {
        layout = value;
    }

    /**
     * Delegates to the current pane, so a pane must already be set.
     */
    public void setMaxSize(final int maxSize) {
        textpane.setMaxSize(maxSize);
    }

    /**
     * True because append formats each event through the layout field.
     */
    public boolean requiresLayout() {
        return true;
    }
}
