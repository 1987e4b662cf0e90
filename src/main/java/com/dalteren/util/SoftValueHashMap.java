/*
 * Maps keys to values that are held only through soft references, so the garbage collector may
 * reclaim values under memory pressure while the keys stay in a backing HashMap. Each stored value
 * is wrapped in a KeyedReference that remembers its key and is registered with one shared
 * reference queue. put, remove, clear and entry-set removal first drain that queue and drop keys
 * whose values were collected. get, containsKey and size do not drain it, so a reclaimed key still
 * counts and maps to null until then. The entry-set view wraps the backing map's live entry set
 * and hands out SoftEntry objects that hold the value read during iteration.
 */
package com.dalteren.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
* A <tt>Map</tt> implementation similar to <tt>java.util.HashMap</tt>,
* <i>except</i> that it stores all of its <i>values</i> in
* {@link java.lang.ref.SoftReference}s.  So, an instantiated
* <tt>SoftValueHashMap</tt> may very well have many more entries than a
* <tt>HashMap</tt>; yet, this structure is more memory sensitive.
*
* <p>
* At what capacity a given value will remain in memory is <i>unknown</i>,
* but rest assured they will all be cleared if <tt>OutOfMemoryError</tt>
* is imminent.
* </p>
*
* <p>
* This essential <code>Map</code> implementation is dependent on an
* underlying <code>HashMap</code> for its collection-oriented aspects.
* </p>
*
* <p>
* Like <i>any</i> standard non-synchronized <code>Map</code>
* implementation, this class is <b>not</b> thread-safe.
* </p>
*
* @see java.util.Map
* @see java.lang.ref.SoftReference
* @see java.util.HashMap
* @see java.util.WeakHashMap
*/
public class SoftValueHashMap<K, V> extends AbstractMap<K, V> {

  /** The <code>ReferenceQueue</code> that remembers the <code>SoftReference</code>s garbage collected. */
  private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

  /** The collection-based <code>Map</code> upon which the collection-oriented methods of this <code>Map</code> depend. */
  private final Map<K, Reference<V>> map;

  /** The <code>Set</code> view of this <code>Map</code>'s <code>Entry</code>s. */
  private Set<Map.Entry<K, V>> entrySet = null;


  /**
   * A Test class for the <code>SoftValueHashMap</code>.
   */
  public static class Test {

    /**
     * Fills the map with nine entries: word keys One to Five, then string keys "6" to "9", each
     * mapped to the matching autoboxed integer.
     */
    private static void initMap( Map<String, Integer> map ) {
      map.put( "One", new Integer( 1 ) );
      map.put( "Two", new Integer( 2 ) );
      map.put( "Three", new Integer( 3 ) );
      map.put( "Four", new Integer( 4 ) );
      map.put( "Five", new Integer( 5 ) );

      for( int i = 6; i < 10; i++ )
        map.put( String.valueOf( i ), i );
    }

    /**
     * Prints lookups for the five word keys, then each view twice, once through toString and once
     * by iterating, followed by containment checks and sizes. Only reads are made, so the map is
     * not modified.
     */
    private static void print( Map<String, Integer> map ) {
      System.out.println( "One=" + String.valueOf( map.get( "One" ) ) );
      System.out.println( "Two=" + String.valueOf( map.get( "Two" ) ) );
      System.out.println( "Three=" + String.valueOf( map.get( "Three" ) ) );
      System.out.println( "Four=" + String.valueOf( map.get( "Four" ) ) );
      System.out.println( "Five=" + String.valueOf( map.get( "Five" ) ) );

      System.out.println( "Map:         " + map );
      Set<Map.Entry<String, Integer>> entries = map.entrySet();
      System.out.println( "entrySet() : " + entries );
      System.out.print( "Map.Entry's: " );

      for( Map.Entry<String, Integer> e: entries ) {
        System.out.print( e );
        System.out.print( ',' );
      }

      System.out.println();

      Collection<Integer> values = map.values();
      System.out.println( "values():    " + values );
      System.out.print( "values:      " );

      for( Integer i: values ) {
        System.out.print( i );
        System.out.print( ',' );
      }

      System.out.println();

      Set<String> keys = map.keySet();
      System.out.println( "keySet():    " + keys );
      System.out.print( "keys:        " );

      for( String s: keys) {
        System.out.print( s );
        System.out.print( ',' );
      }

      System.out.println();

      System.out.println( "containsKey \"One\": " + map.containsKey( "One" ) );
      // No key is "1", because the numbered keys start at "6", so this prints false.
      System.out.println( "containsKey '1': " + map.containsKey( "1" ) );
      System.out.println( "containsValue 1:     " + map.containsValue( Integer.valueOf( 1 ) ) );

      System.out.println( "size: " + map.size() + " isEmpty(): " + map.isEmpty() );
      System.out.println( "entrySet().size() : " + entries.size() + "\tisEmpty() : " + entries.isEmpty() );

    }

