package com.dalteren.util;

import com.dalteren.CDebug;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** 
 * A CGenericResourceBundle that chains several bundles with different
 * platform codes and defaults.
 */
public class ChainedGenericResourceBundle extends CGenericResourceBundle
{
  /** The first priority resources */
  private final CGenericResourceBundle resources;

  /** The second priority (default) resources are kept in the inherited parent. */
  public ChainedGenericResourceBundle(CGenericResourceBundle rsrcs, CGenericResourceBundle defaultResources) {
    // mResources stays null here, so every inherited path that reads it directly must stay
    // overridden, as getKeys and getString_NoLogging are.
    super(null);
    resources = rsrcs;
    parent = defaultResources;
  }

  @Override
  public Enumeration<String> getKeys() {
    return resources.getKeys();
  }

  @Override
  public Enumeration<String> getAllKeys() {
    // Keys present in both bundles are returned twice. Callers in this class always pass a
    // non-null defaults bundle as parent.
    return new ChainedEnumeration(resources.getAllKeys(), parent.getAllKeys());
  }

  @Override
  public String getString_NoLogging(String name) {
    // Logging is disabled, so a key missing from the primary bundle is not reported before the
    // defaults are tried.
    String value = resources.getString(name, null, false);
    if (value == null && parent != null)
      value = parent.getString(name, null, false);
    return value;
  }

  public static CGenericResourceBundle getChainedBundle(String name, String defaultName) {
    return getChainedBundle(name, defaultName, null);
  }

  /**
   * Create a "chained" resource from two individual resources.
   * If neither resource is found, an error is logged.
   * If one of the values is null, or no file of that name is found,
   * the single resource is used.
   *
   * @param resourceName The primary resource
   * @param defaultsName The default resource
   * @param loader The classloader to supply the resource file.
   * @return The resources, or null if neither was found
   */
  public static CGenericResourceBundle getChainedBundle(String resourceName,
                                                        String defaultsName,
                                                        ClassLoader loader) {
    // The primary is looked up without missing-file logging. An error is logged only when neither
    // bundle exists.
    CGenericResourceBundle bundle =
                getChainedBundle(resourceName == null ? null
                                                      : getBundle(resourceName, null, PLATFORM, false, loader),
                                 defaultsName,
                                 loader);
    if (bundle == null) {
      StringBuilder buffer = new StringBuilder(100);
      CDebug.error("Resources", buffer.append("Resource Bundle \"").append(resourceName)
          .append(".properties\" and defaults \"").append(defaultsName)
          .append(".properties\" not found.").toString());
    }
    return bundle;
  }

  public static CGenericResourceBundle getChainedBundle(CGenericResourceBundle resources,
                                                        String defaultsName) {
    return getChainedBundle(resources, defaultsName, null);
  }

  /**
   * Create a "chained" resource from a pre-existing resource and a default resource.
   * If the defaults name is null, or no file of that name is found,
   * then the resource is returned.
   *
   * @param resource The primary resource
   * @param defaultsName The default resource
   * @param loader The classloader to supply the resource file.
   * @return The resources, as described above.
   */
  public static CGenericResourceBundle getChainedBundle(CGenericResourceBundle resource,
                                                        String defaultsName,
                                                        ClassLoader loader)
  {
    // A null defaults name skips the lookup, and the resource is returned alone.
    CGenericResourceBundle defaults =
                defaultsName == null ? null
                                     : getBundle(defaultsName, null, PLATFORM, false, loader);
    // Wrapping happens only when both exist. Otherwise whichever is non-null is returned, or null.
    if (resource == null)
      return defaults;
    else if (defaults == null)
      return resource;
    else
      return new ChainedGenericResourceBundle(resource, defaults);
  }

  /**
   * A chained version of the normal KeyEnumeration.
   * It returns all elements of the first enumeration, then those of the second.
   */
  private static class ChainedEnumeration implements Enumeration<String> {
    private final Enumeration<String> firstEnum;

    private final Enumeration<String> secondEnum;

    ChainedEnumeration(Enumeration<String> first, Enumeration<String> second) {
      firstEnum = first;
      secondEnum = second;
    }

    public String nextElement() {
      // Exhausts the first enumeration before touching the second; nulls for either are treated as
      // empty.
      if (firstEnum != null && firstEnum.hasMoreElements())
        return firstEnum.nextElement();
      else if (secondEnum != null && secondEnum.hasMoreElements())
        return secondEnum.nextElement();
      else
        throw new NoSuchElementException();
    }

    public boolean hasMoreElements() {
      return (firstEnum != null && firstEnum.hasMoreElements()) ||
             (secondEnum != null && secondEnum.hasMoreElements());
    }
  }
}
