/*
 * Serves as the application-wide base that connects the platform desktop integration (About,
 * Preferences, Quit, open and print files) to overridable methods and routes process exits. A
 * subclass instance is installed once through setApp, which stores it for getApp and then runs
 * init to register the desktop handlers. The default handler methods only log a warning. exit
 * sends the code to a registered ExitHandler when there is one, otherwise to System.exit.
 */
package com.dalteren;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.PrintFilesEvent;
import java.awt.desktop.PrintFilesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.io.File;

public class CGenericApp implements Application {

   /**
    * Captured once, when the class is first initialized, so it marks class load time rather than
    * the construction of any instance.
    */
   public static final long START_TIME = System.currentTimeMillis();
   
    /**
     * Single shared instance; it stays null until setApp is called, so getApp returns null before
     * then.
     */
    static private CGenericApp application = null;

    static public CGenericApp getApp() {
        return application;
    }

    static protected void setApp(CGenericApp app) {
        // The instance is stored before init runs, so code reached from init can already find it
        // through getApp; a null argument fails on the init call.
        application = app;
        app.init();
    }

    protected CGenericApp() {
    }

    protected void init() {

        // Each handler below is registered only when the platform reports support for its action,
        // so where Desktop is unsupported none of them exist.
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null) {
            if (desktop.isSupported(Desktop.Action.APP_SUDDEN_TERMINATION)) {
                desktop.disableSuddenTermination();
            }
            if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
                AboutHandler aboutHandler = (AboutEvent e) -> doAbout();
                desktop.setAboutHandler(aboutHandler);
            }
            if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
                PreferencesHandler preferencesHandler = (PreferencesEvent e) -> {
                    // Nothing opens unless a subclass overrides supportsPreferences to return
                    // true, because the default returns false.
                    if (supportsPreferences()) {
                        openPreferencesUI();
                    }
                };
                desktop.setPreferencesHandler(preferencesHandler);
            }
            if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
                QuitHandler quitHandler = (QuitEvent e, QuitResponse r) -> {
                    doQuit();
                    // The platform quit is cancelled every time after doQuit returns, so the
                    // process keeps running unless doQuit itself ends it, for example through
                    // exit.
                    r.cancelQuit();
                };
                desktop.setQuitHandler(quitHandler);
            }
            if (desktop.isSupported(Desktop.Action.APP_PRINT_FILE)) {
                PrintFilesHandler printFilesHandler = (PrintFilesEvent e) -> {
                    // Files in the event are passed to doPrintFile one at a time, in list order.
                    e.getFiles().forEach(f -> {
                        doPrintFile(f);
                    });
                };
                desktop.setPrintFileHandler(printFilesHandler);
            }
            if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
                OpenFilesHandler openFilesHandler = (OpenFilesEvent e) -> {
                    e.getFiles().forEach(f -> {
                        doOpenFile(f);
                    });
                };
                desktop.setOpenFileHandler(openFilesHandler);
            }
        }

    }

    /* (non-Javadoc)
     * @see com.dalteren.Application#supportsPreferences()
     */
    @Override
    public boolean supportsPreferences() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dalteren.Application#openPreferencesUI()
     */
    @Override
    public void openPreferencesUI() {
        CDebug.warn("CGenericApp", "GenericApp.openPreferencesUI()");
    }

    /* (non-Javadoc)
     * @see com.dalteren.Application#doAbout()
     */
    @Override
    public void doAbout() {
        CDebug.warn("CGenericApp", "GenericApp.doAbout()");
    }

    /* (non-Javadoc)
     * @see com.dalteren.Application#doOpenFile(java.io.File)
     */
    @Override
    public void doOpenFile(File aFile) {
        CDebug.warn("CGenericApp", "GenericApp.doOpenFile()");
    }

    /* (non-Javadoc)
     * @see com.dalteren.Application#doPrintFile(java.io.File)
     */
    @Override
    public void doPrintFile(File aFile) {
        CDebug.warn("CGenericApp", "GenericApp.doPrintFile()");
    }

    /* (non-Javadoc)
     * @see com.dalteren.Application#doQuit()
     */
    @Override
    public void doQuit() {
        CDebug.warn("CGenericApp", "GenericApp.doQuit()");
    }

    /* (non-Javadoc)
     * @see com.dalteren.Application#hasQuit()
     */
    @Override
    public boolean hasQuit() {
        CDebug.warn("CGenericApp", "GenericApp.hasQuit()");
        return false;
    }

    /**
     * Optional redirect for exit; while it is null, exit falls through to System.exit.
     */
    static private ExitHandler exitHandler = null;

    static final public void setExitHandler(ExitHandler handler) {
        exitHandler = handler;
    }

    static final public ExitHandler getExitHandler() {
        return exitHandler;
    }

    /**
     * BugWindow's Quit button calls this with 0, so a registered handler can take over that
     * shutdown instead of stopping the JVM directly.
     */
    static final public void exit(int syscode) {
        if (exitHandler != null) {
            exitHandler.exit(syscode);
        } else {
            System.exit(syscode);
        }
    }

}
