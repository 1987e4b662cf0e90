/*
 * Base for a preferences window that shows one pane at a time inside a scroll pane, creating panes
 * on request and swapping them in as the viewport's view. getPreferencePaneContainer builds the
 * scroll pane and stores its viewport, and the sizing and display methods use that viewport
 * afterwards, so it must run first. getPreferredSize lays out every loaded pane at the current
 * viewport size, takes the largest width and height within screen-based limits, and gives the
 * panes a common width. loadPane adds only panes that isPaneEnabled accepts, and subclasses supply
 * createPane.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.map.AbstractMapSettingsPane;
import com.dalteren.intermapper.prefs.map.DeviceThresholdPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.Border;

public abstract class OnDemandSettingsWindow extends AbstractPrefsWindow {

    /**
     * Upper limits on the viewport size on large screens.
     */
    private static final int MAXIMUM_PANE_WIDTH = 720;
    private static final int MAXIMUM_PANE_HEIGHTH = 625;

    protected JScrollPane mainScrollPane;
    protected Border defaultPaneBorder;
    protected JViewport mainViewport;

    public OnDemandSettingsWindow(Frame parent, String title, IMConnection connection, String pref) {
        super(parent, title, connection, pref);
    }

    protected int getMaximumPaneWidth() {
        // On a small screen wider than 470, the limit is 470, or the width minus 270 from 740 up;
        // for example, 800 gives 530.
        int smallWidth = GuiUtils.getScreenWidthIfSmall();
        if (smallWidth > 470) {
            int paneWidth = 470;
            if (smallWidth >= 740) {
                paneWidth = smallWidth - 270;
            }
            return paneWidth;
        } else {
            int screenWidth = GuiUtils.getScreenWidth();
            // On other screens up to 1024 wide, the result is the smaller of the screen width and
            // 720, e.g. 1024 gives 720 and 640 gives 640; wider screens also get 720.
            if (screenWidth <= 1024) {
                int paneWidth = 510;
                if (screenWidth >= 824) {
                    paneWidth = screenWidth - 304;
                }
                paneWidth = Math.min(screenWidth, MAXIMUM_PANE_WIDTH);
                return paneWidth;
            }
            return MAXIMUM_PANE_WIDTH;
        }
    }

    protected int getMaximumPaneHeight() {
        int screenH = GuiUtils.getScreenHeight();
        // Leaves 104 pixels of the screen height, with a floor of 400 and a cap of 625, e.g. 768
        // gives 625 and 480 gives 400.
        screenH = Math.max(400, screenH - 104);
        return Math.min(MAXIMUM_PANE_HEIGHTH, screenH);
    }

    public Dimension getPreferredSize() {
        // The viewport's current extent, used so that panes whose height depends on width report
        // their size at the real width.
        Dimension extentSize = mainViewport.getExtentSize();
        int maxPaneWidth = getMaximumPaneWidth();
        int maxPaneHeight = getMaximumPaneHeight();
        int prefWidth = 0;
        int prefHeight = 0;
        Dimension prefSize;
        PreferencePane[] prefPanes = getPrefPanes();
        for (PreferencePane p : prefPanes) {
            Component c = p.getComponent();
            // Panes are laid out at that extent only once the viewport has a non-zero size; before
            // the window is shown, each pane reports its own preferred size.
            if ((extentSize.width > 0) && (extentSize.height > 0)) {
                c.setSize(extentSize);
                c.invalidate();
                c.doLayout();
            }
            prefSize = c.getPreferredSize();
            // The result is the largest width and height of any pane, each capped on its own, so
            // the width and height may come from different panes.
            if (prefSize.width > prefWidth) {
                prefWidth = Math.min(prefSize.width, maxPaneWidth);
            }
            if (prefSize.height > prefHeight) {
                prefHeight = (maxPaneHeight > 0) ? Math.min(prefSize.height, maxPaneHeight) :
                    prefSize.height;
            }
        }
        // Applies minimum sizes: 550 by 400 on small screens; otherwise the height is at least 425
        // and a width under 600 becomes 660.
        if (GuiUtils.usingSmallScreen()) {
            if (prefHeight < 400) {
                prefHeight = 400;
            }
            if (prefWidth < 550) {
                prefWidth = 550;
            }
        } else {
            if (prefHeight < 425) {
                prefHeight = 425;
            }
            if (prefWidth < 600) {
                prefWidth = 660;
            }
        }
        // Fixing the viewport's preferred size makes the window's own preferred size, computed
        // below, include the chosen pane area.
        mainViewport.setPreferredSize(new Dimension(prefWidth, prefHeight));
        for (PreferencePane p : prefPanes) {
            // Each pane is told the final width, so all panes can lay out to the same width.
            p.onConfirmCommonWidth(prefWidth);
        }
        // The window's preferred size also becomes its minimum size, so the user cannot shrink it
        // below what the panes need.
        prefSize = super.getPreferredSize();
        setMinimumSize(prefSize);
        return prefSize;
    }

    protected Container getPreferencePaneContainer() {
        // Stores the scroll pane and its viewport in fields, which showPrefPane and
        // getPreferredSize need.
        mainScrollPane = new GenericScrollPane();
        // Hmmm, the scroll pane is opaque by default, so maybe the following is unnecessary:
        mainScrollPane.setOpaque(true);
        mainViewport = mainScrollPane.getViewport();
        return mainScrollPane;
    }

    protected void initPreferencePaneContainer(Container mainPane) {
        super.initPreferencePaneContainer(mainPane);
        // On the Mac the viewport is made transparent with a null background so it takes its
        // parent's background; elsewhere it gets the normal background colour.
        if (CUtils.isMac) {
            // Set the viewport color to null = inherit.
            mainViewport.setBackground(null);
            mainViewport.setOpaque(false);
        } else {
            mainViewport.setBackground(GuiUtils.getNormalBackground());
        }
        // Saves the scroll pane's own border to use for any pane that does not supply one.
        defaultPaneBorder = mainScrollPane.getBorder();
    }

    protected void showPrefPane(Component pane, String name) {
        Component currentComp = mainViewport.getView();
        pane.setVisible(true);
        // The work below runs only when the pane changes, so showing the current pane again does
        // not refresh it.
        if (pane != currentComp) {
            Border paneBorder;
            if (pane instanceof PreferencePane) {
                ((PreferencePane) pane).refresh();
                paneBorder = ((PreferencePane) pane).getPaneBorder();
            } else {
                paneBorder = null;
            }
            if (paneBorder == null) {
                paneBorder = defaultPaneBorder;
            }
            // The new pane is sized to the viewport and laid out before it becomes the view, so
            // its first display already has the right layout.
            pane.setSize(mainViewport.getExtentSize());
            pane.invalidate();
            pane.doLayout();
            mainViewport.setView(pane);
            Border oldBorder = mainScrollPane.getBorder();
            // Changing the border changes the space left inside the scroll pane, so the parent is
            // laid out again.
            if (oldBorder != paneBorder) {
                mainScrollPane.setBorder(paneBorder);
                mainScrollPane.invalidate();
                mainScrollPane.getParent().doLayout();
            }
            // The previous view is hidden only after the new one is in place.
            if (currentComp != null) {
                currentComp.setVisible(false);
            }
        }
    }

    protected boolean isPaneEnabled(Component pane) {
        // Only PreferencePane components can be enabled; a pane that reports it does not fit the
        // current connection or map is disabled.
        boolean result = (pane instanceof PreferencePane);
        if (pane instanceof ConnectionEnablable && !((ConnectionEnablable) pane).isAppropriateToConnection()) {
            result = false;
        }
        if (pane instanceof AbstractMapSettingsPane && !((AbstractMapSettingsPane) pane).isAppropriateToMap()) {
            result = false;
        }
        if (pane instanceof DeviceThresholdPane && !((DeviceThresholdPane) pane).isAppropriateToMap()) {
            result = false;
        }
        return result;
    }

    protected boolean loadPane(String paneName, Class<?> paneClass) throws Throwable {
        Component pane = createPane(paneName, paneClass);
        boolean enabled = isPaneEnabled(pane);
        // A disabled pane is neither added nor initialised, and false tells the caller it was
        // skipped; the cast is sound because isPaneEnabled rejects anything that is not a
        // PreferencePane.
        if (enabled) {
            addPref((PreferencePane) pane);
            pane.setSize(pane.getPreferredSize());
            initPane(pane);
        }
        return enabled;
    }

    /**
     * Builds the pane for the given name and class; the declared exceptions are the ones that
     * reflective construction can raise.
     */
    protected abstract Component createPane(String paneName, Class<?> paneClass) throws InstantiationException, IllegalAccessException, IllegalArgumentException, SecurityException, InvocationTargetException, NoSuchMethodException;

}
