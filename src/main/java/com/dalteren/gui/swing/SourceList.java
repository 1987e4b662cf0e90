/*
 * Gives the list a default cell renderer that draws rounded, translucent gradient highlights
 * behind the selected row and the row under the mouse pointer. A renderer stored in the UIManager
 * under "SourceList.cellRenderer" is used if one exists; otherwise a ListRolloverRenderer is
 * built, and it registers itself as mouse listener on the list. Mouse events update the shared
 * rolloverIndex and repaint only the affected rows. Each paint reads the selected and rollover
 * flags that the preceding getListCellRendererComponent call set for the same cell. The renderer
 * holds the list weakly, and it removes its listeners once the list is gone or uses another
 * renderer.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GuiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class SourceList extends JListWithSeparator {
	public SourceList() {
		super();
	}
	
	public SourceList(ListModel dataModel) {
		super(dataModel);
	}
	
	public SourceList(Object[] listData) {
		super(listData);
	}
	
	public SourceList(Vector<?> listData) {
		super(listData);
	}
	
	/**
	 * Each call that finds no UIManager renderer builds a new ListRolloverRenderer, which adds two
	 * more mouse listeners to this list and resets its background.
	 */
	@Override
	protected ListCellRenderer getDefaultCellRenderer() {
		ListCellRenderer defaultRenderer = (ListCellRenderer)
				UIManager.get("SourceList.cellRenderer");
		if (defaultRenderer == null) {
			defaultRenderer =  new ListRolloverRenderer(this);
		}
		return defaultRenderer;
	}
	
	private static class ListRolloverRenderer extends JListWithSeparator.SeparatorRenderer
			implements MouseMotionListener, MouseListener {
		
		/**
		 * INSETS is the gap between the cell edge and the highlight; PADDING adds it to the text
		 * padding so text sits inside the highlight: top 7+2=9, left 12+2=14, bottom 5+0=5, right
		 * 10+2=12.
		 */
		private static final Insets INSETS = new Insets(2, 2, 0, 2);
		private static final Border PADDING = BorderFactory.createEmptyBorder(
			7 + INSETS.top,
			12 + INSETS.left,
			5 + INSETS.bottom,
			10 + INSETS.right
		);
		
		/**
		 * Alpha components (0 to 255) for highlight colours built from the list's selection
		 * background or from white.
		 */
		private static final int SELECTION_ALPHA_DARK  = 200;
		private static final int SELECTION_ALPHA_LIGHT = 40;
		private static final int ROLLOVER_ALPHA_DARK   = 100;
		private static final int ROLLOVER_ALPHA_LIGHT  = 20;
		
		/**
		 * The list's listeners point to this renderer, while the renderer only weakly points back;
		 * once the reference is cleared, the mouse handlers unregister from the event source
		 * instead.
		 */
		private final Reference<JList> listRef;
		private boolean selected;
		private boolean rollover;
		/**
		 * Index of the row under the pointer, or -1 when no row is hovered.
		 */
		private int rolloverIndex = -1;
		
		public ListRolloverRenderer(JList list) {
			setBorder(PADDING);
			listRef = new WeakReference<JList>(list);
			list.addMouseMotionListener(this);
			list.addMouseListener(this);
			list.setBackground(GuiUtils.getListBackground());
		}
		
		/**
		 * Passes false for selection and focus so the superclass applies no selection styling;
		 * paintComponent draws the selection highlight, and only the plain background is chosen
		 * here from the real isSelected.
		 */
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			
			selected = isSelected;
			rollover = rolloverIndex == index;
			
			Component c = super.getListCellRendererComponent(list, value, index,
					false, false);
			if (c instanceof JComponent) {
				JComponent jcomp = (JComponent)c;
				// Set again after the superclass call so each cell keeps the padding that leaves
				// room for the highlight.
				jcomp.setBorder(PADDING);
				if (!isSelected)
					jcomp.setBackground(GuiUtils.getListBackground());
				else
					jcomp.setBackground(GuiUtils.getListSelectedBackground());
			}
			return c;
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			final JList list = listRef.get();
			// Highlights are drawn only while the list is still reachable and this object is still
			// its renderer; otherwise the cell paints plainly.
			if (list != null && list.getCellRenderer() == this) {
				// Highlight box, e.g. a 24×200 cell: height 24-(1+2+0)=21 and width
				// 200-(1+2+2)=195, painted from (2,2) at size 196×22, so it reaches the bottom
				// edge and leaves 2 pixels on the left and right.
				final int height = (getHeight() - (1 + INSETS.top + INSETS.bottom));
				final int width  = (getWidth() - (1 + INSETS.left + INSETS.right));
				
				final Color bgSel = list.getSelectionBackground();
				final int bgRed   = bgSel.getRed();
				final int bgGreen = bgSel.getGreen();
				final int bgBlue  = bgSel.getBlue();
				
				Border highlight = null;
				// A selected row has three looks: hovered, in the focused window, or in an
				// unfocused window. All take their colour from the list's selection background and
				// differ only in alpha.
				if (selected) {
					int alpha;
					if (rollover) {
						// hover selection
						alpha = 166;
						
						int lightAlpha = 33;
						highlight = new SourceListSelectionHighlight(
								new GradientPaint(
									0, 0, new Color(bgRed, bgGreen, bgBlue, 227),
									0, height, new Color(bgRed, bgGreen, bgBlue, 151),
									true),
								new Color(255, 255, 255, SELECTION_ALPHA_LIGHT + 10),
								new Color(255, 255, 255, SELECTION_ALPHA_LIGHT - 15),
								new Color(bgRed, bgGreen, bgBlue, alpha),
								new Color(bgRed, bgGreen, bgBlue, lightAlpha));
					} else if (SwingUtilities.windowForComponent(this) ==
							KeyboardFocusManager.getCurrentKeyboardFocusManager().
								getFocusedWindow()) {
						// key window selection
						alpha = SELECTION_ALPHA_DARK;
						
						// With alpha 200: lightAlpha is max(10,175)=175, the gradient runs from
						// min(255,250)=250 to min(230,225)=225, and the background alphas are 150
						// and 125.
						int lightAlpha = Math.max(10, alpha - 25);
						highlight = new SourceListSelectionHighlight(
								new GradientPaint(
									0, 0, new Color(bgRed, bgGreen, bgBlue, Math.min(255, alpha + 50)),
									0, height, new Color(bgRed, bgGreen, bgBlue, Math.min(230, lightAlpha + 50)),
									true),
								new Color(bgRed, bgGreen, bgBlue, SELECTION_ALPHA_LIGHT + 10),
								new Color(bgRed, bgGreen, bgBlue, SELECTION_ALPHA_LIGHT - 10),
								new Color(bgRed, bgGreen, bgBlue, alpha - 50),
								new Color(bgRed, bgGreen, bgBlue, lightAlpha - 50));
					} else {
						// not key window selection
						alpha = SELECTION_ALPHA_DARK;
						highlight = new SourceListSelectionHighlight(
								new GradientPaint(
									0, 0, new Color(bgRed, bgGreen, bgBlue, 227),
									0, height, new Color(bgRed, bgGreen, bgBlue, 151),
									true),
								null,
								null,
								new Color(bgRed, bgGreen, bgBlue, alpha),
								new Color(bgRed, bgGreen, bgBlue, SELECTION_ALPHA_LIGHT));
					}
				} else if (rollover) {
					// hover
					int alpha = ROLLOVER_ALPHA_DARK;
					// Unselected hover: the gradient alphas are 200 and 150, the white inner
					// colours 60 and 40, and the background alphas 100 and 20.
					int lightAlpha = ROLLOVER_ALPHA_LIGHT;
					highlight = new SourceListSelectionHighlight(
							new GradientPaint(
								0, 0, new Color(bgRed, bgGreen, bgBlue, (int)(alpha * 2.0f)),
								0, height, new Color(bgRed, bgGreen, bgBlue, (int)(alpha * 1.5f)),
								true),
							new Color(255, 255, 255, ROLLOVER_ALPHA_DARK - 40),
							new Color(255, 255, 255, ROLLOVER_ALPHA_LIGHT + 20),
							new Color(bgRed, bgGreen, bgBlue, alpha),
							new Color(bgRed, bgGreen, bgBlue, lightAlpha)
					);
				}
				
				if (highlight != null) {
					// Painted before super.paintComponent so the cell's text and icon are drawn on
					// top of the highlight.
					highlight.paintBorder(this, g,
						INSETS.left,
						INSETS.top,
						width + 1,
						height + 1);
				}
			}
			
			super.paintComponent(g);
		}
		
		@Override
		public void mouseDragged(MouseEvent e) {
			final JList list = listRef.get();
			if (list != null) {
				if (list.getCellRenderer() == this) {
					// A drag removes the hover highlight. Only the previously hovered row is
					// repainted, and the null check covers an index that has no bounds, such as
					// -1.
					Rectangle repaintRect = list.getCellBounds(rolloverIndex, rolloverIndex);
					rolloverIndex = -1;
					if (repaintRect != null)
						list.repaint(repaintRect);
				} else {
					dispose();
				}
			} else {
				Component source = e.getComponent();
				if (source != null) {
					source.removeMouseMotionListener(this);
					source.removeMouseListener(this);
				}
			}
		}
		
		@Override
		public void mouseMoved(MouseEvent e) {
			final JList list = listRef.get();
			if (list != null) {
				if (list.getCellRenderer() == this) {
					// locationToIndex returns the nearest row even below the last one. In a 5-row
					// list, a point under row 4 gives 4, but row 4's bounds do not contain it, so
					// the index becomes -1.
					final int listSize = list.getModel().getSize();
					
					int oldRolloverIndex = rolloverIndex;
					
					Point mouseLocation = e.getPoint();
					rolloverIndex = list.locationToIndex(mouseLocation);
					if (rolloverIndex >= 0 && rolloverIndex < listSize) {
						Rectangle rolloverRowRect =
							list.getCellBounds(rolloverIndex, rolloverIndex);
						if (rolloverRowRect == null ||
								!rolloverRowRect.contains(mouseLocation))
							rolloverIndex = -1;
					}
					
					// Repaints the span between the old and new rows. If one of them is out of
					// range, the other one is used for both ends, e.g. old 2 and new -1 repaint
					// only row 2, while old 1 and new 4 repaint rows 1 through 4.
					if (rolloverIndex != oldRolloverIndex) {
						int index0 = oldRolloverIndex;
						int index1 = rolloverIndex;
						if (index0 >= 0 && index0 < listSize) {
							if (index1 < 0 || index1 >= listSize)
								index1 = index0;
						} else if (index1 >= 0 && index1 < listSize) {
							index0 = index1;
						}
						
						Rectangle repaintRect = list.getCellBounds(index0, index1);
						if (repaintRect != null)
							list.repaint(repaintRect);
					}
				} else {
					dispose();
				}
			} else {
				Component source = e.getComponent();
				if (source != null) {
					source.removeMouseMotionListener(this);
					source.removeMouseListener(this);
				}
			}
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
			// do nothing
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
			// do nothing
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
			// do nothing
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
			// do nothing
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
			// Leaving the list clears the hover state and repaints the row that was highlighted.
			final JList list = listRef.get();
			if (list != null) {
				if (rolloverIndex >= 0 && rolloverIndex <
						list.getModel().getSize()) {
					Rectangle repaintRect = list.getCellBounds(rolloverIndex, rolloverIndex);
					rolloverIndex = -1;
					if (repaintRect != null)
						list.repaint(repaintRect);
				}
			} else {
				Component source = e.getComponent();
				if (source != null) {
					source.removeMouseMotionListener(this);
					source.removeMouseListener(this);
				}
			}
		}
		
		/**
		 * Clears the reference first, so any later event finds no list and only removes the
		 * listeners from its source.
		 */
		private void dispose() {
			final JList list = listRef.get();
			if (list != null) {
				listRef.clear();
				list.removeMouseMotionListener(this);
				list.removeMouseListener(this);
			}
		}
		
		/**
		 * Rounded highlight with a fixed 3-pixel corner radius; the five constructor arguments go
		 * to the superclass in order.
		 */
		private static final class SourceListSelectionHighlight extends
				RoundRectSelectionBackground {
			
			private static final int CORNER_RADIUS = 3;
			
			public SourceListSelectionHighlight(Paint borderColor, Color insideTopColor,
					Color insideBottomColor, Color bgTopColor, Color bgBottomColor) {
				super(borderColor, CORNER_RADIUS, insideTopColor, insideBottomColor, bgTopColor,
					bgBottomColor);
			}
			
			@Override
			protected void paintBackground(Component c, Graphics2D g2,
					int x, int y, int width, int height) {
				
				// The cyclic gradient starts a third of the way down and ends at four thirds of
				// the height. For a height of 22, the top colour sits at about y=7.3 and the
				// bottom colour at about y=29.3, so little of the bottom colour shows.
				g2.setPaint(new GradientPaint(
					0, height / 3.0f, backgroundColorTop,
					0, 4.0f * (height / 3.0f), backgroundColorBottom,
					true
				));
				g2.fill(roundRect);
			}
		}
	}
	
}
