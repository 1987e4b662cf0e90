/*
 * Runs the platform's interface-listing command and scans its output to learn which hardware IDs
 * belong to wireless adapters, so that those IDs can be removed from a caller's list. A
 * LINE_PARSER picked per operating system sees each output line in turn. When it recognizes a
 * wireless adapter header, it sets the shared currentAddressPair, and later address lines are
 * parsed into that pair's hardwareID. Pairs collect in the static wirelessAddressMap, which
 * removeWirelessHardwareIDs rebuilds at most once per TIME_GAP. All of this state is static and
 * shared across calls.
 */
package com.dalteren.intermapper.trialkey;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlatformUtil {
	//Format:  	 Description . . . . . . . . . . . : Intel(R) PRO/1000 MT Network Connection
	//Format:       Physical Address. . . . . . . . . : 00-00-5E-00-53-01
	// Format for MacOSX: 		ether 00:00:5e:00:53:02
	// Format for UNIX or Linux:  HWaddr 00:00:5e:00:53:03
	public static int HARDWAREID_LEN = "00:00:5E:00:53:00".length();
	/**
	 * Hex digits in either case; a hardware ID must start and end with one of these.
	 */
	private static String HARDWAREID_DIGITS = "0123456789ABCDEFabcdef";
	/**
	 * Hex digits plus the two accepted separators, used to find and bound candidate IDs within a
	 * line.
	 */
	private static String HARDWAREID_CAHRS = HARDWAREID_DIGITS + "-:";
	// variables used to determine if hardwareID is Wireless
	private static List<WirelessMacAddressPair> wirelessAddressMap = null;
	/**
	 * The adapter whose section is being read; null between sections, so address lines there are
	 * ignored.
	 */
	private static WirelessMacAddressPair currentAddressPair = null;
	/**
	 * Created on the first runIPConfig call and reused afterwards.
	 */
	private static LINE_PARSER ipConfigParser = null;
	/**
	 * Uppercased so it can be matched against lines that the parsers have already uppercased.
	 */
	private final static String TEXT_WIRELESS = GUIResources.getText(
			"tooltip", "Wireless").toUpperCase();
	// don't run more than once every half hour.
	private static long lastRunTime = -1;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms between command runs.
	 */
	private static long TIME_GAP = 30 * 60 * 1000; // 1/2 of an hour
	/**
	 * Prefix runCommand writes before stderr text or a caught failure; removeWirelessHardwareIDs
	 * searches for it to detect errors.
	 */
	private final static String EXEC_ERROR_START = "Error while executing: ";

	/**
	 * parseLine returns true to keep the line in runCommand's result; properties is scratch state
	 * shared by all lines of one run.
	 */
	interface LINE_PARSER {
		boolean parseLine(String line, Map<String, String> properties);
		boolean isWirelessHeader(String headLine);
	}

	static class WirelessMacAddressPair {
		final String headStr;
		String hardwareID = "";

		WirelessMacAddressPair(String headLine) {
			this.headStr = headLine;
		}

		/**
		 * Two pairs are equal when their header text matches ignoring case, so setAddressPair adds
		 * each adapter only once.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof WirelessMacAddressPair) {
				WirelessMacAddressPair pair = (WirelessMacAddressPair) obj;
				return pair.headStr.equalsIgnoreCase(this.headStr);
			}
			return false;
		}

		/**
		 * Finds the first run of HARDWAREID_LEN (17) characters that starts with a hex digit, uses
		 * only hex digits and separators, holds exactly five separators and ends in a hex digit.
		 * Example: in "PHYSICAL ADDRESS", the A starts a candidate, but the check stops at the
		 * space, so scanning moves on. hardwareID is cleared first, so a failed parse leaves it
		 * empty.
		 */
		boolean parseForHardwareId(String strLine) {
			int start, end;
			int bad;
			hardwareID = "";
			for (int index = 0; index < strLine.length()
					&& hardwareID.isEmpty(); index++) {
				// skip to the next char that is valid for a hardware ID
				for (; index < strLine.length()
						&& HARDWAREID_CAHRS.indexOf(strLine.charAt(index)) < 0; index++) {
				}

				if (index < strLine.length()
						&& HARDWAREID_DIGITS.indexOf(strLine.charAt(index)) >= 0) {
					start = index;
					end = index + HARDWAREID_LEN;
					// Too few characters remain for a full ID from this start, and any later start
					// has fewer still.
					if (end > strLine.length()) {
						return false;
					} else {
						// check if all characters are valid.
						bad = 0;
						for (; index < end
								&& HARDWAREID_CAHRS.indexOf(strLine.charAt(index)) >= 0; index++) {
							if ("-:".indexOf(strLine.charAt(index)) >= 0) {
								bad++;
							}
						}
						// The inner loop must have consumed all 17 characters; stopping early
						// means an invalid character was found.
						if (index >= end
								&& bad == 5
								&& HARDWAREID_DIGITS.indexOf(strLine
										.charAt(index - 1)) >= 0) {
							hardwareID = strLine.substring(start, end);
							if (hardwareID.indexOf('-') >= 0) {
								hardwareID = StringUtils.replaceSubStrAll(
										hardwareID, "-", ":");
							}
						}
					}
				}
			}
			return !hardwareID.isEmpty();
		}

		/**
		 * Needs exactly 17 characters; dashes become colons and case is ignored, so either
		 * separator style matches.
		 */
		boolean matchHardwareId(String testId) {
			if (testId == null || testId.length() != HARDWAREID_LEN) {
				return false;
			}
			if (testId.indexOf('-') >= 0) {
				testId = StringUtils.replaceSubStrAll(testId, "-", ":");
			}
			return hardwareID.equalsIgnoreCase(testId);
		}
	}

	/**
	 * The trimmed header text becomes the adapter's identity for equals.
	 */
	static WirelessMacAddressPair createAddressPair(String headLine) {
		// clean up the head line.
		headLine = headLine.trim();
		WirelessMacAddressPair pair = new WirelessMacAddressPair(headLine);
		return pair;
	}

	/**
	 * Passing null ends the current wireless section. This relies on wirelessAddressMap already
	 * existing, which removeWirelessHardwareIDs ensures before it runs the command.
	 */
	static void setAddressPair(WirelessMacAddressPair pair) {
		PlatformUtil.currentAddressPair = pair;
		if (pair != null && wirelessAddressMap.contains(pair) == false) {
			wirelessAddressMap.add(pair);
		}
	}

	static void parseForHardwareId(String strLine) {
		// start to parse when we find a physical address line.
		if (PlatformUtil.currentAddressPair != null) {
			PlatformUtil.currentAddressPair.parseForHardwareId(strLine);
		}
	}

	/**
	 * Rebuilds the wireless list when none exists or TIME_GAP has passed, then removes matching
	 * IDs from list. Returns true only if at least one was removed; on a command error the list
	 * stays cleared and the result is false.
	 */
	static boolean removeWirelessHardwareIDs(List<String> list) {
		long currentRunTime = System.currentTimeMillis();
		if (wirelessAddressMap == null
				|| (currentRunTime - lastRunTime) >= TIME_GAP) {
			// map is not initialized, or it is already more than half an hour old
			if (wirelessAddressMap == null) {
				wirelessAddressMap = new ArrayList<>();
			} else {
				wirelessAddressMap.clear();
			}
			String retStr = PlatformUtil.runIPConfig();
			// runIPConfig has already stamped lastRunTime; it is stamped again after the command
			// finishes.
			lastRunTime = System.currentTimeMillis();
			if (retStr == null || retStr.isEmpty()) {
				return false;
			} else {
				// The marker appears when the command wrote to stderr or threw, and the text from
				// the marker onward is logged.
				int kIndex = retStr.indexOf(EXEC_ERROR_START);
				if (kIndex >= 0) {
					if (CDebug.isEnabledFor(
							WebTrialKeyRequester.class.getName(),
							0)) {
						String msg = retStr.substring(kIndex);
						CDebug.debug(WebTrialKeyRequester.class.getName(), msg);
					}
					return false;
				}
			}
		}

		// remove the wireless addresses from the list
		if (wirelessAddressMap.size() == 0) {
			return false;
		}
		if (list == null || list.size() == 0) {
			return false;
		}
		boolean removedItem = false;
		String hardwareId;
		for (int index = 0; index < list.size(); index++) {
			hardwareId = list.get(index);
			if (isWirelessHardwareId(hardwareId)) {
				// The index is stepped back so the element shifted into this slot is also checked.
				list.remove(index);
				index--;
				removedItem = true;
			}
		}
		return removedItem;
	}

	/**
	 * An empty list triggers a rebuild through removeWirelessHardwareIDs(null), which returns
	 * false on the null list but still fills the map. Within TIME_GAP that call skips the command,
	 * so an empty result does not rerun it each time.
	 */
	static boolean isWirelessHardwareId(String hardwareId) {
		// build the wireless address list if needed
		if (wirelessAddressMap == null || wirelessAddressMap.size() == 0) {
			removeWirelessHardwareIDs(null);
		}
		if (wirelessAddressMap.size() > 0) {
			WirelessMacAddressPair pair;
			for (int index = 0; index < wirelessAddressMap.size(); index++) {
				pair = wirelessAddressMap.get(index);
				if (pair != null && pair.matchHardwareId(hardwareId)) {
					return true;
				}
			}
		}
		return false;
	}

	private PlatformUtil() {

	}

	/**
	 * Runs sysCmd with one argument. Non-empty stdout lines are kept when there is no filter or
	 * the filter accepts them. Stdout is read fully before stderr, whose lines follow a single
	 * marker header. Any Throwable adds the marker and its message instead.
	 */
	public static String runCommand(String sysCmd, String params,
			LINE_PARSER lineFilter) {
		StringBuilder builder = new StringBuilder();
		BufferedReader stdInput;
		BufferedReader stdError;
		try {
			String[] commands = { sysCmd, params };
			Process proc = Runtime.getRuntime().exec(commands);
			stdInput = new BufferedReader(new InputStreamReader(
					proc.getInputStream()));
			stdError = new BufferedReader(new InputStreamReader(
					proc.getErrorStream()));

			String line = null;
			// Read the output from the command
			Map<String, String> properties = new HashMap<String, String>();

			while ((line = stdInput.readLine()) != null) {
				// Empty lines are dropped before the parser sees them.
				if (line != null && line.isEmpty() == false) {
					if (lineFilter == null) {
						builder.append(line + "\n");
					} else if (lineFilter.parseLine(line, properties) == true) {
						builder.append(line + "\n");
					}
				}
			}

			// Read any errors from the attempted command
			boolean bFirstError = true;
			while ((line = stdError.readLine()) != null) {
				if (line != null && !line.isEmpty()) {
					if (bFirstError) {
						builder.append(EXEC_ERROR_START + sysCmd + " "
								+ params + "\n");
						bFirstError = false;
					}
					builder.append(line + "\n");
				}
			}
		} catch (Throwable t) {
			builder.append(EXEC_ERROR_START + sysCmd + " " + params + "\n");
			builder.append(t.getLocalizedMessage());
		}

		return builder.toString();
	}

	/*
	 * call this method as default parsing
	 */
	public static String runIPConfig() {
		// Chosen once from the OS flags, checked in the order Windows, Mac, Solaris, then others.
		if (ipConfigParser == null) {
			if (CUtils.isWindows) {
				ipConfigParser = new WIN_IPConfigParser();
			} else if (CUtils.isMac) {
				ipConfigParser = new MAC_IPConfigParser();
			} else if (CUtils.isSolaris) {
				ipConfigParser = new SOLARIS_IPConfigParser();
			} else {
				ipConfigParser = new NIX_IPConfigParser();
			}
		}
		String cmdStr = "";
		String strRet = "";
		lastRunTime = System.currentTimeMillis();
		if (CUtils.isWindows) {
			strRet = PlatformUtil.runCommand("ipconfig", "/all", ipConfigParser);
			cmdStr = "ipconfig";
		} else if (CUtils.isMac) {
			strRet = PlatformUtil.runCommand("ifconfig", "-a", ipConfigParser);
			cmdStr = "ipconfig";
		} else if (CUtils.isSolaris) {
			strRet = PlatformUtil.runCommand("/usr/sbin/ifconfig", "-a",
					ipConfigParser);
			cmdStr = "/usr/sbin/ifconfig";
		} else {
			strRet = PlatformUtil.runCommand("ifconfig", "-a", ipConfigParser);
			cmdStr = "ipconfig";
		}
		// An empty result, for example when the parser accepted no line, is replaced by the marker
		// so the caller treats it as an error.
		if (strRet == null || strRet.isEmpty()) {
			strRet = EXEC_ERROR_START + " "
					+ cmdStr;
		}
		return strRet;
	}

	/**
	 * A line ending in a colon, other than DNS suffix or default gateway lines, starts an adapter
	 * section. The section is wireless if the line holds the localized "Wireless" text. Only
	 * physical address lines are kept.
	 */
	static class WIN_IPConfigParser implements LINE_PARSER {
		public WIN_IPConfigParser() {		
		}

		public boolean parseLine(String line, Map<String, String> properties){
			boolean bRet = false;
			line = line.trim().toUpperCase();
			if (isWirelessHeader(line)) {
				if (line.indexOf(TEXT_WIRELESS) >= 0) {
					WirelessMacAddressPair pair = createAddressPair(line);
					setAddressPair(pair);
				} else {
					setAddressPair(null);
				}
			} else if (line.indexOf("PHYSICAL ADDRESS") >= 0) {
				parseForHardwareId(line);
				bRet = true;
			}
			return bRet;
		}
		
		public boolean isWirelessHeader(String headLine){
			return headLine.endsWith(":") 
					&& headLine.indexOf("DNS SUFFIX") < 0 
					&& headLine.indexOf("DEFAULT GATEWAY") < 0;
		}

	}

	/**
	 * Headers are considered only after an EN0 line has been seen, a flag kept in properties
	 * across lines. An EN1 header opens a wireless section and other ENn headers close it. Lines
	 * starting with ETHER are parsed and kept.
	 */
	static class MAC_IPConfigParser implements LINE_PARSER {
		public MAC_IPConfigParser() {
			
		}

		public boolean parseLine(String line, Map<String, String> properties){
			boolean bRet = false;
			line = line.trim().toUpperCase();
			boolean bHasEN0 = false;
			if (line.indexOf("EN0:") >= 0) {
				properties.put("HasEn0", "true");
				bHasEN0 = true;
			} else if (properties.containsKey("HasEn0")) {
				bHasEN0 = true;
			}
			if (bHasEN0 && isWirelessHeader(line)) {
				if (line.startsWith("EN1:")) {
					WirelessMacAddressPair pair = createAddressPair(line);
					setAddressPair(pair);
				} else {

					setAddressPair(null);
				}
			} else if (line.startsWith("ETHER")) {
				parseForHardwareId(line);
				bRet = true;
			}
			return bRet;
		}
		
		/**
		 * Matches "EN", a digit and a colon, for example "EN1:", but not "EN10:", because the
		 * fourth character must be the colon.
		 */
		public boolean isWirelessHeader(String headLine){
			return headLine.startsWith("EN") 
					&& headLine.length() >= 4
					&& Character.isDigit(headLine.charAt(2)) 
					&& headLine.charAt(3) == ':';
		}
		
	}

	/**
	 * Once an eth0 Ethernet line has been seen, an eth1 Ethernet line carrying HWADDR is parsed
	 * for the ID found on that same line. parseLine always returns false, so no stdout line is
	 * kept.
	 */
	static class NIX_IPConfigParser implements LINE_PARSER {
		public NIX_IPConfigParser(){

		}

		public boolean parseLine(String line, Map<String, String> properties){
			line = line.trim().toUpperCase();
			boolean bHasEth0 = false;
			// ex: eth0   Link encap:Ethernet  HWaddr 00:00:5e:00:53:04
			if (line.indexOf("ENCAP:ETHERNET") >= 0 && line.indexOf("ETH0") >= 0
					&& line.indexOf("HWADDR") >= 0) {
				properties.put("HasEth0", "true");
				bHasEth0 = true;
			} else if (properties.containsKey("HasEth0")) {
				bHasEth0 = true;
			}
			//	ex: eth1   Link encap:Ethernet  HWaddr 00:00:5e:00:53:03
			if (bHasEth0 && isWirelessHeader(line)) {
				WirelessMacAddressPair pair = createAddressPair(line);
				pair.parseForHardwareId(line);
			}
			return false;
		}
		
		public boolean isWirelessHeader(String headLine){
			return headLine.indexOf("ENCAP:ETHERNET") >= 0 
					&& headLine.indexOf("ETH1") >= 0
					&& headLine.indexOf("HWADDR") >= 0;
		}
		
	}

	/**
	 * Same shape as the Unix parser, keyed on the "EITHER " token with eth0 and eth1.
	 */
	static class SOLARIS_IPConfigParser implements LINE_PARSER {
		public SOLARIS_IPConfigParser(){
		}
		
		public boolean parseLine(String line, Map<String, String> properties){
			line = line.trim().toUpperCase();
			boolean bHasEth0 = false;
			if (line.indexOf("EITHER ") >= 0 
					&& line.indexOf("ETH0") >= 0
					&& line.indexOf("HWADDR") >= 0) {
				properties.put("HasEth0", "true");
				bHasEth0 = true;
			} else if (properties.containsKey("HasEth0")) {
				bHasEth0 = true;
			}
			if (bHasEth0 && isWirelessHeader(line)) {
				WirelessMacAddressPair pair = createAddressPair(line);
				pair.parseForHardwareId(line);
			}
			return false;
		}
		
		public boolean isWirelessHeader(String headLine){
			return headLine.indexOf("EITHER ") >= 0 
					&& headLine.indexOf("ETH1") >= 0
					&& headLine.indexOf("HWADDR") >= 0;
		}
		
	}

}
