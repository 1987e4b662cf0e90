/*
 * Builds the preference pane with a single checkbox for sound notifications on open maps. The box
 * starts as the inverse of the sound toggle action's state, and applyChanges passes its selection
 * to ToggleSoundAction.setSound. When MediaManager reports no sound support, the box is disabled
 * and cleared, and the description is replaced by an error.
 */
package com.dalteren.intermapper.prefs.client;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.action.ToggleSoundAction;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class
SoundSettingsPane extends ClientPreferencePane
{
	private final JCheckBox soundNotifications;

	public
	SoundSettingsPane()
	{
		// The action's state is inverted, so the box starts ticked when getState returns false.
		soundNotifications =
			new JCheckBox(GUIResources.getText("button", "Play sound notifications"),
						   !ToggleSoundAction.SOUND_ACTION.getState());


		final JLabel subheading = AbstractPreferencePane.createHeader(GUIResources.getText("label", "Sound Notifications"));

		final LabelPane descriptiveText =
			new LabelPane(GUIResources.getText("label", "Sound notifications will be played for devices on open maps."));

		setBorder(null);

		int rowIndex = 0;
		final int maxCols = 2;
		final TabularLayout layout = new TabularLayout(this, 4, 6, maxCols);
		setLayout(layout);
		layout.setLeftMargin(10);
		layout.setTopMargin(10);

		layout.addComponent(rowIndex, subheading, maxCols);
		++rowIndex;

		// Invisible placeholder that occupies the first column
		JLabel dummy = new JLabel("ABC");
		dummy.setVisible(false);
		layout.addComponent(rowIndex, dummy);
		layout.addComponent(rowIndex, descriptiveText);
		++rowIndex;

		layout.addComponentAt(rowIndex, 1, soundNotifications);
		++rowIndex;

		layout.setColumnWidthFitText(0, 0);

		soundNotifications.setEnabled(MediaManager.isSoundSupported());
		soundNotifications.setToolTipText(GUIResources.getText("tooltip", "Select to turn on sound notifications"));

		// Clearing the box means applyChanges always passes false on machines without sound.
		if (!MediaManager.isSoundSupported()) {
			soundNotifications.setSelected(false);
			descriptiveText.setText(GUIResources.getText("errors", "Sound is not supported on this machine."));
		}
	}

	@Override
	public void
	applyChanges()
	{
		// The checkbox's selection is passed directly to setSound each time changes are applied.
		ToggleSoundAction.setSound(soundNotifications.isSelected());
	}

	@Override
	public String
	getName()
	{
		return "sounds";
	}
}
