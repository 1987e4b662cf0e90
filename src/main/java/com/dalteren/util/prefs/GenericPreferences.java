package com.dalteren.util.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.io.Base64Util;
import com.dalteren.util.AsciiStringBuffer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.NodeChangeEvent;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;
import java.util.zip.DeflaterOutputStream;

/**
 * This is a tree of preference nodes that keeps every value as a String in a per-node map. Only
 * the root writes to disk, and it writes the whole tree to the single file from getFile().
 */
public class GenericPreferences extends Preferences {

   private static final String userPrefsPath;
   private static final String userPrefsFile;

   private final GenericPreferences parent;
   private final String name;
   private final Object lock;
   /**
    * Maps child name to child node. It is created on the first child and guarded by lock.
    */
   private Map children;
   /**
    * Maps key to String value. It is created on the first put and dropped by clear().
    */
   private Map cache;
   /**
    * Once set, this node rejects reads, writes and listener changes with IllegalStateException.
    */
   private boolean removed;
   private boolean userPreferences;
   private List prefListeners;
   private List nodeListeners;

   /**
    * A zero-length template for toArray, also returned when there are no children. Being empty, it
    * can't be altered by callers.
    */
   private static final String[] EMPTY_CHILDREN = {};

   /**
    * Static block to generate the path for all user preferences.
    */
   static {
      String prefsPath = null;
      String prefsFile = null;

      try {
         AsciiStringBuffer buffer = new AsciiStringBuffer(128);

         // The java.util.prefs.userRoot property, when set, replaces user.home as the base
         // directory. A separator is always appended after the base.
         buffer.append(System.getProperty("java.util.prefs.userRoot", System.getProperty("user.home"))).append(File.separatorChar);

         if (CUtils.isMac) {
            String osUtilsClass;

            if (CUtils.is1_4) {
               osUtilsClass = "com.dalteren.mac.OSUtils";
            } else {
               osUtilsClass = "com.dalteren.mac.OSUtils_3_x";
            }

            try {
               // The helper class is loaded by name, so neither Mac class is needed on other
               // platforms. It must offer a static no-argument getPreferencesFolder returning a
               // File.
               File file = (File) Class.forName(osUtilsClass).getMethod("getPreferencesFolder", null).invoke(null, null);

               buffer.reset();
               buffer.append(file.getAbsolutePath());
            } catch (Throwable e) {
               // We couldn't get the Preferences folder, so assume default which is <home>:Library:Preferences
               buffer.append("Library").append(File.separatorChar).append("Preferences");
            }

            buffer.append(File.separatorChar).append("InterMapper Remote");
         } else if (CUtils.isWindows) {
            buffer.append("IMRemote");
         } else {
            buffer.append(".imremote");
         }

         // For example, with a base of /home/u on a non-Mac, non-Windows system, prefsPath is
         // "/home/u/.imremote/" and prefsFile is "/home/u/.imremote/Preferences".
         buffer.append(File.separatorChar);
         prefsPath = buffer.toString();
         buffer.append("Preferences");
         prefsFile = buffer.toString();
         buffer.reset();

         File path = null;
         path = new File(prefsPath);

         if (!path.exists()) {
            if (!path.mkdirs()) {
               // Log an error; without the directory the preferences can't be saved.
               CDebug.error("Preferences", "Unable to create the directory : " + prefsPath);
               // Both paths become null, which makes getFile() return null and flush() a no-op, so
               // preferences live only in memory.
               prefsPath = prefsFile = null;
            }
         }
      } catch (SecurityException e) {
         // No access to the file system.
         prefsPath = prefsFile = null;
      } finally {
         // Assigning in finally gives each static final field exactly one value on every path
         // through the block. A null value means saving is disabled.
         userPrefsPath = prefsPath;
         userPrefsFile = prefsFile;
      }
   }

   /**
    * The constructor to create a <tt>GenericPreferences</tt> object.
    *
    * @param name the name of this node.
    * @param parent the parent node of this node, or <code>null</code> if this is the root.
    * @param userPreferences <tt>boolean</tt> value containing <code>true</code> if this node will contain user preferences; otherwise <code>false</code> if it contains system preferences.
    */
   protected GenericPreferences (String name, GenericPreferences parent, boolean userPreferences) {
      // Only the root may have the empty name. Every other name must be non-empty and free of '/',
      // so path() always builds an unambiguous absolute path.
      if (parent == null) {
         if (!name.equals("")) {
            throw new IllegalArgumentException("Root name \"" + name + "\" must be \"\"");
         }
      } else {
         if (name.indexOf('/') != -1) {
            throw new IllegalArgumentException("Name \"" + name + "\" contains '/'");
         }

         if (name.equals("")) {
            throw new IllegalArgumentException("Illegal name: empty string");
         }
      }

      this.name = name;
      // A private object is the monitor that guards this node's cache, children and removed flag.
      this.lock = new Object();
      this.parent = parent;
      this.userPreferences = userPreferences;
   }

