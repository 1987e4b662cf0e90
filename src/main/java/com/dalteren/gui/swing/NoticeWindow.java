/*
 * Shows a marked-up message in an IMMLPane wrapped to MAX_WIDTH, either in this always-on-top
 * frame placed at the bottom-left of the screen or, once setAnnoying(true) is called, in a
 * centered modal NoticeDialog with a Quit button while this frame shrinks to a transparent 5x5
 * window. The field window always refers to whichever of the two currently holds the text pane,
 * and setText, run, hideWindow and isWindowVisible act on it. Clicks on register, evaluation or
 * free-trial anchors open the registration or web trial license dialog, and actionPerformed reacts
 * to that dialog's commands, closing the notice once a valid client license is installed. close
 * and dispose clear SHOW_WINDOW so that later run or show calls no longer display anything.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CGenericApp;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.action.CloseWindowAction;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.SNUtilities;
import com.dalteren.intermapper.SerialNumber;
import com.dalteren.intermapper.ServerRegisterDialog2;
import com.dalteren.intermapper.action.RegisterAction;
import com.dalteren.intermapper.action.URLHandler;
import com.dalteren.intermapper.trialkey.WebTrialLicenseDialog;
import com.dalteren.intermapper.trialkey.WebTrialLicenseInfo;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 *  A small window with some kind of message instead of the normal GUI.
 */
