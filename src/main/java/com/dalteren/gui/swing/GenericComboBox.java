/*
 * Extends the Swing combo box with separator items, an optional display mapping, capped sizes and
 * automatic disabling. Arrow-key actions installed by the UI are wrapped so they jump over
 * separator entries. getRenderer returns a cached wrapper that draws separators and mapped values,
 * and passes the rest to the renderer stored on the base class. The enabled state combines the
 * caller's last request with the model contents, and a model listener rechecks it after every
 * change. The size getters clip widths to maxWidth and cut overly tall heights to the font height
 * plus insets.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.LocalizableString;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * <p/>JComboBox with several enhancements.</p>
 */
public class GenericComboBox<T> extends JComboBox<T> {

	/**
	 * Maps an item of the model to the value that is displayed for it.
	 */
	public static interface ValueDisplayMapping {
		public Object getDisplayValue(Object value);
	}

	/**
	 * Sets the mini size-variant client property, which look and feels with size variants read,
	 * and returns the box's current UI without creating a new one.
	 */
	public static ComboBoxUI createPlacardUI(JComboBox comboBox) {
		comboBox.putClientProperty("JComponent.sizeVariant", "mini");
		return comboBox.getUI();
	}

	/**
	 * Width cap in pixels, set by every constructor.
	 */
	private static final int DEFAULT_MAX_WIDTH = 400;

	public GenericComboBox() {
		super();
		setMaxWidth(DEFAULT_MAX_WIDTH);
		fixedEditor();
	}

	public GenericComboBox(T[] data) {
		super(data);
		setMaxWidth(DEFAULT_MAX_WIDTH);
		fixedEditor();
	}

	public GenericComboBox(ComboBoxModel aModel) {
		super(aModel);
		setMaxWidth(DEFAULT_MAX_WIDTH);
		fixedEditor();
	}

	/**
	 * Skipped only under GuiUtils.isIMClassicStyle. This runs only from the constructors, so a
	 * later setEditable call keeps the background chosen here. When editable, the box gets the
	 * editable background. Otherwise it gets the non-editable and editable backgrounds combined
	 * with weights 1 and 3. The editor component gets the same pair with weights 1 and 4.
	 */
	protected final void fixedEditor() {
		if (!GuiUtils.isIMClassicStyle()) {

			ComboBoxEditor editor = getEditor();
			if (editor != null) {
				Component edComp = editor.getEditorComponent();
				if (edComp != null) {

					GuiUtils.getNormalBackground();
					Color combNonEditColor = CSStyleFile.getWeighedColor(GuiUtils.getNonEditableBackground(), 1, GuiUtils.getEditableBackground(), 3);

					if (isEditable()) {
						setBackground(GuiUtils.getEditableBackground());
					}
					else {
						setBackground(combNonEditColor);
					}

					Color edColor = CSStyleFile.getWeighedColor(GuiUtils.getNonEditableBackground(), 1, GuiUtils.getEditableBackground(), 4);
					edComp.setBackground(edColor);

					if (edComp instanceof JLabel) {
						JLabel label = (JLabel)edComp;
						label.setHorizontalAlignment(SwingConstants.LEFT);
					}
					else if (edComp instanceof JTextField) {
						JTextField txtField = (JTextField)edComp;
						txtField.setHorizontalAlignment(SwingConstants.LEFT);
					}

				}
			}
		}
	}

	/**
	 * Wraps the four arrow-key actions after each UI install. A later setUI finds the existing
	 * wrapper first in the component's own action map, and the class check stops it from being
	 * wrapped twice.
	 */
	@Override
	public void setUI(ComboBoxUI ui) {
		super.setUI(ui);

		/* replace the action for the arrow keys to skip separator items. */
		ActionMap actionMap = getActionMap();
		Action action = actionMap.get("selectNext");
		if (action != null && action.getClass() != SelectNextActionWrapper.class) {
			actionMap.put("selectNext", new SelectNextActionWrapper(action));
		}
		action = actionMap.get("selectNext2");
		if (action != null && action.getClass() != SelectNextActionWrapper.class) {
			actionMap.put("selectNext2", new SelectNextActionWrapper(action));
		}
		action = actionMap.get("selectPrevious");
		if (action != null && action.getClass() != SelectPreviousActionWrapper.class) {
			actionMap.put("selectPrevious", new SelectPreviousActionWrapper(action));
		}
		action = actionMap.get("selectPrevious2");
		if (action != null && action.getClass() != SelectPreviousActionWrapper.class) {
			actionMap.put("selectPrevious2", new SelectPreviousActionWrapper(action));
		}
	}

