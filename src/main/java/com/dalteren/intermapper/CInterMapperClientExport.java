/*
 * Turns the import client into an exporter. A null or "direct" type streams the export to standard
 * output, and any other type exports the map by id. When a response carries a File, it is moved
 * into the working directory under a name that does not collide. Stream results are cleared before
 * the shared response handling in the superclass runs.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.kali.KaliResponse;

import java.io.File;
import java.io.OutputStream;
import java.text.MessageFormat;

public class CInterMapperClientExport extends CInterMapperClientImport
{

/* CInterMapperClientImport method for which we provide the value */

	protected String getActionName()
	{
		return  GUIResources.getText("label", "Export");
	}

/* CInterMapperClientImport method we override */

	protected void doAction(Object id, String type, String exportSpec)
	{
		// A missing type is handled the same way as "direct".
		if (type == null || "direct".equalsIgnoreCase(type))
		{
			String filename = "stdout";
			connection.export( filename, "direct", null, null, exportSpec, this, filename, null, System.out );
		}
		else
		{
			connection.exportMap(id, type, this, null, null, null);
		}
	}

/* response handling we override */

	public void handleKaliResponse(KaliResponse evt)
	{
		Object value = evt.getValue();
		if (value instanceof File)
		{
			try
			{
				File mapFile = (File)value;
				final File parentDir = mapFile.getParentFile();

				final File userDir = new File(System.getProperty("user.dir"));

				// don't try to double rename – e.g. if user.dir is parent dir
				if ( !userDir.getAbsolutePath().equals(parentDir.getAbsolutePath() ))
				{
					File newFile = new File(userDir, mapFile.getName());
					if (newFile.exists())
					{
						// If "map.xml" exists, the candidates tried are "map.xml.1", "map.xml.2"
						// and so on, up to the first free name.
						String  basename = newFile.getName() + '.';
						int counter = 1;
						do
						{
							newFile = new File(userDir, basename + String.valueOf(counter++));
						}
						while (newFile.exists());
					}
					// If the rename fails, the response keeps the original file and an error line
					// goes to stderr.
					if (mapFile.renameTo(newFile))
					{
						evt.setValue(newFile);
					}
					else
					{
						String errMsg = GUIResources.getText("errors", "File already exists: {0}");
						System.err.println(MessageFormat.format(errMsg, newFile));
					}
				}
				System.out.print(GUIResources.getText("errors", "Map saved as: "));
			}
			catch (Throwable t)
			{
				System.err.println(t);
			}
		}
		else if (value instanceof OutputStream)
		{
			evt.setValue(null);
		}
		super.handleKaliResponse(evt);
	}
}
