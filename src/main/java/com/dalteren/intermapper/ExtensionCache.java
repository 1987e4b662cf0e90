/*
 * Loads extension classes for a server connection from jar files kept in a per-host, per-version
 * disk cache. For older servers it can instead use a flows jar bundled next to the application.
 * loadExtension finds the extension's info on the connection and decides whether an existing jar
 * can be used as it is. If not, it queues the caller in DOWNLOAD_LISTENERS and asks the connection
 * to export the jar; DownloadListener then loads the class, and fireExtensionLoaded notifies every
 * queued listener. ClassLoaders are cached per connection and jar URI in CLASS_LOADERS and are
 * dropped before a jar is downloaded again, while the static blocks fix EXT_PATH once at class
 * load.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.ext.Extension;
import com.dalteren.intermapper.ext.ExtensionInfo;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.io.Base64Util;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.logging.ProfileDetailLogger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.ToolTipManager;

/**
 * ExtensionCache implements a directory to store extensions that have already been downloaded from
 * a server.
 */
public class ExtensionCache {

  /** This is a cache of the download Listeners */

  private static final Map<IMConnection, Map<String, List<ExtensionLoadListener>>>
      DOWNLOAD_LISTENERS = new WeakHashMap<>(4);
  /**
   * One instance is shared by all connections. It is added to a connection the first time a
   * download is queued for it, so the listeners still waiting are released when that connection
   * drops.
   */
  private static final ConnectionListener DOWNLOAD_LISTENERS_CLEANER =
      new DownloadListenersCleaner();
  /**
   * Queued when loadExtension gets a null listener. It makes the queue non-empty, so later calls
   * see a download already running, and fireExtensionLoaded creates no extension for it.
   */
  private static final ExtensionLoadListener PRE_FETCH_LISTENER =
      new ExtensionLoadListener() {
        public void extensionLoaded(Extension ext, ExtensionLoadException error) {}
      };

  /**
   * Ends with a file separator when set. It is null when neither the media cache nor a temp
   * directory could be used.
   */
  private static final String EXT_PATH;
  /**
   * Maps an extension ID to the last non-empty jar name seen for it, so a later server answer with
   * no jar name can still find the cached file.
   */
  private static final Map<String, String> extIDToJarNameMap = new HashMap<String, String>();

  /** This is a cache of ClassLoaders by IMConnection and then by jarURI */

  private static final Map<IMConnection, Map<String, ClassLoader>> CLASS_LOADERS;

  static {
    // Registers the logger whose collected lines are printed under "Server Extensions:" in the
    // profile details.
    CDebug.addProfileDetailLogger(new ExtensionCacheLogger());
    // Two IDs map to flows.jar, so either one finds the same cached file name when the server
    // leaves the name out.
    extIDToJarNameMap.put("com.dalteren.intermapper.flows", "flows.jar");
    extIDToJarNameMap.put("com.elratia.intermapper.flows", "flows.jar");
    extIDToJarNameMap.put("com.dalteren.intermapper.switches", "switches.jar");
  }

  /**
   * All members are static; no instance is ever created.
   */
  private ExtensionCache() {}

  /**
   * Return the path where extensions are cached. This could be null after checking.
   */
  public static String getCachePath() {
    return EXT_PATH;
  }

  /**
   * Get the jar file name remembered for a given extension id.
   *
   * @param extID The id of the extension
   * @return jarName, or null if none is known
   */
  static String getJarNameFromCache(String extID) {
    if (extIDToJarNameMap.containsKey(extID)) {
      return extIDToJarNameMap.get(extID);
    }

    return null;
  }

  /**
   * Remember a jar file name for a given extension id. Empty or null names are ignored.
   *
   * @param extID The id of the extension
   * @param jarName The jar file name of the extension
   */
  static void saveJarNameToCache(String extID, String jarName) {
    // Null or empty names are skipped so they can't replace a known name. Otherwise the newest
    // name always ends up stored, whether the ID was new or had a different name before.
    if (jarName != null && !jarName.isEmpty()) {
      if (!extIDToJarNameMap.containsKey(extID)) {
        extIDToJarNameMap.put(extID, jarName);
      } else { // They are using different jar names.
        String oldValue = extIDToJarNameMap.get(extID);
        if (!oldValue.equals(jarName)) {
          extIDToJarNameMap.put(extID, jarName);
        }
      }
    }
  }