   protected GenericPreferences (boolean userPreferences) {
      this("", null, userPreferences);
   }

   protected GenericPreferences (String name, GenericPreferences parent) {
      this(name, parent, true);
   }

   /**
    * Associates the specified value with the specified key in this preference node.
    *
    * The key can be at most 80 characters long and the value at most 8192 characters.
    *
    * @param key key with which the specified value is to be associated.
    * @param value value to be associated with the specified key.
    *
    * @throws IllegalArgumentException if the key or value is too long.
    */
   public void put (String key, String value) {
      // A null value is ignored: nothing is stored and no event fires. putByteArray relies on this
      // when encoding fails.
      if (value == null) {
         return;
      }

      // The value length is checked before the key. A null key fails here with a
      // NullPointerException from key.length().
      if (value.length() > 8192) {
         throw new IllegalArgumentException("Value too long: " + value);
      }

      if (key.length() > 80) {
         throw new IllegalArgumentException("Key too long: " + key);
      }

      synchronized (lock) {
         if (removed) {
            throw new IllegalStateException("Node has been removed.");
         }

         if (cache == null) {
            cache = new HashMap(20);
         }

         cache.put(key, value);
      }
      // Listeners are notified after the lock is released.
      firePreferenceChanged(key, value);
   }

   /**
    * Returns the value associated with the specified key in this preference node. Returns the specified default if there is no value associated with the key, or the backing store is inaccessible.
    *
    * Some implementations will store default values in their backing stores, to be returned in the absence of explicitly defined defaults.
    *
    * @param key key whose associated value is to be returned.
    * @param defaultValue the value to be returned in the event that this preference node has no value associated with key or the associated value cannot be interpreted as a <tt>String</tt>, or the backing store is inaccessible.
    *
    * @return the value associated with key , or defaultValue if no value is availabe
    *
    * @throws NullPointerException if key is null ( A null default is permitted.)
    * @throws IllegalStateException if this node (or an ancestor) has been removed.
    */
   public String get (String key, String defaultValue) {
      if (key == null) {
         throw new NullPointerException("Null key in get.");
      }

      String result = defaultValue;

      if (cache != null) {
         synchronized (lock) {
            if (removed) {
               throw new IllegalStateException("Node has been removed.");
            }

            Object value = cache.get(key);

            if (value != null) {
               result = value.toString();
            }
         }
      }

      return(result);
   }

   /**
    * Removes the value associated with the specified key in this preference node, if any.
    *
    * This implementation checks to see if this node has been removed.
    *
    * @param key key whose associated value is to be removed.
    *
    * @throws IllegalStateException if this node (or an ancestor) has been removed.
    */
   public void remove (String key) {
      synchronized (lock) {
         if (removed) {
            throw new IllegalStateException("Node has been removed.");
         }

         if (cache != null) {
            cache.remove(key);
         }
      }
      firePreferenceChanged(key, null);
   }

   /**
    * Removes all the preferences from this preference node.
    *
    * @throws BackingStoreException if this operation cannot be completed due to failure in writing to the backing store.
    */
   public void clear() throws BackingStoreException {
      String keys[];
      synchronized (lock) {
         if (removed) {
            throw new IllegalStateException("Node has been removed.");
         }

         // Keys are captured under the lock before the map is dropped. This lets each removed key
         // get its own change event, with a null value, after the lock is released.
         keys = keys();
         if (cache != null) {
            cache.clear();
            // A null cache makes the getters skip the lookup and return their defaults.
            cache = null;
         }
      }

      for (int i = 0; i < keys.length; i++) {
         firePreferenceChanged(keys[i], null);
      }
   }

   /**
    * Associates the specified int value with the specified key in this preference node.
    *
    * Converts the int value to a string and associates the string value with the key.
    *
    * @param key key with which the specified value is to be associated.
    * @param value <tt>int</tt> value to be associated with the specified key.
    *
    * @throws IllegalArgumentException if the key is too long.
    */
   public void putInt (String key, int value) {
      put(key, Integer.toString(value));
   }

