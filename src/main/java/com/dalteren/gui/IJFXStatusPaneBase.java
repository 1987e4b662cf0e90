package com.dalteren.gui;

/**
 * <CODE>IJFXStatusPaneBase</CODE> is the interface for all JFX-based status panes.
 */
public interface IJFXStatusPaneBase
	extends StatusPaneBase
{
	
}