	/**
	 * Fires a "renderer" change so the UI picks up whatever getRenderer now returns. Turning the
	 * flag off drops the cached wrapper.
	 */
	public void setUseSeparator(boolean b) {
		if (useSeparator != b) {
			ListCellRenderer oldRenderer = getRenderer();
			useSeparator = b;
			if (!useSeparator) {
				separatorRenderer = null;
			}
			firePropertyChange("renderer", oldRenderer, getRenderer());
		}
	}

	@Override
	public void setRenderer(ListCellRenderer renderer) {
		// Clearing the cache makes the next getRenderer call rebuild the wrapper and choose its
		// UIResource class from the new renderer.
		separatorRenderer = null; /* Should be garbage collected */
		super.setRenderer(renderer);
	}

	/**
	 * Returns the lazily built wrapper whenever separators or a display mapping are in use. The
	 * wrapper reaches the base-class renderer through getDefaultRenderer, so both paths end at the
	 * same underlying renderer.
	 */
	@Override
	public ListCellRenderer getRenderer() {
		ListCellRenderer rcellRenderer;
		if (useSeparator || valueChanger != null) {
			if (separatorRenderer == null) {
				separatorRenderer = createRendererWrapper();
			}
			rcellRenderer = separatorRenderer;
		}
		else {
			/* The alignment is directly set on the default renderer,
			  which seems to be a standard JLabel */
			rcellRenderer = getDefaultRenderer();
		}
		return rcellRenderer;
	}

	/**
	 * Returns the renderer stored by the base class and left-aligns it on Mac when it is a label
	 * or text field. The wrapper delegates to this renderer.
	 */
	public ListCellRenderer getDefaultRenderer() {
		ListCellRenderer r = super.getRenderer();
		if (CUtils.isMac && r != null) {
			if (r instanceof JLabel) {
				JLabel comp = (JLabel)r;
				comp.setHorizontalAlignment(SwingConstants.LEFT);
			}
			else if (r instanceof JTextField) {
				JTextField comp = (JTextField)r;
				comp.setHorizontalAlignment(SwingConstants.LEFT);
			}

		}
		return r;
	}

	/**
	 * Reports the base renderer as the old value and the possibly new wrapper as the new one. The
	 * invalidate is there because mapped text can change item widths.
	 */
	public void setValueDisplayMapping(ValueDisplayMapping sub) {
		if (valueChanger != sub) {
			valueChanger = sub;
			firePropertyChange("renderer", super.getRenderer(), getRenderer());
			invalidate();
		}
	}

	public ValueDisplayMapping getValueDisplayMapping() {
		return valueChanger;
	}

	/**
	 * Zero or a negative value turns width clipping off, because every clip tests maxWidth > 0.
	 */
	public final void setMaxWidth(int w) {
		if (w != maxWidth) {
			maxWidth = w;
			revalidate();
		}
	}

	/**
	 * Can first run during base-class construction. enabler has no field initializer, so the
	 * listener created then is kept. The listener moves from the old model to the new one, and the
	 * enabled state is rechecked even when the model is unchanged.
	 */
	@Override
	public void setModel(ComboBoxModel aModel) {
		ComboBoxModel oldModel = getModel();
		if (aModel != oldModel) {

			super.setModel(aModel);
			if (oldModel != null && enabler != null) {
				oldModel.removeListDataListener(enabler);
			}

			ComboBoxModel model = getModel();

			if (model != null) {
				if (enabler == null) enabler = new EnabledChecker();
				model.addListDataListener(enabler);
			}
		}
		checkEnabled();
	}

