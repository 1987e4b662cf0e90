/*
 * Closes an option dialog with a preset answer: performing sets the given value on the JOptionPane
 * and then hides the JDialog, so code reading the pane's value sees that answer.
 */
package com.dalteren.gui.swing.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class OptionPaneAction extends AbstractAction {
   
   private final JOptionPane pane;
   private final JDialog dialog;
   private final Object value;
   
   public OptionPaneAction(JOptionPane pane, JDialog dialog, Object value) {
      this.pane = pane;
      this.dialog = dialog;
      this.value = value;
   }
   
   @Override
   public void actionPerformed(ActionEvent evt) {
      pane.setValue(value);
      dialog.setVisible(false);
   }

}