  /**
   * Returns the directory holding the jar or folder the class came from. The code source location
   * is used when present. Otherwise the class resource path is cut between its first ':' and the
   * '!': file:/a/b/x.jar!/pkg/C.class gives /a/b/x.jar, and the result is /a/b.
   */
  private static String getJarContainingFolder(Class aclass) throws Exception {
    File jarFile = null;
    CodeSource codeSource = aclass.getProtectionDomain().getCodeSource();
    if (codeSource.getLocation() != null) {
      jarFile = new File(codeSource.getLocation().toURI());
    } else {
      String path = aclass.getResource(aclass.getSimpleName() + ".class").getPath();
      // A path with no '!' throws here, and getEmbeddedFlowsJarFile catches and logs that.
      String jarFilePath = path.substring(path.indexOf(":") + 1, path.indexOf("!"));
      jarFilePath = URLDecoder.decode(jarFilePath, "UTF-8"); // do this for file names with non-US
      // chars
      jarFile = new File(jarFilePath);
    }
    return jarFile.getParentFile().getAbsolutePath();
  }

  private static final String FLOWS_JDK11_NAME = "flows-jdk11.jar";

  /**
   * This methods gets the absolute path to the embedded flows-jdk11.jar file
   *
   * @param aclass class file from which path to the jar will be calculated and returned.
   */
  public static final String getEmbeddedFlowsJarFile(Class aclass) {
    // Returns "" on any failure, so callers test isEmpty rather than null.
    File jar = null;
    final String jarName = FLOWS_JDK11_NAME;

    try {

      String folder = getJarContainingFolder(aclass);

      if ((folder != null) && !folder.isEmpty()) {
        // On a Mac the jar is looked for in the bundle's Resources folder. A folder of
        // /Apps/X.app/Contents/Java gives /Apps/X.app/Contents/Resources/flows-jdk11.jar.
        if (CUtils.isMac) {
          // Determine what part of the path with the "/Contents/" to use
          final String contents = "/Contents/";
          int index = folder.indexOf(contents);
          if (index >= 0) {
            String resources =
                folder.substring(0, index + contents.length()).concat("Resources");

            jar = new File(resources, jarName);
          } else {
            CDebug.warn(
                "Unexpected Mac OS X application shape getting path for embedded flows (\"" + jarName + "\")");
          }
        } else {
          // Elsewhere the jar is expected beside the jar the class came from.
          jar = new File(folder, jarName);
        }
      }
    } catch (Exception e) {
      CDebug.warn("Exception getting path for embedded flows (\"" + jarName + "\"): " + e);
    }

    return (jar != null) ? jar.toString() : "";
  }

