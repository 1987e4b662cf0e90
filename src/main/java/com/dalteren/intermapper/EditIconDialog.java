/*
 * A document-modal dialog that hosts an EditIconPane with OK and Cancel buttons so the user can
 * pick an icon, either for a set of vertices or starting from a given icon or icon set. Each
 * editIcon overload loads the pane, attaches a one-shot window listener and then shows the dialog;
 * when the window is closed, that listener hands the chosen icon and the pane's selected set to
 * the caller. Pressing OK records the pane's icon and remembers the set and icon name in static
 * fields that all instances share. Window bounds are saved under getKey() when the dialog hides
 * and restored from user preferences when it shows. A Map passed in raises a flag on its Graph2D
 * view, and dispose clears it.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.StatusOverlay;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class EditIconDialog extends CGenericDialog
    implements ActionListener, PrefsSavable
{

    /**
     * Kept as a field because show() makes it the default button and actionPerformed compares the
     * event source against it.
     */
    protected final JButton ok = new JButton(GUIResources.getText("button", "OK"));
    protected final EditIconPane editIconPane = new EditIconPane();
    /**
     * Set only when OK is pressed, so it stays null after Cancel or a window close, and the
     * listener then receives null.
     */
    protected volatile Icon newIcon;

    public EditIconDialog(Frame f)
    {
        super(f, GUIResources.getText("title", "Select an Icon"), true);
        init();
    }

    public EditIconDialog(Dialog d)
    {
        super(d, GUIResources.getText("title", "Select an Icon"), true);
        init();
    }

    private final void init()
    {
        setModality(DOCUMENT_MODAL, true);
        // The close box disposes the dialog, which still clears the Graph2D flag and fires
        // windowClosed, so the listener is called on every kind of close.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        getRootPane().setGlassPane(new StatusOverlay());

        JPanel contentPane = new CGenericPanel(null);
        // First row fills with the pane, then an unrelated gap, then a non-growing row whose cells
        // flow outside the grid for the buttons.
        MigLayout layout = new MigLayout("insets dialog", "",
                                         "[fill]unrelated![grow 0, nogrid]");
        contentPane.setLayout(layout);
        setContentPane(contentPane);

        contentPane.add(editIconPane, "grow, push, wrap");
        JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
        // MigLayout's "tag" lets the buttons be ordered by platform convention, and "sizegroup"
        // gives OK and Cancel the same width.
        contentPane.add(cancel, "tag cancel, wmin button, " +
                        "sizegroup button");
        contentPane.add(ok, "tag ok, wmin button, sizegroup button");

        cancel.addActionListener(this);
        ok.addActionListener(this);
        initCancelButton(cancel);
        // Keeps Cancel from becoming the Enter-key button, leaving that role to OK.
        cancel.setDefaultCapable(false);

        setResizable(false);
        // Initial size only; init(Preferences) may replace the bounds when the dialog is shown.
        setSize(500, 600);
        WindowPositioner.setLocationRelativeTo(getParent(), this);
    }

    @Deprecated public void hide()
    {
        // setVisible(false) goes through this deprecated method, so the bounds the user last left
        // are stored here under getKey().
        if (isVisible())
            WindowPositioner.storeWindowBounds(getKey(), this);
        super.hide();
    }

    @Deprecated public void show()
    {
        // Only on the hidden-to-visible change: restores saved bounds from the node built from
        // getKey(), and falls back to positioning near the parent when init reports that none were
        // applied.
        if (!isVisible()) {
            getRootPane().setDefaultButton(ok);
            if (!init(Preferences.userRoot().node("/com/dalteren/remote/" +
                                                  getKey())))
                WindowPositioner.setLocationRelativeTo(getParent(), this);
        }
        super.show();
    }

    @Override
    public void dispose() {
        // Clears the in-map-setting flag that setRefMap raised, however the dialog closes.
        if (refMap != null) {
            CIMDocPanel docPanel = refMap.getDocPanel();
            if (docPanel != null) {
                Component view = docPanel.getCurrentView();
                if (view != null && view instanceof Graph2D) {
                    Graph2D graph2d = (Graph2D) view;
                    graph2d.setInMapSettingDlg(false);
                }
            }
            // Clearing refMap makes a second dispose skip the flag work and lets a later setRefMap
            // raise the flag again.
            refMap = null;
        }
        super.dispose();
        editIconPane.dispose();
    }

    // *********************************************
    //  Implementation of PrefsSavable interface
    // *********************************************
    public String getKey()
    {
        // Used both as the suffix of the preferences node read in show() and as the key for
        // storing bounds in hide().
        return "windows/editicon";
    }

    public void save(Preferences prefs)
    {
        WindowPositioner.storeWindowBounds(prefs, this);
    }

    /**
     * Returns whether saved bounds were applied. After packing, a window lying partly off screen
     * is shrunk to the screen size, shifted back by its overflow and pinned to the top-left. For
     * example, on a 1920-wide screen, x=1800 with width 500 gives delta 380, so x becomes 1420.
     */
    public boolean init(Preferences prefs)
    {
        boolean positioned = WindowPositioner.initWindowBounds(prefs, this);
        pack();
        Rectangle screenBounds = WindowPositioner.getScreenBounds(getParent());
        Rectangle winBounds = getBounds();
        // With no screen bounds, the restored bounds are kept unchecked.
        if (screenBounds != null && !screenBounds.contains(winBounds)) {
            if (screenBounds.intersects(winBounds)) {
                if (winBounds.width > screenBounds.width)
                    winBounds.width = screenBounds.width;
                if (winBounds.height > screenBounds.height)
                    winBounds.height = screenBounds.height;
                int delta = winBounds.x + winBounds.width -
                    (screenBounds.x + screenBounds.width);
                if (delta > 0)
                    winBounds.x -= delta;
                delta = winBounds.y + winBounds.height -
                    (screenBounds.y + screenBounds.height);
                if (delta > 0)
                    winBounds.y -= delta;
                if (winBounds.x < screenBounds.x)
                    winBounds.x = screenBounds.x;
                if (winBounds.y < screenBounds.y)
                    winBounds.y = screenBounds.y;
                setBounds(winBounds);
            } else {
                // A window entirely off screen is left where it is, but reporting false makes
                // show() reposition it near the parent.
                positioned = false;
            }
        }
        return positioned;
    }


    // *********************************************
    //  Implementation of ActionListener interface
    // *********************************************
    /** Invoked when one of the buttons is pressed. */
    public void actionPerformed(ActionEvent evt)
    {
        Object source = evt.getSource();
        // Button events are ignored unless the dialog is on screen; both buttons then hide and
        // dispose it.
        if (isShowing()) {
            if (source == ok) {
                newIcon = editIconPane.getSelectedIcon();
                if (newIcon instanceof GenericIcon) {
                    GenericIcon gIcon = (GenericIcon)newIcon;
                    // Ensures the icon is loaded before the listener receives it in windowClosed.
                    if (!gIcon.isLoaded())
                        gIcon.load();
                }
                // Remembered for the next dialog; the set becomes the default when a later caller
                // passes no set. The icon name is kept only for a GenericIcon, otherwise null.
                previouslySelectedIconSet = getSelectedSet();
                previouslySelectedIcon = (newIcon instanceof GenericIcon) ?
                    ((GenericIcon)newIcon).getName() : null;
            }

            setVisible(false);
            dispose();
        }
    }


    /**
     * Reports the selection once the dialog has been disposed, then removes itself so that each
     * editIcon call notifies exactly once.
     */
    private static class IconSelectionNotifier extends WindowAdapter
    {
        private final IconSelectionListener listener;

        public IconSelectionNotifier(IconSelectionListener l)
        {
            listener = l;
        }

        public void windowClosed(WindowEvent e)
        {
            Window win = e.getWindow();
            if (win instanceof EditIconDialog) {
                listener.iconSelected(((EditIconDialog)win).newIcon,
                                      ((EditIconDialog)win).getSelectedSet());
            }
            win.removeWindowListener(this);
        }
    }

    /**
     * Receives a null icon when the dialog closed without OK.
     */
    public interface IconSelectionListener
    {
        public void iconSelected(Icon newIcon, String selectedSet);
    }

    /**
     * Static, so shared by every dialog instance in the process.
     */
    static String previouslySelectedIconSet = null;
    static String previouslySelectedIcon = null;

    /**
     * The map whose current Graph2D view has its in-map-setting flag raised while this dialog is
     * open.
     */
    private Map refMap = null;
    private void setRefMap(Map map) {
        // Ignores null and the map already held, so the flag is raised only once even though
        // editIcon(Map, listener) reaches this method twice.
        if (map != null && refMap != map) {
            refMap = map;
            CIMDocPanel docPanel = refMap.getDocPanel();
            if (docPanel != null) {
                Component view = docPanel.getCurrentView();
                if (view != null && view instanceof Graph2D) {
                    Graph2D graph2d = (Graph2D) view;
                    graph2d.setInMapSettingDlg(true);
                }
            }
        }
    }

    public void editIcon(Map map, IconSelectionListener l)
    {
        setRefMap(map);
        // Edits the map's currently selected vertices.
        editIcon(map, map.getSelectedVertices(), l);
    }

    public void editIcon(Map map, Iterator<Vertex2D> vertices, IconSelectionListener l)
    {
        setRefMap(map);
        editIcon(map.getServer(), map.getColorTable(), vertices, l);
    }

    public void editIcon(IMConnection server, ColorDefinitions colorDefs,
                         Iterator<Vertex2D> vertices, IconSelectionListener l)
    {
        // The listener is added before setVisible(true), because showing a modal dialog blocks
        // until it is hidden.
        editIconPane.editIcon(server, colorDefs, vertices);
        addWindowListener(new IconSelectionNotifier(l));
        setVisible(true);
    }

    public void editIcon(IMConnection server, ColorDefinitions colorDefs,
                         Icon icon, boolean useBackgroundSet, IconSelectionListener l)
    {
        editIconPane.editIcon(server, colorDefs, icon, useBackgroundSet);
        addWindowListener(new IconSelectionNotifier(l));
        setVisible(true);
    }

    public void editIcon(IMConnection server, ColorDefinitions colorDefs,
                         String selectedSet, Icon selIcon, boolean useBackgroundSet,
                         IconSelectionListener listener)
    {
        // A null or blank set is chosen in order: backgrounds when useBackgroundSet, then the set
        // remembered from the last OK, then the pane's old default when an icon is given, else the
        // fixed fallback set. For example, with "  ", false and a remembered set, the remembered
        // set is used.
        if ((selectedSet == null) || (selectedSet.trim().length() == 0)) {
            if (useBackgroundSet) {
                selectedSet = "Backgrounds";
            } else if (previouslySelectedIconSet != null) {
                selectedSet = previouslySelectedIconSet;
            } else if (selIcon != null) {
                selectedSet = EditIconPane.OLD_DEFAULT_SET;
            } else {
                selectedSet = "InterMapper 6";
            }
        }
        editIconPane.editIcon(server, colorDefs, selectedSet, selIcon,
                              useBackgroundSet);
        addWindowListener(new IconSelectionNotifier(listener));
        setVisible(true);
    }

    public String getSelectedSet()
    {
        return editIconPane.getSelectedSet();
    }

    public boolean isShape()
    {
        return editIconPane.isShape();
    }

    public Vertex2DShape.Shape getSelectedShape()
    {
        return editIconPane.getSelectedShape();
    }
}
