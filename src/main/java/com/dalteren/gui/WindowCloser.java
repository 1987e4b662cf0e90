package com.dalteren.gui;

import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * This class serves as a mechanism for closing a window.  If the window
 * passed to the <code>closeWindow</code> method is in the event dispatch
 * thread, it will be closed.  Otherwise, the runnable will be scheduled to
 * run in thread safe manner by being added to event queue and run as soon
 * as possible by being added to the event dispatch thread.
 *
 */
public final class WindowCloser implements Runnable
{
   /**
    * The window to be closed.
    */
   private final Window window;
   /**
    * The parent of the window being closed; should be this object's parent
    * or <i>null</i> if there is no parent window.
    */
   private final Window relativeParent;
   /**
    * A flag for whether or not to send the relative parent to the top
    * when the window is closed.
    */
   private final boolean bSetParentToTop;


   /**
    * Creates a new <code>WindowCloser</code> for the specified win.
    * @param win the window to be closed
    */
   private WindowCloser ( final Window win, final Window parent,
                          final boolean bSetParentToTop )
   {
      window = win;
      relativeParent = parent;
      this.bSetParentToTop = bSetParentToTop;
   }
   /**
    * Closes this object's window and, if requested, moves the parent
    * window to the front.
    */
   public final void run ()
   {
      // The window is hidden before it is disposed, so it disappears before its native resources
      // are released.
      window.setVisible( false );
      window.dispose();

      // now move the main frame to the top
      if ( relativeParent != null  &&
           bSetParentToTop )
      {
         // The parent is raised only after the closed window is gone, so nothing left over from it
         // covers the parent.
         relativeParent.toFront();
      }
   }
   /**
    * Closes the specfied window.  The window is disposed immediately if
    * the current thread <b>is</b> the event dispatch thread; otherwise,
    * it schedules the window to be disposed as a task on the event
    * dispatch thread.  Finally, if the <code>bSetParentToTop</code> flag
    * is set <i>true</i>, then the parent window, if any, is sent to the
    * top of the desktop so that it isn't obscured by other windows
    * appearing after this window is disposed.
    * @param win the window to be closed
    * @param parent the parent window or main window to the root of the
    * window hierachy if no parent exists
    * @param bSetParentToTop a flag for whether or not to send the specified
    * relative parent to the top after closing the window
    * @see #closeWindow(Window)
    */
   public static void closeWindow ( final Window win,
                                    final Window parent,
                                    final boolean bSetParentToTop )
   {
      // A new runnable captures the arguments for each call. On the event dispatch thread the
      // window is closed before this method returns; from any other thread this method returns
      // first and the close happens later.
      final Runnable closer = new WindowCloser( win, parent, bSetParentToTop );
      // if the current thread is in the event dispatch thread, then close
      // the window in the current thread; otherwise, schedule a closing
      // request to be added to the Swing thread event queue
      if ( SwingUtilities.isEventDispatchThread() )
         closer.run();
      else
         SwingUtilities.invokeLater( closer );
   }
   /**
    * Closes the specfied window.  The window is disposed immediately if
    * the current thread <b>is</b> the event dispatch thread; otherwise,
    * it schedules the window to be disposed as a task on the event
    * dispatch thread.
    * @param win the window to be closed
    * @see #closeWindow(Window,Window,boolean)
    */
   public static void closeWindow ( final Window win )
   {
      // With no parent, nothing is raised after closing.
      closeWindow( win, null, false );
   }
}