	/**
	 * Each non-separator item becomes text: String, LocalizableString and Number are used
	 * directly, other items go through the display mapping when one is set, and toString
	 * otherwise. The text is measured with the box's font, or else the parent's or the editor's
	 * font. An arrow allowance and the padding are then added. Returns 0 for an empty model and
	 * the preferred width when no font is found.
	 */
	public int getContentMinimumWidth(int paddedWidth) {
		Font theFont = getFont();

		int count = getItemCount();
		if (count == 0) return 0;

		ComboBoxModel model = getModel();
		Dimension dm_size = getPreferredSize();
		if (theFont == null && getParent() != null) {
			theFont = getParent().getFont();
		}

		//	Check the editor
		if (theFont == null && getEditor() != null && getEditor().getEditorComponent() != null) {
			theFont = getEditor().getEditorComponent().getFont();
		}

		if (theFont == null) return dm_size.width;

		int localMaxWidth = 0;
		for (int index = 0; index < count; ++index) {

			Object item = model.getElementAt(index);
			String text = "";
			if (!item.equals(GenericComboBoxModel.SEPARATOR)) {

				if (item instanceof String) {
					text = (String)item;
				}
				else if (item instanceof LocalizableString) {
					LocalizableString ls = (LocalizableString)item;
					text = ls.toString();
				}
				else if (item instanceof Number) {
					Number num = (Number)item;
					text = num.toString();
				}
				else if (valueChanger != null) {
						// A null display value leaves the text empty, so that item adds no width.
						Object v = valueChanger.getDisplayValue(item);
						if (v != null) {
							if (v instanceof String) {
								text = (String)v;
							}
							else {
								text = v.toString();
							}
						}
				}
				else {
					text = item.toString();
				}

				int width = GraphicsUtilities.getTextWidth(text, theFont);

				if (width > localMaxWidth) {
					localMaxWidth = width;
				}
			}
		}
		if (paddedWidth < 0) paddedWidth = 0;

		int arrowWidth;
		Object scrollBarW = UIManager.get("ScrollBar.width");
		if (scrollBarW != null && scrollBarW instanceof Integer) {
			Integer swv = (Integer)scrollBarW;
			arrowWidth = swv.intValue() + 9;
		}
		else {
			arrowWidth = GuiUtils.getComboBoxArrowButtonWidth();
		}
		// Example: ScrollBar.width 15 gives an arrow allowance of 24, so a widest text of 120 with
		// padding 10 returns 154. Negative padding was already clamped to 0.
		localMaxWidth += arrowWidth + paddedWidth;

		return localMaxWidth;
	}

	/**
	 * Raises maxWidth to at least the content width so clipping cannot cut items off. It then
	 * fixes the preferred size at the standard combo height and a width no smaller than the
	 * content width. Returns the possibly raised maxWidth.
	 */
	public int ensureMinimumTextWidth(int paddedWidth) {
		int localMaxWidth = getContentMinimumWidth(paddedWidth);

		if (maxWidth < localMaxWidth) {
			maxWidth = localMaxWidth;
		}

		Dimension dmSize = getPreferredSize();
		int stdHeight = GuiUtils.getStdComboBoxHeight();

		if (dmSize == null) {
			dmSize = new Dimension(stdHeight, localMaxWidth);
			setPreferredSize(dmSize);
		}
		else if (dmSize.height != stdHeight || dmSize.width < localMaxWidth) {
			dmSize.height = stdHeight;
			dmSize.width = Math.max(localMaxWidth, dmSize.width);
			setPreferredSize(dmSize);
			setSize(dmSize);
		}
		return maxWidth;
	}

	/**
	 * Component.setBounds routes through reshape, so layout bounds pass through here. A height
	 * more than 6 pixels above the maximum height is replaced by the font height plus insets.
	 */
	@Deprecated
	@Override
	public void reshape(int x, int y, int width, int height) {

		if (height > getMaximumSize().height + 6) {
			Insets insets = getInsets();
			FontMetrics metrics = getFontMetrics(getFont());
			height = metrics.getHeight() + insets.top + insets.bottom;
		}
		super.reshape(x, y, width, height);
	}

	/**
	 * Reentrancy marker. The debug message calls getMinimumSize, which calls getPreferredSize
	 * again, and the flag makes that inner call skip the height cut instead of recursing without
	 * end.
	 */
	private final ThreadLocal<GenericComboBox> inPreferredSizeFlag = new ThreadLocal<GenericComboBox>();

