/*
 * Swing action that, on each trigger, builds a new graphics settings dialog for the frame supplied
 * at construction.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.intermapper.GraphicsSettingsDialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public
class EditGraphicsSettingsAction extends AbstractAction {
  private final Frame parentFrame;

  public EditGraphicsSettingsAction(Frame parentFrame) {
    // The key is stored as the action's NAME value.
    super("edit-graphics-settings");
    this.parentFrame = parentFrame;
  }

  public void actionPerformed(ActionEvent event) {
    // The dialog is not stored, so each trigger creates a fresh one.
    new GraphicsSettingsDialog(parentFrame);
  } 
}
