/*
 * Draws a combo box as a flat placard on top of the Aqua combo UI, with a light grey line border.
 * A custom button paints the background, a small downward triangle near the right edge and the
 * selected value. A popup listener repaints the combo box when the popup opens or closes, so the
 * button's pressed look follows popup visibility.
 */
package com.dalteren.mac.plaf;

import apple.laf.AquaComboBoxButton;
import apple.laf.AquaComboBoxUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Polygon;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComponentUI;

public class PlacardUI extends AquaComboBoxUI {

	private PopupMenuListener popupListener;

	/**
	 * The listener is added only when the popup is a JPopupMenu; uninstallListeners removes it and
	 * clears the field, so the next install creates a new one.
	 */
	protected void installListeners() {
		super.installListeners();
		if (popup instanceof JPopupMenu) {
			if (popupListener == null) {
				popupListener = new PopupListener(comboBox);
			}
			((JPopupMenu)popup).addPopupMenuListener(popupListener);
		}
	}
	protected void uninstallListeners() {
		super.uninstallListeners();
		if (popup instanceof JPopupMenu) {
			if (popupListener != null) {
				((JPopupMenu)popup).removePopupMenuListener(popupListener);
				popupListener = null;
			}
		}
	}

	protected void installDefaults() {
		super.installDefaults();
		comboBox.setBorder(BorderFactory.createLineBorder(new Color(0xCC, 0xCC, 0xCC)));
	}

	/**
	 * isEditable is passed as iconOnly, so an editable combo box gets only the arrow and its
	 * editor shows the text.
	 */
	protected JButton createArrowButton() {
		JButton b = new PlacardButton(comboBox,
						new ArrowButtonIcon(),
						comboBox.isEditable(),
						currentValuePane,
						listBox);
		b.putClientProperty("JButton.buttonType", "combobox");
		return b;
	}

	public static ComponentUI createUI(JComponent c) {
		return new PlacardUI();
	}


	private static class PlacardButton extends AquaComboBoxButton {
		public PlacardButton(JComboBox comboBox, Icon comboIcon, CellRendererPane rendererPane, JList listBox) {
			super(comboBox, comboIcon, rendererPane, listBox);
		}
		public PlacardButton(JComboBox comboBox, Icon comboIcon, boolean iconOnly, CellRendererPane rendererPane, JList listBox) {
			super(comboBox, comboIcon, iconOnly, rendererPane, listBox);
		}

		public void paintComponent(Graphics g) {
			Insets insets = getInsets();

			int x = 0, y = 0, h = getHeight(), w = getWidth();

			// A non-editable box paints inside its insets, while an editable one uses the whole
			// button.
			if (!comboBox.isEditable()) {
				x += insets.left;
				y += insets.top;
				w -= insets.left+insets.right;
				h -= insets.top+insets.bottom;
			}

			if (h > 0 && w > 0) {
				if (comboBox.isOpaque()) {
					Color bg = getBackground();
					ButtonModel bm = getModel();
					// Color(int) ignores alpha, so while pressed or while the popup is open the
					// background becomes a fully opaque copy of the same colour.
					if ((bm.isArmed() && bm.isPressed()) || comboBox.isPopupVisible()) {
						bg = new Color(bg.getRGB());
					}
					g.setColor(bg);
					g.fillRect(0, 0, getWidth(), getHeight());
				}


				Color fg;
				if (comboBox.isEnabled()) {
					fg = comboBox.getForeground();
				} else {
					fg = UIManager.getColor("ComboBox.disabledForeground");
				}


				if (comboIcon != null) {
					g.setColor(fg);
					// The icon sits 10 pixels left of the right inset, e.g. width 100, icon 6 and
					// inset 2 give x = 82, and is centred on the full height.
					comboIcon.paintIcon(this, g, getWidth() - comboIcon.getIconWidth() - insets.right - 10, y + (getHeight() - comboIcon.getIconHeight()) / 2);
				}

				if (!iconOnly && comboBox != null) {
					ListCellRenderer renderer = comboBox.getRenderer();
					// Index -1 asks the renderer for the selected value as shown in the closed box
					// rather than in the list.
					Component c = renderer.getListCellRendererComponent(listBox, comboBox.getSelectedItem(), -1, false, false);

					// The text starts 10 pixels in and loses room for the icon plus 2 and 10 more:
					// w = 96 with a 6-pixel icon leaves 78.
					if (!comboBox.isEditable()) {
						x += 10;
						if (comboIcon != null) {
							w -= comboIcon.getIconWidth()+2;
						}
						w -= 10;
						h -= 4;
					}

					c.setFont(rendererPane.getFont());

					ButtonModel bm = getModel();
					if (bm.isArmed() && bm.isPressed()) {
						if (isOpaque()) {
							c.setBackground(UIManager.getColor("Button.select"));
						}
						c.setForeground(comboBox.getForeground());
					} else if (!comboBox.isEnabled()) {
						if (isOpaque()) {
							c.setBackground(UIManager.getColor("ComboBox.disabledBackground"));
						}
						c.setForeground(fg);
					} else {
						c.setForeground(fg);
						c.setBackground(comboBox.getBackground());
					}

					// The renderer is painted non-opaque so the button background shows through,
					// and its earlier opacity is restored after painting.
					boolean revertOpaque = true;
					if (c instanceof JComponent) {
						revertOpaque = ((JComponent)c).isOpaque();
						((JComponent)c).setOpaque(false);
					} else {
						c.setBackground(Color.orange);
					}

					// Centres a fixed 19-pixel-high text row, e.g. h = 18 gives yy = 2.
					int yy = h/2-7;

					rendererPane.paintComponent(g, c, this, x, yy, w-insets.right,19,c instanceof JPanel);
					if (c instanceof JComponent) {
						((JComponent)c).setOpaque(revertOpaque);
					}
				}
			}
		}
	}


	private static class ArrowButtonIcon implements Icon {
		
		public ArrowButtonIcon() {
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			int w = getIconWidth();
			int h = getIconHeight();
			// Fills a downward triangle, 6 wide and 3 high, with its apex at (x+3, y+3).
			Polygon p = new Polygon(new int[] { x, x+w/2, x+w }, new int[] { y, y+h, y }, 3);
			g.fillPolygon(p);
		}

		public int getIconWidth() {
			return 6;
		}

		public int getIconHeight() {
			return 3;
		}

	}





	private static class PopupListener implements PopupMenuListener {
		private final Component comp;
		PopupListener(Component comp) {
			this.comp = comp;
		}
		public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
			comp.repaint();
		}
		public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
			comp.repaint();
		}
		public void popupMenuCanceled(PopupMenuEvent evt) {}
	}

}