   /**
    * Returns the Int value associated with the specified key in this preference node. Returns the specified default if there is no value associated with the key, or the backing store is inaccessible.
    *
    * Some implementations will store default values in their backing stores, to be returned in the absence of explicitly defined defaults.
    *
    * @param key key whose associated value is to be returned.
    * @param defaultValue the value to be returned in the event that this preference node has no value associated with key or the associated value cannot be interpreted as a <tt>int</tt>, or the backing store is inaccessible.
    *
    * @return the value associated with key, or defaultValue if no value is availabe
    *
    * @throws NullPointerException if key is null ( A null default is permitted.)
    * @throws IllegalStateException if this node (or an ancestor) has been removed.
    */
   public int getInt (String key, int defaultValue) {
      int result = defaultValue;

      if (key == null) {
         throw new NullPointerException("Null key in get.");
      }

      if (cache != null) {
         synchronized (lock) {
            if (removed) {
               throw new IllegalStateException("Node has been removed.");
            }

            // A malformed number or a non-String entry leaves the default in place. For example, a
            // stored "12x" returns defaultValue.
            try {
               String value = (String) cache.get(key);
               if (value != null) {
                  result = Integer.parseInt(value);
               }
            } catch (Throwable e) {
               // Masks any errors that occur converting the String to int.
            }
         }
      }

      return(result);
   }

   /**
    * Associates the specified long value with the specified key in this preference node.
    *
    * Converts the long value to a string and associates the string value with the key.
    *
    * @param key key with which the specified value is to be associated.
    * @param value <tt>long</tt> value to be associated with the specified key.
    *
    * @throws IllegalArgumentException if the key is too long.
    */
   public void putLong (String key, long value) {
      put(key, Long.toString(value));
   }

   /**
    * Returns the Long value associated with the specified key in this preference node. Returns the specified default if there is no value associated with the key, or the backing store is inaccessible.
    *
    * Some implementations will store default values in their backing stores, to be returned in the absence of explicitly defined defaults.
    *
    * @param key key whose associated value is to be returned.
    * @param defaultValue the value to be returned in the event that this preference node has no value associated with key or the associated value cannot be interpreted as a <tt>long</tt>, or the backing store is inaccessible.
    *
    * @return the value associated with key, or defaultValue if no value is availabe
    *
    * @throws NullPointerException if key is null ( A null default is permitted.)
    * @throws IllegalStateException if this node (or an ancestor) has been removed.
    */
   public long getLong (String key, long defaultValue) {
      long result = defaultValue;

      if (key == null) {
         throw new NullPointerException("Null key in get.");
      }

      if (cache != null) {
         synchronized (lock) {
            if (removed) {
               throw new IllegalStateException("Node has been removed.");
            }

            try {
               String value = (String) cache.get(key);

               if (value != null) {
                  result = Long.parseLong(value);
               }
            } catch (Throwable e) {
               // Masks any errors that occur converting the String to long.
            }
         }
      }

      return(result);
   }

   /**
    * Associates the specified boolean value with the specified key in this preference node.
    *
    * Converts the boolean value to a string and associates the string value with the key.
    *
    * @param key key with which the specified value is to be associated.
    * @param value <tt>boolean</tt> value to be associated with the specified key.
    *
    * @throws IllegalArgumentException if the key is too long.
    */
   public void putBoolean (String key, boolean value) {
      put(key, String.valueOf(value));
   }

   /**
    * Returns the Boolean value associated with the specified key in this preference node. Returns the specified default if there is no value associated with the key, or the backing store is inaccessible.
    *
    * Some implementations will store default values in their backing stores, to be returned in the absence of explicitly defined defaults.
    *
    * @param key key whose associated value is to be returned.
    * @param defaultValue the value to be returned in the event that this preference node has no value associated with key or the associated value cannot be interpreted as a <tt>boolean</tt>, or the backing store is inaccessible.
    *
    * @return the value associated with key, or defaultValue if no value is availabe
    *
    * @throws NullPointerException if key is null ( A null default is permitted.)
    * @throws IllegalStateException if this node (or an ancestor) has been removed.
    */
   public boolean getBoolean (String key, boolean defaultValue) {
      boolean result = defaultValue;

      if (key == null) {
         throw new NullPointerException("Null key in get.");
      }

      if (cache != null) {
         synchronized (lock) {
            if (removed) {
               throw new IllegalStateException("Node has been removed.");
            }

            try {
               String value = (String) cache.get(key);

               if (value != null) {
                  // Only the exact string "true" gives true. Any other stored text, such as "TRUE"
                  // or "yes", gives false rather than the default.
                  result = value.equals(String.valueOf(true));
               }
            } catch (Throwable e) {
               // Masks any errors that occur converting the String to boolean.
            }
         }
      }

      return(result);
   }

