package com.dalteren.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version class with quick comparison routine.
 *
 */
public class Version implements Comparable<Version> {

	/**
	 * Letters joined into the regex character class in parseVersion.
	 */
	private static final String QUALIFIER_TYPES[] = { "d", "a", "b", "f", "r" };
	/**
	 * Position sets qualifier rank: d, a, b, f, then x for an empty qualifier, then r. The same
	 * letters also mark a string as qualified in containsNonDigits.
	 */
	private static final String QUALIFIER_TYPES_STR = "dabfxr";
	private static final char QUALIFIER_TYPE_EMPTY = 'x';
	/**
	 * version number
	 */
	public final int major, minor, update, patchOrBuild;
	public final String qualifier;
	public final long timestamp;
	private final String string;
	/**
	 * arbitrary...
	 */
	private Object tag;

	/**
	 * Returns true only when some character, lowercased, is one of the letters in
	 * QUALIFIER_TYPES_STR, so "1.2.3" gives false and "6.6.0d1" gives true.
	 */
	private static boolean containsNonDigits(String vstring) {
		if (vstring != null && vstring.length() > 0) {
			for (int k = 0; k < vstring.length(); ++k) {
				char cch = Character.toLowerCase(vstring.charAt(k));
				if (QUALIFIER_TYPES_STR.indexOf(cch) >= 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Upper bound applied by strToInt32, just under Integer.MAX_VALUE, so a parsed 2100000000
	 * becomes 2099999999.
	 */
	private static int VERSION_MAX = 2099999999;
	/**
	 * str to int version parsing. has special handling if most significant digit results in value rollover.
	 */
	private static int strToInt32(String val, int defaultVal) {
		int iRet = defaultVal;
		if (val != null && !val.isEmpty()) {
			// A single digit skips all scanning, and any other single character falls through to
			// the scan, which yields defaultVal.
			if (val.length() == 1) {//Am I 0-9?
				int t = "0123456789".indexOf(val.charAt(0));
				if (t >= 0) {
					return t;
				}
			}
			boolean isNegative = false;
			int j, k = 0;
			// Skips leading zeros and non-digits and remembers the first '-' among them as a sign;
			// for "-012x" this leaves k at 2, the tail trim cuts "12", and the result is -12.
			while (k < val.length() && (val.charAt(k) == '0' || !Character.isDigit(val.charAt(k)))) {
				if (!isNegative && val.charAt(k) == '-') {
					isNegative = true;
				}
				++k;
			}
			// Strings made only of zeros and non-digits, such as "000" or "abc", give defaultVal.
			if (k >= val.length()) {
				return defaultVal;
			}
			j = val.length();
			while (j > k && !Character.isDigit(val.charAt(j - 1))) {//ensure beginning and end are digits
				--j;
			}
			if (k > 0 || j < val.length()) {//leading zero count?
				val = val.substring(k, j);
			}
			// With ten or more digits a failed int parse is retried as a long to detect overflow
			// and cap it. Shorter strings that fail, such as "1a2", keep defaultVal.
			final boolean valueTooLong = (val.length() >= 10);
			try {
				//try basic parse first
				iRet = Integer.parseInt(val);
				if (iRet > VERSION_MAX) {//overflow handling, enforce version max
					iRet = VERSION_MAX;
				}
				if (isNegative && iRet != 0) {
					iRet = -iRet;
				}
			} catch (NumberFormatException x) {
				if (valueTooLong) {
					try {//basic parse with long precision to find if overflowed
						long lRet = Long.parseLong(val);
						if (lRet > VERSION_MAX) {
							iRet = VERSION_MAX;
						}
						if (isNegative && iRet != 0) {
							iRet = -iRet;
						}
					} catch (NumberFormatException x2) {
						//nothing
					}
				}
			}
		}
		return iRet;
	}

	/**
	 * str to long
	 */
	public static long strToLong(String val, long defaultVal) {
		long iRet = defaultVal;
		if (val != null && !val.isEmpty()) {
			try {
				iRet = Long.parseLong(val);
			} catch (NumberFormatException N) {
				//nothing
			}
		}
		return iRet;
	}

	/**
	 * @param timestamp May be set to -1, indicating, unspecified timestamp.
	 */
	public Version(String version, String timestamp) {
		// Build number taken from a '+' suffix: "1.2.3+45" parses "1.2.3" and sets verbuild to 45,
		// which is used only when the version itself yields no build.
		final int verbuild;
		String parsedVerStr = version;
		// A '+' at index 0 is not treated as a separator, so "+5" is parsed whole.
		if (version.indexOf('+') > 0) {
			int k = version.indexOf('+');
			parsedVerStr = version.substring(0, k);
			String buildStr = version.substring(k + 1);
			verbuild = strToInt32(buildStr, 0);
		} else {
			verbuild = 0;
		}
		string = version;
		int maj = 0, min = 0, upd = 0, bld = -1;
		String qual = null;
		// The letter test runs on the full input, '+' suffix included, and sends qualified strings
		// to the dot splitter, which fills buildbuf with the qualifier text.
		if (containsNonDigits(version)) {//contains qualifier letters
			int[] parts = getVerPartsAsInts(parsedVerStr, buildbuf);
			if (parts != null && parts.length > 0) {
				maj = parts[0];//set all numbers
				if (parts.length > 1) {
					min = parts[1];
				}
				if (parts.length > 2) {
					upd = parts[2];
				}
				// A zero fourth part leaves bld at -1 so the '+' build applies; "6.6.0d1" gives
				// parts 6, 6, 0, 0 and qualifier "d1".
				if (parts.length > 3 && parts[3] != 0) {
					bld = parts[3];
				}
				qual = buildbuf.toString();
			}
		} else {//plain version
			// Groups 1 to 5 are major, minor, optional update, optional qualifier letter and
			// optional build, and unmatched groups are null, hence the checks.
			String[] versionParts = parseVersion(parsedVerStr);
			if (versionParts != null && versionParts.length > 1) {
				if (versionParts[1] != null && !versionParts[1].isEmpty()) {
					maj = strToInt32(versionParts[1], 0);
				}
				if (versionParts.length > 2) {
					if (versionParts[2] != null && !versionParts[2].isEmpty()) {
						min = strToInt32(versionParts[2], 0);
					}
					if (versionParts.length > 3) {
						if (versionParts[3] != null && !versionParts[3].isEmpty()) {
							upd = strToInt32(versionParts[3], 0);
						}
						if (versionParts.length > 4) {
							if (versionParts[4] != null) {
								qual = versionParts[4];
							}
							if (versionParts.length > 5) {
								if (versionParts[5] != null && !versionParts[5].isEmpty()) {
									bld = strToInt32(versionParts[5], 0);
								}
							}
						}
					}
				}
			} else {
				int[] parts = getVerPartsAsInts(parsedVerStr, buildbuf);
				if (parts != null && parts.length > 0) {
					maj = parts[0];//set all numbers
					if (parts.length > 1) {
						min = parts[1];
					}
					if (parts.length > 2) {
						upd = parts[2];
					}
					if (parts.length > 3) {
						bld = parts[3];
					}
					qual = buildbuf.toString();
				}
			}
		}
		major = maj;
		minor = min;
		update = upd;
		// A negative bld means no build was parsed, so the '+' suffix value is used.
		patchOrBuild = (bld >= 0 ? bld : verbuild);
		qualifier = (qual != null ? qual : "");
		this.timestamp = strToLong(timestamp, -1L);
	}

	/**
	 * Constructor for no timestamp spec.
	 */
	public Version(String version) {
		this(version, "-1");
	}

	/**
	 * Cache for getVersionObject, keyed by the exact input string.
	 */
	private static Map<String, Version> versionInstMap = new HashMap<String, Version>();

	/**
	 * Version manager getter.
	 */
	public static Version getVersionObject(String version) {
		if (version == null || version.isEmpty()) {
			return null;
		}
		// Repeated strings return the same instance, so a tag set on it is seen by every later
		// caller with that string.
		if (versionInstMap.containsKey(version)) {
			return versionInstMap.get(version);
		}
		Version verObj = new Version(version);
		versionInstMap.put(version, verObj);
		return verObj;
	}

	/**
	 * set arbitrary data
	 */
	public void setTag(Object t) {
		tag = t;
	}

	/**
	 * get arbitrary data
	 */
	public Object getTag() {
		return tag;
	}
	
	/**
	 * compare...
	 */
	@Override
	public int compareTo(Version version) {
		return compareTo(version, true);
	}

	/**
	 * compare...
	 */
	public int compareTo(Version version, boolean compareBuild) {
		// Identical strings compare equal at once, and a null argument ranks this version 100
		// higher.
		if (version != null && (version == this || string.compareTo(version.string) == 0)) {
			return 0;
		}
		int comp;
		if (version != null) {
			if ((comp = (major - version.major)) == 0) {
				if ((comp = (minor - version.minor)) == 0) {
					// With compareBuild false, versions equal in major, minor and update compare
					// equal whatever their qualifier or build.
					if ((comp = (update - version.update)) == 0 && compareBuild) {//NOTE: if build comparison specified, qualifier and build will be compared...
						//compare version qualifier(s)
						if ((comp = compareQualifiers(qualifier, version.qualifier)) == 0
								&& (comp = strToInt32(qualifier, 0) - strToInt32(version.qualifier, 0)) == 0) {
							// For "6.6.0d1" against "6.6d1" every step gives 0: both qualifiers
							// are "d1", whose number strToInt32 reads as 1, and both builds are 0.
							comp = (patchOrBuild - version.patchOrBuild);//last resort check on build
							if (comp == 0) {
								// The final text check keeps qualifiers such as "d1" and "d01"
								// apart, since both read as the number 1.
								comp = qualifier.compareTo(version.qualifier);
							}
						}
					}
				}
			}
		} else {
			return 100;
		}
		return comp;
	}

	/**
	 * Compare shortcut for string version objects.
	 */
	public int compareTo(String version) {
		return compareTo(version, true);
	}

	/**
	 * Compare shortcut for string version objects.
	 */
	public int compareTo(String version, boolean compareBuild) {
		// A case-insensitive match with the original text returns 0 before any parsing or cache
		// lookup.
		if (version != null && !version.isEmpty() && toString().equalsIgnoreCase(version)) {
			return 0;
		}
		Version otherVersion;
		if (version == null) {
			otherVersion = null;
		} else {
			// Parses through the shared cache. An empty string yields null, which
			// compareTo(Version, boolean) ranks as 100.
			otherVersion = Version.getVersionObject(version);
		}
		return compareTo(otherVersion, compareBuild);
	}

	/**
	 * hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// Hashes exactly the fields that must all match for compareTo to return 0, so equal
		// versions get equal hashes.
		int result = 1;
		result = prime * result + major;
		result = prime * result + minor;
		result = prime * result + update;
		result = prime * result + ((qualifier == null) ? 0 : qualifier.hashCode());
		result = prime * result + patchOrBuild;
		return result;
	}

	/**
	 * equals.
	 */
	@Override
	public boolean equals(Object o) {
		// Uses the full comparison including qualifier and build, so "6.6.0d1" equals "6.6d1".
		return (o instanceof Version && compareTo((Version) o) == 0);
	}
	
	/**
	 * to string.
	 */
	@Override
	public String toString() {
		// Returns the input exactly, '+' suffix included.
		return string;
	}
	/**
	 *  compare 'qualifier' strings (for post-build-number designated "builds").
	 *  Empty qualifier beats the d, a, b and f qualifiers (builds are less than normal releases)
	 */
	protected static int compareQualifiers(String qual1, String qual2) {
		// Missing or empty qualifiers rank as 'x', after d, a, b and f but before r; "b2" against
		// "" gives 2 - 4 = -2.
		char b1 = (qual1 != null && !qual1.isEmpty() ? qual1.charAt(0) : QUALIFIER_TYPE_EMPTY);
		char b2 = (qual2 != null && !qual2.isEmpty() ? qual2.charAt(0) : QUALIFIER_TYPE_EMPTY);
		if (Character.isUpperCase(b1)) {
			b1 = Character.toLowerCase(b1);
		}
		if (Character.isUpperCase(b2)) {
			b2 = Character.toLowerCase(b2);
		}
		int index1 = QUALIFIER_TYPES_STR.indexOf(b1);
		int index2 = QUALIFIER_TYPES_STR.indexOf(b2);
		int cmp = (index1 - index2);
		// Two unknown leading letters, both at index -1, fall back to plain character order. A
		// single unknown letter ranks below every known one.
		if (cmp == 0 && index1 == -1 && index2 == -1) {
			cmp = (b1 - b2);
		}
		return cmp;
	}
	/**
	 * our regex version string parser
	 */
	protected String[] parseVersion(String version) {
		StringBuilder regexBuffer = new StringBuilder(60 + QUALIFIER_TYPES.length);
		regexBuffer.append("^\\s*(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:([");
		for (String element : QUALIFIER_TYPES) {
			regexBuffer.append(element);
		}
		regexBuffer.append("]))?(?:(\\d+))?\\s*$");
		String[] parts = matchRegex(version, regexBuffer.toString());
		return parts;
	}
	/**
	 * ...assumes min size 3 (e.g. major, minor, update)
	 */
	private static int VERSION_PARTS_MIN = 3;
	/**
	 * For building build qualifier
	 */
	private static StringBuilder buildbuf = new StringBuilder();

	/**
	 * get ver parts.
	 * 
	 * @return the results of the split and conversion.
	 */
	public static int[] getVerPartsAsInts(String version, StringBuilder buildstr) {
		// String.split drops trailing empty strings, so an input of only dots, such as "..",
		// returns an empty array and goes to the manual scan below.
		String[] parts = version.split("[.]");
		int actualLen = (parts != null ? parts.length : 0);
		if (parts == null || parts.length == 0) {
			parts = new String[6];
			int index = version.indexOf(".");
			int lastIndex = 0;
			while (index >= 0 && actualLen < parts.length) {
				parts[actualLen] = (index > lastIndex ? version.substring(lastIndex, index) : "");
				++actualLen;
				lastIndex = index + 1;
				index = version.indexOf(".", lastIndex);
			}
			if (lastIndex < version.length() && actualLen + 1 < parts.length) {
				parts[actualLen] = version.substring(lastIndex);
				++actualLen;
			}
		}
		if (buildstr != null) {
			buildstr.setLength(0);
		}
		//PATCH: forced min
		if (actualLen <= VERSION_PARTS_MIN) {
			actualLen = VERSION_PARTS_MIN + 1;
		}
		int[] intParts = new int[actualLen];
		int actualIndex = 0;
		for (int k = 0; k < parts.length && actualIndex < intParts.length; ++k) {
			intParts[actualIndex] = 0;
			// A blank part counts as 0 and still takes a slot, so "1..3" gives 1, 0, 3, 0.
			if (parts[k] == null || parts[k].isBlank()) {
				++actualIndex;
				continue;
			}
			final String part = parts[k].trim();
			try {
				intParts[actualIndex] = Integer.parseInt(part);
				++actualIndex;
				continue;
			} catch (NumberFormatException x) {
				// A part that is not a plain int keeps its first digit run, found after skipping
				// leading characters that are neither digits nor qualifier letters; in "512-d1"
				// that run is 512.
				int s, j = 0;
				//advance to number
				while (j < part.length() && !Character.isDigit(part.charAt(j))
						&& QUALIFIER_TYPES_STR.indexOf(Character.toLowerCase(part.charAt(j))) < 0) {
					++j;
				}
				//count a block of numbers
				s = j;
				while (j < part.length() && Character.isDigit(part.charAt(j))) {
					++j;
				}
				//convert and save
				if (j != s && (s != 0 || j != part.length())) {//valid data found
					final String subpart = part.substring(s, j);
					if (!subpart.isEmpty()) {
						intParts[actualIndex] = strToInt32(subpart, 0);
						++actualIndex;
					}//else, no digits found
				}
				if (j < part.length()) {
					//ver 6.6.d1 detection/patch
					while (j < part.length() && "+-_".indexOf(part.charAt(j)) >= 0) {
						++j;
					}
					if (j < part.length()) {
						char cch = Character.toLowerCase(part.charAt(j));
						//qualifier type character found
						if (QUALIFIER_TYPES_STR.indexOf(cch) >= 0) {
							//force min if not already there
							while (actualIndex < VERSION_PARTS_MIN) {
								intParts[actualIndex] = 0;
								++actualIndex;
							}
							if (buildstr != null) {
								buildstr.append(part.substring(j));
							}
						}
					}
				}
			}
		}
		//PATCH: forcing min parts
		while (actualIndex < VERSION_PARTS_MIN) {
			intParts[actualIndex] = 0;
			++actualIndex;
		}
		return intParts;
	}
	/**
	 * match regular expresssions...
	 */
	protected static String[] matchRegex(String version, String regex) {
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(version);
		String[] matches;
		if (m.matches()) {
			// Index 0 holds the whole match, so the array is one longer than the group count. A
			// failed full match returns null.
			int numMatches = m.groupCount() + 1;//plus 1 because 0 stands for complete string
			matches = new String[numMatches];
			for (int i = 0; i < numMatches; i++) {
				matches[i] = m.group(i);
			}
		} else {
			matches = null;
		}
		return matches;
	}

	/**
	 * Prints each comparison with print, so the results run together on one line. The last
	 * construction sends a 14-digit number through the capping path in strToInt32.
	 */
	public static void main(String[] args) {
		//compare test...
		String sv1 = "6.6.0d1";
		String sv2 = "6.6d1";
		Version v1 = new Version(sv1);
		Version v2 = new Version(sv2);
		int c = v1.compareTo(v2);
		System.out.print("c==" + c);
		String sv3 = "6.6.0.512-d1";
		Version v3 = new Version(sv3);
		int c2 = v3.compareTo(v2);
		System.out.print("c2==" + c2);
		String sv4 = "6.6.0.513";
		Version v4 = new Version(sv4);
		int c3 = v3.compareTo(v4);
		System.out.print("c3==" + c3);
		int c4 = v1.compareTo(v4);
		System.out.print("c4==" + c4);
		//overflow test...
		String sv5 = "99999.99999.99999999988888f999999999999999";
		new Version(sv5);
	}

}
