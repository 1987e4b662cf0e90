/*
 * Builds a language chooser from the whitespace-separated "locales" system property, with English
 * added and a leading system-language entry, and preselects the stored preference or, failing
 * that, the JVM default. The item selected when construction ends is kept, so applyChanges acts
 * only when the user picks something different. On a change, applyChanges either writes the three
 * locale keys or removes the whole node, then shows a document-modal dialog offering to quit.
 * Choosing quit schedules an application exit on the event thread.
 */
package com.dalteren.intermapper.prefs.client;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CGenericApp;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericMutableComboBoxModel;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;
import com.dalteren.util.StringComparator;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Preference pane for the display language. The choice is stored as language, country and variant
 * keys under the user node "/com/dalteren/locale" and takes effect only after the application
 * quits.
 */
public final class LocalePane extends ClientPreferencePane {
    /**
     * Holds DEFAULT_LOCALE_ITEM, then a separator and Locale objects when any were parsed.
     * LocaleDisplayValue turns each item into its visible text.
     */
    private final GenericComboBox availableLocales;
    
    /**
     * Captured after the preselection logic runs. applyChanges compares against it, so applying
     * without a change writes nothing and shows no dialog.
     */
    private final Object originalSelection;
    
    /**
     * Compared by reference (==) in applyChanges and LocaleDisplayValue, so only this exact object
     * counts, not an equal string.
     */
    private static final Object DEFAULT_LOCALE_ITEM = "default locale";
    
    public LocalePane() {
        availableLocales = new GenericComboBox(new GenericMutableComboBoxModel());
        
        JLabel             subheading;
        LabelPane          descriptiveText;
        String             localeList;
        String[]           locales;
        
        subheading = AbstractPreferencePane.createHeader(GUIResources.getText("label", "Language Options"));
        
        // Language options, descriptive text
        descriptiveText = new LabelPane(
                GUIResources.getText("label",
                        "Select the language to be used on this computer. Your selection will take effect after you quit."));
        
        // get list of locales supported
        localeList = System.getProperty("locales", "");
        // This is a substring test, so any token containing "en", such as "en_GB", stops the
        // prepend. With the property unset, the list becomes "en " and splits to just ["en"].
        if (!localeList.contains("en")) {
            localeList = "en " + localeList;
        }
        // Splits on single whitespace characters, so two spaces in a row yield an empty token,
        // which case 1 drops through its trim check.
        locales = localeList.split("\\s");
        List<Locale> supportedLocales = new LinkedList<Locale>();
        for (String l : locales) {
            Locale locale;
            // Underscores separate language, country and variant; for example "pt_BR" becomes new
            // Locale("pt", "BR"). A token with four or more parts hits the default case and is
            // skipped.
            String[] localeParts = l.split("_");
            switch (localeParts.length) {
                case 1:
                    if (localeParts[0].trim().length() > 0) {
                        locale = new Locale(localeParts[0]);
                    } else {
                        locale = null;
                    }
                    break;
                case 2:
                    locale = new Locale(localeParts[0], localeParts[1]);
                    break;
                case 3:
                    locale = new Locale(localeParts[0], localeParts[1], localeParts[2]);
                    break;
                default:
                    locale = null;
                    break;
            }
            if (locale != null) {
                supportedLocales.add(locale);
            }
        }
        
        // add locales to menu
        availableLocales.addItem(DEFAULT_LOCALE_ITEM);
        // The separator and the English fallback are added only when at least one token parsed.
        // Locale.ENGLISH equals the Locale built from "en", so contains prevents a duplicate.
        if (!supportedLocales.isEmpty()) {
            availableLocales.addItem(GenericComboBoxModel.SEPARATOR);
            if (!supportedLocales.contains(Locale.ENGLISH)) {
                supportedLocales.add(Locale.ENGLISH);
            }
            // Orders entries by each locale's name in its own language, compared with
            // StringComparator, matching the text LocaleDisplayValue shows.
            Collections.sort(supportedLocales, new LocaleComparator());
            availableLocales.setValueDisplayMapping(new LocaleDisplayValue());
            supportedLocales.forEach(l -> availableLocales.addItem(l));
        }
        availableLocales.setUseSeparator(true);
        availableLocales.setToolTipText(GUIResources.getText("tooltip", "Choose language"));
        availableLocales.ensureMinimumTextWidth(0);
        
        // select current locale
        Preferences prefs = Preferences.userRoot().node("/com/dalteren/locale");
        // Missing keys read as empty strings, so with nothing stored this is an empty Locale. The
        // null check below handles any locale that is not among the items.
        Locale currentLocale = new Locale(prefs.get("language", ""), prefs.get("country", ""), prefs.get("variant", ""));
        availableLocales.setSelectedItem(currentLocale);
        // Set default locale if desired one is not set.
        if (availableLocales.getSelectedItem() == null) {
            Locale defaultLocale = Locale.getDefault();
            // If Locale.getDefault() matches the user.language, user.country and user.variant
            // properties field by field, the system entry is chosen. Otherwise the default locale
            // itself is tried, falling back to the system entry when it is not listed.
            if (defaultLocale.getLanguage().equals(System.getProperty("user.language", "")) &&
                    defaultLocale.getCountry().equals(System.getProperty("user.country", "")) &&
                    defaultLocale.getVariant().equals(System.getProperty("user.variant", ""))) {
                availableLocales.setSelectedItem(DEFAULT_LOCALE_ITEM);
            } else {
                availableLocales.setSelectedItem(Locale.getDefault());
                if (availableLocales.getSelectedItem() == null) {
                    // Default locale is not in the list, set the DEFAULT_LOCALE_ITEM.
                    availableLocales.setSelectedItem(DEFAULT_LOCALE_ITEM);
                }
            }
        }
        originalSelection = availableLocales.getSelectedItem();
        
        // Layout
        int rowIndex = 0;
        int maxCols = 4;
        TabularLayout tbLayout = new TabularLayout(this, 0, 6, maxCols);
        this.setLayout(tbLayout);
        tbLayout.setLeftMargin(10);
        tbLayout.setTopMargin(10);
        
        tbLayout.addComponent(rowIndex, subheading, maxCols);
        
        rowIndex++;
        // Column 0 stays empty from this row down, which indents the description and the combo box
        // under the full-width header.
        tbLayout.addEmptyCellAt(rowIndex, 0);
        tbLayout.addComponent(rowIndex, descriptiveText, maxCols - 1);

        rowIndex++;
        tbLayout.addEmptyCellAt(rowIndex, 1);
        tbLayout.addComponentAt(rowIndex, 2, availableLocales);
        
        rowIndex++;
        tbLayout.setColumnWidthFitText(0, 0);
        tbLayout.setColumnWidthFitText(1, 0);
        tbLayout.setColumnWidthFitText(2, 5);
    }

