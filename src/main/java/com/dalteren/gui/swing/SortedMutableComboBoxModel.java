package com.dalteren.gui.swing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * A SortedMutableComboBoxModel is a combobox model that allows dynamic modification.
 * Added elements are placed by a Comparator, if one was provided, or else by the
 * element's Comparable nature.  Entries equal to "Default" are skipped when looking
 * for the insert position.
 */ 
public class SortedMutableComboBoxModel extends GenericMutableComboBoxModel
{
    /**
     * The entry that is ignored when placing new elements.
     */
    public static final String IM5_DEFAULT_SET = "Default";
    
    
    /** The comparator that manages the order of additions to the model. */
    private Comparator<Object> comparator;
    
    
    
    /**
     * Constructs an empty SortedMutableComboBoxModel that sorts Comparable elements
     * by their natural order.
     * 
     * @see #addElement
     */
    public SortedMutableComboBoxModel() 
    {
        // items is inherited; this model fills it only through addElement and insertElementAt.
        items = new ArrayList<Object>(10);
        comparator = null;
    }

    /**
     * Constructs a SortedMutableComboBoxModel that will use the provided Comparator
     * on each element added to the model.
     * 
     * @param comp The Comparator that perform comparisons and therefore the sorting of the
     * model.
     * @see #addElement
     */
    public SortedMutableComboBoxModel(Comparator<Object> comp) 
    {
        this.items = new ArrayList<Object>(10);
        this.comparator = comp;
    }

    /**
     * Constructs a SortedMutableComboBoxModel with the items from the listData
     * that will use the provided Comparator on each element added later.
     * 
     * @param listData The initial contents of the model.
     * @param comp The Comparator used for later additions.
     * @see #addElement
     */
    public SortedMutableComboBoxModel(List<?> listData, Comparator<Object> comp) 
    {
        super(listData);
        comparator = comp;
    }

    /**
     * Constructs a SortedMutableComboBoxModel with the items from the listData
     * that will order future additions based on the element's Comparable nature. 
     * 
     * @param listData The initial contents of the model.
     * @see #addElement
     */
    public SortedMutableComboBoxModel(List<Comparable<Object>> listData) 
    {
        super(listData);
        comparator = null;
    }

    /**
     * Constructs a SortedMutableComboBoxModel with the items from the Object[]
     * that will use the provided Comparator on each element added later.
     * 
     * @param comp The Comparator that perform comparisons and therefore the sorting of the
     * model.
     * @see #addElement
     */
    public SortedMutableComboBoxModel(Object listData[], Comparator<Object> comp) 
    {
        super(listData);
        comparator = comp;
    }

    /**
     * Constructs a SortedMutableComboBoxModel with the items from the Comparable[]
     * listData, inserted as they appear.
     * 
     * @param listData The initial contents of the model.
     * @see #addElement
     */
    public SortedMutableComboBoxModel(Comparable<Object> listData[]) 
    {
        // comparator stays null, so later additions use the elements' Comparable order.
        super(listData);
    }

    /**
     * Adds the element obj to the SortedMutableComboBoxModel.  The element is inserted
     * before the first element that compares greater than it, using the Comparator
     * if one was given, or else the element's Comparable nature.  Otherwise the element
     * is added at the end.
     * <p>
     * <i>Note</i>: Elements that cannot be compared with obj are skipped.
     * </p>
     * @param obj The object to add to the model.
     * @see SortedMutableComboBoxModel#SortedMutableComboBoxModel()
     */
     @SuppressWarnings("unchecked")
    public void addElement(Object obj)
    {
        // A comparator takes precedence. Without one, a non-Comparable obj is appended at the end.
        if (comparator != null) 
            {
            ListIterator<?> itr = items.listIterator();
            while (itr.hasNext()) 
                {
                try 
                    {
                    final Object other = itr.next();
                    // "Default" never serves as an insert point, so new elements are placed only
                    // relative to the other entries. This literal has the same value as
                    // IM5_DEFAULT_SET.
                    if ("Default".equals(other)) 
                        {
                        continue;
                        }
                    // An element the comparator cannot handle throws ClassCastException and is
                    // skipped.
                    final int cmp = comparator.compare(obj, other);
                    // Strictly less, so obj goes after existing equal elements. For example,
                    // adding b to [a, c] stops at c and inserts at index 1.
                    if (cmp < 0) 
                        {
                        // previousIndex is the index of other, so obj lands just before it. The
                        // method returns at once because the iterator must not be used after the
                        // list is modified.
                        insertElementAt(obj, itr.previousIndex());
                        return;
                        }
                    }
                catch (ClassCastException e) {}
                }
            }
        else if  (obj instanceof Comparable) {
            final Comparable comp = (Comparable)obj;
            final ListIterator<?> itr = items.listIterator();
            while (itr.hasNext()) {
                try {
                    final Object other = itr.next();
                    if ("Default".equals(other)) {
                        continue;
                    }
                    // A raw compareTo may throw ClassCastException for an unlike element, which is
                    // then skipped.
                    final int cmp = comp.compareTo(other);
                    if (cmp < 0) {
                        insertElementAt(obj, itr.previousIndex());
                        return;
                    }
                    }
                catch (ClassCastException e) {}
                }
            }
        // No greater element found: append at the end.
        super.addElement(obj);
    }
    
    
}
