package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.Version;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows a confirmation dialog box and disables the current Map, or
 * re-enables a disabled one.
 */
public class DisableMapAction extends AdminAction {

   /**
    * Boolean state to toggle between Enabled map and Disabled map.
    */
   private boolean mapIsEnabled = true;


   public DisableMapAction(CIMDocPanel panel) {
      super("disable-map", panel);
   }


   public boolean supportsListView() {
      return true;
   }


   @Override
   public void actionPerformed(ActionEvent evt) {
      // The branch follows mapIsEnabled as last set by checkName, not a fresh query of the map.
      Map mMap = getMap();
      IMConnection connection = getConnection();

      if (mapIsEnabled) {
         disableMap(mMap.getID(), mMap.getName(), connection, docPanel);
      } else {
         enableMap(mMap.getID(), mMap.getName(), connection, docPanel);
      }
   }


   @Override
   protected void setEnabledImpl(boolean b) {
      // A disable request is overridden for a connected admin with no modal child open, so a
      // disabled map can still be re-enabled.
      if (!b) {
         IMConnection connection = getConnection();
         b = (connection != null) &&
            connection.isConnected() &&
            connection.getUsers().isAdmin() &&
            !WindowManager.hasModalChild(SwingUtilities.windowForComponent(docPanel));
      }
      super.setEnabledImpl(b);
      // The name is rechecked on every enable change so the menu label follows the map state.
      checkName();
   }


   protected boolean isDocumentModal() {
      return true;
   }

   /**
    * Sets the action's name based on the current map state.
    */
   private void checkName() {
      // mapIsEnabled starts true, so the label changes only once the map is missing or disabled.
      boolean wasEnabled = mapIsEnabled;
      mapIsEnabled = getMap() != null && docPanel.isEnabled();
      if (wasEnabled != mapIsEnabled) {
         if (mapIsEnabled) {
            putValue(Action.NAME, GUIResources.getText("label", "Disable..."));
         } else {
            putValue(Action.NAME, GUIResources.getText("label", "Enable..."));
         }
      }
   }

   /**
    * @param connection the connection
    * @return <code>true</code> if client/server support an enable action.
    */
   private static boolean supportsEnable(IMConnection connection) {
      boolean enableSupported = false;
      if (connection != null && connection.isConnected()) {

         Version protocolVersion = connection.getProtocolVersion();
         // A missing protocol version counts as unsupported; servers below 1.0 are sent to the
         // server settings instead.
         enableSupported = protocolVersion != null && protocolVersion.compareTo("1.0") >= 0;
      }
      return enableSupported;
   }

   /**
    * Disables the specified map. Shows a confirmation dialog box to verify
    * that the user actually meant to do this.
    * 
    * @param mapID Map object ID.
    * @param name the name of the map.
    * @param connection the IMConnection
    * @param c GUI component that is responsible for showing dialog's.
    */

   public static void disableMap(Object mapID, String name, IMConnection connection, Component c) {

      // Without a live connection only an error message is shown.
      if (connection == null || !connection.isConnected()) {
         OptionDialogFactory.showMessageDialog(SwingUtilities.windowForComponent(c),
            GUIResources.getText("errors", "Unable to disable Map."),
            GUIResources.getText("errors",
               "You must be connected to an InterMapper server in order to disable an existing Map."),
            GUIResources.getText("errors", "Disable Map Error"), JOptionPane.ERROR_MESSAGE);
      } else {
         if (!(c instanceof Window)) {
            c = SwingUtilities.windowForComponent(c);
         }

         Object cancel = GUIResources.getText("button", "Cancel");
         Object disable = GUIResources.getText("button", "Disable Map");
         Object options[] = {disable, cancel};
         // OK_OPTION is 0, the index of disable in options; Cancel is the default choice.
         int okOption = JOptionPane.OK_OPTION;

         // In MessageFormat '' is a literal quote, so a map named Core gives "'Core' will be
         // disabled...".
         String status = GUIResources.getText("errors",
            "''{0}'' will be disabled, but not removed from the server.");
         String title = GUIResources.getText("errors", "Disable ''{0}''");
         int option = OptionDialogFactory.getOptionNow(
            c,
            java.text.MessageFormat.format(status, name),
            GUIResources.getText("errors",
               "This map can be re-enabled in the 'Enabled Maps' pane of the Server Settings."),
            java.text.MessageFormat.format(title, name),
            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
            options, cancel, CGenericDialog.DOCUMENT_MODAL, true);

         if (option == okOption) {
            connection.killMap(mapID, new DisableListener(name, connection, c), true);
         }
      }
   }