  /**
   * Load an extension for the given IMConnection with the given extension id and class name. If
   * the given ExtensionLoadListener is not null then call its extensionLoaded method with any
   * exceptions that occurred; if no exceptions occured, then the second parameter to the
   * extensionLoaded method will be null.<br>
   * Note: If the jar file for the extension needs to be downloaded then the extensionLoaded method
   * will be called only after the download is complete.
   *
   * @param connection IMConnection object the extension is for.
   * @param extID Extension ID: com.dalteren.intermapper.flows
   * @param extClass Extension Class Name: com.dalteren.intermapper.flows.FlowsExtension
   * @param listener Notified when the extension has been loaded.
   */
  public static void loadExtension(
      IMConnection connection, String extID, String extClass, ExtensionLoadListener listener) {

    // True means the listener hears the outcome before this method returns. False means a download
    // was queued and DownloadListener reports later.
    boolean returnNow = true;
    Extension ext = null;
    ExtensionLoadException error = null;
    ExtensionInfo info = null;

    // Search list of known extensions.
    @SuppressWarnings("unchecked")
    List<ExtensionInfo> extensions = connection.getExtensions();
    // Leaves info on the first entry whose ID matches ignoring case, or null if none does. An
    // empty list leaves info null because the loop body never runs.
    for (Iterator itr = extensions.iterator(); itr.hasNext(); ) {
      info = (ExtensionInfo) itr.next();
      if (info != null) {
        if (extID.equalsIgnoreCase(info.getID())) {
          break;
        }
      }
      // Tested after the match check, so a match on the final entry still breaks with info kept.
      if (!itr.hasNext()) {
        info = null;
      }
    }

    // For servers older than 6.4, a flows extension is loaded from the embedded flows jar.
    String requiredVersion = "6.4";
    String embeddedJar = "";
    if (extID.endsWith(".flows") && connection.isServerVersionOlderThan(requiredVersion)) {
      // Use our embedded flows jar.
      embeddedJar = getEmbeddedFlowsJarFile(connection.getClass());
      if (!embeddedJar.isEmpty()) {
        boolean fetchASAP;
        // When the server lists no such extension, the required version string is used, so the
        // embedded jar can load with no server info at all.
        String version = ((info != null) ? info.getVersion() : requiredVersion);
        fetchASAP = false;
        // Replaces the server's info, so the jar name becomes the embedded jar's full path.
        info = new ExtensionInfo(extID, embeddedJar, version, fetchASAP);
      }
    }

    if (info != null) {
      // Looking for a pre-downloaded extension file.
      File jarFile = null;
      String jarName = info.getJarName();

      // Remember the jar name for this extension id.
      if (jarName != null && !jarName.isEmpty()) {
        // A usable name from the server updates the remembered one for later calls.
        saveJarNameToCache(info.getID(), jarName);

      } else {
        // If the server returned a bad jar name, let's see if we already know it...
        jarName = getJarNameFromCache(info.getID());
      }

      String version = info.getVersion();
      File serverCache = null;
      File versionCache = null;
      // Cached jars live at EXT_PATH/host/version-folder/jarName. The embedded jar is used where
      // it is and gets no cache folders, which leaves serverCache and versionCache null.
      if (embeddedJar.isEmpty()) {
        serverCache = new File(getCachePath(), connection.getHost());
        versionCache = getVersionCache(serverCache, version);
        if (jarName != null) {
          File candidate = new File(versionCache, jarName);
          // The name is resolved against the version folder and kept only if it lands strictly
          // inside it. A name like ../x.jar is dropped, jarFile stays null and an error is
          // reported below.
          if (isWithinDirectory(versionCache, candidate)) {
            jarFile = candidate;
          } else {
            CDebug.warn("ExtensionCache", "Ignoring extension JAR name outside the cache: " + jarName);
          }
        }
      } else {
        jarFile = new File(embeddedJar); // jar will be local
      }

      if (jarFile != null) {
        if (jarFile.exists()) {
          // Lets the equals test below run; a null server version then matches only an empty
          // Implementation-Version.
          if (version == null) {
            version = "";
          }
          // Verify jar version
          try {
            JarFile extensionJar = new JarFile(jarFile);
            Manifest manifest = extensionJar.getManifest();
            // A jar without a manifest keeps returnNow at its initial true and is loaded as it is.
            if (manifest != null) {

              // The embedded jar is loaded directly only when its Created-By value shows Java
              // 11.0.2 or later. A missing or empty value sends it down the download path instead.
              if (!embeddedJar.isEmpty()) { // Check the Java version the embedded jar was built with
                String javaVersion = null;
                Attributes attr = manifest.getMainAttributes();
                if (attr != null) {
                  javaVersion = attr.getValue("Created-By");
                  CDebug.warn(
                      "On Windows, loaded "
                          + FLOWS_JDK11_NAME
                          + ", version: "
                          + javaVersion);
                }

                if ((null != javaVersion) && !javaVersion.isEmpty()) {

                  final String VERSION_SEPS_NODOT = "-_+";
                  final String VERSION_SEPS = "." + VERSION_SEPS_NODOT;
                  final int MIN_JAVA_MAJOR = 11;
                  final int MIN_JAVA_MINOR = 0;
                  final int MIN_JAVA_UPDATE = 2;

                  // Drops a trailing parenthesised part, so "11.0.2+9 (vendor)" becomes
                  // "11.0.2+9".
                  int index = javaVersion.indexOf('(');
                  if (index > 0) {
                    javaVersion = javaVersion.substring(0, index).trim();
                  }
                  // Split off the part after the first '-', '_' or '+' and keep only its
                  // leading number as the update.
                  index = 0;
                  while ((index < (javaVersion.length()))
                      && (VERSION_SEPS_NODOT.indexOf(javaVersion.charAt(index)) < 0)) {
                    index++;
                  }
                  if ((index + 1) < javaVersion.length()) {
                    String endStr = javaVersion.substring(index + 1).trim();
                    javaVersion = javaVersion.substring(0, index);
                    index = 0;
                    while ((index < endStr.length())
                        && (VERSION_SEPS.indexOf(endStr.charAt(index)) < 0)) {
                      index++;
                    }
                    if ((index > 0) && (index < endStr.length())) {
                      endStr = endStr.substring(0, index);
                    }
                    javaVersion = javaVersion + "." + endStr;
                  }

                  returnNow = CUtils.isJavaVersionNewEnough(
                      javaVersion, MIN_JAVA_MAJOR, MIN_JAVA_MINOR, MIN_JAVA_UPDATE);
                } else {
                  returnNow = false;
                }
              } else {
                // we have a cache jar.  is this the correct version?
                String jarVersion = null;
                Attributes attr = manifest.getMainAttributes();
                if (attr != null) {
                  jarVersion = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                }
                // A cached jar is reused only if its Implementation-Version equals the server's
                // version string exactly. Any other value, or none, makes it download again.
                returnNow = (jarVersion != null && version.equals(jarVersion));
              }
            }
          } catch (IOException ioerr) {
            // A jar whose manifest can't be read is treated like a missing one and downloaded
            // again.
            returnNow = false;
            CDebug.warn("ExtensionCache", "Could not read Manifest of " + jarFile, ioerr);
          }
        } else {
          // A cached jar that isn't on disk yet is downloaded.
          returnNow = false;
        }
      }

      // Reached when the server gave no usable jar name and none was remembered, or when the name
      // pointed outside the cache. The caller is told at once instead of a download being queued.
      if (jarFile == null) {
        String reason = GUIResources.getText("errors", "No JAR file specified for extension.");
        String status = GUIResources.getText("errors", "No file specified for extension.");
        error = new ExtensionLoadException(status, info.getID(), new IOException(reason));

        returnNow = true;

      } else if (returnNow) {
        try {
          // Loads from the existing file through the ClassLoader cached for that jar's URI.
          ext = loadExtension(connection, extClass, jarFile, version);
        } catch (ExtensionLoadException loadError) {
          error = loadError;
        }

      } else {

        boolean alreadyDownloading = false;
        // See if we already requested this file
        synchronized (DOWNLOAD_LISTENERS) {
          Map<String, List<ExtensionLoadListener>> listenerMap =
              DOWNLOAD_LISTENERS.get(connection);
          if (listenerMap == null) {
            listenerMap = new HashMap<>(4);
            // Removing first keeps the shared cleaner from being registered twice on the same
            // connection.
            connection.removeConnectionListener(DOWNLOAD_LISTENERS_CLEANER);
            connection.addConnectionListener(DOWNLOAD_LISTENERS_CLEANER);
            DOWNLOAD_LISTENERS.put(connection, listenerMap);
          }
          List<ExtensionLoadListener> listeners =
              listenerMap.get(info.getID());
          alreadyDownloading = (listeners != null) && (listeners.size() > 0);
          if (listeners == null) {
            listeners = new LinkedList<>();
            listenerMap.put(info.getID(), listeners);
          }
          if (listener != null) {
            listeners.add(listener);
          } else {
            listeners.add(PRE_FETCH_LISTENER);
          }
        }

        if (!alreadyDownloading) {
          // Delete any old files that are cached for this extension.
          if (serverCache != null) {
            // Old copies are only marked for deletion at exit, not removed now.
            deleteOldFiles(serverCache, jarName);
          }

          // Removes the loader stored under the same URI string that loadExtensionClass uses as
          // its key. The next load after the download then builds a fresh ClassLoader for the new
          // file.
          Map<String, ClassLoader> serverLoaders = CLASS_LOADERS.get(connection);
          if (serverLoaders != null) {
            log("UN-loading " + extClass + " (" + info.getVersion() + ") " + jarFile);
            ClassLoader cloader = serverLoaders.remove(jarFile.toURI().toString());

            if (cloader != null) {
              // close is looked up reflectively and called only when CUtils.is1_7 is set; any
              // failure is just logged.
              if (cloader instanceof URLClassLoader && CUtils.is1_7) {
                try {
                  cloader.getClass().getMethod("close", (Class[]) null).invoke(cloader, (Object[]) null);
                } catch (Throwable t) {
                  log("Could not close ClassLoader for " + jarFile.toURI() + "\n\t" + t);
                }
              }
            } else {
              log("No ClassLoader found for " + jarFile.toURI());
            }
          }

          // Download the new jar and save as jarFile in the cache
          if (versionCache != null && (versionCache.canWrite() || versionCache.mkdirs())) {
            File destFile;
            try {
              String destName = jarName;
              // File.createTempFile rejects prefixes shorter than three characters, so a missing
              // or short name uses "ext.jar".
              if ((destName == null) || (destName.length() < 3)) {
                destName = "ext.jar";
              }
              destFile = File.createTempFile(destName, null);
            } catch (IOException ioerr) {
              // If no temp file can be made, the download is written straight to the final cache
              // path.
              destFile = jarFile;
            }
            // The export writes to destFile. DownloadListener then renames it to jarFile, loads
            // the class and notifies the whole queue.
            connection.exportExtension(
                jarName,
                new DownloadListener(info, extClass, jarFile, connection),
                jarName,
                destFile,
                null);
            returnNow = false;

          } else if (embeddedJar.isEmpty()) { // no embedded jar
            String status =
                GUIResources.getText("errors", "Could not create cache directory.");
            Exception e = new IOException(GUIResources.getText("errors", "Could not create directory."));
            error = new ExtensionLoadException(status, jarFile.toString(), e);
            returnNow = true;
          }
        }
      }
    }

    // With a null listener a direct load still happens, but nobody is notified and only errors are
    // logged.
    if (returnNow && (listener != null)) {
      fireExtensionLoaded(ext, error, info, listener);

    } else if (error != null) {
      logLoad(ext, error, info);
      CDebug.warn("ExtensionCache", "Could not load extension " + extID, error);
    }
  }

