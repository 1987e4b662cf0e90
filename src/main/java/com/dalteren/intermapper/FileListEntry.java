/*
 * Represents one server file in a tree list, with the ID of its map, a running flag and a
 * detection-map flag. setPath passes every path through MapListEntry.canonicalizePath before
 * storing it.
 */
package com.dalteren.intermapper;

@SuppressWarnings("serial")
public class FileListEntry
	extends TreeListEntry
{
	
	private final Object graphID;
	private boolean running;
	private boolean detectionMap;
	
	
	public FileListEntry(Object id, Object mapID, String name) {
		super(id, name);
		graphID = mapID;
		// With this constructor running starts false, the default value of its field.
		detectionMap = false;
	}
	
	public FileListEntry(Object id, Object mapID, String name,
		String p,
		boolean r, boolean d)
	{
		super(id, name, p);
		graphID = mapID;
		setRunning(r);
		setDetectionMap(d);
	}
	
	
	public Object getMapID() {
		return graphID;
	}
	
	public void setRunning(boolean b) {
		running = b;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public final boolean isDetectionMap() {
		return detectionMap;
	}
	
	public final void setDetectionMap(boolean detectionMap) {
		this.detectionMap = detectionMap;
	}
	
	
	@Override
	public void setPath(String p) {
		// Every path set through this method is canonicalized before the base class stores it.
		super.setPath( MapListEntry.canonicalizePath(p) );
	}
	
	@Override
	public String paramString() {
		return super.paramString()
			+ ", running: " + isRunning()
			+ ", detectionMap: " + isDetectionMap();
	}
	
}
