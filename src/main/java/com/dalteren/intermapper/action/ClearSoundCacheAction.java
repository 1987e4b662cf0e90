/*
 * Empties the sound cache directory by reusing the icon action's recursive `clearDirectory`.
 * Unlike the icon action, it clears no in-memory cache.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.MediaManager;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

public class ClearSoundCacheAction extends AbstractAction
{
	public static final ClearSoundCacheAction INSTANCE = 
		new ClearSoundCacheAction();
	
	private ClearSoundCacheAction()
	{
		super("clear-sound-cache");
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		ClearIconCacheAction.clearDirectory(
			new File(MediaManager.getSoundPath()));
	}
}
