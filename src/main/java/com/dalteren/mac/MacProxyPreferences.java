package com.dalteren.mac;

import java.util.TreeSet;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

/**
 * This class wraps the original {@link Preferences} objects and manages
 * the migration from old to new storage. It also handles basic editing
 * (put, remove, etc), which is delegated to the new storage.
 *
 * Values and children found in the old preferences are copied into the
 * new preferences when a node is created, after which the old node is
 * removed or cleared.
 *
 */
public class MacProxyPreferences extends AbstractPreferences {

    /**
     * Sorted, duplicate-free union of the child names from the old store, the new store and the
     * children created in this tree. It is what childrenNamesSpi reports.
     */
    final private TreeSet<String> childrenNames = new TreeSet<String>();
    private final Preferences newPrefs;



    /**
     * This creates the root node of the MacProxyPreferences node tree.
     * 
     * @param oldPrefs - the preferences to retrieve and merge
     * @param newP - the new root to migrate to 
     */
    MacProxyPreferences(Preferences oldPrefs, Preferences newP) {
        // AbstractPreferences requires a null parent and an empty name for the root node.
        this(null, "", oldPrefs, newP);
    }


    /**
     * The user must synchronize on this preferences object's lock field. 

     * This creates a node in the MacProxyPreferences node tree.

     * @param parent - the parent of this node
     * @param name - the name of this node
     */
    private MacProxyPreferences(MacProxyPreferences parent, String name) {
        this(parent, name, null, null);
    }


    private MacProxyPreferences(MacProxyPreferences parent, String name, Preferences oldP, Preferences newP) {
        // This must run first, because absolutePath() and isUserNode(), used below, depend on the
        // parent and name set here.
        super(parent, name);
        
        if (parent != null) {
            parent.childrenNames.add(name());
        }
        
        if (oldP == null) {
            oldP = getOldPreferences(this);
        }

        // This is computed after the old-node lookup, so a node counts as new only when neither
        // store supplied one.
        boolean newPrefsNode = oldP == null && newP == null;

        if (newP == null) {
            Preferences newRoot = MacProxyPreferencesFactory.getNewPreferencesRoot(isUserNode());
            
            if (newPrefsNode) {
                try {
                    // The check runs before node() below, because node() creates the path, which
                    // would then always exist. If the check fails, the node is still treated as
                    // new.
                    newPrefsNode = !newRoot.nodeExists(this.absolutePath());                    
                } catch (BackingStoreException ignore) {}                
            }

            newP = newRoot.node(this.absolutePath());
        }


        // Names are gathered before transferPrefs, which may remove the old node.
        this.addChildNames(oldP);
        this.addChildNames(newP);
        transferPrefs(oldP, newP);

        newPrefs = newP;
        // newNode makes AbstractPreferences report this node to node-change listeners as added.
        newNode = newPrefsNode;
    }




    /* implement delegated methods */
    @Override
    public void addNodeChangeListener(NodeChangeListener ncl) {
        if (newPrefs != null) {
            newPrefs.addNodeChangeListener(ncl);
        }
    }

    @Override
    public void removeNodeChangeListener(NodeChangeListener ncl) {
        if (newPrefs != null) {
            newPrefs.removeNodeChangeListener(ncl);
        }
    }

    @Override
    public void addPreferenceChangeListener(PreferenceChangeListener ncl) {
        if (newPrefs != null) {
            newPrefs.addPreferenceChangeListener(ncl);
        }
    }

    @Override
    public void removePreferenceChangeListener(PreferenceChangeListener ncl) {
        if (newPrefs != null) {
            newPrefs.removePreferenceChangeListener(ncl);
        }
    }

    /**
     * Public edits go straight to the new store and skip AbstractPreferences' own checks and
     * locking. With no new store, writes are dropped.
     */
    @Override
    public void put(String key, String value) {
        if (newPrefs != null) {
            newPrefs.put(key, value);
        }
    }

    /**
     * Forwarded to the public method, so an SPI call ends in the same delegation.
     */
    @Override
    protected void putSpi(String key, String value) {
        this.put(key, value);
    }

    @Override
    public String get(String key, String def) {
        String value;

        if (newPrefs != null) {
            value = newPrefs.get(key, def);
        } else {
            value = def;
        }

        return value;
    }

    @Override
    protected String getSpi(String key) {
        return this.get(key, null);
    }

    /**
     * This method removes the given key from the new preferences storage.
     */
    @Override
    public void remove(String key) {
        if (newPrefs != null) {
            newPrefs.remove(key);
        }
    }

    @Override
    protected void removeSpi(String key) {
        this.remove(key);
    }


    /**
     * This method removes this preference node, invalidating it and any
     * preferences that it contains. The matching node in the new storage
     * is removed as well.
     */
    @Override
    public void removeNode() throws BackingStoreException {
        // super runs first: it calls removeNodeSpi across this subtree, which drops the names from
        // the parents' sets before the backing node is removed.
        super.removeNode();

        if (newPrefs != null) {
            newPrefs.removeNode();
        }
    }

    @Override
    protected void removeNodeSpi() throws BackingStoreException {
        // Parents are always this class, since childSpi creates only MacProxyPreferences. The
        // root's parent is null.
        MacProxyPreferences parent = (MacProxyPreferences) this.parent();
        
        if (parent != null) {
            parent.childrenNames.remove(this.name());
        }
    }

