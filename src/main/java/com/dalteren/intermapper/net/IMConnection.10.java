package com.dalteren.intermapper.net;
import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.SNUtilities;
import com.dalteren.intermapper.SerialNumber;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.WelcomeWindow;
import com.dalteren.intermapper.action.EditServerSettingsAction;
import com.dalteren.intermapper.action.URLHandler;
import com.dalteren.intermapper.chart.edit.AnchorClickEdit;
import com.dalteren.intermapper.trialkey.WebTrialLicenseDialog;
import com.dalteren.intermapper.trialkey.WebTrialLicenseInfo;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.net.SocketFactory;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.StringUtils;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;

public abstract class IMConnection
 implements
  KaliEventListener,
  BoundPropertyChanges,
  SocketFactory.ConnectionConfirmation
{
    public static final String CANCEL_MESSAGE;

    protected final SocketConnection connection;
    protected volatile int loginState;
    protected volatile Runnable postConnectHandler;

    private static class IMMLAlert
     implements
      Runnable,
      HyperlinkListener,
      ActionListener
    {
        private static final Object REGISTER_ACTION        = "Rgtr";
        private static final Object DISCONNECT             = "disconnect";

        private static final String CANCEL_BTN_TEXT        = GUIResources.getText("button", "Cancel");
        private static final String REGISTER_BTN_TEXT      = GUIResources.getText("button", "Register...");
        private static final String REGISTER_TEXT          = GUIResources.getText("button", "Register");
        private static final String ALERT_KEY_REQUIRED     = GUIResources.getText("title", "License Key Required");
        private static final String ALERT_KEY_MANUAL_ACIVATION = GUIResources.getText("title", "Manual Activation");

        protected final IMConnection connection;        // Reference back to IMConnection for redirecting the login process
        protected final String       title;
        protected final Component    message;
        protected final Object[]     buttons, actions;
        protected Object        defaultButton;
        protected final Object closeAction;
        protected volatile boolean   registerLink, requestEvalLink, requestFreeLink;
        protected volatile NonBlockingSemaphore semaphore;
        
        private  WebTrialLicenseInfo webTrialInfo = null;
        private  WebTrialLicenseDialog trialInfoDialog = null;
        

        IMMLAlert(IMConnection conn)
        {
            this(
                    conn,
                    GUIResources.getText("errors", "Expired Server"),
                    OptionDialogFactory.constructMessageComponent(
                            GUIResources.getText("errors", "This InterMapper server has expired."),
                            GUIResources.getText("errors", "The server registration needs to be updated.")),
                    new Object[] { REGISTER_BTN_TEXT, GUIResources.getText("button", "Cancel") },
                    new Object[] { REGISTER_ACTION,   DISCONNECT },
                    REGISTER_BTN_TEXT,
                    DISCONNECT);
        }




        IMMLAlert(
                IMConnection conn,
                String title,
                Component msg,
                Object[] buttons,
                Object[] actions,
                Object defaultBtn,
                Object closeAction)
        {
            this.connection = conn;
            this.title = title;
            this.message = msg;
            this.closeAction = closeAction;
            defaultButton = defaultBtn;
            
        // Check for supported titles
        if ((title != null) && (
                             StringUtils.strEqualsOneOf(title, "License Key Required", ALERT_KEY_REQUIRED, false)
                          || (StringUtils.minPosOfSubStrs2(title, 0, "Manual Activation", ALERT_KEY_MANUAL_ACIVATION, null) >= 0)
                          )
            ) {
            // License dialogs keep all of their buttons
            this.buttons = buttons;
            this.actions = actions;
        }
        else {
            // Count the number of displayable buttons
                        int length = 0;
            int            currIndex = 0;
            int            firstNonRegister = -1;
                        if ((buttons != null) && (buttons.length > 0)) {
                             for (Object b : buttons) {
                                  if (b != null) {
                                    String s = b.toString();
                                    if ( (! StringUtils.startsWithSubstr(s, 0, REGISTER_TEXT, false)) ) {
                                        length++;
                                    }
                                }
                            }
                        }
            if (length == 0) {
                length = 1;
            }
            if ((buttons == null) || (length != buttons.length)) {
                // Only construct new button arrays if paring away "Register" buttons
                            this.buttons = new Object[length];
                            this.actions = new Object[length];
                if ((buttons != null) && (buttons.length > 0)) {
                                    for (int i = 0 ; i < buttons.length && currIndex < length ; i++) {
                                         if (buttons[i] != null) {
                                            // REPLACE CANCEL WITH 'CLOSE' BUTTON
                                            String s = (buttons[i] instanceof String ?  (String) buttons[i] : buttons[i].toString());
                                            if (s.equalsIgnoreCase(CANCEL_BTN_TEXT)) {
                                                this.buttons[currIndex] = "  " + GUIResources.getText("button", "Close") + "  ";
                                                if ((actions != null) && (i < actions.length)) {
                                                    this.actions[currIndex] = actions[i];
                                                }
                                                if (firstNonRegister < 0) {
                                                    firstNonRegister = currIndex;
                                                }
                                                currIndex++;
                                            }
                                            else if ( !( StringUtils.startsWithSubstr(s, 0, REGISTER_TEXT, false) ) ) {
                                                    this.buttons[currIndex] = buttons[i];
                                                    if ((actions != null) && (i < actions.length)) {
                                                        this.actions[currIndex] = actions[i];
                                                    }
                                                    if (firstNonRegister < 0) {
                                                        firstNonRegister = currIndex;
                                                    }
                                                    currIndex++;
                                                }
                                            }
                                        }
                }
            } else {
                this.buttons = buttons;
                this.actions = actions;
            }
            if (this.defaultButton != null) {
                                String s = (this.defaultButton instanceof String ? (String) this.defaultButton : this.defaultButton.toString());
                if ( ( StringUtils.startsWithSubstr(s, 0, REGISTER_TEXT, false) ) && (firstNonRegister >= 0) ) {
                        this.defaultButton = this.buttons[firstNonRegister];
                    }
            } else if (firstNonRegister >= 0) {
                this.defaultButton = this.buttons[firstNonRegister];
            }
            }
        }


        public int hashCode()
        {
            int hash = this.message.getClass().hashCode();

            // Not all of these work with all messages:
            String text;
            if (this.message.getClass() == IMMLPane.class) {
                text = ((IMMLPane) this.message).getText();
            }
            else if ((this.message instanceof JTextComponent)) {
                text = ((JTextComponent) this.message).getText();
            }
            else {
                text = null;
            }
            if (text != null) {
                hash ^= text.hashCode();
            }
            if (this.closeAction != null) {
                hash ^= this.closeAction.hashCode();
            }
            return hash ^ this.connection.hashCode() ^ this.title.hashCode()
             ^ Arrays.hashCode(this.buttons) ^ Arrays.hashCode(this.actions);
        }


        public boolean equals(Object o)
        {
            if ((o instanceof IMMLAlert)) {
                final IMMLAlert alert = (IMMLAlert) o;

                if (this.connection == alert.connection
                 && this.title.equals(alert.title)) {

                    boolean messagesAreEqual = false;
                    if (this.message.getClass() == alert.message.getClass()) {
                        String msg1 = "";
                        String msg2 = null;
                        // Not all of these work with all messages:
                        if (this.message.getClass() == IMMLPane.class) {
                            msg1 = ((IMMLPane) this.message).getText();
                            msg2 = ((IMMLPane) alert.message).getText();
                        }
                        else if (this.message instanceof JTextComponent) {
                            msg1 = ((JTextComponent) this.message).getText();
                            msg2 = ((JTextComponent) alert.message).getText();
                        }
                        messagesAreEqual = msg1 != null ? msg1.equals(msg2) : msg2 == null;
                    }
                    return messagesAreEqual
                     && Arrays.equals(this.buttons, alert.buttons)
                     && Arrays.equals(this.actions, alert.actions)
                     && (this.closeAction == alert.closeAction
                     || (this.closeAction != null && this.closeAction.equals(alert.closeAction)));
                }
            }
            return false;
        }




        public void setSemaphore(NonBlockingSemaphore sema)
        {
            this.semaphore = sema;
        }




        public void register()
        {
            Runnable closer = () -> closed();

            if (this.connection.isConnected()) {
                new ServerRegistrar(this.connection, closer).run();
            }
            else {
                // Run the registration once the connection is established
                this.connection.loginState = 5;
                this.connection.postConnectHandler = new ServerRegistrar( this.connection,closer);
            }
        }




        public void showLater()
        {
            if (WindowManager.showModalDialogLater(this) && this.semaphore != null) {
                this.semaphore.increment();
            }
        }




        public void run()
        {
            Object action = null;
            boolean isHyperLinkListener = false;
            if (this.connection.isRegisterAtLogin()
                    && isAction(REGISTER_ACTION) ) {
                action = REGISTER_ACTION;
            }
            else {
                // Off the event thread while holding the connection lock: show later and wait
                if (!EventQueue.isDispatchThread() && Thread.holdsLock(this.connection)) {
                    synchronized (this.connection) {
                        if (this.semaphore == null) {
                            this.setSemaphore(new NonBlockingSemaphore());
                        }
                        this.showLater();

                        try {
                            this.connection.wait();
                        }
                        catch (InterruptedException ignored) {
                        }
                    }
                    return;
                }

                if ((this.message instanceof JEditorPane)) {
                    ((JEditorPane) this.message).addHyperlinkListener(this);
                    isHyperLinkListener = true;
                }


                WelcomeWindow welcomeFrame = CUtils.isLinux ? WelcomeWindow.getInstance() : null;
                int mapListState = -1;
                
                if (CUtils.isLinux)
                    mapListState = Chooser.minimizeChooser();

                int option = OptionDialogFactory.getOptionNow(
                        welcomeFrame,
                        this.message,
                        this.title,
                        -1,
                        2,
                        this.buttons,
                        this.defaultButton,
                        true,
                        CGenericDialog.APPLICATION_MODAL,
                        false);

                if (option != -1 && this.actions != null && this.actions.length > 0) {
                    action = this.actions[option];
                }

                if (mapListState >= 0 && CUtils.isLinux)
                    Chooser.restoreChooser(mapListState);

            }

            this.handleAction(action);

            if (isHyperLinkListener) {
                ((JEditorPane) this.message).removeHyperlinkListener(this);
            }

            if (this.connection.getPostConnectHandler() == this) {
                this.connection.postConnectHandler = null;
            }
            if (this.semaphore != null) {
                        boolean cleared;
                        synchronized (this.semaphore) {
                            this.semaphore.decrement();
                            cleared = this.semaphore.isClear();
                        }
                        if (cleared) {
                            synchronized (this.connection)
                            {
                                this.connection.notifyAll();
                            }
                        }
            }
        }




        public void hyperlinkUpdate(HyperlinkEvent e)
        {
            HyperlinkEvent.EventType type = e.getEventType();
            if (type == HyperlinkEvent.EventType.ENTERED) {
                this.message.setCursor(GraphicsUtilities.LINK_CURSOR);
            }
            else if (type == HyperlinkEvent.EventType.EXITED) {
                this.message.setCursor(null);
            }
            else {
                Object url = e.getURL();

                if (url == null) {
                    String anchor = e.getDescription();

                    if (anchor.charAt(0) == '#') {
                        if (URLHandler.decodeAnchor(anchor) == URLHandler.RGTR) {
                            Component win = SwingUtilities.windowForComponent(this.message);
                            if (win != null) {
                                win.setVisible(false);
                            }
                            this.registerLink = true;
                            this.requestEvalLink = false;
                            this.requestFreeLink = false;
                            return;
                        }
                    }
                    else {
                        if (StringUtils.endsWithSubstr(anchor, "to=intermapper.eval", false)) {
                            Component win = SwingUtilities.windowForComponent(this.message);
                            if (win != null) {
                                win.setVisible(false);
                            }
                            this.registerLink = false;
                            this.requestEvalLink = true;
                            this.requestFreeLink = false;
                            return;
                        }

                        if (StringUtils.endsWithSubstr(anchor, "to=intermapper.free", false)) {
                            Component win = SwingUtilities.windowForComponent(this.message);
                            if (win != null) {
                                win.setVisible(false);
                            }
                            this.registerLink = false;
                            this.requestEvalLink = false;
                            this.requestFreeLink = true;
                            return;
                        }
                    }
                }
                URLHandler.getHandler().hyperlinkUpdate(e);
            }
        }




        protected void handleAction(Object action)
        {
            if ( (action != null && (this.closeAction == null || ! this.closeAction.equals(action) ))
                                    || this.registerLink || this.requestEvalLink || this.requestFreeLink ) {
           
                
           if ( (this.registerLink == true) ) {
              this.register();
           } else if (this.requestEvalLink || this.requestFreeLink) {
              this.requestTrialLicense();
           } else if (action != null) {

                String actionStr = action.toString();
                final int anchor = URLHandler.decodeAnchor(actionStr);
            
                if (anchor == URLHandler.RGTR) {
                    this.register();
                }
                else if (anchor == URLHandler.NTSV) {
                   EditServerSettingsAction.editServerSettings(null, this.connection, "NT Services");
                }
                else if (anchor == URLHandler.fUID) {
                   this.connection.setProperty( "pref.reportsserver.enabled",
                    "<preflist><pref key='pref.reportsserver.enabled'>force</pref></preflist>"
                            , null);
                }
                else if (anchor == URLHandler.rUID) {
                   this.connection.setProperty( "pref.reportsserver.enabled",
                    "<preflist><pref key='pref.reportsserver.enabled'>regenerate</pref></preflist>"
                            , null);
                }
                else {
                    int i;
                    for (i = 0; i < this.actions.length && this.actions[i] != action; i++) {
                    }
                    final Object actionText;
                    if (i < this.actions.length) {
                        actionText = this.buttons[i];
                    }
                    else {
                        actionText = GUIResources.getText("errors", "<button>");
                    }

                    this.connection.sendEdit(
                            new AnchorClickEdit(null, null, action),
                            new AlertActionListener(actionText),
                            ! this.connection.isConnected());
                }
            }
            }
            else {
                this.closed();
            }
        }


        void requestTrialLicense() {

              Runnable closer = () -> closed();

              if (this.connection.isConnected()) {
                  new ServerRegistrar(this.connection, this, closer).run();
              }
              else  {
                  this.connection.loginState = 5;
                  this.connection.postConnectHandler = new ServerRegistrar(this.connection, this, closer);
              }
            }


        public void setTrialInfoDialog(WebTrialLicenseInfo trialInfo, WebTrialLicenseDialog trialDialog) 
        
        {
           trialInfoDialog = trialDialog;
           webTrialInfo = trialInfo;
        }


        @Override
        public void actionPerformed(ActionEvent evt) {
               Object source = evt.getSource();
               if ( null != trialInfoDialog && source == trialInfoDialog) {
                 String command = evt.getActionCommand();


                 if (null != command && ! command.isEmpty()) {
                 
                   if (command.equalsIgnoreCase("webtrial_request_success")) {
    
                         if (webTrialInfo.isClientLicenseType()) {
                            SerialNumber sn = SNUtilities.setCurrentSerialNumber(webTrialInfo.getUserName(), webTrialInfo.getLicenseKey());
                            if ( (null != sn) && sn.isValidClientLicense()) {
                                 trialInfoDialog.setValidationResult(0, null);   // zero means success
                                 trialInfoDialog.setVisible(false);
                                 trialInfoDialog.dispose();
                                 trialInfoDialog = null;
                            } else  if ( null != sn) {
                                    // We may have a license but it isn't valid 
                                  int error = sn.getSNError();
                                  trialInfoDialog.setValidationResult(error, SerialNumber.getSNErrorString(error));
                            } 
                         }
    
                    if ( webTrialInfo.isServerLicenseType() && webTrialInfo.isFreeVersion() ) {
                           trialInfoDialog.sendServerLicense(this.connection, webTrialInfo);
                        } 

                 } else  if (command.equalsIgnoreCase("webtrial_register_license")  && webTrialInfo.isServerLicenseType() ) {
        
                           trialInfoDialog.sendServerLicense(this.connection, webTrialInfo);
                } else  if ( (command.equalsIgnoreCase("webtrial_request_cancel")  
                           || command.equalsIgnoreCase("webtrial_request_failed")
                           || command.equalsIgnoreCase("webtrial_request_expired"))
                           && webTrialInfo.isClientLicenseType() ) {
                             trialInfoDialog.setVisible(false);
                             trialInfoDialog.dispose();
                             trialInfoDialog = null;
     
                }
               }
          }
        }
        
        
        protected void closed()
        {
            if (DISCONNECT.equals(this.closeAction)) {
                this.connection.setErrorMessage(CANCEL_MESSAGE);
                if (!this.connection.isConnected()) {
                    this.connection.loginState = -1;
                }
                this.connection.disconnect();
            }
        }

        
        private boolean isAction(Object action)
        {
            boolean isAction = false;
            if (this.actions != null) {
                for (int i = 0; ! isAction && i < this.actions.length; i++) {
                    isAction = action.equals(this.actions[i]);
                }
            }
            return isAction;
        }




        private static class AlertActionListener implements KaliEventResponder
        {
            private final Object action;


            AlertActionListener(Object a)
            {
                this.action = a;
            }




            public void handleKaliResponse(KaliResponse evt)
            {
                if (evt.getResponseCode() != 200) {
                    Object value = evt.getValue();
                    String status = GUIResources.getText("errors", "An error occurred when performing the ''{0}'' action.");
                    String reason;
                    if (value != null) {
                        reason = value.toString();
                        // The first line, if any, replaces the status text
                        String[] str = reason.split("[\r\n]", 2);
                        if (str.length > 1) {
                            status = str[0];
                            reason = str[1];
                        }
                    }
                    else {
                        reason = GUIResources.getText("errors", "More information about this error is available in the Client Debug Log.");
                    }
                    String title = GUIResources.getText("errors", "{0} Error");
                    status = MessageFormat.format(status, this.action);
                    title = MessageFormat.format(title, this.action);
                    OptionDialogFactory.showMessageDialog(null,
                     status,
                     reason,
                     title,
                     0);
                }
            }
        }

       }




    private static class ServerAuthenticator implements KaliEventListener
    {
        private final String debugCategory;
        private final Object valid;
        private final KaliEventListener listener;


        ServerAuthenticator(String cat, Object validAuth, KaliEventListener l)
        {
            this.debugCategory = cat;
            this.valid = validAuth;
            this.listener = l;
        }




        public void handleKaliResponse(KaliResponse evt)
        {
            if (evt.getResponseCode() == 200) {
                Object value = evt.getValue();
                Object error = null;
                if (value != null) {
                    // Multiple tuples may be returned, but ignore all but response-auth
                    final String authStr = value.toString().trim();
                    int index = authStr.indexOf("rspauth=", 0);
                    if (index >= 0) {
                        if (!this.valid.equals(authStr.substring(index + "rspauth=".length()))) {
                            CDebug.error(this.debugCategory, "DIGEST-MD5: Server response-auth is incorrect:\n" + value);
                            error = GUIResources.getText("errors", "Server failed authentication."); // Incorrect
                        }
                    }
                    else {
                        CDebug.error(this.debugCategory, "DIGEST-MD5: Server response-auth MUST include rspauth:\n" + value);
                        error = GUIResources.getText("errors", "Unable to authenticate server."); // Invalid response
                    }
                }
                else {
                    CDebug.error(this.debugCategory, "DIGEST-MD5: No response-auth received.");
                    error = GUIResources.getText("errors", "Malformed reply in server authentication."); // Invalid response
                }
                if (error != null) {
                    evt = new KaliResponse(evt.getID(), 600, error);
                }
            }
            this.listener.handleKaliResponse(evt);
        }




        public void handleKaliUpdate(KaliUpdate evt)
        {
            this.listener.handleKaliUpdate(evt);
        }

    }




    private static class LoginInfoSaver implements KaliEventListener
    {
        private final String prefPath;
        private final User user;
        private final KaliEventListener listener;
        private final IMConnection parent;


        LoginInfoSaver(String path, User u, KaliEventListener l, IMConnection parent)
        {
            this.prefPath = path;
            this.user = u;
            this.listener = l;
            this.parent = parent;
        }




        public void handleKaliResponse(KaliResponse evt)
        {
            int response = evt.getResponseCode();
            final boolean erase;
            switch (response) {
                default:
                    erase = true;
                    break;
                case 200:
                    Preferences userPref = Preferences.userRoot().node(this.prefPath);
                    byte[] ss = this.user.getSASLDigestMD5_SS();
                    final int policy = this.parent.getStoreCred();
                    if (ss != null) {
                        erase = policy > 1;
                        if (!erase) {
                            userPref.putByteArray("DIGEST-MD5", ss);
                        }
                    }
                    else {
                        erase = policy > 0;
                        if (!erase) {
                            userPref.put("key", this.user.getPass());
                        }
                    }
                    break;
            }
            try {
                if (erase && Preferences.userRoot().nodeExists(this.prefPath)) {
                    Preferences userPref = Preferences.userRoot().node(this.prefPath);
                    try {
                        userPref.removeNode();
                    }
                    catch (BackingStoreException err) {
                        CDebug.printStackTrace("Cannot remove user login information for '" + this.user + "' from preferences.", err);
                        userPref.remove("key");
                        userPref.remove("DIGEST-MD5");
                    }
                }
            }
            catch (BackingStoreException err2) {
                CDebug.error("Preferences", "Unable to remove old user login information for '" + this.user + "' from preferences.", err2);
            }
            this.listener.handleKaliResponse(evt);
        }




        public void handleKaliUpdate(KaliUpdate evt)
        {
            this.listener.handleKaliUpdate(evt);
        }
    }

}