	@Override
	public Dimension getPreferredSize() {

		Dimension size = super.getPreferredSize();

		// Only heights above 30 that were not fixed through setPreferredSize are cut. Example: a
		// font height of 16 with top and bottom insets of 3 gives 22.
		if (size.height > 30 && !isPreferredSizeSet() && inPreferredSizeFlag.get() == null) {

			inPreferredSizeFlag.set(this);
			/* Limit the height to the font height plus the insets */

			CDebug.info("GenericComboBox", this + "\npref/Max:" + size + ", min:" + getMinimumSize());

			Insets insets = getInsets();
			FontMetrics metrics = getFontMetrics(getFont());
			size.height = metrics.getHeight() + insets.top + insets.bottom;

			CDebug.info("GenericComboBox", this + "\n\tAFTER = " + size);

			inPreferredSizeFlag.set(null);

		}
		if (maxWidth > 0) size.width = Math.min(size.width, maxWidth);
		return size;
	}

	/**
	 * Without an explicit maximum, the maximum equals the width-clipped preferred size, so layouts
	 * that honour maximum sizes won't stretch the box.
	 */
	@Override
	public Dimension getMaximumSize() {
		Dimension size;

		if (isMaximumSizeSet()) {
			size = super.getMaximumSize();
		}
		else {
			size = getPreferredSize();
			if (maxWidth > 0) size.width = Math.min(size.width, maxWidth);
		}
		return size;
	}

	/**
	 * Without an explicit minimum, the minimum is never taller than the preferred height nor wider
	 * than maxWidth.
	 */
	@Override
	public Dimension getMinimumSize() {
		Dimension size = super.getMinimumSize();

		if (!isMinimumSizeSet()) {
			size.height = Math.min(size.height, getPreferredSize().height);
			if (maxWidth > 0) size.width = Math.min(size.width, maxWidth);
		}
		return size;
	}

	@Override
	public void setEditable(boolean b) {
		super.setEditable(b);
		checkEnabled();
	}

	/**
	 * Records the request but enables only when canBeEnabled agrees. Example: setEnabled(true) on
	 * a non-editable box with one item leaves it disabled until a second item arrives and the
	 * listener rechecks.
	 */
	@Override
	public void setEnabled(boolean b) {
		disabledByCaller = !b;
		super.setEnabled(b && canBeEnabled());
	}

	protected final void checkEnabled() {
		setEnabled(!disabledByCaller);
	}

	/**
	 * A non-editable box with zero or one item stays disabled.
	 */
	protected boolean canBeEnabled() {
		return isEditable() || getItemCount() > 1;
	}

	protected ListCellRenderer createRendererWrapper() {
		return SeparatorRenderer.getRenderer(this);
	}

	/****************************** P r i v a t e ******************************/

	private final class EnabledChecker implements ListDataListener {
		public void intervalAdded(ListDataEvent e) { contentsChanged(e); }
		public void intervalRemoved(ListDataEvent e) { contentsChanged(e); }
		public void contentsChanged(ListDataEvent e) {
			// Events with a negative index are ignored, such as the (-1, -1) notice that
			// GenericComboBoxModel.setSelectedItem sends. Only item changes trigger a recheck.
			if (e.getIndex0() >= 0 && e.getIndex1() >= 0) checkEnabled();
		}
	}

	private ListDataListener enabler;
	/**
	 * True after setEnabled(false). checkEnabled replays it after model or editability changes.
	 */
	private boolean disabledByCaller;
	private boolean useSeparator;
	/**
	 * Built lazily by getRenderer and dropped by setRenderer and setUseSeparator(false).
	 */
	private ListCellRenderer separatorRenderer;
	private ValueDisplayMapping valueChanger;
	private int maxWidth;

	/**
	 * Wraps the action assigned to the normal select next one to skip
	 * separator items when using the keyboard.
	 */
	private static class SelectNextActionWrapper extends AbstractAction {

		SelectNextActionWrapper(Action action) {
			super();
			realAction = action;
		}