   /**
    * Associates the specified float value with the specified key in this preference node.
    *
    * Converts the float value to a string and associates the string value with the key.
    *
    * @param key key with which the specified value is to be associated.
    * @param value <tt>float</tt> value to be associated with the specified key.
    *
    * @throws IllegalArgumentException if the key is too long.
    */
   public void putFloat (String key, float value) {
      put(key, Float.toString(value));
   }

   /**
    * Returns the float value associated with the specified key in this preference node. Returns the specified default if there is no value associated with the key, or the backing store is inaccessible.
    *
    * Some implementations will store default values in their backing stores, to be returned in the absence of explicitly defined defaults.
    *
    * @param key key whose associated value is to be returned.
    * @param defaultValue the value to be returned in the event that this preference node has no value associated with key or the associated value cannot be interpreted as a <tt>float</tt>, or the backing store is inaccessible.
    *
    * @return the value associated with key, or defaultValue if no value is availabe
    *
    * @throws NullPointerException if key is null ( A null default is permitted.)
    * @throws IllegalStateException if this node (or an ancestor) has been removed.
    */
   public float getFloat (String key, float defaultValue) {
      float result = defaultValue;

      if (key == null) {
         throw new NullPointerException("Null key in get.");
      }

      if (cache != null) {
         synchronized (lock) {
            if (removed) {
               throw new IllegalStateException("Node has been removed.");
            }

            try {
               String value = (String) cache.get(key);

               if (value != null) {
                  result = Float.parseFloat(value);
               }
            } catch (Throwable e) {
               // Masks any errors that occur converting the String to float.
            }
         }
      }

      return(result);
   }

   /**
    * Associates the specified double value with the specified key in this preference node.
    *
    * Converts the double value to a string and associates the string value with the key.
    *
    * @param key key with which the specified value is to be associated.
    * @param value <tt>double</tt> value to be associated with the specified key.
    *
    * @throws IllegalArgumentException if the key is too long.
    */
   public void putDouble (String key, double value) {
      put(key, Double.toString(value));
   }

   /**
    * Returns the double value associated with the specified key in this preference node. Returns the specified default if there is no value associated with the key, or the backing store is inaccessible.
    *
    * Some implementations will store default values in their backing stores, to be returned in the absence of explicitly defined defaults.
    *
    * @param key key whose associated value is to be returned.
    * @param defaultValue the value to be returned in the event that this preference node has no value associated with key or the associated value cannot be interpreted as a <tt>double</tt>, or the backing store is inaccessible.
    *
    * @return the value associated with key, or defaultValue if no value is availabe
    *
    * @throws NullPointerException if key is null ( A null default is permitted.)
    * @throws IllegalStateException if this node (or an ancestor) has been removed.
    */
   public double getDouble (String key, double defaultValue) {
      double result = defaultValue;

      if (key == null) {
         throw new NullPointerException("Null key in get.");
      }

      if (cache != null) {
         synchronized (lock) {
            if (removed) {
               throw new IllegalStateException("Node has been removed.");
            }

            try {
               String value = (String) cache.get(key);

               if (value != null) {
                  result = Double.parseDouble(value);
               }
            } catch (Throwable e) {
               // Masks any errors that occur converting the String to double.
            }
         }
      }

      return(result);
   }

   /**
    * Associates the specified byte array value with the specified key in this preference node.
    *
    * Encodes the byte array value in Base64 and associates the string value with the key.
    * Nothing is stored if the encoding fails.
    *
    * @param key key with which the specified value is to be associated.
    * @param value <tt>byte[]</tt> value to be associated with the specified key.
    *
    * @throws IllegalArgumentException if the key or the encoded value is too long.
    */
   public void putByteArray (String key, byte value[]) {
      // Base64 spends 4 characters per 3 bytes, so the 8192-character limit in put caps arrays at
      // roughly 6144 bytes.
      String encoded = null;

      try {
         encoded = Base64Util.encode(value);
      } catch (IOException IOE) {
      }
      // When encoding fails, encoded is still null, so put stores nothing.
      put(key, encoded);
   }

