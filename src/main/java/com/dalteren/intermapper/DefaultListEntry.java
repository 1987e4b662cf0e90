/*
 * List entry identified by an ID and shown by name, which also records the KaliLists it belongs
 * to. Lists announce themselves through pushList and popList; when the last one pops it, the entry
 * disposes itself, dropping listeners and list references and closing. Property change support is
 * created only when the first listener is added, so changes made before that fire no events. Once
 * it exists, "id", "name", "open", "pushlist" and "poplist" changes are reported.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.util.StringComparator;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.SwingPropertyChangeSupport;

public class DefaultListEntry
        implements ListEntry, Comparable<DefaultListEntry>
{
    /**
     * Lists holding this entry, compared by reference; null until the first pushList.
     */
    private List<KaliList<?>> lists = null;
    
    private PropertyChangeSupport changeSupport = null;
    
    protected String name;
    
    protected Object ID;
    
    private boolean open;
    
    public DefaultListEntry()
    {
    }
    
    public DefaultListEntry(Object id, String name)
    {
        this();
        setID(id);
        setName(name);
    }
    
    /**
     * Also called by popList when the last list leaves; no events fire afterwards until a listener
     * is added again, which recreates the support.
     */
    public void dispose()
    {
        // Drops the internal object references.
        changeSupport = null;
        if (lists != null) {
            if (!lists.isEmpty()) {
                synchronized (lists) {
                    lists.clear();
                }
            }
        }
        open = false;
    }
    
    public final Object getID()
    {
        return ID;
    }
    
    public void setID(Object id)
    {
        Object oldID = ID;
        // No event fires when the new ID is the same object as, or equal to, the old one.
        if (oldID != id) {
            if (oldID == null || !oldID.equals(id)) {
                ID = id;
                if (changeSupport != null) {
                    changeSupport.firePropertyChange("id", oldID, id);
                }
            }
        }
    }
    
    /**
     * Reports whether an event was fired, which is false while no listener has been added or after
     * dispose.
     */
    protected final boolean firePropertyChange(String property,
                                               Object oldValue, Object newValue)
    {
        if (changeSupport != null) {
            changeSupport.firePropertyChange(property, oldValue, newValue);
            return true;
        }
        return false;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String newName)
    {
        Object oldName = name;
        // Same rule as setID: an identical or equal name fires nothing.
        if (oldName != newName) {
            if (oldName == null || !oldName.equals(newName)) {
                name = newName;
                if (changeSupport != null) {
                    changeSupport.firePropertyChange("name", oldName, newName);
                }
            }
        }
    }
    
    public void setOpen(boolean b)
    {
        if (open != b) {
            open = b;
            if (changeSupport != null) {
                // The old value is always the opposite of the new one, because the method does
                // nothing when the flag is unchanged.
                if (open) {
                    changeSupport.firePropertyChange("open", Boolean.FALSE, Boolean.TRUE);
                } else {
                    changeSupport.firePropertyChange("open", Boolean.TRUE, Boolean.FALSE);
                }
            }
        }
    }
    
    public final boolean isOpen()
    {
        return open;
    }
    
    @Override
    public int hashCode()
    {
        // ID must be non-null here; entries equal by ID then share a hash code.
        return ID.hashCode();
    }
    
    @Override
    public boolean equals(Object o)
    {
        boolean equal;
        // Equality needs an instance of this entry's class or a subclass with the same or an equal
        // ID; names are ignored.
        if (o == this)
            equal = true;
        else if (o == null || !getClass().isInstance(o))
            equal = false;
        else {
            DefaultListEntry entry = (DefaultListEntry) o;
            equal = (ID == entry.ID || (ID != null && ID.equals(entry.ID)));
        }
        return equal;
    }
    
    protected final PropertyChangeSupport getSupport()
    {
        if (changeSupport == null) {
            // Property events are fired off on the EDT.
            boolean deferToEDT = true;
            changeSupport = new SwingPropertyChangeSupport(this, deferToEDT);
        }
        return changeSupport;
    }
    
    public final void addPropertyChangeListener(PropertyChangeListener listener)
    {
        getSupport().addPropertyChangeListener(listener);
    }
    
    public final void addPropertyChangeListener(String property,
                                                PropertyChangeListener listener)
    {
        // Creates the support if needed and skips a listener already registered for this property;
        // the unnamed form above does no such check.
        changeSupport = getSupport();
        if (!hasPropertyListener(property, listener)) {
            changeSupport.addPropertyChangeListener(property, listener);
        }
    }
    
    public final void removePropertyChangeListener(PropertyChangeListener listener)
    {
        if (changeSupport != null) {
            changeSupport.removePropertyChangeListener(listener);
        }
    }
    
    public final void removePropertyChangeListener(String property,
                                                   PropertyChangeListener listener)
    {
        if (changeSupport != null) {
            changeSupport.removePropertyChangeListener(property, listener);
        }
    }
    
    public final boolean hasPropertyListener(String propertyName,
                                             PropertyChangeListener listener)
    {
        if (changeSupport == null)
            return false;
        // With no listener for the property the answer is false; a null listener then only asks
        // whether any listener exists.
        if (!changeSupport.hasListeners(propertyName))
            return false;
        boolean hasListener = true;
        if (listener != null) {
            PropertyChangeListener[] props;
            props = changeSupport.getPropertyChangeListeners(propertyName);
            hasListener = false;
            if (props != null && props.length > 0) {
                // Matches by reference, not by equals.
                for (int k = 0; k < props.length && !hasListener; k++) {
                    if (props[k] == listener) {
                        hasListener = true;
                    }
                }
            }
        }
        return hasListener;
    }
    
    public final void pushList(KaliList<?> list)
    {
        if (lists == null) {
            lists = new LinkedList<KaliList<?>>();
        }
        synchronized (lists) {
            boolean alreadyInList = false;
            // Compared by reference; pushing the same list twice keeps one record and fires one
            // event.
            for (KaliList<?> l : lists) {
                if (l == list) {
                    alreadyInList = true;
                    break;
                }
            }
            if (!alreadyInList) {
                if (lists.add(list)) {
                    if (changeSupport != null) {
                        changeSupport.firePropertyChange("pushlist", null,
                                                         list);
                    }
                }
            }
        }
    }
    
    public final void popList(KaliList<?> list)
    {
        boolean removed = false;
        boolean inList = false;
        if (lists != null) {
            if (!lists.isEmpty()) {
                synchronized (lists) {
                    Iterator<KaliList<?>> i = lists.iterator();
                    while (i.hasNext()) {
                        // Only the first reference match is removed.
                        if (i.next() == list) {
                            i.remove();
                            removed = true;
                            break;
                        }
                    }
                    if (removed) {
                        // Read while still holding the lock, right after the removal.
                        inList = inList();
                    } else {
                        // Popping a list this entry is not on only logs and changes nothing.
                        CDebug.out("Attempted to popList that we're not on...");
                        CDebug.out(
                                this + "\t" + lists.size());
                        CDebug.out(list);
                    }
                }
            }
        }
        if (removed) {
            // Fired before dispose, which sets changeSupport to null and would otherwise silence
            // the event.
            if (changeSupport != null) {
                changeSupport.firePropertyChange("poplist", list, null);
            }
            if (!inList) {
                dispose();
            }
        }
    }
    
    /**
     * False both before any push and after the last pop.
     */
    public boolean inList()
    {
        if (lists == null) {
            return false;
        }
        synchronized (lists) {
            return !lists.isEmpty();
        }
    }
    
    public List<KaliList<?>> getKaliLists()
    {
        // Returns the internal list itself, or null if nothing was ever pushed; pushList and
        // popList change it in place.
        return lists;
    }
    
    public final int getKaliListSize()
    {
        int size;
        if (lists != null)
            size = lists.size();
        else
            size = 0;
        return size;
    }
    
    public String paramString()
    {
        return toString() + "\t" + ID + "\tlists:" + lists;
    }
    
    @Override
    public String toString()
    {
        String name;
        // A null name gives an empty string, so display and sorting never see null.
        if (this.name != null)
            name = this.name;
        else
            name = "";
        return name;
    }
    
    public int compareTo(DefaultListEntry o)
    {
        // Orders by display name through StringComparator; a null argument sorts after this entry.
        // Names that compare equal fall back to equality, then to the difference of hash codes, so
        // two entries both named "core" with different IDs order by hashCode() minus o.hashCode().
        int comp = o == null ? -1 : StringComparator.INSTANCE
                .compare(toString(), o.toString());
        if (comp == 0) {
            comp = equals(o) ? 0
                    : (hashCode() - (o != null ? o.hashCode() : 0));
        }
        return comp;
    }
}
