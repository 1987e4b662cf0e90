/*
 * Runs a map "slideshow": a single shared toggle action starts or stops one repeating Swing timer,
 * and each tick of that timer asks CIMDocFrame to rotate to the next map window. Starting goes
 * through a modal PeriodDialog whose slider picks the seconds per map. rotateMapWindows converts
 * the result into the timer delay, or stops the timer. It then re-syncs the action's selected
 * state and menu label. The dialog keeps its slider value and startup checkbox in user
 * preferences, and its last screen position in a static field.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericSlider;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.intermapper.CIMDocFrame;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RotateWindowsAction extends ToggleAction {
	/**
	 * Static fields initialize in source order, so this instance is built while rotationTimer is
	 * still null; the constructor's getState call relies on the null check there.
	 */
	public static final RotateWindowsAction ROTATE_WINDOWS_ACTION = new RotateWindowsAction();
	public static final String ACTION_NAME = "toggle-window-rotation";
	/**
	 * The 30-second delay is only the starting value; it is what the first PeriodDialog is given
	 * as its current period.
	 */
	private static final Timer rotationTimer = new Timer(30000, new WindowRotator());

	static {
		// Coalescing folds ticks that queue up while the event thread is busy into one, so a slow
		// rotation does not trigger several back-to-back rotations.
		rotationTimer.setCoalesce(true);
		rotationTimer.setRepeats(true);
	}

	private RotateWindowsAction() {
		super(ACTION_NAME);
		setSelected(getState());
	}

	@Override
	public boolean getState() {
		return rotationTimer != null && rotationTimer.isRunning();
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// The selected state is then corrected by rotateMapWindows, which sets it from whether the
		// timer is really running.
		super.actionPerformed(evt);
		int period;
		if (getState()) {
			// Already running, so this click means stop; a zero period makes rotateMapWindows stop
			// the timer.
			period = 0;
		} else {
			PeriodDialog dialog = new PeriodDialog(rotationTimer.getDelay());
			WindowManager.showModalDialogAndWait(dialog);
			// Milliseconds, or -1 if the dialog was cancelled or closed, which rotateMapWindows
			// also treats as stop.
			period = dialog.getPeriod();
		}
		rotateMapWindows(period);
	}

	public void setSelected(boolean selected) {
		super.setSelected(selected);
		fireNameChange();
	}

	private void fireNameChange() {
		// The label depends on the timer's actual state rather than the value passed to
		// setSelected.
		putValue(NAME, getLabel(getState()));
	}

	public static void rotateMapWindows(int period) {
		boolean rotating = period > 0;
		if (rotating) {
			// Periods below five seconds are raised to 5000 ms. A slider value of 0 never gets
			// here, since zero means stop.
			if (period < 5000) {
				period = 5000;
			}
			rotationTimer.setInitialDelay(period);
			rotationTimer.setDelay(period);
			// Both delays are set before restart so the first rotation waits a full period.
			rotationTimer.restart();
		} else {
			if (rotationTimer != null) {
				rotationTimer.stop();
			}
		}
		ROTATE_WINDOWS_ACTION.setSelected(ROTATE_WINDOWS_ACTION.getState());
	}

	/**
	 * While rotating, the item reads as a plain stop command; otherwise its text ends in an
	 * ellipsis because choosing it opens the dialog.
	 */
	private static String getLabel(boolean stopRotation) {
		String key;
		String defaultText;
		if (stopRotation) {
			key = "menuitem/rotate_windows_stop.title";
			defaultText = GUIResources.getText("label", "Slideshow");
		} else {
			key = "menuitem/rotate_windows.title";
			defaultText = GUIResources.getText("label", "Slideshow...");
		}
		return GUIResources.getText("menu_default", key, defaultText);
	}

	/**
	 * When the timer ticks, rotate the windows via the static
	 * method <code>CIMDocFrame.rotate()</code>
	 */
	private static class WindowRotator implements ActionListener {

		/**
		 * Returns true for a null or empty frame array; returns false as soon as any open
		 * CIMDocFrame reports that it obstructs rotation.
		 */
		private boolean isRotateAllowed(Frame[] frames) {
			boolean result = true;
			if (frames != null && frames.length > 0) {
				for (Frame f : frames) {
					boolean isObstructive = f instanceof CIMDocFrame && ((CIMDocFrame) f).obstructsRotation();
					if (isObstructive) {
						return false;
					}
				}
			}
			return result;
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (isRotateAllowed(Frame.getFrames())) {
				CIMDocFrame.rotate();
			}
		}
	}

	/**
	 * The dialog the user responds to when changing the map rotation
	 * period.
	 */
	private static class PeriodDialog extends CGenericDialog implements ActionListener, Runnable, ChangeListener, PrefsSavable {

		/**
		 * Only the ends of the slider range, 0 and 60 seconds, get text labels; the slider runs
		 * between them.
		 */
		private static final int PERIODS[] = new int[] { 0, 60 };
		/**
		 * Shared across dialog instances so a reopened dialog appears where the last one was
		 * closed.
		 */
		private static Point prevLocation;

		private final JSlider period = new GenericSlider(PERIODS[0], PERIODS[PERIODS.length - 1]);
		private final JButton ok = new JButton(GUIResources.getText("button", "Start Slideshow"));
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
		/**
		 * Starts with a large sample count so pack() sizes the label for wide text before
		 * stateChanged puts in the real rate.
		 */
		private final JLabel rateLabel = new JLabel(GUIResources.getPlural("label", 8888, "{0,number,integer} second", "{0,number,integer} seconds", true));
		private final JCheckBox autoStart = new JCheckBox(GUIResources.getText("button", "Start slideshow at startup"), false);
		/**
		 * Stays true unless the OK button is pressed, so closing the window also counts as a
		 * cancel.
		 */
		private boolean cancelled = true;

		private PeriodDialog(int currentPeriod) {
			super((Frame) null, GUIResources.getText("title", "Map Slideshow"), true);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

			JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
			LabelPane label = new LabelPane(GUIResources.getText("label", "In slideshow mode, InterMapper will display each open map in sequence for a period of time. " + " Choose Slideshow again to stop it." + " Set the time for each map here:"));

			contentPane.add(label);

			period.setMajorTickSpacing(30);
			period.setMinorTickSpacing(5);
			period.setPaintTicks(true);
			// With 5-second minor ticks and snapping, the chosen value is a multiple of 5 between
			// 0 and 60.
			period.setSnapToTicks(true);
			period.setPaintLabels(true);
			period.setRequestFocusEnabled(false);

			int numLabels = PERIODS.length;
			Dictionary<Integer, JLabel> periodLabels = new Hashtable<Integer, JLabel>(numLabels);
			for (int i = 0; i < numLabels; ++i) {
				int p = PERIODS[i];
				String pLabel;
				if (p == 0) {
					pLabel = GUIResources.getText("label", "Off");
				} else if (p < 60) {
					pLabel = GUIResources.getPlural("label", p, "{0,number,integer} second", "{0,number,integer} seconds", true);
				} else {
					pLabel = GUIResources.getPlural("label", p / 60, "{0,number,integer} minute", "{0,number,integer} minutes", true);
				}
				periodLabels.put(p, new JLabel(pLabel));
			}
			period.setLabelTable(periodLabels);
			period.setToolTipText(GUIResources.getText("tooltip", "Drag to set time to display each map"));

			contentPane.add(period);

			Container panel = new CGenericPanel(new FlowLayout(FlowLayout.CENTER));
			panel.add(rateLabel);
			contentPane.add(panel);

			panel = new CGenericPanel(GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
			autoStart.setToolTipText(GUIResources.getText("tooltip", "Select to start slideshow automatically at startup"));
			panel.add(autoStart);
			contentPane.add(panel);
			contentPane.add(Box.createVerticalStrut(10));

			Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			layoutConfirmationButtons(buttonPanel, ok, cancel);
			contentPane.add(buttonPanel);
			contentPane.setBorder(BorderFactory.createEmptyBorder(10, 20, 14, 20));

			setContentPane(contentPane);
			setResizable(false);

			// return activates ok button by default
			cancel.setDefaultCapable(false);
			getRootPane().setDefaultButton(ok);

			// listen to events
			period.addChangeListener(this);
			ok.addActionListener(this);
			cancel.addActionListener(this);

			label.setSize(480, 200);
			pack();

			// force rate change
			int oldValue = period.getValue();
			// Turns the timer delay into seconds, e.g. 30000 ms gives 30. JSlider fires no change
			// event when the value is unchanged, so the next lines update the rate label directly.
			period.setValue(currentPeriod / 1000);
			if (period.getValue() == oldValue) {
				stateChanged(new ChangeEvent(period));
			}

			if (prevLocation != null) {
				setLocation(prevLocation);
			} else {
				WindowPositioner.setLocationRelativeTo(this.getOwner(), this);
			}
			// Preferences load after the current period is applied, so a stored period overrides
			// the timer delay; the change listener then updates the rate label.
			initCancelButton(cancel);

			// prefs
			init(Preferences.userRoot().node("/com/dalteren/remote/" + getKey()));
		}

		/**
		 * Frees up the resources associated with this dialog.
		 */
		public void dispose() {
			super.dispose();
			ok.removeActionListener(this);
			cancel.removeActionListener(this);

			// store the prefs...
			save(Preferences.userRoot().node("/com/dalteren/remote/" + getKey()));
			// dispose also runs when the window is closed, so preferences and position are saved
			// on every exit path.
			prevLocation = this.getLocation();
		}

		public int getPeriod() {
			// if not cancelled, multiply to turn seconds to ms
			return cancelled ? -1 : (period.getValue() * 1000);
		}

		public void actionPerformed(ActionEvent evt) {
			// Either button ends the dialog; only OK clears the cancelled flag.
			cancelled = evt.getSource() == cancel;
			setVisible(false);
			dispose();
		}

		public void stateChanged(ChangeEvent e) {
			int value = period.getValue();
			String rate;
			if (value == 0) {
				rate = "Off";
			} else if (value >= 60) {
				rate = GUIResources.getPlural("label", (value / 60), "{0,number,integer} minute", "{0,number,integer} minutes", true);
			} else {
				rate = GUIResources.getPlural("label", value, "{0,number,integer} second", "{0,number,integer} seconds", true);
			}
			rateLabel.setText(rate);
		}

		public void run() {
			setVisible(true);
		}

		public String getKey() {
			return "slideshow";
		}

		public boolean init(Preferences prefs) {
			// prefs
			period.setValue(prefs.getInt("period", PERIODS[0]));
			autoStart.setSelected(prefs.getBoolean("at_startup", false));
			return true;
		}

		public void save(Preferences prefs) {
			// cache the values for next time
			// the startup setting is only saved if not cancelled.
			prefs.putInt("period", period.getValue());
			if (!cancelled) {
				prefs.putBoolean("at_startup", autoStart.isSelected());
			}
		}
	}
}
