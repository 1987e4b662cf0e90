package com.dalteren.gui.swing;

import com.dalteren.CUtils;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.JToggleButton;

/**
 * Toggle model with three states. Each armed release advances to the next state.
 */
public class TristateButtonModel extends JToggleButton.ToggleButtonModel {
	/**
	 * True on the Mac except under Java 6.0 updates before 24.
	 */
	public static final boolean USE_MAC_CLIENT_PROPERTY = CUtils.isMac &&
			(CUtils.JAVA_VERSION_MAJOR != 6 ||
			 CUtils.JAVA_VERSION_MINOR >  0 ||
			 CUtils.JAVA_VERSION_UPDATE >= 24);

	// On the Mac the underlying selected bit is kept set while indeterminate
	private static final boolean indeterminateIsSelected = USE_MAC_CLIENT_PROPERTY;

	private boolean reversed;
	private TristateCheckBox.State state = TristateCheckBox.State.UNSELECTED;
	private boolean allowsIndeterminate = true;

	public TristateButtonModel(final boolean reversed) { this.reversed = reversed; }

	public TristateButtonModel() { this(false); }

	public boolean isReversed() { return reversed; }

	public void setReversed(final boolean b) { reversed = b; }

	public void setSelected(boolean b) {
		if (isIndeterminate() || isSelected() != b) {
			if (b) {
				state = TristateCheckBox.State.SELECTED;
			} else {
				state = TristateCheckBox.State.UNSELECTED;
			}
			// flip the selected bit so that super.setSelected registers a change
			if (b == isSelected()) {
				// Toggles only the SELECTED bit and keeps all other bits.
				stateMask = stateMask & ~SELECTED | (stateMask & SELECTED) ^ SELECTED;
			}
		}
		super.setSelected(b);
	}

	public void setPressed(boolean b) {
		if ((isPressed() != b) && isEnabled()) {
			// Cycle through the states when the armed button is released
			if (!b && isArmed()) {
				// Cycle from first state to last and return to first
				TristateCheckBox.State[] states = TristateCheckBox.State.values();
				TristateCheckBox.State currentState = getState();
				do {
					// Reversed adds length-1, which steps back one. For example, with three
					// states, ordinal 0 goes to 2. INDETERMINATE is skipped when not allowed.
					int nextStateIndex = (currentState.ordinal() + (reversed ? states.length-1 : 1)) % states.length;
					currentState = states[nextStateIndex];
				} while ((currentState == TristateCheckBox.State.INDETERMINATE) && !getAllowsIndeterminate());
				setState(currentState);
			}
			if (b) {
				// PRESSED is set directly instead of through super.setPressed, so the action event
				// below fires once and after the state change.
				stateMask |= PRESSED;
			} else {
				stateMask &= ~PRESSED;
			}

			fireStateChanged();

			// The action fires only on release while still armed. It carries the modifiers of the
			// current input or action event, or 0.
			if (!isPressed() && isArmed()) {
				int modifiers = 0;
				AWTEvent currentEvent = EventQueue.getCurrentEvent();
				if (currentEvent instanceof InputEvent) {
					modifiers = ((InputEvent)currentEvent).getModifiers();
				} else if (currentEvent instanceof ActionEvent) {
					modifiers = ((ActionEvent)currentEvent).getModifiers();
				}
				fireActionPerformed(
						new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
										getActionCommand(),
										EventQueue.getMostRecentEventTime(),
										modifiers));
			}
		}
	}

	public void setAllowsIndeterminate(boolean b) {
		if (b != getAllowsIndeterminate()) {
			allowsIndeterminate = b;

			// leave the indeterminate state once it is no longer allowed
			if (isIndeterminate() && !getAllowsIndeterminate()) {
				setIndeterminate(false);
			}
		}
	}

	public boolean getAllowsIndeterminate() { return allowsIndeterminate; }

	public void setIndeterminate(boolean b) {
		if (getAllowsIndeterminate()) {
			// only act when the indeterminate state changes
			if (b != isIndeterminate()) {
				if (b) {
					state = TristateCheckBox.State.INDETERMINATE;
					// flip the selected bit so that super.setSelected registers a change
					if (isSelected() == indeterminateIsSelected) {
						stateMask = stateMask & ~SELECTED | (stateMask & SELECTED) ^ SELECTED;
					}
					// Leaves the SELECTED bit equal to indeterminateIsSelected while
					// indeterminate.
					super.setSelected(indeterminateIsSelected);
				} else {
					// leaving the indeterminate state returns to unselected
					setSelected(false);
				}
			}
		} else {
			// the case when the indeterminate state is not allowed
			// we will revert to unselected
			setSelected(false);
		}
	}

	public boolean isIndeterminate() { return state == TristateCheckBox.State.INDETERMINATE; }

	public void setState(TristateCheckBox.State newState) {
		if (newState != state) {
			// update button
			if (newState == TristateCheckBox.State.INDETERMINATE) {
				setIndeterminate(true);
			} else {
				setSelected(newState == TristateCheckBox.State.SELECTED);
			}
		}
	}

	public TristateCheckBox.State getState() { return state; }

}
