/*
 * Windows hooks whose constructor and event-handler registration both do nothing.
 */
package com.dalteren.win;

import com.dalteren.Application;

public class OSUtils // for windows
{

  public OSUtils() { }

  // Stubs
  public static void registerOSEventHandlers(Application app)
  { }
}
