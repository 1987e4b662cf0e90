/*
 * Export action that hands the format key "xls" to the shared map export code under the action key
 * "export-map-tab".
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;

public class ExportTabbedTextAction extends ExportMapAction
{
	public static final String TAB_TYPE = "xls";
///////////////////////////////////////////////////////////////
	public ExportTabbedTextAction( CIMDocPanel dp )
	{
		super( "export-map-tab", dp );
	}
///////////////////////////////////////////////////////////////
	protected String getFormat()
	{
		return TAB_TYPE;
	}
///////////////////////////////////////////////////////////////
	protected boolean requiresWriteAccess()
	{
		// The export only reads the map, so no write access is required.
		return false;
	}
}
