/*
 * Exposes the global sound setting as one shared toggle action whose state is the negation of
 * MediaManager.getSound(); every getState call also refreshes the enabled flag from
 * MediaManager.isSoundSupported().
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.intermapper.MediaManager;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class ToggleSoundAction extends ToggleAction {

	public static final ToggleSoundAction SOUND_ACTION = new ToggleSoundAction();

	private ToggleSoundAction() {
		super("toggle-global-sound");
		// Starts selected exactly when sound is off, because getState negates the sound flag.
		setSelected(getState());
	}

	@Override
	public boolean getState() {
		setEnabled(MediaManager.isSoundSupported());
	    return !MediaManager.getSound();
    }

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (MediaManager.isSoundSupported()) {
			// Passing the negated flag flips sound: if sound is on, getState returns false and
			// sound is turned off.
			MediaManager.setSound(getState());
			super.actionPerformed(evt);
		} else {
			Component c = null;
			if (evt.getSource() instanceof Component) {
				c = (Component) evt.getSource();
			}
			CDebug.provideErrorFeedback(c);
			setEnabled(MediaManager.isSoundSupported());
		}
	}

	/**
	 * Sets the global sound property and updates the shared action's state,
	 * selection and enabled flag to match.
	 */
	public static void setSound(boolean b) {
	    MediaManager.setSound(b);
	    SOUND_ACTION.state = SOUND_ACTION.getState();
	    SOUND_ACTION.setSelected(SOUND_ACTION.getState());
	    SOUND_ACTION.setEnabled(MediaManager.isSoundSupported());
	}

}
