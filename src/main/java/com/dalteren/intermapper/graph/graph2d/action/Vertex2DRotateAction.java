/*
 * Rotates the selected map vertices by an angle the user enters. The action collects the selected
 * vertices and opens a modal dialog parented to the map's window. When the user confirms an angle
 * that is not a whole number of turns, the dialog posts one Vertex2DLayoutEdit holding every
 * vertex and the angle text. The last entered text is kept in a static field and prefills the
 * field the next time the dialog opens.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DLayoutEdit;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class Vertex2DRotateAction extends SelectedEditAction
{
	public Vertex2DRotateAction(CIMDocPanel panel) {
		super("layout-rotate", panel);
	}

	/**
	 * Null entries in the selection are skipped, and no dialog opens if none remain.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		if (map.getSelectedVertexCount() > 0) {
			List<Vertex2D> vertices = new LinkedList<Vertex2D>();

			Iterator<Vertex2D> itr = map.getSelectedVertices();
			while (itr.hasNext()) {
				Vertex2D vertex = itr.next();

				if (vertex != null) {
					vertices.add(vertex);
				}
			}

			if (! vertices.isEmpty())
				rotate(map, vertices);
		}
	}

	/**
	 * Rotating needs at least two selected vertices, whatever the caller requests.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled && map != null
				&& map.getSelectedVertexCount() > 1);
	}

	/**
	 * The map's window ancestor must be a Dialog or a Frame, since any other window is cast to
	 * Frame.
	 */
	public static void rotate(Map targetMap, List<Vertex2D> vertices) {
		Window win = targetMap.getWindowAncestor();
		Dialog layoutDialog;

		if (win instanceof Dialog)
			layoutDialog = new RotateLayoutDialog((Dialog)win, targetMap, vertices);
		else
			layoutDialog = new RotateLayoutDialog((Frame)win, targetMap, vertices);

		layoutDialog.setVisible(true);
	}

	private static class RotateLayoutDialog
			extends CGenericDialog
			implements ActionListener
	{
		/**
		 * Shared by all dialog instances; starts at 90 and is written only by actionPerformed, on
		 * both OK and Cancel.
		 */
		private static String lastDegrees = "90";

		private final JTextField degrees;
		private final JButton ok, cancel;
		private Map map;
		private List<Vertex2D> vertices;


		/**
		 * Both constructors assign the final fields themselves before calling init, which uses
		 * them; they differ only in the owner type.
		 */
		private RotateLayoutDialog(Dialog owner, Map targetMap, List<Vertex2D> selectedVertices) {
			super(owner, GUIResources.getText("title", "Rotate"), true);
			degrees = new GenericTextField(4);
			ok = new JButton(GUIResources.getText("button", "OK"));
			cancel = new JButton(GUIResources.getText("button", "Cancel"));
			init(targetMap, selectedVertices);
		}

		private RotateLayoutDialog(Frame owner, Map targetMap, List<Vertex2D> selectedVertices) {
			super(owner, GUIResources.getText("title", "Rotate"), true);
			degrees = new GenericTextField(4);
			ok = new JButton(GUIResources.getText("button", "OK"));
			cancel = new JButton(GUIResources.getText("button", "Cancel"));
			init(targetMap, selectedVertices);
		}

		private void init(Map targetMap, List<Vertex2D> selection) {
			setModality(DOCUMENT_MODAL, true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);

			map = targetMap;
			vertices = selection;

			JPanel contentPane = new CGenericPanel(null);

			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

			Container panel = new CGenericPanel(GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
			JLabel label = new JLabel(GUIResources.getText("label", "Rotate selected items clock-wise:"));

			label.setLabelFor(degrees);
			panel.add(label);
			contentPane.add(panel);

			panel = new Box(BoxLayout.LINE_AXIS);

			panel.add(Box.createHorizontalGlue());

			// Right-align the entered angle.
			degrees.setHorizontalAlignment(JTextField.TRAILING);
			degrees.setToolTipText(GUIResources.getText("tooltip", "Enter positive or negative rotation angle"));
			panel.add(degrees);

			label = new JLabel(GUIResources.getText("label", "degrees"));
			panel.add(label);
			panel.add(Box.createHorizontalGlue());
			contentPane.add(panel);

			contentPane.add(Box.createVerticalStrut(10));

			Box buttonPanel = new Box(BoxLayout.LINE_AXIS);

			layoutConfirmationButtons(buttonPanel, ok, cancel);
			contentPane.add(buttonPanel);


			contentPane.setBorder(BorderFactory.createEmptyBorder(10, 20, 14, 20));
			setContentPane(contentPane);

			setResizable(false);

			getRootPane().setDefaultButton(ok);

			degrees.addActionListener(this);
			ok.addActionListener(this);
			cancel.addActionListener(this);

			initCancelButton(cancel);

			// Installing a new document replaces the field's text, so the remembered angle is set
			// only after this line.
			degrees.setDocument(new IntegerDocument(Integer.MIN_VALUE, Integer.MAX_VALUE));

			/* Keep the text field just wide enough for its columns. */
			Dimension size = degrees.getMaximumSize();
			// Caps the field at four widths of '0', so the box row cannot stretch it across the
			// dialog.
			size.width = degrees.getColumns() * degrees.getFontMetrics(degrees.getFont()).charWidth('0');
			degrees.setMaximumSize(size);

			pack();

			degrees.setText(lastDegrees);
			// label is the units label here; it shows the degree sign instead of the word when its
			// font can draw it, and the dialog is packed again to fit.
			if (label.getFont().canDisplay('\u00B0')) {
				label.setText("\u00B0");
				pack();
			}

			WindowPositioner.setLocationRelativeTo(SwingUtilities.windowForComponent(targetMap), this);
		}

		@Override
		public void dispose() {
			super.dispose();

			degrees.removeActionListener(this);
			ok.removeActionListener(this);
			cancel.removeActionListener(this);
		}

		@Override
		@Deprecated
		public void show() {
			// Request the keyboard focus for the field before showing.
			degrees.requestFocusInWindow();
			super.show();
		}

		@Override
		@Deprecated
		public void hide() {
			super.hide();

			// Clears the field once hidden, which is why actionPerformed reads the text before it
			// calls setVisible(false).
			degrees.setText(null);
		}

		/**
		 * Enter in the field and the OK button both confirm, and only Cancel skips parsing.
		 * Unparsable text, such as an empty field, beeps and keeps the dialog open. The remainder
		 * keeps Java's sign: 450 becomes 90, -450 becomes -90, and 720 becomes 0, which posts no
		 * edit. The edit receives the text as typed, not the reduced angle.
		 */
		@Override
		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
			boolean cancelled = source == cancel;
			String thetaStr = degrees.getText();
			int theta = 0;

			if (! cancelled) {
				try {
					theta = Integer.parseInt(thetaStr);
				} catch (NumberFormatException ignore) {
					degrees.requestFocus();
					getToolkit().beep();
					return; // Don't dismiss modal dialog.
				}
				// Reduce to less than one full turn.
				theta %= 360;
			}

			// Dismiss modal dialog.
			setVisible(false);
			// Remember the text, even if the user cancelled.
			lastDegrees = thetaStr;

			if (!cancelled && theta != 0) {
				Vertex2DLayoutEdit edit;
				Iterator<Vertex2D> itr;

				// All vertices go into one edit, which is posted once.
				edit = new Vertex2DLayoutEdit(map, "rotate", thetaStr);
				itr = vertices.iterator();
				while (itr.hasNext())
					edit.add(itr.next());

				map.postEdit(edit);
			}

			dispose();
		}

	}

}
