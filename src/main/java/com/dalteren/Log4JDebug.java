/*
 * Adapts the generic debug calls to Log4J 1.1 categories: numeric levels 0–4 map to the DEBUG
 * through FATAL priorities, and each call resolves its category through getCategory, with null
 * meaning the root. Class loading probes for the 1.1 API and picks the text-pane appender, and the
 * constructor refuses to build an instance when the probe failed. setHandlers switches root output
 * between a console WriterAppender, held only through a weak reference, and the handlers of a
 * debug frame when one exists.
 */
package com.dalteren;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.WriterAppender;

/**
 * CDebug implementation for Log4J 1.1.
 */
public class Log4JDebug extends
    CDebug
{
    /**
     * <code>true</code> when on a 1.1.x Log4J. Otherwise <code>false</code>.
     */
    public static final boolean isLog4J1_1;
    static {
        // Any throwable from the probe, including a linkage error on another Log4J version, leaves
        // the flag false.
        boolean value = false;
        try {
            // getRoot() is used to detect Log4J 1.1
            Category.getDefaultHierarchy().getRoot();
            value = true;
        } catch(final Throwable ignore) {
            value = false;
        }
        isLog4J1_1 = value;
    }
    private static final String[] PRIORITY_NAMES;
    static {
        final Priority[] p = Priority.getAllPossiblePriorities();
        // Reverses the priorities and drops the first element; with five priorities len is 4 and
        // the array receives p[4], p[3], p[2] and p[1] in that order. An empty array gives len 0
        // rather than a negative size.
        final int len = Math.max(0, p.length - 1);
        PRIORITY_NAMES = new String[len];
        for(int i = 0; i < len; i++) {
            PRIORITY_NAMES[i] = p[len - i].toString();
        }
    }
    /**
     * Weak, so the console appender's lifetime follows the root category that holds it, while
     * setHandlers can still find it to reuse or remove.
     */
    private static Reference appender = null;
    private static final TextPaneAppender APPENDER;

    static {
        // If multiple ones exist, the last one will be used.
        TextPaneAppender appender = null;
        // Reuses a TextPaneAppender already attached to the root; the one created otherwise is not
        // added to the root here.
        final Enumeration it = Category.getRoot().getAllAppenders();
        while(it.hasMoreElements()) {
            final Object value = it.nextElement();
            if(value instanceof TextPaneAppender) {
                appender = (TextPaneAppender) value;
            }
        }
        if(appender == null) {
            appender = new Log4JTextPaneAppender(Log4JTextPaneAppender.PATTERN_LAYOUT,
                                                 "Debug Window output");
        }
        APPENDER = appender;
    }

    /**
     * Throws when the class-load probe failed, so no instance exists without the 1.1 API.
     */
    Log4JDebug() {
        super();
        if(!isLog4J1_1) {
            throw new IllegalStateException("Log4J 1.1 is not supported on this platform.");
        }
    }

    public void log(final String category,
                    final int level,
                    final Object message,
                    final Throwable throwable)
    {
        getCategory(category).log(toPriority(level), message, throwable);
    }

    public boolean isEnabled(final String category, final int level) {
        return getCategory(category).isEnabledFor(toPriority(level));
    }

    public void setHandlers() {
        if(getDebugFrame() == null) {
            boolean add = true;
            final Category root = Category.getRoot();

            // get a strong reference to this appender to make sure it isn't
            // garbage collected.
            Appender appender = null;
            // A cleared reference is dropped so a fresh appender is made below.
            if(Log4JDebug.appender != null) {
                appender = (Appender) Log4JDebug.appender.get();
                if(appender == null) {
                    Log4JDebug.appender.clear();
                    Log4JDebug.appender = null;
                }
            }

            // Creating a new console appender also sets the root to WARN and above.
            if(appender == null) {
                appender = new WriterAppender(new PatternLayout("%m%n"), System.out);
                Log4JDebug.appender = new WeakReference<Appender>(appender);
                root.setPriority(Priority.WARN);
            }
            // Adds the appender only if the root has none of the same class, so repeated calls
            // don't duplicate console output.
            final Class c = appender.getClass();
            final Enumeration it = root.getAllAppenders();
            while(it.hasMoreElements()) {
                final Object value = it.nextElement();
                if(value.getClass() == c) {
                    add = false;
                    break;
                }
            }
            if(add) {
                root.addAppender(appender);
            }
        } else {
            // With a debug frame present, its setHandlers is called reflectively and the console
            // appender is detached from the root and forgotten; failures are printed only outside
            // an applet.
            try {
                Class.forName("com.dalteren.gui.swing.CDebugFrame").getMethod("setHandlers",
                                                                             (Class[]) null)
                    .invoke(getDebugFrame(), (Object[]) null);
                if(Log4JDebug.appender != null) {
                    final Appender appender = (Appender) Log4JDebug.appender.get();
                    if(appender != null) {
                        Category.getRoot().removeAppender(appender);
                    }
                    Log4JDebug.appender.clear();
                    Log4JDebug.appender = null;
                }
            } catch(final Throwable ohWell) {
                if(AppInfo.getApplet() == null) {
                    printStackTrace(ohWell);
                }
            }
        }
    }

    public void setLevel(final String category, final String level) {
        final Priority p = Priority.toPriority(level);
        final Category cat = getCategory(category);
        // Compares the effective (chained) priority so an equal inherited level is not set
        // explicitly, and the notice is logged at the new priority so it gets through.
        if(cat.getChainedPriority().toInt() != p.toInt()) {
            cat.setPriority(p);
            cat.log(p, new StringBuffer("Priority set to ").append(p).toString());
        }
    }

    public void setLevel(final String category, final int level) {
        // Values outside 1–4 become DEBUG through toPriority; e.g. 7 sets DEBUG.
        if(getLevel(category) != level) {
            final Priority p = toPriority(level);
            final Category cat = getCategory(category);
            cat.setPriority(p);
            cat.log(p, new StringBuffer("Priority set to ").append(p).toString());
        }
    }

    public int getLevel(final String category) {
        // Any priority int not in the table reads back as 0.
        return fromLog4jPriority(getCategory(category).getChainedPriority().toInt());
    }

    public String[] getAllLevelNames() {
        return PRIORITY_NAMES;
    }

    public String getLevelName(final int level) {
        return toPriority(level).toString();
    }

    public Enumeration getCurrentLoggers() {
        // Yields names rather than Category objects, matching the string keys GenericDebug
        // enumerates.
        return new CategoryEnumeration(Category.getCurrentCategories());
    }

    public void close() {
        Category.shutdown();
    }

    public TextPaneAppender getTextPaneAppender() {
        return APPENDER;
    }

    /**
     * Same mapping as toPriority but to int constants; 0 and out-of-range values give DEBUG_INT.
     */
    private static final int toLog4jPriority(final int val) {
        switch(val) {
            case 1:
                return Priority.INFO_INT;
            case 2:
                return Priority.WARN_INT;
            case 3:
                return Priority.ERROR_INT;
            case 4:
                return Priority.FATAL_INT;
            default:
                return Priority.DEBUG_INT;
        }
    }

    private static final int fromLog4jPriority(final int val) {
        switch(val) {
            case Priority.INFO_INT:
                return 1;
            case Priority.WARN_INT:
                return 2;
            case Priority.ERROR_INT:
                return 3;
            case Priority.FATAL_INT:
                return 4;
            default:
                return 0;
        }
    }

    protected static Priority toPriority(final int val) {
        switch(val) {
            case 1:
                return Priority.INFO;
            case 2:
                return Priority.WARN;
            case 3:
                return Priority.ERROR;
            case 4:
                return Priority.FATAL;
            default:
                return Priority.DEBUG;
        }
    }

    protected static final Category getCategory(final String category) {
        if(category == null) {
            return Category.getRoot();
        } else {
            // exists avoids creating the category, so initCategory runs only the first time a name
            // appears in the default hierarchy.
            Category cat = Category.getDefaultHierarchy().exists(category);
            if(cat == null) {
                cat = Category.getInstance(category);
                initCategory(category);
            }
            return cat;
        }
    }

    /**
     * Wrapper object to convert an enumeration of <code>Category</code>s to an
     * enumeration of names.
     */
    private static final class CategoryEnumeration implements
        Enumeration
    {
        private Enumeration enumeration;

        CategoryEnumeration(final Enumeration enumeration) {
            this.enumeration = enumeration;
        }

        public boolean hasMoreElements() {
            return enumeration.hasMoreElements();
        }

        public Object nextElement() {
            return ((Category) enumeration.nextElement()).getName();
        }
    }
}
