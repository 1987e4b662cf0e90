package com.dalteren.util;

import com.dalteren.CDebug;
import com.dalteren.CUtils;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.swing.ImageIcon;

/**
 * A Generic replacement for ResourceBundle, which handles PlatformID and
 * incorrect Locale names.
 */
public class CGenericResourceBundle
{
  /**
   * Suffix appended to the base name for platform-specific files, e.g. "Strings" becomes
   * "Strings_MAC". Other platforms get an empty suffix, which skips the platform lookup.
   */
  protected static final String PLATFORM =
      CUtils.isMac ? "_MAC" : (CUtils.isWindows ? "_WIN" : "");
  /**
   * Keys are weak and values are weak references. A strong value would hold its ResourceBundle
   * through mResources and keep the key from ever being collected.
   */
  protected static final Map<ResourceBundle, Reference<CGenericResourceBundle>> CACHE =
      new WeakHashMap<ResourceBundle, Reference<CGenericResourceBundle>>(6, 0.9f);

  /**
   * A class loader that may be used to override the default resources.
   *
   * Specifically, "i18n.jar" in the launching directory, if present, is 
   * used to find specific resources.
   */
  protected static final ClassLoader LOCAL_RESOURCE_LOADER;
  /**
   * LOCAL_RESOURCE_LOADER is final, so every path through this block must assign it exactly once.
   * The finally clause does that.
   */
  static
  {
    URL resources = null;
    ClassLoader resourceLoader = null;
    try {
      // Resolved against the process working directory, not the class path.
      File file = new File("i18n.jar");
      if (file.exists())
        if (file.isFile())
          if (file.canRead())
            resources = file.toURI().toURL();
          else
            CDebug.warn("Resources", "Can not read " + file + ".  IGNORING");
        else
          CDebug.warn("Resources", file + " is a directory.  IGNORING");

      if (resources != null) {
        final URL resourceURLs[] = {resources};
        // Creating a class loader is a privileged operation when a security manager is installed.
        resourceLoader = AccessController.doPrivileged(
            new PrivilegedAction<ClassLoader>() {
              public ClassLoader run() {
                return new URLClassLoader(resourceURLs);
              }
            });
      }

    } catch (Throwable t) {
      // Any failure falls back to the normal loaders chosen in getResources.
      resourceLoader = null;
    } finally {
      LOCAL_RESOURCE_LOADER = resourceLoader;

      if (LOCAL_RESOURCE_LOADER != null)
        CDebug.addProfileDetail("Using custom resource file: " + resources);
    }
    
    CDebug.addProfileDetail("Locale is " + PLATFORM + " " + Locale.getDefault()); 
  }

  /** The underlying Resources */
  protected ResourceBundle mResources;

  /** The base name string - for error messages and analysis */
  protected String baseName = "";

  /**
   * The parent CGenericResourceBundle.
   */
  protected CGenericResourceBundle parent;


  /**
   * Create a bundle wrapping the given resources.
   */
  protected CGenericResourceBundle(ResourceBundle resources) {
    mResources  =  resources;
  }

  /**
   * Get a resource bundle for the platform, default locale, the default
   * (ROOT) locale.
   *
   * @param basename the name of the properties file, excluding extension
   */
  public static CGenericResourceBundle getBundle(String basename) {
    return getBundle(basename, (Locale) null);
  }

  /**
   * Get a resource bundle for the platform, given locale, and the default
   * (ROOT) locale.
   *
   * @param basename the name of the properties file, excluding extension
   * @param locale   the desired locale
   */
  public static CGenericResourceBundle getBundle(String basename, Locale locale) {
    return getBundle(basename, locale, PLATFORM);
  }

  /**
   * Get a resource bundle for the given platform, locale, and the default
   * (ROOT) locale.
   *
   * @param basename the name of the properties file, excluding extension
   * @param locale   the desired locale
   * @param platID  the desired platform specifier
   */
  public static CGenericResourceBundle getBundle(String basename, Locale locale,
                                                 String platID) {
    return getBundle(basename, locale, platID, true, null);
  }

  /**
   * Get a resource bundle for the default platform, default locale,
   * and the default (ROOT) locale, finding resources with a given classloader.
   * @param basename the name of the properties file, excluding extension
   * @param loader The classloader to use to find the file
   * @return The bundle, if any
   */
  public static CGenericResourceBundle getBundle(String basename, ClassLoader loader) {
    return getBundle(basename, null, loader);
  }

