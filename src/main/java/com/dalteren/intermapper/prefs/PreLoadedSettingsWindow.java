/*
 * Base for a preferences window that creates all its panes ahead of time and stacks them in one
 * panel under a CardLayout, switching between them by name. addPref puts each pane's component
 * into the panel under its component name, and showPrefPane shows the card with that name. init
 * builds the panes only while nothing is selected, selects the first pane, and sizes and positions
 * the window.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.LookAndFeel;

public abstract class PreLoadedSettingsWindow extends AbstractPrefsWindow {

    /**
     * One card per pane, keyed by the component name.
     */
    protected final CardLayout paneLayout = new CardLayout();

    protected PreLoadedSettingsWindow(Frame parent, String title, IMConnection connection, String pref) {
        super(parent, title, connection, pref);
        mainPanel.setLayout(paneLayout);
    }

    // overrides method in abstract parent:
    public final boolean init(Preferences prefs) {
        // Builds the panes only when no pane is selected, so calling init again does not load them
        // twice; afterwards the first pane is selected if there is one.
        if (prefNodes.isSelectionEmpty()) {
            initPanes(prefs);
            if (prefNodes.isSelectionEmpty()) {
                if (prefNodes.getModel().getSize() > 0) {
                    prefNodes.setSelectedIndex(0);
                }
            }
        }
        // Grows the window to at least its preferred size in each direction, but never shrinks it.
        Dimension size = getSize();
        Dimension prefSize = getPreferredSize();
        setSize(Math.max(size.width, prefSize.width), Math.max(size.height, prefSize.height));
        // Places the window with no reference component.
        WindowPositioner.setLocationRelativeTo(null, this);
        return true;
    }

    protected Container getPreferencePaneContainer() {
        JPanel pane = new CGenericPanel(null);
        // On platforms other than the Mac, the panel takes the look-and-feel's scroll pane border.
        if (!CUtils.isMac) {
            LookAndFeel.installBorder(pane, "ScrollPane.border");
        }
        pane.setOpaque(true);
        return pane;
    }

    protected void showPrefPane(Component pane, String name) {
        // name must be the component name given to the pane when addPref added it to the panel.
        paneLayout.show(mainPanel, name);
    }

    /**
     * Overridden with an empty body, so the parent's hook does nothing for this window.
     */
    protected void showingPref(Component comp) { // overrides method in abstract parent
    }

    // overrides method in abstract parent:
    protected final void addPref(PreferencePane p) {
        Component c = p.getComponent();
        // The component's name is the card key, so each pane needs a distinct name for
        // showPrefPane to find it.
        mainPanel.add(c, c.getName());
        super.addPref(p);
    }

    /**
     * Unlike the on-demand window, every created pane is added and initialised, so this always
     * returns true.
     */
    protected boolean loadPane(String paneName, Class<?> paneClass) throws Throwable {
        PreferencePane pane = createPane(paneName, paneClass);
        Component c = pane.getComponent();
        addPref(pane);
        c.setSize(c.getPreferredSize());
        initPane(c);
        return true;
    }

    /**
     * Builds the pane for the given name and class; the declared exceptions are the ones that
     * reflective construction can raise.
     */
    protected abstract PreferencePane createPane(String paneName, Class<?> paneClass) throws InstantiationException, IllegalAccessException, IllegalArgumentException, SecurityException, InvocationTargetException, NoSuchMethodException;

}
