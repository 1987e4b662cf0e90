/*
 * Base class for frames that show a CGenericLogPane in a scroll pane, with a status strip counting
 * the log's lines and characters. init builds the scroll pane, the status labels and a preference
 * listener. setLogPane relies on those, so init must run first. setLogPane moves this frame's
 * property-change and context-menu listeners from the old pane to the new one, fills the labels
 * and applies the line limit. propertyChange then keeps the labels current. All log frames share
 * one line limit, stored under the user preferences node "/com/dalteren"; LineLimitListener pushes
 * each change of it into its frame on the event thread. The helper actions and listeners hold the
 * frame through weak references.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.action.FindAction;
import com.dalteren.gui.swing.action.PageSetupAction;
import com.dalteren.gui.swing.action.PrintComponentAction;
import com.dalteren.intermapper.CIMDocFrame;
import com.dalteren.intermapper.action.ToggleSoundAction;
import com.dalteren.print.DefaultPrintPageSetup;
import com.dalteren.print.PrintPageSetup;
import com.dalteren.util.logging.ProfileDetailLogger;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * abstract superclass for frames that bring up windows that display a log
 *
 * the log is a CGenericLogPane with a status area that says how
 * many lines and characters the log holds
 */
@SuppressWarnings({"ForScheme", "StringConcatenationMissingWhitespace"})
public abstract class CGenericLogFrame
    extends CGenericFrame
    implements PropertyChangeListener
{
    //==========================================================================
    //  Constants
    //==========================================================================

    private static final String LINE_LIMIT_KEY = "initialLogLineCount";
    private static final int DEFAULT_INITIAL_LINE_COUNT = 60;

    // Second floor in getPreferredSize, applied after the minimum size, so the preferred size is
    // at least 600x400.
    private static final int MIN_PREFERRED_WIDTH = 600;
    private static final int MIN_PREFERRED_HEIGHT = 400;

    //==========================================================================
    //  variables
    //==========================================================================

    protected Dimension minimumSize = new Dimension(200,200);

    // Null until setLogPane gets a pane, and again after removeNotify; showImpl, getStatus and the
    // copy and select-all actions use it without a null check.
    protected CGenericLogPane mLogPane;
    // Built once, on the first non-null setLogPane, and reused across pane swaps; setLogPane(null)
    // drops it.
    protected MouseListener contextMenuListener;
    // Created in init; setLogPane and propertyChange write to them, so both fail if init has not
    // run.
    protected JLabel lines;
    protected JLabel chars;

    //==========================================================================
    //  static initializer
    //==========================================================================

    static {
        // Runs once when the class loads, so profile dumps include a table of open log windows.
        CDebug.addProfileDetailLogger(new OpenLogLogger());
    }

    //==========================================================================
    //  Constructors
    //==========================================================================

    @SuppressWarnings({"WeakerAccess", "JavaDoc"})
    public CGenericLogFrame(String title) {
        super(title);
    }

    @SuppressWarnings({"WeakerAccess", "JavaDoc"})
    public CGenericLogFrame(String title, CGenericLogPane pane) {
        this(title);

        // Needs the labels and content pane that init makes.
        setLogPane(pane);
    }

    //==========================================================================
    //  init stuff
    //==========================================================================

    @SuppressWarnings({"WeakerAccess", "JavaDoc"})
    public CGenericLogPane getLogPane() {
        return mLogPane;
    }

    @SuppressWarnings("WeakerAccess")
    public void setLogPane(CGenericLogPane pane) {
        // Detach from the old pane first, so it stops updating this frame's labels and stops
        // showing its menu; the property names must match the add calls below.
        if (null != mLogPane) {
            mLogPane.removePropertyChangeListener("lines", this);
            mLogPane.removePropertyChangeListener("chars", this);

            if (null != contextMenuListener) { mLogPane.removeMouseListener(contextMenuListener); }
        }

        mLogPane = pane;

        if (null != mLogPane) {
            mLogPane.addPropertyChangeListener("lines", this);
            mLogPane.addPropertyChangeListener("chars", this);

            // mLogPane is already the new pane here, so if this getActionMap call creates the map,
            // the print actions are built around this pane.
            if (null == contextMenuListener) {
                contextMenuListener = new ContextMenuListener(getActionMap());
            }
            mLogPane.addMouseListener(contextMenuListener);

            // The labels are filled from the pane's current counts at once, since property events
            // only report later changes; the singular and plural patterns let a count of 1 read "1
            // line" and 5 read "5 lines".
            lines.setText(GUIResources.getPlural("label",mLogPane.numRows(),
                                                 "{0,number,integer} line", "{0,number,integer} lines", true));
            chars.setText(GUIResources.getPlural("label",mLogPane.getLength(),
                                                 "{0,number,integer} char", "{0,number,integer} chars", true));

            // Use a "light" version of the panel background that follows
            // the current L&F.
            mLogPane.setOpaque(true);
            mLogPane.setBackground(GuiUtils.getLightPaneBackground());

            // A little padding so text isn't drawn right up to the edges.
            mLogPane.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));

            ((JScrollPane) getContentPane()).setViewportView(mLogPane);
        } else {
            // With no pane the listener is dropped, and the next pane gets a new one built from
            // the action map then current.
            contextMenuListener = null;
        }

        // Runs even for a null pane, where setLineLimit does nothing; the limit is read from the
        // preferences each time.
        setLineLimit(getGlobalLineLimit());
    }

    // Null-safe; called when a pane is installed and by LineLimitListener on the event thread.
    protected void setLineLimit(int numLines) {
        CGenericLogPane logPane = getLogPane();
        if (null != logPane) {
            logPane.setLineLimit(numLines);
        }
    }

    //==========================================================================
    //  display stuff
    //==========================================================================

    protected void showImpl() {
        super.showImpl();

        // Throws NullPointerException if no pane has been set.
        getLogPane().requestFocusInWindow();
    }

    public Dimension getPreferredSize() {
        Dimension min = getMinimumSize();
        Dimension dim = super.getPreferredSize();

        // The superclass size is checked against the minimum size first and then against the
        // 600x400 floor.
        stretch(dim, min);
        stretch(dim, new Dimension(MIN_PREFERRED_WIDTH, MIN_PREFERRED_HEIGHT));

        return dim;
    }

    @SuppressWarnings({"WeakerAccess", "JavaDoc"})
    public final void setMinimumSize(int width, int height) {
        setMinimumSize(new Dimension(width,height));
    }

    public final void setMinimumSize(Dimension dim) {
        minimumSize = dim;
    }

    // If setMinimumSize(null) cleared the field, the 200x200 default is restored, so callers never
    // get null.
    public final Dimension getMinimumSize() {
        if (null == minimumSize) {
            minimumSize = new Dimension(200,200);
        }
        return minimumSize;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();
        // Names are compared ignoring case, and the new value must be a Number or the cast throws
        // ClassCastException; only a "chars" change also calls updateMaximizedBounds.
        if ("lines".equalsIgnoreCase(property)) {
            lines.setText(GUIResources.getPlural("label",((Number) evt.getNewValue()).intValue(),
                                                 "{0,number,integer} line", "{0,number,integer} lines", true));
        } else if ("chars".equalsIgnoreCase(property)) {
            chars.setText(GUIResources.getPlural("label",((Number) evt.getNewValue()).intValue(),
                                                 "{0,number,integer} char", "{0,number,integer} chars", true));
            updateMaximizedBounds();
        }
    }

    // Teardown order: empty the content pane, detach the log pane and its listeners, then close;
    // afterwards mLogPane is null.
    public void removeNotify() {
        super.removeNotify();

        Container c = getContentPane();
        if (null != c) { c.removeAll(); }

        setLogPane(null);

        close();
    }

    public ActionMap getActionMap() {
        // actionmap is the superclass field; the log actions are added only on the call that
        // creates the map, and later calls return that same map. The print actions get whatever
        // mLogPane holds on that call.
        boolean create = (actionmap == null);
        ActionMap actions = super.getActionMap();
        if (create) {
            addAction(new LogCopyAction(this),actions);
            addAction(new LogSelectAllAction(this),actions);
            addAction(CIMDocFrame.loadShortcutAction, actions);
            addAction(ToggleSoundAction.SOUND_ACTION, actions);
            addAction(CIMDocFrame.aboutAction, actions);
            addAction(CIMDocFrame.showWelcomeAction, actions);
            addAction(CIMDocFrame.gettingStartedAction, actions);
            addAction(CIMDocFrame.registerAction,actions);
            LogFindAction findAction = new LogFindAction(this);
            addAction(findAction,actions);
            // The find-again action is taken from this find action rather than made separately.
            addAction(findAction.getFindAgainAction(),actions);
            PrintPageSetup printPageSetup = DefaultPrintPageSetup.getDefaultPrintPageSetup();
            // The page-setup action and both print actions get the same PrintPageSetup reference
            // fetched above.
            CGenericFrame.addAction(new PageSetupAction(printPageSetup),actions);
            addAction(new PrintComponentAction(mLogPane,getTitle(),printPageSetup),actions);
            addAction(new PrintComponentAction(mLogPane,getTitle(),printPageSetup,true),actions);
        }
        return actions;
    }

    //==========================================================================
    //  da GUI stuffs
    //==========================================================================

    @SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
    protected void init() {
        order = 10;
        // Closing hides the frame instead of disposing it, so it can be shown again with its pane.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        // Scroll pane whose vertical bar keeps following the end of the log.
        CorneredScrollPane scp = new LogAutoScrollPane();
        // Status strip, left to right: 2px gap, lines label, 12px gap, chars label, 2px gap.
        Container panel = new Box(BoxLayout.LINE_AXIS);
        Dimension dim = new Dimension(2,0);
        panel.add(new Box.Filler(dim,dim,dim));

        // The starting text uses wide sample counts (8888, 88888), which sets the labels' first
        // preferred size; setLogPane replaces it with real counts.
        lines = new JLabel(GUIResources.getPlural("label",8888,"{0,number,integer} line","{0,number,integer} lines",true));
        chars = new JLabel(GUIResources.getPlural("label",88888,"{0,number,integer} char","{0,number,integer} chars",true));

        // On Mac both labels get the lines font reduced to 10pt.
        if (CUtils.isMac) {
            Font f = lines.getFont();
            f = f.deriveFont(10f);
            lines.setFont(f);
            chars.setFont(f);
        }

        // The labels paint their own background in the frame's colour, and the scroll pane below
        // takes that same colour from lines.
        lines.setOpaque(true);
        lines.setBackground(getBackground());
        panel.add(lines);
        dim = new Dimension(12,0);
        panel.add(new Box.Filler(dim,dim,dim));
        chars.setOpaque(true);
        chars.setBackground(getBackground());
        panel.add(chars);
        dim = new Dimension(2,0);
        panel.add(new Box.Filler(dim,dim,dim));
        scp.setScrollArea("SCROLL_AREA_LEFT",panel);

        JViewport vp = new AutoscrollViewport();
        vp.putClientProperty("EnableWindowBlit",Boolean.TRUE);
        scp.setViewport(vp);
        scp.setBorder(null);
        scp.setOpaque(true);
        scp.setBackground(lines.getBackground());
        setContentPane(scp);

        // Use a "light" version of the panel background that follows
        // the current L&F.
        scp.getViewport().setBackground(GuiUtils.getLightPaneBackground());

        // On Mac before 10.7, if the frame is resizable, a square rigid area as wide as the
        // look-and-feel scroll bar fills the lower-right corner.
        if (CUtils.isMac && !CUtils.isMac_10_7 && isResizable()) {
            int growboxWidth = UIManager.getInt("ScrollBar.width");
            scp.setCorner("LOWER_RIGHT_CORNER", Box.createRigidArea(new Dimension(growboxWidth, growboxWidth)));
        }

        // Not stored; it registers itself with the preferences node and holds this frame only
        // weakly.
        new LineLimitListener(this);
    }

    // One fixed-width row per window for OpenLogLogger's table, aligned under its "Lines   Chars
    // Title" header; needs a non-null pane.
    protected String getStatus() {
        StringBuilder buff = new StringBuilder(128);
        String val = String.valueOf(mLogPane.numRows());
        buff.append(val);
        // Pads to 8 columns with 8 minus the digit count spaces, e.g. 42 rows gives "42" and 6
        // spaces, matching the 8-wide "Lines   " heading.
        for (int j=7-val.length(); j>=0; j--) {
            buff.append(' ');
        }
        val = String.valueOf(mLogPane.getLength());
        buff.append(val);
        // Pads to 10 columns, e.g. 1234 chars gives "1234" and 6 spaces, matching "Chars     ".
        for (int j=9-val.length(); j>=0; j--) {
            buff.append(' ');
        }
        buff.append(getTitle());
        return new String(buff);
    }

    // Read from the user node "/com/dalteren"; 60 if absent.
    public static int getGlobalLineLimit() {
        // Absolute path under the user root; every frame and LineLimitListener use the same node.
        Preferences  prefs = Preferences.userRoot().node("/com/dalteren");
        return prefs.getInt(LINE_LIMIT_KEY, DEFAULT_INITIAL_LINE_COUNT);
    }

    // Writing the key sends a preference change to listeners on the node, which is how open frames
    // pick up a new limit.
    public static void setGlobalLineLimit(int lineCount) {
        Preferences  prefs = Preferences.userRoot().node("/com/dalteren");
        prefs.putInt(LINE_LIMIT_KEY, lineCount);
    }

    //==========================================================================
    //  nested classes
    //==========================================================================

    private static class LogAutoScrollPane extends CorneredScrollPane {
        public LogAutoScrollPane() {
            super();
        }

        public JScrollBar createVerticalScrollBar() {
            return new AutoScrollBar(JScrollBar.VERTICAL);
        }

        private class AutoScrollBar extends JScrollPane.ScrollBar {
            AutoScrollBar(final int orientation) {
                super(orientation);
            }

            /**
             * Stick-to-end rule: if the thumb touched the end before the range changes, it moves
             * to the new end. E.g. value 900, extent 100, max 1000 counts as at the end; when max
             * becomes 1200, setValue(1200) is clamped by the model to 1100.
             */
            public void setMaximum(int max) {
                boolean isAutoScrolling = getValue()+getVisibleAmount() >= getMaximum();
                super.setMaximum(max);

                if (isAutoScrolling) {
                    setValue(getMaximum());
                }
            }

            /**
             * Same rule for the bulk setter, checked only when the maximum changes and measured
             * against the old maximum; if the user has scrolled up, the requested value passes
             * through unchanged.
             */
            public void setValues(int newValue, int newExtent, int newMin, int newMax) {
                int oldMax = getMaximum();
                if (newMax != oldMax) {
                    boolean isAutoScrolling = getValue()+getVisibleAmount() >= oldMax;
                    if (isAutoScrolling) {
                        newValue = newMax;
                    }
                }
                super.setValues(newValue, newExtent, newMin, newMax);
            }
        }
    }

    private static class LogFindAction extends FindAction {
        /**
         * Held weakly; actionPerformed throws IllegalStateException once the frame has been
         * collected.
         */
        private final Reference<CGenericLogFrame> log;

        public LogFindAction(CGenericLogFrame logframe) {
            super();

            log = new WeakReference<CGenericLogFrame>(logframe);

            registerForComponent(logframe);
        }

        public void actionPerformed(ActionEvent e) {
            CGenericLogFrame logFrame = log.get();
            if (null == logFrame) {
                throw new IllegalStateException("LogFindAction performed, but the WeakReference is cleared!!!");
            }

            FindAction.FindWindow.show(this);
        }

        protected Component getTargetComponent() {
            return log.get();
        }

        public boolean find(String findText, boolean again, boolean provideErrorFeedback) {
            boolean found = false;
            Component target = null;

            CGenericLogFrame logFrame = log.get();
            if (null != logFrame) {
                CGenericLogPane logPane = logFrame.getLogPane();
                if (null != logPane) {
                    target = logPane;

                    boolean matchCase = matchCase();
                    // The search starts one past the selection start, so a repeated find moves on
                    // from the current match. If nothing is found (a negative result) and the
                    // search did not start at 0, it wraps to the beginning. E.g. "ab ab" with the
                    // selection at 0 searches from 1 and finds 3; the next search, from 4, finds
                    // nothing and wraps to 0.
                    int selStart = logPane.getSelectionStart();
                    int pos = logPane.find(findText,selStart+1,matchCase);
                    if (pos < 0 && selStart != 0) {
                        pos = logPane.find(findText,0,matchCase);
                    }

                    if (pos >= 0) {
                        // Selects exactly the matched text and scrolls it into view.
                        logPane.select(pos,pos+findText.length());
                        logPane.scrollToSelection();
                        found = true;
                    }
                }
            }

            // target stays null if the frame or its pane is gone, so error feedback is then given
            // with null.
            if (provideErrorFeedback && !found) {
                CDebug.provideErrorFeedback(target);
            }

            return found;
        }
    }

    private static class LogCopyAction extends AbstractAction
    {
        private final Reference<CGenericLogFrame> log;
        public LogCopyAction(CGenericLogFrame logframe) {
            // The name is the string ContextMenuListener looks up for its copy item.
            super("copy-to-clipboard");
            log = new WeakReference<CGenericLogFrame>(logframe);
        }
        public void actionPerformed(ActionEvent e) {
            CGenericLogFrame logFrame = log.get();
            if (null == logFrame) {
                throw new IllegalStateException("LogCopyAction performed, but the WeakReference is cleared!!!");
            }
            // Throws NullPointerException if the frame has no pane.
            logFrame.getLogPane().copy();
        }
    }

    private static class LogSelectAllAction extends AbstractAction
    {
        private final Reference<CGenericLogFrame> log;
        public LogSelectAllAction(CGenericLogFrame logframe) {
            // The name is the string ContextMenuListener looks up for its select-all item.
            super("select-all");
            log = new WeakReference<CGenericLogFrame>(logframe);
        }
        public void actionPerformed(ActionEvent e) {
            CGenericLogFrame logFrame = log.get();
            if (null == logFrame) {
                throw new IllegalStateException("LogSelectAllAction performed, but the WeakReference is cleared!!!");
            }
            logFrame.getLogPane().selectAll();
        }
    }

    private static class OpenLogLogger implements ProfileDetailLogger {

        public int getOrder() {
            return 930;
        }

        /**
         * Lists every showing CGenericLogFrame among all application frames; the header is printed
         * once, before the first row, and if no row is printed a single fallback line is written
         * instead.
         */
        public void logProfileDetails(PrintWriter out) {
            boolean printedHeader = false;

            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && (f instanceof CGenericLogFrame)) {
                    if (!printedHeader) {
                        out.println("Open Logs:");
                        out.println("Lines   Chars     Title");
                        printedHeader = true;
                    }
                    out.println(((CGenericLogFrame) f).getStatus());
                }
            }

            if (!printedHeader) {
                out.println("No Log windows open.");
            }
        }
    }

    private static class ContextMenuListener extends MouseAdapter
    {
        /**
         * The frame's action map, captured when setLogPane first creates this listener.
         */
        private final ActionMap actions;

        ContextMenuListener(ActionMap actions) {
            this.actions = actions;
        }

        public void mouseClicked(MouseEvent evt) {
            processMouseEvent(evt);
        }

        public void mousePressed(MouseEvent evt) {
            processMouseEvent(evt);
        }

        public void mouseReleased(MouseEvent evt) {
            processMouseEvent(evt);
        }

        protected void processMouseEvent(MouseEvent evt) {
            // The popup trigger is checked on press, release and click because platforms differ on
            // which of these events is the trigger. A new menu is built for each trigger, with
            // items only for the keys present in the map; this class's getActionMap adds copy and
            // select-all, and other keys appear only if added elsewhere.
            if (evt.isPopupTrigger()) {
                JPopupMenu popupMenu = new GenericPopupMenu();
                MenuBuilder menuFactory = new MenuBuilder(null, "imdoc", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default");
                Action action;
                JMenuItem item;

                action = actions.get("cut-to-clipboard");
                if (null != action) {
                    item = popupMenu.add(action);
                    item.setText(menuFactory.getItemTitle("cut"));
                }

                action = actions.get("copy-to-clipboard");
                if (null != action) {
                    item = popupMenu.add(action);
                    item.setText(menuFactory.getItemTitle("copy"));
                }

                action = actions.get("paste-from-clipboard");
                if (null != action) {
                    item = popupMenu.add(action);
                    item.setText(menuFactory.getItemTitle("paste"));
                }

                action = actions.get("insert-content");
                if (null != action) {
                    item = popupMenu.add(action);
                    item.setText(menuFactory.getItemTitle("clear"));
                    // The "clear" item sends an empty action command.
                    item.setActionCommand("");
                }

                action = actions.get("select-all");
                if (null != action) {
                    item = popupMenu.add(action);
                    item.setText(menuFactory.getItemTitle("select_all"));
                }

                // Shown at the click point, relative to the component that got the event.
                popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
            }
        }
    }

    // One per frame, registered on the shared preferences node; its work is sent to the event
    // queue, since preference events arrive on another thread.
    private static class LineLimitListener implements PreferenceChangeListener, Runnable
    {
        private final Reference<CGenericLogFrame> logFrameRef;

        LineLimitListener(CGenericLogFrame f) {
            logFrameRef = new WeakReference<CGenericLogFrame>(f);

            Preferences prefs = Preferences.userRoot().node("/com/dalteren");
            prefs.addPreferenceChangeListener(this);
        }

        public void preferenceChange(PreferenceChangeEvent evt) {
            CGenericLogFrame logFrame = logFrameRef.get();
            if (null != logFrame) {
                // While the frame lives, only changes to LINE_LIMIT_KEY (ignoring case) schedule a
                // refresh; once it is collected, any change schedules run so the listener can
                // unregister.
                if (LINE_LIMIT_KEY.equalsIgnoreCase(evt.getKey())) {
                    EventQueue.invokeLater(this);
                }
            } else {
                EventQueue.invokeLater(this);
            }
        }

        public void run() {
            CGenericLogFrame logFrame = logFrameRef.get();
            if (null != logFrame) {
                // Rereads the stored value instead of taking it from the event.
                logFrame.setLineLimit(getGlobalLineLimit());
            } else {
                logFrameRef.clear();
                try {
                    Preferences prefs = Preferences.userRoot().node("/com/dalteren");
                    // Removal can throw, for example if two queued runs both reach here and the
                    // second finds the listener already removed (IllegalArgumentException); that
                    // is ignored.
                    prefs.removePreferenceChangeListener(this);
                } catch (RuntimeException ignore) {}
            }
        }
    }
}
