package com.dalteren.intermapper;
import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.action.EditAction;
import com.dalteren.intermapper.action.MapAction;
import com.dalteren.intermapper.graph.graph2d.layout.CompoundOrganicLayout;
import com.dalteren.intermapper.graph.graph2d.layout.GraphLayout;
import com.dalteren.intermapper.graph.graph2d.layout.SizeSortedLayout;
import com.dalteren.intermapper.graph.graph2d.layout.SortedLayout;
import com.dalteren.intermapper.graph.graph2d.layout.UnsortedLayout;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.util.Percent;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeListener;

/**
 * Main document window.
 */
public final class CIMDocPanel extends DeviceListPane implements ItemListener, KaliEventListener, PropertyChangeListener, ActionListener
{
	/**
	 * Base class for zoom in/out.
	 */
	private static abstract class ZoomAction extends MapAction
	{
		protected final JComboBox zoomChoice;

		ZoomAction(String name, CIMDocPanel pane, JComboBox choice)
		{
			super(name, pane);
			zoomChoice = choice;
		}

		public void setMap(Map graph)
		{
			// The "scale" listener follows the map. It is removed from the old map before
			// super.setMap replaces it, and added to the new one afterwards. Skipping this when
			// the map is unchanged avoids registering twice.
			if (map != graph)
			{
				if (map != null)
				{
					map.removePropertyChangeListener("scale", propertyChangeDelegate);
				}

				super.setMap(graph);

				if (map != null)
				{
					map.addPropertyChangeListener("scale", propertyChangeDelegate);
				}
			}
		}

		public void propertyChange(PropertyChangeEvent evt)
		{
			// A scale change re-runs setEnabled, so the action tracks the map's scale and
			// auto-scale state.
			if ("scale".equals(evt.getPropertyName()))
			{
				setEnabled(true);
			}
			else
			{
				super.propertyChange(evt);
			}
		}

		public void setEnabled(boolean b)
		{
			Map m = getMap();
			float scale;
			boolean autoScale;

			if (m != null)
			{
				scale = m.getScale();
				autoScale = m.isAutoScale();
			}
			else
			{
				// With no map, autoScale is true, which keeps every zoom action disabled.
				scale = Float.MIN_VALUE;
				autoScale = true;
			}

			// All zoom actions are disabled while the map auto-scales, whatever b is.
			super.setEnabled(b && !autoScale && isEnabledForScale(scale));
		}

		protected abstract boolean isEnabledForScale(float scale);
	}

	private static class ZoomInAction extends ZoomAction
	{
		public static final String ACTION_NAME = "zoom-in";

		ZoomInAction(CIMDocPanel pane, JComboBox choice) { super(ACTION_NAME, pane, choice); }