    /**
     * Runs one scripted sequence against the given map so that the output for a HashMap and for a
     * SoftValueHashMap can be compared line by line. Each step prints its result instead of
     * asserting it.
     */
    private static void testMap( Map<String, Integer> map ) throws InterruptedException {

      System.out.println( "\n\n*****\nTesting " + map.getClass() );
      initMap( map );
      print( map );

      // The two-second pause lets any soft values reclaimed in the meantime show up as null in the
      // reprint.
      Thread.sleep( 2000L );
      System.out.println( map );

      Map<String, Integer> cloneMap = null;

      try {
        // Builds an empty map of the same class through its public no-argument constructor. If
        // reflection fails, the catches print the trace and cloneMap stays null, which the later
        // steps check for.
        cloneMap = map.getClass().newInstance();

      } catch( IllegalAccessException err ) {
        err.printStackTrace();

      } catch( InstantiationException e ) {
        e.printStackTrace();
      }

      System.out.println( "cloneMap:" );

      if( cloneMap != null ) {
        initMap( cloneMap );
        print( cloneMap );

      } else
        System.out.println( "null cloneMap" );

      // equals(null) is false for any map; the comparisons with cloneMap exercise equals and
      // hashCode in both directions, for the maps and for their entry sets.
      System.out.println( "map.equals( null ) : " + map.equals( null ) );
      System.out.println( "map.equals( cloneMap ) : " + map.equals( cloneMap ) );

      if( cloneMap != null ) {
        System.out.println( "cloneMap.equals( map ) : " + cloneMap.equals( map ) );
        System.out.println( "hashes == " + ( map.hashCode() == cloneMap.hashCode() ) );
        System.out.println( "map.entrySet().equals( cloneMap.entrySet() ) : " + map.entrySet().equals( cloneMap.entrySet() ) );
        System.out.println( "cloneMap.entrySet().equals( map.entrySet() ) : " + cloneMap.entrySet().equals( map.entrySet() ) );
        System.out.println( "map.entrySet().hashCode() == cloneMap.entrySet().hashCode() : " + ( map.entrySet().hashCode() == cloneMap.entrySet().hashCode() ) );
      }

      // After clear, the comparisons against the still-filled cloneMap show a mismatch; putAll
      // then copies all nine entries back.
      map.clear();
      System.out.println( "cleared map." );

      print( map );
      System.out.println( "map.equals( null ) : " + map.equals( null ) );
      System.out.println( "map.equals( cloneMap ) : " + map.equals( cloneMap ) );

      if( cloneMap != null ) {
        System.out.println( "cloneMap.equals( map ) : " + cloneMap.equals( map ) );
        System.out.println( "hashes == " + ( map.hashCode() == cloneMap.hashCode() ) );
        System.out.println( "map.entrySet().equals( cloneMap.entrySet() ) : " + map.entrySet().equals( cloneMap.entrySet() ) );
        System.out.println( "cloneMap.entrySet().equals( map.entrySet() ) : " + cloneMap.entrySet().equals( map.entrySet() ) );
        System.out.println( "map.entrySet().hashCode() == cloneMap.entrySet().hashCode() : " + ( map.entrySet().hashCode() == cloneMap.entrySet().hashCode() ) );
      }

      if( cloneMap != null ) {
        System.out.println( "map.putAll( cloneMap )" );
        map.putAll( cloneMap );
        print( map );
        System.out.println( "map.equals( cloneMap ) : " + map.equals( cloneMap ) );
        System.out.println( "cloneMap.equals( map ) : " + cloneMap.equals( map ) );
        System.out.println( "hashes == " + ( map.hashCode() == cloneMap.hashCode() ) );
        System.out.println( "map.entrySet().equals( cloneMap.entrySet() ) : " + map.entrySet().equals( cloneMap.entrySet() ) );
        System.out.println( "cloneMap.entrySet().equals( map.entrySet() ) : " + cloneMap.entrySet().equals( map.entrySet() ) );
        System.out.println( "map.entrySet().hashCode() == cloneMap.entrySet().hashCode() : " + ( map.entrySet().hashCode() == cloneMap.entrySet().hashCode() ) );
      }

      // The second removal of "Two" prints null because the key is already gone, and so does
      // "TwoTwo", which was never present.
      System.out.println( "map.remove( \"Two\" ): " + String.valueOf( map.remove( "Two" ) ) );
      System.out.println( "map.remove( \"Two\" ): " + String.valueOf( map.remove( "Two" ) ) );
      System.out.println( "map.remove( \"TwoTwo\" ): " + String.valueOf( map.remove( "TwoTwo" ) ) );
      print( map );
      // Removing through values() deletes the first entry whose value equals 3, which is key
      // "Three". The repeat and the absent 33 print false.
      System.out.println( "values() - 3 : " + map.values().remove( Integer.valueOf( 3 ) ) );
      System.out.println( "values() - 3 : " + map.values().remove( Integer.valueOf( 3 ) ) );
      System.out.println( "values() - 33 : " + map.values().remove( Integer.valueOf( 33 ) ) );

      print( map );
      System.out.println( "keySet() - \"7\" : " + map.keySet().remove( String.valueOf( 7 ) ) );
      System.out.println( "keySet() - \"7\" : " + map.keySet().remove( String.valueOf( 7 ) ) );
      // All keys are strings, so an Integer argument matches nothing and prints false.
      System.out.println( "keySet() - 77 : " + map.keySet().remove( Integer.valueOf( 77 ) ) );

      print( map );

      Collection<Map.Entry<String, Integer>> entries = map.entrySet();
      Map.Entry<String, Integer> entry = null;

      // Finds the "Four" entry so that it can be removed through the entry set; the second removal
      // of the same entry and the removal of null both print false.
      for( Map.Entry<String, Integer> e: entries ) {

        if( "Four".equals( e.getKey() ) ) {
          entry = e;
          break;
        }
      }

      if( entry != null )
        System.out.println( "entrySet() - " + entry + " : " + entries.remove( entry ) );

      else
        System.out.println( "\"Four\" not found!" );


      System.out.println( "entrySet() - " + entry + " : " + entries.remove( entry ) );
      System.out.println( "entrySet() - null : " + entries.remove( null ) );

      System.out.println( "entrySet().iterator().next()" );
      // Takes two entries from a fresh iterator. Their order follows the backing HashMap, so which
      // keys appear here is not fixed.
      Iterator<Map.Entry<String, Integer>> itr = entries.iterator();
      entry = itr.next();
      System.out.println( "entry:  " + entry + "\tkey: " + entry.getKey() + "\tvalue: " + String.valueOf( entry.getValue() ) );

      Map.Entry<String, Integer> entry2 = itr.next();
      System.out.println( "entry2: " + entry2 + "\tkey: " + entry2.getKey() + "\tvalue: " + String.valueOf( entry2.getValue() ) );
      System.out.println( "entry.equals( entry2 ) : " + entry.equals( entry2 ) );
      System.out.println( "entry2.equals( entry ) : " + entry2.equals( entry ) );
      System.out.println( "hashes == " + ( entry.hashCode() == entry2.hashCode() ) );

      // setValue returns entry2's previous value and writes entry's value into the map. The two
      // entries still compare unequal afterward because their keys differ.
      System.out.println( "entry2.setValue(entry.getValue()): " + String.valueOf( entry2.setValue( entry.getValue() ) ) );
      System.out.println( "entry2: " + entry2 + "\tkey: " + entry2.getKey() + "\tvalue: " + String.valueOf( entry2.getValue() ) );
      System.out.println( "entry.equals( entry2 ) : " + entry.equals( entry2 ) );
      System.out.println( "entry2.equals( entry ) : " + entry2.equals( entry ) );
      System.out.println( "hashes == " + ( entry.hashCode() == entry2.hashCode() ) );

      print( map );
      System.out.println( "entrySet().iterator().remove() " + entry2 );
      // Removes entry2, the last entry the iterator returned, since no hasNext call came in
      // between.
      itr.remove();
      System.out.println( "entrySet().iterator().hasNext() " + itr.hasNext() );
      print( map );

      System.out.println( "map.equals( null ) : " + map.equals( null ) );
      System.out.println( "map.equals( cloneMap ) : " + map.equals( cloneMap ) );

      if( cloneMap != null ) {
        System.out.println( "cloneMap.equals( map ) : " + cloneMap.equals( map ) );
        System.out.println( "hashes == " + ( map.hashCode() == cloneMap.hashCode() ) );
        System.out.println( "map.entrySet().equals( entries ) : " + map.entrySet().equals( entries ) );
        System.out.println( "entries.equals( map.entrySet() ) : " + entries.equals( map.entrySet() ) );
        System.out.println( "entries.equals( cloneMap.entrySet() ) : " + entries.equals( cloneMap.entrySet() ) );
        System.out.println( "cloneMap.entrySet().equals( entries ) : " + cloneMap.entrySet().equals( entries ) );
        System.out.println( "map.entrySet().hashCode() == cloneMap.entrySet().hashCode() : " + ( map.entrySet().hashCode() == cloneMap.entrySet().hashCode() ) );
      }

      try {
        // Requests 200 MiB (209,715,200 bytes). If this ends in OutOfMemoryError, the JVM has
        // cleared soft references first, so SoftValueHashMap values may then read as null.
        final byte[] bs = new byte[ 200 * 1024 * 1024 ]; // large allocation to put pressure on soft references

      } catch( OutOfMemoryError ex ) {
        System.out.println( "***** OutOfMemoryError *****" );
      }

      System.out.println( "entrySet().iterator().hasNext() " + itr.hasNext() );
      // Four entries remain at this point: one already passed and three still ahead. So next() has
      // an element even without a hasNext check.
      System.out.println( "entrySet().iterator().next() : " + String.valueOf( itr.next() ) );
      print( map );

      if( cloneMap != null ) {
        System.out.println( "cloneMap vs map: " );
        System.out.println( "\tcloneMap:\t" + cloneMap );
        System.out.println( "\tmap:\t\t" + map );
      }

      System.out.println( "entrySet().iterator().hasNext() " + itr.hasNext() );

      while( itr.hasNext() ) {
        System.out.print( itr.next() );
        System.out.print( ',' );
      }

      System.out.println();
    }

