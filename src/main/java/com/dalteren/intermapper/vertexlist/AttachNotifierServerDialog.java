package com.dalteren.intermapper.vertexlist;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.intermapper.NotifyInfo;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;

/**
 * A document-modal dialog for attaching notifiers to the selected devices.
 */
public final class AttachNotifierServerDialog extends CGenericDialog implements PropertyChangeListener, PrefsSavable
{

    // Max height of the window - some screens are too small for this window.
    private static final int MAX_HEIGHT = 240;

    private final AttachNotifierServerPane notificationPane;

    // The device IDs of the selected maps:
    private final List<String> savedDevLinkIDs = new ArrayList<String>();

    /** The connection object for the current tableDev. */
    private final IMConnection connection;
    
    private boolean isCancelled = true;


    /**
     * Constructor - use showDialog(...) to interact with this class.
     */
    private AttachNotifierServerDialog(Window w, IMConnection _conn, Map<Object, StringBuilder> selectedMaps,
                                        StringBuilder changedXML, NotifyInfo.NotifyChangeListener listener)
    {
        // Built non-modal and then switched to document modal, so the final setVisible(true)
        // blocks until the dialog is disposed. This is why showDialog can read the result right
        // after construction.
        super( w, false /* Not modal */ );

        connection = _conn;

        // Save the selected device ids:
        AttachNotifierServerPane.selectedMapsToDevIDs(selectedMaps, savedDevLinkIDs);

        // Create the Notification pane:
        notificationPane = new AttachNotifierServerPane(_conn, selectedMaps, changedXML);

        // Make the dialog document modal:
        setModality(DOCUMENT_MODAL, true);

        setDefaultCloseOperation( CGenericDialog.DISPOSE_ON_CLOSE );

        // Add a border around the contents:
        notificationPane.setBorder( BorderFactory.createEmptyBorder( 12, 18, 14, 18 ) );

        // Add contents before asking window size:
        setContentPane( notificationPane );

        // Set dialog title:
        String title = "";
        String deviceName = "";
        // Several devices give a count title and one device gives its name. With no devices the
        // title stays "".
        if( (savedDevLinkIDs != null && !savedDevLinkIDs.isEmpty() ) ) {

            if( (savedDevLinkIDs.size() > 1) ) {

                String devices = GUIResources.getPlural("title", 2, "device", "devices");
                title = MessageFormat.format(GUIResources.getText("title", "Notifiers for {0} ({1})"), devices, savedDevLinkIDs.size());
            } else {
                Object device = savedDevLinkIDs.get(0);
                if( (device != null) ) {

                    deviceName = device.toString();
                    String devstr = GUIResources.getText("title", "device");
                    title = MessageFormat.format(GUIResources.getText("title", "Notifiers for {0} ''{1}''"), devstr, deviceName);
                }
            }
        }

        // Event listeners:
        notificationPane.addPropertyChangeListener("name", this);
        // Listeners are registered before refresh so events fired during refresh reach this
        // dialog.
        notificationPane.addPropertyChangeListener("hasRows", this);
        notificationPane.addPropertyChangeListener("cancelled", this);
        notificationPane.addPropertyChangeListener("okayed", this);

        notificationPane.refresh();

        // Set the new title:
        setTitle(title);

        // Setup the window appearance:
        pack();

        // Display the dialog:
        setVisible(true);
    }

    /** @deprecated */
    public void show()
    {
        // Recall the stored size and position before the dialog is shown.
        if( (!isVisible()) ) {

            // The stored size is restored before the first show, then the dialog is positioned;
            // both are skipped if it is already visible.
            init( Preferences.userRoot().node( "/com/dalteren/remote/" + getKey() ) );

            // Set the window position:
            WindowPositioner.setLocationRelativeTo( isModal() ? null : getParent(), this );
        }

        super.show();
    }

    public void hide()
    {
        // Bounds are stored only when the window really went from visible to hidden.
        if( (isVisible()) ) {
            super.hide();
            // Save the bounds when the window has finally been hidden:
            if( (!isVisible()) )
                WindowPositioner.storeWindowBounds( getKey(), this );
        }
    }

    /**
     * Cleanup the window.
     */
    public void dispose()
    {
        super.dispose();
        notificationPane.removePropertyChangeListener("name", this);
        notificationPane.removePropertyChangeListener("enabled", this);
        notificationPane.removePropertyChangeListener("hasRows", this);

        notificationPane.dispose();
    }

