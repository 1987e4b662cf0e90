package com.dalteren.intermapper.graph.graph2d;

import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocFrame;

import java.awt.Container;
import java.awt.Frame;

/**
 * <P>
 * Used internally by {@link GraphAnimator} (through reflection) to get the
 * {@link Graph2D} of the frontmost {@link CIMDocFrame}.
 * </P>
 * 
 * @see GraphAnimator
 */
class FrontGraphGetterProxy
{
   private FrontGraphGetterProxy()
   {
      // Static method here. Can't be instantiated.
   }

   public static Graph2D getFrontmostGraph()
   {
      Graph2D currentGraph = null;
    Container w = WindowManager.getActiveWindow(null);

      // Climb from the active window to its enclosing Frame.
      while (w != null && (w instanceof Frame) == false)
      {
        w = w.getParent();
      }

    // Exact class match: a subclass of CIMDocFrame, any other frame, or no active window yields
    // null.
    if (w != null && w.getClass() == CIMDocFrame.class)
     {
         CIMDocFrame cimDocFrame = (CIMDocFrame) w;
         currentGraph = cimDocFrame.getMap();
      }

      return currentGraph;
   }
}
