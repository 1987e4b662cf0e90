/*
 * Offers a submenu for moving the selected items of a detection map to another map on the same
 * server. initMenu fetches the non-detection maps, sorted with open and editing maps first. It
 * adds up to five of them as items, or six when only one would be left over; each item's action
 * command carries the map's ID and name. If maps remain, it adds an entry bound to a
 * Vertex2DMoreMoveAction that picks among the rest in a dialog. Choosing an item goes through
 * actionPerformed to the static Vertex2DMoreMoveAction.performAction; createMenuItem uses the
 * factory saved by initMenu, so initMenu must run first.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GenericMenuItemFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.MapList;
import com.dalteren.intermapper.MapListEntry;
import com.dalteren.intermapper.action.SelectedAction;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.Action;

public class Vertex2DMoveAction extends SelectedAction
                          implements GenericMenuPopulator, GenericMenuItemFactory
{
    /**
     * Number of maps shown directly in the menu, and also the cutoff that MapItem.getRuleOffset
     * applies.
     */
    private static final int TENTATIVE_MAX_ITEMS = 5;

    private final Vertex2DMoreMoveAction moreAction;
    /**
     * Set by initMenu and needed by createMenuItem; null until a menu has been built.
     */
    private GenericMenuFactory factory;

    public Vertex2DMoveAction(CIMDocPanel docPanel)
    {
        super("move-action", docPanel);
        moreAction = new Vertex2DMoreMoveAction(docPanel);
    }

    @Override
    public final boolean supportsListView()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see javax.swing.Action#isEnabled()
     */
    @Override
    public final boolean isEnabled()
    {
        boolean isEnabled = false;
        if (docPanel != null)
        {
            if (docPanel.isEnabled() && (map != null) && map.isDetectionMap())
            {
                if (!docPanel.isSelectionEmpty())
                {
                    isEnabled = true;
                }
            }
        }
        return isEnabled;
    }

    @Override
    public final void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled && (map != null) && map.isDetectionMap() && !docPanel.isSelectionEmpty());
    }

    /**
     * Snapshot of one candidate map: whether it is open and being edited is read from the
     * connection at construction and does not change later.
     */
    public static class MapItem implements Comparable<MapItem>
    {
        private final Object id;
        private final String name;
        private final boolean open;
        private final boolean editable;

        public MapItem(IMConnection connection, Object id, String name)
        {
            this.id = id;
            this.name = name;
            Map openMap = connection.getOpenMapByID(id);
            open = (openMap != null);
            editable = (openMap != null) && openMap.isEditing();
        }

        public final String getName()
        {
            return name;
        }

        public final Object getID()
        {
            return id;
        }

        /**
         * Orders open maps before closed ones, then editing maps before the rest, then by name
         * with String.compareTo, which is case-sensitive. Since editable implies open, a sorted
         * list runs open-and-editing, then open only, then closed; for example, an open "Core"
         * sorts before a closed "Access".
         */
        @Override
        public int compareTo(MapItem other)
        {
            if (this.open != other.open)
            {
                return this.open ? -1 : 1;
            }
            if (this.editable != other.editable)
            {
                return this.editable ? -1 : 1;
            }
            return this.name.compareTo(other.name);
        }

        public static ArrayList<MapItem> getSortedMapList(IMConnection connection)
        {
            ArrayList<MapItem> result = new ArrayList<MapItem>();

            MapList ml = MapList.initMapList(connection);
            for (Iterator iterator = ml.iterator(); iterator.hasNext();)
            {
                MapListEntry e = (MapListEntry) iterator.next();
                // Detection maps are dropped, so only non-detection maps are offered as targets.
                if (!e.isDetectionMap())
                {
                    result.add(new MapItem(connection, e.getID(), e.getName()));
                }
            }
            Collections.sort(result);
            return result;
        }

        /**
         * Index where the dialog's list starts, min(5, size); a list of three maps gives 3, so the
         * dialog would get nothing.
         */
        public static int getRuleOffset(ArrayList<MapItem> list)
        {
            return Math.min(TENTATIVE_MAX_ITEMS, list.size());
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public final void actionPerformed(ActionEvent evt)
    {
        // The command was built as ID + ":" + name. A name containing a colon splits into more
        // than two parts, and that pick is ignored. The ID reaches performAction as a String.
        String actionCommand[] = evt.getActionCommand().split(":");
        if (actionCommand.length == 2)
        {
            String id = actionCommand[0];
            String name = actionCommand[1];
            Vertex2DMoreMoveAction.performAction(docPanel, id, name);
        }
    }

    @Override
    public void initMenu(GenericMenu menu, GenericMenuFactory factory)
    {
        this.factory = factory;
        IMConnection connection = docPanel.getServer();

        ArrayList<MapItem> list = MapItem.getSortedMapList(connection);
        int offset = MapItem.getRuleOffset(list);

        int i = 0;
        int size = list.size();

        // Adds entries 0 to offset-1, so the loop leaves i equal to offset.
        for ( ; i < size; ++i)
        {
            if (i >= offset)
            {
                break;
            }

            MapItem item = list.get(i);
            menu.add(createMenuItem(item));
        }

        /** do not allow {@link  TargetMapDialog} to contain only one "other" map */
        if (i < size && i == TENTATIVE_MAX_ITEMS)
        {
            // With exactly six maps, the sixth is added here and none are left for the dialog.
            // With seven, the sixth is added here too, and the dialog, which starts at index five,
            // lists both the sixth and the seventh.
            MapItem item = list.get(i);
            menu.add(createMenuItem(item));
            ++i;
        }

        // When every map is already in the menu, the more entry is left out and its action
        // disabled.
        if (i >= size)
        {
            moreAction.setEnabled(false);
        }
        else
        {
            menu.addSeparator();

            // The more entry's label and mnemonic come from the "other_targetmaps" menu resource;
            // if that lookup returns null, the separator is still added but no entry follows it.
            MenuBuilder menuFactory = new MenuBuilder(null, "imdoc",
                                                      "com/dalteren/resource/menu",
                                                      "com/dalteren/resource/menu_default");
            GenericMenuItem genericMenuItem = menuFactory.createMenuItem("other_targetmaps", factory);

            if (genericMenuItem != null)
            {
                moreAction.putValue(Action.NAME, genericMenuItem.getLabel());
                moreAction.putValue(Action.MNEMONIC_KEY, genericMenuItem.getMnemonic());
                // Vertex2DMoreMoveAction.setEnabled keeps true only for a detection map with a
                // non-empty selection.
                moreAction.setEnabled(true);

                genericMenuItem.setAction(moreAction);

                menu.add(genericMenuItem);
            }
        }
    }

    @Override
    public final GenericMenuItem createMenuItem(Object object)
    {
        MapItem item = (MapItem) object;

        // Uses the factory captured by initMenu; every item shares this action and differs only by
        // label and action command.
        GenericMenuItem menuItem = factory.createMenuItem();

        menuItem.setAction(this);
        menuItem.setLabel(item.getName());
        menuItem.setActionCommand(item.getID() + ":" + item.getName());
        return menuItem;
    }
}
