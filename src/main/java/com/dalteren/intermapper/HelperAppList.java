/*
 * Keeps the ordered menu of external helper applications as a Swing list model over a linked list,
 * and loads and saves it. getList builds one shared instance on first use: from helpers.xml when
 * structCheckHelpersXML accepts that file, otherwise from user preferences. save writes the list
 * back through exportXML. Built-in definitions come from a resource bundle through getDefaults.
 * Both loaders take any missing command, path or arguments from the built-in entry with the same
 * key, then from the list's default command, then use an empty string. Entries are matched by key
 * alone, and edits fire list-model events.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.DetailedListModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.util.CGenericResourceBundle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.ListModel;

/**
 * A List of HelperApps. Also provides functionality for importing and exporting a list of helper apps to an XML properties file.
 */
@SuppressWarnings("javadoc")
public class HelperAppList extends DetailedListModel<HelperAppList.HelperApp>
{
	/**
	 * Top-level name under which the list-wide default command is stored in preferences, in the
	 * XML properties and in the resource bundle.
	 */
	public static final String	DEFAULT_CMD	= "DEFAULT_CMD";	// non-localized

	/**
	 * Suffixes joined to an entry key with a dot to form per-entry property names, e.g. key "mail"
	 * and CMD_KEY give "mail.CMD"; LAUNCHER_KEY alone is stored at top level.
	 */
	public static final String	CMD_KEY					= "CMD";
	public static final String	LAUNCHER_KEY		= "LAUNCHER";
	public static final String	PATH_KEY				= "PATH";
	public static final String	ARGS_KEY				= "ARGS";
	public static final String	DEVICENAME_KEY	= "DEVICENAME";
	public static final String	ADDRESS_KEY			= "ADDRESS";
	public static final String	PORT_KEY				= "PORT";
	public static final String	TITLE_KEY				= "TITLE";
	public static final String	LABEL_KEY				= "LABEL";
	public static final String	STDIN_KEY				= "STDIN";
	public static final String	MULTIPLE_SELECTION_KEY	= "multiple_selection";

	/**
	 * Written at the end of the exported "helpers" list after a "-" separator; the loaders skip
	 * keys that begin with '$', so it never becomes an entry.
	 */
	public static final String			CUSTOMIZE_MENU	= "$customize";	// non-localized
	/**
	 * Built once by getDefaults and never replaced afterwards; INSTANCE is built once by getList;
	 * both are set while holding the class lock.
	 */
	private static HelperAppList		DEFAULTS				= null;
	private static HelperAppList		INSTANCE				= null;
	/**
	 * Order here is menu order; getElementAt on a LinkedList walks the list, so index access costs
	 * time linear in the index.
	 */
	private final List<HelperApp>	helpers					= new LinkedList<HelperApp>();
	private String									launcher;
	private String									defaultCmd;

	/**
	 * Private, so lists are only created by getList, getDefaults and importXML.
	 */
	private HelperAppList()
	{
		super();
	}

	/**
	 * @see javax.swing.ListModel#getSize()
	 */
	@Override
	public int getSize()
	{
		return helpers.size();
	}

	/**
	 * @see javax.swing.ListModel#getElementAt(int)
	 */
	@Override
	public HelperApp getElementAt(final int index)
	{
		return helpers.get(index);
	}

	/**
	 * @see com.dalteren.gui.swing.DetailedListModel#indexOf(java.lang.Object)
	 */
	@Override
	public int indexOf(final HelperApp app)
	{
		return helpers.indexOf(app);
	}

	/**
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<HelperApp> iterator()
	{
		return helpers.iterator();
	}

	/**
	 * indexOf matches by key only. A new key is appended and announced as a one-element interval
	 * at the old size, e.g. size 2 gives interval 2..2. A key already present goes to
	 * replaceHelperApp, so the list never holds two entries with the same key.
	 */
	public void addHelperApp(final HelperApp app)
	{
		int oldIndex = helpers.indexOf(app);
		if (oldIndex < 0) {
			final int oldSize = helpers.size();
			if (helpers.add(app)) {
				fireIntervalAdded(this, oldSize, oldSize, new HelperApp[] { app });
			}
		} else {
			replaceHelperApp(app);
		}
	}

