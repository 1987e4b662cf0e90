/*
 * Shows a modal, always-on-top dialog with an HTML license loaded from a class-path resource, and
 * reports whether the user clicked Agree. The constructor builds the read-only pane, loads the
 * text through setLicenseLocale and findResource, sizes and centers the window, and registers the
 * dialog as listener for both buttons. displayAgreement then shows it and blocks until
 * actionPerformed hides it. Disagree calls CGenericApp.exit(0) instead of hiding the dialog. The
 * locale combo box stays hidden and disabled, and the license is loaded with English as the
 * requested locale.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CGenericApp;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.util.StringComparator;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.URL;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;

	public final class CInterMapperClientLicense extends JDialog implements ActionListener, ItemListener {
		//
		// Constants
		//
		
		/** Whether translated licenses are supported. */
		private static final boolean SUPPORTS_TRANSLATED_LICENSE = false;

		//
		// Visual controls
		//
		
		private final JButton disagree = new JButton(GUIResources.getText("button", "Disagree"));
		/**
		 * Rendered with HTMLEditorKit2, so pages set on this pane load synchronously.
		 */
		private final JEditorPane licensePane = new JEditorPane();
		private final GenericComboBox localeChoice = new GenericComboBox();
		
		//
		// Members
		//
		private final String licenseFile;
		/**
		 * Starts true, so displayAgreement reports agreement only after Agree clears it; volatile
		 * because it may be read on a thread other than the one that wrote it.
		 */
		private volatile boolean cancelled = true;
		
		//
		// Constructors
		//
		
		public CInterMapperClientLicense(String licensePath) {
			// Delegates with no owner frame.
			this(null, licensePath);
		}
		
		public CInterMapperClientLicense(Frame parent, String licensePath) {
			super(parent, GUIResources.getText("title", "Software License Agreement"), true);
			licenseFile = licensePath;
			
			CGenericFrame.setDefaultIconImages(this);

			/* Set up our window. */
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			Container contentPane = getContentPane();
			// Mirrors the layout for right-to-left default locales unless GUIResources says
			// orientation is ignored.
			if (!GUIResources.ignoreComponentOrientation())
				contentPane.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
			contentPane.setLayout(new BorderLayout(5, 5));
			
			// The same kit is registered for text/html and installed now, so pages loaded later by
			// setPage get the synchronous document.
			EditorKit kit = new HTMLEditorKit2();
			licensePane.setEditorKitForContentType("text/html", kit);
			licensePane.setEditorKit(kit);
			licensePane.setEditable(false);
			
			/* Possibly nudge the margins. */
			Insets margin = licensePane.getMargin();
			// Only raises the left margin to at least 4 pixels; a larger margin is kept as it is.
			if (margin.left < 4)
				margin.left = 4;
			licensePane.setMargin(margin);
			
			// Preferred viewport size of 460 by 275 pixels; pack() later sizes the dialog around
			// it.
			Dimension dim = new Dimension(460, 275);
			JScrollPane jsp = new GenericScrollPane(licensePane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			jsp.setPreferredSize(dim);
			contentPane.add("Center", jsp);
			
			JPanel buttonPanel = new CGenericPanel(null);
			buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
			
			// The array is empty, so the loop adds nothing; each entry would be split on
			// underscores into language, country and variant, and blank single-part or over-long
			// entries are dropped.
			String[] locales = new String[0];
			List<Locale> supportedLocales = new LinkedList<Locale>();
			for (String l : locales) {
				String[] localeParts = l.split("_");
				Locale locale;
				if (localeParts.length == 1)
					locale = localeParts[0].trim().length() > 0 ? new Locale(localeParts[0]) : null;
				else if (localeParts.length == 2)
					locale = new Locale(localeParts[0], localeParts[1]);
				else if (localeParts.length == 3)
					locale = new Locale(localeParts[0], localeParts[1], localeParts[3]);
				else 
					locale = null;
				if (locale != null)
					supportedLocales.add(locale);
			}
			Locale defaultLocale = Locale.ENGLISH;
			
			/* The locale chooser is hidden; the license is shown in the default locale. */
			localeChoice.setEnabled(false);
			localeChoice.setVisible(false);
			setLicenseLocale(defaultLocale);
			
			buttonPanel.add(Box.createHorizontalGlue());
			buttonPanel.add(disagree);
			buttonPanel.add(Box.createHorizontalStrut(5));
			JButton agree = new JButton(GUIResources.getText("button", "Agree"));
			buttonPanel.add(agree);
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 7, 7, 7));
			// "Last" is BorderLayout's PAGE_END constraint, placing the buttons below the license.
			contentPane.add("Last", buttonPanel);
			
			/* Use the same dimension for both buttons. */
			dim = disagree.getPreferredSize();
			agree.setPreferredSize(dim);
			
			setAlwaysOnTop(true);
			// Packing here fixes the size that the centering below reads.
			pack();
			
			// Excluded from application-modal blocking, so other application-modal dialogs cannot
			// block it.
			setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
			
			/* Center this window on the main screen. */
			dim = getSize();
			Rectangle screenBounds = getGraphicsConfiguration().getBounds();
			// Example: a 1920x1080 screen at x=1920, y=0 and a 500x350 dialog give
			// (1920-500)/2+1920 = 2630 and (1080-350)/2+0 = 365.
			setLocation(((screenBounds.width - dim.width) / 2) + screenBounds.x, ((screenBounds.height - dim.height) / 2) + screenBounds.y);
			
			/* Set up our event handling. */
			disagree.addActionListener(this);
			// Listeners are added last, once the dialog is built and placed.
			agree.addActionListener(this);
		}
		
		//
		// Public methods
		//
		
		/* ActionListener */
		public void actionPerformed(ActionEvent evt) {
			 // Any source other than the disagree button, that is Agree, clears cancelled.
			 this.cancelled = evt.getSource() ==  this.disagree;
			if ( this.cancelled) {
				// Disagree hands off to CGenericApp.exit with status 0 without hiding or disposing
				// the dialog.
				CGenericApp.exit(0);
			} else {
				 // Hiding the modal dialog lets the blocked setVisible(true) in displayAgreement
				 // return; dispose then frees its native resources.
				 this.setVisible(false);
				 this.dispose();
			}
		}
		
		/* ItemListener */
		public void itemStateChanged(ItemEvent e) {
			// Reloads the license for the selected item, which is expected to be a Locale.
			setLicenseLocale((Locale)localeChoice.getSelectedItem());
		}
		
		/**
		 * Presents the user with a software license agreement.
		 * @return <code>true</code> if the user agrees with the terms of the agreement.
		 */
		public boolean displayAgreement() {
			/* Make sure we're frontmost. */
			EventQueue.invokeLater(new Runnable() {
				// Queued so toFront runs once the modal setVisible below has shown the dialog,
				// since setVisible blocks its caller until the dialog is hidden.
				public void run() {
					CInterMapperClientLicense.this.toFront();
				}
			});
			setVisible(true);
			// True only after Agree; the close box does nothing, so the flag stays set otherwise.
			return !cancelled;
		}
		
		//
		// Private methods
		//
		
		private void setLicenseLocale(Locale locale) {
			// Resolves the resource with the dialog's own getLocale(); the locale argument only
			// decides the English fallback below.
			URL url = findResource(getClass(), licenseFile, getLocale());
			try {
				// A null URL from findResource makes setPage throw IOException, which the catch
				// below handles.
				licensePane.setPage(url);
			} catch (IOException ioerr) {
				CDebug.warn("License", "Could not load license text.", ioerr);
				/* Fall back to English. */
				if (!locale.equals(Locale.ENGLISH))
					setLicenseLocale(Locale.ENGLISH);
			}
		}
		
		private static class LocaleComparator implements Comparator<Locale> {
			public int compare(Locale l1, Locale l2) {
				// Orders locales by their names as written in each locale's own language.
				return StringComparator.INSTANCE.compare(l1.getDisplayName(l1), l2.getDisplayName(l2));
			}
		}
		
		private static class LocaleValueDisplayMapping implements GenericComboBox.ValueDisplayMapping {
			public Object getDisplayValue(Object value) {
				Locale l = (Locale)value;
				// Shows each Locale by its self-localized name, e.g. Locale.GERMAN as "Deutsch".
				return l.getDisplayName(l);
			}
		}
		
		private static URL findResource(Class<?> clazz, final String fileName, final Locale locale) {
			URL resourceURL = null;
			// The greedy first group splits at the last dot: "/res/license.html" gives
			// "/res/license" and ".html"; a name with no dot, or only a leading one, does not
			// match and goes straight to the plain lookup.
			Matcher m = Pattern.compile("(.+)(\\.[^\\.]+)").matcher(fileName);
			if (m.matches()) {
				final String basename = m.group(1);
				final String extension = m.group(2);

				final String language = locale.getLanguage();
				final int languageLen = language.length();
				final String country = locale.getCountry();
				final int countryLen = country.length();
				final String variant = locale.getVariant();
				final int variantLen = variant.length();
				
				// A locale whose three parts are all empty skips the localized names.
				if (languageLen + countryLen + variantLen > 0) {
					// Capacity allows for up to three underscores plus the locale parts.
					StringBuilder file = new StringBuilder(fileName.length() + 3 + languageLen + countryLen + variantLen)
						.append(basename).append('_').append(language);
					// These lengths let the builder be cut back to the language-only and
					// language-country prefixes.
					int langPrefixLen = file.length();
					file.append('_').append(country);
					int countPrefixLen = file.length();
					// Example for en_US_POSIX: tries license_en_US_POSIX.html, then
					// license_en_US.html, then license_en.html, then license.html.
					if (variantLen > 0) {
						file.append('_').append(variant);
						file.append(extension);
						/* Try fully localized file first. */
						resourceURL = clazz.getResource(new String(file));
					}
					if (resourceURL == null) {
						if (countryLen > 0) {
							/* Next, try country localized file. */
							file.setLength(countPrefixLen);
							file.append(extension);
							resourceURL = clazz.getResource(new String(file));
						}
						if (resourceURL == null) {
							if (languageLen > 0) {
								/* Finally, try language localized file. */
								file.setLength(langPrefixLen);
								file.append(extension);
								resourceURL = clazz.getResource(new String(file));
							}
						}
					}
				}
			}
			
			// Reached when no localized name matched or none was tried; the result is still null
			// if the plain resource is absent.
			if (resourceURL == null) {
				/* Default to unqualified file name. */
				resourceURL = clazz.getResource(fileName);
			}
			
			return resourceURL;
		}
		
		//
		// Nested classes
		//
		
		@SuppressWarnings("serial")
		private static class HTMLEditorKit2 extends HTMLEditorKit {
			@Override
			public Document createDefaultDocument() {
				AbstractDocument doc = (AbstractDocument)super.createDefaultDocument();
				// A negative priority makes the document load synchronously, so setPage returns
				// with the text already in place.
				doc.setAsynchronousLoadPriority(-1);
				return doc;
			}
		}
		
		//
		// Testing
		//
		
		public static class Test implements Runnable  {
			public void run() {
				AppInfo.getAppName();
				CInterMapperClientLicense license;
				// Shows a fresh dialog after each Agree; the loop ends when displayAgreement
				// returns false.
				do {
					license = new CInterMapperClientLicense(null, "/com/dalteren/resource/license.html");
				} while (license.displayAgreement());
			}
			
			public static void main(String[] args) {
				// Runs the test on the Swing event thread.
				EventQueue.invokeLater(new Test());
			}
		}
	}
