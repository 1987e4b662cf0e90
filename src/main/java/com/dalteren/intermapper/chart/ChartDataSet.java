package com.dalteren.intermapper.chart;

import com.dalteren.intermapper.TreeListEntry;

/*
 *  This invariant class represents what you need to know
 *  about a Chart DataSet. Basically, this is information 
 *  from a kali response.
 */
public class ChartDataSet extends TreeListEntry {

	private final Object targetID;
	private final Object graphTargetID;
	
	// Kept as an opaque object.
	private final Object typeID;
	private final String typeName;
	
	private final String filename;
	
	private final long startTime;
	
	private final boolean recordingSet;
	private final boolean recording;
	
	/**
	 * 
	 * @param datasetID	datasetID
	 * @param name		name
	 * @param typeID	dataset type
	 * @param typeName	dataset type name
	 * @param target	target of this dataset
	 * @param graphtarget	if applicable, graph target of this dataset
	 * @param file		filename
	 * @param startTime	start time of this dataset
	 * @param chartID	if not null, the chart this dataset belongs to
	 * @param recording	is this dataset being recorded? null if not specified.
	 * 
	 */
	public ChartDataSet (Object datasetID,String name, Object typeID, String typeName, Object target, Object graphtarget, String file, long startTime, Object chartID, String recording) {
		
		super(datasetID,name);
		this.typeID = typeID;
		this.typeName = typeName;
		this.targetID = target;
		this.graphTargetID = graphtarget;
		this.filename = file;
		this.startTime = startTime;
		// Without a chart ID the path is not set here; ChartListEntry.addDataSet sets it to the
		// chart ID string when the data set is added.
		if (chartID != null)
			setPath(chartID.toString());
		// Boolean.valueOf(String) is true only for "true" in any letter case; null and any other
		// text give false.
		this.recording = Boolean.valueOf(recording);
		// Kept apart from recording because recording is false both when no value was given and
		// when false was given; only this flag tells the two apart.
		this.recordingSet = recording != null;
	}

	public Object getTarget() {
		return targetID;
	}
	
	public Object getGraphTarget() {
		return graphTargetID;
	}

	public Object getType() {
		return typeID;
	}
	
	public String getTypeName() {
		return typeName;
	}
	
	public String getFile() {
		return filename;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public boolean isRecordingSet() {
		return recordingSet;
	}

	public boolean isRecording() {
		return recording;
	}
	
}
