package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GenericSortedMenu;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Comparator;

import javax.swing.MenuSelectionManager;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;

/**
 *  JGenericSortedMenu keeps the items from the first sorted index onward
 *  ordered by its comparator.
 */
public class JGenericSortedMenu extends JGenericMenu implements GenericSortedMenu, MenuKeyListener
{
    protected Comparator<GenericMenuItem> comparator;
    /**
     * Items below this index keep their insertion order and are searched linearly. Items from this
     * index onward are binary-searched, so they must stay ordered by the comparator.
     */
    protected int firstSorted;
    private boolean allowDuplicates;
    private boolean addSeparatorBeforeSortedItems = false;

    public JGenericSortedMenu() {
        if(!CUtils.isMac) {
            // Lets <ENTER> fire the menu when it is armed, see menuKeyReleased() below.
            addMenuKeyListener(this);
        }
    }

    public JGenericSortedMenu(String label) {
        super(label);

        if(CUtils.isWindows) {
            // Here the listener is attached ONLY on Windows
            addMenuKeyListener(this);
        }
    }

    public void setComparator(Comparator<GenericMenuItem> c) {
        comparator = c;
    }

    public int getFirstSorted() {
        return firstSorted;
    }

    public void setFirstSorted(int n) {
        firstSorted = n;
    }

    public boolean allowsDuplicates() {
        return allowDuplicates;
    }

    public void setAllowDuplicates(boolean b) {
        allowDuplicates = b;
    }

    public boolean doesAddSeparatorBeforeSortedItems() {
        return addSeparatorBeforeSortedItems;
    }

    public void setAddSeparatorBeforeSortedItems(boolean b) {
        addSeparatorBeforeSortedItems = b;
    }

    public void add(GenericMenuItem item) {
        // Prevent item from being disposed when it is removed from the menu
        item.setDisposeOnRemoval(false);
        super.add(item);
    }

    public void insert(GenericMenuItem item, int index) {
        // Prevent item from being disposed when it is removed from the menu
        item.setDisposeOnRemoval(false);
        super.insert(item, index);
    }

    public int insert(GenericMenuItem item) {
        // find where we should insert the item
        int i = indexOf(item, getFirstSorted());
        // With duplicates allowed, a match at i is re-encoded as a miss at i. For example, a match
        // at 5 becomes -6, which the next line turns back into 5, so the item goes in next to its
        // equal.
        if (allowsDuplicates() && i >= 0) {
            i = -(i + 1);
        }
        // Decodes a miss into its insertion index, e.g. -4 gives 3. A match when duplicates are
        // not allowed, e.g. 5, becomes -6, so nothing is inserted and the caller gets a negative
        // result.
        i = -(i + 1);

        if (i >= 0)
            insert(item, i);
        /*
         * ELSE, the item is already in the menu and we do not want this
         * to be a duplicate.
         */

        return i;
    }

    public int indexOf(GenericMenuItem key) {
        return indexOf(key, 0);
    }

    /**
     * Returns the found index, or -(insertionIndex + 1) on a miss. It never searches before start.
     * Without a comparator the whole range is searched linearly.
     */
    public int indexOf(GenericMenuItem itemToFind, int start) {
        int end = getMenuItemCount() - 1;
        Comparator<GenericMenuItem> menuComparator = comparator;

        // Handle the case where we have no comparator.
        if(menuComparator == null) {
            return(linearSearch(itemToFind, start, end));
        }

        int first = getFirstSorted();

        // Items in front of the sorted block are not ordered, so they are checked linearly before
        // the binary search takes over at first.
        if(start < first) {
            if(first > end) {
                first = end;
            }

            int index = linearSearch(itemToFind, start, first);

            // if we found it or if there was nothing left for the binary
            // search to look through, then return it.
            if(index >= 0 || first == end) {
                return index;
            }

            start = first;
        }

        // Requires items start..end to be ordered by the comparator. If they are not, the search
        // may miss an item or report a wrong insertion point.
        return binarySearch(itemToFind, start, end, menuComparator);
    }

    protected void added(Component comp) {
        super.added(comp);

        // Add a separator in front of the sorted items when the item count reaches the first sorted index
        if(doesAddSeparatorBeforeSortedItems()) {
            int i = getFirstSorted();

            // The separator goes at i - 1, so a first sorted index of zero never gets one.
            if(i > 0) {
                if(getMenuItemCount() == i) {
                    insertSeparator(i - 1);
                }
            }
        }
    }

    protected void removed(Component comp) {
        super.removed(comp);

        // Remove the separator in front of the sorted items when the item count drops to the first sorted index
        if(doesAddSeparatorBeforeSortedItems()) {
            int i = getFirstSorted();

            if(i > 0) {
                if(getMenuItemCount() == i) {
                    // The separator (if it exists) is at i-1, so we bump it off
                    remove(i - 1);
                }
            }
        }
    }

    /**
     * Searches start..end inclusive. On a miss it returns, for example, -4 when the item belongs
     * at 3.
     */
    private int binarySearch(GenericMenuItem itemToFind, int start, int end, Comparator<GenericMenuItem> menuComparator) {
        int low = start;
        int high = end;

        while(low <= high) {
            int mid = (low + high) / 2;
            GenericMenuItem item = getMenuItem(mid);
            int compare = menuComparator.compare(item, itemToFind);

            if(compare < 0) {
                // item < key
                low = mid + 1;
            }
            else if(compare > 0) {
                 // item > key
                high = mid - 1;
            }
            else {
                // item == key
                return mid;
            }
        }

        // The trick is that if something is not found, the caller still wants to
        // know where it would be found so for a negative return, the value is
        // -(insertionIndex + 1) to make it different than 0.
        return -(low + 1);
    }

    private int linearSearch(GenericMenuItem itemToFind, int start, int end) {

        for(int i = start; i <= end; i++) {
            GenericMenuItem item = getMenuItem(i);
            if(itemToFind.equals(item)) {
                return i;
            }
        }

        // A miss reports the slot just past end. For example, end 4 gives -6, which decodes to
        // insertion index 5.
        return -(end+2);
    }

    public void menuKeyPressed(MenuKeyEvent e) {}

    public void menuKeyReleased(MenuKeyEvent e) {
        // Fire the menu when <ENTER> is released while it is armed and enabled
        if(isArmed() && isEnabled() && (e.getModifiers() == 0) && (e.getKeyCode() == KeyEvent.VK_ENTER)) {
            // Closes the open menu path before firing, so the action runs with the menus
            // dismissed.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            doClick(0);
        }
    }

    public void menuKeyTyped(MenuKeyEvent e) {}
}
