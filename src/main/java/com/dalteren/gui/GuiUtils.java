/*
 * Hands the Swing client its colors, fonts and standard sizes. Every color getter goes through
 * ui(), which calls style() first. style() compares the installed look and feel with the one last
 * seen; on a change it copies that look and feel's color defaults into the shared lafColors map
 * and its fonts into CSStyleFile, then returns the style file. The other groups color text
 * components by their enabled and editable state, measure and cache standard control heights,
 * shrink fonts and margins, and swap in the IM UI delegates.
 */
package com.dalteren.gui;

import com.dalteren.CUtils;
import com.dalteren.util.CSStyleFile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.JTextComponent;

/**
 * Colors, fonts and sizes of the Swing client. The colors come from the current style file
 * (CSStyleFile): the system default (classic) style hands out the look and feel's own UI colors,
 * any other style hands out the same colors moved onto its body background. The look and feel's
 * colors and fonts are saved into CSStyleFile on first use and again after the look and feel
 * changed.
 */
public final class GuiUtils {

	/**
	 * Whether the UI delegates keep registries for recoloring on a style change. Only Windows has
	 * styles other than the classic one.
	 */
	public static final boolean USE_UICOLORING = CUtils.isWindows;

	/** Parameters of a style update handed to the UI delegates. */
	public static class STYLE_UPDATE_PARAMS {
		public boolean bUpdating;

		public STYLE_UPDATE_PARAMS(boolean updating) {
			bUpdating = updating;
		}
	}

	/**
	 * Levels handed to CSStyleFile.getLighterColor for the light pane and splash backgrounds; the
	 * splash level is twice the pane level.
	 */
	private static final int LIGHT_PANE_LEVEL = 12;
	private static final int LIGHT_SPLASH_LEVEL = 24;
	/** Smallest brightness difference (0..255) that adjustContrastColor accepts as readable. */
	private static final int MIN_CONTRAST = 96;

	/** The look-and-feel delegates that replace the native ones outside the classic style. */
	private static final String[][] IM_UI_CLASSES = {
		{ "ButtonUI", "com.dalteren.gui.swing.IMButtonUIBasic" },
		{ "CheckBoxUI", "com.dalteren.gui.swing.IMCheckBoxUI" },
		{ "ComboBoxUI", "com.dalteren.gui.swing.IMComboBoxUI" },
		{ "MenuBarUI", "com.dalteren.gui.swing.IMMenuBarUI" },
		{ "MenuUI", "com.dalteren.gui.swing.IMMenuUI" },
		{ "PanelUI", "com.dalteren.gui.swing.IMPanelUI" },
		{ "PasswordFieldUI", "com.dalteren.gui.swing.IMPasswordFieldUI" },
		{ "PopupMenuUI", "com.dalteren.gui.swing.IMPopupMenuUI" },
		{ "RadioButtonUI", "com.dalteren.gui.swing.IMRadioButtonUI" },
		{ "ScrollBarUI", "com.dalteren.gui.swing.IMScrollBarUI" },
		{ "SpinnerUI", "com.dalteren.gui.swing.IMSpinnerUI" },
		{ "TabbedPaneUI", "com.dalteren.gui.swing.IMTabbedPaneUI" },
		{ "TableHeaderUI", "com.dalteren.gui.swing.IMTableHeaderUI" },
		{ "TextFieldUI", "com.dalteren.gui.swing.IMTextFieldUI" },
		{ "ToolBarUI", "com.dalteren.gui.swing.IMToolBarUI" },
	};
	/**
	 * The values UIManager held under each IM_UI_CLASSES key before saveNativeUIClasses overwrote
	 * them, possibly null for a key the look and feel leaves unset.
	 */
	private static final Map<String, Object> nativeUIClasses = new HashMap<String, Object>();

	/** The look and feel whose colors were saved, and those colors (the classic style's map). */
	private static Object savedLookAndFeel = null;
	/**
	 * Final and only ever cleared and refilled, so the map object handed to saveSystemDefaults is
	 * the same one after every look-and-feel change.
	 */
	private static final Map<String, Color> lafColors = new HashMap<String, Color>();
	private static Color originalWindowColor = null;
	/**
	 * Captured on the first style() call and never reset, so isGlobalStyleFileChanged always
	 * compares against the style current at that first call.
	 */
	private static String initialStyleName = null;
	/**
	 * -1 means not yet measured; each getter measures once under the class lock and keeps the
	 * value, even if the look and feel changes later.
	 */
	private static int stdComboBoxHeight = -1, stdButtonHeight = -1, stdTextBoxHeight = -1, comboArrowWidth = -1;