		public void actionPerformed(ActionEvent e)
		{
			if (zoomChoice.isEnabled())
			{
				Object value = zoomChoice.getSelectedItem();
				if (value instanceof Number)
				{
					Number currentScale = (Number)value;
					double cScale = currentScale.doubleValue();
					int numItems = zoomChoice.getItemCount();
					Number num = null;
					boolean foundIndex = false;
					int index;
					// Scans for the first numeric preset at or above the current scale. The loop
					// increments once more after the match, so index ends one past it. With
					// presets 25%, 50%, 100%, 200% and a scale of 1.0, the match is 100% at 2 and
					// index ends at 3, which is 200%.
					for (index = 0; index < numItems && !foundIndex; index++)
					{
						value = zoomChoice.getItemAt(index);
						if (value instanceof Number)
						{
							num = (Number)value;
							foundIndex = (cScale <= num.doubleValue());
						}
					}

					boolean changeIndex = true;

					// When no preset is larger, or the match is the last item, index is not a
					// usable item and the fixed-step fallback below is used instead.
					if (foundIndex && index < numItems)
					{
						if (num == null)
						{
							value = zoomChoice.getItemAt(index);
							if (value instanceof Number)
							{
								num = (Number)value;
							}
						}

						if (num == null)
						{
							CDebug.warn("CIMDocPanel", "Null Number in ZoomInAction.actionPerformed: "+cScale+", "+index);

							return;
						}

						// If the current item is within 2% of the scale...
						if (Math.abs(num.floatValue()-currentScale.floatValue()) < 0.02)
						{
							// The match is within 0.02 in scale units, which is two percentage
							// points. In that case index already names the next preset up.
							if (!(index < numItems && zoomChoice.getItemAt(index) instanceof Number))
							{
								changeIndex = false;
							}
						}
						else if (index > 1)
						{
							// The scale lies between presets, so step back onto the matched
							// preset. A scale of 0.8 with the presets above ends at 3 and is moved
							// to 2, so 100% is selected.
							index--;
						}
						else
						{
							changeIndex = false;
						}
					}
					else
					{
						changeIndex = false;
					}

					if (changeIndex)
					{
						zoomChoice.setSelectedIndex(index);
					}
					else
					{
						float newScale;
						// The step grows with the scale. 0.15 becomes 0.16, 0.3 becomes 0.4, and
						// 1.5 becomes 1.75.
						if (cScale < 0.2f)
						{
							newScale = (float)(cScale+0.01f);
						}
						else if (cScale < 0.5)
						{
							newScale = (float)(cScale+0.1f);
						}
						else
						{
							newScale = (float)(cScale+0.25);
						}

						// The result is clamped to 0.01 to 10.0 and the user gets error feedback.
						// For example, 9.9 + 0.25 = 10.15 is held at 10.0.
						if (newScale > 10.0f)
						{
							newScale = 10.0f;
							CDebug.provideErrorFeedback(zoomChoice);
						}
						else if (newScale < 0.01f)
						{
							newScale = 0.01f;
							CDebug.provideErrorFeedback(zoomChoice);
						}

						zoomChoice.setSelectedItem(new Percent(newScale));
					}
				}
				else
				{
					CDebug.provideErrorFeedback(zoomChoice);
				}
			}
		}

		/**
		 * Zoom-in is disabled once the scale reaches the 10.0 ceiling that the stepping clamps to.
		 */
		protected boolean isEnabledForScale(float scale) { return scale > 0.0f && scale < 10.0f; }
	}

	private static class ZoomOutAction extends ZoomAction
	{
		public static final String ACTION_NAME = "zoom-out";

		ZoomOutAction(CIMDocPanel pane, JComboBox choice) { super(ACTION_NAME, pane, choice); }

		public void actionPerformed(ActionEvent e)
		{
			if (zoomChoice.isEnabled())
			{
				Object value = zoomChoice.getSelectedItem();
				if (value instanceof Number)
				{
					Number currentScale = (Number)value;
					double cScale = currentScale.doubleValue();
					int numItems = zoomChoice.getItemCount();
					Number num = null;
					boolean foundIndex = false;
					int index;
					// Scans from the end for the last numeric preset at or below the current
					// scale. The loop decrements once more after the match, so index ends one
					// below it. With presets 10%, 25%, 50%, 100%, 200% and a scale of 1.0, the
					// match is 100% at 3 and index ends at 2, which is 50%.
					for (index = numItems-1; index >= 0 && !foundIndex; index--)
					{
						value = zoomChoice.getItemAt(index);
						if (value instanceof Number)
						{
							num = (Number)value;
							foundIndex = (cScale >= num.doubleValue());
						}
					}

					boolean changeIndex = true;

					// When nothing is at or below the scale, or index has reached 0, the
					// fixed-step fallback is used instead.
					if (foundIndex && index > 0)
					{
						if (num == null)
						{
							value = zoomChoice.getItemAt(index);
							if (value instanceof Number)
							{
								num = (Number)value;
							}
						}

						if (num == null)
						{
							CDebug.warn("CIMDocPanel", "Null Number in ZoomOutAction.actionPerformed: "+cScale+", "+index);

							return;
						}

						// If the current item is within 2% of the scale...
						if (Math.abs(num.floatValue()-currentScale.floatValue()) < 0.02)
						{
							if (!(index >= 0 && zoomChoice.getItemAt(index) instanceof Number))
							{
								changeIndex = false;
							}
						}
						else
						{
							// The scale lies between presets, so step back up to the matched
							// preset itself. With a scale of 0.8 the match is 50% at 2 and index
							// ends at 1; this makes it 2 again, so 50% is selected. That happens
							// only when a numeric item sits above it.
							index++;
							if (!(index+1 < numItems && zoomChoice.getItemAt(index+1) instanceof Number))
							{
								changeIndex = false;
							}
						}
					}
					else
					{
						changeIndex = false;
					}

					if (changeIndex)
					{
						zoomChoice.setSelectedIndex(index);
					}
					else
					{
						float newScale;
						// The step grows with the scale, mirroring zoom-in. 0.15 becomes 0.14, 0.3
						// becomes 0.2, and 1.5 becomes 1.25.
						if (cScale < 0.2f)
						{
							newScale = (float)(cScale-0.01f);
						}
						else if (cScale < 0.5)
						{
							newScale = (float)(cScale-0.1f);
						}
						else
						{
							newScale = (float)(cScale-0.25);
						}

						// The result is clamped to the 0.01 floor with feedback. For example,
						// 0.015 - 0.01 = 0.005 is held at 0.01.
						if (newScale < 0.01f)
						{
							newScale = 0.01f;
							CDebug.provideErrorFeedback(zoomChoice);
						}
						else if (newScale > 10.0f)
						{
							newScale = 10.0f;
							CDebug.provideErrorFeedback(zoomChoice);
						}

						zoomChoice.setSelectedItem(new Percent(newScale));
					}
				}
				else
				{
					CDebug.provideErrorFeedback(zoomChoice);
				}
			}
		}