    /**
     * Called if the notificationPane fires a property change event.
     * The dialog may hide, show itself or change its title as the result of certain events.
     * 
     * @param e The property change event.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        String property = e.getPropertyName();

        if( e.getSource() == notificationPane ) {

            if( "name".equalsIgnoreCase(property) ) {

                // Change the title for this window:
                setTitle( notificationPane.getName() );

            } else if( "enabled".equalsIgnoreCase(property) ) {

                // The "enabled" listener is one-shot: it removes itself after the first event.
                if( (notificationPane.isEnabled() && !isVisible() && isDisplayable()) )
                    setVisible(true);

                notificationPane.removePropertyChangeListener("enabled", this);

            } else if( "hasRows".equalsIgnoreCase(property) ) {

                // If there are no more rows left, hide and dispose this window:
                if( (notificationPane.isEmpty()) ) {

                    // Closing because no rows are left leaves isCancelled at its initial true, so
                    // showDialog reports a cancel.
                    hide();
                    dispose();
                }
            }
            else if( "cancelled".equalsIgnoreCase(property) ) {
                isCancelled = true;
                setVisible(false);
                dispose();
            }
            else if( "okayed".equalsIgnoreCase(property) ) {
                isCancelled = false;
                setVisible(false);
                dispose();
            }
        }
        else if( "editor".equalsIgnoreCase(property) ) {
            notificationPane.setEditable(true);
        }
    }

    /**
     * Inherited from PrefsSavable interface.
     * @return The root key for storage of the values of this object.
     */
    public final String getKey()
    {
        return "windows/attachnotifiers";
    }

    /**
     * Inherited from PrefsSavable interface.
     *
     * Saves any persistent properties to the specified node.
     *
     * @param prefs The node to use for saving any properties.
     */
    public void save(Preferences prefs)
    {
        int newValue = getWidth();
        // The default is picked to differ from the current value, so a missing key always gets
        // written. An existing key is rewritten only when the size changed.
        if (newValue != prefs.getInt("width", newValue == Integer.MIN_VALUE ? Integer.MAX_VALUE : Integer.MIN_VALUE)) {
            prefs.putInt("width", newValue);
        }
        newValue = getHeight();
        if (newValue != prefs.getInt("height", newValue == Integer.MIN_VALUE ? Integer.MAX_VALUE : Integer.MIN_VALUE)) {
            prefs.putInt("height", newValue);
        }
        WindowPositioner.storeTimestamp( prefs );
        notificationPane.save( prefs );
    }

    /**
     * Inherited from PrefsSavable interface.
     *
     * Initializes any persistent properties from the specified prefs object.
     *
     * @param prefs The node to use for loading any properties.
     */
    public boolean init(Preferences prefs)
    {
        // The stored size is used only when both parts are positive. Otherwise the packed size is
        // used, with its height capped at MAX_HEIGHT.
        int width = prefs.getInt("width", -1);
        int height = prefs.getInt("height", -1);
        if (width > 0 && height > 0) {
            setSize(width, height);
        } else {
            pack();
            if (getSize().height > MAX_HEIGHT) {
                setSize(getWidth(), MAX_HEIGHT);
            }
        }

        // Initializes the pane!
        return notificationPane.init(prefs);
    }
    
    
    public boolean isCancelled() {
        // A cancel from either the dialog or the pane counts.
        return isCancelled || notificationPane.isCancelled();
    }

    
    /**
     * Display the AttachNotifiers dialog to the user.
     * @return True unless the dialog was cancelled; on cancel changedXML is emptied.
     */
    public static boolean showDialog(Window w, IMConnection _conn, Map<Object, StringBuilder> selectedMaps, StringBuilder changedXML, NotifyInfo.NotifyChangeListener listener)
    {
        AttachNotifierServerDialog dialog = new AttachNotifierServerDialog(w, _conn, selectedMaps, changedXML, listener);
        boolean isCancelled = dialog.isCancelled();
        // A null changedXML is left alone; on cancel any edits collected in it are discarded.
        if( (changedXML != null && isCancelled) )
            changedXML.setLength(0);
        return !isCancelled;
    }

}
