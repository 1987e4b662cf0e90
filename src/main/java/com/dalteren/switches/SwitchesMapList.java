/*
 * Keeps a sorted, observable Swing list model of the maps a Switches Server reports: a fixed All
 * Maps entry, then, once any maps exist, a separator and the maps in name order. Two packet
 * listeners feed it. The initializer copies map tables from possibly multi-part packets and marks
 * the list fully initialized on the final part, and the updater applies add, remove and rename
 * events. Both hand the actual list changes to the Swing event thread with invokeLater, and
 * packets with command 1 report an error through their info scalar. Change listeners hear about
 * errors and initialization, list data listeners about entries.
 */
package com.dalteren.switches;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.util.StringComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SwitchesMapList
        extends AbstractListModel
        implements Iterable<SwitchesMapList.MapEntry> {

    public static final MapEntry ALL_MAPS = new MapEntry(
            GUIResources.getText("label", "All Maps"), "");

    /**
     * Kept sorted by MapEntry name order; while non-empty, the model row of maps entry i is i + 2.
     */
    private final List<MapEntry> maps = new ArrayList<MapEntry>(10);

    private boolean initialized = false;
    private String error;

    SwitchesMapList() { }

    public SwitchesEventListener getInitializer() {
        return new MapListInitializer(this);
    }

    public SwitchesEventListener getUpdater() {
        return new MapListUpdater(this);
    }

    public boolean isFullyInitialized() {
        return initialized;
    }

    public String getError() {
        return error;
    }

    @Override
    public Object getElementAt(int index) {
        // Row 0 is ALL_MAPS; with maps present, row 1 is the separator and row i ≥ 2 is maps entry
        // i − 2; with no maps, any row but 0 gives null.
        final Object element;
        if (index == 0) {
            element = ALL_MAPS;
        } else if (maps.size() > 0) {
            if (index == 1) {
                element = GenericComboBoxModel.SEPARATOR;
            } else {
                element = maps.get(index - 2);
            }
        } else {
            element = null;
        }

        return element;
    }

    @Override
    public int getSize() {
        final int size;
        // Three maps give 3 + 2 = 5 rows; an empty list gives the single All Maps row.
        if (maps.isEmpty()) {
            size = 1;
        } else {
            size = maps.size() + 2;
        }
        return size;
    }

    /**
     * Returns a model row: 0 for ALL_MAPS, found position + 2, or, when missing, the binary-search
     * result minus 2, encoding insertion point p as −p − 3; a result of −3 (insert at 2) becomes
     * −5.
     */
    public int indexOf(MapEntry entry) {
        int index;
        if (ALL_MAPS.equals(entry)) {
            index = 0;
        } else {
            index = Collections.binarySearch(maps, entry);
            if (index < 0) {
                index -= 2;
            } else {
                index += 2;
            }
        }
        return index;
    }

    public void addChangeListener(ChangeListener l) {
        // listenerList is inherited from AbstractListModel and holds these beside the list data
        // listeners.
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    @Override
    public Iterator<MapEntry> iterator() {
        return new MapEntryIterator(this);
    }

    protected void fireStateChanged() {
        final ChangeListener[] listeners
                = listenerList.getListeners(ChangeListener.class);
        // The event is created only if a listener exists, and all listeners share it.
        ChangeEvent e = null;
        for (ChangeListener l : listeners) {
            if (e == null) {
                e = new ChangeEvent(this);
            }
            l.stateChanged(e);
        }
    }

    protected void setError(String err) {
        error = err;
        fireStateChanged();
    }

    ////////////////////////

    private int indexOfID(String id) {
        // Scans linearly because maps are sorted by name, not ID; returns an index into maps, or
        // −1 when no entry has this ID.
        final int index;
        if (ALL_MAPS.getID().equals(id)) {
            index = 0;
        } else {
            int idx = -1;
            for (int i = 0; idx < 0 && i < maps.size(); i++) {
                final MapEntry entry = maps.get(i);
                if (entry != null && entry.getID().equals(id)) {
                    idx = i;
                }
            }

            index = idx;
        }
        return index;
    }

    private void add(String name, String id) {
        final MapEntry entry = new MapEntry(name, id);
        // If an entry comparing equal by name is found, the index is non-negative and nothing is
        // added.
        int index = indexOf(entry);

        if (index < 0) {
            // Undoes indexOf's encoding: −5 negated is 5, minus 3 gives maps index 2, reported to
            // listeners as row 4.
            index = -index;
            index -= 3;
            maps.add(index, entry);
            fireIntervalAdded(this, index + 2, index + 2);
        }
    }

    private void remove(int index) {
        // A negative index, such as −1 for an unknown ID, is ignored.
        if (index >= 0) {
            maps.remove(index);
            fireIntervalRemoved(this, index + 2, index + 2);
        }
    }

    private void remove(String id) {
        remove(indexOfID(id));
    }

    private void rename(String id, String name) {
        // Removing and re-adding moves the entry to its sorted position under the new name.
        remove(id);
        add(name, id);
    }

    private void setFullyInitialized(boolean fullyInitialized) {
        final boolean wasInitialized = isFullyInitialized();
        // Listeners are notified only when the flag actually changes.
        if (wasInitialized != fullyInitialized) {
            initialized = fullyInitialized;
            fireStateChanged();
        }
    }

    //////////////////////

    public static class MapEntry implements Comparable<MapEntry> {

        private final String name;
        private final String id;


        /**
         * A null ID is rejected because equals and hashCode use it; a null name is accepted.
         */
        MapEntry(String entryName, String entryId) {
            if (entryId == null) {
                throw new NullPointerException("MapEntry must have a non-null ID.");
            }

            name = entryName;
            id = entryId;
        }

        public String getID() {
            return id;
        }

        @Override
        public int compareTo(MapEntry entry) {
            // Sorting is by name through StringComparator, while equals and hashCode go by ID.
            return StringComparator.INSTANCE.compare(name, entry.name);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof MapEntry && id.equals(((MapEntry) o).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    ////////////////////

    /**
     * {@link SwitchesEventListener} to observe changes to list of operable
     * maps in Switches Server.
     */
    private static class MapListUpdater
            implements SwitchesEventListener, Runnable {

        private static final int ADD    = 0;
        private static final int REMOVE = 1;
        private static final int RENAME = 2;

        private final SwitchesMapList maplist;

        /**
         * Packets whose ID is below the highest seen are ignored; equal IDs pass, so several
         * changes sharing one ID all apply.
         */
        private long lastID = Long.MIN_VALUE;

        private int modType;
        private String mapName;
        private String mapID;

        MapListUpdater(SwitchesMapList list) {
            maplist = list;
        }

        @Override
        public void eventReceived(SwitchesPacket pkt) {
            // A command 1 packet carries an error message in info instead of a change.
            if (pkt.getCommand() != 1L) {
                if (pkt.getID() >= lastID) {
                    lastID = pkt.getID();
                    final String change = pkt.getScalar("change");
                    // Each accepted event gets its own snapshot object, so the values handed to
                    // the event thread are not overwritten by the next packet.
                    final MapListUpdater update = new MapListUpdater(maplist);

                    if ("add".equalsIgnoreCase(change)) {
                        update.modType = ADD;
                    } else if ("remove".equalsIgnoreCase(change)) {
                        update.modType = REMOVE;
                    } else if ("rename".equalsIgnoreCase(change)) {
                        update.modType = RENAME;
                    } else {
                        // Unknown change types get −1, which run ignores.
                        update.modType = -1;
                    }

                    update.mapName = pkt.getScalar("name");
                    update.mapID = pkt.getScalar("map");
                    SwingUtilities.invokeLater(update);
                }
            } else {
                maplist.setError(pkt.getScalar("info"));
            }
        }

        @Override
        public void run() {
            switch (modType) {
                case ADD:
                    maplist.add(mapName, mapID);
                    break;
                case REMOVE:
                    maplist.remove(mapID);
                    break;
                case RENAME:
                    maplist.rename(mapID, mapName);
                    break;
            }
        }
    }

    /**
     * {@link SwitchesEventListener} to perform initial population on
     * {@link SwitchesMapList}.
     */
    private static class MapListInitializer implements SwitchesEventListener {

        private final SwitchesMapList maplist;

        private long lastID = Long.MIN_VALUE;

        MapListInitializer(SwitchesMapList list) {
            maplist = list;
        }

        @Override
        public void eventReceived(SwitchesPacket pkt) {
            if (pkt.getCommand() != 1L) {
                if (pkt.getID() >= lastID) {
                    lastID = pkt.getID();
                    // Each part carries its own map table, and the list counts as fully
                    // initialized only after the final part.
                    SwingUtilities.invokeLater(new MapAdder(maplist, pkt.getTable("map"),
                            pkt.isComplete()));
                }
            } else {
                maplist.setError(pkt.getScalar("info"));
            }
        }
    }

    private static class MapAdder implements Runnable {

        private final SwitchesMapList maplist;
        private final SwitchesTable mapsTable;
        private final boolean listComplete;

        MapAdder(SwitchesMapList maps, SwitchesTable table, boolean lastInsert) {
            maplist = maps;
            mapsTable = table;
            listComplete = lastInsert;
        }

        @Override
        public void run() {
            // Column positions are looked up once by name and used for every row; null rows are
            // skipped.
            final int nameCol = mapsTable.getColumn("name");
            final int idCol = mapsTable.getColumn("map");

            final Iterator<String[]> rows = mapsTable.getRows();
            while (rows.hasNext()) {
                final String[] row = rows.next();
                if (row != null) {
                    maplist.add(row[nameCol], row[idCol]);
                }
            }
            // Runs after every batch, so the flag turns true only with the final part.
            maplist.setFullyInitialized(listComplete);
        }
    }

    private static class MapEntryIterator implements Iterator<MapEntry> {

        private final SwitchesMapList maplist;
        /**
         * A model row, so it also steps over ALL_MAPS and the separator.
         */
        private int index = 0;

        MapEntryIterator(SwitchesMapList list) {
            maplist = list;
        }

        @Override
        public boolean hasNext() {
            return index < maplist.getSize();
        }

        @Override
        public MapEntry next() {
            MapEntry map = null;
            Object element;

            // Skips the separator; ALL_MAPS is itself a MapEntry and so is returned first.
            while (map == null) {
                element = maplist.getElementAt(index++);
                if (element instanceof MapEntry) {
                    map = (MapEntry) element;
                }
            }
            return map;
        }

        @Override
        public void remove() {
            // list model index -> index into maps (ALL_MAPS and separator come first)
            maplist.remove(--index - 2);
        }
    }

}