  /**
   * Get a resource bundle for the default platform, the given locale,
   * and the default (ROOT) locale, finding resources with a given classloader.
   * @param basename the name of the properties file, excluding extension
   * @param locale The locale to use to find the resource, primarily for i18n
   * @param loader The classloader to use to find the file
   * @return The bundle, if any
   */
  public static CGenericResourceBundle getBundle(String basename, Locale locale, ClassLoader loader) {
    return getBundle(basename, locale, PLATFORM, loader);
  }

  /**
   * Get a resource bundle for the given platform, the given locale,
   * and the default (ROOT) locale, finding resources with a given classloader.
   * @param basename the name of the properties file, excluding extension
   * @param locale The locale to use to find the resource, primarily for i18n
   * @param platform The platform for the resource
   * @param loader The classloader to use to find the file
   * @return The bundle, if any
   */
  public static CGenericResourceBundle getBundle(String basename, Locale locale,
                                                 String platform, ClassLoader loader) {
    return getBundle(basename, locale, platform, true, loader);
  }

  /**
   * Determines the "pure" name from a passed file name, IE removes
   * the path information.
   * @param fullName The name of the properties file, plus maybe the path
   * @return The "pure" file name.
   */
  static String getEndPureName(String fullName) {
    // Strips everything up to the last separator, e.g. "dir/sub/Strings" gives "Strings". A
    // backslash is looked for only when no forward slash is present.
    int index = fullName.lastIndexOf('/');
    if (index < 0)
      index = fullName.lastIndexOf('\\');

    if (index >= 0)
      return fullName.substring(index + 1);
    else
      return fullName;
  }

  /**
   * Get a resource bundle for the given platform, the given locale,
   * and the default (ROOT) locale.
   *
   * @param basename the name of the properties file, excluding extension
   * @param locale   the desired locale
   * @param platID  the desired platform specifier
   * @param logMissingResource Whether or not to log missing resources.
   * @param loader The class loader from which to get the bundle, if any
   */
  protected static CGenericResourceBundle getBundle(String basename, Locale locale,
                                                    String platID,
                                                    boolean logMissingResource,
                                                    ClassLoader loader)
  {
    CGenericResourceBundle bundle = null;
    ResourceBundle rb = getResources(basename, locale, platID, logMissingResource, loader);
    // A null from getResources means nothing was found, and null is returned.
    if (rb != null)
    {
      // ResourceBundle.getBundle caches its bundles, so the same ResourceBundle maps back to the
      // same wrapper here.
      Reference<CGenericResourceBundle> ref = CACHE.get(rb);
      /* Check if we already have one of these. */
      if (ref != null)
        bundle = ref.get();

      if (bundle == null)
      {
        bundle = new CGenericResourceBundle(rb);
        bundle.baseName = getEndPureName(basename);
        // Cached before the parent lookup. When no platform file exists, rb is the platform-free
        // bundle and the recursive call returns this same wrapper. The check below then keeps a
        // bundle from becoming its own parent.
        CACHE.put(rb, new WeakReference<CGenericResourceBundle>(bundle));
        if (platID != null && platID.length() > 0)
        {
          // The empty platform ID stops the recursion after one level. Missing-file errors are not
          // logged for the parent.
          CGenericResourceBundle parent = getBundle(basename, locale, "", false, loader);
          if (parent != bundle)
            bundle.parent = parent;
        }
      }
    }
    return bundle;
  }

  /**
   * Get an enumeration of the Resource's keys,
   * *not including* those inherited from the platform-free resource parent.
   * @return an enumeration of the ResourceBundle's keys
   * @see #getAllKeys()
   */
  public Enumeration<String> getKeys() {
    return mResources.getKeys();
  }

  /**
   * Get an enumeration of the Resource's keys,
   * *including* those inherited from the platform-free resource parent.
   * @return an enumeration of the ResourceBundle's (and its delegates) keys
   * @see #getKeys()
   */
  public Enumeration<String> getAllKeys() {
    // Parent keys are only the parent's own keys; duplicates of this bundle's keys are dropped.
    return new KeyEnumeration(getKeys(), parent);
  }