   /*
    * Enables the specified Map using the provided parameters.
    * 
    * @param mapID Map ID
    * @param name the map name
    * @param connection the IMConnection
    * @param c the Component used to bring up dialogs
    */
   public static void enableMap(Object mapID, String name, IMConnection connection, Component c) {
      // Without a live connection enabling silently does nothing.
      if (connection == null || !connection.isConnected()) {
         // Nothing to do without a server connection.
      } else {
         if (supportsEnable(connection)) {
            connection.loadMap(mapID, new EnableListener(name, connection, c));
         } else {
            openServerSettings(connection, c);

         }
      }
   }

   /**
    * Will bring up the server settings for the provided connection with
    * the document panel passed in via parameter.
    * 
    * @param server the IMConnection used for settings
    * @param c the Component that used to bring up the dialog
    */
   private static void openServerSettings(IMConnection server, Component c) {


      // Always open settings to the Enabled Maps tab.
      EditServerSettingsAction.editServerSettings(c, server, "Enabled Maps");
   }

   /**
    * Handles the server response to a disable request.
    */
   private static class DisableListener implements KaliEventListener {
      private final String mapName;
      private final IMConnection connection;
      private final Window window;


      DisableListener(String map, IMConnection conn, Component c) {
         mapName = map;
         connection = conn;

         // The owner window is resolved when the request is made, because the response is handled
         // later.
         if (c instanceof Window) {
            window = (Window) c;
         } else {
            window = SwingUtilities.windowForComponent(c);
         }
      }


      public void handleKaliResponse(KaliResponse evt) {
         int error = evt.getResponseCode();
         switch (error) {
            // 200 and 599 need no user feedback.
            case KaliResponse.OK:
            case KaliResponse.UNIMPLEMENTED: {
               break;
            }
            case KaliResponse.UNAUTHORIZED:
            case KaliResponse.NOT_FOUND:
            case KaliResponse.UNKNOWN_USER:
            // The response value must be a String; it becomes the detail text of the error.
            case KaliResponse.SERVER_ERROR: {
               // Show map disable error dialog
               String status = GUIResources.getText("errors", "Unable to disable {0}.");
               OptionDialogFactory.showMessageDialogLater(window,
                  java.text.MessageFormat.format(status, mapName),
                  (String) evt.getValue(), mapName, JOptionPane.ERROR_MESSAGE);

               break;
            }
            // 406 sends the user to the Enabled Maps tab of the server settings.
            case KaliResponse.BAD_PARAMETER: {
               openServerSettings(connection, window);
               break;
            }
            default: {
               KaliDebug.handleError(evt);
               break;
            }
         }
      }


      public void handleKaliUpdate(KaliUpdate ku) {
      }
   }

   /**
    * Handles the server response to an enable request.
    */
   private static class EnableListener implements KaliEventListener {
      private final String mapName;
      private final IMConnection connection;
      private final Window window;


      EnableListener(String map, IMConnection conn, Component c) {
         mapName = map;
         connection = conn;

         if (c instanceof Window) {
            window = (Window) c;
         } else {
            window = SwingUtilities.windowForComponent(c);
         }
      }


      /**
       * Same handling as the disable response, except 407 also opens the server settings.
       */
      public void handleKaliResponse(KaliResponse evt) {

         int error = evt.getResponseCode();
         switch (error) {
            case KaliResponse.OK:
            case KaliResponse.UNIMPLEMENTED: {
               break;
            }
            case KaliResponse.UNAUTHORIZED:
            case KaliResponse.NOT_FOUND:
            case KaliResponse.UNKNOWN_USER:
            case KaliResponse.SERVER_ERROR: {
               // Show map enable error dialog
               String status = GUIResources.getText("errors", "Unable to enable {0}.");
               OptionDialogFactory.showMessageDialogLater(window,
                  java.text.MessageFormat.format(status, mapName),
                  (String) evt.getValue(), mapName, JOptionPane.ERROR_MESSAGE);

               break;
            }
            case KaliResponse.BAD_PARAMETER:
            case KaliResponse.NOT_OPEN: {
               openServerSettings(connection, window);
               break;
            }
            default: {
               KaliDebug.handleError(evt);
               break;
            }
         }
      }


      public void handleKaliUpdate(KaliUpdate ku) {
      }
   }
}
