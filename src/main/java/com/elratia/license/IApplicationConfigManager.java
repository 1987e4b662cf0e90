/*
 * Declares a configuration manager, with NAME evaluating to "COMMON.IApplicationConfigManager",
 * that reads and writes settings by string key as strings, string arrays, and AWT Dimension and
 * Point values.
 */
package com.elratia.license;

import java.awt.Dimension;
import java.awt.Point;

public interface IApplicationConfigManager extends IAbstractManager {

  public static final String SHORT_NAME = "IApplicationConfigManager";
  public static final String NAME = "COMMON."+SHORT_NAME;

  public String getProperty(String key);
  public String[] getPropertyArray(String key);
  public void setProperty(String key, String value);
  public void setPropertyArray(String key, String[] values);

  public Dimension getDimension(String key);
  public void setDimension(String key, Dimension value);

  public Point getPoint(String key);
  public void setPoint(String key, Point value);

}
