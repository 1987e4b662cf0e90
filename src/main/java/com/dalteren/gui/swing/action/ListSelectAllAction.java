/*
 * Selects every row of a given JList when performed, by setting one selection interval from index
 * zero to the model's last index.
 */
package com.dalteren.gui.swing.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JList;

public class ListSelectAllAction extends AbstractAction {

   private final JList list;

   public ListSelectAllAction(JList list) {
      super("select-all");
      this.list = list;
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      list.setSelectionInterval(0, list.getModel().getSize() - 1);
   }

}