		/**
		 * Zoom-out is disabled at the 0.01 floor that the stepping clamps to.
		 */
		protected boolean isEnabledForScale(float scale) { return scale > 0.01f; }
	}

	private static class Zoom100Action extends ZoomAction
	{
		public static final String ACTION_NAME = "zoom-actual";

		Zoom100Action(CIMDocPanel pane, JComboBox choice) { super(ACTION_NAME, pane, choice); }

		public void actionPerformed(ActionEvent e)
		{
			if (zoomChoice.isEnabled())
			{
				zoomChoice.setSelectedItem(Percent.ONE_HUNDRED);
			}
		}

		/**
		 * Disabled when already within 0.02 of 100%, the same tolerance the zoom actions use to
		 * treat a preset as current.
		 */
		protected boolean isEnabledForScale(float scale) { return scale > 0.0f && Math.abs(scale-Percent.ONE_HUNDRED.floatValue()) >= 0.02; }
	}

	/* ********************************************** */
	/* ************* Utility Actions ************** */

	/**
	 * Repaints the map.
	 *
	 * <br><font color="green" size="2"><b>Action Command:</b></font> "repaint"
	 */
	private static final class RepaintAction extends AbstractAction
	{
		private final CIMDocPanel mapPanel;

		RepaintAction(CIMDocPanel pane)
		{
			super("repaint");

			mapPanel = pane;
			setEnabled(true);
		}

		public final void actionPerformed(ActionEvent e)
		{
			// Does nothing when no map is attached.
			Map m = mapPanel.getMap();
			if (m != null)
			{
				m.repaint();
			}
		}
	}

	/* ********************************************** */
	/* *************** Layout Actions *************** */

	/**
	 * Base class for map layout actions.
	 */
	private static abstract class LayoutAction extends EditAction
	{
		protected LayoutAction(String name, CIMDocPanel panel) { super(name, panel); }

		protected final boolean isDocumentModal() { return true; }

		protected static final void doLayout(CIMDocPanel panel, GraphLayout layout)
		{
			Map map = panel.getMap();

			if (map != null)
			{
				// The last argument records whether a selection exists when the layout starts. The
				// animator is handed to the panel before start().
				LayoutAnimator layouter = new LayoutAnimator(panel, layout, false, !panel.isSelectionEmpty());
				panel.setLayoutAnimator(layouter);
				layouter.start();
			}
		}
	}

	/**
	 * Do organic map layout.
	 *
	 * <br><font color="green" size="2"><b>Action Command:</b></font> "layout-organic"
	 */
	private static class OrganicLayoutAction extends LayoutAction
	{
		public OrganicLayoutAction(CIMDocPanel panel)
		{
			super("layout-organic", panel);
		}