		/**
		 * Runs the look-and-feel action first. If that leaves both the selection and the popup
		 * visibility unchanged on an enabled, showing box, the selection moves to the next
		 * non-separator item. Example: with items A, SEPARATOR, B and A still selected, the scan
		 * passes index 1 and selects B at index 2.
		 */
		public void actionPerformed(ActionEvent e) {
			JComboBox comboBox = (JComboBox)e.getSource();

			boolean checkSelection = comboBox.isEnabled()
									 && comboBox.isShowing();

			boolean wasPopupVisible = comboBox.isPopupVisible();
			int oldSelectionIndex = comboBox.getSelectedIndex();
			realAction.actionPerformed(e);

			/* If the real action did not move the selection, set it to the
			  next non-separator item. */
			if (checkSelection
				&& comboBox.getSelectedIndex() == oldSelectionIndex
				&& wasPopupVisible == comboBox.isPopupVisible()) {
				int numItems = comboBox.getItemCount();
				int selectionIndex = oldSelectionIndex + 1;

				// Separators are matched by identity. If only separators follow, the index reaches
				// numItems and the selection stays.
				while (selectionIndex < numItems
					   && comboBox.getItemAt(selectionIndex) == GenericComboBoxModel.SEPARATOR) {
					++selectionIndex;
				}

				if (selectionIndex > oldSelectionIndex && selectionIndex < numItems) {
					comboBox.setSelectedIndex(selectionIndex);
					comboBox.repaint();
				}
			}
		}

		private final Action realAction;

	}

	/**
	 * Wraps the action assigned to the normal select previous one to skip
	 * separator items when using the keyboard.
	 */
	private static class SelectPreviousActionWrapper extends AbstractAction {

		SelectPreviousActionWrapper(Action action) {
			super();
			realAction = action;
		}

		/**
		 * Mirror of the next-item wrapper. Example: with items A, SEPARATOR, B and B still
		 * selected, the scan skips index 1 and selects A at 0. A run of separators down to index 0
		 * leaves the selection alone.
		 */
		public void actionPerformed(ActionEvent e) {
			JComboBox comboBox = (JComboBox)e.getSource();

			boolean checkSelection = comboBox.isEnabled()
									 && comboBox.isShowing();

			boolean wasPopupVisible = comboBox.isPopupVisible();
			int oldSelectionIndex = comboBox.getSelectedIndex();
			realAction.actionPerformed(e);

			/* If the real action did not move the selection, set it to the
			  previous non-separator item. */
			if (checkSelection
				&& comboBox.getSelectedIndex() == oldSelectionIndex
				&& wasPopupVisible == comboBox.isPopupVisible()) {
			int selectionIndex = oldSelectionIndex - 1;

				while (selectionIndex >= 0
					   && comboBox.getItemAt(selectionIndex) == GenericComboBoxModel.SEPARATOR) {
					--selectionIndex;
				}

				if (selectionIndex < oldSelectionIndex && selectionIndex >= 0) {
					comboBox.setSelectedIndex(selectionIndex);
					comboBox.repaint();
				}
			}
		}

		private final Action realAction;

	}

	//
	//	G e n e r i c C o m b o R e n d e r e r
	//

	public static class SeparatorRenderer extends DefaultListCellRenderer {

		/**
		 * Holds the box weakly. Once the box is collected, rendering falls back to this
		 * DefaultListCellRenderer with no display mapping.
		 */
		protected SeparatorRenderer(GenericComboBox combo) {
			super();
			comboBoxRef = new WeakReference<GenericComboBox>(combo);
		}

		/**
		 * Separator items get the shared separator component. Every other value goes through the
		 * box's display mapping first. It is then drawn by the box's base renderer, or by this
		 * renderer when there is none, and left-aligned on Mac.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

			Component renderer;
			if (value == GenericComboBoxModel.SEPARATOR) {
				renderer = getSeparator(list);
			}
			else {
				ValueDisplayMapping substitute = getSubstitution();
				Object newValue;
				if (substitute != null) {
					newValue = substitute.getDisplayValue(value);
				}
				else {
					newValue = value;
				}

				ListCellRenderer defaultRenderer = getDefaultRenderer();
				if (defaultRenderer != null) {
					renderer = defaultRenderer.getListCellRendererComponent(
						list, newValue, index, isSelected, cellHasFocus);
				}
				else {
					renderer = super.getListCellRendererComponent(
						list, newValue, index, isSelected, cellHasFocus);
				}
				if (CUtils.isMac && renderer != null) {
					if (renderer instanceof JLabel) {
						JLabel comp = (JLabel)renderer;
						comp.setHorizontalAlignment(SwingConstants.LEFT);
					}
					else if (renderer instanceof JTextField) {
						JTextField comp = (JTextField)renderer;
						comp.setHorizontalAlignment(SwingConstants.LEFT);
					}

				}
			}
			return renderer;
		}

		/**
		 * Measures the delegate renderer component when there is one, otherwise itself. Heights
		 * over 30 are cut to the font height plus 4.
		 */
		@Override
		public Dimension getPreferredSize() {

			Dimension size;
			Component comp;
			ListCellRenderer defaultRenderer = getDefaultRenderer();
			if (defaultRenderer instanceof Component) {
				comp = (Component)defaultRenderer;
				size = comp.getPreferredSize();
			}
			else {
				comp = this;
				size = super.getPreferredSize();
			}
			/* Limit the height to the font height plus a small margin */
			if (size.height > 30) {

				CDebug.info("GenericComboBox.SeparatorRenderer", this + "\n\t" + size);

				FontMetrics metrics = comp.getFontMetrics(comp.getFont());
				size.height = metrics.getHeight() + 4;

				CDebug.info("GenericComboBox.SeparatorRenderer", this + "\n\tAFTER = " + size);
			}
			return size;
		}