   /**
    * Returns the byte array value associated with the specified key in this preference node. Returns the specified default if there is no value associated with the key, or the backing store is inaccessible.
    *
    * Some implementations will store default values in their backing stores, to be returned in the absence of explicitly defined defaults.
    *
    * @param key key whose associated value is to be returned.
    * @param defaultValue the value to be returned in the event that this preference node has no value associated with key or the associated value cannot be interpreted as a <tt>byte[]</tt>, or the backing store is inaccessible.
    *
    * @return the value associated with key, or defaultValue if no value is availabe
    *
    * @throws NullPointerException if key is null ( A null default is permitted.)
    * @throws IllegalStateException if this node (or an ancestor) has been removed.
    */
   public byte[] getByteArray (String key, byte[] defaultValue) {
      byte result[] = defaultValue;

      if (key == null) {
         throw new NullPointerException("Null key in get.");
      }

      if (cache != null) {
         synchronized (lock) {
            if (removed) {
               throw new IllegalStateException("Node has been removed.");
            }

            try {
               String value = (String) cache.get(key);
               if (value != null) {
                  result = Base64Util.decode(value);
               }
            } catch (Throwable e) {
               // Masks any errors that occur converting the String to byte[].
            }
         }
      }

      return(result);
   }

   /**
    * Returns all of the keys that have an associated value in this preference node.
    *
    * @return an array of the keys that have an associated value in this preference node.
    *
    * @throws BackingStoreException if this operation cannot be completed due to a failure in the backing store.
    * @throws IllegalStateException if this node (or an ancestor) has been removed.
    */
   public String[] keys() throws BackingStoreException {
      synchronized (lock) {
         if (removed) {
            throw new IllegalStateException("Node has been removed.");
         }

         String result[] = null;

         // The result is always a fresh array, never null, so callers can iterate it while the
         // node keeps changing. An empty node gives a zero-length array.
         if (cache != null && cache.size() > 0) {
            result = new String[cache.size()];
            cache.keySet().toArray(result);
         } else {
            result = new String[0];
         }

         return(result);
      }
   }

   /**
    * Returns the names of the children of this preference node.
    *
    * @return an array containing the names of the children of this preference node.
    *
    * @throws BackingStoreException if this operation cannot be completed due to a failure in the backing store.
    * @throws IllegalStateException if this node (or an ancestor) has been removed.
    */
   public String[] childrenNames() throws BackingStoreException {
      if (removed) {
         throw new IllegalStateException("Node has been removed.");
      }

      if (children != null) {
         // With one or more children, toArray allocates a new array. With an empty map, the shared
         // zero-length EMPTY_CHILDREN is returned.
         return((String[]) children.keySet().toArray(EMPTY_CHILDREN));
      }

      return(EMPTY_CHILDREN);
   }

   /**
    * Returns the parent preference node of this preference node, or null if this is the root.
    *
    * @return the parent preference node of this preference node.
    *
    * @throws IllegalStateException if this node (or an ancestor) has been removed.
    */
   public Preferences parent() {
      if (removed) {
         throw new IllegalStateException("Node has been removed.");
      }

      return(parent);
   }

   /**
    * Returns the root preference node for the tree containing this preference node.
    * <p>
    * This method implementation traverses up the tree specified by this node to the root and returns the root preference node.
    *
    * @return the root preference node for the tree containing this preference node.
    */
   public GenericPreferences root() {
      if (parent != null) {
         return(parent.root());
      }
      return(this);
   }

   /**
    * Returns the named preference node, creating it and any missing nodes on the way.
    *
    * @param pathName a path relative to this node, or an absolute path.
    *
    * @return the specified preference node.
    *
    * @throws IllegalStateException if this node (or an ancestor) has been removed.
    */
   public Preferences node(String pathName) {
      synchronized (lock) {
         if (removed) {
            throw new IllegalStateException("Node has been removed.");
         }

         if (pathName.length() == 0) {
            return(this);
         }

         // A relative path resolves below this node.
         if (pathName.charAt(0) != '/') {
            return(descendent(pathName));
         }

         String absPath = absolutePath();
         // An absolute path inside this node's subtree has the prefix stripped and resolves from
         // here. For the root, absPath is "/", so every absolute path goes this way.
         if (pathName.startsWith(absPath, 0) && (absPath.length() == 1 || pathName.length() == absPath.length() || pathName.charAt(absPath.length()) == '/')) {
            return(descendent(pathName.substring(absPath.length())));
         }
      }

      // Any other absolute path is resolved from the root, after this node's lock has been
      // released.
      return(root().descendent(pathName));
   }

