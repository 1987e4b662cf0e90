/*
 * Builds the client preference pane for child windows in three sections: a checkbox that hides
 * charts and status windows while the map is inactive, a button that clears ignored dialogs, and a
 * nested StatusWindowSettings panel. applyChanges and cancelChanges act on the checkbox through
 * WindowManager and pass a flag to saveStatusWindowPrefs, which either stores the current status
 * window values or restores the ones captured at construction. StatusWindowSettings fills static
 * color and monospaced font lists when they are found empty, and shares them across instances.
 * Each combo box change is pushed at once to IMDocument and, on the event thread, to IMMLPane, so
 * cancelling must push the old values back. MacPreviewBox is used as the preview on Mac.
 */
package com.dalteren.intermapper.prefs.client;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.RoundRectBorder;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ChildWindowsPane extends ClientPreferencePane implements ActionListener {
	private final JCheckBox hideChildren = new JCheckBox();
	private final JButton clearWindowSuppressions = new JButton(GUIResources.getText("button","Reset Ignored Windows"));
  /**
   * Package-private so applyChanges and cancelChanges can delegate saving and restoring of the
   * status window values to it.
   */
  StatusWindowSettings statusWindowsPanel = new StatusWindowSettings();
	
	public ChildWindowsPane() {
		JLabel subheading = AbstractPreferencePane.createHeader(GUIResources.getText("label","Child Window Behavior"));
		JLabel subMessageDlg = AbstractPreferencePane.createHeader(GUIResources.getText("label","Message Dialogs"));
		JLabel statusWinLabel = AbstractPreferencePane.createHeader(GUIResources.getText("label","Status Windows"));
		
		LabelPane descriptiveText = new LabelPane(GUIResources.getText("label","Charts and status windows are \"children\" of the main map window.  These may be shown at all times, or only when their \"parent\" Map window is active."));
		String text = GUIResources.getText("label","Some dialogs can be ignored with a \"{0}\" checkbox.");
		hideChildren.setText(GUIResources.getText("button","Hide charts and status windows when Map is inactive"));
		// The checkbox starts from the live WindowManager state, not from a value held by this
		// pane.
		hideChildren.setSelected(WindowManager.isHidingChildWindows());
		String checkboxText = GUIResources.getText("button","Do not show this message again");
		String statusWinDesc = GUIResources.getText("label","You can change the background color, font, and size of a status window. Color changes are immediately applied. Font changes are applied to the next status update or when you close and reopen the status window.");
		
		// MessageFormat puts the checkbox label into {0}, so the text quotes the exact label users
		// see; translated strings must double any apostrophe, since MessageFormat treats a single
		// quote as an escape.
		LabelPane descriptiveText2 = new LabelPane(MessageFormat.format(text, checkboxText));
		LabelPane descriptiveText3 = new LabelPane(statusWinDesc);

		setBorder( null );
		int rowIndex = 0;
		TabularLayout tbLayout = new TabularLayout(this, 4, 5, 4);
		setLayout( tbLayout );
		tbLayout.setLeftMargin( 10 );
		tbLayout.setRightMargin( 15 );
		tbLayout.setTopMargin( 8 );

		tbLayout.addComponent(rowIndex, subheading, 4);
		rowIndex++;
		tbLayout.addEmptyCellAt(rowIndex,0);
		tbLayout.addComponentAt(rowIndex,1,descriptiveText,3);
		rowIndex++;
		tbLayout.addEmptyCellAt(rowIndex,1);
		tbLayout.addComponentAt(rowIndex,2,hideChildren);
		rowIndex++;
		tbLayout.addSpaceRow( 2 );
		rowIndex++;
		tbLayout.addComponent(rowIndex, subMessageDlg, 4);
		rowIndex++;
		tbLayout.addComponentAt(rowIndex,1,descriptiveText2,3);
		rowIndex++;
		tbLayout.addEmptyCellAt(rowIndex,1);
		tbLayout.addComponentAt(rowIndex,2,clearWindowSuppressions);
		rowIndex++;
		tbLayout.addSpaceRow( 2 );
		rowIndex++;
		tbLayout.addComponent(rowIndex, statusWinLabel, 4);
		rowIndex++;
		tbLayout.addComponentAt(rowIndex,1,descriptiveText3,3);
		rowIndex++;
		tbLayout.addEmptyCellAt(rowIndex,1);
		tbLayout.addComponentAt(rowIndex,2,statusWindowsPanel);
		rowIndex++;
		
		tbLayout.setColumnWidthFitText(0,0);
		tbLayout.setColumnWidthFitText(1,0);
		// actionPerformed ignores the event source, so any component registered here also clears
		// all suppressions.
		clearWindowSuppressions.addActionListener( this );
		// getBackground returns the color that the ClientPreferencePane constructor set, because
		// that constructor runs before this one.
		statusWindowsPanel.setBackground(getBackground());
		hideChildren.setToolTipText(GUIResources.getText("tooltip","Select to hide, clear to show"));
		text = GUIResources.getText("tooltip","Clear all \"{0}\" settings.");
		clearWindowSuppressions.setToolTipText(MessageFormat.format(text, checkboxText));
	}

	public void applyChanges() {
		boolean isCancelling = false;
		WindowManager.setHideInactiveChildWindows(hideChildren.isSelected());
		// With false, saveStatusWindowPrefs writes the current font name, size and color name to
		// the preferences.
		statusWindowsPanel.saveStatusWindowPrefs(isCancelling);
	}
	/**
	 * The hide-children checkbox is reset from the stored setting here; the status window
	 * settings are rolled back.
	 */
	public void cancelChanges() {
		boolean isCancelling = true;
		hideChildren.setSelected(WindowManager.isHidingChildWindows());
		// With true, the old values are written and pushed back only when a current value differs,
		// since edits were already applied live.
		statusWindowsPanel.saveStatusWindowPrefs(isCancelling);
	}
	public String getName() {
		// Overrides Component.getName with a fixed key, so setName has no effect on what this
		// returns.
		return "childwindows";
	}
	// Action Listener
	public void actionPerformed(ActionEvent e) {
		WindowManager.clearUserSuppressedWindows();
	}

	/**
	 * Tries three look-and-feel keys in order; if only TextField.darkShadow is defined it is
	 * brightened one step, and if none is, light gray is used. Called on every MacPreviewBox
	 * paint.
	 */
	static Color getPreviewBorderColor() {
		Color borderColor = UIManager.getColor("ComboBox.border");
		if (borderColor == null) {
			borderColor = UIManager.getColor("PopupMenu.border");
			if (borderColor == null) {
				borderColor = UIManager.getColor("TextField.darkShadow");
				if (borderColor == null) {
					borderColor = Color.LIGHT_GRAY;
				} else {
					borderColor = borderColor.brighter();
				}
			}
		}
		return borderColor;
	}

	/**
	 * Edits the font, size and background of status windows. Each change is pushed at once to
	 * IMDocument and to open status windows. Values persist under the "/com/dalteren" preferences
	 * node, with keys status_win.*.
	 */
	static class StatusWindowSettings extends CGenericPanel implements ItemListener
	{
		private final JLabel fontName = new JLabel(GUIResources.getText("label","Font Name:"));
		private final JLabel fontSize = new JLabel(GUIResources.getText("label","Font Size:"));
		private final JLabel backgroundColor = new JLabel(GUIResources.getText("label","Background:"));
		private final JLabel sampleLabel = new JLabel(GUIResources.getText("label","Preview:"));
		private final JComboBox<String> fontNameCmb = new JComboBox<String>();
		private final JComboBox<String> fontSizeCmb = new JComboBox<String>();
		private final JComboBox<String> backgroundColorCmd = new JComboBox<String>();
		/**
		 * Both preview kinds receive setFont and setBackground; MacPreviewBox overrides them to
		 * keep the values for its own painting.
		 */
		private final JComponent sampleTextField = CUtils.isMac? new MacPreviewBox(): new JLabel();
		
		/**
		 * Static tables shared by every instance: color name to Color, and the names in combo
		 * order with "White" first. colorList holds only the colors added from the coded list and
		 * serves only for duplicate checks.
		 */
		private static final Map<String, Color> goodColorsMap = new HashMap<String, Color>();
		/**
		 * Stays null until a StatusWindowSettings is first built; the constructor reruns
		 * firstRunOfStatusWindows whenever it is null or empty.
		 */
		private static List<Font> monoFonts = null;
		private static final List<String> colorNames = new ArrayList<String>();
		private static final List<Color> colorList = new ArrayList<Color>();
		
		/**
		 * Sizes 11 through 20 inclusive fill the size combo, ten entries; 12 is used when no size
		 * is stored or the combo text is not a number.
		 */
		private static final int MIN_FONT_SIZE = 11;
		private static final int MAX_FONT_SIZE = 20;
		private static final int DEFAULT_FONT_SIZE = 12;

		private static final String DEVICE_STATUS_ENG = "Device Status";
		/**
		 * Replaced in firstRunOfStatusWindows when the user is not English native but the lookup
		 * still returned the English text.
		 */
		private static String SAMPLE_TEXT = GUIResources.getText("column","Device Status");
		/**
		 * Starting minimums for the preview size; firstRunOfStatusWindows can enlarge them and
		 * then adds margins.
		 */
		private static int SAMPLE_TEXT_MAX_WIDTH = 104;
		private static int SAMPLE_TEXT_MAX_HEIGHT = 32;
		/**
		 * Both stay empty unless firstRunOfStatusWindows found monospaced fonts, and then serve as
		 * preference defaults.
		 */
		private static String DEFAULT_FONTNAME = "";
		private static String DEFAULT_BKCOLOR = "";
		/**
		 * Stored name for the dialog background entry, written in place of the name the combo
		 * shows.
		 */
		private static String DLG_BACKGROUND = "System Default";

		/**
		 * Last values pushed to IMDocument; itemStateChanged compares new selections against them
		 * to decide whether anything changed.
		 */
		private String currentFontName = "";
		private int currentFontSize = 0;
		private String currentColorName = "";

		// backup for cancels
		private final String oldFontName;
		private final int oldFontSize;
		private final String oldColorName;
		
		/**
		 * Linear search using equals as well as identity; white is always reported at index 0
		 * without searching. Returns -1 when the color is absent.
		 */
		private static int indexOfColor(Color color) {
			// special case for white; equal colors may be different instances
			if (color == Color.white || color.equals(Color.white)) { 
				return 0;
			}

			Color c = null;
			for (int k = 0; k < colorList.size(); k++) {
				c = colorList.get(k);
				if (c == color || c.equals(color)) {
					return k;
				}
			}
			return -1;
		}
		
		private static void firstRunOfStatusWindows()
		{
			goodColorsMap.put("White", Color.white); // fixed keys for lookup
			colorNames.add("White");
			// Read in pairs: even index is a color name, the next index its color string.
			String[] codedColors = IMDocument.getCodedIMMLPaneColors();
			for (int k = 0; k < codedColors.length; k+=2) {
				Color color = Color.white;
				String colorName = "";
				if (IMDocument.isDialogBackgroundStr(codedColors[k])) {
					color = GuiUtils.getPanelBackground();
					colorName = IMDocument.getDialogBackgroundStr();
				} else {
					// An unparseable color string falls back to white, which indexOfColor reports
					// as present, so that entry is skipped.
					color = StringUtils.strToAwtColor(codedColors[k+1],Color.white);
					colorName = codedColors[k];
				}
				int idx = indexOfColor(color);
				// Entries whose color is already listed or whose name is empty are dropped; the
				// map and name list key on the coded name, not the localized dialog background
				// name.
				if (idx < 0 && !colorName.isEmpty()) {
					goodColorsMap.put(codedColors[k], color);
					colorNames.add(codedColors[k]);
					colorList.add(color);
				}
			}
			if (!CUtils.isEnglishNative() && SAMPLE_TEXT.equals(DEVICE_STATUS_ENG)) {
				SAMPLE_TEXT = IMDocument.getIMMLSamlpleStr();
			}
			
			monoFonts = IMDocument.getMonoFontsForIMML();
			if (monoFonts == null) {
				// An empty list keeps later size() calls from failing when IMDocument returns
				// null.
				monoFonts = new ArrayList<Font>();
			}
			if (monoFonts.size() > 0) {
				DEFAULT_FONTNAME = IMDocument.getDefaultFontName();
				DEFAULT_BKCOLOR = IMDocument.getDefaultIMMLBkColor();
				boolean foundDefaultFont = false;
				Font ft = null;
				// measure the sample text at the largest size to size the preview
				for (int k = 0; k < monoFonts.size(); k++) { 
					ft = monoFonts.get(k);
					// A font already at size 20 is neither measured nor checked against the
					// default name.
					if (ft.getSize() != MAX_FONT_SIZE)  {
						Font tempF = ft.deriveFont(ft.getStyle(), (float)MAX_FONT_SIZE);
						int width = GraphicsUtilities.getTextWidth(SAMPLE_TEXT, tempF);
						int height = GraphicsUtilities.getTextHeight(SAMPLE_TEXT, tempF);
						// Example: if the sample measures 130 by 25 at size 20, width becomes 130
						// and height stays 32; the margins below make it 140 by 38.
						if (SAMPLE_TEXT_MAX_WIDTH < width) {
							SAMPLE_TEXT_MAX_WIDTH = width;
						}
						if (SAMPLE_TEXT_MAX_HEIGHT < height) {
							SAMPLE_TEXT_MAX_HEIGHT = height;
						}
						if (DEFAULT_FONTNAME.equals(ft.getFamily())) {
							foundDefaultFont = true;
						}
					}
				}
				if (!foundDefaultFont && monoFonts.size() > 0) { // always set appropriate default
					// no font found, use first one, assuming it's ok
					ft = monoFonts.get(0);
					DEFAULT_FONTNAME = ft.getFamily();
				}
				SAMPLE_TEXT_MAX_WIDTH += 10;
				SAMPLE_TEXT_MAX_HEIGHT += 6; // add some margin here
			}
		}

		StatusWindowSettings() {
			if (monoFonts == null || monoFonts.size() == 0) {
				firstRunOfStatusWindows();
			}
			// Falls back to the panel font so that getFont always has a first element to use.
			if (monoFonts.size() == 0 && getFont() != null) {
				monoFonts.add(getFont());
			}
			// Stored values come from the /com/dalteren node; missing keys take the defaults
			// computed above.
			Preferences prefs = Preferences.userRoot().node("/com/dalteren");
			currentFontName = prefs.get("status_win.fontname", DEFAULT_FONTNAME);
			currentColorName = prefs.get("status_win.bkcolor", DEFAULT_BKCOLOR);
			currentFontSize = prefs.getInt("status_win.fontsize", DEFAULT_FONT_SIZE);

			TabularLayout layout = new TabularLayout(this, 5, 5, 3);
			setLayout( layout );
			layout.setRightMargin(15);

			int rowIndex = 0;
			layout.addComponentAt(rowIndex,0, fontName);
			layout.addComponentAt(rowIndex,1, fontNameCmb);
			rowIndex++;
			layout.addComponentAt(rowIndex,0, fontSize);
			layout.addComponentAt(rowIndex,1, fontSizeCmb);
			rowIndex++;
			layout.addComponentAt(rowIndex,0, backgroundColor);
			layout.addComponentAt(rowIndex,1, backgroundColorCmd);
			rowIndex++;
			layout.addComponentAt(rowIndex,0, sampleLabel);
			layout.addComponentAt(rowIndex,1, sampleTextField);

			sampleTextField.setMinimumSize(new Dimension(SAMPLE_TEXT_MAX_WIDTH, SAMPLE_TEXT_MAX_HEIGHT));
			if (sampleTextField instanceof JLabel) {
				JLabel lbTextField = (JLabel)sampleTextField;
				Color borderColor = getPreviewBorderColor();
				lbTextField.setBorder(BorderFactory.createLineBorder(borderColor,1));
				lbTextField.setText(SAMPLE_TEXT);
				lbTextField.setOpaque(true);
				lbTextField.setHorizontalAlignment(SwingConstants.CENTER);
				lbTextField.setVerticalAlignment(SwingConstants.CENTER);
			} else if (sampleTextField instanceof MacPreviewBox)
			{
				((MacPreviewBox)sampleTextField).setText(SAMPLE_TEXT);
			}

			layout.setColumnWidthFitText(0,0);
			layout.setColumnTextHoriAlign(0,SwingConstants.RIGHT);
			
			// Sizes and colors load first because loadFontNames reads their selections when it has
			// to replace the stored font name; listeners are added only after all three combos are
			// filled.
			loadFontSizes(currentFontSize);
			loadBackroundColors(currentColorName);
			currentFontName  = loadFontNames(monoFonts, currentFontName);
			fontNameCmb.addItemListener(this);
			fontSizeCmb.addItemListener(this);
			backgroundColorCmd.addItemListener(this);

			Font font = getFont(currentFontName, currentFontSize);
			Color bkColor = goodColorsMap.get(currentColorName);
			// The dialog background color is refreshed from the current panel background and saved
			// back into the shared map, since the look and feel may differ from when the map was
			// filled.
			if (IMDocument.isDialogBackgroundStr(currentColorName)) {
				Color currPaneBK = GuiUtils.getPanelBackground();
				if (currPaneBK != null && !currPaneBK.equals(bkColor)) {
					bkColor = currPaneBK;
					goodColorsMap.put(currentColorName,currPaneBK);
				}
			}
			sampleTextField.setFont(font);
			sampleTextField.setBackground(bkColor);

			// Captured after loadFontNames may have replaced the font name, so cancelling restores
			// the corrected name.
			oldFontName = currentFontName;
			oldFontSize = currentFontSize;
			oldColorName = currentColorName;

			// Pushes the loaded values to IMDocument right away, even before any edit.
			IMDocument.setUserFontNameNSize(currentFontName, currentFontSize, currentColorName);
			// push the current background color to open status windows
			final Color bkCurrentColor = bkColor;
			// Deferred to the event thread; false is passed as the font-changed flag, so only the
			// background is pushed.
			SwingUtilities.invokeLater(new Runnable(){public void run(){IMMLPane.onStatusWinUIChanged(bkCurrentColor, false);}});
		}

		void saveStatusWindowPrefs(boolean isCancelling)
		{
			// A dialog background selection is always stored as the DLG_BACKGROUND constant.
			final String realNewColor = IMDocument.isDialogBackgroundStr(currentColorName)? DLG_BACKGROUND: currentColorName;
			Preferences prefs = Preferences.userRoot().node("/com/dalteren");
			if (!isCancelling) {
				prefs.put("status_win.fontname", currentFontName);
				prefs.put("status_win.bkcolor", realNewColor);
				prefs.putInt("status_win.fontsize", currentFontSize);
			} else if (oldFontSize != currentFontSize || !oldFontName.equals(currentFontName)
					|| !oldColorName.equals(realNewColor)) {
				final String realOldColor = IMDocument.isDialogBackgroundStr(oldColorName)? DLG_BACKGROUND: oldColorName;
				prefs.put("status_win.fontname", oldFontName);
				prefs.put("status_win.bkcolor", realOldColor);
				prefs.putInt("status_win.fontsize", oldFontSize);
				IMDocument.setUserFontNameNSize(oldFontName, oldFontSize, oldColorName);
				// Example: if only the color was changed and is now cancelled, isFontChanged is
				// false and status windows receive just the old background.
				Color bkColor = goodColorsMap.get(realOldColor);
				boolean isFontChanged = (oldFontSize != currentFontSize || !oldFontName.equals(currentFontName));
				SwingUtilities.invokeLater(new Runnable(){public void run(){
					IMMLPane.onStatusWinUIChanged(bkColor, isFontChanged);}});
			}
		}
		
		// ItemListener
		public void itemStateChanged(ItemEvent evt) {
			// Each selection change arrives as a DESELECTED and a SELECTED event; because values
			// are compared with the current ones, only an event that carries a difference pushes
			// an update.
			JComboBox cb = (JComboBox) evt.getSource(); 
			String sColor = (String)backgroundColorCmd.getSelectedItem();
			String fName = "";
			int fSize = 0;
			Object item = evt.getItem();
			if (cb == fontNameCmb) {
				fName = item.toString();
				// A size of -1 makes getFont take the size shown in the size combo.
				Font f = getFont(fName, -1);
				sampleTextField.setFont(f);
				fSize = getFontSize();
			} else if (cb == fontSizeCmb) {
				String sSize = item.toString();
				// Text that is not a number gives 12.
				fSize = StringUtils.strToInt32(sSize, DEFAULT_FONT_SIZE);
				fName = (String)fontNameCmb.getSelectedItem();
				sampleTextField.setFont(getFont(fName, fSize));
			} else if (cb == backgroundColorCmd) {
				fName = (String)fontNameCmb.getSelectedItem();
				fSize = getFontSize();
			}
			if (fSize != currentFontSize || !fName.equals(currentFontName) || !sColor.equals(currentColorName)) {
				final boolean colorChanged = !sColor.equals(currentColorName);
				// Choosing the dialog background refreshes its map entry from the current panel
				// background and stores the constant name.
				if (colorChanged && IMDocument.isDialogBackgroundStr(sColor)) {
					Color currPaneBK = GuiUtils.getPanelBackground();
					Color saved = goodColorsMap.get(DLG_BACKGROUND);
					if (saved == null || !saved.equals(currPaneBK)) {
						goodColorsMap.put(DLG_BACKGROUND,currPaneBK);
					}
					sColor = DLG_BACKGROUND; // save the constant value
				}
				
				final boolean isFontChanged = (fSize != currentFontSize || !fName.equals(currentFontName));
				
				final Color bkColor = goodColorsMap.get(sColor);
				// IMDocument is updated at once; the preview repaint and the status window update
				// run later on the event thread, in that order.
				IMDocument.setUserFontNameNSize(fName, fSize, sColor);
				if (colorChanged) {
					sampleTextField.setBackground(bkColor);
				}
				SwingUtilities.invokeLater(new Runnable(){public void run(){
					if (colorChanged) {
						sampleTextField.repaint();
					}
					IMMLPane.onStatusWinUIChanged(bkColor, isFontChanged);
				}});
				
				// Updated last, because the checks above need the previous values.
				currentFontName = fName;
				currentFontSize = fSize;
				currentColorName = sColor;
			}
		}
		
		/**
		 * Adds every family to the combo and picks the first case-insensitive match for the stored
		 * name, else the default font's index, else index 0. Example: stored "courier" matching
		 * "Courier" at index 2 selects index 2 and returns "courier" unchanged.
		 */
		private String loadFontNames(List<Font> fonts, String selFontName) {
			int selIndex = -1;
			int defIndex = -1;
			String saved = selFontName;
			for (int k = 0; k < fonts.size(); k++) {
				Font ft = fonts.get(k);
				String ftName = ft.getFamily();
				fontNameCmb.addItem(ftName);
				if (selIndex < 0 && selFontName.equalsIgnoreCase(ftName)) {
					selIndex = k;
				} else if (defIndex < 0 && !selFontName.equals(DEFAULT_FONTNAME)
						&& DEFAULT_FONTNAME != null && DEFAULT_FONTNAME.equalsIgnoreCase(ftName)) {
					defIndex = k;
				}
			}
			if (selIndex < 0) { // no reference font, use default
				selFontName = DEFAULT_FONTNAME;
				selIndex = defIndex;
			}
			if (selIndex < 0) {
				Font ft = fonts.get(0);
				selFontName  = ft.getFamily();
				selIndex = 0;
			}
			
			fontNameCmb.setSelectedIndex(selIndex);
			// When a fallback replaced the stored name, IMDocument gets the new name with the size
			// and color already selected.
			if (!selFontName.equals(saved)) { // font changed
				int fSize = getFontSize();
				String sColor = (String)backgroundColorCmd.getSelectedItem();
				IMDocument.setUserFontNameNSize(selFontName, fSize, sColor);
			}
			return selFontName;
		}
		
		/**
		 * Takes the first monoFonts entry whose family matches case-insensitively, else the first
		 * entry, and derives it at the requested size when that differs.
		 */
		private Font getFont(String fName, int fSize) {
			Font font = null;
			Font matchedFont = null;
			
			for (int k = 0; k < monoFonts.size() && matchedFont == null; k++) {
				font = monoFonts.get(k);
				String family = font.getFamily();
				if (fName != null && fName.equalsIgnoreCase(family)) {
					matchedFont = font;
				}
			}
			if (matchedFont == null) { // failed to find a match
				// then use the first one
				matchedFont = monoFonts.get(0);
			}
			
			if (fSize < 0) {
				fSize = getFontSize();
			}
			if (matchedFont != null && matchedFont.getSize() != fSize) {
				matchedFont = matchedFont.deriveFont(matchedFont.getStyle(), fSize);
			}
			return matchedFont;
		}

		private int getFontSize() {
			String sSize = (String)fontSizeCmb.getSelectedItem();
			return StringUtils.strToInt32(sSize, DEFAULT_FONT_SIZE);
		}
		
		/**
		 * Index is size minus 11; a stored 14 selects index 3, and a stored size outside 11 to 20
		 * leaves the selection on "11".
		 */
		private void loadFontSizes(int defaultSize) {
			int selIndex = 0;
			for (int k = MIN_FONT_SIZE; k <= MAX_FONT_SIZE; k++) {
				String fSize = "" + k; 
				fontSizeCmb.addItem(fSize); // add font sizes
				if (k == defaultSize) {
					selIndex = k - MIN_FONT_SIZE;
				}
			}
			fontSizeCmb.setSelectedIndex(selIndex);
		}

		/**
		 * Matching uses the raw name before localizing; with no match the selection stays on index
		 * 0, "White".
		 */
		private void loadBackroundColors(String defaultColor) {
			int selIndex = 0;
			for (int k = 0; k < colorNames.size(); k++) {
				String scolor = colorNames.get(k);
				if (scolor.equals(defaultColor)) {
					selIndex = k;
				}
				if (!CUtils.isEnglishNative() && IMDocument.isDialogBackgroundStr(scolor)) {
					scolor = IMDocument.getDialogBackgroundStr();
				}
				backgroundColorCmd.addItem(scolor);
			}
			backgroundColorCmd.setSelectedIndex(selIndex);
		}

	}

	/**
	 * Paints its own rounded preview from the text, color and font it stores, instead of relying
	 * on the panel's own background and font handling.
	 */
	static class MacPreviewBox extends JPanel {
		final RoundRectBorder insideBorder;
		String text = ""; 
		Color backgroundColor = Color.white;
		Font textFont = null;
		RoundRectangle2D.Float roundRect= null;
		MacPreviewBox() {
			insideBorder = new RoundRectBorder(UIManager.getColor("ComboBox.border"), 3);
			textFont = getFont();
		}
		public void setText(String txt) {
			text = txt;
		}
		public void setBackground(Color color)
		{
			backgroundColor = color;
		}
		public void setFont(Font font)
		{
			textFont = font;
		}
		
		public void paintComponent(Graphics g) {
			// rounded rectangle inset 3 pixels from the component bounds
			int w = getWidth(), h = getHeight();
			// The cached rectangle is rebuilt only when missing or when the component grows more
			// than 12 beyond it; example: a 140-wide rectangle is reused up to width 152 and
			// rebuilt at 153. Shrinking never rebuilds it.
			if (roundRect == null || roundRect.getWidth()+12 < w || roundRect.getHeight()+12 < h) {
				roundRect = insideBorder.cloneRoundRect(true, w, h);
				// Insets the rectangle 3 pixels on every side, so width and height drop by 6.
				roundRect.x += 3;
				roundRect.y += 3;
				roundRect.width -= 6;
				roundRect.height -= 6;
			}
			// The panel background is painted first; the rounded fill and border are drawn over
			// it.
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D)g;
			if (roundRect != null) {
				g2.setColor(backgroundColor);
				g2.fill(roundRect);
				
				Color borderColor = getPreviewBorderColor();
				g2.setColor(borderColor);
				g2.draw(roundRect);
			}
			g2.setColor(Color.black);
			g.setFont(textFont);
			FontMetrics fm = g2.getFontMetrics();
			Rectangle2D r = fm.getStringBounds(text, g2);
			// Centers the text: x is half the spare width, and adding the ascent turns the
			// centered top into a baseline; example: width 140 and text 80 give x 30.
			int x = (w-(int)r.getWidth())/2;
			int y = (h-(int)r.getHeight())/2 + fm.getAscent();
			g.drawString(text,x,y);
		}
	}
}