		@Override
		public Dimension getMaximumSize() {
			Dimension size = getPreferredSize();
			Dimension mSize = super.getMaximumSize();
			mSize.height = Math.min(mSize.height, size.height);
			return mSize;
		}

		/**
		 * Like getMaximumSize, this caps the height at the preferred height, and it also logs when
		 * the base minimum was taller.
		 */
		@Override
		public Dimension getMinimumSize() {
			Dimension size = getPreferredSize();
			Dimension mSize = super.getMinimumSize();
			if (mSize.height > size.height) {

				CDebug.error("GenericComboBox.SeparatorRenderer", "GenericComboBox.SeparatorRenderer minimum height > preferred height: " + mSize + " > " + size);
				CDebug.out("GenericComboBox.SeparatorRenderer minimum height > preferred height: " + mSize + " > " + size);
			}
			mSize.height = Math.min(mSize.height, size.height);
			return mSize;
		}

		private ListCellRenderer getDefaultRenderer() {
			GenericComboBox comboBox = comboBoxRef.get();
			ListCellRenderer defaultRenderer;
			if (comboBox != null) {
				defaultRenderer = comboBox.getDefaultRenderer();
			}
			else {
				defaultRenderer = null;
			}
			return defaultRenderer;
		}

		private ValueDisplayMapping getSubstitution() {
			GenericComboBox comboBox = comboBoxRef.get();
			ValueDisplayMapping substitute;
			if (comboBox != null) {
				substitute = comboBox.getValueDisplayMapping();
			}
			else {
				substitute = null;
			}
			return substitute;
		}

		/**
		 * The wrapper is a UIResource exactly when the base renderer is missing or is itself a
		 * UIResource, so an instanceof UIResource check gives the same answer for both.
		 */
		public static SeparatorRenderer getRenderer(GenericComboBox comboBox) {
			ListCellRenderer defaultRenderer = comboBox.getDefaultRenderer();
			if (defaultRenderer == null || defaultRenderer instanceof javax.swing.plaf.UIResource) {
				return new SeparatorRendererUIResource(comboBox);
			}
			else {
				return new SeparatorRenderer(comboBox);
			}
		}

		private final Reference<GenericComboBox> comboBoxRef;

		/************************* P r i v a t e *******************************/

		private static class SeparatorWithFont extends JPopupMenu.Separator {

			/**
			 * Falls back in order to the parent's font, then the PopupMenuSeparator.font,
			 * PopupMenu.font and Label.font defaults, then plain SansSerif 9, so it never returns
			 * null.
			 */
			@Override
			public Font getFont() {
				Font f = super.getFont();
				if (f == null) {

					String SOURCE = "GenericComboBox.SeparatorRenderer";
					CDebug.debug(SOURCE, "null font in separator");
					Container parent = getParent();
					if (parent != null) {
						f = parent.getFont();
					}
					if (f == null) {

						CDebug.warn(SOURCE, "Cannot find non-null font for separator.  Checking UI resources.");

						f = UIManager.getFont("PopupMenuSeparator.font");
						if (f == null) {
							CDebug.debug(SOURCE, "No PopupMenuSeparator.font.");

							f = UIManager.getFont("PopupMenu.font");
							if (f == null) {
								CDebug.debug(SOURCE, "No PopupMenu.font.");

								f = UIManager.getFont("Label.font");
							}
						}

						if (f == null) {
							CDebug.error(SOURCE, "No Label.font.  Using SansSerif 9.");
							f = new Font("SansSerif", Font.PLAIN, 9);
						}
					}
				}
				return f;
			}