    public final void applyChanges() {
        Object newSelection = availableLocales.getSelectedItem();
        // This is a null-safe inequality test against the selection captured in the constructor.
        if (newSelection == null ? originalSelection != null
                : !newSelection.equals(originalSelection)) {
            Preferences prefs = Preferences.userRoot().node("/com/dalteren/locale");
            // Removing the node erases all three keys at once, so the next start reads empty
            // strings and falls back to the default. A BackingStoreException is only logged, and
            // the dialog is still shown.
            if (newSelection == DEFAULT_LOCALE_ITEM) {
                try {
                    prefs.removeNode();
                }
                catch (BackingStoreException e) {
                    CDebug.printStackTrace(e);
                }
            } else if (newSelection instanceof Locale) {
                final Locale locale = (Locale) newSelection;
                prefs.put("language", locale.getLanguage());
                prefs.put("country", locale.getCountry());
                prefs.put("variant", locale.getVariant());
            }

            String status = GUIResources.getText("errors", "You should quit now.");
            // MessageFormat fills any {0} in the localized text with the application name.
            status = MessageFormat.format(status, AppInfo.getAppName());
            String reason = GUIResources
                    .getText("errors", "Changes to the display language will take effect after you quit.");
            String title = GUIResources.getText("errors", "Changing Languages");
            String continueOption = GUIResources.getText("button", "Continue");
            String quitOption = GUIResources.getText("button", "Quit");
            Object[] options;
            int quitChoice;

            // Button order differs by platform. quitChoice records the quit button's index in
            // options, which is 1 on Mac and 0 elsewhere, so the returned index can be tested
            // directly.
            if (CUtils.isMac) {
                options = new Object[] { continueOption, quitOption };
                quitChoice = 1;
            }
            else {
                options = new Object[] { quitOption, continueOption };
                quitChoice = 0;
            }

            int option = OptionDialogFactory.getOptionNow(SwingUtilities.windowForComponent(this), status, reason, title,
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, options, quitOption,
                    CGenericDialog.DOCUMENT_MODAL, true);

            if (option == quitChoice) {
                // Deferring the exit lets the current event, including the rest of the preference
                // apply, finish first.
                SwingUtilities.invokeLater(() -> CGenericApp.exit(0));
            }
        }
    }
    
    public final String getName() {
        return "locale";
    }
    
    private static class LocaleComparator implements Comparator<Locale> {
        public final int compare(Locale l1, Locale l2) {
            return StringComparator.INSTANCE
                    .compare(getOwnName(l1), getOwnName(l2));
        }    
    }
    
    /**
     * Names a locale in its own language, for example a German locale displays its German name.
     */
    private static String getOwnName(Locale l) {
        return l.getDisplayName(l);
    }

    /**
     * Maps the sentinel to a localized "System Language" label and every other item to its
     * own-language name. The cast assumes any other value is a Locale.
     */
    private static class LocaleDisplayValue implements GenericComboBox.ValueDisplayMapping {
        public final Object getDisplayValue(final Object value) {
            final String text;
            if (value == DEFAULT_LOCALE_ITEM) {
                text = GUIResources.getText("label", "System Language");
            } else {
                text = getOwnName((Locale) value);
            }
            return text;
        }
    }
}
