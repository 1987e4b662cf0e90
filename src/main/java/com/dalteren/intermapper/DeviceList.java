package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.StringComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * External Dependencies:<dl>
 * <li>{@link ListEntryFactory}</li>
 * <li>{@link DeviceListEntry}</li>
 * <li>{@link StringComparator}</li>
 * <li>{@link SortedKaliList}</li>
 * </dl>
 *
 * IntraClass Dependencies:<dl>
 * <li>none</li>
 * </dl>
 */
public class DeviceList extends SortedKaliList implements ListEntryFactory,Comparator {
  /**
   * The three update types this list handles. They match addEntryUpdate, removeEntryUpdate and
   * renameEntryUpdate, so keep both in step.
   */
  public static final int[ ]    KALI_UPDATES=
    {
    KaliUpdate.ADD_DEVICE,KaliUpdate.REMOVE_DEVICE,KaliUpdate.DEVICE_CHANGE
    };

  /**
   * Instantiates a DeviceList.
   */
  public DeviceList( ) {
    // This goes through the setFactory override below, so the factory is never null.
    setFactory(this); // this class should be sufficient to create ListEntries
    // Ordering is by ID first. For that reason, binarySearch by name is refused.
    setComparator(this); // order is irrelevant as long as comparison is total (i.e. anti-symmetric & transitive).
  }

  /**
   * A null factory is unacceptable for this class. <code>null</code> would prevent entries from ever being created.
   * If you need to explicitly prevent entry creation, use the <code>locked</code> property or a different {@link SortedKaliList},
   * not this class.
   *
   * @param factory  the (a) factory used to create new entries in this list (when specified or requested).
   *                 May be <code>null</code>, in which case this list is used.
   */
  @Override
  public void setFactory(ListEntryFactory factory) {
    // A null factory falls back to this list, so createListEntry always has an implementation.
    if (factory==null)
      factory=this;
    super.setFactory(factory);
  }

  /**
   * Creates an entry that is based on a {@link DeviceListEntry}
   *
   * @param  name  the name of the entry to be created. Assumed not <code>null</code>.
   * @param  id    the oid of the entry to be created. Assumed not <code>null</code>.
   * @return       a new entry for the device list.
   */
  @Override
  public ListEntry createListEntry(String name,Object id) { return new DeviceListEntry(id,name); }

  /**
   * Replace the {@link ListEntry} that has the same oid with this entry.
   *
   * @param  newEntry  the entry holding the new values for the entry with the same id
   */
  public void replace(DeviceListEntry newEntry) {
    // A null entry is ignored without a warning.
    if(null!=newEntry) {
      int index=-1;
      boolean success=false;
      // The lookup and the in-place copy happen under the list lock. The change event is fired
      // only after the lock is released.
      synchronized (getLock()) {
        ListEntry oldEntry=findID(newEntry.getID( ));
        if(null!=oldEntry) {
          index=indexOf(oldEntry);
          if(index>=0) {
            ((DeviceListEntry)oldEntry).initFrom(newEntry);
            success=true;
          } else CDebug.warn("Device List","DeviceList.indexOf can't find entry: "+oldEntry+"\n"+children);
        } else CDebug.warn("Device List","Cannot find device list entry to update: "+newEntry);
      }
      // The event carries newEntry, whose values the entry at index now holds.
      if(success&&index>=0)
        fireContentsChanged(this,index,index,new DeviceListEntry[ ] { newEntry });
    }
  }

  public Object[ ] toArray() { return children.toArray(); }
  // test cases for compare
  // (a==b)==(compare(a,b) == 0) <--- required except for collections or maps which violate antisymmetry
  // b.equals(a)&&!b.compareTo(a) <--- required
  // (b.compareTo(a)>0==a.compareTo(b)<0) <--- required
  public int compare(Object a,Object b) {
    int result=0;
    if(a!=b) {
      if(null!=a) {
        if(null!=b) {
          result=StringComparator.INSTANCE.compare(((DefaultListEntry)a).getID(),((DefaultListEntry)b).getID( ));
          if(result==0)
            result=((DefaultListEntry)a).compareTo((DefaultListEntry)b);
        } else result=-1;
      } else result=1;
    }
    return result;
  }

