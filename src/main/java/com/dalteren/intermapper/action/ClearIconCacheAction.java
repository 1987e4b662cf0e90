/*
 * Empties the on-disk icon cache directory recursively, then tells `MediaManager` to drop its
 * in-memory icon caches. `clearDirectory` is shared with the sound cache action.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.intermapper.MediaManager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.AbstractAction;

public class ClearIconCacheAction extends AbstractAction
{
	public static final ClearIconCacheAction INSTANCE = 
		new ClearIconCacheAction();
	
	private ClearIconCacheAction()
	{
		super("clear-icon-cache");
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		clearDirectory(new File(MediaManager.getIconPath()));
		MediaManager.clearIconMemoryCaches();
	}
	
	/**
	 * Recurses into subdirectories before deleting them. Each directory logs its own count, so a
	 * parent's total counts a subdirectory as one entry, not its contents. The passed directory
	 * itself is not deleted.
	 */
	protected static void clearDirectory(File iconDir) 
	{
		File[] f = iconDir.listFiles(new IconDirFilter(iconDir));
		if (f != null && f.length > 0)
		{
			int icons = 0;
			for(File element : f)
			{
				File iconFile = element;
				if (iconFile.isDirectory()) 
				{
					clearDirectory(iconFile);
				}
				if (!iconFile.delete())
				{
					CDebug.info(null,"Unable to delete "+iconFile+" from the cache.");
				} else {
					icons++;
				}
			}
			CDebug.info(null,"Deleted " + icons + " files in " + iconDir.getPath());
		} else {
			CDebug.info(null,"No files found in " + iconDir.getPath());
		}
	}
	
	// Accepts only entries whose parent is the given directory.
	private static final class IconDirFilter implements FilenameFilter 
	{
		private final File iconDir;
		
		IconDirFilter(File iconDir)
		{
			this.iconDir = iconDir;
		}
		
		public boolean accept(File dir, String name) 
		{
			return dir.equals(iconDir);
		}
	}
}
