package com.dalteren.gui;

import java.awt.Dimension;
import java.awt.Rectangle;

// Listener for size changes of an MML content pane.
public interface IMMLContentPaneSizeListener 
{
	/**
	 *  This method is called when the mml content pane changes in size
	 *  
	 *  @param secondInitPropsSize - the MML size
	 *  @param adjustedNewBounds - the new bounds of the content pane
	 *  @param firstSize - if true this is the first time the size of the pane 
	 *      has been set
	 */
	public void onContentSizeChange(Dimension secondInitPropsSize,
			Rectangle adjustedNewBounds, boolean firstSize);
}