	/** Keeps a component's colors in step with its enabled and editable state. */
	private static final PropertyChangeListener TOGGLE_LISTENER = evt -> applyStateColors((JComponent) evt.getSource());

	private GuiUtils() {
	}

	// ------------------------------------------------------------------ style file

	/**
	 * The current style file. The first call, and the first after the look and feel changed,
	 * saves the look and feel's colors and fonts, which the classic style file hands out and the
	 * other styles rescale.
	 */
	private static synchronized CSStyleFile style() {
		// Reference comparison, starting from null: the first call always saves, and so does a
		// look and feel reinstalled as a new instance.
		if (savedLookAndFeel != UIManager.getLookAndFeel()) {
			savedLookAndFeel = UIManager.getLookAndFeel();
			// The classic style file keeps this map, so refilling it updates that style.
			lafColors.clear();
			// The keys are copied so the defaults table may change during the loop; the value is
			// read through UIManager.get, so values put into UIManager on top of the look-and-feel
			// defaults are saved as well.
			for (Object key : new ArrayList<Object>(UIManager.getLookAndFeelDefaults().keySet())) {
				if (!(key instanceof String))
					continue;
				final Object value = UIManager.get(key);
				if (value instanceof Color)
					lafColors.put((String) key, (Color) value);
				else if (value instanceof Font)
					CSStyleFile.storeUIElementFont((String) key, (Font) value);
			}
			// Tries Panel.background, then control, then window, and falls back to white when the
			// look and feel has none of them.
			originalWindowColor = firstColor(lafColors, "Panel.background", "control", "window");
			CSStyleFile.saveSystemDefaults(originalWindowColor, lafColors);
			if (initialStyleName == null)
				initialStyleName = CSStyleFile.getCurrentStyleName();
		}
		// Callers treat a null result as having no style file and read UIManager or fixed colors
		// instead.
		return CSStyleFile.getStyleFile();
	}

	private static Color firstColor(Map<String, Color> colors, String... keys) {
		for (String key : keys) {
			if (colors.get(key) != null)
				return colors.get(key);
		}
		return Color.white;
	}

	/** The first of the UI colors that the current style file holds, else the fallback. */
	private static Color ui(Color fallback, String... keys) {
		final CSStyleFile styleFile = style();
		for (String key : keys) {
			// The keys are tried in the order given, and the first non-null color wins; the
			// fallback is used only when every key misses.
			final Color color = (styleFile != null) ? styleFile.getUiElementColor(key) : UIManager.getColor(key);
			if (color != null)
				return color;
		}
		return fallback;
	}

	public static boolean isIMClassicStyle() {
		return CSStyleFile.IM_CLASSIC_LNF.equalsIgnoreCase(CSStyleFile.getCurrentStyleName());
	}

	/** Whether the style in use is no longer the one the program started with. */
	public static boolean isGlobalStyleFileChanged() {
		style();
		// Calling style() first guarantees initialStyleName has been captured before the
		// comparison.
		return !CSStyleFile.getCurrentStyleName().equals(initialStyleName);
	}

	public static boolean listUsingStripes() {
		final CSStyleFile styleFile = style();
		return styleFile != null && styleFile.listUsingStripe();
	}

	// ------------------------------------------------------------------ colors

	public static Color getNormalBackground() {
		return ui(Color.white, "Panel.background", "control");
	}

	public static Color getPanelBackground() {
		return getNormalBackground();
	}

	public static Color getWindowBackground() {
		return ui(getPanelBackground(), "window");
	}

	/** The window color the look and feel had before any style was applied. */
	public static Color getOriginalWindowsColor() {
		style();
		return originalWindowColor;
	}

	public static Color getLightPaneBackground() {
		return CSStyleFile.getLighterColor(getPanelBackground(), LIGHT_PANE_LEVEL);
	}

	public static Color getLightSplashBackground() {
		return CSStyleFile.getLighterColor(getNormalBackground(), LIGHT_SPLASH_LEVEL);
	}

	public static Color getEditableBackground() {
		return ui(Color.white, "TextField.background", "text");
	}

