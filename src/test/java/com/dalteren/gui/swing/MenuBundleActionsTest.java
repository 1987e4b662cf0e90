package com.dalteren.gui.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalteren.gui.GenericCheckboxMenuItem;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.action.ToggleSoundAction;
import com.dalteren.util.CGenericResourceBundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ActionMap;

import org.junit.jupiter.api.Test;

/**
 * The menu bundles MenuBuilder reads: each item names an action key that some class puts into an
 * ActionMap (read from src/main/java), and each listed item or submenu is defined.
 */
class MenuBundleActionsTest {
	/**
	 * These are bundle base names under com/dalteren/resource, and both tests loop over all of
	 * them. A bundle that fails to load fails the first test at assertNotNull.
	 */
	private static final String[] BUNDLES = { "menu", "menu_default", "listmenu", "vertexmenu",
			"edgemenu", "mapmenu", "chartmenu", "devicelistmenu", "datatypeviewmenu" };
	/** Action names as the code writes them: super/this/new ...Action(...) arguments, put, NAME, constants. */
	private static final Pattern CALL = Pattern.compile("(?:\\bsuper|\\bthis|new \\w*Action\\w*|getInstance)\\s*\\(([^;{]*)");
	/**
	 * In each pattern, group 1 is the name: a literal key passed to put, a literal given to
	 * putValue as NAME, or a literal assigned to an upper-case constant or to a variable named
	 * cmd, command or key.
	 */
	private static final Pattern[] NAMES = { Pattern.compile("\\.put\\(\\s*\"([^\"]+)\"\\s*,"),
			Pattern.compile("putValue\\(\\s*(?:Action\\.)?NAME\\s*,\\s*\"([^\"]+)\""),
			Pattern.compile("\\b(?:[A-Z][A-Z_]*|cmd|command|key)\\s*=\\s*\"([^\"]+)\"\\s*;") };
	/**
	 * This pattern is applied only to the argument text CALL captured, so every quoted string in
	 * such a call counts. For example, super("refresh", icon) adds refresh.
	 */
	private static final Pattern LITERAL = Pattern.compile("\"([^\"]+)\"");

	private static Set<String> registeredActionNames() throws IOException {
		Set<String> names = new HashSet<>();
		List<Path> sources;
		// The walk is relative to the working directory, so the test must run from the project
		// root. try-with-resources closes the directory stream.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			sources = files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList());
		}
		for (Path p : sources) {
			String src = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
			// CALL's group runs up to the first ; or {, so literals in an argument list spread
			// over several lines are still collected, but those in a block that follows are not.
			for (Matcher call = CALL.matcher(src); call.find();)
				for (Matcher lit = LITERAL.matcher(call.group(1)); lit.find();)
					names.add(lit.group(1));
			// The NAMES patterns run over the whole file, not just call arguments.
			for (Pattern pattern : NAMES)
				for (Matcher m = pattern.matcher(src); m.find();)
					names.add(m.group(1));
		}
		return names;
	}

	@Test
	void everyMenuItemNamesARegisteredAction() throws IOException {
		Set<String> registered = registeredActionNames();
		List<String> unregistered = new ArrayList<>();
		for (String name : BUNDLES) {
			CGenericResourceBundle bundle = CGenericResourceBundle.getBundle("com/dalteren/resource/" + name);
			assertNotNull(bundle, name);
			// Only keys of the form menuitem/<item>.action are checked. Each miss is recorded as
			// bundle, key and value, so a single assertion reports all of them.
			for (String key : Collections.list(bundle.getKeys()))
				if (key.startsWith("menuitem/") && key.endsWith(".action") && !registered.contains(bundle.getString(key)))
					unregistered.add(name + ": " + key + "=" + bundle.getString(key));
		}
		assertTrue(unregistered.isEmpty(), "no class registers " + unregistered);
	}

	@Test
	void everyListedItemAndSubmenuIsDefined() {
		CGenericResourceBundle shared = CGenericResourceBundle.getBundle("com/dalteren/resource/menu");
		CGenericResourceBundle defaults = CGenericResourceBundle.getBundle("com/dalteren/resource/menu_default");
		List<String> undefined = new ArrayList<>();
		for (String name : BUNDLES) {
			CGenericResourceBundle bundle = CGenericResourceBundle.getBundle("com/dalteren/resource/" + name);
			for (String key : Collections.list(bundle.getKeys())) {
				if (!key.endsWith(".items"))
					continue;
				// Items are separated by whitespace; trim stops a leading space from giving an
				// empty first item.
				for (String item : bundle.getString(key).trim().split("\\s+")) {
					// The key needed depends on the item's place. Under a menubar/ key every item
					// is a menu, so it needs menu/<item>.items. An item that starts with menu/
					// needs <item>.items, one that starts with $ needs an action, and any other
					// needs a title. For example, file under menubar/x.items needs
					// menu/file.items.
					String needed = key.startsWith("menubar/") ? "menu/" + item + ".items"
							: item.startsWith("menu/") ? item + ".items"
							: item.startsWith("$") ? "menuitem/" + item + ".action" : "menuitem/" + item + ".title";
					// "-" is a separator and needs nothing. Any other item counts as defined when
					// any of the three bundles gives a non-null value for the needed key.
					if (!item.equals("-") && bundle.getString_NoLogging(needed) == null
							&& shared.getString_NoLogging(needed) == null && defaults.getString_NoLogging(needed) == null)
						undefined.add(name + ": " + key + " -> " + needed);
				}
			}
		}
		assertTrue(undefined.isEmpty(), "undefined " + undefined);
	}

	@Test
	void theSoundItemSaysWhatItsCheckMarkShows() {
		ActionMap actions = new ActionMap();
		actions.put("toggle-global-sound", ToggleSoundAction.SOUND_ACTION);
		// The ActionMap holds only the sound action, under the key the menu bundle's
		// toggle_global_sound item is expected to name.
		GenericCheckboxMenuItem item = (GenericCheckboxMenuItem) new MenuBuilder(actions, "serverlist",
				"com/dalteren/resource/menu", "com/dalteren/resource/menu_default")
				.createMenuItem("toggle_global_sound", MenuBuilder.getDefaultMenuFactory());
		// the action's state, drawn as the check mark, is sound off
		assertEquals(!MediaManager.getSound(), item.isSelected());
		// The label has to describe the checked state, which stands for sound off, so it must
		// start with Mute.
		assertTrue(item.getLabel().startsWith("Mute"), item.getLabel());
	}
}