public class NoticeWindow extends JFrame
    implements HyperlinkListener, Runnable, ActionListener {


    /**
     * Read from GUIResources under the "title" key, with the English text as the fallback; used by
     * both the frame and NoticeDialog.
     */
    private static final String TITLE;
    /**
     * Wrap width handed to textPane.wrapToWidth by setText, setAnnoying, BoundsChecker and
     * NoticeDialog.
     */
    private static final int MAX_WIDTH; // in pixels
    /**
     * Pane background: DEFAULT_COLOR in normal mode, EXPIRED_COLOR while annoying; setAnnoying
     * switches between them.
     */
    private static final Color DEFAULT_COLOR, EXPIRED_COLOR;
    /**
     * Both borders put a lowered bevel around empty padding, 5 pixels normally and 20 pixels while
     * annoying.
     */
    private static final Border DEFAULT_BORDER, EXPIRED_BORDER;
    static {
        TITLE = GUIResources.getText("title",
                                     "About this software...");
        MAX_WIDTH = 425;
        DEFAULT_COLOR = new Color(0xfb, 0xf8, 0xc0);
        EXPIRED_COLOR = new Color(0xff, 0xe9, 0x57);
        DEFAULT_BORDER = BorderFactory.createCompoundBorder
            (BorderFactory.createLoweredBevelBorder(),
             BorderFactory.createEmptyBorder(5,5,5,5));
        EXPIRED_BORDER = BorderFactory.createCompoundBorder
            (BorderFactory.createLoweredBevelBorder(),
             BorderFactory.createEmptyBorder(20,20,20,20));
    }
    /**
     * The single content component; setAnnoying moves it between this frame and the NoticeDialog
     * as content pane, so it always has one parent.
     */
    private final IMMLPane textPane;


    /**
     * Volatile because run, show and getPreferredSize read it and may be called from other
     * threads.
     */
    private volatile boolean annoying;
    private volatile boolean SHOW_WINDOW = true; // cleared once the window is
                                                 // closed or disposed

    private Window window; // Either this, or an instance of NoticeDialog.


    // Created when a trial link is clicked.
    private WebTrialLicenseInfo webTrialInfo = null;

    // The trial info dialog is instantiated here if/when a URL click link
    // occurs to enter trial information.
    private WebTrialLicenseDialog trialInfoDialog = null;

    private ServerRegisterDialog2 clientRegDialog = null;

    /**
     * Builds a non-minimizable, always-on-top, non-resizable frame whose content pane is the text
     * pane; no text is set here.
     */
    public NoticeWindow() {
        super(TITLE);
        final JRootPane rootPanel = getRootPane();

        // Don't allow this window to be minimized.
        rootPanel.putClientProperty("Window.minimizable", "false");
        // Together with APPLICATION_EXCLUDE below, this keeps the notice usable while other modal
        // dialogs of the application are open.
        setAlwaysOnTop(true);

        // This implementation mimics similar code in the NoticeDialog inner
        // class.
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

        // Escape is mapped to the "close-window" command name in the root pane's focused-window
        // input map, so it fires whatever the action map holds under that name.
        final InputMap inputMap = rootPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        final ActionMap actionMap = rootPanel.getActionMap();
        CGenericFrame.addAction(new CloseWindowAction(this), actionMap);
        final Object cmd = "close-window";
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cmd);
        // On the Mac the frame gets its own menu bar: the chooser's default actions are copied in
        // only if a chooser is obtainable without blocking, then the default contextual actions
        // are added and a MenuBuilder turns the map into the menu.
        if (CUtils.isMac) {
            final Chooser mapListWin = Chooser.getInstanceNonBlocking();
            if (mapListWin != null) {
                final ActionMap defaultActions = mapListWin.getDefaultActions(this);
                for (Object key : defaultActions.allKeys()) {
                    actionMap.put(key, defaultActions.get(key));
                }
            }
            CGenericFrame.addDefaultContextualActions(actionMap);
            setJMenuBar(new MenuBuilder(actionMap, "imdoc", "com/dalteren/resource/menu",
                                        "com/dalteren/resource/menu_default").getJMenuBar());
        }
        getRootPane().putClientProperty("Window.style", "small");
        getRootPane().putClientProperty("apple.awt.smallTitleBar", "true");
        CGenericFrame.setDefaultIconImages(this);
        // Starts in normal mode; setAnnoying replaces this with a NoticeDialog and restores it.
        window = this;
        // Enabling these masks makes processKeyEvent and processWindowEvent receive events even
        // when no listener is registered.
        enableEvents(AWTEvent.KEY_EVENT_MASK
                     | AWTEvent.WINDOW_EVENT_MASK);
        textPane = new IMMLPane(true);
        textPane.setOpaque(true);
        textPane.setBackground(DEFAULT_COLOR);
        textPane.setBorder(DEFAULT_BORDER);
        // A null cursor falls back to the parent's cursor; hyperlinkUpdate switches to the link
        // cursor on ENTERED and back to null on EXITED.
        textPane.setCursor(null);
        textPane.addHyperlinkListener(this);
        // Locale-based orientation is applied unless GUIResources says to ignore it.
        if (!GUIResources.ignoreComponentOrientation())
            textPane.applyComponentOrientation
                (ComponentOrientation.getOrientation
                 (Locale.getDefault()));
        setContentPane(textPane);
        setResizable(false);
        setFocusable(false);
    }

    /**
     * Convenience constructor: builds the frame, then sizes and positions it through setText.
     */
    public NoticeWindow(final String msg) {
        this();
        setText(msg);
    }

    /**
     * SHOW_WINDOW is cleared before disposing so that a queued run or a later show does nothing;
     * when a NoticeDialog is current it is disposed too.
     */
    @Override
    public void dispose() {
        SHOW_WINDOW = false;
        super.dispose();
        if (window != this) {
            window.dispose();
        }
    }


    /**
     * Packs only when the frame itself shows the text, sets the markup, sizes the pane to its
     * wrapped size, then lets checkBounds resize and place the current window (centered if
     * annoying, bottom-left otherwise).
     */
    public void setText(final String msg) {
        if (window == this) {
            pack();
        }
        textPane.setText(msg);
        textPane.setSize(textPane.wrapToWidth(MAX_WIDTH));
        checkBounds(window, isAnnoying());
        window.repaint();
    }

    /**
     * Centers using the screen bounds from WindowPositioner, falling back to the full toolkit
     * screen size at the origin if that call throws; e.g. bounds 0,0,1920x1080 and a 425x200
     * window give x = (1920-425)/2 = 747 and y = (1080-200)/2 = 440 by integer division.
     */
    private static void centerOnScreen(final Window window) {
        Rectangle screenBounds;
        try {
            screenBounds = WindowPositioner.getScreenBounds(window);
        } catch (final Throwable t) {
            final Dimension screen = (window).getToolkit().getScreenSize();
            screenBounds = new Rectangle(0, 0, screen.width, screen.height);
        }

        final int newX =
            screenBounds.x +
            (screenBounds.width -
             window.getWidth()) / 2;
        final int newY =
            screenBounds.y +
            (screenBounds.height -
             window.getHeight()) / 2;
    
        window.setLocation(newX, newY);
    }

    /**
     * Resizes the window to its preferred size and validates it before placing it, since both
     * positions depend on the final width and height.
     */
    private static void checkBounds(final Window window,
                                    final boolean center) {
        window.setSize(window.getPreferredSize());

        window.validate();
        if (center) {
            centerOnScreen(window);
        } else {
            // Bottom-left placement: x is the screen's left edge plus the left inset, and y puts
            // the window's bottom inset above screenBounds.height; e.g. height 1080, window height
            // 200 and bottom inset 8 give y = 872.
            final Insets insets = window.getInsets();
            Rectangle screenBounds;
            try {
                screenBounds = WindowPositioner.getScreenBounds(window);
            } catch (final Throwable t) {
                final Dimension screen = (window).getToolkit().getScreenSize();
                screenBounds = new Rectangle(0, 0, screen.width, screen.height);
            }
            window.setLocation(screenBounds.x + insets.left,
                               screenBounds.height - (window.getHeight() + insets.bottom));
        }
    }

    @Override
    public Dimension getPreferredSize() {
        if (isAnnoying()) {
            // An annoying window keeps this frame at a tiny, effectively
            // invisible size; the NoticeDialog shows the content instead.
            return new Dimension(5,5);
        }
        // In normal mode the frame's usual preferred size, i.e. the wrapped text pane plus
        // decorations, is used.
        return super.getPreferredSize();
    }

    /**
     * Any Throwable from layout is logged as a warning and swallowed, so a layout failure during
     * setText, checkBounds or BoundsChecker does not propagate to the caller.
     */
    @Override
    public void validate() {
        try {
            super.validate();
        } catch (final Throwable t) {
            CDebug.warn(null, "Caught a Throwable in NoticeWindow.validate()!!", t);
        }
    }
        
    /**
     * Does nothing when the mode is unchanged. Entering annoying mode hides the frame, shrinks it
     * to 5x5, makes it fully transparent, centers it and hands the text pane to a new modal
     * NoticeDialog, which is not shown until run. Leaving it restores opacity, disposes the dialog
     * and takes the pane back. Either way the pane is then restyled and the current window resized
     * and placed.
     */
    public void setAnnoying(final boolean b) {
        if (annoying != b) {
            annoying = b;
            if (annoying) {
                setVisible(false);
                setSize(5,5);
                final JRootPane rootPanel = getRootPane();
                WindowManager.setWindowAlpha(this, rootPanel, 0.0f, "NoticeWindow", "setAnnoying()");
                centerOnScreen(this);
                // The NoticeDialog constructor installs the text pane as its own content pane and
                // packs itself.
                window = new NoticeDialog(this, textPane);
            } else {
                final JRootPane rootPanel = getRootPane();
                WindowManager.setWindowAlpha(this, rootPanel, 1.0f, "NoticeWindow", "setAnnoying()#2");
                if (window != this) {
                    window.dispose();
                    window = this;
                    // The pane was taken over by the dialog's content pane, so it must be
                    // installed here again.
                    setContentPane(textPane);
                }
            }
            // Restyling and resizing are done under the AWT tree lock so layout does not run
            // against a half-changed pane.
            synchronized (getTreeLock()) {
                final Color c;
                final Border border;
                if (annoying) {
                    c = EXPIRED_COLOR;
                    border = EXPIRED_BORDER;
                } else {
                    c = DEFAULT_COLOR;
                    border = DEFAULT_BORDER;
                }
                textPane.setBorder(border);
                textPane.setOpaque(true);
                textPane.setBackground(c);
                textPane.setSize(textPane.wrapToWidth(MAX_WIDTH));
                checkBounds(window, annoying);
            }
        }
    }
    public boolean isAnnoying() {
        return annoying;
    }

    /**
     * True only when the event's URL, or failing that the link parsed by URLHandler, matches
     * URLHandler.evalURL as strings ignoring case; false when neither yields a link.
     */
    public static boolean isEvaluationURL(final HyperlinkEvent e) {
        Object url = e.getURL();
        if (url == null) {
            url = URLHandler.parseLink(e);
        }
        return (url != null)
            && url.toString().equalsIgnoreCase(URLHandler.evalURL.toString());
    }
    
    /**
     * ENTERED and EXITED only change the cursor; every other event type is treated as a click.
     */
    @Override
    public void hyperlinkUpdate(final HyperlinkEvent e) {
        final HyperlinkEvent.EventType type = e.getEventType();
        if (type == HyperlinkEvent.EventType.ENTERED) {
            textPane.setCursor(GraphicsUtilities.LINK_CURSOR);
        } else if (type == HyperlinkEvent.EventType.EXITED) {
            textPane.setCursor(null);
        } else {
            // Override the action listener...
            Object url = e.getURL();
            // Only links with no URL whose description starts with '#' are intercepted here; all
            // other links, and unrecognised anchors, go to the shared URLHandler.
            if (url == null) {
                final String anchor = e.getDescription();
                if (anchor.charAt(0) == '#') {
                    // The register anchor starts client registration, anchored to the text pane.
                    if (URLHandler.decodeAnchor(anchor) == URLHandler.RGTR) {
                        RegisterAction.registerClient(textPane);
                        return;
                    } else if ((URLHandler.decodeAnchor(anchor) == URLHandler.EVAL) ||
                               (URLHandler.decodeAnchor(anchor) == URLHandler.FREE)) {
                        // Open the web trial license dialog.
                        if (clientRegDialog != null) {
                            clientRegDialog.setVisible(false);
                        }

                        // Computed before the dialog might be created, so it is true only when a
                        // trial dialog from an earlier click still exists.
                        boolean alreadyOpen = (trialInfoDialog != null);
                        // The trial info is created once; whether it is a free-trial request is
                        // fixed by the first EVAL or FREE anchor clicked, and later clicks reuse
                        // it.
                        if (webTrialInfo == null) {
                            webTrialInfo =
                                new WebTrialLicenseInfo(0,
                                                        URLHandler.decodeAnchor(anchor) == URLHandler.FREE);
                        }
                        if (trialInfoDialog == null) {
                            trialInfoDialog =
                                new WebTrialLicenseDialog(this, webTrialInfo, true);
                        }
                        // Routes the dialog's commands to actionPerformed below.
                        trialInfoDialog.addActionListener(this);
                        trialInfoDialog.setFont(getFont());
                        if (alreadyOpen) {
                            // The dialog is already open.  Bring it to the front.
                            trialInfoDialog.toFront();
                        } else {
                            // A null relative component centers the dialog on the screen.
                            trialInfoDialog.setLocationRelativeTo(null);
                            trialInfoDialog.setAlwaysOnTop(true);
                            // The dialog is modal: this returns only once it is closed.
                            trialInfoDialog.setVisible(true);
                        }

                        return;
                    }
                }
            }

            // Non-intercepted links are delegated to the global URLHandler.
            URLHandler.getHandler().hyperlinkUpdate(e);
        }
    }
    

    //////////////////////////////////////////////////////////////////////////
    // Begin ActionListener methods.  Only events from the trial info dialog
    // are handled here.
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void actionPerformed(final ActionEvent evt) {
        // Only events whose source is the current trial dialog are handled; events from anything
        // else, or with a null or empty command, are ignored.
        final Object source = evt.getSource();
        if (trialInfoDialog != null && source == trialInfoDialog) {
            final String command = evt.getActionCommand();
            if (!(command == null) &&
                !(command.isEmpty())) {
                // Cancel disposes the dialog and clears the field so the next trial link builds a
                // fresh dialog; webTrialInfo is kept.
                if (command.equalsIgnoreCase("webtrial_request_cancel")) {
                    trialInfoDialog.setVisible(false);
                    trialInfoDialog.dispose();
                    trialInfoDialog = null;
                } else if (command.equalsIgnoreCase("webtrial_request_success")) {
                    // Nothing to do; the dialog stays open.
                } else if (command.equalsIgnoreCase("webtrial_request_failed")) {
                    // Nothing to do; the dialog stays open.
                } else if (command.equalsIgnoreCase("webtrial_request_expired")) {
                    // Nothing to do; the dialog stays open.
                } else if (command.equalsIgnoreCase("webtrial_register_license")) {
                    // Install the received key as the current serial number.
                    SerialNumber sn = SNUtilities.setCurrentSerialNumber(webTrialInfo.getUserName(), webTrialInfo.getLicenseKey());
                    // A valid client license reports result 0, disposes the dialog and calls
                    // close, which also stops run and show from reopening the notice.
                    if (sn != null && sn.isValidClientLicense() )
                    {
                        trialInfoDialog.setValidationResult(0, null);
                        trialInfoDialog.setVisible(false);
                        trialInfoDialog.dispose();
                        trialInfoDialog = null;
                        close();
                        return;
                    } else if (trialInfoDialog != null && sn != null) {
                        int error = sn.getSNError();
                        trialInfoDialog.setValidationResult(error, SerialNumber.getSNErrorString(error));
                    }
                    return;
                }
            }
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // end ActionListener methods
    ///////////////////////////////////////////////////////////////////////////
    
    public boolean isWindowVisible() {
        // Reports the current window, which is the NoticeDialog while annoying.
        return window.isVisible();
    }

    /**
     * Shows the frame only when it is the current window and the notice has not been closed,
     * de-iconifying it first; the focus request is made in every case.
     */
    @Override
    @Deprecated
    public void show() {
        if ((window == this) && SHOW_WINDOW) {
            if (getState() != Frame.NORMAL) {
                setState(Frame.NORMAL);
            }
            super.show();
        }
        textPane.requestFocusInWindow();
    }


    /**
     * Displays and raises the current window unless the notice was closed or disposed.
     */
    @Override
    public void run() {
        if (!SHOW_WINDOW) {
            return;
        }
        // A modal NoticeDialog's setVisible(true) blocks until the dialog closes, so BoundsChecker
        // is queued before it; the dialog's modal event loop then runs it.
        if (!window.isShowing()) {
            checkBounds(window, isAnnoying());
            EventQueue.invokeLater(new BoundsChecker(this));
            window.setVisible(true);
        }
        window.toFront();
        
    }

    /**
     * Hides both the current window and the frame, so the NoticeDialog and the transparent frame
     * are both gone in annoying mode.
     */
    public void hideWindow() {
        window.setVisible(false);
        setVisible(false);
        window.setVisible(false);
        setVisible(false);
    }

    /**
     * Unlike hideWindow, this also clears SHOW_WINDOW so run and show do nothing afterwards.
     */
    public void close() {
        SHOW_WINDOW = false;
        hideWindow();
    }

    @Override
    protected void processKeyEvent(KeyEvent e) {
        // Quit is Ctrl or Meta with X on Windows and with Q elsewhere; it calls QUIT_ACTION with a
        // null event, and the key event is still passed to the superclass.
        final int keyCode = e.getKeyCode();

        final int quitVal = CUtils.isWindows ? KeyEvent.VK_X : KeyEvent.VK_Q;
        if (keyCode == quitVal && (e.isMetaDown() || e.isControlDown())) {
            CGenericFrame.QUIT_ACTION.actionPerformed(null);
        }
        super.processKeyEvent(e);
    }

    /**
     * After normal handling, a close request only hides the frame.
     */
    @Override
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            setVisible(false);
        }
    }

    /**
     * Repeats itself on the event queue until the current window is at least 20 pixels wide and
     * high; e.g. a 5x5 window triggers a rewrap to MAX_WIDTH, checkBounds and another queued
     * check, while a 425x200 window ends the loop.
     */
    private static class BoundsChecker implements Runnable {
        private final NoticeWindow window;
        BoundsChecker(final NoticeWindow nw) {
            window = nw;
        }
        @Override
        public void run() {
            // Reads the owner's window field on each run, so it follows a switch between frame and
            // dialog.
            final Window win = window.window;
            if (win.getWidth() < 20 || win.getHeight() < 20) {
                window.textPane.setSize(window.textPane.wrapToWidth(MAX_WIDTH));
                checkBounds(win, window.isAnnoying());
                EventQueue.invokeLater(this); // check again later until the size is right
            }
        }
    }

    /**
     * Creates a minimal dialog with a small "Quit" button.  This is meant to
     * warn the user that the software is expired.
     */
    private static class NoticeDialog extends JDialog implements ActionListener {
        /**
         * Modal dialog owned by the given frame, titled TITLE, which takes over the passed text
         * pane as its content pane.
         */
        public NoticeDialog(final Frame f, final JComponent textPane) {
            super(f, TITLE, true);

            // Don't allow minimize or zoom for this dialog.
            getRootPane().putClientProperty("Window.minimizable", "false");
            getRootPane().putClientProperty("Window.zoomable", "false");

            setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
            setAlwaysOnTop(true);

            // Closing disposes the dialog; processWindowEvent below also hides the owner and exits
            // the application.
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            enableEvents(AWTEvent.KEY_EVENT_MASK
                         | AWTEvent.WINDOW_EVENT_MASK
                         | AWTEvent.COMPONENT_EVENT_MASK);

            // This implementation mimics similar code in the NoticeWindow
            // constructor.
            final ActionMap actionMap = textPane.getActionMap();
            final InputMap inputMap = textPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            final Object cmd = "exit";
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Q, MenuBuilder.META_KEY), cmd);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, MenuBuilder.META_KEY), cmd);
            actionMap.put(cmd, CGenericFrame.QUIT_ACTION);


            setContentPane(textPane);

            // The glass pane overlays the text with a Quit button pushed to the bottom-right by
            // glue; it is left transparent so the text shows through.
            final JComponent glassPane = new Box(BoxLayout.PAGE_AXIS);
            glassPane.add(Box.createVerticalGlue());
            final JButton quitButton = new JButton(GUIResources.getText("button", "Quit"));
            final Container row = new Box(BoxLayout.LINE_AXIS);
            row.add(Box.createHorizontalGlue());
            row.add(quitButton);
            glassPane.add(row);
            glassPane.setOpaque(false);
            // EquivalentBorder mirrors the text pane's border insets, so the button sits inside
            // the same padding as the text.
            glassPane.setBorder(new EquivalentBorder(textPane));
            setGlassPane(glassPane);
            glassPane.setVisible(true);

            setResizable(false);
            // pack uses the getPreferredSize override below, which adds room for the button.
            pack();
            quitButton.addActionListener(this);
        }

        /**
         * The Quit button hides and disposes the enclosing window, then exits the application with
         * status 0.
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            final Window win = SwingUtilities.windowForComponent(this);
            if (win != null) {
                win.setVisible(false);
                win.dispose();
            }
            CGenericApp.exit(0);
        }

        /**
         * Adds the button row to the height: height += minimum glass pane height + 10 - (top +
         * bottom insets); e.g. 200 + 30 + 10 - 40 = 200 when the insets total 40.
         */
        @Override
        public Dimension getPreferredSize() {
            final Dimension dim = super.getPreferredSize();
            final JComponent glassPane = (JComponent) getGlassPane();
            final Dimension buttonSize = glassPane.getMinimumSize();
            final Insets insets = glassPane.getInsets();
            dim.height += buttonSize.height + 10 - (insets.top + insets.bottom);
            return dim;
        }

        /**
         * Deactivation while visible is dropped entirely; a close request hides the owner frame
         * and exits the application.
         */
        @Override
        protected void processWindowEvent(final WindowEvent e) {
            final int id = e.getID();
            if (id == WindowEvent.WINDOW_DEACTIVATED && isVisible()) {
                // ignore deactivation while the dialog is showing
                return;
            }
            super.processWindowEvent(e);
            if (id == WindowEvent.WINDOW_CLOSING) {
                ((Window) getParent()).setVisible(false);
                CGenericApp.exit(0);
            }
        }

        /**
         * On each move while visible the dialog is recentered; if it is under 20 pixels in either
         * dimension it first rewraps the pane, packs and is sized through checkBounds, centered
         * when modal.
         */
        @Override
        protected void processComponentEvent(final ComponentEvent e) {
            super.processComponentEvent(e);
            if (e.getID() == ComponentEvent.COMPONENT_MOVED && isVisible()) {
                if ((getWidth() < 20 || getHeight() < 20) && getRootPane() != null) {
                    // The dialog came out too small; rewrap the text and resize.
                    final Container contentPane = getContentPane();
                    if (contentPane instanceof IMMLPane) {
                        final IMMLPane imml = (IMMLPane) contentPane;
                        imml.setSize(imml.wrapToWidth(NoticeWindow.MAX_WIDTH));
                    }
                    pack();
                    NoticeWindow.checkBounds(this, isModal());
                }
                NoticeWindow.centerOnScreen(this);
            }
        }

        /**
         * An empty border whose insets are read live from the given component's current border, or
         * are empty when it has none, so restyling in setAnnoying also changes the glass pane
         * padding.
         */
        private static class EquivalentBorder extends EmptyBorder {
            private final JComponent component;
            public EquivalentBorder(final JComponent comp) {
                super(0,0,0,0);
                component = comp;
            }
            @Override
            public Insets getBorderInsets(final Component c) {
                final Insets insets;
                final Border border = component.getBorder();
                if (border != null) {
                    insets = border.getBorderInsets(component);
                } else {
                    insets = GraphicsUtilities.EMPTY_INSETS;
                }
                return insets;
            }
        }
        
    }



    /**
     * Test entry point: shows a notice window that becomes annoying after
     * ten seconds.
     */
    public static void main(final String[] args) {
        // Test entry point; the property asks the Mac look-and-feel for a screen menu bar.
        System.setProperty("apple.laf.useScreenMenuBar", "true");

        final NoticeWindow win = new NoticeWindow("In 10 seconds, this notice window\nwill become \\gB1\\annoying.");
        win.setVisible(true);
        try {
            final Object lock = new Object();
            synchronized (lock) {
                // Nothing notifies this lock, so this only waits about ten seconds on the main
                // thread.
                lock.wait(10000L);
            }
        } catch (final InterruptedException e) {
            // ignored
        }

        // The switch to annoying mode runs on the event dispatch thread; run then shows the modal
        // dialog.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                win.setText("This window is now officially \\gB1\\annoying\\P0\\.");
                win.setAnnoying(true);
                win.run();
            }
        });

        System.out.println("main thread done ");
    }

}
