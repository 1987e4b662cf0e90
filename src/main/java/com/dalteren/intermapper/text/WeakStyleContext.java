package com.dalteren.intermapper.text;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleContext;

/******************************************************************************
This class is based on javax.swing.text.StyleContext.
 *
 * The cache of immutable attribute sets will have sets garbage collected
 * that are not being referenced outside of the cache.
 * 
 * The StyleContext class provides support for
 * maintaining small collections of AttributeSet sets
 * with significant redundency.  This class can
 * be used by clients that wish to support
 * attribute specifications, and provides a
 * number of services for things like 
 * serialization, representation, etc.
 *
 * Some AttributeSet implementations may choose to delegate
 * to another AttributeSet for resolution.  The
 * StyleContext will take care of turning on a methodology
 * for doing this.
 *
 * @see AttributeSet
 */
public class WeakStyleContext extends StyleContext {

	private static StyleContext defaultContext;
	
	/**
	 * Created on the first call; every later call returns that same instance.
	 */
	public static final StyleContext getDefaultWeakStyleContext() {
		if( defaultContext == null ) {
			defaultContext = new WeakStyleContext();
		}
		return defaultContext;
	}
	
	/**
	 * Cache of immutable AttributeSets
	 */
	private final transient Map<PetiteAttributeSet, WeakReference<PetiteAttributeSet>> attributesPool;
	/**
	 * Scratch set used to build the attributes that are looked up in the cache.
	 */
	private final transient MutableAttributeSet search;
	
	public WeakStyleContext() {
		super();
		// Each value is a weak reference to its own key. A strong value would keep the key
		// reachable and the entry would never be cleared.
		attributesPool = new WeakHashMap<PetiteAttributeSet, WeakReference<PetiteAttributeSet>>();
		// Shared scratch set, which is why every method that fills it is synchronized.
		search = new SimpleAttributeSet(); 
	}
	
    /**
     * Adds an attribute to the given set, and
     * returns the new representative set.  This
     * reclaims the old set as a side effect.  The
     * Attributes must have a valid AttributeSet in
     * them named <code>StyleConstants.ResolveAttribute</code>.
     *
     * @param old the old attribute set
     * @param name the non-null attribute key
     * @param value the attribute value
     * @see MutableAttributeSet#addAttribute
     * @see #reclaim
     */
    public synchronized AttributeSet addAttribute(AttributeSet old, Object name, Object value) {
	// With a threshold of 9, a set of 8 attributes plus one stays pooled and immutable, while 9
	// plus one becomes a mutable copy.
	if ((old.getAttributeCount() + 1) <= getCompressionThreshold()) {
	    // Any call made before this constructor assigns search, for example from the superclass
	    // constructor, finds it null and falls back to the parent's pooling.
	    if (search == null) {
		return super.addAttribute(old, name, value);
	    }
	    search.removeAttributes(search);
	    search.addAttributes(old);
	    search.addAttribute(name, value);
	    // Old is copied into search before it is reclaimed. If the result is the same pooled set,
	    // the decrement here and the increment in getImmutableSet cancel out.
	    reclaim(old);
	    return getImmutableSet();
	} else {
	    MutableAttributeSet ma = getMutableSet(old);
	    ma.addAttribute(name, value);
	    return ma;
	}
    }

    /**
     * Adds a set of attributes to the element.  If any
     * of these attributes are already defined, the new
     * value will replace the old value. 
     *
     * @param old the old attribute set
     * @param attr the attributes to add
     * @see MutableAttributeSet#addAttributes
     * @see #reclaim
     */
    public synchronized AttributeSet addAttributes(AttributeSet old, AttributeSet attr) {
	if ((old.getAttributeCount() + attr.getAttributeCount()) <= getCompressionThreshold()) {
	    search.removeAttributes(search);
	    search.addAttributes(old);
	    search.addAttributes(attr);
	    reclaim(old);
	    return getImmutableSet();
	} else {
	    MutableAttributeSet ma = getMutableSet(old);
	    ma.addAttributes(attr);
	    return ma;
	}
    }

    /**
     * Removes an attribute from the set.  This is a
     * convenience method.
     *
     * @param old the old attribute set
     * @param name the non-null attribute name (key)
     * @see MutableAttributeSet#removeAttribute
     * @see #reclaim
     */
    public synchronized AttributeSet removeAttribute(AttributeSet old, Object name) {
	if ((old.getAttributeCount() - 1) <= getCompressionThreshold()) {
	    search.removeAttributes(search);
	    search.addAttributes(old);
	    search.removeAttribute(name);
	    reclaim(old);
	    return getImmutableSet();
	} else {
	    MutableAttributeSet ma = getMutableSet(old);
	    ma.removeAttribute(name);
	    return ma;
	}
    }

    /**
     * Removes a set of attributes for the element. 
     *
     * @param old the old attribute set
     * @param names the attribute names
     * @see MutableAttributeSet#removeAttributes
     * @see #reclaim
     */
    public synchronized AttributeSet removeAttributes(AttributeSet old, Enumeration<?> names) {
	// The old count is used without subtracting, since it is not known how many of the names are
	// present.
	if (old.getAttributeCount() <= getCompressionThreshold()) {
	    search.removeAttributes(search);
	    search.addAttributes(old);
	    search.removeAttributes(names);
	    reclaim(old);
	    return getImmutableSet();
	} else {
	    MutableAttributeSet ma = getMutableSet(old);
	    ma.removeAttributes(names);
	    return ma;
	}
    }

