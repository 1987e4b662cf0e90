package com.dalteren.intermapper.prefs.client;

import com.dalteren.gui.GuiUtils;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 *  Client has one basic type of pane: preference that affects only client settings.
 */
public abstract class ClientPreferencePane extends AbstractPreferencePane {
	protected static final int INDENTATION = 24;
	protected static final Border INDENTED_BORDER = BorderFactory.createEmptyBorder( 0, 15, 4, 0 );
	
	/**
	 * Every client pane is opaque with the normal background.
	 */
	protected ClientPreferencePane() {
		setBackground( GuiUtils.getNormalBackground() );
		setOpaque( true );
	}
	
  /**
   * No-op by default; panes that show changing data override it.
   */
  public void refresh() {
  	// by default, nothing to refresh
  }
}
