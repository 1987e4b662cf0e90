package com.dalteren.intermapper.prefs.map;

import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;

/**
 * Abstract base class for all preference dialog detail panes for maps.
 */
public abstract class AbstractMapSettingsPane extends AbstractPreferencePane {
	/**
	 * Instance of the {@link Map} object whose settings are being changed.
	 * May be null.
	 */
	protected final Map		map;


	/**
	 * Constructs the pane using the specified map.
	 *
	 * @param		m	instance of the {@link Map} whose settings are
	 *					to be changed with this preference pane.
	 */
	protected AbstractMapSettingsPane(Map m) {
		map			= m;
	}


	/**
	 * Returns whether the pane is appropriate to the map it was created for.
	 * By default a pane is not appropriate to a detection map.
	 *
	 * @return	true if the pane is appropriate to the map it was created for.
	 */
	public boolean isAppropriateToMap() {
		// A null map counts as appropriate; only a non-null detection map excludes the pane.
		// Subclasses may override this to accept every map.
		return ( map == null || !map.isDetectionMap() );
	}
}