  /**
   * Called after downloading the jar (if necessary) to create the extension and call the
   * extensionLoaded method of all registered ExtensionLoadListeners.
   */
  private static void fireExtensionLoaded(
      Class<?> extClass,
      ExtensionLoadException error,
      ExtensionInfo info,
      IMConnection connection) {
    List<ExtensionLoadListener> listeners;

    // Takes this ID's whole queue under the lock and notifies outside it, so a caller arriving
    // after the removal starts a new download.
    synchronized (DOWNLOAD_LISTENERS) {
      Map<String, List<ExtensionLoadListener>> listenerMap =
          DOWNLOAD_LISTENERS.get(connection);
      if (listenerMap != null) {
        listeners = listenerMap.remove(info.getID());
      } else {
        listeners = null;
      }
    }

    if (listeners != null) {
      for (ExtensionLoadListener l : listeners) {
        Extension ext = null;
        ExtensionLoadException exception = error;

        try {
          // Each real listener gets its own new instance from extClass; the placeholder gets null.
          if ((exception == null) && (l != PRE_FETCH_LISTENER)) {
            ext = instantiateExtension(extClass, info.getVersion());
          }
        } catch (ExtensionLoadException loadError) {
          exception = loadError;
        } finally {
          if (exception == null) {
            exception = error;
          }
          logLoad(ext, exception, info);
          // Called in finally, so every queued listener is notified. A failure to instantiate for
          // one listener is passed to that listener while the rest are still tried.
          l.extensionLoaded(ext, exception);
        }
      }
    }
  }