	public void addAll(final HelperAppList applist)
	{
		// Null is ignored, and so is passing this list itself.
		if ((applist != null) && (applist != this)) {
			for (final HelperApp newApp : applist)
				addHelperApp(newApp);
		}
	}

	public void removeHelperApp(final HelperApp app)
	{
		final int index = helpers.indexOf(app);
		if (index >= 0) {
			helpers.remove(index);
			fireIntervalRemoved(this, index, index, new HelperApp[] { app });
		}
	}

	public void replaceHelperApp(final HelperApp app)
	{
		// Nothing happens when no entry has this key.
		final int index = helpers.indexOf(app);
		if (index >= 0) {
			final HelperApp oldHelper = helpers.get(index);
			// A different object with the same key takes the stored slot, and a change event fires
			// only when the title differs. When the caller passes the very object already stored,
			// after editing it in place, the event always fires.
			if ((oldHelper != app) && oldHelper.equals(app)) {
				helpers.set(index, app);
				if (!oldHelper.title.equals(app.title)) {
					fireContentsChanged(this, index, index, new HelperApp[] { app }); // because it was renamed
				}
			} else {
				fireContentsChanged(this, index, index, new HelperApp[] { app });
			}
		}
	}

	public void setHelperApps(final ListModel newApps)
	{
		// Every element of newApps must be a HelperApp or the cast fails part way through, leaving
		// the list partly filled. Only one contents-changed event is fired, and it carries the new
		// elements.
		helpers.clear();
		for (int i = 0; i < newApps.getSize(); i++) {
			helpers.add((HelperApp) newApps.getElementAt(i));
		}
		final int newSize = helpers.size();
		fireContentsChanged(this, 0, 0, toArray(helpers, 0, newSize));
	}

	public HelperApp getHelperApp(final String key)
	{
		HelperApp app;
		// The probe uses the key as its title too; equality looks only at the key, so the title
		// has no effect. The result is null when no entry has the key.
		final int index = helpers.indexOf(new HelperApp(key, key));
		if (index >= 0) {
			app = getHelperApp(index);
		} else {
			app = null;
		}
		return app;
	}

	public HelperApp getHelperApp(final int index)
	{
		// Returns null for an empty list or an index at or past the end, instead of throwing.
		if ((helpers.isEmpty() == false) && (index < helpers.size())) {
			return getElementAt(index);
		} else {
			return null;
		}
	}

	public String getDefaultCommand()
	{
		return defaultCmd;
	}

	public String getLauncher()
	{
		return launcher;
	}

	public void setLauncher(final String l)
	{
		launcher = l;
	}

