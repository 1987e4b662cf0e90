package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.prefs.ClientTableData;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

/**
 * <p>
 * This fills a ClientTableData: a two dimensional array of Strings, one
 * row per <client> tag.
 * </p>
 */
public class ClientTableParser extends KaliElementHandler {
	/**
	 * <p>
	 * <br>
	 * TAG - "client" <br>
	 */
	public static final String TAG = "client";

	public static final String TABLE_TYPE = "client";

	private static final int TAG_ID = getNameID (TAG);

	// Our working ClientTableData
	private ClientTableData table;

	/*
	 * @see com.dalteren.kali.KaliElementHandler#parse (com.dalteren.xml.XMLName,
	 * com.dalteren.kali.KaliAttributes, java.lang.Object)
	 */
	@Override
	public void parse (XMLName name, KaliAttributes atts, Object context) throws ParseException {
		// Get our own object to work on.
		if (context instanceof ClientTableData) {
			// A ClientTableData passed as context is filled in place, so several <client> tags can
			// add rows to one table.
			table = (ClientTableData)context;
		} else {
			table = new ClientTableData (TABLE_TYPE);
			// A table created here uses the default columns, which decide which attributes are
			// read.
			table.setColumns (ClientTableData.DEFAULT_COLUMNS);
		}

		// Only <client> adds a row. Other tags leave the table unchanged.
		if ( name.uniqueID == TAG_ID ) {
			// Get the column names and add the row
			String[] columns = table.getColumns ();
			// Cells follow the table's column order. Each cell is read from the attribute with
			// that column's name.
			String[] data = new String[columns.length];
			for (int i = 0; i < data.length; i++)
				data[i] = atts.get (columns[i]);
			// connectionid is the row's ID and is not one of the cells.
			table.addRowWithID (atts.get ("connectionid"), data);
		}

		super.parse (name, atts, context);
	}

	/*
	 * @see com.dalteren.kali.KaliElementHandler#startElement (com.dalteren.xml.XMLName,
	 * com.dalteren.kali.KaliAttributes)
	 */
	@Override
	public void startElement (XMLName name, KaliAttributes atts) {
	}

	/*
	 * @see com.dalteren.kali.KaliElementHandler#endElement (XMLName name)
	 */
	@Override
	public void endElement (XMLName name) {
		// Any end tag ends parsing, so each handler covers a single <client> element.
		endParsing ();
	}

	/*
	 * @see com.dalteren.kali.KaliElementHandler#getValue()
	 */
	@Override
	public Object getValue () {
		return table;
	}

	/*
	 * @see com.dalteren.kali.KaliElementHandler#endParsing()
	 */
	@Override
	protected void endParsing () {
		super.endParsing ();

		// garbage-collect quicker
		table = null;
	}
}
