/*
 * Export action that hands the format key "ep" to the shared map export code under the action key
 * "export-map-etherpeek".
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;

public class ExportEtherPeekAction extends ExportMapAction
{
	public static final String EP_TYPE = "ep";
///////////////////////////////////////////////////////////////
	public ExportEtherPeekAction( CIMDocPanel dp )
	{
		super( "export-map-etherpeek", dp );
	}
///////////////////////////////////////////////////////////////
	protected String getFormat()
	{
		return EP_TYPE;
	}
///////////////////////////////////////////////////////////////
	protected boolean requiresWriteAccess()
	{
		// The export only reads the map, so no write access is required.
		return false;
	}
}