    /**
     * Runs the script first on a HashMap, whose output serves as the reference, and then on a
     * SoftValueHashMap.
     */
    public static void main(String[] args) throws InterruptedException {
      testMap( new HashMap<String, Integer>() );
      testMap( new SoftValueHashMap<String, Integer>() );
    }
  }


  /**
   * Construct a new, empty <tt>SoftValueHashMap</tt>.
   */
  public SoftValueHashMap() {
    // Defaults to 16 buckets.
    this( 16 );
  }

  /**
   * Construct a new, empty <tt>SoftValueHashMap</tt>,
   * with the given initial capacity and the default load factor (0.75).
   * @param initialCapacity The initial capacity of the <tt>SoftValueHashMap</tt>.
   */
  public SoftValueHashMap( int initialCapacity ) {
    // Uses the load factor 0.75, so with 16 buckets the backing HashMap resizes once it holds more
    // than 12 entries.
    this( initialCapacity, 0.75f );
  }

  /**
   * Construct a new, empty <tt>SoftValueHashMap</tt> with
   * the given initial capacity and the given load factor.
   * @param initialCapacity The initial capacity of the <tt>SoftValueHashMap</tt>.
   * @param loadFactor      A suggested optimal load factor.
   */
  public SoftValueHashMap( int initialCapacity, float loadFactor ) {
    super();
    // All mappings live in this HashMap, whose values are soft references and never the values
    // themselves.
    map = new HashMap<K, Reference<V>>( initialCapacity, loadFactor );
  }

