package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 * Sends WINDOW_CLOSING instead of disposing, so the window's own close handling and listeners
 * decide what happens.
 */
public class CloseWindowAction extends AbstractAction
{
  public static final String COMMAND = "close-window";
  Reference<Window> window;

  /**
   * A null window means the window that is active when the action fires. A given window is held
   * only weakly.
   */
  public CloseWindowAction (Window win)
  {
    super (COMMAND);
    if (win != null)
    {
      window = new WeakReference<> (win);
    }
    else
    {
      window = null;
    }
  }

  public void actionPerformed (ActionEvent evt)
  {
    // Find the Window:  see if we've managed to grab the proper window.  If not,
    // we're in trouble.
    Window win;
    if (window != null)
    {
      win = window.get ();
      if (win == null)
      {
        // A cleared reference throws rather than closing some other window.
        throw (new IllegalStateException
          ("CloseWindowAction performed, but the WeakReference is cleared!!!"));
      }
    }
    else
    {
      win = KeyboardFocusManager.getCurrentKeyboardFocusManager ().
        getActiveWindow ();
    }

    if (win != null)
    {
      // This is kind of special, since this action will be fired by JMenuItems
      // linked to accelerators.  If the window isn't the active window than
      // this menuItem was clicked with the cursor, and we need to use the
      // active window so that the user's perception is accurate.
      if (CUtils.isMac && !win.isActive ())
      {
        Window activeWin = KeyboardFocusManager.getCurrentKeyboardFocusManager ().
          getActiveWindow ();
        // Switches only to an active window that descends from win, such as a dialog it owns.
        if (activeWin != null && SwingUtilities.isDescendingFrom (activeWin, win))
        {
          win = activeWin;
        }
      }

      // it's closing time!
      win.dispatchEvent (new WindowEvent (win, WindowEvent.WINDOW_CLOSING));
    }
    else
    {
      // gotta give some feedback somehow
      CDebug.provideErrorFeedback (null);
    }
  }
}