		public void actionPerformed(ActionEvent evt)
		{
			if (map != null)
			{
				int numVertices = map.getSelectedVertexCount();

				// Exactly one selected vertex gets error feedback. No selection or several
				// selected vertices proceed.
				if (numVertices != 1)
				{
					GraphLayout layout;
					// Without Alt, the default organic layout is used. With Alt held, the user is
					// asked for parameters, and cancelling performs no layout.
					if ((evt.getModifiers()&ActionEvent.ALT_MASK) == 0)
					{
						layout = new CompoundOrganicLayout();
					}
					else
					{
						// When there is no active frame, the frame containing the map owns the
						// dialog.
						Frame win = WindowManager.getActiveFrame(map.getWindowAncestor());
						if (win == null)
						{
							win = JOptionPane.getFrameForComponent(map);
						}

						GEMLayoutDialog dialog = new GEMLayoutDialog(win);
						dialog.setVisible(true);

						if (dialog.wasCancelled())
						{
							return;
						}
						else
						{
							// A field whose value is null is replaced by Float.MIN_VALUE, the
							// smallest positive float, not zero.
							Number macroK = dialog.getMacroSpringLength();
							if (macroK == null)
							{
								macroK = Float.MIN_VALUE;
							}

							Number subK = dialog.getSubSpringLength();
							if (subK == null)
							{
								subK = Float.MIN_VALUE;
							}

							Number macroG = dialog.getMacroGravity();
							if (macroG == null)
							{
								macroG = Float.MIN_VALUE;
							}

							Number subG = dialog.getSubGravity();
							if (subG == null)
							{
								subG = Float.MIN_VALUE;
							}

							layout = new CompoundOrganicLayout(macroK.floatValue(), subK.floatValue(), macroG.floatValue(), subG.floatValue(),
								dialog.useSpringsInClusters(),
								dialog.isClusterParentStationary(), dialog.doesGravityPullTowardParent(),
								dialog.doSpringsAttachToCenters(), dialog.doConnectAllClusters());
						}
					}

					doLayout(docPanel, layout);
				}
				else
				{
					CDebug.provideErrorFeedback(map);
				}
			}
		}

		protected static final class GEMLayoutDialog extends CGenericDialog implements ActionListener
		{
			/**
			 * These statics are shared by every dialog instance. They seed the fields and are
			 * overwritten on dispose, so settings persist between openings.
			 */
			static Number previousMacroSpringLen = 60d;
			static Number previousMacroGravity = 0.125d;
			static Number previousSubSpringLen = 77d;
			static Number previousSubGravity = 0.0625d;
			static boolean previousUseSprings = true;
			static boolean previousParentGravity = false;
			static boolean previousStationaryParent = false;
			static boolean previousCenterSprings = true;
			static boolean previousConnectClusters = true;

			protected final JFormattedTextField subSpringField;
			protected final JFormattedTextField macroSpringField;
			protected final JFormattedTextField macroGravityField;
			protected final JFormattedTextField subGravityField;
			protected final JCheckBox useSpringsCheckBox;
			protected final JCheckBox parentGravityCheckBox;
			protected final JCheckBox stationaryParentCheckBox;
			protected final JCheckBox centerSprings;
			protected final JCheckBox connectClusters;

			protected final JButton ok;
			protected final JButton cancel;
			protected boolean cancelled;