  /**
   * {@inheritDoc}
   */
  public void clear() {
    // Polls and clears any references the collector has already queued, so the queue is left empty
    // along with the map.
    processQueue();
    map.clear();
  }

  /**
   * {@inheritDoc}
   */
  public boolean containsKey( Object key ) {
    // Returns true for any key still in the backing map, including a key whose value was reclaimed
    // but not yet drained by put, remove or clear.
    return map.containsKey( key );
  }

  /**
   * {@inheritDoc}
   */
  public Set<Map.Entry<K, V>> entrySet() {

    // The view is built on the first call and reused afterward. It wraps the live backing entry
    // set, so later changes to the map show through it.
    if( entrySet == null )
      entrySet = new EntrySet<K, V>( map.entrySet(), queue );

    return entrySet;
  }

  /**
   * {@inheritDoc}
   */
  public V get( Object key ) {

    V value;
    // Does not drain the queue. A missing key and a key whose value was reclaimed both give null.
    final Reference<V> valueRef = map.get( key );

    if( valueRef != null )
      value = valueRef.get();

    else
       value = null;

    return value;
  }

  /**
   * {@inheritDoc}
   */
  public V put( K key, V value ) {

    processQueue(); // throw out garbage collected values first
    V oldValue = null;

    // A null value is never stored: the call leaves any existing mapping unchanged and returns
    // null.
    if( value != null ) {
      // The new reference is registered with the shared queue, so its key can be dropped once the
      // collector clears the value.
      Reference<V> ref = new SoftValueHashMap.KeyedReference<K, V>( key, value, queue );
      ref = map.put( key, ref );

      // The replaced reference is not cleared. If it is collected later, processQueue finds a
      // different reference under the key and keeps the new mapping. The old value reads as null
      // if it was already reclaimed.
      if( ref != null )
        oldValue = ref.get();
    }

    return oldValue;
  }

