/*
 * Iconifies the frame given at construction when performed, using the name that getActionName
 * reports.
 */
package com.dalteren.gui.swing.action;

import java.awt.Frame;
import java.awt.event.ActionEvent;

public class MinimizeAction extends WindowAction {
   
   private static final String ACTION_NAME = "minimize-frame";
   
   public static String getActionName() {
      return ACTION_NAME;
   }
   
   public MinimizeAction(Frame f) {
      super(ACTION_NAME, f);
   }
   
   @Override
   public void actionPerformed(ActionEvent evt) {
      // The cast holds because the constructor only accepts a Frame; a null result is raised as a
      // state error rather than ignored.
      Frame f = (Frame)getWindow();
      if (f == null) {
         throw new IllegalStateException("MinimizeAction performed, but the WeakReference is cleared!!!");
      }
      
      f.setState(Frame.ICONIFIED);
   }

}
