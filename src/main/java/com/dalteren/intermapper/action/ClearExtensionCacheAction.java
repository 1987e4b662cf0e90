/*
 * Deletes everything under the extension cache directory and logs how many entries were removed.
 * One shared instance is exposed through `INSTANCE`.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.intermapper.ExtensionCache;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

public class ClearExtensionCacheAction extends AbstractAction
{
	public static final ClearExtensionCacheAction INSTANCE = 
		new ClearExtensionCacheAction();
	
	private ClearExtensionCacheAction() 
	{
		super("clear-extension-cache");
	}
	
	public void actionPerformed(ActionEvent evt) 
	{
		File cacheDir = new File(ExtensionCache.getCachePath());
		int extensions = deleteDirectory(cacheDir,0);
		if (extensions > 0) 
		{
			CDebug.info(null,"Deleted " + extensions + " files in " + 
				cacheDir.getPath());
		} else {
			CDebug.info(null,"No files found in " + cacheDir.getPath());
		}
	}
	
	/**
	 * Depth-first: a directory's contents are deleted before the directory itself, since
	 * `File.delete` fails on a non-empty directory. The count is threaded through the recursion
	 * and includes directories. For example, a subdirectory holding two files plus one loose file
	 * gives 4. The top directory itself is kept.
	 */
	private static int deleteDirectory(File dir, int numFilesDeleted) 
	{
			File[] files = dir.listFiles();
			if (files != null && files.length > 0) 
			{
				for(File file : files)
				{
					File f = file;
					if (f.isDirectory()) 
					{
						numFilesDeleted = deleteDirectory(f,numFilesDeleted);
					}
					if (f.delete())
					{
						numFilesDeleted++;
					} else {
						CDebug.info(null,"Unable to delete "+f+" from the extensions cache.");
					}
				}
			}
			return numFilesDeleted;
	}
}