  /**
   * {@inheritDoc}
   */
  public V remove( Object key ) {

    processQueue(); // throw out garbage collected values first
    V oldValue = null;
    // The result is null both for an absent key and for a key whose value was reclaimed.
    final Reference<V> ref = map.remove( key );

    if( ref != null ) {
      oldValue = ref.get();
      // Clearing nulls the removed reference's key and drops its referent, so the detached wrapper
      // holds neither.
      ref.clear();
    }

    return oldValue;
  }

  /**
   * {@inheritDoc}
   */
  public int size() {
    // Counts backing entries, including keys whose values were reclaimed and not yet drained.
    return map.size();
  }

  /**
   * Only KeyedReferences are ever registered with this queue, so the cast holds. Each polled
   * reference removes its key only while it is still the key's current mapping.
   */
  private void processQueue() {

    KeyedReference<K, V> key;

    // Example: the values for "A" and "B" were collected, and "A" was then put again. The queue
    // yields both old references; "B" is removed, but "A" keeps its new mapping.
    while( ( key = (KeyedReference<K, V>)queue.poll() ) != null ) {
      if( map.get( key.getKey() ) == key )
        map.remove( key.getKey() );
      // Clearing also nulls the key field, so the polled reference no longer holds the key.
      key.clear();
    }
  }