   protected GenericPreferences getChild (String name) {
      return((children != null) ? (GenericPreferences) children.get(name) : null);
   }

   /**
    * Returns the named child, creating and registering it on first use. A new child inherits the
    * user/system flag from this node, and node-added listeners are told about it.
    */
   protected GenericPreferences child (String name) {
      GenericPreferences child = getChild(name);

      if (child == null) {
         child = new GenericPreferences(name, this, isUserNode());

         if (children == null) {
            children = new HashMap(25);
         }

         children.put(name, child);
         fireNodeAdded(child);
      }

      return(child);
   }

   /**
    * Resolves a relative path, creating missing nodes. For example, "a/b/c" takes child "a" and
    * passes "b/c" to that child's node().
    */
   protected GenericPreferences descendent (String pathName) {
      // The path named this node itself.
      if (pathName.length() == 0) {
         return(this);
      }

      if (pathName.charAt(0) == '/') {
         pathName = pathName.substring(1);
      }

      String childName = null;
      String rest = "";
      int indexOfSlash = pathName.indexOf('/', 0);

      // A slash at index 0 only happens for paths that began with "//". That leaves an empty child
      // name, and the method returns null.
      if (indexOfSlash > 0) {
         childName = pathName.substring(0, indexOfSlash);
         indexOfSlash++;
         rest = pathName.substring(indexOfSlash);
      } else if (indexOfSlash < 0) {
         childName = pathName;
      } else {
         childName = "";
      }

      if (childName.length() > 0) {
         Preferences child = (Preferences) child(childName);

         if (child != null) {
            // With a trailing slash, such as "a/", rest is "" and node("") returns the child
            // itself.
            return((GenericPreferences) child.node(rest));
         }
      }

      return(null);
   }

   public boolean nodeExists (String pathName) throws BackingStoreException {
      synchronized (lock) {
         // An empty path reports whether this node is still live instead of throwing on a removed
         // node.
         if (pathName.length() == 0) {
            return(!removed);
         }

         if (removed) {
            throw new IllegalStateException("Node has been removed.");
         }

         if (pathName.charAt(0) != '/') {
            return(descendentExists(pathName));
         }

         String absPath = absolutePath();
         if (pathName.startsWith(absPath, 0) && (absPath.length() == 1 || pathName.length() == absPath.length() || pathName.charAt(absPath.length()) == '/')) {
            return(descendentExists(pathName.substring(absPath.length())));
         }
      }

      return(root().descendentExists(pathName));
   }

   /**
    * Mirrors descendent but uses getChild, so checking a path never creates nodes.
    */
   protected boolean descendentExists (String pathName) throws BackingStoreException {
      // The path named this node itself.
      if (pathName.length() == 0) {
         return(true);
      }

      if (pathName.charAt(0) == '/') {
         pathName = pathName.substring(1);
      }

      String childName = "";
      String rest = "";
      int indexOfSlash = pathName.indexOf('/', 0);

      if (indexOfSlash > 0) {
         childName = pathName.substring(0, indexOfSlash++);
         rest = pathName.substring(indexOfSlash);
      } else if (indexOfSlash < 0) {
         childName = pathName;
      }

      if (childName.length() > 0) {
         Preferences child = getChild(childName);

         if (child != null) {
            return(child.nodeExists(rest));
         }
      }

      return(false);
   }

   public void removeNode() throws BackingStoreException {
      if (parent() == null) {
         throw new UnsupportedOperationException("Can't remove the root node.");
      }

      // The parent's lock is taken first and this node's lock second, inside removeChildren. This
      // matches the parent-before-child order that node() uses.
      synchronized (parent.lock) {
         removeChildren();
         parent.children.remove(name());
      }

      // The parent's listeners receive the removal event after the parent's lock is released.
      parent.fireNodeRemoved(this);
   }

   /**
    * Marks this node removed and drops its children map. A second call throws.
    */
   protected void removeChildren () {
      synchronized (lock) {
         if (removed) {
            throw new IllegalStateException("Node has already been removed.");
         }

         if (children != null) {
            children.clear();
         }

         removed = true;
      }
   }

   public String name () {
      return(name);
   }

   public String absolutePath () {
      return(new String(path()));
   }

