/*
 * Builds a toolbar for editing a text style: a font family list, an editable size list, bold and
 * italic toggles, a color list drawn as swatches, and three alignment toggles. Every control
 * reports its item events to the toolbar, and the toolbar passes each one on as a shared
 * ChangeEvent to its registered ChangeListeners. Callers then read the whole style back through
 * getters such as deriveFont, getColor and getJustification. The setters change control
 * selections, so they can notify listeners too.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.FontCache;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DColorAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DTextSizeAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

public final class TextStyleToolBar extends JToolBar implements ItemListener {

	private final JComboBox<String> fontFamilyList;
	private final JComboBox<String> sizeChoice;
	private final ColorComboBox colorChoice;
	private final JToggleButton boldToggle;
	private final JToggleButton italicToggle;
	private final JToggleButton leftJustify;
	private final JToggleButton centerJustify;
	private final JToggleButton rightJustify;

	private transient ChangeEvent changeEvent;

	public TextStyleToolBar() {
		fontFamilyList = new GenericComboBox<>(FontCache.availableFontFamilyNames);
		sizeChoice = new GenericComboBox<>(Vertex2DTextSizeAction.SIZES);
		colorChoice = new ColorComboBox();
		boldToggle = new JToggleButton(CUtils.getImageIcon("/com/dalteren/resource/bold.gif"), false);
		italicToggle = new JToggleButton(CUtils.getImageIcon("/com/dalteren/resource/italic.gif"), false);
		leftJustify = new JToggleButton(CUtils.getImageIcon("/com/dalteren/resource/align_left.gif"), false);
		centerJustify = new JToggleButton(CUtils.getImageIcon("/com/dalteren/resource/align_center.gif"), false);
		rightJustify = new JToggleButton(CUtils.getImageIcon("/com/dalteren/resource/align_right.gif"), false);

		setFloatable(false);

		add(fontFamilyList);
		add(Box.createHorizontalStrut(4));

		sizeChoice.setEditable(true);
		// This only runs when the editor component is a text component. After the document is
		// swapped, the current selection is put back into the editor so the new document shows it.
		ComboBoxEditor sizeEditor = sizeChoice.getEditor();
		Component editorComp = sizeEditor.getEditorComponent();
		if (editorComp instanceof JTextComponent) {
			((JTextComponent) editorComp).setDocument(new IntegerDocument(1, 256));
			InputVerifier inputVerifier = new ValidatingDocument.DefaultInputVerifier();
			((JComponent) editorComp).setInputVerifier(inputVerifier);
			sizeEditor.setItem(sizeChoice.getSelectedItem());
		}
		add(sizeChoice);
		add(Box.createHorizontalStrut(4));

		// The bold toggle gets a font one point larger than its default. The italic line then
		// reads that enlarged size from boldToggle, so both toggles end up the same size.
		boldToggle.setFont(new Font("Serif", Font.BOLD, boldToggle.getFont().getSize() + 1));
		add(boldToggle);
		italicToggle.setFont(new Font("Serif", Font.ITALIC, boldToggle.getFont().getSize()));
		add(italicToggle);
		add(Box.createHorizontalStrut(4));

		// Each entry's value is the lowercase color name that the color table and getColor use,
		// and its label is the text shown in the list. For the first entry the value is black and
		// the label is Vertex2DColorAction.NONE. A separator follows the first entry.
		final Object[] colorChoiceData = {
				new ColorKey("black", Vertex2DColorAction.NONE),
				GenericComboBoxModel.SEPARATOR,
				new ColorKey("red", Vertex2DColorAction.RED),
				new ColorKey("orange", Vertex2DColorAction.ORANGE),
				new ColorKey("yellow", Vertex2DColorAction.YELLOW),
				new ColorKey("green", Vertex2DColorAction.GREEN),
				new ColorKey("blue", Vertex2DColorAction.BLUE),
				new ColorKey("brown", Vertex2DColorAction.BROWN),
				new ColorKey("white", Vertex2DColorAction.WHITE)
		};
		colorChoice.setModel(new GenericComboBoxModel(colorChoiceData));
		// Maps each value name from the entries above to the Color painted in the swatches. Brown
		// is a custom RGB value rather than the AWT constant.
		ColorDefinitions colortable = new ColorDefinitions();
		colortable.setColor("black", Color.black);
		colortable.setColor("red", Color.red);
		colortable.setColor("orange", Color.orange);
		colortable.setColor("yellow", Color.yellow);
		colortable.setColor("green", Color.green);
		colortable.setColor("blue", Color.blue);
		colortable.setColor("brown", new Color(99, 97, 47));
		colortable.setColor("white", Color.white);
		setColorTable(colortable);
		// Caps the button margin at 2 on top and bottom and 4 on the sides. A margin that is
		// already smaller is kept, because Math.min never enlarges it.
		Insets margin = colorChoice.getButtonRenderer().getMargin();
		margin.top = Math.min(margin.top, 2);
		margin.left = Math.min(margin.left, 4);
		margin.bottom = Math.min(margin.bottom, 2);
		margin.right = Math.min(margin.right, 4);
		colorChoice.getButtonRenderer().setMargin(margin);
		add(colorChoice);
		add(Box.createHorizontalStrut(6));

		// The group makes the three alignment toggles mutually exclusive. None is selected at
		// first, so getJustification reports CENTER until one is chosen.
		ButtonGroup justificationGroup = new ButtonGroup();
		justificationGroup.add(leftJustify);
		add(leftJustify);
		justificationGroup.add(centerJustify);
		add(centerJustify);
		justificationGroup.add(rightJustify);
		add(rightJustify);

		// The listeners are registered after the controls are configured, so the setup steps above
		// never reach fireStateChanged.
		fontFamilyList.addItemListener(this);
		sizeChoice.addItemListener(this);
		boldToggle.addItemListener(this);
		italicToggle.addItemListener(this);
		leftJustify.addItemListener(this);
		centerJustify.addItemListener(this);
		rightJustify.addItemListener(this);
		colorChoice.addItemListener(this);

		fontFamilyList.setToolTipText(GUIResources.getText("tooltip","Font"));
		sizeChoice.setToolTipText(GUIResources.getText("tooltip","Font Size"));
		boldToggle.setToolTipText(GUIResources.getText("tooltip","Bold"));
		italicToggle.setToolTipText(GUIResources.getText("tooltip","Italic"));
		leftJustify.setToolTipText(GUIResources.getText("tooltip","Align Left"));
		centerJustify.setToolTipText(GUIResources.getText("tooltip","Center"));
		rightJustify.setToolTipText(GUIResources.getText("tooltip","Align Right"));
		colorChoice.setToolTipText(GUIResources.getText("tooltip","Color"));

		// These client properties ask the Aqua look and feel to draw bold and italic as one
		// segmented pair, and the alignment toggles as a first, middle and last run.
		boldToggle.putClientProperty("JButton.buttonType", "segmentedTextured");
		boldToggle.putClientProperty("JButton.segmentPosition", "first");
		italicToggle.putClientProperty("JButton.buttonType", "segmentedTextured");
		italicToggle.putClientProperty("JButton.segmentPosition", "last");
		leftJustify.putClientProperty("JButton.buttonType", "segmentedTextured");
		leftJustify.putClientProperty("JButton.segmentPosition", "first");
		centerJustify.putClientProperty("JButton.buttonType", "segmentedTextured");
		centerJustify.putClientProperty("JButton.segmentPosition", "middle");
		rightJustify.putClientProperty("JButton.buttonType", "segmentedTextured");
		rightJustify.putClientProperty("JButton.segmentPosition", "last");
	}

	/**
	 * Reads isEnabled() after the super call so that the children follow the toolbar's actual
	 * state. This applies to every direct child, the struts included.
	 */
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		boolean enabled = isEnabled();
		for (Component c : getComponents()) {
			c.setEnabled(enabled);
		}
	}

	public void setColorTable(ColorDefinitions colortable) { colorChoice.setColorTable(colortable); }

	public void addChangeListener(ChangeListener listener) {
		listenerList.add(ChangeListener.class, listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		listenerList.remove(ChangeListener.class, listener);
	}

	/**
	 * Calls three separate setters, so listeners may be notified several times for a single font.
	 */
	public void setFontProperties(Font font) {
		setFontFamily(font.getFamily());
		setFontSize(font.getSize());
		setFontStyle(font.getStyle());
	}

	/**
	 * This only hides or shows the toggles. The group's selection is kept, and getJustification
	 * still reports it.
	 */
	public void setJustificationSupported(boolean b) {
		leftJustify.setVisible(b);
		centerJustify.setVisible(b);
		rightJustify.setVisible(b);
	}

	public boolean isJustificationSupported() { return leftJustify.isVisible(); }

	/**
	 * Weight and posture are always put in the map, and size is stored as a float. For example,
	 * bold, upright, Serif at 12 gives WEIGHT_BOLD, POSTURE_REGULAR, FAMILY Serif and SIZE 12.0f.
	 */
	public Font deriveFont() {
		final Map<TextAttribute, Object> attributes = new HashMap<>(6);
		attributes.put(TextAttribute.WEIGHT, isBold() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
		attributes.put(TextAttribute.POSTURE, isItalic() ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
		final Object family = getFontFamily();
		if (family != null) { attributes.put(TextAttribute.FAMILY, family); }
		attributes.put(TextAttribute.SIZE, (float) getFontSize());
		return FontCache.getFont(attributes, Vertex2D.DEFAULT_FONT);
	}

	/**
	 * First tries the name exactly as given. If the list's selection then differs from it, the
	 * name is resolved through a Font to its family name in the default locale, and that name is
	 * tried. This lets an English name select a localized entry.
	 */
	public void setFontFamily(String family) {
		fontFamilyList.setSelectedItem(family);
		if (family != null && !family.equals(fontFamilyList.getSelectedItem())) {
			Font f = new Font(family, Font.PLAIN, 1);
			String localFamily = f.getFamily();
			fontFamilyList.setSelectedItem(localFamily);
		}
	}

	/**
	 * Returns the family name in English whatever the list shows, so the values handed out do not
	 * depend on the locale.
	 */
	public String getFontFamily() {
		Font f = new Font((String) fontFamilyList.getSelectedItem(), Font.PLAIN, 1);
		return f.getFamily(Locale.ENGLISH);
	}

	public void setFontSize(final int size) { sizeChoice.setSelectedItem(String.valueOf(size)); }

	/**
	 * The selected item can be null or empty when the editable field is cleared. In that case the
	 * item at the selected index is used, or the first item when the index is -1. The resulting
	 * text is parsed as a decimal integer.
	 */
	public int getFontSize() {
		String s = (String) sizeChoice.getSelectedItem();
		if (s == null || s.isEmpty()) {
			int index = sizeChoice.getSelectedIndex();
			s = sizeChoice.getItemAt(index >= 0 ? index : 0);
		}
		return Integer.parseInt(s);
	}

	/**
	 * A PLAIN style (0) clears both toggles.
	 */
	public void setFontStyle(final int style) {
		boldToggle.setSelected((style & Font.BOLD) != 0);
		italicToggle.setSelected((style & Font.ITALIC) != 0);
	}

	/**
	 * Bold and italic give Font.BOLD | Font.ITALIC, which is 3. Neither one gives Font.PLAIN.
	 */
	public int getFontStyle() {
		int style;
		style = boldToggle.isSelected() ? Font.BOLD : 0;
		style |= italicToggle.isSelected() ? Font.ITALIC : 0;
		if (style == 0) { style = Font.PLAIN; }
		return style;
	}

	public boolean isBold()   { return boldToggle  .isSelected(); }

	public boolean isItalic() { return italicToggle.isSelected(); }

	/**
	 * Any value other than LEFT or RIGHT, including CENTER, selects the center toggle. The button
	 * group deselects the other two.
	 */
	public void setJustification(int justification) {
		JToggleButton button;
		switch (justification) {
			case SwingConstants.LEFT: {
				button = leftJustify;
				break;
			}
			case SwingConstants.RIGHT: {
				button = rightJustify;
				break;
			}
			default: {
				button = centerJustify;
				break;
			}
		}
		button.setSelected(true);
	}

	/**
	 * Left is checked before right. When no toggle is selected the result is CENTER.
	 */
	public int getJustification() {
		int justification = SwingConstants.CENTER;
		if (leftJustify.isSelected()) {
			justification = SwingConstants.LEFT;
		} else if (rightJustify.isSelected()) {
			justification = SwingConstants.RIGHT;
		}
		return justification;
	}

	/**
	 * A null color is ignored, and the current selection stays.
	 */
	public void setColor(final String color) { colorChoice.setSelectedColor(color); }

	public String getColor() { return colorChoice.getSelectedColor(); }

	/**
	 * Every item event is forwarded, including deselections. One change of a combo or of the
	 * alignment group can therefore notify listeners twice, once for the deselection and once for
	 * the selection.
	 */
	public void itemStateChanged(ItemEvent evt) { fireStateChanged(); }

	/**
	 * The listener list stores class and listener pairs, so the loop steps back two places at a
	 * time. It calls the listeners from last to first. One ChangeEvent is created lazily and
	 * reused for every later call. The field is transient, so after deserialization it is rebuilt
	 * on demand.
	 */
	protected void fireStateChanged() {
		// Guaranteed to return a non-null array

		Object[] listeners = listenerList.getListenerList();

		// Process the listeners last to first, notifying

		// those that are interested in this event

		for (int i = listeners.length - 2; i >= 0; i-=2) {
			if (listeners[i] == ChangeListener.class) {
				if (changeEvent == null) {
					changeEvent = new ChangeEvent(this);
				}
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}

	/**
	 * The combo acts as its own button icon, and paintIcon fills a 16-pixel square with the color
	 * of the current selection. The drop-down list draws its swatches through
	 * ColorListCellRenderer.
	 */
	private static final class ColorComboBox extends IconButtonComboBox implements Icon {

		private ColorDefinitions colorTable;

		ColorComboBox() {
			// Starts with an empty model. The toolbar installs the real color entries with
			// setModel.
			super(null, new GenericComboBoxModel());
			setIcon(this);
			setUseSeparator(true);
			JButton buttonRenderer = getButtonRenderer();
			buttonRenderer.putClientProperty("JButton.buttonType", "segmentedTextured");
			buttonRenderer.putClientProperty("JButton.segmentPosition", "only");
			if (CUtils.isMac) { buttonRenderer.setOpaque(false); }
		}

		/**
		 * On the Mac the preferred size is the button renderer's own size.
		 */
		public Dimension getPreferredSize() {
			final Dimension size;
			if (CUtils.isMac) {
				size = getButtonRenderer().getPreferredSize();
			} else {
				size = super.getPreferredSize();
			}
			return size;
		}

		public Dimension getMaximumSize() {
			final Dimension size;
			if (CUtils.isMac) {
				size = getButtonRenderer().getMaximumSize();
			} else {
				size = super.getMaximumSize();
			}
			return size;
		}

		/**
		 * The selection works through ColorKey equality, which compares values only.
		 * ColorKey("red", "red") therefore matches the entry ColorKey("red", RED).
		 */
		public void setSelectedColor(final String color) {
			if (color != null) { setSelectedItem(new ColorKey(color, color)); }
		}

		public String getSelectedColor() { return getColor(getSelectedItem()); }

		/**
		 * The renderer is rebuilt only when a different table object is passed. paintIcon reads
		 * colorTable, so a table must be set before the combo is painted.
		 */
		public void setColorTable(final ColorDefinitions table) {
			if (table != colorTable) {
				colorTable = table;
				setRenderer(new ColorListCellRenderer(colorTable));
				repaint();
			}
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			int width = getIconWidth();
			int height = getIconHeight();
			g.setColor(colorTable.getColor(getSelectedColor()));
			g.fillRect(x, y, width, height);
			g.setColor(getForeground());
			g.drawRect(x, y, width-1, height-1);
		}

		public int getIconWidth()  { return getIconSize(); }

		public int getIconHeight() { return getIconSize(); }

		protected int getIconSize() { return 16; }

		/**
		 * A ColorKey yields its value. A plain string matching NONE, in any case, becomes black,
		 * and any other string is lowercased, so Red becomes red. Null yields null.
		 */
		protected String getColor(final Object item) {
			String color;
			if (item instanceof ColorKey) {
				ColorKey key = (ColorKey) item;
				color = key.getValue();
			} else if (item != null) {
				color = (String) item;
				if (Vertex2DColorAction.NONE.equalsIgnoreCase(color)) {
					color = "black";
				} else {
					color = color.toLowerCase();
				}
			} else {
				color = null;
			}
			return color;
		}

		/**
		 * The renderer is also the icon it puts on the label. The size and color for each cell are
		 * stored in fields just before the label is returned, and then painted from those fields.
		 */
		private class ColorListCellRenderer extends DefaultListCellRenderer implements Icon {
			private final ColorDefinitions colorDefs;
			private Color iconColor;
			private int iconSize;

			ColorListCellRenderer(final ColorDefinitions cTable) {
				colorDefs = cTable;
			}


			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				final JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				Font f = label.getFont();
				if (f != null) {
					// The swatch is two pixels shorter than the font's line height, so a 16-pixel
					// line gives a 14-pixel square. Without a font it is 10 pixels.
					iconSize = getFontMetrics(f).getHeight() - 2;
				} else {
					iconSize = 10;
				}
				iconColor = colorDefs.getColor(getColor(value));
				label.setIcon(this);
				return label;
			}

			public void paintIcon(Component c, Graphics g, int x, int y) {
				int width = getIconWidth();
				int height = getIconHeight();
				g.setColor(iconColor);
				g.fillRect(x, y, width, height);
				g.setColor(getForeground());
				g.drawRect(x, y, width-1, height-1);
			}

			public int getIconWidth()  { return iconSize; }
			public int getIconHeight() { return iconSize; }
		}
	}

	/**
	 * Equality and hash use only the value, and toString returns the label shown in the list.
	 */
	private static class ColorKey {
		public final String value;
		public final String label;
		public ColorKey(final String v, final String l) {
			value = v;
			label = l;
		}

		@Override
		public int hashCode() { return value.hashCode(); }

		@Override
		public boolean equals(final Object o) {
			// Comparing classes exactly means a subclass instance never equals a ColorKey.
			return o != null && o.getClass() == ColorKey.class && value.equals(((ColorKey) o).value);
		}

		public String getValue() { return value; }

		public String toString() { return label; }
	}
}