  /**
   * Get a String resource with the specified name. No default.
   * @param name the key name for the resources
   * @return the resource, or null.
   * @see #getString(String, String)
   * @see #getString(String, String, boolean)
   */
  public String getString(String name) {
    return getString(name, null);
  }

  /**
   * Get a String resource with the specified name, defaulting if necessary.
   * @param name the key name for the resources
   * @param defaultValue the default value (or null) to use.
   * @return the resource, or the default.
   * @see #getString(String, String, boolean)
   * @see #getString(String)
   */
  public String getString(String name, String defaultValue) {
    return getString(name, defaultValue, true);
  }

  /**
   * Get a String resource with the specified name, defaulting if necessary.
   * @param name the key name for the resources
   * @param defaultValue the default value (or null) to use.
   * @param logWarning If the resource is not found, there is no default and
   *                   logWarning is true, an error will be logged.
   *                   If the resource is not found and logWarning is false,
   *                   nothing will be printed.
   * @return the resource, or the default.
   * @see #getString(String, String)
   * @see #getString(String)
   */
  public String getString(String name, String defaultValue, boolean logWarning) {
    // A key whose value is an empty string counts as found, so the default is not used.
    String value = getString_NoLogging(name);
    if (value == null) {
      if (defaultValue != null)
        value = defaultValue;
      else if (logWarning)
        CDebug.error("Resources", "Property '" + name + "' not found " +
                                  "(in '" + baseName + "')");
    }
    return value;
  }

  /**
   * Get a String resource with the specified name. No default,
   * and no error on not found.
   * This method is primarily used internally.
   * @param name the key name for the resources
   * @return the resource, or null.
   * @see #getString(String, String)
   * @see #getString(String)
   */
  public String getString_NoLogging(String name) {
    String value = null;

    try {
      // ResourceBundle throws MissingResourceException for an absent key, and only then is the
      // platform-free parent consulted.
      value = mResources.getString(name);
    } catch (MissingResourceException ex) {
      if (parent != null)
        value = parent.getString_NoLogging(name);
    }

    return value;
  }

  /**
   * Get a URL resource with the specified name. No default.
   * @param name the key name for the resource
   * @return the resource, or null.
   */
  public URL getURL(String name) {
    URL url = null;
    String value = getString(name);
    if (value != null) {
      // An empty value yields null without a lookup. The path is resolved with this class's own
      // loader, not the loader that found the bundle.
      if (value.length() > 0)
        url = getClass().getClassLoader().getResource(value);
    }
    return url;
  }

  /**
   * Get an ImageIcon resource with the specified name.
   * No default. The resource should be a URL resolvable by the ClassLoader.
   * @param name the key name for the resource
   * @return the resource, or null.
   */
  public ImageIcon getIcon(String name) {
    ImageIcon icon = null;
    URL iconURL = getURL(name);
    if (iconURL != null)
      icon = new ImageIcon(iconURL);
    return icon;
  }

  /**
   * Gets a resource that is a list of Strings.
   * The list is defined as a whitespace separated set of strings.
   * @param key The key name for the resource.
   * @return The String[] contained by that resource.
   */
  public String[] getStringList(String key) {
    // Missing keys are logged by getString; null is returned with no array.
    String resource = getString(key);
    String[] strings = null;
    if (resource != null)
      strings = tokenizeString(resource);

    return strings;
  }

