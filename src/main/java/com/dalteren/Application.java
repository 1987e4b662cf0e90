package com.dalteren;

import java.io.File;

/**
 * An interface defining the handlers for the OS native application menu events.
 */
public interface Application {
    /**
     * Process intent to quit through OS native GUI menu
     */
    void doQuit();

    /**
     * Process intent to print file through OS native GUI menu
     */
	void doPrintFile(File file);

	 /**
     * Process intent to open file through OS native GUI menu
     */
	void doOpenFile(File file);

	 /**
     * Process intent to show about dialog through OS native GUI menu
     */
	void doAbout();
	
	 /**
     * Process intent to show app preferences
     */
	void openPreferencesUI();
    
    /**
     * Returns true after doQuit has been called
     * @return true if the application has quit
     */
    boolean hasQuit();
    
    /**
     * Indicates if the app has a preferences panel to be shown by openPreferencesUI
     * @return true if preferences are supported
     */
    boolean supportsPreferences();
}