    @Override
    public String[] keys() throws BackingStoreException {
        String[] keys;

        if (newPrefs != null) {
            keys = newPrefs.keys();
        } else {
            keys = new String[0];
        }

        return keys;
    }

    @Override
    protected String[] keysSpi() throws BackingStoreException {
        return this.keys();
    }



    /**
     * returns a list of all the names defined in this node.
     * @return a String array of child names
     * @throws java.util.prefs.BackingStoreException
     */
    @Override
    protected String[] childrenNamesSpi() throws BackingStoreException {
        return childrenNames.toArray(new String[childrenNames.size()]);
    }


    /**
     * Returns the named node, or null if it does not exist.
     * @param nodeName
     * @return an AbstractPreferences object
     * @throws java.util.prefs.BackingStoreException
     */
    @Override
    protected AbstractPreferences getChild(String nodeName) throws BackingStoreException {
        // Returns null when nodeName is not listed. Otherwise node() creates and caches the child
        // through childSpi.
        synchronized(lock) {
            String[] kidNames = childrenNames();

            for (String kidName : kidNames) {
                if (kidName.equals(nodeName)) {
                    return (AbstractPreferences) node(kidName);
                }
            }
        }

        return null;
    }


    @Override
    protected AbstractPreferences childSpi(String name) {
        return new MacProxyPreferences(this, name);
    }


    /**
     * synchronizes with the store.
     */
    @Override
    public void sync() throws BackingStoreException {
        if (newPrefs != null) {
            newPrefs.sync();
            // Names are only ever added here, so children deleted in the store stay listed.
            this.addChildNames(newPrefs);
        }
    }

    @Override
    protected void syncSpi() throws BackingStoreException {
        this.sync();
    }

    @Override
    public void flush() throws BackingStoreException {
        if (newPrefs != null) {
            newPrefs.flush();
        }
    }

    @Override
    protected void flushSpi() throws BackingStoreException {
        this.flush();
    }

    /**
     * adds all of the children names of the given node to this node.
     * This is used to initialize the object, and it fails silently.
     */
    protected void addChildNames(Preferences prefs) {            // retrieve all children of this node
        // A null node, a null array or a store failure leaves the set unchanged.
        if (prefs != null) {
            try {
                String[] children = prefs.childrenNames();
                
                if (children != null) {
                    for (String element : children) {
                        childrenNames.add(element);
                    }                
                }
            } catch (BackingStoreException ignore) {}
        }
    }




    private static Preferences getOldPreferences(MacProxyPreferences prefs) {
        return  MacProxyPreferencesFactory.getOldPreferencesNode(prefs.absolutePath(), prefs.isUserNode());
    }

 



    /**
     * Old values never overwrite keys already in the new store. Afterwards the old data is removed
     * or cleared.
     */
    private static void transferPrefs(Preferences oldPrefs, Preferences newPrefs) {
        if (oldPrefs != null  &&  newPrefs != null) {
            try {
                String[] oldKeys = oldPrefs.keys();
                String[] newKeys = newPrefs.keys();

                for (String oldKey : oldKeys) {
                    String key = oldKey;
                    
                    if (key != null) {
                        String value = newPrefs.get(key, null);

                        if (value == null) {

                            // check if the key already exists in the new preferences
                            if (newKeys != null  &&  newKeys.length > 0) {
                                // A key listed in the new store is kept even when get returned
                                // null. Storing the key in value only serves as a non-null marker
                                // that stops the copy.
                                for (int j = 0; value == null && j < newKeys.length; j++) {
                                    if (key.equals(newKeys[j])) {
                                        value = key;
                                    }
                                }
                            }
                            if (value == null) {
                                value = oldPrefs.get(key, null);

                                if (value != null) {                                
                                    newPrefs.put(key, value);
                                }
                            }
                        }
                    }
                }


                // Try to remove the old nodes; failures are ignored.
                String[] children = oldPrefs.childrenNames();
                int childrenLength = 0;
                Preferences lastRemoved = null;
                
                // Only a childless old node is removed as a branch. A node with children is just
                // cleared, and its children migrate when their own nodes are created.
                if (children == null  ||  children.length == childrenLength) {
                    // ascend tree till we find a non-empty node or the root
                    Preferences parent = oldPrefs;
                    
                    // Climbs while each parent has at most one child, to remove the highest
                    // ancestor that holds only this path. Example: for /a/b/c, where b holds only
                    // c, a holds only b and the root holds a and x, /a is removed.
                    do {
                        lastRemoved = parent;
                        parent = parent.parent();
                        
                        if (parent != null) {
                            children = parent.childrenNames();
                        } else {
                            // The root cannot be removed, so its only child is removed instead. A
                            // root with no children is cleared.
                            if (children != null  &&  children.length > 0) {
                                lastRemoved = lastRemoved.node(children[0]);
                            } else {
                                lastRemoved = null;
                            }
                        }
                    } while ((children == null || children.length <= 1)  &&  parent != null);
                }

                if (lastRemoved != null) {
                    lastRemoved.removeNode();
                } else {
                    oldPrefs.clear();
                }
            } catch (BackingStoreException ignore) {}
        }
    }
}