	public static Color getNonEditableBackground() {
		return ui(getNormalBackground(), "TextField.inactiveBackground");
	}

	public static Color getDisabledBackground() {
		// Disabled falls back to non-editable, which falls back to the normal background, which
		// falls back to white, so every state yields a color.
		return ui(getNonEditableBackground(), "TextField.disabledBackground", "TextField.inactiveBackground");
	}

	public static Color getDisabledForeground() {
		final CSStyleFile styleFile = style();
		final Color color = (styleFile != null) ? styleFile.getDisabledForeground() : null;
		// A disabled foreground from the style file takes precedence over the UI keys.
		return (color != null) ? color : ui(Color.gray, "TextField.inactiveForeground", "Label.disabledForeground");
	}

	/**
	 * The enabled text color of the component's kind: a JComboBox reads "ComboBox.foreground", a
	 * JTextArea "TextArea.foreground", and so on; unknown kinds get the label color.
	 */
	public static Color getTextForeground(JComponent comp) {
		// A null component gives an empty prefix, so the plain key ".foreground" is tried before
		// Label.foreground.
		final String uiClassID = (comp != null) ? comp.getUIClassID() : "";
		final String prefix = uiClassID.endsWith("UI") ? uiClassID.substring(0, uiClassID.length() - 2) : uiClassID;
		return ui(Color.black, prefix + ".foreground", "Label.foreground");
	}

	public static Color getMenuBackground() {
		return ui(getNormalBackground(), "Menu.background", "MenuItem.background");
	}

	public static Color getMenuBorderSeparatorColor() {
		return ui(CSStyleFile.getDarkerColor(getMenuBackground(), 16), "Separator.foreground");
	}

	public static Color getListBackground() {
		return ui(Color.white, "List.background");
	}

	public static Color getListSelectedBackground() {
		final CSStyleFile styleFile = style();
		final Color color = (styleFile != null) ? styleFile.getListSelectedBackground() : null;
		return (color != null) ? color : ui(Color.lightGray, "List.selectionBackground");
	}

	public static Color getListOddRowColor() {
		final CSStyleFile styleFile = style();
		// Without a style file, odd and even rows both get the list background, so no stripes
		// show.
		return (styleFile != null) ? styleFile.getListOddRowColor() : getListBackground();
	}

	public static Color getListEvenRowColor() {
		final CSStyleFile styleFile = style();
		return (styleFile != null) ? styleFile.getListEvenRowColor() : getListBackground();
	}

	public static Color getListToolbarBackground() {
		return CSStyleFile.getDarkerColor(getNormalBackground(), 6);
	}

	public static Color getTableListBackground(boolean bSelected) {
		final CSStyleFile styleFile = style();
		final Color color = (styleFile != null) ? styleFile.getTableListBackground(bSelected) : null;
		if (color != null)
			return color;
		// The look and feel's Table keys apply only when the style file gives no table color.
		return bSelected ? ui(Color.lightGray, "Table.selectionBackground") : ui(Color.white, "Table.background");
	}

	public static Color getButtonNScrollBarBaseColor() {
		return ui(getNormalBackground(), "Button.background");
	}

	/** The button base color moved from the normal background onto mainColor (null: unmoved). */
	public static Color getButtonNScrollBarBaseColor(Color mainColor) {
		if (mainColor == null)
			return getButtonNScrollBarBaseColor();
		return CSStyleFile.getParallelColor(mainColor, getNormalBackground(), getButtonNScrollBarBaseColor());
	}

	public static Color getFocusedBorderColor() {
		return ui(Color.blue, "Button.focus", "Focus.color", "List.selectionBackground");
	}

	/** The focus color moved from the normal background onto mainColor (null: unmoved). */
	public static Color getFocusedBorderColor(Color mainColor) {
		if (mainColor == null)
			return getFocusedBorderColor();
		return CSStyleFile.getParallelColor(mainColor, getNormalBackground(), getFocusedBorderColor());
	}

	public static Color getStdBorderColor() {
		return ui(CSStyleFile.getDarkerColor(getButtonNScrollBarBaseColor(), 24), "Button.shadow", "controlShadow");
	}

	/** Black or white, whichever reads on the background. */
	public static Color getContrastForeground(Color background) {
		// Brightness 128 splits the 0..255 range: white (255) gets black text, while navy
		// (0,0,128) has brightness 14 and gets white text.
		return (brightness(background) < 128) ? Color.white : Color.black;
	}

