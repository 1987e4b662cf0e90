/*
 * Loads the client settings pane list from its resource path and checks that each pane, built
 * through its no-argument constructor, returns its entry's key from getName. The map must not be
 * empty, so a list that fails to load cannot pass with no checks.
 */
package com.dalteren.intermapper.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The client settings window shows a pane by the name of its list entry, and finds it by the
 * pane's own name: the two must agree, or the window shows an empty pane.
 */
class PrefPaneListModelTest {
	@Test
	void clientSettingsEntriesAreNamedAsTheirPanes() throws Exception {
		// Skips rather than fails without a display, because building the panes needs one.
		assumeFalse(GraphicsEnvironment.isHeadless(), "panes need a display (xvfb-run)");
		Map<String, Class<? extends Component>> panes =
				new PrefPaneListModel().loadPrefPaneList("com/dalteren/resource/clientsettings", null);
		assertFalse(panes.isEmpty());
		for (Map.Entry<String, Class<? extends Component>> entry : panes.entrySet()) {
			assertEquals(entry.getKey(), entry.getValue().getDeclaredConstructor().newInstance().getName());
		}
	}
}
