/*
 * Supplies a Swing action that is enabled by default and whose performing has no effect.
 */
package com.dalteren.gui.swing.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * A generic action that does nothing.
 */
public class NoopAction extends AbstractAction {
   public static final String ACTION_NAME = "noop";

   /**
    * Shared instance returned by getInstance; the public constructor still allows separate
    * instances.
    */
   private static final NoopAction INSTANCE = new NoopAction();

   public static NoopAction getInstance() {
      return INSTANCE;
   }

   public NoopAction() {
      super(ACTION_NAME);
   }

   @Override
   public void actionPerformed(ActionEvent e) {}
}
