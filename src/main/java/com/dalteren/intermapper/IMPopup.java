/*
 * A popup that listens for popup info and holds a target object.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.swing.Popup;

public interface IMPopup extends Popup, PopupInfoListener {

  Object getTarget();

  void setTarget(Object obj);

}