  /**
   * Called after downloading the jar (if necessary) to create the extension and call the
   * extensionLoaded method of the ExtensionLoadListener.
   */
  private static void fireExtensionLoaded(
      Extension ext, ExtensionLoadException error, ExtensionInfo info, ExtensionLoadListener listener) {
    logLoad(ext, error, info);
    listener.extensionLoaded(ext, error);
  }

  /**
   * Writes one to three lines depending on which of ext, error and info are present. Repeated
   * lines are dropped by ExtensionCacheLogger.
   */
  private static void logLoad(Extension ext, ExtensionLoadException error, ExtensionInfo info) {
    if (ext != null) {
      if (info != null) {
        log("Loaded extension: " + ext.getClass() + " (" + info.getVersion() + ")");
      }
      if (error != null) {
        log("Extension-loading error for " + ext.getClass() + " : " + error);
      }
      if ((info == null) && (error == null)) {
        log("Loaded unknown extension: " + ext.getClass());
      }
    } else {
      if (info != null) {
        log(
            "Could not load extension: "
                + info.getID()
                + " ("
                + info.getVersion()
                + ") "
                + info.getJarName());
      }
      if (error != null) {
        log("Error loading extension: " + error);
      }
      if ((info == null) && (error == null)) {
        log("Could not load unknown extension.");
      }
    }
  }

  private static void log(String msg) {
    ExtensionCacheLogger.log(msg);
  }

  /**
   * Synchronized on the class, so concurrent loads for the same connection and URI share one
   * loader. Returns null for a malformed URI, which loadExtensionClass turns into an
   * ExtensionLoadException.
   */
  private static synchronized ClassLoader getClassLoader(IMConnection conn, String jarURIStr) {
    Map<String, ClassLoader> serverLoaders = CLASS_LOADERS.get(conn);
    if (serverLoaders == null) {
      serverLoaders = new HashMap<>(4);
      CLASS_LOADERS.put(conn, serverLoaders);
    }

    ClassLoader loader = serverLoaders.get(jarURIStr);
    if (loader == null) {
      try {
        final URL jarURL = new URL(jarURIStr);
        final URL[] urls = new URL[] {jarURL};
        // Runs inside doPrivileged, so the permission check uses this class's own permissions
        // rather than those of its callers.
        loader =
            AccessController.doPrivileged(
                new PrivilegedAction<ClassLoader>() {
                  public ClassLoader run() {
                    return new URLClassLoader(urls);
                  }
                });
        // Nothing here removes loaders; loadExtension drops the entry before a download.
        serverLoaders.put(jarURIStr, loader);
      } catch (MalformedURLException badURL) {
        CDebug.warn(
            "ExtensionCache",
            "Could not get ClassLoader cache for " + conn + "\n\t" + jarURIStr,
            badURL);
      }
    }
    return loader;
  }