	@Deprecated
	private void loadFromPrefs()
	{
		// Rebuilds the list from the preferences node in two passes: the first resolves each key's
		// title, and the second builds entries only for keys whose title was found.
		helpers.clear();
		String[] keys;
		final HelperAppList defaults = getDefaults();
		Preferences prefs = Preferences.userRoot().node("/com/dalteren/helpers");
		defaultCmd = prefs.get(DEFAULT_CMD, null);
		// "helpers" holds the keys as whitespace-separated tokens. When it is absent, every
		// built-in key is used in bundle order.
		final String menuList = prefs.get("helpers", null);
		if (menuList != null) {
			final StringTokenizer tokenizer = new StringTokenizer(menuList);
			final int tokenCount = tokenizer.countTokens();
			keys = new String[tokenCount];
			for (int i = 0; i < tokenCount; i++)
				keys[i] = tokenizer.nextToken();
		} else {
			// Use default.
			final Iterator<HelperApp> itr = defaults.iterator();
			HelperApp happ;
			keys = new String[defaults.getSize()];
			for (int i = 0; itr.hasNext();) {
				happ = itr.next();
				if (happ != null)
					keys[i] = happ.key;
				i++;
			}
		}
		if (keys.length > 0) {
			final String[] names = new String[keys.length];
			String title;
			String key;
			Preferences node = null;
			for (int i = 0; i < keys.length; i++) {
				key = keys[i];
				// "-" marks a menu separator; its names slot stays null, so the second pass skips
				// it.
				if (!"-".equals(key)) {
					node = prefs.node(CUtils.escapePreferenceNode(key));
					title = node.get("TITLE", null);
					if (title == null) {
						final HelperApp happ = defaults.getHelperApp(key);
						if (happ != null)
							title = happ.title;
						// A missing title is copied from the built-in entry into the preferences
						// node, so this read also writes preferences.
						if (title != null)
							node.put("TITLE", title);
					}
					names[i] = title;
				}
			}
			for (int i = 0; i < keys.length; i++) {
				key = keys[i];
				if (!"-".equals(key) && (names[i] != null)) {
					title = names[i].trim();
					// '$' keys, such as the customize marker, and titles that are blank after
					// trimming give no entry.
					if ((key.charAt(0) != '$') && (title.length() > 0)) {
						final HelperApp helper = new HelperApp(key, title);
						HelperApp happ;
						// Starts true only for keys known to the defaults; the fallbacks below can
						// reassign it. For a built-in key with no stored cmd, it becomes true
						// exactly when the built-in entry supplies a cmd, path or args.
						boolean builtin = defaults.getHelperApp(key) != null;

						prefs = Preferences.userRoot().node("/com/dalteren/helpers");
						prefs = prefs.node(CUtils.escapePreferenceNode(key));

						// Get the preferences from user preferences, under com/dalteren/helpers/helpername
						String cmd = prefs.get(CMD_KEY, null);
						String path = prefs.get(PATH_KEY, null);
						String args = prefs.get(ARGS_KEY, null);
						final String stdin = prefs.get(STDIN_KEY, null);
						final boolean multipleSelection = prefs.getBoolean(MULTIPLE_SELECTION_KEY, false);

						// If command, path or arguments for a built-in application have not been
						// overridden, then we go to the file's builtin value instead of
						// duplicating the default value in the user preferences.
						// Thus, user's preferences always override any built-in values.
						//
						if ((cmd == null) || (path == null) || (args == null)) {
							happ = defaults.getHelperApp(key); // Get the builtin app definition

							if (cmd == null) {
								if (happ != null)
									cmd = happ.cmd;
								// This assignment overwrites the earlier value. For example, a
								// built-in key whose stored and built-in cmd are both null gets
								// false here, and becomes true again only if a built-in path or
								// args is used.
								builtin = cmd != null;
							}

							if (path == null) {
								if (happ != null)
									path = happ.path;
								builtin = builtin || (path != null);
							}

							if (args == null) {
								if (happ != null)
									args = happ.args;
								builtin = builtin || (args != null);
							}
						}

						helper.path = path;
						helper.args = args;
						helper.stdin = stdin;

						// The list's defaultCmd from preferences is the second fallback; the empty
						// string keeps cmd non-null for every entry.
						if (cmd == null) {
							cmd = defaultCmd;
							if (cmd == null)
								cmd = "";
						}
						helper.cmd = cmd;
						helper.setMultipleSelection(multipleSelection);
						helper.setBuiltIn(builtin);
						helpers.add(helper);
					}
				}
			}
		}
	}