    /**
     * Removes a set of attributes for the element. 
     *
     * @param old the old attribute set
     * @param attrs the attributes
     * @see MutableAttributeSet#removeAttributes
     * @see #reclaim
     */
    public synchronized AttributeSet removeAttributes(AttributeSet old, AttributeSet attrs) {
	if (old.getAttributeCount() <= getCompressionThreshold()) {
	    search.removeAttributes(search);
	    search.addAttributes(old);
	    search.removeAttributes(attrs);
	    reclaim(old);
	    return getImmutableSet();
	} else {
	    MutableAttributeSet ma = getMutableSet(old);
	    ma.removeAttributes(attrs);
	    return ma;
	}
    }

    /**
     * Gets called when an attribute set is no longer needed.  
     *
     * @param a  the attribute set
     */
    public void reclaim(AttributeSet a) {
	if(a instanceof PetiteAttributeSet) {
	    PetiteAttributeSet sa = (PetiteAttributeSet) a;
	    // Counts handouts from getImmutableSet minus reclaims.
	    sa.nrefs--;
	    if( sa.nrefs <= 0 ) {
	    	// Counts each time a set reaches zero or below, not distinct sets. Pruning resets it.
	    	unusedSets++;
	    	// Example: with 200 pooled sets, pruning waits for more than 20 unused sets. With 50,
	    	// it waits for more than 10.
	    	if( unusedSets > 10 && unusedSets > (attributesPool.size()/10) ) {
				if( SwingUtilities.isEventDispatchThread() ) {
					pruneUnusedSets();
				} else {
					Runnable callRemoveUnused = new Runnable() {
						public void run() {
							pruneUnusedSets();
						}	
					};
					// Off the event thread, pruning is posted to run there later.
					SwingUtilities.invokeLater(callRemoveUnused);				
				}
	    	}    		
	    }

	} else {
	    super.reclaim(a);
	}
    }

	private int unusedSets;

	/**
	 * Inner, not static, because SmallAttributeSet needs an enclosing StyleContext. Lookup by
	 * content relies on SmallAttributeSet's equals and hashCode.
	 */
	public class PetiteAttributeSet extends SmallAttributeSet {
		int nrefs;
		public PetiteAttributeSet(Object[] attributes) {
			super(attributes);
		}
		public PetiteAttributeSet(AttributeSet attrs) {
			super(attrs);
		}
	}

    public String toString() {
		// Pruned first, so only sets still in use are listed.
		pruneUnusedSets();
		StringBuilder s = new StringBuilder();
		for (Iterator<PetiteAttributeSet> sets = attributesPool.keySet().iterator(); sets.hasNext();) {
			SmallAttributeSet set = sets.next();
			s.append(set).append('\n');
		}
		return new String(s);
    }

    /**
     * Creates a small attribute set
     * for a new set of attributes.  This
     * is implemented to create a SmallAttributeSet,
     * and should be implemented to return
     * whatever sort of immutable small
     * attribute set is appropriate for
     * the application.
     */
    protected SmallAttributeSet createSmallAttributeSet(AttributeSet a) {
		// getImmutableSet casts the result to PetiteAttributeSet, so this must keep returning one.
		return new PetiteAttributeSet(a);
    }

    /**
     * If the attribute set is a large collection of attributes, then
     * it can be put into a standard MutableAttributeSet.  This is
     * implemented to create a SimpleAttributeSet, and should be implemented 
     * to return an appropriate large attribute style to keep
     * attributes in.
     *
     * @param a AttributeSet
     */
    MutableAttributeSet getMutableSet(AttributeSet a) {
		// The shared EMPTY set and immutable sets are copied. A set that is already mutable is
		// returned as-is and changed in place.
		if (! (a instanceof MutableAttributeSet) || (a == SimpleAttributeSet.EMPTY)) {
			return createLargeAttributeSet(a);
		}
		return (MutableAttributeSet) a;
    }

    /**
     * The search object is kept filled with enough room to
     * do a compare, and then the current set of attributes are stuffed
     * into it for a search of the immutable sets.
     */
    AttributeSet getImmutableSet() {
		Reference<PetiteAttributeSet> ref;
		PetiteAttributeSet a = null;
		SmallAttributeSet key = createSmallAttributeSet(search);

		// The lookup is by content, so an equal set already pooled is reused.
		ref = attributesPool.get(key);
		if( ref != null ) {
			// The referent can be null only once the collector has cleared it.
			a = ref.get();
		}
		if( a == null ) {
			// The key itself becomes the pooled entry; the pool only
			// holds it weakly.
			a = (PetiteAttributeSet) key;
			attributesPool.put(a, new WeakReference<PetiteAttributeSet>(a));
		}

		// Every handout must be matched by one reclaim.
		a.nrefs++;
		return a;
    }
    
    synchronized void pruneUnusedSets() {
    	// Removals are collected first, because removing from the key set while iterating it
    	// throws ConcurrentModificationException.
    	List<PetiteAttributeSet> rmList = new LinkedList<PetiteAttributeSet>();
     
		// Flush set which are no longer used.
		for( PetiteAttributeSet set: attributesPool.keySet() ) {
			// Dropped even if still referenced elsewhere. A later equal request pools a fresh set.
			if( set.nrefs <= 0 ) {
				rmList.add(set);
			} else {
				Reference<PetiteAttributeSet> ref = attributesPool.get(set);
				if( ref.get() == null ) {
					ref.clear();
					rmList.add(set);
				}
			}
		}
		
		for( PetiteAttributeSet set : rmList ) {
			attributesPool.remove(set);
		}
		unusedSets = 0;
    }
}
