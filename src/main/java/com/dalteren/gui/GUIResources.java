/*
 * Looks up localized strings from resource bundles and picks plural forms with a gettext-style
 * rule. The static initializer reads the "com/dalteren/resource/gettext" bundle once. Whether that
 * bundle exists fixes the locale-support and component-orientation flags, and its Plural-Forms
 * formula is turned into postfix and test-evaluated, with the English rule (n != 1) as fallback.
 * getText resolves a context to a bundle and falls back to a default. getPlural uses that lookup
 * for the singular and the postfix rule to choose a "key[form]" entry otherwise. Further helpers
 * check MessageFormat placeholders, substitute ${name} variables and align a translation's
 * placeholders with its key's; nested classes run these from the command line.
 */
package com.dalteren.gui;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.util.CGenericResourceBundle;
import com.dalteren.util.StringUtils;
import com.dalteren.util.logging.ProfileDetailLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GUIResources {
	//////////////////////////////////////////////////////////////////////

	private static final boolean LOCALE_IS_SUPPORTED;

	/**
	 * Set to true exactly when the gettext bundle is missing; read through
	 * ignoreComponentOrientation().
	 */
	private static final boolean IGNORE_COMPONENT_ORIENTATION;

	/**
	 * Plural rule in postfix form, evaluated with the variable n in getPlural; "n 1 !=" is the
	 * postfix of (n != 1).
	 */
	private static final String PLURAL_FORM_POSTFIX;

	static {
		CGenericResourceBundle pluralResources = null;
		try {
			// A missing bundle is caught rather than thrown from class initialization, leaving the
			// English defaults.
			pluralResources = CGenericResourceBundle.getBundle(
				"com/dalteren/resource/gettext");
		} catch (MissingResourceException e) {
			pluralResources = null;
		}
		LOCALE_IS_SUPPORTED = pluralResources != null;

		// Registered here so profile reports list the bundle's metadata; see L10NDetailsLogger.
		CDebug.addProfileDetailLogger(new L10NDetailsLogger());

		String pluralPostfix = "n 1 !="; // English plural
		boolean ignoreComponentOrientation;
		if (pluralResources != null) {
			ignoreComponentOrientation = false;
			final String pluralForms = pluralResources.getString(
				"Plural-Forms");
			String nplurals = null, pluralFormula = null;
			if (pluralForms != null) {
				// "nplurals=2; plural=(n > 1);"
				final String[] pluralProps = pluralForms.split(";");
				final Pattern p = Pattern.compile(
					"(n?plurals?)\\s*=\\s*(.+)");
				for (String s: pluralProps) {
					if (s != null) {
						Matcher m = p.matcher(s.trim());
						if (m.matches()) {
							final String key = m.group(1);
							if ("nplurals".equalsIgnoreCase(key)) {
								nplurals = m.group(2);
							} else if ("plural".equalsIgnoreCase(key)) {
								pluralFormula = m.group(2);
							}
						}
					}
				}
			}
			// A missing formula, or the literal "EXPRESSION", falls back to the English rule.
			if (pluralFormula == null
				|| "EXPRESSION".equalsIgnoreCase(pluralFormula)) {
				pluralFormula = "(n != 1)"; // English plural
				CDebug.addProfileDetail("No plural info found." +
					"  Using default English plural formula: " + pluralFormula);
			} else {
				// nplurals is only reported here and prints as "null" when absent.
				CDebug.addProfileDetail(nplurals + " plurals: " + pluralFormula);
			}

			// Converting and evaluating once with n = 1 here makes a malformed formula fail at
			// class load instead of inside getPlural. In that case any Throwable restores the
			// English postfix.
			try {
				// Verify that the formula contains valid syntax for
				// us to process.
				pluralPostfix = CUtils.convertToPostfix(pluralFormula);
				// Attempt to parse the formula
				CUtils.evaluatePostfix(pluralPostfix,
					Collections.singletonMap("n", 1));
			} catch (Throwable t) {
				// Fall back to the English default when the formula
				// cannot be parsed.
				pluralPostfix = "n 1 !="; // English plural
				CDebug.error("GUIResources", "Unable to parse plural formula: " +
					pluralFormula, t);
				CDebug.error("GUIResources", "Using english plural formula by default: " +
					pluralPostfix);
			}
		} else {
			// Without the bundle, pluralPostfix keeps its English value and component orientation
			// is ignored.
			ignoreComponentOrientation = true;
			CDebug.addProfileDetail("No plural info found." +
				"  Using default English plural formula.");
		}
		// Each final field is assigned once, after every branch has settled its local value.
		PLURAL_FORM_POSTFIX = pluralPostfix;

		IGNORE_COMPONENT_ORIENTATION = ignoreComponentOrientation;

		CDebug.addProfileDetail("Plural postfix: " + PLURAL_FORM_POSTFIX);
		if (IGNORE_COMPONENT_ORIENTATION) {
			CDebug.addProfileDetail("Ignoring component orientation for unsupported locale " +
				Locale.getDefault());
		}
	}

	//////////////////////////////////////////////////////////////////////

	private static class L10NDetailsLogger
		implements ProfileDetailLogger {

		//////////////////////////////////////////////////////////////////////

		public int getOrder () {
			// Ordering value reported to CDebug for this logger.
			return 40;
		}

		//////////////////////////////////////////////////////////////////////

		public void logProfileDetails (PrintWriter out) {
			// The bundle is fetched again on each report instead of being kept from the static
			// initializer.
			CGenericResourceBundle pluralResources = null;
			try {
				pluralResources = CGenericResourceBundle.getBundle(
					"com/dalteren/resource/gettext");
			} catch (MissingResourceException e) {
				pluralResources = null;
			}
			if (pluralResources != null) {
				out.println("Localization meta-data:");
				// Every key of the bundle is printed as key=value; null keys are skipped.
				final Enumeration<String> keys = pluralResources.getAllKeys();
				while (keys.hasMoreElements()) {
					final String key = keys.nextElement();
					if (key != null) {
						final String value = pluralResources.getString(key);
						out.println(key + "=" + value);
					}
				}
			} else {
				out.println("No localization meta-data found.");
			}
			out.flush();
		}

		//////////////////////////////////////////////////////////////////////

	}

	//////////////////////////////////////////////////////////////////////

	public static boolean isLocaleSupported () {
		// Fixed at class load: true when the gettext bundle was found.
		return LOCALE_IS_SUPPORTED;
	}

	//////////////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////////

	private static final String[] formatTypesNStyles = {
		"number", "date", "time", "choice", "short", "medium", "long",
		"full", "integer", "currency", "percent" };

	//////////////////////////////////////////////////////////////////////

	public static boolean messageHasFiller (String message,
		int fillerIndex,  String formatType, String formatStyle) {
			// Decides whether message holds a placeholder for fillerIndex. When formatType or
			// formatStyle name a known type or style, it also checks that those words appear
			// inside the placeholder. A negative index, or a null or empty message, gives false.
			boolean hasFiller;
			if (fillerIndex >= 0 && message != null && !message.isEmpty()) {
				String strFiler = "{" + fillerIndex + "}";
				// A bare "{n}" settles it without looking at type or style.
				if (message.indexOf(strFiler) >= 0) {
					hasFiller = true;
				} else {
					String filerStr;
					int startIndex;
					// Otherwise look for "{n" not followed by another digit, so index 1 skips
					// "{12}": in "{12} {1,number}" the scan stops just past the second "{1", at
					// the comma.
					strFiler = "{" + fillerIndex;
					startIndex = message.indexOf(strFiler);
					if (startIndex >= 0) {
						startIndex += strFiler.length();
						while (startIndex >= 0  && startIndex < message.length() &&
							Character.isDigit(message.charAt(startIndex))) {
								startIndex = message.indexOf(strFiler, startIndex);
								if (startIndex >= 0) startIndex += strFiler.length();
							}
					}
					// startIndex is -1 when no match was found, or equals the message length when
					// "{n" ends the message; both give false.
					if (startIndex >= 0 && startIndex < message.length()) {
						// Skip spaces and commas after the index, so "{1 }" and "{1, }" reach the
						// brace.
						for (; startIndex < message.length() &&
							" ,".indexOf(message.charAt(startIndex)) >= 0; startIndex++);
						if (startIndex < message.length() && message.charAt(startIndex) == '}') {
							hasFiller = true;
						} else {
							// The text from here to the first '}' holds type and style together,
							// so "{1,number,integer}" gives "number,integer".
							int endIndex = message.indexOf("}", startIndex + 1);
							// An unclosed placeholder counts as absent.
							if (endIndex < 0) {
								hasFiller = false; // illegal format type/style
							} else {
								hasFiller = true;
								filerStr = "";
								// A formatType not in formatTypesNStyles is not checked, so the
								// result stays true.
								if (formatType != null && !formatType.isEmpty() &&
									StringUtils.findStringInArray(formatTypesNStyles, formatType, false) >= 0) {
										filerStr = message.substring(startIndex, endIndex);
										hasFiller =
											StringUtils.indexOfSubstr(filerStr, 0, formatType, false) >= 0;
									}
								if (hasFiller) {
									if (formatStyle != null &&
										!formatStyle.isEmpty() &&
										StringUtils.findStringInArray(formatTypesNStyles, formatStyle, false)
										>= 0) {
											// The substring is cut only when the type check did
											// not already cut it. "{1,number,integer}" with type
											// "number" and style "integer" gives true.
											if (filerStr.isEmpty()) filerStr = message.substring(startIndex, endIndex);
											hasFiller =
												StringUtils.indexOfSubstr(filerStr, 0, formatStyle, false) >= 0;
										}
								}
							} // End of searching for the format style
						}
					} else { // End of searching for the format type
						hasFiller = false; // No filler found
					} // End of searching for the number partof the filer placeholder
				} // End of searching for a filler placeholder without format type or style.
			} else { // End of checking for index and message parameters
				hasFiller = false;
			}
			return hasFiller;
	}

	//////////////////////////////////////////////////////////////////////

	public static String getText (String context, String key) {
		// The key doubles as the default, so a missing translation returns the key itself.
		return getText(context, key, key);
	}

	//////////////////////////////////////////////////////////////////////

	public static String getText (String context, String key,
		ClassLoader classLoader) {
			// Same key-as-default rule, with an explicit class loader for the bundle lookup.
			return getText(context, key, key, classLoader);
		}

	//////////////////////////////////////////////////////////////////////

	public static String getText (String context, String key,
		String defaultValue) {
			// A null class loader is passed on to the bundle lookup.
			return getText(context, key, defaultValue, null);
		}

	//////////////////////////////////////////////////////////////////////

	private static CGenericResourceBundle getResourceBundle
	(String context, ClassLoader classLoader) {
		final String DEFAULT_RESOURCE_PATH = "com.dalteren.resource.";
		// A context with no '.' or '/' separator, or one ending in a separator, gets the default
		// package. So "foo" becomes "com.dalteren.resource.foo", while "a.b" stays as given.
		// context must not be null.
		if (!context.matches("([^/.]*[/.])+[^/.]+")) {
			context = DEFAULT_RESOURCE_PATH + context;
		}
		// Callers treat a null bundle as not found.
		return CGenericResourceBundle.getBundle(context, classLoader);
	}

	//////////////////////////////////////////////////////////////////////

	public static String getText (String context, String key,
		String defaultValue, ClassLoader classLoader) {

			String value;
			// A null key skips the lookup and yields defaultValue.
			if (key != null) {
				final CGenericResourceBundle resources =
					getResourceBundle(context, classLoader);
				if (resources != null) {
					// The third argument passes whether the gettext bundle was found at class
					// load.
					value = resources.getString(key, null, isLocaleSupported());
				} else {
					CDebug.warn("GUIResources", "Resource " +
						context + " not found.");
					value = null;
				}
			} else {
				value = null;
			}
			// A null key, a missing bundle or a missing entry all end with defaultValue.
			if (value == null) {
				value = defaultValue;
			}

			// Only a trailing "..." is replaced, and the default value is treated the same way:
			// "Open..." becomes "Open…" while "a...b" is unchanged.
			if (CUtils.isMac) {
				if (value != null) {
					// Use the unicode ellipsis character (U+2026), only on Mac
					value = value.replaceAll("\\.\\.\\.$", "\u2026");
				}
			}

			return value;
		}


	//////////////////////////////////////////////////////////////////////

	public static String getPlural (String context, int n, String key,
		String plural) {
			// Delegates with doFormat false and no class loader.
			return getPlural(context, n, key, plural, false);
		}

	//////////////////////////////////////////////////////////////////////

	public static String getPlural (String context, int n, String key,
		String plural, ClassLoader classLoader) {
			// Delegates with doFormat false and the given class loader.
			return getPlural(context, n, key, plural, false, classLoader);
		}

	//////////////////////////////////////////////////////////////////////

	public static String getPlural (String context, int n, String key,
		String plural, boolean doFormat) {
			// Delegates with a null class loader.
			return getPlural(context, n, key, plural, doFormat, null);
		}

	//////////////////////////////////////////////////////////////////////

	public static String getPlural (String context, int n, String key,
		String plural, boolean doFormat, ClassLoader classLoader) {
			String txt;

			// An n of 1 or less, including 0 and negatives, takes the singular path: the key
			// itself, then "key[0]", then getText with the key as default. Only an empty result
			// from all three falls through to the plural path.
			if (n <= 1) {
				final CGenericResourceBundle resources =
					getResourceBundle(context, classLoader);
				String retStr = null;
				if (resources != null) {
					retStr = resources.getString_NoLogging(key);
					if (retStr == null || "".equals(retStr)) {
						retStr = resources.getString_NoLogging(key + "[0]");
					}
				}
				if (retStr == null || "".equals(retStr))
					retStr = getText(context, key, key, classLoader);
				if (retStr != null && !"".equals(retStr)) {
					// Finds the first "{digit...}" placeholder whose text contains "number" and
					// replaces every occurrence of it with n, e.g. "{0,number} item" with n = 1
					// gives "1 item". Placeholders without "number", such as "{0}", are left as
					// they are.
					int j = retStr.indexOf('{');
					if (j >= 0 && j < retStr.length() - 1 &&
						Character.isDigit(retStr.charAt(j + 1))) {
							int k = retStr.indexOf('}', j + 1);
							String subStr;
							if (k >= 0) {
								subStr = retStr.substring(j, k + 1);
								// Each turn moves j to the next '{' followed by a digit; when none
								// is left, j is set to -1 and the scan ends.
								while (j >= 0  && k > j && !"".equals(subStr) &&
									subStr.indexOf("number") < 0) {
										j = retStr.indexOf('{', j + 1);
										if (j >= 0 && j < retStr.length() - 1 &&
											Character.isDigit(retStr.charAt(j + 1))) {
												k = retStr.indexOf('}', j + 1);
												if (k > j) subStr = retStr.substring(j, k + 1);
											} else
												j = -1;
									}
							} else {
								subStr = "";
								j = -1;
							}
							if (j >= 0 && !"".equals(subStr)) {
								if (subStr.indexOf("number") >= 0) {
									retStr = StringUtils.replaceSubStrAll(
										retStr, subStr, "" + n);
								}
							}
						}

					// The singular text is returned without MessageFormat, whatever doFormat says.
					return retStr;
				}
			} // for handling singular
			// for handling plural form

			// First, determine the plural form (e.g. 0, 1, 2).
			int form = -1;
			// The rule's result becomes the index suffix: a form of 2 for key "file" looks up
			// "file[2]".
			form = CUtils.evaluatePostfix(
				PLURAL_FORM_POSTFIX, Collections.singletonMap("n", n));

			String defaultString;
			// n is 1 here only when the singular lookup gave an empty string; then the key is the
			// fallback text, otherwise the plural argument.
			if (n == 1) {
				defaultString = key;
			} else {
				defaultString = plural;
			}

			// Add plural form suffix
			StringBuilder keyString;
			// Four extra chars for '[', ']' and the form digits.
			keyString = new StringBuilder(key.length() + 4);
			keyString.append(key).append('[').append(form).append(']');
			key = new String(keyString);


			txt = getText(context, key, defaultString, classLoader);
			if (doFormat) {
				// n fills argument {0}: "{0} files" with n = 3 gives "3 files".
				return MessageFormat.format(txt, Integer.valueOf(n));
			} else {
				return txt;
			}
		}

	//////////////////////////////////////////////////////////////////////

	private static final Pattern VARIABLE_REGEX =
		Pattern.compile("\\$\\{([^}]+?)}");
	/**
	 * Replaces each ${name} with its value from variables, or from system properties when
	 * variables is null. An unknown name becomes "<name>", e.g. "${foo}" becomes "<foo>" when foo
	 * is not set. Text without a ${...} is returned as given, null included.
	 */
	public static String substituteVariables (String text, Properties variables) {
		if (text != null) {
			Matcher m = VARIABLE_REGEX.matcher(text);
			if (m.find()) {
				final StringBuffer newText =
					new StringBuffer(text.length());
				do {
					String value;
					final String key = m.group(1);
					if (variables != null) {
						value = variables.getProperty(key);
					} else {
						try {
							// A failure reading system properties, such as a SecurityException,
							// counts as unset.
							value = System.getProperty(key);
						} catch (Throwable t) {
							value = null;
						}
					}
					if (value == null) {
						value = "<" + key + ">";
					}
					// Insert the value literally ('$' and '\' are not group references)
					m.appendReplacement(newText, Matcher.quoteReplacement(value));
				} while (m.find());
				// Copies whatever follows the last match.
				m.appendTail(newText);
				text = newText.toString();
			}
		}
		return text;
	}

	//////////////////////////////////////////////////////////////////////

	public static boolean ignoreComponentOrientation () {
		// Fixed at class load: true only when the gettext bundle is missing.
		return IGNORE_COMPONENT_ORIENTATION;
	}

	//////////////////////////////////////////////////////////////////////

	protected static Pattern MSGFMT_REGEX =
		Pattern.compile("\\{\\s*(\\d+[^}]*)}");

	//////////////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////////

	protected static String fixL10NVars (String key, String value) {
		// Makes a translation's MessageFormat placeholders agree with the key's. Pass one stores
		// each key placeholder's inner text, e.g. "1,number,integer", at its index in
		// canonVarArray. Pass two rewrites each translation placeholder into the key's form when
		// its format pieces agree, and warns otherwise. A key without placeholders returns the
		// value untouched.
		Matcher m = MSGFMT_REGEX.matcher(key);
		if (m.find()) {
			// Create a list of variables that exist in the key.
			String[] canonVarArray = new String[2];
			// i counts key placeholders, invalid ones included.
			int i = 0;
			do {
				final String var = m.group(1);
				i++;
				final String[] varPieces = var.split(",");
				int index;
				try {
					index = Integer.parseInt(varPieces[0].trim());
				} catch (Throwable t) {
					index = -1;
				}
				if (index >= 0) {
					// The array grows to fit the largest index; a repeated index keeps the last
					// text seen.
					if (index >= canonVarArray.length) {
						// Extend the array
						String[] tmp = new String[index + 1];
						System.arraycopy(canonVarArray, 0, tmp, 0, canonVarArray.length);
						canonVarArray = tmp;
					}
					canonVarArray[index] = var;
				} else {
					// Invalid syntax.
					CDebug.warn("GUIResources", "Invalid text variable syntax: " +
						m.group() + "\nin key: " + key);
				}
			} while (m.find());

			// The array is cut to the number of placeholders found, so key "{0}" leaves ["0"].
			if (i < canonVarArray.length) {
				String[] tmp = new String[i];
				System.arraycopy(canonVarArray, 0, tmp, 0, i);
				canonVarArray = tmp;
			}

			// Search for variables from the translation that
			// are consistent with one and only one variable
			// from the key.
			final StringBuffer newValue =
				new StringBuffer(value.length() + canonVarArray.length * 16);
			final StringBuilder replacementVarBuilder =
				new StringBuilder(64);
			replacementVarBuilder.append('{');
			// The same matcher now walks the translation.
			m.reset(value);
			while (m.find()) {
				final String varTxt = m.group();
				String replacementVar = varTxt;
				final String var = m.group(1);
				final String[] varPieces = var.split(",");
				int index;
				try {
					index = Integer.parseInt(varPieces[0].trim());
				} catch (Throwable t) {
					index = -1;
				}
				// When the key has one slot, any out-of-range index maps to 0, so key "{0}" with
				// translation "{1}" becomes "{0}".
				if (index >= canonVarArray.length && canonVarArray.length == 1) {
					CDebug.warn("GUIResources", "Fixing invalid text variable: " +
						varTxt + "\nfor key: " + key + "\nin translation: " + value);
					index = 0; // the only var
					varPieces[0] = String.valueOf(index);
				}
				if (index >= canonVarArray.length) {
					CDebug.warn("GUIResources", "Invalid text variable: " +
						varTxt + "\nin translation: " + value);
				} else if (index >= 0) {
					final String canonVar = canonVarArray[index];
					if (canonVar == null) {
						// Warn that variable is unkown to the key
						CDebug.warn("GUIResources", "Unexpected text variable: " +
							varTxt + "\nfor key: " + key + "\nin translation: " + value);
					} else {
						// Verify the format piece of the canonical key is the same as
						// this value.
						final String[] canonVarPieces = canonVar.split(",");
						// A translated placeholder with more comma pieces than the key's cannot
						// match.
						if (varPieces.length > canonVarPieces.length) {
							CDebug.warn("GUIResources", "Translated text variable does not match: " +
								varTxt + " != " + canonVar + "\nfor key: " + key + "\nin translation: " + value);
						} else {
							boolean varMatches = true;
							// Pieces after the index are compared trimmed and case-insensitively.
							// Fewer pieces may still match, so "{0,number}" against
							// "0,number,integer" becomes "{0,number,integer}".
							for (i = 1; i < varPieces.length && varMatches; i++) {
								varMatches = canonVarPieces[i].trim().equalsIgnoreCase(
									varPieces[i].trim()
								);
							}
							if (varMatches) {
								// Modify the variable text to fix the syntax.
								replacementVarBuilder.setLength(1);
								replacementVarBuilder.append(canonVar).append('}');
								replacementVar = replacementVarBuilder.toString();
							} else {
								// Warn the variable format does not match.
								CDebug.warn("GUIResources", "Translated text variable does not match: " +
									varTxt + " != " + canonVar + "\nfor key: " + key + "\nin translation: " +
									value);
							}
						}
					}
				} else {
					// Invalid syntax
					CDebug.warn("GUIResources", "Invalid text variable syntax: " +
						varTxt + "\nin translation: " + value);
				}
				// Unmatched or invalid placeholders keep their original text.
				m = m.appendReplacement(newValue, replacementVar);
			} // while
			m.appendTail(newValue);
			value = newValue.toString();
		} // if

		return value;
	}

	//////////////////////////////////////////////////////////////////////

	public static class TestMessageFormat {
		//////////////////////////////////////////////////////////////////////

		public static void main (String[] args) {

			CDebug.warn("GUIResources",
				"Initializing logging system.  This text will not be output.");
			// Initialize logging when testing from the command line.
			final Logger logger = Logger.getLogger("");
			// The root logger gets a console handler at level ALL so that warnings logged through
			// java.util.logging show during the checks.
			logger.addHandler(new ConsoleHandler());
			logger.setLevel(Level.ALL);
			logger.warning("Testing debug output.");

			// No variables in key
			check("No variables in key.", "Value contains no variables.");

			// Testing canonical variable styles
			check("{0} {1}", "{ 0 } {1}", "{0} {1}");
			check("{0} {1,number,integer}", "{0} { 1, number, integer }",
				"{0} {1,number,integer}");

			// Test with bad variables
			check("{0} {1}", "This text contains {1} and {0}.");
			check("{1} {0}", "{0} {1}");
			check("{0} {1}", "{1}");
			check("{0} {1} {0} {2} {0} {3} {0} {4} {5} {6} {7} {8} {9}", "{1}");
			check("{0} {1}", "{0}");
			check("{0}", "{1}", "{0}");
			check("{0} {1,number,integer}", "{0,number,integer} {1}",
				"{0,number,integer} {1,number,integer}");
			check("{0} {1}", "{1} {0} {2}");
			check("{0} {1}", "{1} {0} {0}");
			check("No variables", "{0} variables", "{0} variables");
			check("{0,number,integer}", "{0,number}", "{0,number,integer}");
			check("{0,number,integer}", "{0}", "{0,number,integer}");
			check("{0}", "{0,number,integer}", "{0}");
			check("{0,number,integer}", "{0,date}", "{0,number,integer}");

			check("${var}", "${var}");
		}

		/////////////////////////////////////////////////////////////////////

		private static void check (String key, String value) {
			check(key, value, value);
		}

		//////////////////////////////////////////////////////////////////////

		private static void check (String key, String value,
			String expectedValue) {
			System.out.println(key + " = " + value);
			String fixedValue = fixL10NVars(key, value);
			System.out.println("\t" + fixedValue);
			// A mismatch prints a FAIL marker and the run goes on.
			if (!expectedValue.equals(fixedValue)) {
				System.out.println("  ****  FAIL  ****");
			}
		}

		/////////////////////////////////////////////////////////////////////

	}

	public static class TestGettextProperties {
		//////////////////////////////////////////////////////////////////////

		public static void main (String[] args)
			throws IOException {
				// Parses the Plural-Forms entry of a .properties file the way the static
				// initializer does, then prints the postfix rule and its result for n from 0 to 29
				// and from 100 to 119.
				if (args != null && args.length > 0) {
					String propertiesFile = args[0];
					Properties properties = new Properties();
					properties.load(new FileInputStream(propertiesFile));
					final String pluralForms = properties.getProperty(
						"Plural-Forms");
					System.out.println("Plural-Forms=" + pluralForms);
					String nplurals = null, pluralFormula = null;
					if (pluralForms != null) {
						// "nplurals=2; plural=(n > 1);"
						final String[] pluralProps = pluralForms.split(";");
						final Pattern p = Pattern.compile(
							"(n?plurals?)\\s*=\\s*(.+)");
						for (String s: pluralProps) {
							if (s != null) {
								final Matcher m = p.matcher(s.trim());
								if (m.matches()) {
									final String key = m.group(1);
									if ("nplurals".equalsIgnoreCase(key)) {
										nplurals = m.group(2);
									} else if ("plural".equalsIgnoreCase(key)) {
										pluralFormula = m.group(2);
									}
								}
							}
						}
					}
					if (nplurals == null) {
						System.out.println("No 'nplurals' property found.");
						// Exits with status 1 when either entry is missing.
						System.exit(1);
					}
					System.out.println("nplurals=" + nplurals);
					if (pluralFormula == null) {
						System.out.println("No 'plural' property found.");
						System.exit(1);
					}
					System.out.println("plural=" + pluralFormula);
					String postfix = CUtils.convertToPostfix(pluralFormula);
					System.out.println("postfix plural = " + postfix);
					Map<String, Integer> vars = new HashMap<String, Integer>(2);
					int n;
					for (int i = 0; i < 30; i++) {
						vars.put("n", i);
						n = CUtils.evaluatePostfix(postfix, vars);
						System.out.println(i + " : " + n);
					}
					for (int i = 100; i < 120; i++) {
						vars.put("n", i);
						n = CUtils.evaluatePostfix(postfix, vars);
						System.out.println(i + " : " + n);
					}
				} else {
					System.out.println("Please specify a .properties file that contains .PO information.");
				}
			}

		/////////////////////////////////////////////////////////////////////

	}

	public static class TestGetText {
		//////////////////////////////////////////////////////////////////////

		public static void main (String[] args) {
			// Takes a context and a key, prints the system profile, then prints the looked-up
			// text.
			if (args != null && args.length > 1) {
				final String context = args[0];
				final String key = args[1];

				// Ensure these classes are loaded so we can
				// profile the system.
				try {
					// Class.forName initializes these classes, so the GUIResources static block
					// registers its profile logger before the profile prints.
					Class.forName("com.dalteren.util.CGenericResourceBundle");
					Class.forName("com.dalteren.gui.GUIResources");
				} catch (Throwable t) {
					t.printStackTrace();
				}

				CDebug.printSystemProfile(new PrintWriter(System.out, true));


				System.out.println("*******\n");

				String value = getText(context, key);
				System.out.println(key + " = " + value);
			} else {
				System.out.println("Please specify a context and resource key.");
			}
		}

		/////////////////////////////////////////////////////////////////////

	}

	//////////////////////////////////////////////////////////////////////

}
