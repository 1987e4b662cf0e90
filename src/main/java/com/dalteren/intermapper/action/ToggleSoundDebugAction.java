/*
 * Mirrors SoundQueue's debugging flag as a toggle: construction copies the flag into state and
 * selection, and each activation inverts it after the base handling.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.intermapper.sound.SoundQueue;

import java.awt.event.ActionEvent;

public class ToggleSoundDebugAction extends ToggleAction {
	public ToggleSoundDebugAction() {
		super("toggle-sound-debugging");
		state = SoundQueue.isDebugging();
		setSelected(state);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		super.actionPerformed(evt);
		SoundQueue.setDebug(!SoundQueue.isDebugging());
	}
}