	public void exportXML(final File destFile)
	{
		try {
			// Uses a 4096-byte buffer; the two-argument overload closes the stream once storeToXML
			// succeeds. A missing or unopenable file is logged and shown as an error dialog
			// instead of being thrown.
			final OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destFile), 4096);
			exportXML(destFile, outputStream);
		} catch (final FileNotFoundException err) {
			CDebug.error("HelperApps", "Could not export helper apps!", err);

			OptionDialogFactory.showMessageDialog(null, GUIResources.getText("errors", MessageFormat.format("Helper application configurations could not be exported to {0}.", IMDocument.escapeIMML(destFile.toString()))),
					err.getMessage(), GUIResources.getText("errors", "Helper Apps Error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * destFile is used only in the error message; all output goes to outputStream.
	 */
	public void exportXML(final File destFile, final OutputStream outputStream)
	{
		String key;
		final Iterator<HelperApp> itr = iterator();
		HelperApp happ;
		String cmd;
		final Properties properties = new Properties();
		final StringBuilder menuList = new StringBuilder(getSize() * 10 + 20); // More or less approximation for capacity needed to hold whole list. This doesn't have to be accurate, because the
																																						// buffer can extend, if needed.
		StringBuilder keyBuff = new StringBuilder(32);
		while (itr.hasNext()) {
			happ = itr.next();
			key = happ.key;
			keyBuff.setLength(0);
			// keyLen marks the end of the "key." prefix, and setProperty trims back to it before
			// each suffix so one buffer serves every property of the entry.
			keyBuff.append(key).append('.');
			final int keyLen = keyBuff.length();
			menuList.append(key).append(' ');
			// setProperty skips null values, so unset fields are left out of the file and come
			// back as null on import.
			setProperty(keyBuff, keyLen, TITLE_KEY, happ.title, properties);
			setProperty(keyBuff, keyLen, PATH_KEY, happ.path, properties);
			setProperty(keyBuff, keyLen, ARGS_KEY, happ.args, properties);
			setProperty(keyBuff, keyLen, STDIN_KEY, happ.stdin, properties);
			cmd = happ.cmd;
			// CMD is written when it differs from the list default, or when the key is a built-in
			// one; the reference test covers both being null. On import a missing CMD falls back to
			// the built-in app's command, then to DEFAULT_CMD, so every entry round-trips.
			if (((defaultCmd != cmd) && !((defaultCmd != null) && defaultCmd.equals(cmd))) || (getDefaults().getHelperApp(key) != null))
				setProperty(keyBuff, keyLen, CMD_KEY, cmd, properties);
			// multiple_selection is always written, even when false.
			keyBuff.setLength(keyLen);
			keyBuff.append(MULTIPLE_SELECTION_KEY);
			properties.setProperty(keyBuff.toString(), String.valueOf(happ.isMultipleSelection()));
		}
		// With entries "a" and "b" the value becomes "a b - $customize".
		menuList.append('-').append(' ').append(CUSTOMIZE_MENU);
		properties.setProperty("helpers", menuList.toString());
		// Top-level DEFAULT_CMD and LAUNCHER are written only when set; importXML reads them back
		// as null otherwise.
		if (defaultCmd != null)
			properties.setProperty(DEFAULT_CMD, defaultCmd);
		if (launcher != null)
			properties.setProperty(LAUNCHER_KEY, launcher);

		try {
			// storeToXML writes the properties as XML with the localized application title as its
			// comment. On an IOException the error is logged and shown in a dialog.
			properties.storeToXML(outputStream,
					MessageFormat.format(GUIResources.getText("label", "{0} Helper Apps configuration"), AppInfo.getAppName()));
			outputStream.flush();
			outputStream.close();
		} catch (final IOException err) {
			CDebug.error("HelperApps", "Could not export helper apps!", err);

			OptionDialogFactory.showMessageDialog(null, GUIResources.getText("errors", MessageFormat.format("Helper application configurations could not be exported to {0}.", IMDocument.escapeIMML(destFile.toString()))),
					err.getMessage(), GUIResources.getText("errors", "Helper Apps Error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	public static HelperAppList importXML(final File srcFile)
	{
		// On any read failure this empty list is returned after the error dialog, so callers never
		// receive null.
		HelperAppList list = new HelperAppList();
		final Properties properties = new Properties();

		try {
			final InputStream inputStream = new BufferedInputStream(new FileInputStream(srcFile)); // From FileInputStream
			properties.loadFromXML(inputStream);
		} catch (final IOException err) {
			CDebug.error("HelperApps", "Could not import helper apps!", err);

			String reason;
			reason = err.getLocalizedMessage();

			// A well-formed file that is not a properties document gets a format message in place
			// of the raw exception text.
			if (err instanceof InvalidPropertiesFormatException) {
				reason = GUIResources.getText("errors", "This file does not appear to be in the correct format.");
			}

			OptionDialogFactory.showMessageDialog(null, GUIResources.getText("errors", MessageFormat.format("Helper application configurations could not be imported from {0}.", IMDocument.escapeIMML(srcFile.toString()))),
					reason, GUIResources.getText("errors", "Helper Apps Error"), JOptionPane.ERROR_MESSAGE);

			return list;
		}

		String key;
		HelperApp helper;
		HelperApp happ;
		final HelperAppList defaults = getDefaults();
		String[] keys;
		String[] names;
		final String value = properties.getProperty("helpers", null);
		if (value != null) {
			// Keys are split on single spaces, matching the separator exportXML writes.
			keys = value.split(" ");
		} else {
			final Iterator<HelperApp> itr = defaults.iterator();
			keys = new String[defaults.getSize()];
			for (int i = 0; itr.hasNext();) {
				happ = itr.next();
				if (happ != null)
					keys[i] = happ.key;
				i++;
			}
		}
		StringBuilder keyBuf = new StringBuilder(32);
		// defaultCmd is read before any entry is built, so the cmd fallback below uses the file's
		// default command, not the bundle's.
		list.defaultCmd = properties.getProperty(DEFAULT_CMD);
		list.setLauncher(properties.getProperty(LAUNCHER_KEY));
		if ((keys != null) && (keys.length > 0)) {
			names = new String[keys.length];
			for (int i = 0; i < keys.length; i++) {
				key = keys[i];
				if (!"-".equals(key)) {

					keyBuf.setLength(0);
					keyBuf.append(key).append('.').append(TITLE_KEY);
					String title = properties.getProperty(keyBuf.toString());
					if (title == null) {
						happ = defaults.getHelperApp(key);
						if (happ != null)
							title = happ.title;
						// A title filled in from the defaults goes only into the in-memory
						// Properties, not into the file.
						if (title != null)
							properties.setProperty(keyBuf.toString(), title);
					}

					names[i] = title;
				}
			}
			for (int i = 0; i < keys.length; i++) {
				key = keys[i];
				if (!"-".equals(key) && (names[i] != null)) {
					final String title = names[i].trim(); // Trim the title to eliminate unnecessary (or confusing) leading whitespace.
					if ((key.charAt(0) != '$') && (title.length() > 0)) {
						helper = new HelperApp(key, title);

						keyBuf.setLength(0);
						keyBuf.append(key).append('.');
						final int keyLen = keyBuf.length();
						// Same rules as in loadFromPrefs: values in the file win, and missing cmd,
						// path or args come from the built-in entry with this key.
						boolean builtin = defaults.getHelperApp(key) != null;

						keyBuf.setLength(keyLen);
						keyBuf.append(CMD_KEY);
						String cmd = properties.getProperty(keyBuf.toString());

						keyBuf.setLength(keyLen);
						keyBuf.append(PATH_KEY);
						String path = properties.getProperty(keyBuf.toString());

						keyBuf.setLength(keyLen);
						keyBuf.append(ARGS_KEY);
						String args = properties.getProperty(keyBuf.toString());

						keyBuf.setLength(keyLen);
						keyBuf.append(STDIN_KEY);
						final String stdin = properties.getProperty(keyBuf.toString());

						keyBuf.setLength(keyLen);
						keyBuf.append(MULTIPLE_SELECTION_KEY);
						// Default to false
						final boolean multipleSelection = Boolean.valueOf(properties.getProperty(keyBuf.toString(), "false"));

						// If command, path or arguments for a built-in application have not been
						// overridden, then we go to the file's builtin value instead of
						// duplicating the default value in the user preferences.
						// Thus, user's preferences always override any built-in values.
						//
						if ((cmd == null) || (path == null) || (args == null)) {
							happ = defaults.getHelperApp(key); // Get the builtin app definition
							if (cmd == null) {
								if (happ != null)
									cmd = happ.cmd;
								builtin = cmd != null;
							}
							if (path == null) {
								if (happ != null)
									path = happ.path;
								builtin = builtin || (path != null);
							}
							if (args == null) {
								if (happ != null)
									args = happ.args;
								builtin = builtin || (args != null);
							}
						}

						helper.path = path;
						helper.args = args;
						helper.stdin = stdin;

						if (cmd == null) {
							cmd = list.defaultCmd;
							if (cmd == null)
								cmd = "";
						}
						helper.cmd = cmd;
						helper.setMultipleSelection(multipleSelection);
						helper.setBuiltIn(builtin);
						// Entries go straight into the backing list without events; the list is
						// new and has no listeners yet.
						list.helpers.add(helper);
					}
				}
			}
		}

		CDebug.addProfileDetail("Loaded " + list.getSize() + " helper apps from " + srcFile);

		return list;
	}

	public static void save()
	{
		// getList always returns a list, loading one from disk or preferences if needed.
		final HelperAppList list = getList();
		if (list != null) {
			final File defaultFile = getDefaultFile();
			boolean success = false;
			try {
				// The file counts as writable if its folder or the file itself is writable. A
				// Throwable here, such as a file with no parent folder, is treated as failure.
				success = defaultFile.getParentFile().canWrite() || defaultFile.canWrite();
				if (success) {
					// The old file is deleted first. exportXML reports its own errors, so success
					// here means only that the write was attempted.
					defaultFile.delete();
					list.exportXML(defaultFile);
				}
			} catch (final Throwable t) {
				success = false;
			}

			if (!success) {
				CDebug.error("HelperApps", "Can not save Helper Apps to " + defaultFile);

				OptionDialogFactory.showMessageDialog(null, GUIResources.getText("errors", "Helper application configurations could not be saved."), GUIResources.getText("errors", MessageFormat.format("Can not write file {0}.",
						IMDocument.escapeIMML(defaultFile.toString()))), GUIResources.getText("errors", "Helper Apps Error"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Checks that the file looks like an XML properties file with at least one entry.
	 */
	private static boolean structCheckHelpersXML(final File file)
	{
		boolean exists;
		// Only the length of this string is used, as a lower bound on file size; shorter files are
		// rejected before reading.
		final String minContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry>key=\"\"</entry><properties></properties>";
		final int limit = minContent.length();

		if (file.length() < limit)
			return false;

		try {
			List<String> lines = null;
			String line;
			String subStr;
			boolean hasXMLHeader;
			boolean hasEntry;
			boolean hasPropEnd;
			boolean hasPropStart;
			// Lines shorter than "<properties>" (12 characters) are skipped in both scans.
			final int min_line_len = "<properties>".length();
			int k;
			int j;

			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			if ((lines != null) && (lines.size() > 0)) {

				exists = false;
				hasXMLHeader = false;
				hasEntry = false;
				hasPropEnd = false;
				hasPropStart = false;

				// Scans forward through three stages, each on a separate line: a header line
				// holding "<?xml", "?>", "version=" and "encoding=", then a later line with
				// "<properties>", then a later line with "<entry", "</entry>" and "key=". The scan
				// stops at the first full entry line.
				for (k = 0; k < lines.size() && hasEntry == false; k++) {
					line = lines.get(k);
					if (line != null) {
						if (line.length() >= min_line_len) {
							if (hasXMLHeader == false) {
								subStr = line.indexOf("<?xml") >= 0 ? "<?xml" : "";
								subStr += line.indexOf("?>") >= 0 ? "?>" : "";
								subStr += line.indexOf("version=") >= 0 ? "version=" : "";
								subStr += line.indexOf("encoding=") >= 0 ? "encoding=" : "";
								// Each match adds its marker to subStr, so the length equals the
								// full marker length only when every marker was found; a line with
								// only "<?xml" and "?>" gives 7 against 24.
								hasXMLHeader = (subStr.length() == "<?xml?>version=encoding=".length());
							} else if (hasXMLHeader == true && hasPropStart == false) {
								subStr = line.indexOf("<properties>") >= 0 ? "<properties>" : "";
								hasPropStart = (subStr.length() == "<properties>".length());
							} else if (hasPropStart == true && hasEntry == false) // once we have our entry, we don't need to check for others
							{
								subStr = line.indexOf("<entry") >= 0 ? "<entry" : "";
								subStr += line.indexOf("</entry>") >= 0 ? "</entry>" : "";
								subStr += line.indexOf("key=") >= 0 ? "key=" : "";
								hasEntry = (subStr.length() == "<entry</entry>key=".length());
							}
						}
					}
				}
				/*
				 * Can theoretically have an orphaned entry without a closing properties tag
				 */
				if (hasEntry) {
					// k ends one past the entry line because the loop increments it before testing
					// hasEntry, so "</properties>" must appear on a later line, searched from the
					// last line backwards.
					for (j = lines.size() - 1; j >= k && hasPropEnd == false; j--) {
						line = lines.get(j);
						if (line != null) {
							if (line.length() >= min_line_len) {
								hasPropEnd = (line.indexOf("</properties>") >= 0);
							}
						}
					}
				}
				if (hasEntry && hasPropEnd) {
					exists = true;
				}
			} else {
				exists = false;
			}
		} catch (final Exception e) {
			// Any read failure, including bytes that are not valid UTF-8, makes the file fail the
			// check, so getList falls back to preferences.
			exists = false;
		}
		return exists;
	}

	public static HelperAppList getList()
	{
		// The class lock lets only one thread build INSTANCE; getDefaults, called while loading,
		// takes the same reentrant lock.
		synchronized (HelperAppList.class) {
			if (INSTANCE == null) {
				final File defaultFile = getDefaultFile();

				/*
				 * If the helpers.xml file is empty, corrupt, or not structured in XML format, skip it
				 * and load from preferences instead
				 */
				if ((defaultFile == null) || !defaultFile.exists() || // If file does not exist
						(structCheckHelpersXML(defaultFile) == false)) // If file is not well structured
				{

					INSTANCE = new HelperAppList();
					INSTANCE.loadFromPrefs();
				} else {
					// importXML returns an empty list on a read error, so a file that passes the
					// check but cannot be parsed leaves an empty shared list.
					INSTANCE = importXML(defaultFile);
				}
			}
		}

		return INSTANCE;
	}

	public static HelperAppList getDefaults()
	{
		synchronized (HelperAppList.class) {
			if (DEFAULTS == null) {
				DEFAULTS = new HelperAppList();

				// The bundle supplies DEFAULT_CMD, LAUNCHER and a "helpers" key list, plus
				// key.TITLE, key.CMD and the other per-entry values.
				final CGenericResourceBundle resources = getResources();
				DEFAULTS.defaultCmd = resources.getString(HelperAppList.DEFAULT_CMD);
				DEFAULTS.setLauncher(resources.getString(LAUNCHER_KEY));

				HelperApp helper;

				String key;
				String title;
				final String[] keys = resources.getStringList("helpers");

				if (keys != null) {
					final StringBuilder buf = new StringBuilder(32);
					int prefixLen;
					for (int i = 0; i < keys.length; i++) {
						key = keys[i];
						if ("-".equals(key) == false) {
							buf.setLength(0);
							buf.append(key).append('.');
							prefixLen = buf.length();
							buf.append(TITLE_KEY);
							title = resources.getString(buf.toString(), null);
							buf.setLength(prefixLen);
							// Keys with no title, an empty title or a leading '$' are skipped, as
							// are "-" separators.
							if ((title != null) && (key.charAt(0) != '$') && (title.length() > 0)) {
								helper = new HelperApp(key, title);
								buf.setLength(prefixLen);
								buf.append(CMD_KEY);
								// An entry with no CMD in the bundle gets the bundle's
								// DEFAULT_CMD, so every built-in entry has the list default as its
								// fallback command.
								helper.cmd = resources.getString(buf.toString(), DEFAULTS.getDefaultCommand());

								buf.setLength(prefixLen);
								buf.append(PATH_KEY);
								helper.path = resources.getString(buf.toString());

								buf.setLength(prefixLen);
								buf.append(ARGS_KEY);
								helper.args = resources.getString(buf.toString());

								buf.setLength(prefixLen);
								buf.append(STDIN_KEY);
								helper.stdin = resources.getString(buf.toString());

								buf.setLength(prefixLen);
								buf.append(MULTIPLE_SELECTION_KEY);
								helper.setMultipleSelection("true".equalsIgnoreCase(resources.getString(buf.toString(), "false"))); // Disabled by default

								helper.setBuiltIn(true);
								// Added through addHelperApp, so a key listed twice keeps its
								// first position but takes the later definition.
								DEFAULTS.addHelperApp(helper);
							}
						}
					}
				}
			}
		}

		return DEFAULTS;
	}

	public static String getDefaultLauncher()
	{
		synchronized (HelperAppList.class) {
			return getDefaults().getLauncher();
		}
	}

	public static String getBuiltinDefaultCommand()
	{
		synchronized (HelperAppList.class) {
			return getDefaults().getDefaultCommand();
		}
	}

	protected static CGenericResourceBundle getResources()
	{
		return CGenericResourceBundle.getBundle("com/dalteren/resource/helpers");
	}

	protected static File getDefaultFile()
	{
		String cachePath = AppInfo.getSettingsDirectory();
		// On macOS the system property java.util.prefs.userRoot, when set, replaces the settings
		// directory as the folder.
		if (CUtils.isMac)
			cachePath = System.getProperty("java.util.prefs.userRoot", cachePath);
		return new File(cachePath, "helpers.xml");
	}

	/**
	 * Copies elements from offset inclusive to end exclusive into a new array for the event
	 * payload.
	 */
	private static HelperApp[] toArray(final List<HelperApp> list, final int offset, final int end)
	{
		final List<HelperApp> sublist = list.subList(offset, end);
		return sublist.toArray(new HelperApp[sublist.size()]);
	}

	/**
	 * Does nothing for a null value. Otherwise it resets the buffer to the keyLen-character
	 * prefix, appends the suffix and stores the value.
	 */
	private static void setProperty(final StringBuilder keyBuff, final int keyLen, final String key, final String value, final Properties properties)
	{
		if (value != null) {
			keyBuff.setLength(keyLen);
			keyBuff.append(key);
			properties.setProperty(keyBuff.toString(), value);
		}
	}

	/**
	 * Entries are identified by key. Equality needs the exact HelperApp class and an equal key;
	 * title and other fields are ignored, so list lookups and replacements match on key alone.
	 */
	public static class HelperApp implements Cloneable
	{
		public final String	key;
		public String				title;
		public String				path;
		public String				args;
		public String				cmd;
		public String				stdin;
		private boolean			multipleSelection;
		private boolean			builtin;

		public HelperApp(final String appID, final String appName)
		{
			super();
			key = appID;
			title = appName;
		}

		public HelperApp(final String appName)
		{
			// Derives the key from the title, e.g. "Web Browser" gives key "web_browser".
			this(appName.toLowerCase().replace(' ', '_'), appName);
		}

		@Override
		public boolean equals(final Object o)
		{
			// A null key equals only another null key.
			return ((o != null) && (o.getClass() == HelperApp.class) && ((key == ((HelperApp) o).key) || ((key != null) && key.equals(((HelperApp) o).key))));
		}

		@Override
		public int hashCode()
		{
			return key.hashCode();
		}

		public void setBuiltIn(final boolean b)
		{
			builtin = b;
		}

		public boolean isBuiltIn()
		{
			return builtin;
		}

		public void setMultipleSelection(final boolean b)
		{
			multipleSelection = b;
		}

		public boolean isMultipleSelection()
		{
			return multipleSelection;
		}

		@Override
		public HelperApp clone()
		{
			HelperApp other;
			try {
				// Because the class is Cloneable, super.clone makes a shallow copy; the catch
				// branch copies every field by hand.
				other = (HelperApp) super.clone();
			}
			catch (final CloneNotSupportedException err) {
				other = new HelperApp(key, title);
				other.path = path;
				other.args = args;
				other.cmd = cmd;
				other.stdin = stdin;
				other.multipleSelection = multipleSelection;
				other.builtin = builtin;
			}
			return other;
		}

		@Override
		public String toString()
		{
			// Returns the title, so anything that displays an entry through toString shows its
			// title.
			return title;
		}
	}
}
