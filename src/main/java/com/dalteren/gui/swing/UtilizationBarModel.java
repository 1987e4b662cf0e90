/*
 * Holds a maximum value and an ordered list of usages, each identified by an id and carrying a
 * value and a category. Listeners are notified after each change that the model performs. Usages
 * are found by id through a linear scan. Their equality and hash are based on the id alone. Each
 * category arrives as a display string and is parsed case-insensitively, falling back to UNKNOWN.
 * The available amount is not stored: it is recomputed on each call as the maximum minus the sum
 * of all usage values.
 */
package com.dalteren.gui.swing;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Model for {@link UtilizationBar}
 */
public class UtilizationBarModel
{
    private final EventListenerList listenerList = new EventListenerList();
    /**
     * Keeps insertion order and accepts duplicate ids; every entry is counted by getAvailable.
     */
    private final List<UtilizationBarModel.Usage> usageValues = new LinkedList<UtilizationBarModel.Usage>();
    private BigInteger maxValue;

    public UtilizationBarModel(BigInteger max)
    {
        setMaxValue(max);
    }

    public void addChangeListener(ChangeListener l)
    {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l)
    {
        listenerList.remove(ChangeListener.class, l);
    }

    public ChangeListener[] getChangeListeners()
    {
        return listenerList.getListeners(ChangeListener.class);
    }

    public void setMaxValue(BigInteger max)
    {
        // Null is stored as zero, so getMaxValue never returns null once constructed.
        if (max == null)
        {
            max = BigInteger.ZERO;
        }
        // Listeners are notified only when the value actually changes, e.g. setting 100 twice
        // fires once.
        if (maxValue == null || !maxValue.equals(max))
        {
            maxValue = max;
            fireStateChanged();
        }
    }

    public BigInteger getMaxValue()
    {
        return maxValue;
    }

    /**
     * Recomputed on every call in one pass; it goes negative when usages exceed the maximum, e.g.
     * max 100 with usages 70 and 50 gives -20.
     */
    public BigInteger getAvailable()
    {
        BigInteger used = BigInteger.ZERO;
        for (UtilizationBarModel.Usage u : usageValues)
        {
            used = used.add(u.getValue());
        }
        return getMaxValue().subtract(used);
    }

    public void addUsage(Object id, String name, BigInteger value, String type)
    {
        // Appended without checking for an existing id, so adding id "a" twice keeps two entries.
        usageValues.add(new UtilizationBarModel.Usage(id, name, value, type));
        fireStateChanged();
    }

    public void removeUsage(Object id)
    {
        UtilizationBarModel.Usage usage = getUsage(id);

        // getUsage finds the first entry with this id, and remove deletes the first equal entry;
        // with duplicates, one call removes one of them.
        if (usage != null && usageValues.remove(usage))
        {
            fireStateChanged();
        }
    }

    public Iterator<UtilizationBarModel.Usage> getUsages()
    {
        // A live iterator over the internal list; changes made through it fire no change event.
        return usageValues.iterator();
    }

    protected void fireStateChanged()
    {
        // Iterates over a snapshot array, so listeners that add or remove listeners while handling
        // the event do not disturb this loop.
        ChangeListener[] listeners = getChangeListeners();
        ChangeEvent e = null;

        for (ChangeListener l : listeners)
        {
            if (e == null)
            {
                e = new ChangeEvent(this);
            }
            l.stateChanged(e);
        }
    }

    private UtilizationBarModel.Usage getUsage(Object id)
    {
        UtilizationBarModel.Usage foundUsage = null;

        Iterator<UtilizationBarModel.Usage> itr = usageValues.iterator();
        // Stops at the first match; null entries are skipped, and the result is null when no id
        // matches.
        while (foundUsage == null && itr.hasNext())
        {
            UtilizationBarModel.Usage u = itr.next();
            if (u != null && id.equals(u.getID()))
            {
                foundUsage = u;
            }
        }

        return foundUsage;
    }

    /**
     * Class containing a usage as defined by an ID, displayable name,
     * current value and the Type of usage.
     */
    public static class Usage
    {
        /**
         * Each constant carries a display name that is also its toString; EVENTS shows as "Event"
         * and LOGS as "Log".
         */
        public static enum Type
        {
            UNKNOWN("Unknown"), OTHER("Other"), CHARTS("Charts"), DATABASE("Database"),
            MAINTENANCE("Maintenance"), EVENTS("Event"), LOGS("Log"), FUTURE("Future");

            public final String name;

            Type(final String n)
            {
                name = n;
            }

            @Override
            public String toString()
            {
                return name;
            }

            /**
             * Matches the display name ignoring case, not the constant name: "database" gives
             * DATABASE, but "Events" matches nothing and returns null.
             */
            public static UtilizationBarModel.Usage.Type parseType(String typeName)
            {
                UtilizationBarModel.Usage.Type foundType = null;

                UtilizationBarModel.Usage.Type[] values = values();
                for (int i = 0; i < values.length; i++)
                {
                    UtilizationBarModel.Usage.Type t = values[i];
                    if (typeName.equalsIgnoreCase(t.toString()))
                    {
                        foundType = t;
                    }
                }
                return foundType;
            }
        }

        private final Object ID;
        private final String name;
        private BigInteger value;
        private Type type;

        /**
         * The type string goes through setType, so an unrecognised category is stored as UNKNOWN
         * rather than null.
         */
        public Usage(Object id, String localizedName, BigInteger currentValue, String type)
        {
            ID = id;
            name = localizedName;
            setValue(currentValue);
            setType(type);
        }

        public Object getID()
        {
            return ID;
        }

        public void setValue(BigInteger value)
        {
            this.value = value;
        }

        public BigInteger getValue()
        {
            return value;
        }

        public void setType(String typeID)
        {
            UtilizationBarModel.Usage.Type t = null;

            try
            {
                t = UtilizationBarModel.Usage.Type.parseType(typeID);
            }
            catch (IllegalArgumentException notfound)
            {
                t = null;
            }
            finally
            {
                // Runs in finally so type is always assigned, with UNKNOWN for any name parseType
                // does not match.
                if (t == null)
                {
                    t = UtilizationBarModel.Usage.Type.UNKNOWN;
                }
                type = t;
            }
        }

        public Type getType()
        {
            return type;
        }

        /**
         * Hash and equality use only the id, so two usages with the same id are equal whatever
         * their value, name or type.
         */
        @Override
        public int hashCode()
        {
            return (ID == null) ? 0 : ID.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof UtilizationBarModel.Usage))
                return false;
            UtilizationBarModel.Usage other = (UtilizationBarModel.Usage) obj;
            if (ID == null)
            {
                if (other.ID != null)
                    return false;
            }
            else if (!ID.equals(other.ID))
            {
                return false;
            }
            return true;
        }

        @Override
        public String toString()
        {
            // Returns the localized name given at construction, for display.
            return name;
        }
    }

}