  /**
   * A soft reference that also carries the key it was stored under, which processQueue needs in
   * order to find the backing entry once the value is gone.
   */
  private static class KeyedReference<K, V> extends SoftReference<V> {

    private KeyedReference( K k, V value, ReferenceQueue<V> q ) {
      super( value, q );
      key = k;
    }

    /**
     * Not final because clear() sets it to null.
     */
    private Object key;

    public void clear() {
      key = null;
      super.clear();
    }

    /**
     * Two references are equal when they are the same object, or when they have the same class and
     * equal referents; keys are ignored. Two cleared references are equal because both referents
     * are null.
     */
    public boolean equals( Object o ) {
      if( o == null )
        return false;

      if( this == o )
        return true;

      if( o.getClass() != getClass() ) // must be KeyedReference<K, V>
        return false;

      final Object t = get();
      final Object u = ( (SoftValueHashMap.KeyedReference<K, V>)o ).get();

      if( t == u )
        return true;

      if( t == null || u == null )
        return false;

      return t.equals( u );
    }

    public Object getKey() {
      return key;
    }

    /**
     * Hashes only the referent, consistent with equals; a cleared reference hashes to 0.
     */
    public int hashCode() {
      final V value = get();
      int hash;

      if( value != null )
        hash = value.hashCode();

      else
        hash = 0;

      return hash;
    }

    /**
    * Returns a string representation of the given key and value.
    */
    public String toString() {
      // After clear(), both parts print as null.
      return key + "=" + get();
    }

  }

  /**
   * An entry handed out by the entry-set iterator. It reads the key from the backing entry but
   * keeps a strong reference to the value read when it was created, so getValue stays stable while
   * this object is reachable, even if the map's soft reference is cleared.
   */
  private static class SoftEntry<K, V> implements Map.Entry<K, V> {

    SoftEntry( Map.Entry<K, Reference<V>> e, V v, ReferenceQueue<V> q ) {
      ent = e;
      value = v;
      queue = q;
    }

    private final Map.Entry<K, Reference<V>> ent;
    private final ReferenceQueue<V> queue;
    private V value;

    public K getKey() {
      return ent.getKey();
    }

    public V getValue() {
      return value;
    }

    public V setValue( V v ) {
      // remaps the same key to a new soft reference in the backing map
      final V oldValue = value;
      // The backing entry comes from the HashMap's entry set, so setValue writes straight into the
      // map, and the new reference joins the shared queue like one made by put. Unlike put, a null
      // v is stored as a reference to null instead of being skipped.
      ent.setValue( new SoftValueHashMap.KeyedReference<K, V>( ent.getKey(), v, queue ) );
      value = v;
      return oldValue;
    }

    public boolean equals( Object o ) {

      if( !( o instanceof Map.Entry ) )
        return false;

      final Map.Entry<?, ?> e = (Map.Entry<?, ?>)o;

      // Compares by key and held value, so it can equal any Map.Entry with the same pair,
      // including a HashMap entry.
      return valEquals( getKey(), e.getKey() ) && valEquals( getValue(), e.getValue() );
    }

    public int hashCode() { // h^k

      Object key;
      // Follows the Map.Entry rule of key hash XOR value hash, with null counted as 0; for
      // example, the entry "One"=1 hashes to "One".hashCode() ^ 1.
      return ( ( ( key = getKey() ) == null ) ? 0 : key.hashCode() ) ^ ( ( value == null ) ? 0 : value.hashCode() );
    }

    public String toString() {
      return getKey() + "=" + getValue();
    }

    private static boolean valEquals( Object o1, Object o2 ) {
      return ( o1 == null ) ? ( o2 == null ) : o1.equals( o2 );
    }

  }

  /**
   * A live view over the backing entry set. As an inner class it calls the outer map's
   * processQueue, get, containsKey and remove. Its type parameters stand for the outer K and V.
   */
  private class EntrySet<keyType, valType> extends AbstractSet<Map.Entry<keyType, valType>> {

