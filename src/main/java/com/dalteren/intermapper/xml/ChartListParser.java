package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.ListEntryFactory;
import com.dalteren.intermapper.chart.ChartDataSet;
import com.dalteren.intermapper.chart.ChartList;
import com.dalteren.intermapper.chart.ChartListEntry;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;
import com.dalteren.xml.XMLNameCache;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * The ChartListParser handles the chart list response documents.
 * 
 * Each <chartlistitem> tag is parsed as a ChartListEntry,
 * and returned as a List of ChartListEntry objects. Each <chartdataset> tag
 * is parsed as a ChartDataSet.
 * </p>
 * 
 * @see ChartListEntry
 * @see ChartList
 */

public class ChartListParser extends KaliElementHandler {
	/**
	 * <p>
	 * <br>
	 * TAG - "chartlist"<br>
	 */
	public static final String TAG = "chartlist";

	/**
	 * <p>
	 * <br>
	 * CHART_TAG - "chartlistitem"<br>
	 */
	public static final String CHART_TAG = "chartlistitem";

	public static final String DATASET_LIST_TAG = "chartdatasetlist";

	public static final String DATASET_TAG = "chartdataset";

	private static final int CHART_TAG_ID = getNameID (CHART_TAG);

	private static final int DATASET_TAG_ID = getNameID (DATASET_TAG);
	
	private static final int DATASET_LIST_ID = getNameID (DATASET_LIST_TAG);
	
	private static final XMLName NAME = XMLNameCache.getCache().get ("name");
	private static final XMLName ID = XMLNameCache.getCache().get ("id");
	
	private final ListEntryFactory<ChartListEntry> chartFactory = ChartList.ChartListEntryFactory.INSTANCE;
	
	private int matchTag;
	private List<ChartListEntry> charts;
	// List into which all charts' datasets are parsed
	private List<ChartDataSet> datasets;
	private ChartListEntry chartInfo;
	private ChartDataSet dataset;

	/*
	 * @see com.dalteren.kali.KaliElementHandler#parse (com.dalteren.xml.XMLName,
	 * com.dalteren.kali.KaliAttributes, java.lang.Object)
	 */
	@Override
	public void parse (XMLName name, KaliAttributes atts, Object context) throws ParseException {
		// A List context is adopted as the target list. It becomes the dataset list when the
		// opening tag is <chartdatasetlist>, and the chart list otherwise. With any other context,
		// both lists stay null until they are needed.
		if (context instanceof List<?>)
			if (name.uniqueID == DATASET_LIST_ID)
				datasets = castAsList (context);
			else
				charts = castAsList (context);

		super.parse (name, atts, context);

		// matchTag decides both which end tag stops parsing and which object getValue() returns.
		matchTag = name.uniqueID;

		// The opening tag goes through startElement(), so a lone <chartlistitem> or <chartdataset>
		// is built immediately.
		startElement (name, atts);
	}

	/*
	 * @see com.dalteren.kali.KaliElementHandler#startElement (com.dalteren.xml.XMLName,
	 * com.dalteren.kali.KaliAttributes)
	 */
	@Override
	public void startElement (XMLName tag, KaliAttributes attributes) {
		if (tag.uniqueID == CHART_TAG_ID ) {
			// name and id are removed first, so the attributes handed to the factory no longer
			// contain them.
			chartInfo = chartFactory.createListEntry (attributes.remove ("name"),
			                                          attributes.remove ("id"),
			                                          attributes);
			if (charts == null)
				charts = new LinkedList<ChartListEntry> ();
			charts.add (chartInfo);
		} else if (tag.uniqueID == DATASET_TAG_ID) {
			// A dataset attaches to the most recently started chart item, because chartInfo is not
			// cleared at </chartlistitem>. With no chart item before it, the dataset gets a null
			// chart ID and goes only into datasets.
			Object chartID = null;
			if (chartInfo != null)
				chartID = chartInfo.getID ();
			dataset = parseDataSet (chartID, attributes);
			if (datasets == null)
				datasets = new LinkedList<ChartDataSet> ();
			datasets.add (dataset);
			if (chartInfo != null)
				chartInfo.addDataSet (dataset);
		}
	}

	/*
	 * @see com.dalteren.kali.KaliElementHandler#endElement (com.dalteren.xml.XMLName)
	 */
	@Override
	public void endElement (XMLName tag) {
		final int tagID = tag.uniqueID;

		// Only the end tag with the opening tag's ID ends parsing. Nested end tags of other kinds
		// are ignored.
		if (tagID == matchTag)
			endParsing ();
	}

	/*
	 * @see com.dalteren.kali.KaliElementHandler#getValue()
	 */
	@Override
	public Object getValue () {
		final Object value;
		// Single-item tags return the object that was built. List tags always return a list,
		// creating an empty one if no entries came.
		if (matchTag == CHART_TAG_ID ) {
			value = chartInfo;
		} else if (matchTag == DATASET_TAG_ID) {
			value = dataset;
		} else if (matchTag == DATASET_LIST_ID) {
			if (datasets == null )
				datasets = new LinkedList<ChartDataSet> ();
			value = datasets;
		} else {
			if (charts == null)
				charts = new LinkedList<ChartListEntry> ();
			value = charts;
		}
		return value;
	}

	/*
	 * @see com.dalteren.kali.KaliElementHandler#endParsing()
	 */
	@Override
	protected void endParsing () {
		// After this, getValue() returns null for single-item tags and a new empty list for list
		// tags.
		super.endParsing ();

		// garbage-collect quicker
		charts = null;
		chartInfo = null;
		datasets = null;
		dataset = null;
	}

	/**
	 * <p>
	 * <br>
	 * Create a ChartDataSet object from the attributes of a {@code <chartdataset>} tag.
	 * </p>
	 * 
	 * @param chartID
	 *            The ID of the chart the dataset belongs to, or null.
	 * @param attributes
	 *            The attributes of the <chartdataset> tag.
	 * @return a ChartDataSet from the attributes.
	 */
	public static ChartDataSet parseDataSet (Object chartID, KaliAttributes attributes) {
		// Every attribute read below is removed from the caller's attribute set.
		String timeStr = attributes.remove ("starttime");
		long timestamp = -1;
		if ( timeStr != null )
			try {
				// The value is scaled by 1000, so "1200" becomes 1200000. A missing or non-numeric
				// starttime gives -1.
				timestamp = Long.parseLong (timeStr) * 1000;
			} catch (NumberFormatException nan) {
				timestamp = -1;
			}
		return new ChartDataSet (attributes.remove (ID),
		                         attributes.remove (NAME),
		                         attributes.remove ("typeid"),
		                         attributes.remove ("typename"),
		                         attributes.remove ("target"),
		                         attributes.remove ("graphtarget"),
		                         attributes.remove ("file"),
		                         timestamp,
		                         chartID,
		                         attributes.remove ("recorded"));
	}
}
