/*
 * Opens a URL with CUtils.openURL when performed and reports any failure in an error dialog placed
 * on the event's source component. The URL is fixed at construction, and the action stays disabled
 * while it is null. doAction is static, so HelpAction and other callers can reuse the same
 * open-and-report path with any URL.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class OpenURLAction extends AbstractAction {

   protected final String url;

   /**
    * The resource string is both the action name and the system property key whose value becomes
    * the URL; an unset property gives a null URL and so a disabled action.
    */
   public OpenURLAction(String resource) {
      this(resource, System.getProperty(resource, null));
   }

   public OpenURLAction(String name, String url) {
      super(name);
      this.url = url;
      setEnabled(true);
   }

   @Override
   public void setEnabled(boolean enabled) {
      // Enabling only takes effect when a URL exists, so setEnabled(true) on a null URL leaves the
      // action disabled.
      super.setEnabled(enabled && url != null);
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      Component comp = null;
      if (evt.getSource() instanceof Component) {
         comp = (Component) evt.getSource();
      }

      doAction(url, comp, evt.getActionCommand());
   }

   private static Exception validateURI(String uriStr) {
      try {
         new URI(uriStr);
         return null;
      } catch (URISyntaxException invalidURI) {
         return invalidURI;
      }
   }

   public static void doAction(String url, Component comp, String actionCmd) {

      String targetUrl = url;

      Exception exp = null;

      Exception uriCheckError = validateURI(targetUrl);

      // On a Mac, a help command with an unparsable URL gets one retry with the bundle path from
      // getAlternativeHelpURLForMac. For example, a URL containing a space fails URI parsing, its
      // alternative keeps the space and fails too, and the error is still shown.
      if (CUtils.isMac && actionCmd.equalsIgnoreCase(HelpAction.CMD_OPEN_HELP) && uriCheckError != null) {

         String altUrl = HelpAction.getAlternativeHelpURLForMac(url);
         if (altUrl != null && !altUrl.isEmpty() && !altUrl.equalsIgnoreCase(url)) {
            CDebug.debug("Help", "Opening alternative: " + altUrl);
            targetUrl = altUrl;
            uriCheckError = validateURI(targetUrl);
         }
      }

      if (uriCheckError == null) {

         try {
            CDebug.debug("Help", "Opening " + targetUrl);
            CUtils.openURL(targetUrl);
            return;
         } catch (IOException e) {
            exp = e;
         } catch (URISyntaxException e) {
            exp = e;
         }

      } else {
         // The URL is not a valid URI that can be used with CUtils.openURL(url).
         exp = uriCheckError;
      }

      // The message names the URL passed in, even when the alternative was the one that failed.
      showError(url, comp, exp);

   }

   protected static void showError(String url, Component comp, Exception err) {

      String status = GUIResources.getText("errors", "Unable to open {0}.");
      OptionDialogFactory.showMessageDialogLater(comp, MessageFormat.format(status, url), err.getMessage(), GUIResources.getText("errors", "Browser Error"), JOptionPane.ERROR_MESSAGE);

   }

   protected static void showDedbugInfo(String url, Component comp, String message) {

      String status = GUIResources.getText("errors", "Trying to open {0}.");
      OptionDialogFactory.showMessageDialogLater(comp, MessageFormat.format(status, url), message, GUIResources.getText("errors", "Debug Information"), JOptionPane.INFORMATION_MESSAGE);

   }

}
