/*
 * Shows a dialog for editing a map's traffic thresholds through a TrafficThresholdPane.
 * setTrafficThresholds picks the Dialog or Frame constructor from the map's window ancestor; both
 * call init, which builds the pane and button row, registers the dialog as listener on its three
 * buttons, positions it and makes it visible. Apply Now commits the pane's changes and leaves the
 * dialog open, OK commits and closes it, and Cancel closes without committing.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.prefs.map.TrafficThresholdPane;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class TrafficThresholdsSetAction extends EditAction {

	public TrafficThresholdsSetAction(CIMDocPanel panel) {
		super("set-traffic-thresholds", panel);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		setTrafficThresholds(map, null);
	}

	@Override
	protected boolean isDocumentModal() {
		return true;
	}

	public static void setTrafficThresholds(Map m, List<?> IDs) {
		// Any ancestor that is not a Dialog is cast to Frame, so the map must sit inside a Frame
		// or a Dialog.
		Window win = m.getWindowAncestor();
		if (win instanceof Dialog) {
			new TrafficThresholdDialog((Dialog)win, m, IDs);
		} else {
			new TrafficThresholdDialog((Frame)win, m, IDs);
		}
	}

	private static class TrafficThresholdDialog extends CGenericDialog implements ActionListener {
		private final JButton apply = new JButton(GUIResources.getText("button", "Apply Now"));
		private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

		private TrafficThresholdPane thresholdPane;

		private TrafficThresholdDialog(Dialog d, Map m, List<?> IDs) {
			super(d, GUIResources.getText("title", "Traffic Thresholds"),
					true);
			init(m, IDs);
		}

		private TrafficThresholdDialog(Frame f, Map m, List<?> IDs) {
			super(f, GUIResources.getText("title", "Traffic Thresholds"),
					true);
			init(m, IDs);
		}

		private void init(Map m, List<?> IDs) {
			setModality(DOCUMENT_MODAL, true);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

			JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new BorderLayout(0, 12));

			// Add the traffic threshold pane.
			thresholdPane = new TrafficThresholdPane(m);
			thresholdPane.refresh();
			contentPane.add(thresholdPane, BorderLayout.CENTER);

			// Add the button panel.
			Box panel = new Box(BoxLayout.LINE_AXIS);
			panel.add(apply);
			panel.add(Box.createHorizontalGlue());
			panel.add(Box.createHorizontalStrut(18));
			// Apply stays at the leading edge while the glue pushes OK and Cancel toward the
			// trailing edge, with the strut keeping at least 18 pixels between them.
			layoutConfirmationButtons(panel, ok, cancel);
			contentPane.add(panel, BorderLayout.PAGE_END);
			contentPane.setBorder(BorderFactory.createEmptyBorder(10, 18, 14, 18));

			// Set dialog properties.
			setContentPane(contentPane);
			setResizable(false);
			// Enter activates OK, which takes the commit-and-close path in actionPerformed.
			getRootPane().setDefaultButton(ok);

			// Register for actions.
			ok.addActionListener(this);
			cancel.addActionListener(this);
			apply.addActionListener(this);

			// Packing before positioning gives WindowPositioner the dialog's final size.
			pack();
			setComponentsEnabled(true);
			WindowPositioner.setLocationRelativeTo(SwingUtilities.windowForComponent(m), this);
			initCancelButton(cancel);
			setVisible(true);
		}

		/** Disposes the dialog and removes its action listeners. */
		@Override
		public void dispose() {
			// Removing the listeners after disposal drops the buttons' references to this dialog.
			super.dispose();
			ok.removeActionListener(this);
			cancel.removeActionListener(this);
			apply.removeActionListener(this);
		}

		@Override
		@Deprecated
		public void show() {
			// Re-enables the controls, so a dialog disabled by OK is usable again if it is shown
			// once more.
			setComponentsEnabled(true);
			super.show();
		}

		/** Implements ActionListener. */
		@Override
		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
			if (source == apply) {
				thresholdPane.applyChanges();
			} else {
				// Any source other than Apply or Cancel is treated as OK: the controls are
				// disabled and a wait cursor shown while changes are applied, then the dialog
				// closes.
				if (source != cancel) {
					setComponentsEnabled(false);
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					thresholdPane.applyChanges();
				}
				setVisible(false);
				dispose();
			}
		}

		/** Enables or disables the components on the dialog. */
		protected void setComponentsEnabled(boolean b) {
			thresholdPane.setEnabled(b);
			ok.setEnabled(b);
			cancel.setEnabled(b);
			apply.setEnabled(b);
		}
	}
}
