/*
 * An IOException for a failed login whose localized message comes from looking up the plain
 * message text as a key in the errors text resources.
 */
package com.dalteren.intermapper.net;

import com.dalteren.gui.GUIResources;

import java.io.IOException;

public class InvalidLoginException extends IOException {
  public InvalidLoginException(String message) {
    super(message);
  }

  @Override
  public String getLocalizedMessage() {
    return GUIResources.getText("errors", getMessage());
  }
}