	/**
	 * Returns fg, darkened on a light background or brightened on a dark one until its brightness
	 * differs from bg's by MIN_CONTRAST, so a pale status color stays readable.
	 */
	public static Color adjustContrastColor(Color fg, Color bg) {
		if (fg == null || bg == null)
			return fg;
		// A background of brightness 128 or more counts as light, so fg is darkened.
		final boolean darken = brightness(bg) >= 128;
		Color color = fg;
		// Example: yellow (255,255,0) on white has brightness 225 against 255, a difference of 30.
		// One darker() step gives (178,178,0), brightness 157, a difference of 98, which is at
		// least 96, so the loop stops. The loop runs at most 16 steps and also ends when the color
		// stops changing, so it always ends.
		for (int i = 0; i < 16 && Math.abs(brightness(color) - brightness(bg)) < MIN_CONTRAST; i++) {
			final Color next = darken ? color.darker() : color.brighter();
			if (next.equals(color))
				break;
			color = next;
		}
		return color;
	}

	private static int brightness(Color c) {
		// Weighted sum of the channels in thousandths; the weights add up to 1000, so white gives
		// 255, black 0 and pure red 76.
		return (c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114) / 1000;
	}

	// ------------------------------------------------------------------ component states

	/** Colors the component for its enabled/editable state now and whenever that state changes. */
	public static void registerToggleControl(JComponent comp) {
		// Removing before adding leaves exactly one listener per property when the method runs
		// again on the same component.
		comp.removePropertyChangeListener("enabled", TOGGLE_LISTENER);
		comp.removePropertyChangeListener("editable", TOGGLE_LISTENER);
		comp.addPropertyChangeListener("enabled", TOGGLE_LISTENER);
		comp.addPropertyChangeListener("editable", TOGGLE_LISTENER);
		// Applies the colors at once, because the listener reacts only to later changes.
		applyStateColors(comp);
	}

	private static void applyStateColors(JComponent comp) {
		// Components that are not text components count as editable.
		final boolean editable = !(comp instanceof JTextComponent) || ((JTextComponent) comp).isEditable();
		if (!comp.isEnabled())
			comp.setBackground(getDisabledBackground());
		else
			comp.setBackground(editable ? getEditableBackground() : getNonEditableBackground());
		comp.setForeground(comp.isEnabled() ? getTextForeground(comp) : getDisabledForeground());
	}

	/**
	 * Gives every text component in the container the colors of its state (a non-editable one
	 * looks like the panel around it) and keeps them so when the state changes.
	 */
	public static void changeNonEditableComponents(Container container) {
		// A text component is registered without descending into its own children; other
		// containers are searched recursively.
		for (Component comp : container.getComponents()) {
			if (comp instanceof JTextComponent)
				registerToggleControl((JComponent) comp);
			else if (comp instanceof Container)
				changeNonEditableComponents((Container) comp);
		}
	}

	// ------------------------------------------------------------------ sizes and fonts

	private static Dimension getScreenSize() {
		try {
			return Toolkit.getDefaultToolkit().getScreenSize();
		} catch (final RuntimeException headless) {
			// Toolkit throws HeadlessException, a RuntimeException, when there is no display;
			// 1280x1024 is then reported, which usingSmallScreen treats as not small.
			return new Dimension(1280, 1024);
		}
	}

	public static int getScreenWidth() {
		return getScreenSize().width;
	}

	public static int getScreenHeight() {
		return getScreenSize().height;
	}

	/** Screens narrower than 1024 or lower than 768 pixels. */
	public static boolean usingSmallScreen() {
		final Dimension size = getScreenSize();
		// Either dimension is enough: 1280x720 counts as small because 720 < 768.
		return size.width < 1024 || size.height < 768;
	}

	/** The screen width on a small screen, else 0. */
	public static int getScreenWidthIfSmall() {
		return usingSmallScreen() ? getScreenWidth() : 0;
	}

	/** The font made smaller by decrease points but not under minSize; the same font if it can't. */
	public static Font reduceFontSize(Font font, int decrease, int minSize) {
		if (font == null)
			return null;
		// Example: a 12-point font with decrease 2 and minSize 11 gives max(11, 10) = 11, and
		// since 11 < 12 an 11-point font is derived; with minSize 12 the same font object comes
		// back.
		final int newSize = Math.max(minSize, font.getSize() - decrease);
		return (newSize < font.getSize()) ? font.deriveFont((float) newSize) : font;
	}

