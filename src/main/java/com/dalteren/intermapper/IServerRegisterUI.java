/*
 * UI whose controls toggle, that can cancel and show a registered name.
 */
package com.dalteren.intermapper;

import java.awt.Component;

public interface IServerRegisterUI {

  void setEnabledControls(boolean enabled);

  Component getUIComponent();

  void cancel();

  void setRegisteredName(String registeredName);

}
