/*
 * Shows a modal dialog for tuning the animation timer. A slider sets the repaint period in
 * milliseconds, and a spinner sets the auto-throttle ratio as a percentage. The action builds the
 * dialog, whose constructor lays out the controls and then blocks in setVisible until the dialog
 * closes. Nothing reaches AnimationTimer until OK is pressed; Cancel and closing the window leave
 * the timer unchanged.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.gui.CDecorator;
import com.dalteren.gui.swing.AnimationTimer;
import com.dalteren.gui.swing.BoundedRangeComponent;
import com.dalteren.gui.swing.SpinnerFactory;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AnimationRateAction extends AbstractAction {
	private final Frame parentFrame;
	public AnimationRateAction(Frame parentFrame) {
		super("edit-animation-rate");
		this.parentFrame = parentFrame;
	}
	/**
	 * Each call builds a new dialog; because the dialog is modal, this returns only after the
	 * dialog is disposed.
	 */
	public void actionPerformed(ActionEvent event) {
		new AnimationRateDialog(parentFrame);
	}
	
	private static class AnimationRateDialog extends JDialog implements ActionListener, ChangeListener {
		private final JSlider slider =
			new JSlider(0, 15000, AnimationTimer.getAnimationDelay());
		
		/**
		 * The spinner holds the threshold as a whole percentage: a stored 0.25 shows as 25, and OK
		 * divides by 100 to store 0.25 back.
		 */
		private final BoundedRangeComponent threshold =
			SpinnerFactory.createNumberSpinner(
				(int) (AnimationTimer.getAnimationThreshold() * 100), 0, 100);
		
		private final JButton okButton = new JButton("OK");
		private final JButton defaultButton = new JButton("Default");
		private final JLabel rateLabel;
		public AnimationRateDialog(Frame frame) {
			super(frame, "Animation Rate", true);
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			JPanel panel = new JPanel(null);
			BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
			panel.setLayout(layout);
			panel.setBorder(BorderFactory.createEmptyBorder(12,18,14,18));
			Container box = Box.createHorizontalBox();
			JLabel animationTimeTag = new JLabel("Animation rate - period: (ms between repaints)");
			animationTimeTag.setHorizontalAlignment(SwingConstants.LEFT);
			box.add(animationTimeTag);
			box.add(Box.createHorizontalGlue());
			// Seeds the label with a wide placeholder ("1500000" for a maximum of 15000) so pack()
			// reserves room for any value; show() then writes the real period.
			rateLabel = new JLabel(slider.getMaximum() + "00");
			box.add(rateLabel);
			panel.add(box);
			panel.add(Box.createVerticalStrut(4));
			slider.setInverted(true);
			slider.setValue(AnimationTimer.getAnimationDelay());
			slider.setMinorTickSpacing(1000);
			slider.setMajorTickSpacing(5000);
			slider.setPaintTicks(true);
			slider.setRequestFocusEnabled(false);
			panel.add(slider);
			panel.add(Box.createVerticalStrut(4));
			box = Box.createHorizontalBox();
			JLabel autoThrottleTag = new JLabel("Auto-throttle - Paint time / period: (0 = off)");
			autoThrottleTag.setHorizontalAlignment(SwingConstants.LEFT);
			box.add(autoThrottleTag);
			box.add(Box.createHorizontalGlue());
			box.add(threshold.getComponent());
			panel.add(box);
			panel.add(Box.createVerticalStrut(8));
			box = Box.createHorizontalBox();
			box.add(defaultButton);
			defaultButton.addActionListener(this);
			box.add(Box.createHorizontalStrut(16));
			box.add(Box.createHorizontalGlue());
			JButton cancelButton = new JButton("Cancel");
			box.add(cancelButton);
			cancelButton.addActionListener(this);
			box.add(Box.createHorizontalStrut(8));
			box.add(okButton);
			panel.add(box);
			setContentPane(panel);
			
			slider.addChangeListener(this);
			
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			defaultButton.addActionListener(this);
			
			getRootPane().setDefaultButton(okButton);
			
			// On a modal dialog this blocks; setVisible(true) reaches the overridden show(), which
			// packs and positions the dialog first.
			setVisible(true);
		}
		public void show() {
			pack();
			CDecorator.setLocationRelativeTo(getOwner(), this);
			stateChanged(null);
			super.show();
		}
		/**
		 * Default only moves the slider to 200 and keeps the dialog open; OK copies both values
		 * into AnimationTimer before closing; any other source closes without applying.
		 */
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == defaultButton) {
				slider.setValue(200);
			} else {
				if (source == okButton) {
					AnimationTimer.setAnimationDelay(slider.getValue());
					AnimationTimer.setAnimationThreshold(((Number) threshold.getValue()).floatValue() / 100);
				}
				setVisible(false);
				dispose();
			}
		}
		// Keeps the period at 200 ms or more once the slider is released.
		public void stateChanged(ChangeEvent e) {
			// Called with null from show(), and e is unused. Setting 200 fires a new change event,
			// and that event writes "200" to the label.
			if (slider.getValueIsAdjusting() || slider.getValue() >= 200) {
				rateLabel.setText(String.valueOf(slider.getValue()));
			} else {
				slider.setValue(200);
			}
		}
	}
}