	/** Makes every font of the look and feel smaller, as reduceFontSize does. */
	public static void reduceDefaultFontSizes(int decrease, int minSize) {
		// Copying the keys first lets UIManager.put run inside the loop.
		for (Object key : new ArrayList<Object>(UIManager.getLookAndFeelDefaults().keySet())) {
			final Object value = UIManager.get(key);
			if (value instanceof Font) {
				final Font font = reduceFontSize((Font) value, decrease, minSize);
				// Identity check: reduceFontSize returns the same object when nothing shrinks, so
				// only changed fonts are written back, wrapped as FontUIResource so they are
				// treated as look-and-feel defaults.
				if (font != value)
					UIManager.put(key, new FontUIResource(font));
			}
		}
	}

	/** Halves the button's margins. */
	public static void reduceInsets(AbstractButton button) {
		final Insets margin = button.getMargin();
		// Integer halving, so a margin of 3 becomes 1 and a margin of 1 becomes 0.
		if (margin != null)
			button.setMargin(new Insets(margin.top / 2, margin.left / 2, margin.bottom / 2, margin.right / 2));
	}

	public static synchronized int getStdComboBoxHeight() {
		if (stdComboBoxHeight < 0)
			stdComboBoxHeight = new JComboBox<String>(new String[] { "Xg" }).getPreferredSize().height;
		return stdComboBoxHeight;
	}

	public static synchronized int getStdButtonHeight() {
		if (stdButtonHeight < 0)
			stdButtonHeight = new JButton("Xg").getPreferredSize().height;
		return stdButtonHeight;
	}

	public static synchronized int getStdTextBoxHeight() {
		if (stdTextBoxHeight < 0)
			stdTextBoxHeight = new JTextField("Xg").getPreferredSize().height;
		return stdTextBoxHeight;
	}

	public static synchronized int getComboBoxArrowButtonWidth() {
		if (comboArrowWidth < 0) {
			// Starts from the combo height and ends with the preferred width of the last JButton
			// child of an empty combo box, if it has one.
			comboArrowWidth = getStdComboBoxHeight();
			for (Component comp : new JComboBox<String>().getComponents()) {
				if (comp instanceof JButton)
					comboArrowWidth = comp.getPreferredSize().width;
			}
		}
		return comboArrowWidth;
	}

	/** Gives the text fields, combo boxes, spinners and buttons in the container their tallest preferred height. */
	public static void unifyComponentHeights(Container container) {
		final List<JComponent> controls = new ArrayList<JComponent>();
		collectControls(container, controls);
		// Two passes: the first finds the tallest preferred height, the second sets every control
		// to it while keeping its own preferred width; with no controls, nothing is set.
		int height = 0;
		for (JComponent comp : controls)
			height = Math.max(height, comp.getPreferredSize().height);
		for (JComponent comp : controls)
			comp.setPreferredSize(new Dimension(comp.getPreferredSize().width, height));
	}

	private static void collectControls(Container container, List<JComponent> controls) {
		for (Component comp : container.getComponents()) {
			// A matched control is not searched further, so a combo box's inner button is not
			// collected on its own.
			if (comp instanceof JTextField || comp instanceof JComboBox || comp instanceof JSpinner || comp instanceof JButton)
				controls.add((JComponent) comp);
			else if (comp instanceof Container)
				collectControls((Container) comp, controls);
		}
	}

	// ------------------------------------------------------------------ look-and-feel delegates

	/**
	 * Saves the native look and feel's UI delegate classes; outside the classic style the IM
	 * delegates, which follow the style's colors, take their place.
	 */
	public static void saveNativeUIClasses() {
		// Saved before the override below, so nativeUIClasses holds the look and feel's own
		// delegates even outside the classic style.
		for (String[] entry : IM_UI_CLASSES)
			nativeUIClasses.put(entry[0], UIManager.get(entry[0]));
		// In the classic style the native delegates stay installed, though they are still
		// recorded.
		if (!isIMClassicStyle()) {
			for (String[] entry : IM_UI_CLASSES)
				UIManager.put(entry[0], entry[1]);
		}
	}
}