  /**
   * Find the ResourceBundle, following the same rules as {@link ResourceBundle#getBundle}.
   * If nothing is found for the full locale, the locale's language alone is tried.
   *
   * @param filename The filename of the resources to find.
   * @param locale   The locale to find said resource.  If null, then
   *                 {@link Locale#getDefault} is used.
   */
  private static ResourceBundle getResources(String filename, Locale locale,
                                             String platID, boolean logMissingResource,
                                             ClassLoader loader)
  {
    ResourceBundle resources = null;
    // If no locale was specified, use the default.
    if (locale == null)
      locale = Locale.getDefault();
    
    // Loader precedence: the explicit argument, then i18n.jar, then the loader of ResourceBundle,
    // then the system loader.
    if (loader == null) {
      loader = LOCAL_RESOURCE_LOADER;
      if (loader == null) {
        loader = ResourceBundle.class.getClassLoader();
        if (loader == null) {
          loader = ClassLoader.getSystemClassLoader();
        }
      }
    }

    // If this check fails, no lookup is done and null is returned.
    if (CDebug.ASSERT("Resources", filename, "No file specified in CGenericResourceBundle<init>"))
    {
      //Try to get a file with this platform.
      // Don't error out, we'll test at the end.
      if (platID != null && platID.length() > 0) {
        try {
          // ResourceBundle appends the locale after the platform suffix, e.g. "Strings_MAC_fr_FR".
          resources = ResourceBundle.getBundle(filename + platID, locale, loader);
        }
        catch (MissingResourceException ignore) {}
      }
      
      if (resources == null) {
        try {
          //Try to get a file without a platform.
          resources = ResourceBundle.getBundle(filename, locale, loader);
        }
        catch (MissingResourceException ex)
        {
          // Do ugly locale fixups if we didn't find a resource.
          // Try again with only the language part of the locale.
            int underscore = locale.toString().indexOf('_');
            // For example "fr_FR" is retried as "fr". A locale string that begins with an
            // underscore has no language part and is not retried.
            if (underscore > 0) {
              try {
                String language = locale.toString().substring(0, underscore);
                Locale l = new Locale(language);
                resources = ResourceBundle.getBundle(filename, l, loader);
              }
              catch (MissingResourceException ResourceEx) { }
            }
          // Errors are logged only when the language-only retry also found nothing.
          if (logMissingResource) {
            if (resources == null) {
              StringBuilder buffer = new StringBuilder(ex.getMessage());
              CDebug.error("Resources",
                           buffer.append(" filename=").append(ex.getClassName()).append(".properties").toString());
              // The buffer is reused for the second message.
              buffer.setLength(0);
              CDebug.error("Resources", buffer.append("Resource Bundle \"").append(filename)
                .append('_').append(locale.toString())
                .append(".properties\" not found.").toString());
            }
          }
        }
      }
    }
    return resources;
  }

  /**
   * Takes a string and splits it into strings.
   * Any sequential set of spaces, tabs, and new lines are considered a single separator.
   * @param s    A string with whitespace separated words.
   * @return An array of the separate words in the string.
   */
  private static String[] tokenizeString(String s) {
    String[] list = null;
    if (CDebug.ASSERT("Resources", s, "Null string not allowed in CGenericResourceBundle.tokenizeString()")) {
      // Default delimiters are space, tab, newline, carriage return and form feed. An
      // all-whitespace string gives a zero-length array.
      StringTokenizer tokens = new StringTokenizer(s);
      int count = tokens.countTokens();
      list = new String[count];
      for (int j = 0; j < count; j++)
        list[j] = tokens.nextToken();
    }
    return list;
  }

  /**
   * An enumeration that combines the keys from a resource bundle with keys
   * from its parent/delegate resources.
   * Key values are only returned once as part of the enumeration.
   */
  protected static class KeyEnumeration implements Enumeration<String> {
    /**
     * Records every key already returned, so parent keys that duplicate them are skipped.
     */
    private final Set<String> seenValues = new TreeSet<String>();

    private final Enumeration<String> topEnumeration;

    private final CGenericResourceBundle parentBundle;

    private Enumeration<String> parentEnumeration;

    private String nextValue;

    KeyEnumeration(Enumeration<String> superEnum, CGenericResourceBundle parent) {
      topEnumeration = superEnum;
      parentBundle = parent;
      nextValue = null;
      // Prefetches the first non-null key so hasMoreElements can just test nextValue.
      while (nextValue == null && topEnumeration.hasMoreElements())
        nextValue = topEnumeration.nextElement();
    }

    public boolean hasMoreElements() {
      return nextValue != null;
    }

    public String nextElement() {
      String thisElement = nextValue;
      seenValues.add(thisElement);

      if (nextValue != null) {
        nextValue = null;

        while (nextValue == null && topEnumeration.hasMoreElements())
          nextValue = topEnumeration.nextElement();

        // The parent enumeration is opened only after the top one is exhausted. By then seenValues
        // holds every top-level key.
        if (nextValue == null
            && parentEnumeration == null && parentBundle != null)
          parentEnumeration = parentBundle.getKeys();

        if (parentEnumeration != null) {
          while (nextValue == null && parentEnumeration.hasMoreElements()) {
            nextValue = parentEnumeration.nextElement();
            // Skip parent keys already returned from the top bundle.
            if (nextValue != null && seenValues.contains(nextValue))
              nextValue = null;
          }
        }
      }

      return thisElement;
    }
  }
}
