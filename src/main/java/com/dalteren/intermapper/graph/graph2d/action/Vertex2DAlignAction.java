/*
 * Shows a dialog where the user picks a horizontal and a vertical alignment or distribution for
 * the selected vertices, then turns the choice into layout edits posted to the map. The action
 * gathers the non-null selected vertices and hands them to the static align method. That method
 * opens an AlignLayoutDialog, whose OK handler posts one "distribute" edit per axis set to
 * Distribute. Any edge or center alignment that remains is sent as a single "align" edit. Static
 * fields carry the last choices from one dialog to the next, so the dialog reopens with them.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DLayoutEdit;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Vertex2DAlignAction extends SelectedEditAction {

	public Vertex2DAlignAction(CIMDocPanel panel) {
		super("layout-align", panel);
	}
	public void actionPerformed(ActionEvent evt) {
		// Vertices that come back null from the selection iterator are skipped, and the dialog
		// opens only if at least one real vertex remains.
		if (map.getSelectedVertexCount() > 0) {
			List<Vertex2D> vertices = new LinkedList<Vertex2D>();
			Vertex2D vertex = null;
			for (Iterator<Vertex2D> itr = map.getSelectedVertices(); itr.hasNext(); ) {
				vertex = itr.next();
				if (vertex != null) {
					vertices.add(vertex);
				}
			}
			if ( ! vertices.isEmpty()) {
				align(map, vertices);
			}
		}
	}

	public void setEnabled(boolean b) {
		// Enabling needs two or more selected vertices, so a single selected vertex leaves the
		// action disabled even though actionPerformed would accept it.
		super.setEnabled(b && map != null && map.getSelectedVertexCount() > 1);
	}

	/**
	 * Display the align dialog to the user and process their response.
	**/
	public static void align(
		final Map m,
		final List<Vertex2D> vertices)
	{
		// The dialog constructors take either a Dialog or a Frame owner, so the owner type is
		// checked first; any ancestor that is not a Dialog is cast to Frame.
		Window win = m.getWindowAncestor();
		Dialog layoutDialog;
		if (win instanceof Dialog) {
			layoutDialog = new AlignLayoutDialog((Dialog) win, m, vertices);
		} else {
			layoutDialog = new AlignLayoutDialog((Frame) win, m, vertices);
		}
		layoutDialog.setVisible(true);
	}

	private static class AlignLayoutDialog extends CGenericDialog implements ActionListener {
		/**
		 * These two commands are shared by both button groups and are always compared
		 * case-insensitively; the other commands ("left", "center", "top" and so on) go straight
		 * into the align edit text.
		 */
		private static final String NONE = "none";
		private static final String DISTRIBUTE = "distribute";
		// keep settings between invocations
		private static String lastAlignX = NONE;
		private static String lastAlignY = NONE;
		private static boolean lastRangeX = false;
		private static boolean lastRangeY = false;

		private final ButtonGroup horizontal = new ButtonGroup();
		private final ButtonGroup vertical = new ButtonGroup();
		private final JCheckBox rangeX = new JCheckBox();
		private final JCheckBox rangeY = new JCheckBox();
		private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
		/**
		 * Set once in init; postEdit adds every vertex in this list to each edit it posts.
		 */
		private Map map;
		private List<Vertex2D> vertices;

		private AlignLayoutDialog(Dialog d, Map m, List<Vertex2D> vertices) {
			super(d, GUIResources.getText("title", "Align"), true);
			init(m, vertices);
		}

		private AlignLayoutDialog(Frame f, Map m, List<Vertex2D> vertices) {
			super(f, GUIResources.getText("title", "Align"), true);
			init(m, vertices);
		}

		@SuppressWarnings("serial")
		private void init(Map m, List<Vertex2D> selection) {
			setModality(DOCUMENT_MODAL, true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);

			map = m;
			vertices = selection;

			// A BoxLayout needs its target container when it is built, so the panel is created
			// without a layout and gets one afterwards.
			JPanel contentPane = new CGenericPanel((LayoutManager) null);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

			Container panel = new CGenericPanel(GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
			panel.add(new JLabel(GUIResources.getText("label", "Align the selected items:")));
			contentPane.add(panel);

			// With a nonzero row count, GridLayout ignores the column count, so the two group
			// panels added below sit side by side in one row with a 6-pixel gap.
			panel = new CGenericPanel(new java.awt.GridLayout(1, 1, 6, 0));

			JPanel l = new CGenericPanel((LayoutManager) null);
			l.setLayout(new BoxLayout(l, BoxLayout.PAGE_AXIS));
			JRadioButton align = new JRadioButton(GUIResources.getText("button", "None"));
			align.setActionCommand(NONE);
			l.add(align);
			align.setToolTipText(GUIResources.getText("tooltip", "Choose horizontal alignment"));
			horizontal.add(align);
			align = new JRadioButton(GUIResources.getText("button", "Align left edges"));
			align.setActionCommand("left");
			l.add(align);
			align.setToolTipText(GUIResources.getText("tooltip", "Choose horizontal alignment"));
			horizontal.add(align);
			align = new JRadioButton(GUIResources.getText("button", "Align centers"));
			align.setActionCommand("center");
			l.add(align);
			align.setToolTipText(GUIResources.getText("tooltip", "Choose horizontal alignment"));
			horizontal.add(align);
			align = new JRadioButton(GUIResources.getText("button", "Align right edges"));
			align.setActionCommand("right");
			l.add(align);
			align.setToolTipText(GUIResources.getText("tooltip", "Choose horizontal alignment "));
			horizontal.add(align);

			align = new JRadioButton(GUIResources.getText("button", "Distribute"));
			align.setActionCommand(DISTRIBUTE);
			l.add(align);
			align.setToolTipText(GUIResources.getText("tooltip", "Choose horizontal alignment"));
			horizontal.add(align);
			String acrossRange = GUIResources.getText("button", "Across Range");
			rangeX.setText(acrossRange);
			rangeY.setText(acrossRange);
			JPanel rangeBox = new CGenericPanel((LayoutManager) null);
			rangeBox.setLayout(new BoxLayout(rangeBox, BoxLayout.LINE_AXIS));
			// The strut is as wide as the radio button icon, so each Across Range checkbox is
			// indented under the text of the Distribute button; 20 pixels is used when the look
			// and feel supplies no icon.
			Icon buttonIcon = UIManager.getIcon("RadioButton.icon");
			int buttonWidth;
			if (buttonIcon == null) {
				buttonWidth = 20;
			} else {
				buttonWidth = buttonIcon.getIconWidth();
			}
			rangeBox.add(Box.createHorizontalStrut(buttonWidth));
			rangeBox.add(rangeX);
			// The row's X alignment is matched to the radio buttons so the vertical BoxLayout does
			// not shift it against them.
			rangeBox.setAlignmentX(align.getAlignmentX());
			rangeBox.setOpaque(false);
			l.add(rangeBox);
			// align is reassigned for every button, so this final copy pins the Distribute button
			// for the listener below.
			final JRadioButton distribX = align;

			// The checkbox starts disabled, and the listener keeps it enabled only while
			// Distribute is selected, including when another button in the group deselects it.
			rangeX.setEnabled(false);

			distribX.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent evt) {
					rangeX.setEnabled(distribX.isSelected());
				}
			});

			rangeX.setToolTipText(GUIResources.getText("tooltip", "Select to distribute selected items evenly"));
			l.setBorder(BorderFactory.createTitledBorder(GUIResources.getText("label", "Left to right:")));
			panel.add(l);

			l = new CGenericPanel((LayoutManager) null);
			l.setLayout(new BoxLayout(l, BoxLayout.PAGE_AXIS));
			align = new JRadioButton(GUIResources.getText("button", "None"));
			align.setActionCommand(NONE);
			l.add(align);
			align.setToolTipText(GUIResources.getText("tooltip", "Choose vertical alignment"));
			vertical.add(align);
			align = new JRadioButton(GUIResources.getText("button", "Align top edges"));
			align.setActionCommand("top");
			l.add(align);
			align.setToolTipText(GUIResources.getText("tooltip", "Choose vertical alignment"));
			vertical.add(align);
			align = new JRadioButton(GUIResources.getText("button", "Align centers"));
			align.setActionCommand("center");
			l.add(align);
			align.setToolTipText(GUIResources.getText("tooltip", "Choose vertical alignment"));
			vertical.add(align);
			align = new JRadioButton(GUIResources.getText("button", "Align bottom edges"));
			align.setActionCommand("bottom");
			l.add(align);
			align.setToolTipText(GUIResources.getText("tooltip", "Choose vertical alignment"));
			vertical.add(align);

			align = new JRadioButton(GUIResources.getText("button", "Distribute"));
			align.setActionCommand(DISTRIBUTE);
			l.add(align);
			align.setToolTipText(GUIResources.getText("tooltip", "Choose vertical alignment"));
			vertical.add(align);
			rangeBox = new CGenericPanel((LayoutManager) null);
			rangeBox.setLayout(new BoxLayout(rangeBox, BoxLayout.LINE_AXIS));
			rangeBox.add(Box.createHorizontalStrut(buttonWidth));
			rangeY.setOpaque(false);
			rangeBox.add(rangeY);
			rangeBox.setAlignmentX(align.getAlignmentX());
			rangeBox.setOpaque(false);
			l.add(rangeBox);
			final JRadioButton distribY = align;

			rangeY.setEnabled(false);

			distribY.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent evt) {
					rangeY.setEnabled(distribY.isSelected());
				}
			});

			rangeY.setToolTipText(GUIResources.getText("tooltip", "Select to distribute selected items evenly"));
			l.setBorder(BorderFactory.createTitledBorder(GUIResources.getText("label", "Top to bottom:")));
			panel.add(l);

			contentPane.add(panel);
			contentPane.add(Box.createVerticalStrut(10));

			Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			layoutConfirmationButtons(buttonPanel, ok, cancel);
			contentPane.add(buttonPanel);

			contentPane.setBorder(BorderFactory.createEmptyBorder(10, 20, 14, 20));

			setContentPane(contentPane);
			setResizable(false);
			// Pressing Enter in the dialog activates OK.
			getRootPane().setDefaultButton(ok);

			ok.addActionListener(this);
			cancel.addActionListener(this);
			initCancelButton(cancel);

			// The item listeners are already attached before the saved settings are restored
			// below, so restoring Distribute also enables its Across Range checkbox.
			pack();

			// Every stored command comes from this group or is the initial "none", so this loop
			// always finds and selects exactly one button.
			for (Enumeration<AbstractButton> buttons = horizontal.getElements(); buttons.hasMoreElements(); ) {
				AbstractButton radio = buttons.nextElement();
				if (lastAlignX.equalsIgnoreCase(radio.getActionCommand())) {
					radio.setSelected(true);
					break;
				}
			}
			for (Enumeration<AbstractButton> buttons = vertical.getElements(); buttons.hasMoreElements(); ) {
				AbstractButton radio = buttons.nextElement();
				if (lastAlignY.equalsIgnoreCase(radio.getActionCommand())) {
					radio.setSelected(true);
					break;
				}
			}
			// Checkbox states are restored even when the checkbox stays disabled because
			// Distribute is not selected.
			rangeX.setSelected(lastRangeX);
			rangeY.setSelected(lastRangeY);

			WindowPositioner.setLocationRelativeTo(
				SwingUtilities.windowForComponent(m),
				this
			);
					}

		/**
		 * The button listeners are detached after the base dispose, so a disposed dialog no longer
		 * handles the OK and Cancel buttons.
		 */
		public void dispose() {
			super.dispose();

			ok.removeActionListener(this);
			cancel.removeActionListener(this);
		}

		/**
		 * Handles the OK and Cancel buttons: remembers the chosen settings and,
		 * unless cancelled, posts the distribute and align edits.
		 * 
		 * @param evt
		 *                action event
		 */
		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
			this.setVisible(false);

			// init always selects one button per group, so getSelection is not null here; the
			// model returns the command set on its button.
			lastAlignX = horizontal.getSelection().getActionCommand();
			lastAlignY = vertical.getSelection().getActionCommand();
			lastRangeX = rangeX.isSelected();
			lastRangeY = rangeY.isSelected();

			// Settings were saved above for both buttons, but edits are posted only for OK.
			if (source != cancel) {
				String alignX = lastAlignX;
				if (NONE.equalsIgnoreCase(alignX)) {
					alignX = null;
				}
				String alignY = lastAlignY;
				if (NONE.equalsIgnoreCase(alignY)) {
					alignY = null;
				}
				if (alignX != null || alignY != null) {
					Vertex2DLayoutEdit edit;
					StringBuilder distribution;
					// The distribute text is the axis letter followed by the Across Range flag.
					// For example, a checked box gives "Xtrue" and an unchecked one gives
					// "Xfalse"; the capacity of 8 fits both.
					if (DISTRIBUTE.equalsIgnoreCase(alignX)) {
						distribution = new StringBuilder(8);
						distribution.append('X');
						distribution.append(lastRangeX);
						edit = new Vertex2DLayoutEdit(map, "distribute", new String(distribution));
						postEdit(edit);
						// The axis is cleared so that a distributed axis is not also sent in the
						// align edit.
						alignX = null;
					}
					if (DISTRIBUTE.equalsIgnoreCase(alignY)) {
						distribution = new StringBuilder(8);
						distribution.append('Y');
						distribution.append(lastRangeY);
						edit = new Vertex2DLayoutEdit(map, "distribute", new String(distribution));
						postEdit(edit);
						alignY = null;
					}
					// The vertical command comes first, then the horizontal one. For example, top
					// with left gives "topleft", left alone gives "noneleft", and centers on both
					// axes gives "centercenter".
					if (alignX != null || alignY != null) {
						// vertical command first, then horizontal
						StringBuilder alignment = new StringBuilder(30);
						if (alignY != null) {
							alignment.append(alignY);
						} else {
							alignment.append("none");
						}
						if (alignX != null) {
							alignment.append(alignX);
						} else {
							alignment.append("none");
						}
						edit = new Vertex2DLayoutEdit(map, "align", new String(alignment));
						postEdit(edit);
					}
				}
			}
			dispose();
		}

		/**
		 * Each edit gets the full vertex list taken when the dialog opened, so distributing on
		 * both axes posts two edits that each hold every vertex.
		 */
		private void postEdit(final Vertex2DLayoutEdit edit) {
			for (Vertex2D vertex: vertices) {
				edit.add(vertex);
			}
			map.postEdit(edit);

		}
	}
}