    EntrySet( Set<Map.Entry<keyType, Reference<valType>>> innerSet, ReferenceQueue<valType> q ) {
      hashEntrySet = innerSet;
      refQueue = q;
    }

    private final Set<Map.Entry<keyType, Reference<valType>>> hashEntrySet;
    private final ReferenceQueue<valType> refQueue;

    /**
     * Sums key hash XOR value hash over the backing entries, reading each value from its reference
     * at this moment. A reclaimed value adds only the key hash, and an entry with a null key adds
     * nothing.
     */
    public int hashCode() {

      int h = 0;
      Iterator<Map.Entry<keyType, Reference<valType>>> i = hashEntrySet.iterator();

      while( i.hasNext() ) {
        final Map.Entry<keyType, Reference<valType>> ent = i.next();
        final keyType key = ent.getKey();

        if( key == null )
          continue;

        final Reference<valType> ref = ent.getValue();

        valType value;

        if( ref != null )
          value = ref.get();

        else
          value = null;

        h += ( key.hashCode() ^ ( ( value == null ) ? 0 : value.hashCode() ) );
      }

      return h;
    }

    public boolean isEmpty() {
      // A backing entry whose value was reclaimed still yields an entry, with a null value, so a
      // reclaimed entry keeps this false.
      return !iterator().hasNext();
    }

    public Iterator<Map.Entry<keyType, valType>> iterator() {

        return new Iterator<Map.Entry<keyType, valType>>() {

        Iterator<Map.Entry<keyType, Reference<valType>>> hashIterator = hashEntrySet.iterator();
        // Holds one entry of look-ahead: hasNext fills it, and next hands it out and empties it.
        SoftEntry<keyType, valType> next = null;

        public boolean hasNext() {

          // The iterator advances only when nothing is cached, so repeated hasNext calls do not
          // skip entries.
          if( next == null ) {

            while( hashIterator.hasNext() && next == null ) {

              final Map.Entry<keyType, Reference<valType>> ent = hashIterator.next();

              if( ent == null )
                continue;

              final Reference<valType> ref = ent.getValue();
              valType v = null;

              if( ref != null )
                v = ref.get();

              // The value is read once here and then held strongly by the entry. A reclaimed value
              // becomes null, but its key is still returned.
              next = new SoftEntry<keyType, valType>( ent, v, refQueue );
            }
          }

          return ( next != null );
        }

        public SoftValueHashMap.SoftEntry<keyType, valType> next() {

          if( !hasNext() )
            throw new NoSuchElementException();

          final SoftEntry<keyType, valType> e = next;
          next = null;
          return e;
        }

        public void remove() {
          // Delegates to the backing iterator, which removes the last backing entry it returned,
          // and then drops the cached look-ahead.
          hashIterator.remove();
          next = null;
        }
      };
    }

    public boolean remove( Object o ) {
      // Drains the queue first, so stale keys are gone before the lookup.
      processQueue();

      if( !( o instanceof Map.Entry ) )
        return false;

      final Map.Entry<?, ?> e = (Map.Entry<?, ?>)o;
      final Object ev = e.getValue();
      final Object key = e.getKey();

      final Object hv = get( key );

      // A match needs equal values, or null on both sides for a key that is still mapped. A stored
      // null means the value was reclaimed or was set to null through an entry. Example: the entry
      // "Two"=null removes "Two" only when "Two" currently reads as null.
      if( ( hv == null ) ? ( ev == null && containsKey( key ) ) : hv.equals( ev ) ) {
        // Removes through the outer map, so the reference is cleared just as in remove.
        SoftValueHashMap.this.remove( key );
        return true;
      }

      return false;
    }

    public int size() {

      // Counts by walking the iterator one backing entry at a time, so the cost grows with the
      // size of the map.
      int j = 0;
      Iterator<Map.Entry<keyType, valType>> i = iterator();

      while( i.hasNext() ) {
        ++j;
        i.next();
      }

      return j;
    }

  }

}