  private static Extension loadExtension(
      IMConnection conn, String extensionClass, File jarFile, String version)
      throws ExtensionLoadException {
    Extension ext = null;
    Class<?> extClass = loadExtensionClass(conn, extensionClass, jarFile, version);
    if (extClass != null) {
      ext = instantiateExtension(extClass, version);
    }
    return ext;
  }

  private static Class<?> loadExtensionClass(
      IMConnection conn, String extensionClass, File jarFile, String version)
      throws ExtensionLoadException {
    try {
      // Keyed by the jar's URI string, the same key loadExtension removes before a download.
      ClassLoader classLoader = getClassLoader(conn, jarFile.toURI().toString());
      if (classLoader == null) {
        String status = GUIResources.getText("errors", "Cannot load extensions from local cache.");
        String cause = GUIResources.getText("errors", "Cannot create ClassLoader.");
        throw new ExtensionLoadException(
            status,
            cause,
            new NullPointerException("getClassLoader() returned null."));
      }

      log("loading " + extensionClass + " (" + version + ") \n\t" + jarFile + "\n\tfile size: " + jarFile.length());
      return getExtensionClass(classLoader, extensionClass, version);

    } catch (SecurityException secerr) {
      String status = GUIResources.getText("errors", "Cannot load extensions from local JAR files.");
      throw new ExtensionLoadException(
          status, secerr.getLocalizedMessage(), secerr);
    }
  }

  private static Class<?> getExtensionClass(
      ClassLoader classLoader, String className, String version)
      throws ExtensionLoadException {
    String status;
    Class<?> extClass = null;

    try {
      // A linkage error and a missing class are both wrapped with the status "Could not load
      // <class>.". For a missing class the loader's URLs are also logged.
      extClass = classLoader.loadClass(className);

    } catch (LinkageError linkerror) {
      status = GUIResources.getText("errors", "Could not load {0}.");
      status = MessageFormat.format(status, className);
      throw new ExtensionLoadException(
          status, linkerror.getLocalizedMessage(), linkerror);

    } catch (ClassNotFoundException notfound) {
      status = GUIResources.getText("errors", "Could not load {0}.");
      status = MessageFormat.format(status, className);

      String reason = GUIResources.getText("errors", "{0} not found in JAR.");
      reason = MessageFormat.format(reason, notfound.getMessage());
      if (classLoader instanceof URLClassLoader) {
        CDebug.warn(
            "ExtensionCache",
            className
                + " not found in "
                + Arrays.toString(((URLClassLoader) classLoader).getURLs()));
      }

      throw new ExtensionLoadException(status, reason, notfound);
    }

    if (extClass != null) {
      CDebug.info("ExtensionCache", "Loaded class " + extClass.getName() + " v." + version);
    }

    return extClass;
  }

  /**
   * Creates the extension with its no-arg constructor. Every failure becomes an
   * ExtensionLoadException with the status "Could not load <class>." and a reason naming the
   * cause.
   */
  private static Extension instantiateExtension(Class<?> extClass, String version)
      throws ExtensionLoadException {
    Extension ext = null;
    String status;
    String reason = null;
    Throwable error = null;
    // The tooltip delays are saved here and restored in the finally block, so no change made while
    // the extension is constructed stays in effect.
    int tooltipInitialDelay = ToolTipManager.sharedInstance().getInitialDelay();
    int tooltipDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();

    try {
      ext = (Extension) extClass.newInstance();

    } catch (IllegalAccessException noConstructor) {
      // No cause is attached in this case; error stays null.
      reason = GUIResources.getText("errors", "{0} does not have an accessible default (no-arg) constructor.");
      reason = MessageFormat.format(reason, extClass.getName());

    } catch (InstantiationException cannotInstantiate) {
      reason = GUIResources.getText("errors", "{0} cannot be instantiated.");
      reason = MessageFormat.format(reason, extClass.getName());
      error = cannotInstantiate;

    } catch (LinkageError initError) {
      reason = GUIResources.getText("errors", "{0} cannot be initialized due to an exception: {1}");
      // The reason uses the LinkageError's cause, such as the exception an
      // ExceptionInInitializerError wraps.
      reason = MessageFormat.format(reason, extClass.getName(), initError.getCause());
      error = initError;

    } catch (SecurityException securityError) {
      reason = GUIResources.getText("errors", "There is no permission to create a new instance of {0}.");
      reason = MessageFormat.format(reason, extClass.getName());
      error = securityError;

    } catch (Exception otherEx) {
      reason = GUIResources.getText("errors", "General exception while creating a new instance of {0}.");
      reason = MessageFormat.format(reason, extClass.getName());
      error = otherEx;

    } finally {

      ToolTipManager.sharedInstance().setInitialDelay(tooltipInitialDelay);
      ToolTipManager.sharedInstance().setDismissDelay(tooltipDismissDelay);

      // Thrown from finally, after the delays are restored, whenever any catch set a reason.
      if (reason != null) {
        status = GUIResources.getText("errors", "Could not load {0}.");
        status = MessageFormat.format(status, extClass.getName());
        throw new ExtensionLoadException(status, reason, error);
      }
    }

    if (ext != null) {
      CDebug.debug("ExtensionCache", "Loaded " + extClass.getName() + " v." + version);
    }

    return ext;
  }

