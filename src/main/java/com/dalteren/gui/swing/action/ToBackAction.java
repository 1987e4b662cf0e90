/*
 * Sends a window behind the others, and keeps a per-window registry so getAction can return the
 * action already built for a window.
 */
package com.dalteren.gui.swing.action;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Action;

public class ToBackAction extends WindowAction {
   /**
    * Weak keys and weakly held actions mean the registry keeps neither a window nor its action
    * alive. A newer action for the same window replaces the older entry.
    */
   private static final Map<Window, Reference<ToBackAction>> instances = new WeakHashMap<>(40);

   public ToBackAction(Window win) {
      super("window-to-back", win);
      instances.put(win, new WeakReference<>(this));
   }

   public void actionPerformed(ActionEvent evt) {
      Window win = this.getWindow();
      if (win == null) {
         throw new IllegalStateException("ToBackAction performed, but the WeakReference is cleared!!!");
      } else {
         win.toBack();
      }
   }

   public static Action getAction(Window win) {
      Action action = null;
      Reference<ToBackAction> ref = instances.get(win);
      if (ref != null) {
         action = ref.get();
         if (action == null) {
            // The action was collected, so the stale entry is dropped and null is returned.
            instances.remove(win);
         }
      }

      return action;
   }
}