			/**
			 * On Mac this reports super's value. Elsewhere it reports non-opaque when its
			 * background equals that of an opaque grandparent, and super's value otherwise.
			 */
			@Override
			public boolean isOpaque() {
				boolean opaque = !CUtils.isMac;

				if (opaque) {
					Color back = getBackground();

					Component p = getParent();
					if (p != null) {
						p = p.getParent();
					}
					opaque = back != null && p != null && back.equals(p.getBackground()) && p.isOpaque();
				}

				return !opaque && super.isOpaque();
			}

			@Override
			public void invalidate() {
				/* Intentionally does nothing */
			}

			@Override
			public void repaint() {
			}

		}

		private static final class SeparatorRendererUIResource extends SeparatorRenderer implements javax.swing.plaf.UIResource {

			SeparatorRendererUIResource(GenericComboBox comboBox) {
				super(comboBox);
			}
		}

		/**
		 * The SeparatorWithFont is shared between all instances of <code>SeparatorRenderer</code>.
		 */
		private static Reference<Component> separator;

		/**
		 * Reuses the shared component while the weak reference still holds it, recoloured to the
		 * requesting list's background. On Mac a new separator is wrapped in a vertical panel
		 * whose preferred and maximum sizes are the separator's preferred size, with the height
		 * capped at 20.
		 */
		private static Component getSeparator(JComponent component) {

			if (separator != null) {
				Component sep = separator.get();
				if (sep != null) {
					sep.setBackground(component.getBackground());
					return sep;
				}
			}
			Component sep = new SeparatorWithFont();
			if (CUtils.isMac) {
				JPanel sPanel = new CGenericPanel(null);
				sPanel.setLayout(new BoxLayout(sPanel, BoxLayout.PAGE_AXIS));
				sPanel.setBackground(component.getBackground());
				sPanel.add(sep);
				Dimension size = sep.getPreferredSize();
				if (size.height > 20) {

					CDebug.info("GenericComboBox.SeparatorRenderer", "separator preferred size = " + size);
					size.height = 20;
				}
				sPanel.setMaximumSize(size);
				sPanel.setPreferredSize(size);
				sep = sPanel;
			}
			// Held weakly, so the shared separator can be collected once nothing else refers to it
			// and is rebuilt on the next call.
			separator = new WeakReference<Component>(sep);
			return sep;
		}

	}

	/**
	 * <p/>Reads the popup menu of the combo box from the private "popup" field
	 * of a BasicComboBoxUI through reflection.</p>
	 *
	 * @return The popup for the combo box, or null if it cannot be found.
	 */
	protected final JPopupMenu getPopupMenu() {
		JPopupMenu result = null;
		ComponentUI UI = getUI();
		if (UI instanceof BasicComboBoxUI) {
			Class<? extends BasicComboBoxUI> clazz = (Class<? extends BasicComboBoxUI>)UI.getClass();
			try {
				// Searches the UI class and its superclasses, so subclasses of BasicComboBoxUI are
				// covered.
				Field popupField = getField(clazz, "popup");
				// Access is granted only for the read and restored in the finally block. Lookup or
				// access failures leave the result null.
				boolean accessible = popupField.canAccess(UI);

				Object popupValue = null;
				try {
					if (!accessible) {
						popupField.setAccessible(true);
					}
					popupValue = popupField.get(UI);
				}
				catch (SecurityException | InaccessibleObjectException e) {}
				finally {
					if (!accessible) {
						popupField.setAccessible(accessible);
					}
				}

				if (popupValue instanceof JPopupMenu) {
					result = (JPopupMenu)popupValue;
				}
			}
			catch (NoSuchFieldException | IllegalAccessException e) {
			}
		}
		return result;
	}

	/**
	 * Walks up from clazz to Object and returns the first field declared with that name. If no
	 * class declares it, the failure from Object is rethrown.
	 */
	private static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
		try {
			return clazz.getDeclaredField(name);
		}
		catch (NoSuchFieldException e) {
			Class<?> superClass = clazz.getSuperclass();
			if (superClass != null) {
				return getField(superClass, name);
			}
			else {
				throw e;
			}
		}
	}

}