  /**
   * Canonical paths resolve ".." and symbolic links before the comparison. The directory itself
   * doesn't count as inside, and an IOException counts as outside.
   */
  private static boolean isWithinDirectory(File dir, File file) {
    try {
      java.nio.file.Path base = dir.getCanonicalFile().toPath();
      java.nio.file.Path path = file.getCanonicalFile().toPath();
      return path.startsWith(base) && !path.equals(base);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * This method does not create the directory.
   */
  private static File getVersionCache(File serverCache, String version) {

    File cache;
    if (version != null) {
      // The folder name comes from the version through Base64Util.processFileName. A null version
      // puts the jar straight into the server folder.
      cache = new File(serverCache, Base64Util.processFileName(version));
    } else {
      cache = serverCache;
    }

    return cache;
  }

  /**
   * Look for old copies of the given jarName and extensions in the given serverCache folder.
   */
  private static void deleteOldFiles(File serverCache, final String jarName) {

    // list returns null when serverCache is missing or isn't a directory, and then nothing is
    // done.
    String[] cachedFileNames = serverCache.list();
    if (cachedFileNames != null) {

      for (String name : cachedFileNames) {

        File child = new File(serverCache, name);

        if (child.isDirectory()) {
          File grandchild = new File(child, jarName);
          if (grandchild.exists()) {
            // deleteOnExit deletes in the reverse order of registration. The jar, registered
            // second, goes before its version folder, which can only be removed if it is empty by
            // then.
            child.deleteOnExit();
            grandchild.deleteOnExit();
          }
        } else if (jarName.equals(child.getName())) {
          // A jar directly in the server cache has no version folder.
          child.deleteOnExit();
        }
      }
    }
  }

  public interface ExtensionLoadListener {

    /**
     * Called when an extension finishes loading
     * 
     * @param ext Loaded Extension
     * @param error ExtensionLoadException contains information about the error or null
     */
    void extensionLoaded(Extension ext, ExtensionLoadException error);
  }

  /**
   * The message holds the status text. getReason gives the separate detail text, which may be
   * null.
   */
  public static class ExtensionLoadException extends Exception {

    private final String reason;

    private ExtensionLoadException(String status, String reason, Throwable t) {
      super(status, t);
      this.reason = reason;
    }

    /**
     * The reason for the exception.
     */
    public String getReason() {
      return this.reason;
    }
  }

  /**
   * Passed to exportExtension. It holds the final cache path and the info needed to load the class
   * and notify the queue once the server answers.
   */
  private static class DownloadListener implements KaliEventResponder {

    private final ExtensionInfo extInfo;
    private final String extClassName;
    private final File extFile;
    private final IMConnection connection;

    DownloadListener(
        ExtensionInfo info, String className, File destFile, IMConnection conn) {
      this.extInfo = info;
      this.extClassName = className;
      this.extFile = destFile;
      this.connection = conn;
    }

    public void handleKaliResponse(KaliResponse evt) {

      int response = evt.getResponseCode();
      Class<?> extClass = null;
      ExtensionLoadException error = null;

      if (response == KaliResponse.OK) {
        // On success the value is taken as the downloaded File.
        File jarFile = (File) evt.getValue();
        if (!extFile.equals(jarFile)) {
          CDebug.info("Extension", "Moving " + jarFile + " to " + extFile);
          // If the rename fails, the class is loaded from the file where the download landed.
          if (jarFile.renameTo(extFile)) {
            jarFile = extFile;
          }
        }
        try {
          // Only the class is loaded here; fireExtensionLoaded makes one instance per listener.
          extClass = loadExtensionClass(connection, extClassName, jarFile, extInfo.getVersion());
        } catch (ExtensionLoadException loadError) {
          error = loadError;
        }

      } else {
        // For any other response code, the value's text becomes the reason, or null if there is no
        // value.
        Object value = evt.getValue();
        String reason;
        if (value == null) reason = null;
        else reason = value.toString();
        String status = GUIResources.getText("errors", "Can not download {0}.");
        error = new ExtensionLoadException(MessageFormat.format(status, extInfo.getJarName()), reason, null);
      }

      fireExtensionLoaded(extClass, error, extInfo, connection);
    }
  }

  /**
   * Collects the distinct lines logged while loading and prints them in the profile details.
   */
  private static class ExtensionCacheLogger implements ProfileDetailLogger {

    static final List<String> LOG_LINES =
        new LinkedList<>();

    public int getOrder() {
      return 910;
    }

    @SuppressWarnings("unchecked")
    public void logProfileDetails(PrintWriter out) {
      out.println("Server Extensions:");
      synchronized (LOG_LINES) {
        for (Iterator itr = LOG_LINES.iterator(); itr.hasNext(); ) {
          String msg = (String) itr.next();
          if (msg != null) {
            out.println(msg);
          }
        }
      }
    }

    /**
     * Null and repeated messages are ignored. The list keeps first-seen order and is never
     * trimmed.
     */
    public static void log(String msg) {
      if (msg != null) {
        synchronized (LOG_LINES) {
          if (!LOG_LINES.contains(msg)) {
            LOG_LINES.add(msg);
          }
        }
      }
    }
  }

  private static class DownloadListenersCleaner implements ConnectionListener {

    public void connectionChanged(ConnectionChangeEvent event) {
      IMConnection connection = event.getConnection();
      if (connection != null) {
        // On disconnect the connection's whole queue is removed, and every waiting listener, the
        // placeholder included, is called with both arguments null.
        if (connection.isConnected() == false) {
          Map<String, List<ExtensionLoadListener>> listenerMap;
          synchronized (DOWNLOAD_LISTENERS) {
            listenerMap = DOWNLOAD_LISTENERS.remove(connection);
          }
          if (listenerMap != null) {
            for (List<ExtensionLoadListener> listeners : listenerMap.values()) {
              if (listeners != null && listeners.size() > 0) {
                for (ExtensionLoadListener l : listeners) {
                  l.extensionLoaded(null, null);
                }
              }
            }
          }
        }
      }
    }
  }

  static {
    // Static blocks run in text order, so this runs before the EXT_PATH block. Keys are weak, so a
    // connection's loaders are dropped once the connection is no longer reachable.
    CLASS_LOADERS =
        new WeakHashMap<>(4);
  }

  static {
    // Prefers an "ext" folder under the media cache path. If it is missing and can't be made, the
    // temp directory is tried next.
    String pathPrefix = MediaManager.getCachePath();
    String extPath = pathPrefix != null ? pathPrefix + "ext" + File.separatorChar : null;

    if (extPath != null) {
      File dir = new File(extPath);
      if (!dir.exists()) {
        boolean made = false;
        try {
          made = dir.mkdirs();
        } catch (SecurityException e) {
          CDebug.handleError("ExtensionCache", e);
        } finally {
          if (!made) {
            CDebug.warn("ExtensionCache", "Unable to create the directory : " + extPath);
            extPath = null;
          }
        }
      }
    }

    if (extPath == null) {
      // The fallback is imra/ext under java.io.tmpdir, so /tmp gives /tmp/imra/ext/.
      extPath = System.getProperty("java.io.tmpdir", null);

      File tempFile;
      if (extPath == null) {
        try {
          // Without a tmpdir property, a new temp file's path is reused as the folder name.
          tempFile = File.createTempFile("imra", null, null);
          // The temp file is removed so its path can be created as the extensions directory.
          if (!tempFile.delete()) {
            tempFile.deleteOnExit();
            tempFile = null;
            CDebug.error("ExtensionCache", "Unable to save extensions to temp directory: " + tempFile);
          }

        } catch (Throwable t) {
          tempFile = null;
          CDebug.error("ExtensionCache", "Unable to save extensions to temp directory.", t);
        }
      } else {
        tempFile = new File(extPath, "imra/ext");
      }

      try {
        // mkdirs returns false for a folder that already exists, so isDirectory accepts that case.
        // The folder must also be writable.
        if (tempFile == null
            || (!tempFile.mkdirs() && !tempFile.isDirectory())
            || !tempFile.canWrite()) {
          extPath = null;
          CDebug.error("ExtensionCache", "Unable to save extensions to : " + tempFile);
        } else {
          extPath = tempFile.getAbsolutePath();
        }

      } catch (Throwable t) {
        extPath = null;
        CDebug.error("ExtensionCache", "Unable to save extensions to disk.", t);
      }
    }

    // Adds a trailing separator so callers can append names: /tmp/imra/ext becomes /tmp/imra/ext/.
    if (extPath != null
        && extPath.length() > 0
        && extPath.charAt(extPath.length() - 1) != File.separatorChar) {
      extPath = extPath + File.separatorChar;
    }
    EXT_PATH = extPath;
    CDebug.addProfileDetail("extension cache is " + EXT_PATH);
  }
}
