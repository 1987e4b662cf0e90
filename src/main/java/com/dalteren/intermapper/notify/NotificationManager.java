/*
 * Schedules notifications on a shared timer and settles the sound setting on first use.
 * addNotification first checks the sound preference: when none exists, sound is switched off at
 * once and a dialog is queued on the event thread, whose answer sets the sound state.
 */
package com.dalteren.intermapper.notify;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.action.ToggleSoundAction;
import com.dalteren.util.CGenericResourceBundle;
import com.dalteren.util.ChainedGenericResourceBundle;
import com.dalteren.util.GenericTimer;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.text.MessageFormat;

import javax.swing.SwingUtilities;

public class NotificationManager
{
    public void addNotification(Notification notify)
    {
        checkSound();
        
        // A zero delay runs the task right away on the caller's thread; a one-shot task stops
        // there, while a repeating one is still handed to the timer.
        if (notify.delay == 0)
        {
            notify.run();
            if (notify.repeat <= 0) {
                return;
            }
            // Drops the timer's first firing, since the immediate run above has already taken its
            // place.
            notify.skipNextExecution();
        }
        GenericTimer.schedule(notify);
    }
    
    private void checkSound()
    {
        if (!MediaManager.soundPrefExists())
        {
            // make sure intermapper app knows sound is off w/o talking to user
            ToggleSoundAction.setSound(false);
            
            // let the user decide whether to turn it back on later
            EventQueue.invokeLater(new UserSoundToggler());
        }
    }
    
    private static class UserSoundToggler implements Runnable
    {
        public void run()
        {
            ToggleSoundAction.setSound(userWantsSoundOn(null));
        }
    }

    public static boolean userWantsSoundOn(Component parent)
    {
        final int OPTION_ON = 0;
        final String CANCEL;
        final String TURN_ON;
        final Object[] OPTIONS = new Object[]{TURN_ON = 
            GUIResources.getText("button", "Turn sounds on"), 
            CANCEL = GUIResources.getText("button", "Cancel")};

        String message = GUIResources.getText("errors", "Turn sounds off from the Sounds panel of the {0} window, available from the {1} menu.");
        String windowTitle = GUIResources.getText("title", "Preferences");

		CGenericResourceBundle res = ChainedGenericResourceBundle.getChainedBundle("com/dalteren/resource/menu", "com/dalteren/resource/menu_default");
		String menuTitle = res.getString("menu/imdoc_edit.title", "Edit");
		// {0} becomes the Preferences window title and {1} the Edit menu title looked up in the
		// menu bundle.
		message = MessageFormat.format(message, windowTitle, menuTitle);

        Window parentWindow = parent != null 
                ? SwingUtilities.windowForComponent(parent) : null;
        int response = OptionDialogFactory.getOptionNow(parentWindow, 
                GUIResources.getText("errors", "Would you like to turn the "
                + "sound on?"),
                message, 
                GUIResources.getText("title", "Enable Sound"), 
                2, 
                2, OPTIONS, CANCEL, 
                CGenericDialog.DOCUMENT_MODAL, true);

        // Only the first option, Turn sounds on, yields true; Cancel or any other response gives
        // false.
        return (response == OPTION_ON);
    }
}