   protected StringBuffer path () {
      StringBuffer path;

      // Built by recursion from the root. The root is "/", a child of the root gets no extra slash
      // ("/a"), and deeper nodes get one ("/a/b").
      if (parent != null) {
         path = parent.path();

         if (path.length() > 1) {
            path.append('/');
         }

         path.append(name());
      } else {
         path = new StringBuffer(32).append('/');
      }

      return(path);
   }

   public boolean isUserNode () {
      // Only the root's flag counts. Every descendant reports the root's value.
      return((parent != null) ? parent.isUserNode() : userPreferences);
   }

   public String toString () {
      return((isUserNode() ? "User" : "System") + " Preference Node: " + absolutePath());
   }

   public void flush () throws BackingStoreException {
      String prefPath;

      prefPath = getFile();

      // A null file path means the preference directory couldn't be set up, so nothing is saved.
      if (prefPath == null) {
         // We're not saving our preferences, so return.
         return;
      }

      if (parent == null) {
         // Root node: write the whole tree to the preference file.
         File prefsFile = new File(prefPath);

         OutputStream out = null;
         try {
            // If the file can't be opened, out stays null and the write is skipped, with only an
            // error logged.
            out = new BufferedOutputStream(new FileOutputStream(prefsFile), 2048);
         } catch (IOException ioex) {
            CDebug.printStackTrace(ioex);
            CDebug.error("Preferences", "Unable to save preferences to " + prefsFile.getPath());
            CDebug.error("Preferences", ioex.getMessage());
         }

         if (out != null) {
            try {
               DataOutputStream dotsi = new DataOutputStream(out);

               // The header is the UTF string written as a 2-byte length plus 3 bytes, so the
               // stream size is 5 at this point. The 8-byte checksum placeholder therefore sits at
               // file offsets 5 to 12, and the compressed data starts at offset 13.
               dotsi.writeUTF("IMR");

               // Placeholder for the checksum, filled in once the compressed data is written.
               int size = dotsi.size();
               dotsi.writeLong(0L);

               Checksum crc = new CRC32();
               // The deflater wraps the file stream directly, beside the DataOutputStream. The
               // header and placeholder go out uncompressed, and only the tree export is deflated.
               // DataOutputStream keeps no buffer of its own, so the header bytes reach the file
               // stream before any compressed byte.
               DeflaterOutputStream dout = new DeflaterOutputStream(out);
               // The root's lock is held for the whole export, so the root's own entries and
               // children can't change mid-write.
               synchronized (lock) {
                  if (removed) {
                     throw new IllegalStateException("Node has already been removed.");
                  }

                  // The CheckedOutputStream sits above the deflater, so the CRC covers the
                  // uncompressed export bytes, not what lands in the file.
                  exportSubtree(new CheckedOutputStream(dout, crc));
               }
               // finish() writes the remaining deflate data and trailer but leaves the file stream
               // open. Without it, the tail of the compressed data would be lost.
               dout.finish();

               out.flush();

               // The stream is closed before the file is reopened, so every buffered byte is on
               // disk when the checksum is patched in at a fixed offset.
               out.close();

               RandomAccessFile raf = null;
               try {
                  raf = new RandomAccessFile(prefsFile, "rw");
                  raf.seek(size);
                  // CRC32 yields a 32-bit value, so the upper 4 bytes of this long are always
                  // zero.
                  raf.writeLong(crc.getValue());
               } catch (FileNotFoundException fnfex) {
                  CDebug.printStackTrace(fnfex);
                  CDebug.error("Preferences", "Unable to re-open preferences at " + prefsFile.getPath());
                  CDebug.error("Preferences", fnfex.getMessage());
                  // The file is deleted when the checksum can't be written, so no file is left
                  // behind still holding the zero placeholder.
                  prefsFile.delete();
               } finally {
                  if (raf != null) {
                     try {
                        raf.close();
                     } catch (IOException ioex) {
                        CDebug.printStackTrace(ioex);
                        CDebug.error("Preferences", "Unable to close preference file due to IOException!");
                        CDebug.error("Preferences", ioex.getMessage());
                        prefsFile.delete();
                     }
                  }
               }
            } catch (IOException ioex) {
               CDebug.printStackTrace(ioex);
               CDebug.error("Preferences", "Unable to save preferences due to IOException!");
               CDebug.error("Preferences", ioex.getMessage());
            } finally {
               try {
                  out.close();
               } catch (IOException ioex) {
                  CDebug.error("Preferences", "Unable to close preferences file due to IOException!");
                  CDebug.error("Preferences", ioex.getMessage());
               }
            }
            out = null;
            prefsFile = null;
         }
      } else {
         // Only the root writes the file, so pass the request up.
         parent.flush();
      }
   }

