/*
 * Keeps a list of server files in step with Kali messages. A response with code OK goes to the
 * base list. Access errors show a dialog, UNIMPLEMENTED is ignored and any other code is passed to
 * KaliDebug. LOAD_FILE updates only change an entry's running flag, and other updates go to the
 * base class with the file add, remove and rename types. Factory builds entries from update
 * attributes, and filter reports each entry's detection-map flag to the base list.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.util.Map;

@SuppressWarnings("serial")
public class FileList
	extends KaliList<FileListEntry>
{
	public static final int[] KALI_UPDATES = {
		KaliUpdate.ADD_FILE,
		KaliUpdate.REMOVE_FILE,
		KaliUpdate.RENAME_FILE,
		KaliUpdate.LOAD_FILE
	};
	
	
	
	public FileList() {
		setFactory(Factory.INSTANCE);
	}
	
	
	@Override
	protected void handleKaliResponseInEDT(KaliResponse evt) {
		int responseCode = evt.getResponseCode();
		switch (responseCode) {
			case KaliResponse.OK: {
				super.handleKaliResponseInEDT(evt);
				break;
			}
			case KaliResponse.UNAUTHORIZED:
			case KaliResponse.BAD_PARAMETER: {
				// The response value must be a String; it becomes the dialog's message text.
				OptionDialogFactory.showMessageDialog(
					GUIResources.getText("errors", "Unable to open file list."),
					(String) evt.getValue(),
					GUIResources.getText("errors", "Access Denied"),
					0);
				break;
			}
			case KaliResponse.UNIMPLEMENTED:
				break;
			default:
				KaliDebug.handleError(evt);
		}
	}
	
	@Override
	protected void handleKaliUpdateInEDT(KaliUpdate update) {
		int type = update.getType();
		
		if (type == KaliUpdate.LOAD_FILE) {
			Object id = update.getTargetID();
			Map<?,String> attributes = update.getAttributes();
			// A missing "running" attribute parses as false.
			setRunning(id, Boolean.parseBoolean(attributes.get("running")));
			
		} else {
			super.handleKaliUpdateInEDT(update);
		}
	}
	
	
	@Override
	protected int addEntryUpdate() {
		return KaliUpdate.ADD_FILE;
	}
	
	@Override
	protected int removeEntryUpdate() {
		return KaliUpdate.REMOVE_FILE;
	}
	
	@Override
	protected int renameEntryUpdate() {
		return KaliUpdate.RENAME_FILE;
	}
	
	
	
	/**
	 * Finds and updates the entry under the list lock, then fires the change event outside it; an
	 * unknown ID changes nothing and fires nothing.
	 */
	protected void setRunning(Object id, boolean running) {
		FileListEntry entry = null;
		
		// Multithreaded access lock.
		synchronized (getLock()) {
			entry = findID(id);
			if (entry != null)
				entry.setRunning(running);
		}
		
		if (entry != null) {
			// The index is taken after the lock is released, just before the event is fired.
			int index = indexOf(entry);
			fireContentsChanged(this, index, index,
				singletonArray(entry));
		}
	}
	
	
	private static class Factory
		implements ListEntryFactory<FileListEntry>
	{
		
		public static final Factory INSTANCE = new Factory();
		
		
		@Override
		public FileListEntry createListEntry(String name, Object ID, Map<?,String> attributes) {
			FileListEntry entry = new FileListEntry(
				ID,
				attributes.get("mapid"),
				name);
			
			String path = attributes.get("path");
			// A missing path falls back to the map-list root path.
			if (path == null)
				path = MapListEntry.ROOT_PATH;
			entry.setPath(path);
			
			// Missing "running" or "detectionmap" attributes parse as false.
			entry.setRunning(Boolean.parseBoolean(attributes.get("running")));
			entry.setDetectionMap(Boolean.parseBoolean(attributes.get("detectionmap")));
			
			return entry;
		}
		
	}
	
	@Override
	protected final boolean filter(FileListEntry entry) {
			return entry.isDetectionMap();
	}
	
}
