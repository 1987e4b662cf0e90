/*
 * Logs without an external library, keeping a level per category beside a shared root level and
 * sending formatted records to one static text-pane appender. Levels are indexes 0–4 into
 * LEVEL_NAMES, from DEBUG to FATAL, and a record is written when its level is at least the
 * category's effective level. A stored level below zero means "follow the root", so getLevel
 * resolves it through rootPriority on every call.
 */
package com.dalteren;

import com.dalteren.util.IteratorEnumeration;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class GenericDebug extends
    CDebug
{
    private static final GenericTextPaneAppender APPENDER = new GenericTextPaneAppender();

    /**
     * The index in this array is the numeric level used throughout, so the order must stay
     * ascending by severity.
     */
    private static final String[] LEVEL_NAMES = new String[] {
        "DEBUG",
        "INFO",
        "WARN",
        "ERROR",
        "FATAL",
    };
    /**
     * Keyed by category name, with null for the root once it is set; values are Integer levels,
     * and -1 means inherit rootPriority.
     */
    private static final Map priorities = new HashMap(40);
    private static int rootPriority = 0;

    public void log(final String category,
                    final int level,
                    final Object message,
                    final Throwable throwable)
    {
        if(isEnabled(category, level)) {
            String category2 = category;
            if(category2 == null) {
                category2 = "root";
            }
            final String thread = Thread.currentThread().getName();
            final String msg = String.valueOf(message);
            final StringBuffer text = new StringBuffer(15 + ((thread == null) ?
                                                                             0 :
                                                                             thread.length()) + category2.length() + msg.length());
            // Produces text such as "[main] (root)" followed by the message on a new line indented
            // by eight spaces; the buffer is presized for the fixed characters plus the three
            // strings.
            text.append('[').append(thread).append("] (").append(category2).append(")\n        ").append(msg);

            if(APPENDER != null) {
                APPENDER.append(category2, level, text);
            } else {
                out(text);
            }

            if(throwable != null) {
                printStackTrace(throwable);
            }
        }
    }

    public boolean isEnabled(final String category, final int level) {
        return level >= getLevel(category);
    }

    public void setHandlers() {
    }

    /**
     * Names are matched case-insensitively; an unknown name changes nothing, while null resets the
     * category to follow the root level.
     */
    public void setLevel(final String category, final String level) {
        if(level != null) {
            int val = -1;
            for(int i = 0; i < LEVEL_NAMES.length; i++) {
                if(level.equalsIgnoreCase(LEVEL_NAMES[i])) {
                    val = i;
                    break;
                }
            }
            if(val >= 0) {
                setLevel(category, val);
            }
        } else {
            setLevel(category, -1);
        }
    }

    public void setLevel(final String category, final int level) {
        final int oldLevel = getLevel(category);
        priorities.put(category, new Integer(level));
        // Only the null category updates rootPriority, and only with a real level, so every
        // category holding -1 follows the change at once.
        if(category == null && level >= 0) {
            rootPriority = level;
        }
        int P = level;
        if(P < 0) {
            P = rootPriority;
        }
        // Compares effective levels, and the notice is logged at the new level itself so it passes
        // isEnabled; e.g. with root at 2, setLevel("x", 0) logs "Level set to DEBUG" at level 0.
        if(P != oldLevel) {
            log(category, P, "Level set to " + LEVEL_NAMES[P], null);
        }
    }

    public int getLevel(final String category) {
        int level;
        final Object val = priorities.get(category);
        // The first lookup stores -1 so the category is listed by getCurrentLoggers, runs
        // initCategory once, and resolves to the root level.
        if(val == null) {
            priorities.put(category, new Integer(-1));
            initCategory(category);
            level = rootPriority;
        } else {
            level = ((Integer) val).intValue();
            if(level < 0) {
                level = rootPriority;
            }
        }
        return level;
    }

    public String[] getAllLevelNames() {
        return LEVEL_NAMES;
    }

    public String getLevelName(final int level) {
        return LEVEL_NAMES[level];
    }

    public Enumeration getCurrentLoggers() {
        return new IteratorEnumeration(priorities.keySet().iterator());
    }

    public void close() {
        // Don't do anything.
    }

    public TextPaneAppender getTextPaneAppender() {
        return APPENDER;
    }
}
