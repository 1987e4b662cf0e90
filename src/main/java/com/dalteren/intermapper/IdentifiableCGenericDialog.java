/*
 * Abstract dialog base whose twelve constructors pass a Frame, Dialog or Window owner, with an
 * optional title and modal flag, unchanged to CGenericDialog. Its only addition is a requirement
 * that every subclass supply an identifying object through getID.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.swing.CGenericDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

public abstract class IdentifiableCGenericDialog extends CGenericDialog {

  public IdentifiableCGenericDialog(Frame owner) {
    super(owner);
  }

  public IdentifiableCGenericDialog(Frame owner, String title) {
    super(owner, title);
  }

  public IdentifiableCGenericDialog(Frame owner, boolean modal) {
    super(owner, modal);
  }

  public IdentifiableCGenericDialog(Frame owner, String title, boolean modal) {
    super(owner, title, modal);
  }

  public IdentifiableCGenericDialog(Dialog owner) {
    super(owner);
  }

  public IdentifiableCGenericDialog(Dialog owner, String title) {
    super(owner, title);
  }

  public IdentifiableCGenericDialog(Dialog owner, boolean modal) {
    super(owner, modal);
  }

  public IdentifiableCGenericDialog(Dialog owner, String title, boolean modal) {
    super(owner, title, modal);
  }

  public IdentifiableCGenericDialog(Window owner) {
    super(owner);
  }

  public IdentifiableCGenericDialog(Window owner, String title) {
    super(owner, title);
  }

  public IdentifiableCGenericDialog(Window owner, boolean modal) {
    super(owner, modal);
  }

  public IdentifiableCGenericDialog(Window owner, String title, boolean modal) {
    super(owner, title, modal);
  }

  /**
   * Subclasses return the object that identifies this dialog; nothing here constrains its type,
   * uniqueness or nullness.
   */
  public abstract Object getID();

}