			protected GEMLayoutDialog(Frame f)
			{
				super(f, GUIResources.getText("title", "Organic Layout"), true);

				subSpringField = new JFormattedTextField(NumberFormat.getNumberInstance());
				macroSpringField = new JFormattedTextField(NumberFormat.getNumberInstance());
				macroGravityField = new JFormattedTextField(NumberFormat.getNumberInstance());
				subGravityField = new JFormattedTextField(NumberFormat.getNumberInstance());
				useSpringsCheckBox = new JCheckBox();
				parentGravityCheckBox = new JCheckBox();
				stationaryParentCheckBox = new JCheckBox();
				centerSprings = new JCheckBox();
				connectClusters = new JCheckBox();
				ok = new JButton(GUIResources.getText("button", "OK"));
				cancel = new JButton(GUIResources.getText("button", "Cancel"));
				// The dialog starts out cancelled. Closing the window any way other than the
				// confirm path leaves wasCancelled() true.
				cancelled = true;

				macroSpringField.setValue(previousMacroSpringLen);
				macroGravityField.setValue(previousMacroGravity);
				subSpringField.setValue(previousSubSpringLen);
				subGravityField.setValue(previousSubGravity);
				useSpringsCheckBox.setSelected(previousUseSprings);
				parentGravityCheckBox.setSelected(previousParentGravity);
				stationaryParentCheckBox.setSelected(previousStationaryParent);
				centerSprings.setSelected(previousCenterSprings);
				connectClusters.setSelected(previousConnectClusters);

				setModality(DOCUMENT_MODAL, true);

				setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

				JPanel contentPane = new CGenericPanel(new BorderLayout(0, 6));

				Container panel = new CGenericPanel(null);
				panel.setLayout(new ColumnLayout(panel, 4, 4));

				JLabel label = new JLabel(GUIResources.getText("label", "Global"));
				label.setFont(label.getFont().deriveFont(Font.BOLD));
				label.setHorizontalAlignment(SwingConstants.LEADING);
				panel.add(label);

				Dimension filler = new Dimension(10, 10);
				panel.add(new Box.Filler(filler, filler, filler));

				// The leading spaces indent option labels under the bold section headers. The
				// filler takes the place of a control beside each header.
				label = new JLabel("  "+GUIResources.getText("label", "Connect all clusters."));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(connectClusters);
				panel.add(connectClusters);

				label = new JLabel("  "+GUIResources.getText("label", "Ideal edge length between clusters:"));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(macroSpringField);
				panel.add(macroSpringField);

				label = new JLabel("  "+GUIResources.getText("label", "Gravity:"));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(macroGravityField);
				panel.add(macroGravityField);

				label = new JLabel(GUIResources.getText("label", "Clusters"));
				label.setFont(label.getFont().deriveFont(Font.BOLD));
				label.setHorizontalAlignment(SwingConstants.LEADING);
				panel.add(label);

				panel.add(new Box.Filler(filler, filler, filler));

				label = new JLabel("  "+GUIResources.getText("label", "Leaves attracted to cluster center."));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(useSpringsCheckBox);
				panel.add(useSpringsCheckBox);

				label = new JLabel("  "+GUIResources.getText("label", "Ideal distance between nodes:"));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(subSpringField);
				panel.add(subSpringField);

				label = new JLabel("  "+GUIResources.getText("label", "Calculate from node center."));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(centerSprings);
				panel.add(centerSprings);

				label = new JLabel("  "+GUIResources.getText("label", "Cluster center is stationary."));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(stationaryParentCheckBox);
				panel.add(stationaryParentCheckBox);

				label = new JLabel("  "+GUIResources.getText("label", "Gravity:"));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(subGravityField);
				panel.add(subGravityField);

				label = new JLabel("  "+GUIResources.getText("label", "Gravity pulls toward cluster center."));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(parentGravityCheckBox);
				panel.add(parentGravityCheckBox);

				contentPane.add(panel, BorderLayout.CENTER);

				Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
				layoutConfirmationButtons(buttonPanel, ok, cancel);
				contentPane.add(buttonPanel, BorderLayout.PAGE_END);

				contentPane.setBorder(BorderFactory.createEmptyBorder(10, 18, 14, 18));

				contentPane.setOpaque(true);
				setContentPane(contentPane);

				setResizable(false);

				getRootPane().setDefaultButton(ok);
				ok.addActionListener(this);
				cancel.addActionListener(this);

				initCancelButton(cancel);

				// The dialog is positioned after pack() so that its final size is used.
				pack();
				WindowPositioner.setLocationRelativeTo(getOwner(), this);
			}

			public void dispose()
			{
				super.dispose();

				ok.removeActionListener(this);
				cancel.removeActionListener(this);

				// The field values are saved even when the dialog was cancelled. The next dialog
				// opens with whatever was last shown.
				previousMacroSpringLen = (Number)macroSpringField.getValue();
				previousMacroGravity = (Number)macroGravityField.getValue();
				previousSubSpringLen = (Number)subSpringField.getValue();
				previousSubGravity = (Number)subGravityField.getValue();
				previousUseSprings = useSpringsCheckBox.isSelected();
				previousParentGravity = parentGravityCheckBox.isSelected();
				previousStationaryParent = stationaryParentCheckBox.isSelected();
				previousCenterSprings = centerSprings.isSelected();
				previousConnectClusters = connectClusters.isSelected();
			}

