/*
 * Non-modal, fixed-size preferences dialog for the client, kept as one shared instance that
 * getInstance creates on first use and dispose releases, so the next request builds a new window.
 * Its panes are listed under a resource path and each is built through its no-argument
 * constructor. init fills the panes only once, then sizes and positions the window. After a
 * successful save it repaints every showing frame and owned window so changed settings appear at
 * once.
 */
package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.intermapper.prefs.OnDemandSettingsWindow;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ClientPrefsWindow extends OnDemandSettingsWindow
{
    
    /**
     * Shared instance returned by getInstance; null until the first request and null again after
     * that window is disposed.
     */
    private static ClientPrefsWindow instance;
    
    ClientPrefsWindow(Component c)
    {
        // A null component yields Swing's shared root frame as owner, which is the case when
        // getInstance builds the window.
        super(JOptionPane.getFrameForComponent(c),
              GUIResources.getText("title", "Preferences"), null, null);
        setModal(false);
        initWindow();
        setResizable(false);
        WindowPositioner.placeNewWindow(this);
    }
    
    @Override
    public String getKey()
    {
        String key = "PreferencesWindow";
        // Only the window name goes through escaping; the "windows/" prefix is added afterwards
        // and so reaches the preference path unchanged.
        key = CUtils.escapePreferenceNode(key);
        return "windows/" + key;
    }
    
    @Override
    public boolean init(Preferences prefs)
    {
        // Panes are built only while nothing is selected, so repeated init calls reuse them; the
        // first pane is then selected if the list has any.
        if (prefNodes.isSelectionEmpty()) {
            initPanes(prefs);
            if (prefNodes.isSelectionEmpty()
                    && prefNodes.getModel().getSize() > 0) {
                prefNodes.setSelectedIndex(0);
            }
        }
        
        Dimension size = getSize();
        Dimension prefSize = getPreferredSize();
        // Grows the window to at least its preferred size in each dimension and never shrinks it;
        // a 300x500 window with a 400x450 preferred size becomes 400x500.
        setSize(Math.max(size.width, prefSize.width), Math.max(size.height,
                                                               prefSize.height));
        WindowPositioner.setLocationRelativeTo(null, this);
        return true;
    }
    
    @Override
    public void dispose()
    {
        // Clears the shared reference only if it still points here, so disposing an older window
        // does not drop a newer one.
        if (instance == this) {
            instance = null;
        }
        super.dispose();
    }
    
    @Override
    protected String getPaneListResourcePath()
    {
        return "com/dalteren/resource/clientsettings";
    }
    
    @Override
    protected boolean saveChanges()
    {
        boolean saveChanges = super.saveChanges();
        if (saveChanges) {
            Frame[] frames = Frame.getFrames();
            for (Frame frame : frames) {
                if (frame.isShowing()) {
                    // Swing frames and dialogs repaint their content pane; other AWT windows
                    // repaint themselves.
                    if (frame instanceof JFrame) {
                        ((JFrame) frame).getContentPane().repaint();
                    } else {
                        frame.repaint();
                    }
                }
                // Owned windows are checked even when their owner frame is not showing.
                Window[] windows = frame.getOwnedWindows();
                for (Window window : windows) {
                    Window win = window;
                    if (win.isShowing()) {
                        if (win instanceof JDialog) {
                            ((JDialog) win).getContentPane().repaint();
                        } else {
                            win.repaint();
                        }
                    }
                }
            }
        }
        return saveChanges;
    }
    
    @Override
    protected void showingPref(Component comp)
    {
    }
    
    
    @Override
    protected Component createPane(String paneName, Class<?> paneClass)
            throws
                InstantiationException,
                IllegalAccessException,
                IllegalArgumentException,
                SecurityException,
                InvocationTargetException,
                NoSuchMethodException
    {
        // Each pane class needs an accessible no-argument constructor; Class.newInstance also
        // passes on any exception that constructor throws.
        return (Component) paneClass.newInstance();
    }
    
    public static ClientPrefsWindow getInstance()
    {
        // Created lazily with no owner component.
        if (instance == null) {
            instance = new ClientPrefsWindow(null);
        }
        
        return instance;
    }
}
