package com.dalteren.intermapper.prefs.map;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.AbstractInterfaceThresholdPane;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;
import com.dalteren.util.Version;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * PreferencePane to allow editing of default interface threshold settings,
 * applied to all map.
 *
 */
public class AlertingThresholdPane extends AbstractMapSettingsPane {
	protected boolean initialized = false;
	protected boolean supported = true;
	
	/**
	 * The contained panes that every refresh, apply, cancel, validate and dispose call is
	 * forwarded to. It stays empty when the server is unsupported.
	 */
	private final List<AbstractPreferencePane> panes			= new ArrayList<>();
	
	protected final String SUPPORTED_INSTRUCTIONS = GUIResources.getText("label", "Set interface thresholds to alert you to network problems.");
	protected final String UNSUPPORTED_INSTRUCTIONS = GUIResources.getText("label", "The ability to set interface thresholds is not supported in this version of InterMapper.");
	
	public AlertingThresholdPane(Map m) {
		super(m);
		
		// Unlike the base class, this constructor needs a non-null map with a server. The server
		// version decides whether any threshold pane is built.
		supported = isSupportedServer(m.getServer().getServerShortVersion());
		
		JLabel heading = new JLabel(supported ? SUPPORTED_INSTRUCTIONS : UNSUPPORTED_INSTRUCTIONS);
		setLayout(new MigLayout("insets dialog, fill, hidemode 3", "", "[grow 0]unrelated[grow 0, nogrid]"));
		add(heading, "dock north, alignx leading, hmin pref, wrap");
		
		if (supported) {
			AbstractPreferencePane allPane = new InterfaceThresholdDefaultsPane(m, AbstractInterfaceThresholdPane.ThresholdType.ALL);
			add(allPane, "dock north, alignx leading, hmin pref, growx, wrap");
			panes.add(allPane);
			
			// The border is drawn in the child pane's own background colour.
			Color bkColor = allPane.getBackground();
			setBorder(BorderFactory.createLineBorder(bkColor));
		}
	}
	
	private boolean isSupportedServer(String version)
	{
		if (version == null || version.isEmpty()) return false;
				
		Version serverVersion = new Version(version);

		// A null or empty version, or a major version below 6 (for example "5.8"), counts as
		// unsupported.
		return (serverVersion.major >= 6) ? true : false;
	}

	/**
	 * Changes are committed through {@link #applyChanges}, so this
	 * method returns false.
	 *
	 * @see			AbstractPreferencePane#updateImmediately
	 */
	@Override
	final public boolean updateImmediately() {
		return false;
	}

	/**
	 * Returns null; changes are applied by the contained panes.
	 *
	 * @param		apply	whether changes should be applied or cancelled.
	 * @return		null
	 */
	@Override
	public java.util.Map<String, Object> getChanges(boolean apply) {
		return null;
	}

	/**
	 * Returns 0.
	 *
	 * @return		0
	 */
	@Override
	public int outstandingResponses() {
		return 0;
	}

	/**
	 * Returns the pane's internal name.
	 *
	 * @return		the name <code>"alerting_threshold"</code>
	 * @see			AbstractPreferencePane#getName
	 */
	public String getName() {
		return "alerting_threshold";
	}

	/**
	 * Refreshes the pane's contents.
	 */
	public void refresh() {
		// Contained panes are refreshed only on the first call. Later calls leave them untouched.
		if (!initialized) {
			
			for (AbstractPreferencePane p : panes) {
				p.refresh();
			}
			initialized = true;
		}
	}
	
	/**
	 * Applies the changes of each contained pane.
	 */
	@Override
	public void applyChanges() {
		if (!supported) return;
		
		for (AbstractPreferencePane p : panes) {
			p.applyChanges();
		}
		
	}
	
	/**
	 * Cancels the changes of each contained pane.
	 */
	@Override
	public void cancelChanges() {
		if (!supported) return;
		
		for (AbstractPreferencePane p : panes) {
			p.cancelChanges();
		}
	}
	
	/**
	 * Pane cleanup.  Disposes each contained pane.
	 */
	@Override
	public void dispose() {
		for (AbstractPreferencePane p : panes) {
			p.dispose();
		}
	}
	
	public String validateData() {
		// Stops at the first pane reporting a message and returns it, so later panes are not
		// validated. null means every pane passed.
		if (!supported) return null;
		
		for (AbstractPreferencePane p : panes) {
			String message = p.validateData();
			
			if (message != null) {
				System.out.println(p + " reporting validation error: " + message);
				return message;
			}
		}
		
		System.out.println("validation OK");
		return null;
	}
}
