package com.dalteren.intermapper;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.AnimationTimer;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.intermapper.action.EditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.layout.BJLTreeLayout;
import com.dalteren.intermapper.graph.graph2d.layout.GraphLayout;
import com.dalteren.intermapper.graph.graph2d.layout.RadialTreeLayout;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.kali.KaliEventListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class CIMDocPanel extends DeviceListPane
    implements ItemListener, KaliEventListener, PropertyChangeListener, ActionListener
{
	private abstract static class LayoutAction extends EditAction {
		protected LayoutAction(String name, CIMDocPanel panel) {
			super(name, panel);
		}

		@Override
		protected final boolean isDocumentModal() {
			return true;
		}

		protected static final void doLayout(CIMDocPanel panel, GraphLayout layout) {
			CIMDocPanel.LayoutAnimator layouter;
			Map map = panel.getMap();
			if (map != null) {
				// A non-empty selection limits the layout to the selected nodes. Otherwise the
				// whole graph is laid out. The layout runs once, not continuously.
				layouter = new LayoutAnimator(panel, layout, false, !panel.isSelectionEmpty());

				// The animator is registered with the panel before it starts, so the panel holds
				// it for the whole run.
				panel.setLayoutAnimator(layouter);
				layouter.start();
			}
		}
	}


	private static class LayoutStopper extends AbstractAction {
		private final ActionMap actionMap;
		private final Action oldAction;
		private final LayoutAnimator layoutAnimator;


		/**
		 * The stopper takes over "stop-current-action" as soon as the animator is built, not when
		 * it starts. It keeps the previous action so done() can put it back.
		 */
		LayoutStopper(LayoutAnimator animator, ActionMap aMap) {
			super("stop-current-action");
			actionMap = aMap;
			layoutAnimator = animator;
			oldAction = actionMap.get("stop-current-action");
			actionMap.put("stop-current-action", this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			layoutAnimator.stop();
			done();
			if ( oldAction != null ) {
				oldAction.actionPerformed(e);
			}
		}

		/**
		 * Call this only when this stopper is still the bound action. Otherwise it would replace a
		 * newer binding with the one saved here.
		 */
		public void done() {
			actionMap.put("stop-current-action", oldAction);
		}
	}


	private static class GridLayoutAction extends LayoutAction implements ChangeListener {

		protected GridLayoutAction(String name, CIMDocPanel panel) {
			super(name, panel);
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			// Updates are ignored while the selection is still changing. When the view does not
			// support layout, the action is disabled outright.
			if ( !docPanel.isSelectionAdjusting() ) {
				if ( !supportsCurrentView() ) {
					setEnabled(false);
				} else {
					selectionChanged();  // update 'enabled' condition
				}
			}
		}

		@Override
		protected void viewChanged() {
			super.viewChanged();
			selectionChanged();  // update 'enabled' condition
		}

		/**
		 * Unlike other layouts, the grid layout stays enabled even when nothing is selected.
		 */
		protected void selectionChanged() {
			// For a grid layout we enable the menu item even with no selection.
			setEnabled(true);
		}


		enum GridSortType {
			BY_SIZE,
			BY_LABEL,
			BY_POSITION;
		}

		protected static final class GridLayoutDialog extends CGenericDialog
			implements ActionListener, ItemListener
		{
			protected static final String TITLE = GUIResources.getText("title", "Grid Layout");
			protected static final int CONTROL_INDENT = 8;

			/**
			 * These values are shared by every dialog instance. dispose() writes them back even
			 * after Cancel, so the next dialog opens with the last values shown.
			 */
			static int previousRowLimit = 5;
			static int previousColLimit = 5;
			static int previousHorizSpacing = 20;
			static int previousVertSpacing = 12;
			static boolean previousRowLimited = false;
			static GridSortType previousSortType = GridSortType.BY_LABEL;
			static boolean previousHorizSorting = false;

			/**
			 * Row and column limits are at least 1. Spacings may be 0.
			 */
			protected final JSpinner rowField = new JSpinner(new SpinnerNumberModel(previousRowLimit, 1, Integer.MAX_VALUE, 1));
			protected final JSpinner columnField = new JSpinner(new SpinnerNumberModel(previousColLimit, 1, Integer.MAX_VALUE, 1));
			protected final JSpinner hGapField = new JSpinner(new SpinnerNumberModel(previousHorizSpacing, 0, Integer.MAX_VALUE, 1));
			protected final JSpinner vGapField = new JSpinner(new SpinnerNumberModel(previousVertSpacing, 0, Integer.MAX_VALUE, 1));

			protected final JRadioButton limitRows = new JRadioButton(GUIResources.getText("button", "Rows"), false);
			protected final JRadioButton limitColumns = new JRadioButton(GUIResources.getText("button", "Columns"), false);
			protected final JRadioButton unsorted = new JRadioButton(GUIResources.getText("button", "by Position"), false);
			protected final JRadioButton labelSort = new JRadioButton(GUIResources.getText("button", "by Label"), false);
			protected final JRadioButton sizeSort = new JRadioButton(GUIResources.getText("button", "by Size"), false);
			protected final JRadioButton directionSort = new JRadioButton(GUIResources.getText("button", "Horizontal"), false);
			protected final JRadioButton directionSortV = new JRadioButton(GUIResources.getText("button", "Vertical"), false);

			protected final JButton ok = new JButton(GUIResources.getText("button", "OK"));
			protected final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

			/**
			 * Only a button other than Cancel clears this. Closing the window leaves it true, so
			 * that close counts as a cancel.
			 */
			protected boolean cancelled = true;


			private static void groupButtons(JRadioButton[] buttons) {
				ButtonGroup group = new ButtonGroup();
				for (JRadioButton b : buttons) {
					group.add(b);
				}
			}


			private void addHeader(Container panel, String heading, Dimension filler) {
				JLabel label = new JLabel(GUIResources.getText("label", heading));
				label.setFont(label.getFont().deriveFont(Font.BOLD));
				label.setHorizontalAlignment(SwingConstants.LEADING);
				label.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
				panel.add(label);
				panel.add(new Box.Filler(filler, filler, filler));
			}


			private void addRadioButton(Container panel,
										JRadioButton button,
										Dimension controlIndent,
										Dimension maxWidth,
										Dimension filler)
			{
				JPanel radioPane;

				button.setHorizontalAlignment(SwingConstants.LEADING);
				radioPane = new CGenericPanel(null);
				radioPane.setLayout(new BoxLayout(radioPane, BoxLayout.LINE_AXIS));
				radioPane.add( new Box.Filler(controlIndent, controlIndent, maxWidth) );
				radioPane.add(button);
				panel.add(radioPane);
				panel.add(new Box.Filler(filler, filler, filler));
			}


			protected GridLayoutDialog(Frame f)
			{
				super(f, TITLE, true);
				groupButtons( new JRadioButton[] {limitRows, limitColumns} );
				groupButtons( new JRadioButton[] {labelSort, sizeSort, unsorted} );
				groupButtons( new JRadioButton[] {directionSort, directionSortV} );

				setModality(DOCUMENT_MODAL, true);
				setDefaultCloseOperation(DISPOSE_ON_CLOSE);

				JPanel contentPane = new CGenericPanel(new BorderLayout(0, 10));

				Container panel = new CGenericPanel(null);
				panel.setLayout(new ColumnLayout(panel, 4, 4));
				JTextField textField;
				JComponent editor;
				Dimension filler = new Dimension(10, 10);
				Dimension controlIndent = new Dimension(CONTROL_INDENT, 0);
				Dimension maxWidth = new Dimension(Short.MAX_VALUE, 0);

				JLabel label = new JLabel(GUIResources.getText("label", "Number of Rows/Columns") + "     ");
				label.setFont(label.getFont().deriveFont(Font.BOLD));
				label.setHorizontalAlignment(SwingConstants.LEADING);
				contentPane.add(label, BorderLayout.PAGE_START);

				limitRows.setHorizontalAlignment(SwingConstants.LEADING);
				JPanel radioPane = new CGenericPanel(null);
				radioPane.setLayout(new BoxLayout(radioPane, BoxLayout.LINE_AXIS));
				radioPane.add( new Box.Filler(controlIndent, controlIndent, maxWidth) );
				radioPane.add(limitRows);
				panel.add(radioPane);

				panel.add(rowField);
				editor = rowField.getEditor();
				// The editor may not be a default spinner editor. In that case the width hint is
				// skipped.
				if ( editor instanceof JSpinner.DefaultEditor ) {
					textField = ((JSpinner.DefaultEditor)editor).getTextField();
				} else if ( editor instanceof JTextField ) {
					textField = (JTextField)editor;
				} else {
					textField = null;
				}
				if (textField != null) {
					textField.setColumns(3);
				}

				limitColumns.setHorizontalAlignment(SwingConstants.LEADING);
				radioPane = new CGenericPanel(null);
				radioPane.setLayout(new BoxLayout(radioPane, BoxLayout.LINE_AXIS));
				radioPane.add( new Box.Filler(controlIndent, controlIndent, maxWidth) );
				radioPane.add(limitColumns);
				panel.add(radioPane);

				panel.add(columnField);
				editor = columnField.getEditor();
				if ( editor instanceof JSpinner.DefaultEditor ) {
					textField = ((JSpinner.DefaultEditor)editor).getTextField();
				} else if ( editor instanceof JTextField ) {
					textField = (JTextField)editor;
				} else {
					textField = null;
				}
				if (textField != null) {
					textField.setColumns(3);
				}

				addHeader(panel, "Spacing", filler);

				label = new JLabel("  " + GUIResources.getText("label", "Horizontal"));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(hGapField);

				panel.add(hGapField);
				editor = hGapField.getEditor();
				if ( editor instanceof JSpinner.DefaultEditor ) {
					textField = ((JSpinner.DefaultEditor)editor).getTextField();
				} else if ( editor instanceof JTextField ) {
					textField = (JTextField)editor;
				} else {
					textField = null;
				}
				if (textField != null) {
					textField.setColumns(3);
				}

				label = new JLabel("  " + GUIResources.getText("label", "Vertical"));
				panel.add(label);
				label.setHorizontalAlignment(SwingConstants.TRAILING);
				label.setLabelFor(vGapField);

				panel.add(vGapField);
				editor = vGapField.getEditor();
				if ( editor instanceof JSpinner.DefaultEditor ) {
					textField = ((JSpinner.DefaultEditor)editor).getTextField();
				} else if ( editor instanceof JTextField ) {
					textField = (JTextField)editor;
				} else {
					textField = null;
				}
				if (textField != null) {
					textField.setColumns(3);
				}

				addHeader(panel, "Sort Order", filler);

				addRadioButton(panel, labelSort, controlIndent, maxWidth, filler);
				addRadioButton(panel, sizeSort, controlIndent, maxWidth, filler);
				addRadioButton(panel, unsorted, controlIndent, maxWidth, filler);

				addHeader(panel, "Sort Direction", filler);

				addRadioButton(panel, directionSort, controlIndent, maxWidth, filler);
				addRadioButton(panel, directionSortV, controlIndent, maxWidth, filler);

				panel.add( Box.createVerticalStrut(6) );
				contentPane.add(panel, BorderLayout.CENTER);

				Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
				layoutConfirmationButtons(buttonPanel, ok, cancel);
				contentPane.add(buttonPanel, BorderLayout.PAGE_END);

				contentPane.setBorder(BorderFactory.createEmptyBorder(10, 18, 14, 18));
				contentPane.setOpaque(true);
				setContentPane(contentPane);

				setResizable(false);
				// All seven radio buttons are given the largest preferred width and height, so the
				// indented column lines up.
				Dimension radioSize = limitColumns.getPreferredSize();
				Component[] otherButtons = {
					limitRows, labelSort, sizeSort, unsorted, directionSort, directionSortV
				};
				for (Component c : otherButtons) {
					radioSize.height = Math.max(radioSize.height, c.getPreferredSize().height);
					radioSize.width = Math.max(radioSize.width, c.getPreferredSize().width);
				}
				limitColumns.setPreferredSize(radioSize);
				limitColumns.setMaximumSize(radioSize);
				limitColumns.setMinimumSize(radioSize);
				for (Component c : otherButtons) {
					c.setPreferredSize(radioSize);
					c.setMaximumSize(radioSize);
					c.setMinimumSize(radioSize);
				}
				getRootPane().setDefaultButton(ok);
				initCancelButton(cancel);

				ok.addActionListener(this);
				cancel.addActionListener(this);
				// The listeners are attached before the saved selection is restored below. At
				// least one radio button changes from its initial false state, so itemStateChanged
				// runs and enables only the matching spinner.
				limitRows.addItemListener(this);
				limitColumns.addItemListener(this);

				rowField.setValue(previousRowLimit);
				columnField.setValue(previousColLimit);
				hGapField.setValue(previousHorizSpacing);
				vGapField.setValue(previousVertSpacing);
				limitRows.setSelected(previousRowLimited);
				limitColumns.setSelected(!previousRowLimited);
				labelSort.setSelected( previousSortType.equals(GridSortType.BY_LABEL) );
				sizeSort.setSelected( previousSortType.equals(GridSortType.BY_SIZE) );
				unsorted.setSelected( previousSortType.equals(GridSortType.BY_POSITION) );
				directionSort.setSelected(previousHorizSorting);
				directionSortV.setSelected(!previousHorizSorting);

				pack();

				WindowPositioner.setLocationRelativeTo( getOwner(), this );
			}

			@Override
			public void dispose() {
				// The values are read after super.dispose(), and the fields stay readable
				// afterwards. Getters called after the dialog closes still return what the user
				// chose.
				super.dispose();
				ok.removeActionListener(this);
				cancel.removeActionListener(this);

				previousRowLimit = ((Integer)rowField.getValue()).intValue();
				previousColLimit = ((Integer)columnField.getValue()).intValue();
				previousHorizSpacing = ((Integer)hGapField.getValue()).intValue();
				previousVertSpacing = ((Integer)vGapField.getValue()).intValue();
				previousRowLimited = limitRows.isSelected();
				previousSortType = getSortType();
				previousHorizSorting = directionSort.isSelected();
			}

			@Override
			public void actionPerformed(ActionEvent evt) {
				Object source = evt.getSource();

				if (source != cancel) {
					cancelled = false;
				}
				setVisible(false);
				dispose();
			}

			@Override
			public void itemStateChanged(ItemEvent evt) {
				rowField.setEnabled( limitRows.isSelected() );
				columnField.setEnabled( limitColumns.isSelected() );
			}

			/**
			 * This returns the row limit when rows are chosen, otherwise the column limit. The
			 * spinner model keeps it at least 1.
			 */
			public int getLimit() {
				int limit;

				if ( isRowsLimited() ) {
					limit = ((Integer)rowField.getValue()).intValue();
				} else {
					limit = ((Integer)columnField.getValue()).intValue();
				}
				return limit;
			}

			public boolean isRowsLimited() {
				return limitRows.isSelected();
			}

			public int getHorizontalSpacing() {
				return ((Integer)hGapField.getValue()).intValue();
			}

			public int getVerticalSpacing() {
				return ((Integer)vGapField.getValue()).intValue();
			}

			public final boolean getHorizontalSorting() {
				return directionSort.isSelected();
			}

			public GridSortType getSortType() {
				GridSortType result;

				if ( labelSort.isSelected() ) {
					result = GridSortType.BY_LABEL;
				} else if ( sizeSort.isSelected() ) {
					result = GridSortType.BY_SIZE;
				} else {
					result = GridSortType.BY_POSITION;
				}
				return result;
			}

			public boolean wasCancelled() {
				return cancelled;
			}
		}
	}


	private static class TreeUpLayoutAction extends LayoutAction {

		public TreeUpLayoutAction(CIMDocPanel panel) {
			super("layout-tree-up", panel);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			doLayout(docPanel, new BJLTreeLayout(SwingConstants.NORTH));
		}
	}


	private static class TreeLeftLayoutAction extends LayoutAction {

		public TreeLeftLayoutAction(CIMDocPanel panel) {
			super("layout-tree-left", panel);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			doLayout(docPanel, new BJLTreeLayout(SwingConstants.WEST));
		}
	}


	private static class TreeRightLayoutAction extends LayoutAction {

		public TreeRightLayoutAction(CIMDocPanel panel) {
			super("layout-tree-right", panel);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			doLayout(docPanel, new BJLTreeLayout(SwingConstants.EAST));
		}
	}


	private static class TreeDownLayoutAction extends LayoutAction {

		public TreeDownLayoutAction(CIMDocPanel panel) {
			super("layout-tree-down", panel);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			doLayout(docPanel, new BJLTreeLayout(SwingConstants.SOUTH));
		}
	}


	private static class RadialLayoutAction extends LayoutAction {

		public RadialLayoutAction(CIMDocPanel panel) {
			super("layout-tree-radial", panel);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			doLayout(docPanel, new RadialTreeLayout());
		}
	}


	private static class LayoutAnimator implements ActionListener {
		protected static final int LAYOUT_ANIMATION_PERIOD = 200;  // milliseconds
		protected static final int MIN_STATUS_DISPLAY = 800;  // milliseconds

		protected final Timer timer;
		protected final CIMDocPanel docPanel;
		protected final GraphLayout layout;
		protected final LayoutStopper canceller;
		protected long startTime;
		protected int timesFired = 0;
		protected boolean restart = false;
		private boolean continuous;
		private boolean useSelected;


		protected LayoutAnimator(CIMDocPanel cdp,
								 GraphLayout l,
								 boolean repeating,
								 boolean selectedOnly)
		{
			docPanel = cdp;
			layout = l;
			continuous = repeating;
			useSelected = selectedOnly;
			canceller = new LayoutStopper(this, docPanel.getActionMap());
			timer = new Timer(LAYOUT_ANIMATION_PERIOD, this);
			// With an initial delay of 0 the first status and frame appear immediately. Coalescing
			// merges ticks that pile up while the event thread is busy.
			timer.setInitialDelay(0);
			timer.setRepeats(true);
			timer.setCoalesce(true);
		}

		public void setContinuous(boolean auto) {
			continuous = auto;
		}

		public void setSelectedNodesOnly(boolean selected) {
			useSelected = selected;
		}

		/*
		 * Called by the timer on each tick: updates the layout status and
		 * draws the next frame while holding the map's tree lock.
		 */

		@Override
		public void actionPerformed(ActionEvent e) {
			Map map = docPanel.getMap();
			// If the map is gone, disabled or no longer in edit mode, the running layout is
			// cancelled and its changes are undone.
			if (map == null || !map.isEnabled() || !map.isEditing()) {
				cancel();
				return;
			}

			boolean layoutDone;
			boolean animate;

			// The timer stops before the final status and frame, so no further tick arrives.
			// stopImpl() then finishes the work.
			layoutDone = layout.isDone();

			if (layoutDone) {
				timer.stop();
			}

			// A layout that is already done on the first tick never shows a status message. A
			// status appears only if work remains or an earlier tick has run.
			if ( !layoutDone || timesFired > 0 ) {
				String status;
				Object vid;

				status = layout.getStatus();
				vid = layout.getCurrentNode();

				// With neither a status nor a current node, a placeholder is shown. The trailing
				// "\n " keeps the usual two-line shape.
				if (status == null && vid == null) {
					status = GUIResources.getText("errors", "Performing Layout...") + "\n ";
				} else {
					String vertexName;
					int len;

					vertexName = "";
					if (vid != null) {
						Vertex2D vertex;
						String[] lines;

						vertex = map.getVertex2D(vid);
						if (vertex != null) {
							vertexName = vertex.getText();
							if (vertexName == null) {
								vertexName = "";
							} else {
								// Only the first line of a multi-line vertex label is shown under
								// the status.
								lines = vertexName.split("\n");
								if ( lines.length >= 1 ) {
									vertexName = vertexName.split("\n")[0];
								} else {
									vertexName = "";
								}
							}
						}
					}

					// The builder capacity is status length + name length + 1 for the newline.
					// This is only a sizing hint.
					len = 1;  // for '\n'
					if (vertexName != null) {
						len += vertexName.length();
					}
					if (status != null) {
						len += status.length();
					}
					StringBuilder s = new StringBuilder(len);
					if (status != null) {
						s.append(status);
					} else {
						s.append(" ");
					}
					s.append("\n");
					if (vertexName != null) {
						s.append(vertexName);
					} else {
						s.append(" ");
					}
					status = new String(s);
				}
				map.setStatus(status, true);
			}

			animate = AnimationTimer.isEnabled();

			// applyLayout moves map components, so the frame is drawn under the AWT tree lock to
			// keep the component hierarchy consistent while it changes.
			synchronized ( map.getTreeLock() ) {
				if (animate) {
					animateLayout(map);
				}
			}

			if (layoutDone) {
				stopImpl();
			} else {
				timesFired++;
			}
		}

		/**
		 * If the timer is still running, the next tick sees the stopped layout as done, and
		 * stopImpl() restarts it. If the timer is idle, the layout restarts immediately.
		 */
		public void update() {
			restart = true;
			stop();
			if ( !timer.isRunning() ) { start(); }
		}

		/*
		 * Stops a running layout, waits briefly for it to finish and undoes
		 * the changes it made to the map.
		 */

		public void cancel() {
			// This does nothing unless a layout is actually running. A finished or never-started
			// layout is not undone.
			if ( timer.isRunning() && !layout.isDone() ) {
				int counter;

				timer.stop();
				layout.stop();

				counter = 0;
				// The code waits at most 5 × 100 ms = 500 ms for the layout to report done. An
				// interrupted sleep only shortens that wait, and the undo runs either way.
				while ( !layout.isDone() && counter < 5 ) {
					counter++;
					try {
						Thread.sleep(100L);  // milliseconds
					}
					catch (InterruptedException ex) { }
				}

				Map map = docPanel.getMap();
				if (map != null) {
					// "Layout canceled." is shown only if the user has already seen a progress
					// status.
					if (timesFired > 0) {
						map.setStatus(GUIResources.getText("errors", "Layout canceled."), false);
					}
					layout.undoLayout(map);
				}
				end();
			}
		}

		public void stop() {
			layout.stop();
		}

		protected void stopImpl() {
			timer.stop();
			layout.stop();

			int counter = 0;
			while ( !layout.isDone() && counter < 5 ) {
				counter++;
				try {
					Thread.sleep(100L);  // milliseconds
				}
				catch (InterruptedException ex) { }
			}

			Map map = docPanel.getMap();
			if (map != null) {
				docPanel.applyLayout(map);
			}
			// The increment guarantees end() sees timesFired > 0, so the final status gets the
			// delayed clear.
			timesFired++;
			// update() sets restart, so the finished pass is applied first and a fresh pass then
			// begins.
			if(restart) {
				start();
			} else {
				end();
			}
		}

		public void start() {
			Map map = docPanel.getMap();
			if (map != null) {
				map.setCursor( CGenericFrame.DEFAULT_WAIT_CURSOR );
				startLayout(map);
				// The counter and clock are reset after startLayout(). The first tick comes right
				// away because the initial delay is 0.
				timesFired = 0;
				startTime = System.currentTimeMillis();
				timer.start();
				restart = false;
			}
		}

		protected void end() {
			// In continuous mode the stopper stays bound and the animator stays registered with
			// the panel, so a later start() reuses them.
			if ( !continuous ) {
				canceller.done();
			}
			Map map = docPanel.getMap();
			if (map != null) {
				long time;

				map.setCursor( map.getDefaultCursor() );

				/*
				 * Keep the layout status message visible for a while if the
				 * layout finished in less than MIN_STATUS_DISPLAY milliseconds,
				 * by doing a delayed clear.
				 */

				time = System.currentTimeMillis() - startTime;
				if (timesFired > 0 && time > 0 && time < MIN_STATUS_DISPLAY) {
					// The delay never drops below 1000 ms. For example, a layout that finished in
					// 300 ms gives max(800 - 300, 1000) = 1000 ms before the status clears.
					map.clearStatus( (int)Math.max(MIN_STATUS_DISPLAY - time, 1000) );
				} else {
					map.setStatus(null, false);
				}
			}
			if ( !continuous ) {
				docPanel.setLayoutAnimator(null);
			}
		}

		protected void startLayout(Map map) {
			if (useSelected) {
				layout.layoutSelectedNodes(map);
			} else {
				layout.layoutGraph(map);
			}
		}

		protected void animateLayout(Map map) {
			layout.applyLayout(map);
			map.revalidate();
			map.repaint();
		}
	}
}
