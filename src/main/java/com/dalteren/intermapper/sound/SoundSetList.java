/*
 * Keeps a list of SoundSet entries in step with Kali responses and updates. A full OK response
 * replaces the whole list and fires one interval-added event covering the new entries. Add and
 * remove updates change single entries through the inherited KaliList methods.
 */
package com.dalteren.intermapper.sound;

import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.ListEntryFactory;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class SoundSetList extends KaliList<SoundSet> {

	public static final int[] KALI_UPDATES = { 
		KaliUpdate.ADD_SOUND_SET, 
		KaliUpdate.REMOVE_SOUND_SET, 
		KaliUpdate.SOUND_SET_CHANGE };

	public SoundSetList(ListEntryFactory<SoundSet> factory) {
		super(factory);
	}

	public SoundSet getSoundSet(Object id) {
		return findID(id);
	}

	protected void handleKaliResponseInEDT(KaliResponse evt) {

		// Error responses other than UNIMPLEMENTED are reported; UNIMPLEMENTED is ignored, and the
		// list stays as it was.
		if(evt.getResponseCode() != KaliResponse.OK) {
			if(evt.getResponseCode() != KaliResponse.UNIMPLEMENTED)
				KaliDebug.handleError(evt);
		} else {
			List<?> entries = (List<?>)evt.getValue();
			List<SoundSet> addedEntries = new LinkedList<SoundSet>();

			removeAll();

			for (ListIterator<?> itr = entries.listIterator(); itr.hasNext();) {
				SoundSet entry = (SoundSet) itr.next();
				boolean added;
				synchronized (getLock()) {
					added = children.add(entry);
				}

				// Only entries that the children collection accepted are reported and linked back
				// to this list.
				if (added) {
					addedEntries.add(entry);
					entry.pushList(this);
				}
			}
			entries.clear();

			// The interval runs from the first added entry's index across the number added, so
			// three entries at index 0 give 0 to 2; with none added it is -1 to -2.
			int index = addedEntries.isEmpty() ? -1 : indexOf(addedEntries.get(0));

			fireIntervalAdded(this, index, index + addedEntries.size() - 1,
					addedEntries.toArray(new SoundSet[addedEntries.size()]));
		}
	}

	protected void handleKaliUpdateInEDT(KaliUpdate update) {
		int type = update.getType();
		// The rename code from renameEntryUpdate is not handled in this method.
		if (type == addEntryUpdate()) {
			add((SoundSet) update.getValue());

		} else if (type == removeEntryUpdate()) {
			removeID(update.getTargetID());
		}
	}

	protected int addEntryUpdate() {
		return KaliUpdate.ADD_SOUND_SET;
	}

	protected int removeEntryUpdate() {
		return KaliUpdate.REMOVE_SOUND_SET;
	}

	protected int renameEntryUpdate() {
		return KaliUpdate.SOUND_SET_CHANGE;
	}
}