  /**
   * @param response the response whose value is a List of DeviceListEntries
   */
  public void handleKaliResponse(KaliResponse response) {
    // Only a 200 response is handled. Any other code leaves the list unchanged.
    if(response.getResponseCode()==KaliResponse.OK) {
      List deviceList=(List)response.getValue( );
      if(null!=deviceList) {
        List addedEntries=new ArrayList(deviceList.size( ));
        List addedIndexes=new ArrayList(deviceList.size( ));
        Iterator entries=deviceList.iterator( );
        // Entries that are null or already present (indexOf >= 0) are skipped, so a repeated
        // response adds no duplicates.
        synchronized (getLock()) {
          while(entries.hasNext( )){
            ListEntry entry=(ListEntry)entries.next( );
            if(null!=entry) {
              int index=indexOf(entry);
              // a negative index encodes the insertion point
              if(index<0) {
                // Example: indexOf returning -3 means insert at index 2, keeping children sorted.
                children.add(-(index+1),entry);
                addedEntries.add(entry);
                addedIndexes.add(Integer.valueOf(-(index+1)));
                entry.pushList(this);
              }
            }
          }
        }
        // One event per added entry, in insertion order, fired outside the lock.
        for(int i=0;i<addedEntries.size( );i++) {
          int added=((Integer)addedIndexes.get(i)).intValue( );
          fireIntervalAdded(this,added,added,new Object[ ] { addedEntries.get(i) });
        }
      }
    }
  }

  /**
   * Rename the entry with the given id in this list.
   * <p/>
   *
   * @param id      the object of the entry to be renamed. Can <em>not</em> be <code>null</code>.
   * @param newName the new name for the entry. Can <em>not</em> be <code>null</code>.
   */
  public void rename(Object id, String newName) {
    // Same lock-then-fire pattern as replace. The entry is not repositioned, because ordering is
    // by ID first.
    int index=-1;
    boolean success=false;
    ListEntry entry;
    synchronized (getLock()){
      entry=findID(id);
      if(null!=entry) {
        index=indexOf(entry);
        if(index>=0) {
          entry.setName(newName);
          success=true;
        } else CDebug.warn("Device List","DeviceList.indexOf can't find entry: "+entry+"\n"+children);
      } else CDebug.warn("Device List","Cannot find device list entry to rename: "+id);
    }
    if(success&&index>=0)
      fireContentsChanged(this,index,index,new DeviceListEntry[ ] { (DeviceListEntry)entry });
  }

  /**
   * A binary search can't be performed based on name because the list is sorted by id.
   *
   * @param name ignored
   * @return always throws an {@link UnsupportedOperationException}.
   */
  protected int binarySearch(String name) { throw new UnsupportedOperationException("Cannot use binarySearch for name in DeviceList, because DeviceList is sorted by ID."); }

  /**
   * Handle kali updates for this device list.
   *
   * @param  update  the update that changed the kali status
   */
  protected void handleKaliUpdateInEDT(KaliUpdate update) {
    // Add and change are handled here. Removal is delegated to the superclass. Any other type is
    // ignored.
    int type=update.getType( );
    if(type==addEntryUpdate( ))
      add((DeviceListEntry)update.getValue( ));
    else if(type==renameEntryUpdate( ))
      replace((DeviceListEntry)update.getValue( ));
    else if(type==removeEntryUpdate( ))
      super.handleKaliUpdateInEDT(update);
  }

  /**
   * Subclasses may override these three to map other update types onto the same handling.
   */
  protected int addEntryUpdate( ) { return KaliUpdate.ADD_DEVICE; }
  protected int removeEntryUpdate( ) { return KaliUpdate.REMOVE_DEVICE; }
  protected int renameEntryUpdate( ) { return KaliUpdate.DEVICE_CHANGE; }
}
