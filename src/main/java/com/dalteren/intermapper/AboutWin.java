package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CGenericApp;
import com.dalteren.CUtils;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericTextPane;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.gui.swing.action.CloseWindowAction;
import com.dalteren.gui.swing.action.SubmitScreenshotAction;
import com.dalteren.intermapper.action.RegisterAction;
import com.dalteren.intermapper.action.URLHandler;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.intermapper.text.IMEditorKit;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * An "About" window, implemented as a JFrame.
 * This is a singleton. See {@link #getInstance()}.
 */
public final class AboutWin extends JFrame implements HyperlinkListener {

    private static AboutWin instance = null;
    private static final ImageIcon ICON = new ImageIcon(MediaManager.IM_REMOTE_ICON);
    private static final String COPYRIGHT = AppInfo.COPYRIGHT;
    /**
     * PrefListener keeps only a weak reference to this runnable, so this strong field is what
     * keeps it reachable for as long as the window exists.
     */
    private final Runnable snUpdater = () -> updateSN();
    private final PrefListener prefListener = new PrefListener(snUpdater);
    private final StatsPanel statsText;
    private JTextPane aboutText;
    private JTextPane creditsText;
    /**
     * Created lazily by updateSN in console mode, under a lock on this window, the first time a
     * local server connection is available.
     */
    private LicenseInfoListener licenseListener;
    /**
     * Frame background captured before any content is added; it is reapplied to the root pane and
     * the about text so they match the frame.
     */
    private final Color parentBkColor;

    /**
     * This is a singleton. See {@link #getInstance()}.
     */
    private AboutWin() {
        // The localized title pattern gets the application name as {0}.
        super(MessageFormat.format(GUIResources.getText("title", "About {0}"),
                AppInfo.getAppName()));
        // Excluding the frame from application-modal blocking keeps it usable while a modal dialog
        // is open elsewhere in the application.
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        parentBkColor = getBackground();
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        // Client property asking the look and feel not to offer minimizing; it has no effect where
        // the look and feel ignores it.
        getRootPane().putClientProperty("Window.minimizable", "false");
        getRootPane().setBackground(parentBkColor);
        Container contentPane = getContentPane();
        // Lays out the content in the default locale's direction (for example right to left)
        // unless GUIResources says to ignore orientation.
        if (!GUIResources.ignoreComponentOrientation()) {
            contentPane.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
        }
        ((JComponent) contentPane).setOpaque(true);
        // 10 pixel gaps between the top pane (icon plus tab links) and the card body below it.
        contentPane.setLayout(new BorderLayout(10, 10));
        ((JComponent) contentPane).setBorder(BorderFactory.createEmptyBorder(16, 19, 2, 19));
        JPanel topPane = new CGenericPanel(null);
        topPane.setOpaque(false);
        topPane.setLayout(new BoxLayout(topPane, BoxLayout.LINE_AXIS));
        JLabel label = new JLabel(ICON);
        label.setHorizontalAlignment(SwingConstants.LEADING);
        topPane.add(label);
        topPane.add(Box.createHorizontalGlue());
        // Each card is registered under its localized label text. ControlPanel passes a link's
        // description back to select(), which hands it to this layout as the card name.
        CardLayout layout = new CardLayout();
        JPanel body = new CGenericPanel(layout);
        body.setOpaque(false);
        contentPane.add(body, BorderLayout.CENTER);
        contentPane.add(topPane, BorderLayout.PAGE_START);
        // The three localized IDs serve both as card names and as the visible tab text inside
        // ControlPanel, so they must stay distinct.
        String aboutID = GUIResources.getText("label", "About");
        String creditsID = GUIResources.getText("label", "Credits");
        String statsID = GUIResources.getText("label", "Stats");
        aboutText = new GenericTextPane();
        aboutText.setEditorKit(IMEditorKit.defaultKit);
        aboutText.setOpaque(true);
        aboutText.setEditable(false);
        // A null cursor makes the pane inherit its parent's cursor, so the link cursor that
        // hyperlinkUpdate sets on the frame shows over the text.
        aboutText.setCursor(null);
        aboutText.setBackground(parentBkColor);
        aboutText.addHyperlinkListener(this);
        // First fill of the about text; aboutText must already be assigned, or updateSN does
        // nothing. In console mode this call may also create licenseListener and start a server
        // request.
        updateSN();
        body.add(aboutText, aboutID);
        statsText = new StatsPanel();
        statsText.setOpaque(true);
        statsText.setCursor(null);
        // One builder is reused for several strings and cleared with setLength(0) before each new
        // one.
        StringBuilder str = new StringBuilder(128);

        str.append(AppInfo.getAppName());
        if (AppInfo.isConsole()) {
            str.append(" Console");
        }
        str.append(" ");
        // For example, version 6.0 and build 42 fill the pattern "{0} (Build {1})" and produce
        // "6.0 (Build 42)" after the application name.
        String txt = GUIResources.getText("label", "{0} (Build {1})");
        str.append(MessageFormat.format(txt, AppInfo.VERSION, AppInfo.getBuildNumber()));

        // "appversion" is the special key that sets the panel's top label rather than a named row.
        statsText.updateLabelText("appversion", str.toString());
        // Puts the OS version in parentheses after the OS name when present, e.g. os.name "Linux"
        // with os.version "5.4" gives "Linux (5.4)".
        String osVersionStr = System.getProperty("os.version");
        if (osVersionStr != null && !osVersionStr.isEmpty()) {
            osVersionStr = " (" + osVersionStr + ")";
        }
        osVersionStr = System.getProperty("os.name") + osVersionStr;
        // Row keys must match a staticLabels entry, ignoring case; StatsPanel drops a key that
        // matches nothing.
        statsText.updateLabelText("Operating System:",    osVersionStr);
        statsText.updateLabelText("Platform Architecture:", System.getProperty("os.arch"));
        statsText.updateLabelText("Java Version:",          System.getProperty("java.version"));
        statsText.updateLabelText("Java Vendor:",           System.getProperty("java.vendor"));
        str.setLength(0);
        // Builds "runtime name [runtime version]"; the VM row below uses the same shape.
        str.append(System.getProperty("java.runtime.name"))
            .append(" [")
            .append(System.getProperty("java.runtime.version"))
            .append("]");
        statsText.updateLabelText("Java Runtime:",  str.toString());
        str.setLength(0);
        str.append(System.getProperty("java.vm.name"))
            .append(" [")
            .append(System.getProperty("java.vm.version"))
            .append("]");
        statsText.updateLabelText("Java VM:", str.toString());
        body.add(statsText, statsID);
        str.setLength(0);
        str.append("\\b\\" + IMDocument.escapeIMML(COPYRIGHT) + "\\b\\")
            .append("\n\\p0\\\nSounds copyright \\xA9 Ambrosia Software, Inc.\\p0\\  Used with permission.")
            .append("\nBrowserLauncher by Dana Whitfield \\xA9 1999-2001.")
            .append("\nJTreeTable Copyright 1997-2000 Sun Microsystems, Inc. All Rights Reserved.")
            .append("\nMigLayout Copyright \\xA9 2004, Lars Ostberg, MiG InfoCom AB. All Rights Reserved.");
        creditsText = new GenericTextPane();
        creditsText.setEditorKit(IMEditorKit.defaultKit);
        creditsText.setOpaque(false);
        creditsText.setEditable(false);
        creditsText.setCursor(null);
        creditsText.setText(str.toString());
        body.add(creditsText, creditsID);
        // ControlPanel gets the card layout and body, a new MemoryChecker tied to the stats panel,
        // and the three card IDs it uses as link descriptions.
        ControlPanel controlPane = new ControlPanel(
                layout, body, new MemoryChecker(statsText),
                aboutID, creditsID, statsID);
        topPane.add(controlPane);
        topPane.add(Box.createHorizontalGlue());
        // The stats panel is given the top pane's size before the first pack, so pack has a width
        // to lay it out against.
        Dimension size = topPane.getPreferredSize();
        statsText.setSize(size);
        CGenericFrame.setDefaultIconImages(this);
        pack();
        // After packing, the stats panel's preferred width is pinned to the body width and its
        // height reduced by its own insets. The body's maximum size is capped at the same size.
        Insets insets = statsText.getInsets();
        size = statsText.getPreferredSize();
        size.width = body.getWidth();
        size.height -= insets.top + insets.bottom;
        statsText.setPreferredSize(size);
        body.setMaximumSize(size);
        // Freezes the top pane at its packed preferred size so later layout passes cannot stretch
        // or shrink it.
        size = topPane.getPreferredSize();
        topPane.setMaximumSize(size);
        topPane.setMinimumSize(size);
        topPane.setPreferredSize(size);
        topPane.revalidate();
        // Shows the About card first. Since the stats card is hidden, select() also stops the
        // memory checker.
        controlPane.select(aboutID);
        pack();
        // The 8 extra pixels of width match the margin updateSN adds when it grows the window.
        setSize(getWidth() + 8, getHeight());
        // Centers on the window's screen; e.g. a screen at x 0 and 1920 wide with a 500 pixel
        // window gives x = (1920 - 500) / 2 + 0 = 710.
        Rectangle screenBounds = WindowPositioner.getScreenBounds(this);
        setLocation((screenBounds.width - getWidth()) / 2 + screenBounds.x,
                    (screenBounds.height - getHeight()) / 2 + screenBounds.y);
        JRootPane rootPanel = getRootPane();
        // Bindings in the focused-window map work whatever component in the frame has focus.
        InputMap inputMap = rootPanel.getInputMap(
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = rootPanel.getActionMap();
        CGenericFrame.addAction(CGenericFrame.TOGGLE_DEBUG_WINDOW, actionMap);
        CGenericFrame.addAction(CGenericFrame.SUBMIT_BUG_ACTION, actionMap);
        CGenericFrame.addAction(Chooser.getWindowAction(), actionMap);
        CGenericFrame.addAction(new CloseWindowAction(this), actionMap);
        CGenericFrame.addDefaultContextualActions(actionMap);
        // Escape is bound to the command key "close-window", which must match the key the close
        // action is stored under in the action map.
        Object cmd = "close-window";
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cmd);
        // On the Mac, actions are merged from the map list window if it already exists (the
        // non-blocking getter may return null), and a menu bar is built from the action map. Other
        // platforms bind the debug, bug report, close and select-all keystrokes directly.
        if (CUtils.isMac) {
            Chooser mapListWin = Chooser.getInstanceNonBlocking();
            if (mapListWin != null) {
                ActionMap defaultActions = mapListWin.getDefaultActions(this);
                for (Object key : defaultActions.allKeys()) {
                    actionMap.put(key, defaultActions.get(key));
                }
            }
            Action action = SubmitScreenshotAction.createInstance(this);
            if (action != null) {
                CGenericFrame.addAction(action, actionMap);
            }
            setJMenuBar(new MenuBuilder(actionMap, "imdoc",
                                        "com/dalteren/resource/menu",
                                        "com/dalteren/resource/menu_default")
                                                .getJMenuBar());
        } else {
            Action action = CGenericFrame.TOGGLE_DEBUG_WINDOW;
            // Keystrokes map to the action's NAME value, so that value must be the key under which
            // addAction stored the action.
            cmd = action.getValue(Action.NAME);
            inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_1, cmd);
            inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_2, cmd);
            inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_3, cmd);
            action = CGenericFrame.SUBMIT_BUG_ACTION;
            cmd = action.getValue(Action.NAME);
            inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_1, cmd);
            inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_2, cmd);
            inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_3, cmd);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, MenuBuilder.META_KEY), "close-window");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, MenuBuilder.META_KEY), "select-all");
        }
    }

    /**
     * Rebuilds the about card's markup from the description, version, localized build time, server
     * version and links, then the license block, and grows the visible window to fit. It runs from
     * the constructor, from snUpdater and from LicenseInfoListener.
     */
    private void updateSN() {
        // aboutText is null while the constructor is still running and after dispose, so calls at
        // those times do nothing.
        if (aboutText != null) {
            String email = System.getProperty("imremote.email");
            // Drops a "mailto:" prefix in any letter case, so a value starting with "MAILTO:"
            // loses its first seven characters before being shown as the mail link text.
            if (email.toLowerCase().startsWith("mailto:", 0)) {
                email = email.substring("mailto:".length());
            }
            StringBuilder str = new StringBuilder(64);
            str.append("\\G+B0\\${imremote.description}\\p-\\\n");
            str.append(AppInfo.getAppName());
            if (AppInfo.isConsole()) {
                str.append(" Console");
            }
            str.append(" ");
            String txt = GUIResources.getText("label", "{0} (Build {1})");
            str.append(MessageFormat.format(txt, AppInfo.VERSION, String.valueOf(AppInfo.getBuildNumber())));
            str.append('\n');
            // The build instant is shown in the system default zone and locale in MEDIUM style,
            // followed by the zone's full display name.
            Locale locale = Locale.getDefault();
            FormatStyle style = FormatStyle.MEDIUM;
            ZoneId zone = ZoneId.systemDefault();
            ZonedDateTime zdt = ZonedDateTime.ofInstant(AppInfo.getBuildInstant(), zone);
            txt = GUIResources.getText("label", "Built on {0} {1} ({2}).");
            str.append(MessageFormat.format(txt,
                    zdt.toLocalDate().format(DateTimeFormatter.ofLocalizedDate(style).withLocale(locale)),
                    zdt.toLocalTime().format(DateTimeFormatter.ofLocalizedTime(style).withLocale(locale)),
                    zone.getDisplayName(TextStyle.FULL, locale)));

            // The server version line appears only after the license listener has received a
            // version reply.
            if (AppInfo.isConsole() && licenseListener != null && licenseListener.version != null) {
                String format = GUIResources.getText("label", "{0} Server {1}");
            String text = MessageFormat.format(format, AppInfo.getAppName(), licenseListener.version);
            str.append("\n").append(text).append("\n");
        }
        str.append("\n\\-\\");
            txt = GUIResources.getText("label", "For the latest news, visit the \\u2#WWWW\\{0} Web Page\\p0\\.");
            str.append(MessageFormat.format(txt, AppInfo.getAppName())).append('\n');
            txt = GUIResources.getText("label", "For feedback and technical support, send e-mail to\n\\u2#Mail\\{0}\\p0+\\.");
            str.append(MessageFormat.format(txt, email)).append("\n\n");
            String licenseIMML;
            boolean isUpgradableLicense;
            // In console mode the license block comes from the local server through
            // licenseListener. The lock on this window guards its lazy creation, and refresh() is
            // called outside the lock.
            if (AppInfo.isConsole()) {
                boolean refreshNeeded = false;
                LicenseInfoListener issue_listener;
                synchronized (this) {
                    if (licenseListener != null) {
                        licenseIMML = licenseListener.getLicenseIMML();
                        isUpgradableLicense = licenseListener.isLicenseUpgradable();
                    } else {
                        // With no listener yet there is no license text on this pass. When the
                        // server replies, updateSNInfo calls updateSN again with the text filled
                        // in.
                        licenseIMML = null;
                        isUpgradableLicense = false;
                        IMConnection localhostConn = IMConnectionFactory.getConnection(KaliURL.getLocalHost());
                        if (localhostConn != null) {
                            licenseListener = new LicenseInfoListener(this, localhostConn);
                            refreshNeeded = true;
                        }
                    }
                    // Captured under the lock so the refresh below uses the listener created on
                    // this pass.
                    issue_listener = licenseListener;
                }
                if (refreshNeeded) {
                    issue_listener.refresh();
                }
            } else {
                // In client mode the license markup comes from ClientLicenseDialog, which is
                // handed snUpdater. The upgrade link depends on the current serial number, if any.
                licenseIMML = ClientLicenseDialog.getLicenseIMML(snUpdater);
                SerialNumber currentSerialNumber = SerialNumber.getCurrentSerialNumber();
                isUpgradableLicense = currentSerialNumber != null && currentSerialNumber.isUpgradable();
            }
            if (licenseIMML != null) {
                str.append(licenseIMML);
                // Adds the upgrade link. hyperlinkUpdate starts registration for a '#' anchor that
                // URLHandler decodes to RGTR.
                if (isUpgradableLicense) {
                    str.append("\n    \\bu2#Rgtr\\[")
                       .append(GUIResources.getText("label", "Click here to upgrade your license..."))
                       .append("]\\p0\\");
                }
            } else {
                // With no license text, blank lines stand in for the block.
                str.append("\n\n");
            }
            aboutText.setText(str.toString());
            aboutText.setBackground(parentBkColor);
            // The window only grows, and only while visible. For example, at width 400 a preferred
            // width of 420 gives 428, while a preferred width of 380 leaves 400.
            if (isVisible()) {
                int width = getWidth();
                int height = getHeight();
                Dimension size = getPreferredSize();
                if (size.width + 8 > width) {
                    width = size.width + 8;
                }
                if (size.height > height) {
                    height = size.height;
                }
                if (width != getWidth() || height != getHeight()) {
                    setSize(width, height);
                }
            }
        }
    }

    @Override
    @Deprecated
    public void show() {
        // Attaches the preference listener only when going from hidden to shown; attach() ignores
        // repeat calls anyway.
        if (!isShowing()) {
            prefListener.attach();// listen for registration changes
        }
        super.show();
    }

    @Override
    public void dispose() {
        // Uses the same lock as getInstance, so no caller gets this window back once disposal
        // starts; the next call builds a new one.
        synchronized (COPYRIGHT) {
            if (instance == this) {
                instance = null;// so we force re-creation w/ next call(s)
            }
        }
        // Unhooks each text pane (listener, parent, caret, UI) and nulls the field, which also
        // turns later updateSN calls into no-ops.
        if (aboutText != null) {
            aboutText.removeHyperlinkListener(this);
            aboutText.getParent().remove(aboutText);
            aboutText.setCaret(null);
            aboutText.setUI(null);
            aboutText = null;
        }
        if (creditsText != null) {
            creditsText.removeHyperlinkListener(this);
            creditsText.getParent().remove(creditsText);
            creditsText.setCaret(null);
            creditsText.setUI(null);
            creditsText = null;
        }
        // The registration preference listener is detached last, after the frame and root pane are
        // torn down.
        super.dispose();
        getRootPane().removeAll();
        prefListener.detach();
    }

    /**
     * The About Window's memory indicator. Fires a timed event (every 3.0
     * seconds) to collect stats about uptime & approximate memory allocation.
     */
    private static final class MemoryChecker extends Timer implements ActionListener {
        /**
         * Swing timer that is its own listener and fires at once (initial delay 0), then every 3
         * seconds. It stops itself on the first tick where the stats panel is not showing, and
         * only select() restarts it.
         */
        private static final int MEMORY_CHECK_DELAY = 3000;
        /**
         * 60000 / 3000 = 20 ticks between uptime refreshes.
         */
        private static final int UPTIME_CHECK_LOOP = 60000 / MEMORY_CHECK_DELAY; /* about 1 minute */
        private final StringBuilder str = new StringBuilder(255);
        private final StatsPanel textPane;
        private int memoryStringLength = 1;
        private int uptimeStringLength = 0;
        private int loop_counter = 0;

        MemoryChecker(StatsPanel text) {
            super(MEMORY_CHECK_DELAY, null);
            textPane = text;
            addActionListener(this);
            setInitialDelay(0);
            setRepeats(true);
        }

        @Override
        public void start() {
            // Zeroing the counter makes the first tick after any start or restart recompute the
            // uptime.
            loop_counter = 0;// reset here, in case of suspended state..
            super.start();
        }

        /**
         * Allow ourself to halt running when the stats panel is not showing.
         *
         * @see #actionPerformed
         */
        public boolean isRunnable() {
            // isShowing is true only while the Stats card is the visible card of a shown window.
            return textPane != null && textPane.isShowing();//when "Stats" is selected
        }

        /**
         * Update the statistics, or halt the memory checker (as outlined above).
         * Cut the number of computations where is becomes tolerable, by
         * recycling an internal StringBuilder when possible.
         *
         * @see #isRunnable
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            if (isRunnable()) {
                long start = CGenericApp.START_TIME;
                int uptimeLength = uptimeStringLength;
                Runtime runtime = Runtime.getRuntime();
                long totalMem = runtime.totalMemory();
                long usedMem = totalMem - runtime.freeMemory();
                // For example, total 65536k and free 16384k give used 49152k and 75 percent; the
                // maximum heap is shown in megabytes.
                long usagePercent = (usedMem * 100L) / totalMem;
                str.append(usedMem / 1024)
                   .append("k of ")
                   .append(totalMem / 1024)
                   .append("k allocated (")
                   .append(usagePercent)
                   .append("%) [")
                   .append(runtime.maxMemory() / (1024 * 1024))
                   .append("M max]");
                String status = str.toString();
                // The heap row is drawn red when usage is at or above CDebug's threshold
                // percentage, black otherwise.
                int threshold = CDebug.getMemoryThreshold();
                textPane.setHeapUsedExceedThreshold(usagePercent >= threshold, threshold);
                textPane.updateLabelText("Heap used:", status);
                str.setLength(0);// reset
                // Countdown: after a recompute the counter is set to 20 and then counted down once
                // per tick, so uptime is recomputed on every 21st tick (about 63 seconds).
                if (loop_counter <= 0) {
                    loop_counter = UPTIME_CHECK_LOOP;
                    long delta = System.currentTimeMillis() - start;
                    status = CUtils.getTimeLeftMillis(delta);
                    // While the uptime text ends with "seconds" the counter stays at 0, so the
                    // uptime row updates on every tick.
                    if (status.endsWith("seconds")) {
                        loop_counter = 0;
                    }
                    // An empty uptime string leaves the previous row text unchanged.
                    if (status.length() > 0) {
                        status = str.append(status).append('.').toString();
                        textPane.updateLabelText("Running for:", status);
                    } else {
                        uptimeLength = 0;
                    }
                    str.setLength(0);// reset
                } else {
                    --loop_counter;
                }
                uptimeStringLength = uptimeLength;
            } else {
                // Once stopped here, the timer runs again only when select() restarts it.
                stop();
            }
        }
    }

    /**
     * Sets the frame's cursor on link enter and exit; the text panes inherit it through their null
     * cursors. Any other event is a registration anchor handled here or is forwarded to
     * URLHandler.
     */
    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        HyperlinkEvent.EventType type = e.getEventType();
        if (type == HyperlinkEvent.EventType.ENTERED) {
            setCursor(GraphicsUtilities.LINK_CURSOR);
        } else if (type == HyperlinkEvent.EventType.EXITED) {
            setCursor(Cursor.getDefaultCursor());
        } else {
            Object url = e.getURL();
            if (url == null) {
                String anchor = e.getDescription();
                // Only a '#'-prefixed description with no URL whose anchor decodes to RGTR starts
                // registration; every other link goes to the shared handler.
                if (anchor.charAt(0) == '#'
                        && URLHandler.decodeAnchor(anchor) == URLHandler.RGTR) {
                    if (AppInfo.isConsole()) {
                        // Console mode adds a server license over the local connection, or gives
                        // error feedback when there is none; client mode registers through
                        // RegisterAction.
                        IMConnection localhostConn = IMConnectionFactory.getConnection(KaliURL.getLocalHost());
                        if (localhostConn != null) {
                            localhostConn.addServerLicense(this);
                        } else {
                            CDebug.provideErrorFeedback(aboutText);
                        }
                    } else {
                        RegisterAction.registerClient(this);
                    }
                    return;
                }
            }
            URLHandler.getHandler().hyperlinkUpdate(e);// forward on
        }
    }

    public static AboutWin getInstance() {
        synchronized (COPYRIGHT) {
            if (instance == null) {
                try {
                    instance = new AboutWin();
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                    throw new IllegalStateException("Could not create \"About\" window");
                }
            }
            return instance;
        }
    }

    /**
     * A vertical stack of three single-line text panes acting as tabs. The selected tab's text
     * uses the bold prefix and the others the link prefix. Clicking a link calls select() with the
     * link's description, so that description must equal a card ID.
     */
    private static final class ControlPanel extends JPanel implements HyperlinkListener {
        private final String about_unselected;
        private final String about_selected;
        private final String credits_unselected;
        private final String credits_selected;
        private final String stats_unselected;
        private final String stats_selected;
        private final String aboutID;
        private final String creditsID;
        private final String statsID;
        private final CardLayout panelController;
        private final Container panel;
        private final MemoryChecker memChecker;
        private final JTextPane about = new JTextPane();
        private final JTextPane credits = new JTextPane();
        private final JTextPane stats = new JTextPane();

        public ControlPanel(CardLayout layout, Container panel,
                MemoryChecker memAction,
                String aID, String cID, String sID) {
            super(null);
            setOpaque(false);
            // Neither the panel nor its panes take focus; select() moves focus into the card that
            // is showing.
            setFocusable(false);// we do not manage this..
            panelController = layout;
            this.panel = panel;
            memChecker = memAction;
            aboutID = aID;
            creditsID = cID;
            statsID = sID;
            // initialize our text's
            about_unselected = "\\u2g\\" + aboutID;
            about_selected = "\\b\\" + aboutID;
            credits_unselected = "\\u2g\\" + creditsID;
            credits_selected = "\\b\\" + creditsID;
            stats_unselected = "\\u2g\\" + statsID;
            stats_selected = "\\b\\" + statsID;
            // configure ourself
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            Insets zero_insets = GraphicsUtilities.EMPTY_INSETS;
            // config.s for "About"
            about.setEditorKit(IMEditorKit.defaultKit);
            about.setOpaque(false);
            about.setEditable(false);
            about.setCursor(null);
            about.setFocusable(false);
            about.addHyperlinkListener(this);
            about.setText(about_selected);
            // Each pane gets a size before its preferred size is measured below.
            about.setSize(150, 18);
            about.setBorder(null);
            about.setMargin(zero_insets);
            add(about);
            // config.s for "Credits"
            credits.setEditorKit(IMEditorKit.defaultKit);
            credits.setOpaque(false);
            credits.setEditable(false);
            credits.setCursor(null);
            credits.setFocusable(false);
            credits.addHyperlinkListener(this);
            credits.setText(credits_selected);
            credits.setSize(150, 18);
            credits.setBorder(null);
            credits.setMargin(zero_insets);
            add(credits);
            // config.s for "Stats"
            stats.setEditorKit(IMEditorKit.defaultKit);
            stats.setOpaque(false);
            stats.setEditable(false);
            stats.setCursor(null);
            stats.setFocusable(false);
            stats.addHyperlinkListener(this);
            stats.setText(stats_selected);
            stats.setSize(150, 18);
            stats.setBorder(null);
            stats.setMargin(zero_insets);
            add(stats);
            // size accordingly
            Dimension size = credits.getPreferredSize();
            Dimension size2 = about.getPreferredSize();

            if (size2.width > size.width) {
                size.width = size2.width;
            }
            if (size2.height > size.height) {
                size.height = size2.height;
            }
            size2 = stats.getPreferredSize();
            if (size2.width > size.width) {
                size.width = size2.width;
            }
            if (size2.height > size.height) {
                size.height = size2.height;
            }
            credits.setPreferredSize(size);
            credits.setMinimumSize(size);
            credits.setMaximumSize(size);
            about.setPreferredSize(size);
            about.setMinimumSize(size);
            about.setMaximumSize(size);
            stats.setPreferredSize(size);
            stats.setMinimumSize(size);
            stats.setMaximumSize(size);
            size = getPreferredSize();
            setPreferredSize(size);
            setMinimumSize(size);
            setMaximumSize(size);
        }

        /**
         * Unhooks the link listeners, removes the children and drops carets and UIs when the panel
         * leaves the hierarchy.
         */
        @Override
        public void removeNotify() {
            about.removeHyperlinkListener(this);
            credits.removeHyperlinkListener(this);
            stats.removeHyperlinkListener(this);
            super.removeNotify();
            removeAll();
            about.setCaret(null);
            credits.setCaret(null);
            stats.setCaret(null);
            about.setUI(null);
            credits.setUI(null);
            stats.setUI(null);
        }

        /**
         * Any ID that is neither credits nor stats is treated as About. The card layout then shows
         * that card, focus goes to the first showing child, and the memory checker runs only if
         * the stats card is now visible.
         */
        public void select(String selection) {
            if (selection.equals(creditsID)) {
                about.setText(about_unselected);
                credits.setText(credits_selected);
                stats.setText(stats_unselected);
            } else if (selection.equals(statsID)) {
                about.setText(about_unselected);
                credits.setText(credits_unselected);
                stats.setText(stats_selected);
            } else {
                about.setText(about_selected);
                credits.setText(credits_unselected);
                stats.setText(stats_unselected);
            }
            panelController.show(panel, selection);
            // Only the card the layout is now showing reports isShowing, so focus goes into that
            // card.
            for (Component c : panel.getComponents()) {
                if (c.isShowing()) {
                    c.requestFocusInWindow();
                    break;
                }
            }
            // restart() resets the timer, so with its zero initial delay the stats update at once.
            if (memChecker.isRunnable()) {
                memChecker.restart();
            } else {
                memChecker.stop();
            }
        }

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            HyperlinkEvent.EventType type = e.getEventType();
            if (type == HyperlinkEvent.EventType.ENTERED) {
                setCursor(GraphicsUtilities.LINK_CURSOR);
            } else if (type == HyperlinkEvent.EventType.EXITED) {
                setCursor(Cursor.getDefaultCursor());
            } else if (type == HyperlinkEvent.EventType.ACTIVATED) {
                select(e.getDescription());
            }
        }
    }

    /**
     * Queues the runnable on the event thread when the expiration or serial name preference
     * changes. Once the runnable has been collected, it detaches itself on the next event. The
     * semaphore serves as an attached flag, so repeated attach or detach calls have no further
     * effect.
     */
    private static class PrefListener implements PreferenceChangeListener {
        private final NonBlockingSemaphore semaphore = new NonBlockingSemaphore();
        private final Reference<Runnable> runnable;

        PrefListener(Runnable runner) {
            runnable = new WeakReference<>(runner);
        }

        @Override
        public void preferenceChange(PreferenceChangeEvent evt) {
            Runnable runner = runnable != null ? runnable.get() : null;
            if (runner != null) {
                String key = evt.getKey();
                if (key.equals("imremote.expiration")
                        || key.equals("imremote.serial.name")) {
                    EventQueue.invokeLater(runner);
                }
            } else {
                // The window's updater is gone, so the listener removes itself from the
                // preferences on the event thread.
                SwingUtilities.invokeLater(() -> detach());
            }
        }

        public void attach() {
            synchronized (semaphore) {
                if (semaphore.isClear()) {
                    semaphore.increment();
                    SerialNumber.getWritablePreferences().addPreferenceChangeListener(this);
                }
            }
        }

        public void detach() {
            synchronized (semaphore) {
                if (!semaphore.isClear()) {
                    semaphore.decrement();
                    // Failures while removing the listener are ignored, but the flag is already
                    // cleared.
                    try {
                        SerialNumber.getWritablePreferences()
                                .removePreferenceChangeListener(this);
                    } catch (RuntimeException e) {
                    }
                }
            }
        }
    }

    /**
     * Watches six server properties on one connection. refresh() sends six property requests and
     * counts them in the semaphore, and each reply decrements the count. When the count reaches
     * zero, the license markup is rebuilt and the window's updateSN is called.
     */
    private static class LicenseInfoListener implements KaliEventResponder,
            ConnectionListener, PropertyChangeListener {

        private static final String SERVER_REGISTRATION_SUMMARY_PREF =
                "pref.info.im.registration.summary";
        private static final String SERVER_REGISTRATION_NAME_PREF =
                "pref.info.im.registration.name";
        private static final String SERVER_REGISTRATION_EXPIRE_PREF =
                "pref.info.im.registration.expiry";
        /**
         * Property change registrations below go through this delegate object, not through this
         * listener directly.
         */
        private final PropertyChangeListener weakPropertyChangeDelegate =
                new WeakPropertyChangeDelegate(this);
        private final NonBlockingSemaphore semaphore = new NonBlockingSemaphore();
        private final AboutWin aboutWin;
        private final IMConnection connection;
        private String licenseIMML;
        private String summary;
        private String name;
        private String expiration;
        private static final String FULL_VERSION_PREF =
                "pref.info.im.fullversion";
        private static final String VERSION_PREF =
                "pref.info.im.version";
        private static final String RELEASE_DATE_PREF =
                "pref.info.im.releasedate";
        /**
         * Server version from the last reply that carried it; updateSN reads it to show the server
         * line.
         */
        public String version;

        LicenseInfoListener(AboutWin win, IMConnection conn) {
            aboutWin = win;
            connection = conn;
            conn.addConnectionListener(this);
            conn.addPropertyChangeListener(SERVER_REGISTRATION_SUMMARY_PREF,
                                           weakPropertyChangeDelegate);
            conn.addPropertyChangeListener(
                    SERVER_REGISTRATION_NAME_PREF,
                    weakPropertyChangeDelegate);
            conn.addPropertyChangeListener(
                    SERVER_REGISTRATION_EXPIRE_PREF,
                    weakPropertyChangeDelegate);
            conn.addPropertyChangeListener(FULL_VERSION_PREF, weakPropertyChangeDelegate);
            conn.addPropertyChangeListener(VERSION_PREF, weakPropertyChangeDelegate);
            conn.addPropertyChangeListener(RELEASE_DATE_PREF, weakPropertyChangeDelegate);
        }

        public String getLicenseIMML() {
            return licenseIMML;
        }

        public boolean isLicenseUpgradable() {
            // Upgrading is offered only when license text exists and the connection's users report
            // admin rights.
            return getLicenseIMML() != null && connection.getUsers().isAdmin();
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Any change to a watched property triggers a reload, which is skipped while an
            // earlier load is still counting down.
            refresh();// blindly force an update!
        }

        @Override
        public void handleKaliResponse(KaliResponse evt) {
            boolean doneLoading;

            synchronized (semaphore) {
                // A reply that arrives when no load is pending is dropped, for example after
                // connectionChanged has zeroed the count.
                if (semaphore.isClear()) {
                    return;// we were not loading !?
                }
                semaphore.decrement();
                doneLoading = semaphore.isClear();
            }
            // Only a 200 reply carrying a map updates fields, and only summary, name, expiration
            // and version are read. Other replies still count toward completion, and an absent key
            // keeps the previous value.
            if (evt.getResponseCode() == 200) {
                Object evtValue = evt.getValue();// map of properties
                if (evtValue instanceof java.util.Map) {
                    java.util.Map<?, ?> prefs = (java.util.Map) evtValue;
                    Object value = prefs.get(SERVER_REGISTRATION_SUMMARY_PREF);
                    if (value != null) {
                        summary = value.toString();
                    }

                    value = prefs.get(SERVER_REGISTRATION_NAME_PREF);
                    if (value != null) {
                        name = value.toString();
                    }

                    value = prefs.get(SERVER_REGISTRATION_EXPIRE_PREF);
                    if (value != null) {
                        expiration = value.toString();
                    }

                    value = prefs.get(VERSION_PREF);
                    if (value != null) {
                        version = value.toString();
                    }
                }
            }

            // Only the reply that brings the count to zero rebuilds the license text.
            if (doneLoading) {
                updateSNInfo();
            }
        }

        @Override
        public void connectionChanged(ConnectionChangeEvent event) {
            synchronized (semaphore) {
                // Zeroes the outstanding count so the refresh below can start a new load.
                semaphore.decrement(semaphore.getCount());
            }
            refresh();
        }

        private void refresh() {
            // Does nothing while disconnected; a later connectionChanged or property change
            // retries.
            if (connection.isConnected()) {
                boolean doLoad;
                synchronized (semaphore) {
                    if (doLoad = semaphore.isClear()) {
                        // The 6 must equal the number of getProperty calls below, or completion
                        // will never reach zero or will fire early.
                        semaphore.increment(6); // one per requested property
                    }
                }
                if (doLoad) {
                    connection.getProperty(SERVER_REGISTRATION_SUMMARY_PREF,
                                           this, false);
                    connection.getProperty(SERVER_REGISTRATION_NAME_PREF,
                                           this, false);
                    connection.getProperty(SERVER_REGISTRATION_EXPIRE_PREF,
                                           this, false);
                    connection.getProperty(FULL_VERSION_PREF, this, false);
                    connection.getProperty(VERSION_PREF, this, false);
                    connection.getProperty(RELEASE_DATE_PREF, this, false);
                }
            }
        }

        /**
         * Joins the registered name, expiration and summary lines, skipping any null or
         * all-whitespace value; only the name is escaped. With none left the text becomes null, so
         * updateSN shows blank lines instead.
         */
        private void updateSNInfo() {
            StringBuilder str = new StringBuilder(256);

            if (name != null && name.trim().length() > 0) {
                if (str.length() > 0) {
                    str.append('\n');
                }
                str.append("\\+B\\")
                   .append(GUIResources.getText("label", "Registered to:"))
                   .append("\\p-\\    ")
                   .append(IMDocument.escapeIMML(name));
            }
            if (expiration != null && expiration.trim().length() > 0) {
                if (str.length() > 0) {
                    str.append('\n');
                }
                str.append("\\+B\\")
                   .append(expiration)
                   .append("\\p-\\");
            }
            if (summary != null && summary.trim().length() > 0) {
                if (str.length() > 0) {
                    str.append('\n');
                }
                str.append(summary);
            }
            String strValue;

            if (str.length() > 0) {
                strValue = str.toString();
            } else {
                strValue = null;
            }
            licenseIMML = strValue;
            aboutWin.updateSN();
        }

    }

    /**
     * Make a panel that will house our memory/uptime indicators. This panel is
     * managed by the MemoryChecker timer.
     *
     * @see MemoryChecker
     * @see #updateLabelText
     */
    private final class StatsPanel extends JPanel {
        // this is a list of statically defined labels for us to assign..
        private final String[] staticLabels = {
            "Heap used:", "Running for:", "",
            "Platform Architecture:", "Operating System:", "", "Java Version:",
            "Java Vendor:", "Java Runtime:", "Java VM:" };
        /**
         * Two slots per entry; e.g. "Java VM:" at index 9 uses slots 18 and 19, and spacer entries
         * leave their slots null.
         */
        private final JLabel[] lables = new JLabel[2 * staticLabels.length];
        JLabel topVersion = new JLabel("InterMapper", SwingConstants.LEFT);
        private JLabel heapUsedLabel = null;

        public StatsPanel() {
            // Windows gets wider gaps between the version row and spacer rows.
            int SPACE_GAP = CUtils.isWindows ? 6 : 4;
            int VERT_LINE_GAP = CUtils.isWindows ? 6 : 3;
            Font currentFont = getFont();// default from ourself
            String fontName = currentFont.getName();
            int fontStyle = currentFont.getStyle();
            int fontSize = currentFont.getSize();
            // With a base font size of 13, the version font is 14 bold and the label font is 12 on
            // Windows or 11 elsewhere.
            Font versionFont = new Font(fontName, fontStyle | Font.BOLD, fontSize + 1);
            if (!CUtils.isWindows) {
                fontSize--;
            }
            Font labelFont = new Font(fontName, fontStyle, fontSize - 1);
            AffineTransform aftransform = new AffineTransform();
            FontRenderContext frc = new FontRenderContext(aftransform, true, true);
            // The row height is measured once from the first label's text (antialiased, fractional
            // metrics) and used as every name label's preferred height.
            Rectangle2D rcBounds = labelFont.getStringBounds(staticLabels[0], frc);
            int labelHeight = (int) rcBounds.getHeight();
            TabularLayout layout = new TabularLayout(this, 0, 1);
            setLayout(layout);
            // Non-console builds get a 10 pixel bottom margin.
            if (!AppInfo.isConsole()) {
                layout.setBottomMargin(10);
            }
            // the app version label is on the first row
            topVersion.setFont(versionFont);
            topVersion.setForeground(Color.blue);
            layout.addComponent(0, topVersion, 2);
            // add all our specified labels onto the layout
            int labelIndex = 0;
            layout.addSpaceRow(SPACE_GAP);
            layout.setColumnExtraMargins(1, 8, 0);
            for (int rowIndex = 0; rowIndex < staticLabels.length; rowIndex++) {
                // Spacer entries still advance labelIndex by 2 so slot numbers stay equal to 2
                // times the entry index.
                if (staticLabels[rowIndex].isEmpty()) {
                    layout.addSpaceRow(VERT_LINE_GAP);
                    labelIndex += 2;
                    continue;// skip blank lines to force separation ...
                }
                lables[labelIndex] = new JLabel(staticLabels[rowIndex], JLabel.RIGHT);
                lables[labelIndex].setForeground(Color.blue);
                lables[labelIndex].setFont(labelFont);
                Dimension size = lables[labelIndex].getPreferredSize();
                lables[labelIndex].setPreferredSize(new Dimension(size.width, labelHeight));
                // Row numbers start at 2, after the version label on row 0.
                layout.addComponent(rowIndex + 2, lables[labelIndex]);
                boolean blastLabel_HeapUsed = false;
                if (staticLabels[rowIndex].equalsIgnoreCase("Heap used:")) {
                    blastLabel_HeapUsed = true;
                }
                ++labelIndex;
                // Placeholder text until updateLabelText or MemoryChecker sets the real value.
                lables[labelIndex] = new JLabel("Test" + rowIndex, JLabel.LEFT);
                lables[labelIndex].setFont(labelFont);
                Dimension size2 = lables[labelIndex].getPreferredSize();
                lables[labelIndex].setSize(new Dimension(size2.width, labelHeight));
                layout.addComponent(rowIndex + 2, lables[labelIndex]);
                // Remembers the value label of the "Heap used:" row so setHeapUsedExceedThreshold
                // can recolor it.
                if (blastLabel_HeapUsed) {
                    heapUsedLabel = lables[labelIndex];
                }
                ++labelIndex;//next label
            }
            layout.setColumnWidthFitText(0, 15);
            layout.setColumnTextHoriAlign(0, JLabel.RIGHT);
        }

        /**
         * Sets whether the Heap used exceeds the given threshold set in the
         * <code>MemoryChecker Timer</code>. Changes the visual representation
         * of the Info window component when memory <code>used</code> is above
         * the allowed <code>threshold</code>.
         *
         * @param exceeded Is
         * <code>heap-used &gt;= threshold</code>
         * @param threshold the memory threshold percentage
         *
         * @see MemoryChecker
         * @see StatsPanel
         *
         */
        public void setHeapUsedExceedThreshold(boolean exceeded, int threshold) {
            // Does nothing if no "Heap used:" row was built; otherwise the row turns red when
            // exceeded is true and black when it is false.
            if (heapUsedLabel != null) {
                heapUsedLabel.setForeground(exceeded
                            ? Color.RED
                            : Color.BLACK);
            }
        }

        /**
         * Replace the Text part of a "Name: Value" label
         *
         * @see MemoryChecker
         * @see #staticLabels
         */
        public void updateLabelText(String cellName, String text) {
            // "appversion" sets the top label; any other name is looked up as a row.
            if (cellName.equalsIgnoreCase("appversion")) {
                topVersion.setText(text);
            } else {
                // A colon is appended if missing, and the match ignores case, so "java vm" and
                // "Java VM:" find the same entry.
                if (!cellName.endsWith(":")) {
                    cellName += ":";
                }
                int index;
                for (index = 0; index < staticLabels.length; ++index) {
                    if (staticLabels[index].equalsIgnoreCase(cellName)) {
                        break;
                    }
                }
                if (index < staticLabels.length) {
                    // Converts the entry index to its value slot, 2 * index + 1; e.g. "Running
                    // for:" at entry 1 writes slot 3.
                    index <<= 1;
                    index += 1;
                    if (index < lables.length && lables[index] != null) {
                        lables[index].setText(text);
                    }
                }
            }
        }
    }
}
