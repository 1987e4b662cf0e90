/*
 * Presents another TreeModel with every node's children reordered by a comparator, and rewrites
 * the wrapped model's events into the indices of this view. getOrder builds, on first request for
 * each parent, an array that maps view index to model index using a stable merge sort, and keeps
 * it in a weak map. getChild translates through that array, and getIndexOfChild through its
 * inverse from toView. Each event from the wrapped model first drops or rebuilds the cached orders
 * it affects and is then fired again to this sorter's own listeners. Changing the comparator or
 * the direction goes through reorder, which fires a structure change and puts back the selection
 * of the TreeSelectionModel given to setSelectionModel.
 */
package com.dalteren.gui.swing;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A sorted view of another <code>TreeModel</code>. The children of each node are shown in the
 * order of the comparator, optionally reversed; nodes the comparator finds equal keep the order of
 * the wrapped model. The events of the wrapped model are passed on with the child indices of this
 * view.
 */
public class TreeSorter
    implements TreeModel, TreeModelListener
{
    protected TreeModel model;
    protected Comparator<Object> comparator;
    protected boolean reverseSort;
    protected TreeSelectionModel selectionModel;
    protected final EventListenerList listenerList = new EventListenerList();

    /**
     * For each parent whose children have been asked for, the model index of the child at each
     * view index. An entry lives as long as listeners may rely on that order, and no longer than
     * its parent node.
     */
    private final Map<Object, int[]> orders = new WeakHashMap<Object, int[]>();

    public TreeSorter( TreeModel model, Comparator<Object> comparator )
    {
        this.comparator = comparator;
        // setModel also registers this sorter with the wrapped model and empties the cache of
        // orders, so a new sorter starts with no cached order.
        setModel( model );
    }

    public TreeModel getModel()
    {
        return model;
    }

    /**
     * Wraps another model. Listeners are told that the whole tree has changed.
     */
    public void setModel( TreeModel newModel )
    {
        if ( model != null ) {
            // The sorter stops listening to the old model, so events from a model it no longer
            // shows cannot disturb the cache.
            model.removeTreeModelListener( this );
        }
        model = newModel;
        if ( model != null ) {
            model.addTreeModelListener( this );
        }
        // With a null path, resort clears every cached order and fires a structure change rooted
        // at the new root. If the new model is null or has no root, the event carries a null path.
        resort( null );
    }

    /**
     * The selection of the tree showing this sorter. It is kept across the structure changes that
     * a new sort order causes.
     */
    public void setSelectionModel( TreeSelectionModel selectionModel )
    {
        this.selectionModel = selectionModel;
    }

    public Comparator<Object> getComparator()
    {
        return comparator;
    }

    /**
     * Sorts the tree with the comparator; null leaves the children in model order.
     */
    public void setComparator( Comparator<Object> c )
    {
        // The test is by identity, so passing a different but equal comparator still resorts the
        // whole tree.
        if ( c != comparator ) {
            comparator = c;
            // reorder is used rather than resort, so that paths the structure change deselects are
            // selected again afterwards.
            reorder( null );
        }
    }

    public boolean isReverseSort()
    {
        return reverseSort;
    }

    public void setReverseSort( boolean b )
    {
        if ( b != reverseSort ) {
            reverseSort = b;
            reorder( null );
        }
    }

    /**
     * Sorts child indices ascending, as TreeModelEvents need them, keeping each node paired with
     * its index. childCount is the number of children of their parent.
     */
    public static void sort( int[] indices, Object[] nodes, int childCount )
    {
        // This is an insertion sort that keeps each node next to its index. Equal indices never
        // swap, because only strictly larger entries are shifted. For example, indices [4, 1, 3]
        // with nodes [d, b, c] become [1, 3, 4] with [b, c, d].
        for ( int i = 1; i < indices.length; i++ ) {
            int index = indices[i];
            Object node = nodes[i];
            int j = i;
            for ( ; j > 0 && indices[j - 1] > index; j-- ) {
                indices[j] = indices[j - 1];
                nodes[j] = nodes[j - 1];
            }
            indices[j] = index;
            nodes[j] = node;
        }
    }

    // TreeModel

    public Object getRoot()
    {
        return ( model != null ) ? model.getRoot() : null;
    }

    public Object getChild( Object parent, int index )
    {
        // index is a view index, and the order array turns it into the model index the wrapped
        // model understands. The first call for a parent sorts its children. An index beyond the
        // child count throws ArrayIndexOutOfBoundsException.
        return model.getChild( parent, getOrder( parent )[index] );
    }

    public int getChildCount( Object parent )
    {
        // Sorting changes only the order of the children, never their number, so the count comes
        // straight from the wrapped model.
        return model.getChildCount( parent );
    }

    public boolean isLeaf( Object node )
    {
        return model.isLeaf( node );
    }

    public void valueForPathChanged( TreePath path, Object newValue )
    {
        model.valueForPathChanged( path, newValue );
    }

    public int getIndexOfChild( Object parent, Object child )
    {
        // A -1 from the model, meaning the child was not found, is returned as it is, without
        // translation.
        int index = model.getIndexOfChild( parent, child );
        if ( index >= 0 ) {
            // toView inverts the order array. With order [2, 0, 1], model child 0 sits at view
            // index 1.
            index = toView( getOrder( parent ) )[index];
        }
        return index;
    }

    public void addTreeModelListener( TreeModelListener l )
    {
        listenerList.add( TreeModelListener.class, l );
    }

    public void removeTreeModelListener( TreeModelListener l )
    {
        listenerList.remove( TreeModelListener.class, l );
    }

    // TreeModelListener: the wrapped model's events, translated to this view

    /**
     * Changed children that now sort elsewhere reorder their parent; otherwise the change is
     * passed on at the children's view indices.
     */
    public void treeNodesChanged( TreeModelEvent e )
    {
        Object parent = getParent( e );
        int[] indices = e.getChildIndices();
        // An event with no parent or no indices concerns the root or a node as a whole. It is
        // passed on with its path and arrays unchanged, because there are no child positions to
        // translate.
        if ( parent == null || indices == null ) {
            fire( 0, new TreeModelEvent( this, e.getTreePath(), indices, e.getChildren() ) );
        }
        else {
            // This is the order that listeners last saw for these children, or null if none was
            // ever asked for.
            int[] order = orders.get( parent );
            // The cached order is stale if a changed child no longer sorts between its neighbours,
            // for example after being renamed from b to z among a, c, d.
            if ( order == null || ! isStillSorted( parent, order, indices ) ) {
                orders.remove( parent );
                int[] newOrder = getOrder( parent );
                // If the fresh order differs from the one listeners hold, the children moved, and
                // a structure change below the parent replaces the change event. If the orders are
                // equal, or nothing was cached before, the change is reported at positions that
                // are still valid.
                if ( order != null && ! Arrays.equals( order, newOrder ) ) {
                    reorder( e.getTreePath() );
                    return;
                }
                order = newOrder;
            }
            // The indices are translated through the current order. For example, with order [2, 0,
            // 1], a change to model child 0 is fired at view index 1.
            fire( 0, toViewEvent( e, parent, order ) );
        }
    }

    public void treeNodesInserted( TreeModelEvent e )
    {
        Object parent = getParent( e );
        if ( parent == null || e.getChildIndices() == null ) {
            resort( e.getTreePath() );
        }
        else {
            if ( e.getChildren() != null ) {
                for ( Object child : e.getChildren() ) {
                    // Inserted nodes may still hold cached orders from an earlier place in the
                    // tree. forget drops those orders together with the orders of the nodes'
                    // descendants.
                    forget( child );
                }
            }
            // The parent's order is rebuilt before the event is translated, so the new children
            // have view indices inside an order that already contains them.
            orders.remove( parent );
            fire( 1, toViewEvent( e, parent, getOrder( parent ) ) );
        }
    }

    /**
     * The removed children's view indices come from the order listeners last saw. Without one the
     * parent is reported as restructured.
     */
    public void treeNodesRemoved( TreeModelEvent e )
    {
        Object parent = getParent( e );
        // The old order is removed at once, because its length no longer matches the model. The
        // next getOrder sorts the remaining children again.
        int[] oldOrder = ( parent != null ) ? orders.remove( parent ) : null;
        // Without the old order, the view positions that the removed children had cannot be found,
        // so the whole parent is reported as restructured.
        if ( oldOrder == null || e.getChildIndices() == null || e.getChildren() == null ) {
            resort( e.getTreePath() );
        }
        else {
            // The removed nodes are no longer in the model to be asked about their children.
            for ( Object child : e.getChildren() ) {
                orders.remove( child );
            }
            // The event supplies the removed children, so toViewEvent never asks the model for
            // nodes that are no longer there. It translates their model indices through the old
            // order.
            fire( 2, toViewEvent( e, parent, oldOrder ) );
        }
    }

    public void treeStructureChanged( TreeModelEvent e )
    {
        resort( e.getTreePath() );
    }

    /**
     * Drops the sort orders below path and tells the listeners that everything below path, or the
     * whole tree if path is null, has changed.
     */
    protected void resort( TreePath path )
    {
        // A null path, or a path holding only the root, affects every node, so the whole cache is
        // emptied. A deeper path drops only the orders of its subtree.
        if ( path == null || path.getParentPath() == null ) {
            orders.clear();
        }
        else {
            forget( path.getLastPathComponent() );
        }
        if ( path == null && getRoot() != null ) {
            // Listeners get a path to the root instead of null whenever a root exists.
            path = new TreePath( getRoot() );
        }
        fire( 3, new TreeModelEvent( this, path ) );
    }

    /**
     * Resorts below path for a new order of the same nodes, so the selected paths stay valid and
     * are selected again.
     */
    private void reorder( TreePath path )
    {
        // A new sort order moves the same node objects, so the saved paths stay valid. They are
        // selected again only if the structure change removed some of them, which the comparison
        // of counts below detects.
        TreePath[] selection = ( selectionModel != null ) ? selectionModel.getSelectionPaths() : null;
        resort( path );
        if ( selection != null && selectionModel.getSelectionCount() != selection.length ) {
            selectionModel.setSelectionPaths( selection );
        }
    }

    /**
     * Returns the model index of each view index of parent's children, sorting them first if
     * needed.
     */
    protected int[] getOrder( Object parent )
    {
        int count = model.getChildCount( parent );
        int[] order = orders.get( parent );
        // A cached order whose length no longer matches the child count is thrown away and
        // rebuilt. This is also how treeNodesRemoved forces a new sort.
        if ( order == null || order.length != count ) {
            Object[] children = new Object[count];
            order = new int[count];
            // Each child is fetched once here, so the sort never calls back into the model.
            for ( int i = 0; i < count; i++ ) {
                children[i] = model.getChild( parent, i );
                order[i] = i;
            }
            // Without a comparator the order stays the identity, and view index equals model
            // index.
            if ( comparator != null ) {
                // Both arrays start as the identity. The merge sort relies on this, because it
                // swaps the roles of source and target at each level.
                shuttlesort( order.clone(), order, 0, count, children );
            }
            orders.put( parent, order );
        }
        return order;
    }

    /**
     * A stable merge sort of the model indices in from into to, by the children they index. It
     * tolerates comparators that are not consistent.
     */
    private void shuttlesort( int[] from, int[] to, int low, int high, Object[] children )
    {
        // A range of zero or one element is already sorted. Because both arrays held the same
        // values at the start, that element is already in place in the target.
        if ( high - low < 2 ) {
            return;
        }
        // The unsigned shift keeps the midpoint correct even if low + high would overflow.
        int middle = ( low + high ) >>> 1;
        // Each half is sorted into from, with to as its source. The two arrays trade roles at each
        // level, so no third buffer is needed.
        shuttlesort( to, from, low, middle, children );
        shuttlesort( to, from, middle, high, children );

        int p = low;
        int q = middle;
        for ( int i = low; i < high; i++ ) {
            // A result of zero takes the left element, which keeps children that compare equal in
            // model order. Once one half is used up, the other half is copied. For example,
            // children c, a, b at model indices 0 to 2 end in order [1, 2, 0].
            if ( q >= high || ( p < middle && compare( children[from[p]], children[from[q]] ) <= 0 ) ) {
                to[i] = from[p++];
            }
            else {
                to[i] = from[q++];
            }
        }
    }

    private int compare( Object o1, Object o2 )
    {
        int result = comparator.compare( o1, o2 );
        // Reversing negates each comparison instead of reversing the result. Children that compare
        // equal therefore still keep model order in reverse mode.
        return reverseSort ? -result : result;
    }

    /**
     * Whether the children at the model indices still sort between their neighbours in order,
     * where equal children keep model order.
     */
    private boolean isStillSorted( Object parent, int[] order, int[] indices )
    {
        // Without a comparator the order is the identity, and no change can break it.
        if ( comparator == null ) {
            return true;
        }
        // A different child count means the cached order no longer describes the children, so they
        // must be sorted again.
        if ( order.length != model.getChildCount( parent ) ) {
            return false;
        }
        int[] view = toView( order );
        for ( int index : indices ) {
            // v is the view position of the changed child, which is checked against both
            // neighbours. For example, a changed child at view 2 is compared with the children at
            // views 1 and 3.
            int v = view[index];
            if ( ( v > 0 && ! inOrder( parent, order[v - 1], index ) ) ||
                 ( v < order.length - 1 && ! inOrder( parent, index, order[v + 1] ) ) ) {
                return false;
            }
        }
        return true;
    }

    private boolean inOrder( Object parent, int a, int b )
    {
        int result = compare( model.getChild( parent, a ), model.getChild( parent, b ) );
        // Ties are broken by model index, the same rule the merge sort applies. An order that is
        // still valid therefore passes this test.
        return result < 0 || ( result == 0 && a < b );
    }

    private static int[] toView( int[] order )
    {
        int[] view = new int[order.length];
        for ( int i = 0; i < order.length; i++ ) {
            // Each model index gets its view index. Order [2, 0, 1] gives view [1, 2, 0].
            view[order[i]] = i;
        }
        return view;
    }

    private static Object getParent( TreeModelEvent e )
    {
        TreePath path = e.getTreePath();
        return ( path != null ) ? path.getLastPathComponent() : null;
    }

    /**
     * Drops the sort orders of node and of its descendants that have one.
     */
    private void forget( Object node )
    {
        // The recursion continues only below a node that had a cached order. The walk stops
        // wherever no order was ever built.
        if ( orders.remove( node ) != null ) {
            int count = model.getChildCount( node );
            for ( int i = 0; i < count; i++ ) {
                forget( model.getChild( node, i ) );
            }
        }
    }

    private TreeModelEvent toViewEvent( TreeModelEvent e, Object parent, int[] order )
    {
        int[] view = toView( order );
        // The arrays are copied, so the wrapped model's event is never changed.
        int[] indices = e.getChildIndices().clone();
        Object[] children = e.getChildren();
        // Children the event leaves out are fetched from the model at their model indices, before
        // those indices are converted.
        children = ( children != null ) ? children.clone() : new Object[indices.length];
        for ( int i = 0; i < indices.length; i++ ) {
            if ( children[i] == null ) {
                children[i] = model.getChild( parent, indices[i] );
            }
            // The conversion comes after the lookup, because getChild above needs the model index.
            indices[i] = view[indices[i]];
        }
        // Listeners of TreeModelEvents expect ascending child indices. Translated indices can come
        // out of order, so they are sorted here, with each node kept next to its index.
        sort( indices, children, order.length );
        return new TreeModelEvent( this, e.getTreePath(), indices, children );
    }

    private void fire( int type, TreeModelEvent e )
    {
        Object[] listeners = listenerList.getListenerList();
        // Listeners are notified from last to first. type selects the callback: 0 changed, 1
        // inserted, 2 removed, and anything else a structure change.
        for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
            if ( listeners[i] == TreeModelListener.class ) {
                TreeModelListener l = (TreeModelListener)listeners[i + 1];
                switch ( type ) {
                    case 0: l.treeNodesChanged( e ); break;
                    case 1: l.treeNodesInserted( e ); break;
                    case 2: l.treeNodesRemoved( e ); break;
                    default: l.treeStructureChanged( e ); break;
                }
            }
        }
    }
}
