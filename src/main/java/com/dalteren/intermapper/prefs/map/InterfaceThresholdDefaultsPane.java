/*
 * Edits one map's default interface thresholds of a given type, using the map's ID as both the
 * target and the sole list entry at map context level. Apply and cancel pass null to the inherited
 * one-argument versions.
 */
package com.dalteren.intermapper.prefs.map;

import com.dalteren.intermapper.AbstractInterfaceThresholdPane;
import com.dalteren.intermapper.InterfaceThresholdPane;
import com.dalteren.intermapper.Map;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Interface threshold pane for editing the default interface thresholds of a map.
 */
public final class InterfaceThresholdDefaultsPane extends InterfaceThresholdPane
{

	public InterfaceThresholdDefaultsPane(final Map m, final AbstractInterfaceThresholdPane.ThresholdType thresholdType)
	{
		// Both casts need getID() to return a String; any other type throws ClassCastException.
		super(m.getServer(), (String) m.getID(), new ArrayList(Arrays.asList((String) m.getID())),
			  AbstractInterfaceThresholdPane.ContextLevel.MAP, thresholdType, false);
	}

	@Override
	public final void applyChanges()
	{
		super.applyChanges(null);
	}

	@Override
	public final void cancelChanges()
	{
		super.cancelChanges(null);
	}

	@Override
	public final void refresh()
	{
		super.refresh();
	}

}