   public void sync() throws BackingStoreException {
      flush();
   }

   public void shutdown() throws BackingStoreException {
      Preferences pref;

      // Each root is flushed only when one is returned.
      pref = userRoot();
      if (pref != null) {
         pref.flush();
      }

      pref = systemRoot();
      if (pref != null) {
         pref.flush();
      }
   }

   public void exportNode (OutputStream out) throws IOException, BackingStoreException {
      Exporter exporter = new Exporter(out);

      synchronized (lock) {
         if (removed) {
            throw new IllegalStateException("Node has already been removed.");
         }
         exporter.writeNodeData(this);
      }

      // Unlike exportSubtree, this flushes the caller's stream. flush() instead relies on finish()
      // and close() to push out the subtree data.
      out.flush();
   }

   public void exportSubtree (OutputStream out) throws IOException, BackingStoreException {
      Exporter exporter = new Exporter(out);

      synchronized (lock) {
         if (removed) {
            throw new IllegalStateException("Node has already been removed.");
         }

         exporter.write(this);
      }
   }

   /**
    * Listeners are called in registration order while the list is locked, and all of them share
    * one event object. Adds and removes from other threads wait until delivery ends.
    */
   protected void firePreferenceChanged (String key, String value) {
      if (prefListeners != null) {
         synchronized (prefListeners) {
            if (prefListeners.size() > 0) {
               Iterator it = prefListeners.iterator();
               PreferenceChangeEvent evt = new PreferenceChangeEvent(this, key, value);

               while (it.hasNext()) {
                  PreferenceChangeListener listener = (PreferenceChangeListener) (it.next());
                  listener.preferenceChange(evt);
               }
            }
         }
      }
   }

   public void addPreferenceChangeListener (PreferenceChangeListener listener) {
      // Adding a listener to a removed node is rejected, although firing events does not check the
      // flag.
      if (removed) {
         throw new IllegalStateException("Node has already been removed.");
      }

      if (prefListeners == null) {
         prefListeners = new LinkedList();
      }

      synchronized (prefListeners) {
         prefListeners.add(listener);
      }
   }

   public void removePreferenceChangeListener (PreferenceChangeListener listener) {
      if (removed) {
         throw new IllegalStateException("Node has already been removed.");
      }

      if (prefListeners == null) {
         return;
      }

      synchronized (prefListeners) {
         prefListeners.remove(listener);
      }
   }

   protected void fireNodeAdded (Preferences child) {
      if (nodeListeners != null) {
         synchronized (nodeListeners) {
            if (nodeListeners.size() > 0) {
               Iterator it = nodeListeners.iterator();
               NodeChangeEvent evt = new NodeChangeEvent(this, child);

               while (it.hasNext()) {
                  NodeChangeListener listener = (NodeChangeListener) (it.next());
                  listener.childAdded(evt);
               }
            }
         }
      }
   }

   protected void fireNodeRemoved (Preferences child) {
      if (nodeListeners != null) {
         synchronized (nodeListeners) {
            if (nodeListeners.size() > 0) {
               Iterator it = nodeListeners.iterator();
               NodeChangeEvent evt = new NodeChangeEvent(this, child);

               while (it.hasNext()) {
                  NodeChangeListener listener = (NodeChangeListener) (it.next());
                  listener.childRemoved(evt);
               }
            }
         }
      }
   }

   public void addNodeChangeListener (NodeChangeListener listener) {
      if (removed) {
         throw new IllegalStateException("Node has already been removed.");
      }

      if (nodeListeners == null) {
         nodeListeners = new LinkedList();
      }

      synchronized (nodeListeners) {
         nodeListeners.add(listener);
      }
   }

   public void removeNodeChangeListener (NodeChangeListener listener) {
      if (removed) {
         throw new IllegalStateException("Node has already been removed.");
      }

      if (nodeListeners == null) {
         return;
      }

      synchronized (nodeListeners) {
         nodeListeners.remove(listener);
      }
   }

   /**
    * Same as clear(), but any BackingStoreException is swallowed.
    */
   public void delete () {
      try {
         clear();
      } catch (BackingStoreException bse) {
         // Just catches the error and returns.
      }
   }

   /**
    * Returns null when the directory couldn't be created or the file system couldn't be accessed.
    */
   public static String getFilePath() {
      return(userPrefsPath);
   }

   public static String getFile() {
      return(userPrefsFile);
   }
}
