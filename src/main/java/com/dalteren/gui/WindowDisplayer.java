package com.dalteren.gui;

import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * This class serves as a mechanism for displaying a window.  If the
 * window passed to the <code>showWindow</code> method is in the event
 * dispatch thread, it will be displayed.  Otherwise, the runnable
 * will be scheduled to run in thread safe manner by being added to
 * event queue and run as soon as possible by being added to the event
 * dispatch thread.
 *
 */
public final class WindowDisplayer implements Runnable
{
   /**
    * The window to be shown.
    */
   private final Window window;
   /**
    * The parent of the window being shown; if the parent is set to be
    * "Always on Top", then the parent is removed from having that
    * attribute so that it does not cover the window being displayed.
    */
   private final Window relativeParent;


   /**
    * Creates a new <code>WindowDisplayer</code> for the specified win.
    * @param win the window to be shown
    */
   private WindowDisplayer ( final Window win, final Window relativeParent )
   {
      window = win;
      this.relativeParent = relativeParent;
   }
   /**
    * Shows the window only after ensuring that the parent window is no
    * longer always on top, then moves the window to the front.
    */
   public final void run ()
   {
      // clear the always on top status of the parent, if permitted
      if ( relativeParent != null  &&
           relativeParent.isAlwaysOnTop() )
      {
         // The parent's always-on-top flag is cleared before the window is shown, so the parent
         // cannot stay above it. If permission is denied, the SecurityException is ignored: the
         // window is still shown, and the parent keeps its flag.
         try
         {
            relativeParent.setAlwaysOnTop( false );
         }
         catch ( final SecurityException se )
         {
            // ignore since we may not have the correct permission
         }
      }

      // make the specified window visible
      window.setVisible( true );

      // ensure that this window is moved to the top
      window.toFront();
   }

   /**
    * Shows the specfied window.  If the current thread is in the
    * event dispatch thread, then the window is shown immediately;
    * otherwise, it schedules the window to be shown as a task on the
    * event dispatch thread.
    * @param win the window that is ready to be shown
    * @param relativeParent the parent window or main window to the
    * root of the window hierachy if no parent exists
    */
   public static void showWindow ( final Window win,
                                   final Window relativeParent )
   {
      // On the event dispatch thread the window is visible before this method returns; from any
      // other thread it is shown later.
      final Runnable displayer = new WindowDisplayer( win, relativeParent );
      // if the current thread is in the event dispatch thread, then show
      // the window in the current thread; otherwise, schedule a showing
      // request to be added to the Swing thread event queue
      if ( SwingUtilities.isEventDispatchThread() )
         displayer.run();
      else
         SwingUtilities.invokeLater( displayer );
   }

   /**
    * Shows the specfied window.  If the current thread is in the
    * event dispatch thread, then the window is shown immediately;
    * otherwise, it schedules the window to be shown as a task on the
    * event dispatch thread.
    * @param win the window that is ready to be shown
    */
   public static void showWindow ( final Window win )
   {
      // Without a parent, no always-on-top flag is touched.
      showWindow( win, null );
   }
}