			public void actionPerformed(ActionEvent evt)
			{
				Object source = evt.getSource();
				if (source == useSpringsCheckBox)
				{
					subSpringField.setEnabled(useSpringsCheckBox.isSelected());
				}
				else
				{
					// Any source other than cancel, including the default OK button, counts as
					// confirmation. This flag is set before setVisible(false) releases the caller
					// blocked in the modal setVisible(true).
					if (source != cancel)
					{
						cancelled = false;
					}
					setVisible(false);
					dispose();
				}
			}

			public Number getMacroSpringLength()
			{
				return (Number)macroSpringField.getValue();
			}

			public Number getSubSpringLength()
			{
				return (Number)subSpringField.getValue();
			}

			public Number getMacroGravity()
			{
				return (Number)macroGravityField.getValue();
			}

			public Number getSubGravity()
			{
				return (Number)subGravityField.getValue();
			}

			public boolean useSpringsInClusters()
			{
				return useSpringsCheckBox.isSelected();
			}

			public boolean isClusterParentStationary()
			{
				return stationaryParentCheckBox.isSelected();
			}

			public boolean doesGravityPullTowardParent()
			{
				return parentGravityCheckBox.isSelected();
			}

			public boolean doSpringsAttachToCenters()
			{
				return centerSprings.isSelected();
			}

			public boolean doConnectAllClusters()
			{
				return connectClusters.isSelected();
			}

			public boolean wasCancelled()
			{
				return cancelled;
			}
		}
	}

	/**
	 * Do grid-based map layout.
	 *
	 * <br><font color="green" size="2"><b>Action Command:</b></font> "layout-grid"
	 */
	private static class GridLayoutAction extends LayoutAction implements ChangeListener
	{
		public GridLayoutAction(CIMDocPanel panel)
		{
			super("layout-grid", panel);

			panel.addSelectionListener(this);
		}

		public void setEnabled(boolean b)
		{
			// Grid layout needs more than one selected vertex. It is registered as a selection
			// listener so that this is re-evaluated.
			super.setEnabled(b && docPanel.getSelectedVertexCount() > 1);
		}

		public void actionPerformed(ActionEvent evt)
		{
			if (docPanel != null && docPanel.isEnabled())
			{
				int numVertices = docPanel.getSelectedVertexCount();

				if (numVertices > 1)
				{
					// Owner lookup falls back from the panel's window, to the map's window
					// ancestor, to the frame containing the panel.
					Window win = SwingUtilities.windowForComponent(docPanel);
					if (win == null)
					{
						Map m = getMap();
						if (m != null)
						{
							win = m.getWindowAncestor();
						}
					}
					Frame f = WindowManager.getActiveFrame(win);
					if (f == null)
					{
						f = JOptionPane.getFrameForComponent(docPanel);
					}
					GridLayoutDialog dialog = new GridLayoutDialog(f);
					dialog.setVisible(true);

					if (!dialog.wasCancelled())
					{
						int limit = dialog.getLimit();
						boolean limitRows = dialog.isRowsLimited();
						int hGap = dialog.getHorizontalSpacing();
						int vGap = dialog.getVerticalSpacing();
						boolean horizontalSorting = dialog.getHorizontalSorting();

						GraphLayout layout;
						// This depends on the sort type's ordinal. 0 is size-sorted, 2 is
						// unsorted, and anything else is sorted, so reordering its constants
						// changes the mapping.
						switch (dialog.getSortType().ordinal())
						{
							case 0:
							{
								layout = new SizeSortedLayout(limit, limitRows, hGap, vGap, horizontalSorting);
								break;
							}
							case 2:
							{
								layout = new UnsortedLayout(limit, limitRows, hGap, vGap, horizontalSorting);
								break;
							}
							default:
							{
								layout = new SortedLayout(limit, limitRows, hGap, vGap, horizontalSorting);
								break;
							}
						}

						doLayout(docPanel, layout);
					}
				}
				else
				{
					CDebug.provideErrorFeedback(docPanel.getCurrentView());
				}
			}
		}

		public void setMap(Map graph)
		{
			if (map != graph)
			{
				super.setMap(graph);

				// This runs after super.setMap so that it sees the new map.
				selectionChanged();
			}
		}
	}

}
