/*
 * Supplies the preference roots: a static initializer fetches the Mac system root, the Mac user
 * root and the file-system user root by reflection, and userRoot() chooses between them. When only
 * one user root exists, that root is returned. When both exist, the first call checks whether the
 * old tree holds this application's node and caches its choice. If the node is there, the cached
 * root is a proxy node tree. Each proxy node copies the values of its old counterpart into the new
 * tree when it is built, then forwards every read, write and listener call to the new tree. A
 * thread-local flag makes userRoot() return the old root while an old node is being looked up.
 */
package com.dalteren.mac;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * PreferencesFactory implementation that masks the old Apple-specific preferences
 * behind the file system based preferences.
 */
@SuppressWarnings("javadoc")
public class MacProxyPreferencesFactory
    implements PreferencesFactory {

    /**
     * Holds TRUE only while getOldPreferencesNode runs on this thread, so that any userRoot() call
     * made during the lookup returns OLD_USER_ROOT.
     */
    private static final ThreadLocal<Boolean> useOldUserRoot = new ThreadLocal<Boolean>();

    private static final Preferences SYSTEM_ROOT;
    private static final Preferences NEW_USER_ROOT; // The good new prefs mechanism
    private static final Preferences OLD_USER_ROOT; // The old Apple-specific prefs mechanism
    /**
     * Holds the chosen user root. Once set while an old root exists, it is kept for later calls;
     * when no old root exists, it is reassigned on every call.
     */
    private static Preferences userRoot;

    static {
        // The locals gather the roots so that the finally block assigns each final field exactly
        // once, whichever path is taken.
        Preferences newUserRoot = null;
        Preferences oldUserRoot = null;
        Preferences systemRoot = null;
        try {
            // First try and get the old Apple-specific roots
            Method m = Class.forName("java.util.prefs.MacOSXPreferences").getDeclaredMethod("getSystemRoot", (Class<?>[]) null);
            if (m != null) {
                // setAccessible lets the reflective call reach the method whatever its access
                // level; if access is refused, the exception goes to the catch below.
                m.setAccessible(true);
                systemRoot = (Preferences) m.invoke(null, (Object[]) null);
            }
            m = Class.forName("java.util.prefs.MacOSXPreferences").getDeclaredMethod("getUserRoot", (Class<?>[]) null);
            if (m != null) {
                m.setAccessible(true);
                oldUserRoot = (Preferences) m.invoke(null, (Object[]) null);
            }
            m = Class.forName("java.util.prefs.FileSystemPreferences").getDeclaredMethod("getUserRoot", (Class<?>[]) null);
            if (m != null) {
                m.setAccessible(true);
                newUserRoot = (Preferences) m.invoke(null, (Object[]) null);
            }
        }
        catch (Throwable t) {
            // Any failure, such as the Mac class being absent, discards both Mac roots, so
            // systemRoot() returns null and userRoot() takes the path for a system without them.
            systemRoot = null;
            oldUserRoot = null;
            // The file-system root is fetched last in the try block, so it is still null here and
            // gets one more attempt on its own; if that also fails, the class cannot initialize.
            if (newUserRoot == null) {
                // Fall back to the file system based user root alone
                try {
                    Method m = Class.forName("java.util.prefs.FileSystemPreferences").getDeclaredMethod("getUserRoot", (Class<?>[]) null);
                    m.setAccessible(true);
                    newUserRoot = (Preferences) m.invoke(null, (Object[]) null);
                }
                catch (Throwable t2) {
                    throw new ExceptionInInitializerError(t2);
                }
            }
        }
        finally {
            NEW_USER_ROOT = newUserRoot;
            OLD_USER_ROOT = oldUserRoot;
            SYSTEM_ROOT = systemRoot;
        }
    }

    @Override
    public final Preferences systemRoot() {
        return SYSTEM_ROOT;
    }

    @Override
    public final Preferences userRoot() {
        // While an old-tree lookup runs on this thread, the old root is returned directly.
        if (Boolean.TRUE.equals(useOldUserRoot.get())) return OLD_USER_ROOT;

        if (OLD_USER_ROOT == null) {// Not on OS X
            userRoot = NEW_USER_ROOT;
        }
        else {
            // Try to determine if the old prefs exist for our application
            if (NEW_USER_ROOT == null) {
                // Only the old mechanism is available, so it is used without a proxy.
                userRoot = OLD_USER_ROOT;
            }
            else if (userRoot == null) {
                // The choice is made once. If the old user tree has this application's node, the
                // proxy is built; otherwise the new root is used as is.
                if (getOldPreferencesNode("/com/dalteren", true) == null) {
                    userRoot = NEW_USER_ROOT;
                }
                else {
                    // Building the root proxy copies the old root's own keys into the new root and
                    // merges the child names of both.
                    userRoot = new MacProxyPreferences(OLD_USER_ROOT, NEW_USER_ROOT);
                }
            }
        }

        return userRoot;
    }

    /**
     * Every proxy node, at any path, is mapped into the file-system user tree.
     */
    private static Preferences getNewPreferencesRoot(boolean userPrefs) {
        return NEW_USER_ROOT;
    }

    /**
     * Requires OLD_USER_ROOT to be non-null. Both callers meet this, because the proxy exists only
     * when an old root exists. Returns null when the path is absent or the store fails, and the
     * finally block lowers the flag even if the lookup throws.
     */
    private static Preferences getOldPreferencesNode(String path, boolean userPrefs) {
        useOldUserRoot.set(Boolean.TRUE);
        Preferences oldPrefs = null;
        try {
            // nodeExists is checked first because node() would create a missing path in the old
            // tree.
            if (OLD_USER_ROOT.nodeExists(path)) {
                oldPrefs = OLD_USER_ROOT.node(path);
            }
        }
        catch (BackingStoreException e) {
        }
        finally {
            useOldUserRoot.set(Boolean.FALSE);
        }
        return oldPrefs;
    }

    /**
     * Proxy node that moves the values of the old preferences into the new preferences
     * and then works on the new preferences only.
     */
    private static final class MacProxyPreferences
        extends AbstractPreferences {

        /**
         * Sorted union of the child names of the old and new nodes, plus children created through
         * this proxy; childrenNamesSpi reports it, so a child in either tree is listed once.
         */
        private final TreeSet<String> childrenNames = new TreeSet<String>();
        /**
         * Backing node in the new tree, which all data and listener calls go to.
         */
        private final Preferences newPrefs;

        /**
         * Root constructor: the empty name marks this node as the root for AbstractPreferences,
         * and the given roots are used directly.
         */
        private MacProxyPreferences(Preferences oldPrefs, Preferences newPrefs) {
            this(null, "", oldPrefs, newPrefs); // root constructor
        }

        /**
         * Child constructor: the nulls make the main constructor find the old node and the new
         * node at this node's absolute path.
         */
        private MacProxyPreferences(MacProxyPreferences parent, String name) {
            this(parent, name, null, null); // non-root constructor
        }

        private MacProxyPreferences(MacProxyPreferences parent, String name, Preferences oldPrefs, Preferences newPrefs) {
            super(parent, name);
            // Adding the name here makes a new child show up in its parent's childrenNames at
            // once.
            if (parent != null) parent.childrenNames.add(this.name());

            if (oldPrefs == null) oldPrefs = getOldPreferences(this);

            // Starts as true only when neither node was given or found, and stays true only if the
            // new tree also lacks this path; AbstractPreferences uses newNode to decide whether to
            // report the node as added.
            boolean newPrefsNode = oldPrefs == null && newPrefs == null;

            if (newPrefs == null) {
                // See if we can load prefs, and if not, then start from scratch
                Preferences newRoot = getNewPreferencesRoot(this.isUserNode());
                if (newPrefsNode) {
                    try {
                        // On a store failure the flag keeps its true value.
                        newPrefsNode = !newRoot.nodeExists(this.absolutePath());
                    }
                    catch (BackingStoreException e) {
                        // still looking good
                    }
                }
                // node() creates the path in the new tree if it is absent, so a child proxy always
                // has a backing node.
                newPrefs = newRoot.node(this.absolutePath());
            }
            addChildNames(oldPrefs);
            addChildNames(newPrefs);

            // The copy runs during construction, so the first time a node is reached through the
            // proxy, its old values move into the new tree.
            transferPrefs(oldPrefs, newPrefs);

            this.newPrefs = newPrefs;
            super.newNode = newPrefsNode;
        }

        /**
         * Listeners are registered on the new node, so their events come from the new tree.
         */
        @Override
        public final void addNodeChangeListener(NodeChangeListener ncl) {
            if (newPrefs != null) newPrefs.addNodeChangeListener(ncl);
        }

        @Override
        public final void removeNodeChangeListener(NodeChangeListener ncl) {
            if (newPrefs != null) newPrefs.removeNodeChangeListener(ncl);
        }

        @Override
        public final void addPreferenceChangeListener(PreferenceChangeListener ncl) {
            if (newPrefs != null) newPrefs.addPreferenceChangeListener(ncl);
        }

        @Override
        public final void removePreferenceChangeListener(PreferenceChangeListener ncl) {
            if (newPrefs != null) newPrefs.removePreferenceChangeListener(ncl);
        }

        /**
         * The public accessors go straight to newPrefs, and the Spi hooks call back into them, so
         * both entry points end at the new node.
         */
        @Override
        public final void put(String key, String value) {
            if (newPrefs != null) newPrefs.put(key, value);
        }

        @Override
        protected final void putSpi(String key, String value) {
            this.put(key, value);
        }

        /**
         * Returns def when the new node lacks the key, or when there is no new node.
         */
        @Override
        public final String get(String key, String def) {
            String value;
            if (newPrefs != null) {
                value = newPrefs.get(key, def);
            }
            else {
                value = def;
            }
            return value;
        }

        @Override
        protected final String getSpi(String key) {
            return this.get(key, null);
        }

        @Override
        public final void remove(String key) {
            if (newPrefs != null) newPrefs.remove(key);
        }

        @Override
        protected final void removeSpi(String key) {
            this.remove(key);
        }

        /**
         * super.removeNode removes the proxy subtree and calls removeNodeSpi, which drops the name
         * from the parent's set; the backing new node is removed after that.
         */
        @Override
        public final void removeNode() throws BackingStoreException {
            super.removeNode(); // calls this.removeNodeSpi()
            if (newPrefs != null) newPrefs.removeNode();
        }

        @Override
        protected final void removeNodeSpi() throws BackingStoreException {
            Preferences parent = this.parent();
            if (parent instanceof MacProxyPreferences) {
                ((MacProxyPreferences) parent).childrenNames.remove(this.name());
            }
        }

        @Override
        public final String[] keys() throws BackingStoreException {
            String[] keys;
            if (newPrefs != null) {
                keys = newPrefs.keys();
            }
            else {
                keys = new String[0];
            }
            return keys;
        }

        @Override
        protected final String[] keysSpi() throws BackingStoreException {
            return this.keys();
        }

        /**
         * Comes out sorted and without duplicates, because the set is a TreeSet.
         */
        @Override
        protected final String[] childrenNamesSpi() throws BackingStoreException {
            return childrenNames.toArray(new String[childrenNames.size()]);
        }

        // NOTE: This is required by super.nodeExists(), which is called
        // by a bunch of Preferences methods.
        @Override
        protected final AbstractPreferences getChild(String nodeName) throws BackingStoreException {
            // AbstractPreferences calls this when a name is not in its child cache. A node is
            // returned only for a name in the merged set; otherwise null is returned, so
            // nodeExists answers false.
            synchronized (super.lock) {
                String[] kidNames = this.childrenNames();
                for (String kidName : kidNames) {
                    // node() builds the child through childSpi when it is not cached, which runs
                    // the value copy for it.
                    if (kidName.equals(nodeName)) {
                        // TODO: less hackish
                        return (AbstractPreferences) this.node(kidName);
                    }
                }
            }
            return null;
        }

        @Override
        protected final AbstractPreferences childSpi(String name) {
            return new MacProxyPreferences(this, name);
        }

        @Override
        public final void sync() throws BackingStoreException {
            if (newPrefs != null) {
                newPrefs.sync();

                // Re-reads the child names after the sync so that children added in the new tree
                // become visible; names are only added here.
                this.addChildNames(newPrefs); // probably unnecessary
            }
        }

        @Override
        protected final void syncSpi() throws BackingStoreException {
            this.sync();
        }

        @Override
        public final void flush() throws BackingStoreException {
            if (newPrefs != null) {
                newPrefs.flush();
            }
        }

        @Override
        protected final void flushSpi() throws BackingStoreException {
            this.flush();
        }

        // Internal methods

        private void addChildNames(Preferences prefs) {
            // A store failure leaves the set unchanged.
            if (prefs != null) {
                try {
                    String[] children = prefs.childrenNames();
                    if (children != null) childrenNames.addAll(Arrays.asList(children));
                }
                catch (BackingStoreException e) {
                    // no kids
                }
            }
        }

        private static Preferences getOldPreferences(MacProxyPreferences prefs) {
            return getOldPreferencesNode(prefs.absolutePath(), prefs.isUserNode());
        }

        /**
         * Copies only old keys that the new node lacks, so existing new values win. After the
         * copy, the old data is deleted: if the old node has no children, the code climbs while
         * each parent has at most one child and removes the top of that chain. For example, with
         * /com/dalteren/app childless, /com holding only dalteren, and the root holding com and
         * one more child, the loop removes /com. Otherwise only the old node's keys are cleared. A
         * store failure stops the work, and values copied so far stay.
         */
        private static void transferPrefs(Preferences oldPrefs, Preferences newPrefs) {
            if (oldPrefs == null || newPrefs == null) return;

            try {
                String[] oldKeys = oldPrefs.keys();
                String[] newKeys = newPrefs.keys();
                for (String oldKey : oldKeys) {
                    final String key = oldKey;
                    if (key != null) {
                        String value = newPrefs.get(key, null);
                        if (value == null) {
                            if (newKeys != null && newKeys.length > 0) {
                                for (int j = 0; value == null && j < newKeys.length; j++) {
                                    // A key listed in newKeys whose get returned null still counts
                                    // as present; the key is used as a non-null marker so that the
                                    // old value is not copied over it.
                                    if (key.equals(newKeys[j])) value = key; // marker
                                }
                            }
                            if (value == null) {
                                value = oldPrefs.get(key, null);
                                if (value != null) newPrefs.put(key, value);
                            }
                        }
                    }
                }
                // TODO: recursion
                String[] children = oldPrefs.childrenNames();
                Preferences lastRemoved = null;
                if (children == null || children.length == 0) {
                    Preferences node = oldPrefs;
                    while (true) {
                        lastRemoved = node;
                        node = node.parent();
                        if (node != null) {
                            children = node.childrenNames();
                        }
                        else if (children != null && children.length > 0) {
                            // At the root, its first listed child is taken as the node to remove.
                            lastRemoved = lastRemoved.node(children[0]);
                        }
                        else {
                            lastRemoved = null;
                        }
                        if (!((children == null || children.length <= 1) && node != null)) break;
                    }
                }
                if (lastRemoved != null) {
                    lastRemoved.removeNode();
                }
                else {
                    // they had no kids
                    oldPrefs.clear();
                }
            }
            catch (BackingStoreException e) {
            }
        }
    }
}
