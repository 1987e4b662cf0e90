/*
 * Recognises pasted license text as a serial number, license key, base-64 certificate or
 * activation response, and collects what it finds into a caller-supplied map under the KEY_
 * constants. validateTextAreaInput is the entry point. It clears the map, rejects empty, short or
 * overlong input and pre-classifies by marker strings. It then strips noise lines with
 * standardizeLicenseString and tries parseIfSerialNumber, checkLicenseKey,
 * parseIfLicenseCertificate and parseIfActivationResponse in turn, each only while no type has
 * been found. formatDetailsForSN and the key-type switch build readable summaries, checkSNForError
 * maps serial-number states to messages, and createRegisterXML wraps an accepted license as
 * preference XML.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.io.Base64Util;
import com.dalteren.util.StringUtils;
import com.elratia.license.EnterpriseProductLicense;
import com.elratia.license.LicenseKey;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static and the private constructor keeps the class from being instantiated;
 * state between calls lives only in the caller's detail map.
 */
public class LicenseStringUtils {
	/**
	 * Bit flags for validateTextAreaInput's expectedLicenses argument. EXPECT_BOTH_LICENSES is
	 * 1|2, so both the client bit and the server bit test true. The "not a valid client/server
	 * license" notes need exactly one bit set, so they are suppressed in that case.
	 */
	public static final byte EXPECT_CLIENT_LICENSE = 1;
	public static final byte EXPECT_SERVER_LICENSE = 2;
	public static final byte EXPECT_BOTH_LICENSES = 3;
	
	/**
	 * Result codes of validateTextAreaInput, where -1 means nothing was detected. Codes 0, 2 and 4
	 * are the client kinds accepted by isClientLicenseType; 1, 3, 5, 6 and 7 are the server kinds
	 * accepted by isServerLicenseType. validateTextAreaInput also compares against the literals 5
	 * and 6, which equal DALTEREN_CERTIFICATE_SERVER and DALTEREN_ACTIVATION_RESPONSE.
	 */
	static final int DALTEREN_SN_CLIENT = 0;
	static final int DALTEREN_SN_SERVER = 1;
	static final int HELPSYS_SKYBOTKEY_CLIENT = 2;
	static final int HELPSYS_SKYBOTKEY_SERVER = 3;
	static final int DALTEREN_CERTIFICATE_CLIENT = 4;
	static final int DALTEREN_CERTIFICATE_SERVER = 5;
	static final int DALTEREN_ACTIVATION_RESPONSE = 6;
	static final int DALTEREN_SN_FLOWS = 7;
	
	/**
	 * parseIfSerialNumber accepts a serial number beginning with this prefix without the
	 * isPossibleDalterenSerialNumber test. validateTextAreaInput then demands a usable registered
	 * name before returning DALTEREN_SN_FLOWS.
	 */
	private static final String flowsPrefix = "IMFlows_";

	static final String DALTEREN_SERVER_CERTIFICATE = "InterMapper Server License Certificate";
	static final String DALTEREN_CLIENTPOOL_CERTIFICATE = "InterMapper RemoteAccess Pool License Certificate";
	static final int DALTEREN_CERTICATE_MAX_LINES = 10;			//lines of 60 chars
	static final int DALTEREN_CERTICATE_MIN_LINELEN = 60;
	/**
	 * Only inputs longer than this many characters get the marker-based pre-classification in
	 * validateTextAreaInput; inputs of 34 to 160 characters skip it and go through every parser in
	 * turn.
	 */
	static final int DALTEREN_ACTIVATION_RESP_MIN_LEN = 160;
	/**
	 * parseIfLicenseCertificate returns null when the whole text, or the text after its header, is
	 * shorter than 256 characters. The next bound together with this one also limits the base-64
	 * run it searches for.
	 */
	static final int DALTEREN_CERTICATE_MIN_LEN = 256;
	static final int DALTEREN_CERTICATE_MAX_LEN = 640;
	/**
	 * validateTextAreaInput rejects anything longer than 1200 characters before parsing, so the
	 * parsers never see larger input from that path.
	 */
	static final int DALTEREN_CERTICATE_MAX_LEN_RAW = 1200;		//max overall allowed, including wrapping text:	1200

	/**
	 * The leading space lets one test catch any "... CERTIFICATE" label. Text containing it is
	 * first cut down to its body by getCertificateContent before a long run of characters is
	 * searched.
	 */
	final static String KEY_GENIRIC_CERTIFICATE = " CERTIFICATE";
	final static String KEY_DTW_SERVER_CERTIFICATE = "INTERMAPPER LICENSE CERTIFICATE";
	final static String KEY_DTW_CLIENTPOOL_CERTIFICATE= "IMREMOTEACCESSPOOL LICENSE CERTIFICATE";
	final static String KEY_DTW_CLIENTPOOL_SN = "IMREMOTEACCESSPOOL LICENSE CERTIFICATE";
	final static String KEY_DTW_SERVER_SN = "INTERMAPPER SERIAL NUMBER";
	final static String KEY_DTW_CLINET_SN = "INTERMAPPER REMOTEACCESS SERIAL NUMBER";
	final static String KEY_DTW_FLOWS_SN = "INTERMAPPER FLOWS SERIAL NUMBER";
	final static String KEY_DTW_ACTIVATION_RESPONSE = "DALTEREN ACTIVATION RESPONSE";
	
	/**
	 * Keys of the caller's detail map. validateTextAreaInput clears the map once, then each parser
	 * it runs writes into it, so a later parser can overwrite entries left by an earlier,
	 * unsuccessful one.
	 */
	final static String KEY_REGISTERED_NAME = "registeredName";
	final static String KEY_ERROR_MESSAGE = "errorMessage";
	final static String KEY_DEV_CLIENT_COUNT = "devicesOrClients";
	final static String KEY_EXPIRATION_DATE = "expireDate";
	final static String KEY_FLOWS_EXPORTERS = "flowsExporters";
	final static String KEY_FOUND_LICENCE_STR = "foundLicenseStr";		//non-standardized serial-num, cert, etc.
	final static String KEY_FOUND_SN_STR = "foundSNStr";
	final static String KEY_DETAILS_OTHER = "otherDetails";
	final static String KEY_SNCHECK_STATUS = "sn_check_status";
	final static String KEY_SNCHECK_REASON = "sn_check_reason";

	/**
	 * parseIfLicenseCertificate looks for these endings at the end of each header tag; a tag such
	 * as "Number of devices:" ends with NUM_OF_DEVICES and fills KEY_DEV_CLIENT_COUNT.
	 */
	final static String LICENSED_TO_STR = "licensed to:";
	final static String NUM_OF_DEVICES = "devices:";
	final static String NUM_OF_CLIENTS = "clients:";
	final static String CONTRACT_EXPIRES = "expires:";

	final static String DALTEREN_CERTIFICATE_START = "BEGIN DALTEREN SOFTWARE CERTIFICATE";
	final static String DALTEREN_CERTIFICATE_END = "END DALTEREN SOFTWARE CERTIFICATE";
	/**
	 * Either activation marker, together with the text "hostid=", in an input over 160 characters
	 * pre-classifies it as DALTEREN_ACTIVATION_RESPONSE.
	 */
	final static String ACTIVATION_RESPONSE_START = "BEGIN DALTEREN ACTIVATION RESPONSE";
	final static String ACTIVATION_RESPONSE_END = "END DALTEREN ACTIVATION RESPONSE";

	/**
	 * Labels that mark text as a serial number. parseIfTrialLicenseKey returns null for any text
	 * containing one, so labelled serial numbers never reach the license-key validator.
	 */
	static final String []dalterenSerialNumberTypes = {
		KEY_DTW_SERVER_SN,
		"InterMapper Server License Number",
		KEY_DTW_CLINET_SN,
		"InterMapper RemoteAccess Serial Number",
		KEY_DTW_CLIENTPOOL_SN,
		"InterMapper RemoteAccess Pool Serial Number",
		KEY_DTW_FLOWS_SN,
		"InterMapper Flows Serial Number"};

	/**
	 * Certificate labels; parseIfTrialLicenseKey likewise excludes text containing any of them
	 * from license-key parsing.
	 */
	static final String []certificateTypes = {
			KEY_DTW_SERVER_CERTIFICATE,
			DALTEREN_SERVER_CERTIFICATE,
			KEY_DTW_CLIENTPOOL_CERTIFICATE,
			DALTEREN_CLIENTPOOL_CERTIFICATE};

	/**for  non-expanded cert types */
	static final String []certificateStarts= {
		"BEGIN DALTEREN SOFTWARE CERTIFICATE",
		"BEGIN ELRATIA SOFTWARE CERTIFICATE",
		"BEGIN DALTEREN ACTIVATION RESPONSE",
		"BEGIN ELRATIA ACTIVATION RESPONSE" };

	/**
	 * Paired by index with certificateStarts. getCertificateContent finds which end marker occurs,
	 * then searches backwards for the start marker at the same index, so an activation-response
	 * end is matched only with an activation-response begin.
	 */
	static final String []certificateEnds = {
		"END DALTEREN SOFTWARE CERTIFICATE",
		"END ELRATIA SOFTWARE CERTIFICATE",
		"END DALTEREN ACTIVATION RESPONSE",
		"END ELRATIA ACTIVATION RESPONSE" };
	
	private LicenseStringUtils() {
	}
	
	/**
	 * standardizeLicenseString cuts out the line of each of these labels; only the first
	 * occurrence of each label is removed.
	 */
	static final String[] unwantedLineStarts = {		//one or more lines in which a label-word like these, cause parsing problems
		"Key Details:",
	    "Hardware ID:"};

	/**
	 * Known labels that end a removal early: if one of these starts before the next line break,
	 * standardizeLicenseString stops deleting there. Entries also listed in unwantedLineStarts
	 * cannot match the label just removed, because the search starts after it.
	 */
	static final String[] otherValidLineStarts = {
	    "Key:",
	    "Key Details:",
	    "Hardware ID:",
	    "InterMapper licensed to:",
	    "Number of devices:",
	    "To register:",
	    "Registered Name:",
	    "Serial Number:",
	    "Expiration:",
	    "Maintenance contract expires:",
	    "IMRemoteAccessPool licensed to:",
	    "Number of RemoteAccess clients:"};

	/**remove extraneous content (not fields) from a possible serial-number or license string */
	private static String standardizeLicenseString(String text) {
		// Text without any colon has no labelled fields, so it is returned unchanged.
		int lim = text.indexOf(':');
		if (lim<0)
			return text;
		// Trimming spaces, line breaks and colons from both ends can remove the only colon, as
		// when "ABC:" becomes "ABC", hence the second check.
		text = StringUtils.trimEnds(text, " \r\n:", false);
		lim = text.indexOf(':');
		if (lim<0)
			return text;
		StringBuilder sbuf = null;
		int start, end,lineEndPos, nextStart;
		for (int k=0; k<unwantedLineStarts.length; ++k) {
			start = text.indexOf(unwantedLineStarts[k]);
			if (start>=0) {
				end = start+unwantedLineStarts[k].length();
				lineEndPos = text.indexOf('\n', end);
				nextStart = StringUtils.firstPosOfSubStrs(text, end,otherValidLineStarts, null);
				// Picks where the removal ends. With neither a line break nor a known label after
				// the unwanted one, it deletes to the end; with both, it stops at whichever comes
				// first, keeping the line break inside the deleted span. With only one, the other
				// is -1 (or 0 for lineEndPos+1), so max picks the one found. For "Key Details:
				// x\nSerial Number: y" both meet at the same spot and "Key Details: x\n" is
				// deleted.
				if ((lineEndPos<0) && (nextStart<0)) {
					end = text.length();
				} else if ((lineEndPos>=0) && (nextStart>=0)) {
					end = Math.min(lineEndPos+1, nextStart);
				} else {
					end = Math.max(lineEndPos+1, nextStart);
				}
				//now remove from start to end:
				if (sbuf==null)
					sbuf = new StringBuilder(text);
				else {
					// The builder is reloaded from the current text because an earlier removal has
					// shifted positions; start and end were measured on that current text.
					sbuf.setLength(0);
					sbuf.append(text);
				}
				sbuf.delete(start, end);
				text = sbuf.toString();
			}
		}			
		return text;
	}

	//==============================================

    static Date testLocale(String dateTStr, StringBuilder dateStrBuf) {
    	Date date=null;
		Locale currentLocale = Locale.getDefault();
		String langTag = currentLocale.toLanguageTag();
		// Rebuilding the Locale from its language tag gives a MEDIUM-style formatter for the
		// default locale. Any parse failure returns null without touching dateStrBuf; on success
		// the raw input, not a reformatted date, is appended.
		Locale lc1 = Locale.forLanguageTag(langTag);
	    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, lc1);
	    try {
	    	date = dateFormat.parse(dateTStr);
	    	if (dateStrBuf != null)
	    		dateStrBuf.append(dateTStr); 
	    	return date;
	    } catch (Exception e) {
	    }
	    return null;
    }
		
	//==============================================
	/**@return null if not a serial number, else the serial number string (possibly an empty string)
	 * @param detailValues name-value pairs, of extracted substance. */
	public static String parseIfSerialNumber(String text, java.util.Map<String, String>detailValues) {
		// Null or empty input yields an empty string rather than null. Fewer than 34 characters
		// cannot hold a serial number and yields null, as does any text carrying one of the two
		// certificate labels.
		if ((text == null) ||  text.isEmpty())
			return "";
		if (text.length() < 34)
			return null;
		
		//if it is a certificate, bail:
		if ((text.indexOf(KEY_DTW_SERVER_CERTIFICATE) >= 0)
				|| (text.indexOf(KEY_DTW_CLIENTPOOL_CERTIFICATE) >= 0)
		   	)
			return null;
		
		//standardize format {strip extraneous stuff,
		if (text.indexOf(':') >= 0)
			text = standardizeLicenseString(text);
		// The last colon splits the text. remainText, everything after it, becomes the first
		// unlabelled candidate, while headText runs to the end of that colon's line and is scanned
		// for "tag: value" fields. For "Registered Name: Acme\nSerial Number: X-1", remainText is
		// " X-1".
		int lastSemiIndex = text.lastIndexOf(':');
		int lineEndIndex = StringUtils.indexOfLineEnd(text, lastSemiIndex+1, false);
		String remainText = text.substring(lastSemiIndex+1);
		
		//find all candidate substrings:
		int unfoundCount = 0, testCount;
		String[] testStrs;
		// Up to three unlabelled candidates are kept: remainText first, then the values of
		// unrecognised tags in order of appearance. Slots start as empty strings so later loops
		// can test isEmpty without null checks.
		testStrs = new String[3];	//TODO: limited number of possibilities?
		for (int k=0; k<testStrs.length; ++k)
			testStrs[k] ="";
		testStrs[unfoundCount++] = remainText;
		String possibleSerialNumber = "";
		String possibleDateStr = "";
		String possibleExportersStr = "";

		if (lastSemiIndex>0) {
			String headText = text.substring(0, lineEndIndex);
			String tagStr;
			int semiIndex = headText.indexOf(':');
			int backIndex;
			int endIndex;
			String valueStr;
			// Each pass takes the text from backIndex up to the colon as the tag and the rest of
			// that line as the value. The next colon is searched from the value's end, so colons
			// inside a value, such as in a time like 07:13:43, are not read as tags. The loop also
			// stops once all three candidate slots are filled.
			while ((semiIndex >0) 	&& (unfoundCount<testStrs.length))  {
				backIndex = StringUtils.backPositionByWords(headText, semiIndex, 2, " \n\r");
				tagStr = headText.substring(backIndex,semiIndex+1).trim();
				endIndex=semiIndex+1; 
				if ((tagStr != null) && (!tagStr.isEmpty())) {
					endIndex=StringUtils.indexOfLineEnd(headText, semiIndex+1, false);
					if (endIndex < 0)
						endIndex = headText.length();
					valueStr = headText.substring(semiIndex+1, endIndex).trim();
					// Recognised tags fill dedicated slots: the registered name goes straight to
					// the map, while serial number, expiration and product values are held for the
					// checks below. A value whose tag is not recognised becomes another candidate.
					if (StringUtils.endsWithSubstr(tagStr, "registered name:", false)) {
						detailValues.put(KEY_REGISTERED_NAME, valueStr);
					} else if (StringUtils.endsWithSubstr(tagStr,  "serial number:", false)) {
						possibleSerialNumber= valueStr;
					} else if (StringUtils.endsWithSubstr(tagStr, "expiration:", false)) {
						possibleDateStr= valueStr;
					} else if (StringUtils.endsWithSubstr(tagStr, "product:", false)) {
						possibleExportersStr= valueStr;
					} else {
						if (unfoundCount<testStrs.length) 
							testStrs[unfoundCount++] = valueStr;
					}
				} //TODO: how to better handle tagless values?... 
				semiIndex = headText.indexOf(':', endIndex);
			}
		}
		
		//TODO: sometimes, everything  is on one line with no space on either side of the one and only ':'...
		if (possibleSerialNumber.isEmpty()) {
			if (unfoundCount <=0) {
				return null;
			}
			String logest;
			boolean foundPossibleSN= false;
			testCount = unfoundCount;
			for (int index=0; (index<testCount) && !foundPossibleSN; ++index) {
				if (testStrs[index]==null || testStrs[index].isEmpty())
					continue;
					
				// A candidate carrying a certificate label is first reduced to its body, so the
				// marker lines do not enter the run search.
				if (testStrs[index].indexOf(KEY_GENIRIC_CERTIFICATE) >=0 ) {
					String certContent = getCertificateContent(testStrs[index]);
					logest = StringUtils.getLongestContinuousSubString(certContent, " \t:", "-", 34,1,34,50);
				} else {
					logest = StringUtils.getLongestContinuousSubString(testStrs[index], " \t:", "-", 34,1,34,50);
				}
				if ((logest != null) && !logest.isEmpty()
						&& (SerialNumber.isPossibleDalterenSerialNumber(logest) == 0)	   ) {
					foundPossibleSN= true;
					possibleSerialNumber = testStrs[index];
					testStrs[index] = "";
					break;
				}
			}
		}
		
		// Because && binds tighter than ||, a candidate starting with flowsPrefix is accepted
		// without the serial-number check. Any other non-empty candidate must pass
		// isPossibleDalterenSerialNumber.
		if (possibleSerialNumber.startsWith(flowsPrefix)
				|| (!possibleSerialNumber.isEmpty()) 
						&& (SerialNumber.isPossibleDalterenSerialNumber(possibleSerialNumber) == 0)	) {
			  detailValues.put(KEY_FOUND_LICENCE_STR, possibleSerialNumber);	
		} else {
			// Returning null here can still leave KEY_REGISTERED_NAME in the map from a
			// "registered name:" tag read above.
			return null;
		}
		
		StringBuilder dateStrBuf;
		// With no "expiration:" tag, the first remaining candidate containing a date supplies
		// KEY_EXPIRATION_DATE, using the date text firstDateInString wrote into dateStrBuf. That
		// slot is then blanked so the name search below skips it.
		if (possibleDateStr.isEmpty() && (unfoundCount>0)) {
			//examine remaining candidates for possible expiration date:	
			testCount = unfoundCount;
			boolean bFoundDate=false;
			dateStrBuf = new StringBuilder();
			for (int index=0; (index<testCount )&& !bFoundDate; ++index) {
				if (testStrs[index].isEmpty())
					continue;
				if (StringUtils.firstDateInString(testStrs[index],dateStrBuf) !=null) {
					detailValues.put(KEY_EXPIRATION_DATE, dateStrBuf.toString());
					testStrs[index] = "";
					bFoundDate =true;
					break;
				}
			}

		} else if (!possibleDateStr.isEmpty()) { 
			// A tagged expiration is stored only if a date can be found inside its value;
			// otherwise KEY_EXPIRATION_DATE stays unset.
			dateStrBuf = new StringBuilder();
			if (StringUtils.firstDateInString(possibleDateStr,dateStrBuf) !=null) {
				detailValues.put(KEY_EXPIRATION_DATE, dateStrBuf.toString());
			}
		}

		if (!possibleExportersStr.isEmpty()) {			
			// Regular expression to capture number of exporters
	        Pattern pattern = Pattern.compile("IMFlows - ([0-9]+) exporters;");
	        
            // Match the pattern
	        Matcher matcher = pattern.matcher(possibleExportersStr);
	        // Only the first match is used, and group 1 is its digit run, stored as text; a
	        // product value containing the phrase with 25 gives "25". Without a match
	        // KEY_FLOWS_EXPORTERS stays unset, which formatDetailsForSN reports as undeterminable.
	        if (matcher.find()) {
	            //found flows exporter count
	            String numExporters = matcher.group(1);
	            detailValues.put(KEY_FLOWS_EXPORTERS, numExporters);
	        }		
		}
				
		//verify that a registration name was found:
		if (!detailValues.containsKey(KEY_REGISTERED_NAME)) {
			//examine remaining candidates for possible registration Name:	
			testCount = unfoundCount;
			// With no "registered name:" tag, the first candidate not already consumed as serial
			// number or date becomes the name, and this may be remainText itself.
			boolean bFoundName=false;
			//TODO: require all-alphabetical?
			for (int index=0; (index<testCount) && !bFoundName; ++index) {
				if (testStrs[index].isEmpty())
					continue;
				detailValues.put(KEY_REGISTERED_NAME, testStrs[index]);
				break;
			}
			//TODO: should this return null, as it some probability that this failed?
		}
		// The result is either the trimmed tagged value or a whole candidate string, so it may
		// carry text around the serial number; it is also stored under KEY_FOUND_LICENCE_STR.
		return possibleSerialNumber;
	} //end parseIfSerialNumber()
	
	//==============================================
	
	/**@return null if not valid, else a license object
	 * (TODO) add capability to detect license certificates here? probably not necessary, but consider 
	 * */
	public static EnterpriseProductLicense parseIfTrialLicenseKey(String text) {
		// Null, empty or shorter than 52 characters gives null; 52 is also the shortest run
		// accepted below.
		if ((text == null) ||  text.isEmpty())
			return null;
		if (text.length() < 52)
			return null;
		
		// Text carrying any serial-number or certificate label is left to the other parsers.
		if ((StringUtils.firstPosOfSubStrs(text, 0, dalterenSerialNumberTypes,null)>=0)
				|| (StringUtils.firstPosOfSubStrs(text, 0, certificateTypes, null)>=0)
		) {
			return null;		//contains a serial-number or certificate label
		}
		
		String logest = "";
		// Run lengths are bounded by 52 and DALTEREN_CERTICATE_MAX_LEN, and certificate-labelled
		// text is first narrowed to its body. Only this run, not the whole text, is handed to
		// SerialNumber.validateElraTiaSerialNumber, whose result is returned as is.
		if (text.indexOf(KEY_GENIRIC_CERTIFICATE)>=0) {
			String certContent = getCertificateContent(text);
			logest = StringUtils.getLongestContinuousSubString(certContent, " \t:", "-", 52,1,52, DALTEREN_CERTICATE_MAX_LEN);
		} else {
			//a license key spans at most 1 line:
			logest = StringUtils.getLongestContinuousSubString(text, " \t:", "-", 52,1,52, DALTEREN_CERTICATE_MAX_LEN);
		}
		if ((logest == null) || (logest.length()<52)) {
			return null;
		}
		return SerialNumber.validateElraTiaSerialNumber(logest);
	}

	/**
	 * @return true if this license type is intended for a client
	 */
	public static boolean isClientLicenseType(int licenseType) {
		// True only for codes 0, 2 and 4; -1 and every server code give false.
		return ((licenseType==DALTEREN_SN_CLIENT) || (licenseType==HELPSYS_SKYBOTKEY_CLIENT) 
				|| (licenseType==DALTEREN_CERTIFICATE_CLIENT));
	}

	//============= special cases to test ==============================
	static Date testCode1() {	//european
		String ITEST_STR2;
		String symbols = "/-.,: ";
		// Fixed day.month.year sample; any character that is neither a digit nor one of symbols
		// makes the method return null before parsing.
		ITEST_STR2 = "31.08.2025 07:13:43";
		
		char sepChar='\0';
		for (int k=0; k<ITEST_STR2.length(); ++k) {
			char cch = ITEST_STR2.charAt(k);
			if (!Character.isDigit(cch) && symbols.indexOf(cch) < 0) {
				return null;
			}
			if ((sepChar =='\0') && (cch !=' '))
				sepChar = cch;
		}
		// Only the date part before the first space is parsed: for this sample the space is at
		// index 10, giving "31.08.2025". A leading space (t == 0) leaves strBefore empty.
		int t = ITEST_STR2.indexOf(' ');
		String strBefore = "";
		if (t<0)
			strBefore = ITEST_STR2.trim();
		else if (t>0) {
			strBefore = ITEST_STR2.substring(0, t).trim();
		}
		Date date = CUtils.desperateParseForDate(strBefore,sepChar);
		return date;
	}//end testCode1()
	
	static Date testCode2() {	//CJK
		String ITEST_STR2;
		String
		symbols = "/-.,: " + (char)0x5e74 + (char)0xb144 + (char)0x6708 + (char)0xc6d4 + (char)0x65e5 +  (char)0xc77c;
		ITEST_STR2 ="2025"+(char)0x5e74+ "8"+ (char)0x6708+ "31" + (char)0x65e5 + " 07:13:43";
		
		char sepChar='\0';
		for (int k=0; k<ITEST_STR2.length(); ++k) {
			char cch = ITEST_STR2.charAt(k);
			if ((!Character.isDigit(cch)) && (symbols.indexOf(cch) < 0)) {
				return null;
			}
			// sepChar is set once, to the first character that belongs to the six CJK characters;
			// digits never qualify. In this sample that is the character right after "2025". The
			// part before the space, ending with the third CJK character, is what
			// desperateParseForDate receives.
			if ((sepChar =='\0') && (cch !=' ') && (cch!=':') && (cch!=',') && (("" + (char)0x5e74 + (char)0xb144 + (char)0x6708 + (char)0xc6d4 + (char)0x65e5 +  (char)0xc77c).indexOf(cch) >=0))
				sepChar = cch;
		}
		int t = ITEST_STR2.indexOf(' ');
		String strBefore = "";
		if (t<0)
			strBefore = ITEST_STR2.trim();
		else if (t>0) {
			strBefore = ITEST_STR2.substring(0, t).trim();
		}
		Date date = CUtils.desperateParseForDate(strBefore,sepChar);
		return date;
	} //end testCode2()
	
	static Date testCode3() {
		Date date;
		try {
			String ITEST_STR2;
			ITEST_STR2 ="2025"+(char)0x5e74+ "8"+ (char)0x6708+ "31" + (char)0x65e5 + " 07:13:43"; 
			// Letters outside A-Z and a-z are literals in a SimpleDateFormat pattern, so the CJK
			// characters must appear exactly where the pattern places them, and "MM" still accepts
			// the single digit "8". The sample thus parses to 31 August 2025, 07:13:43 in the
			// default time zone; any ParseException yields null.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy"+ (char)0x5e74 +"MM"+ (char)0x6708 +"dd"+ (char)0x65e5 +" HH:mm:ss");
			date = simpleDateFormat.parse(ITEST_STR2);
			return date;
		} catch (Exception e) {
		    return null;
		}
	}
	
	/*DateFormat:
	 * getDateInstance(): gets the date formatter with the default formatting style for the 
	 * default locale.
	getDateInstance(int style): gets the date formatter with the given formatting style for the 
	default locale.
	getDateInstance(int style, Locale locale): gets the date formatter with the given formatting 
	style and locale.
	
	Date/Time String	locale=English (US)	locale=French (France) locale=Chinese (China)
	taxDate 2/1/12	 		DateFormat.LONG	
	effectiveDate 08/08/12	DateFormat.SHORT	
	shipDate 12.6.12		 	DateFormat.SHORT	
	licenseRenewalDate 2012/9/12 	DateFormat.SHORT
	studyStart 1970年01月01日 DateFormat.FULL	
	last reboot 2011年07月03日 DateFormat.FULL	
	     2011年12月12日		DateFormat.FULL	
	*
	     August 30, 2019			DateFormat.LONG	August 30, 2019	DateFormat.LONG
	2019年8月30日		
	      2019/8/30	DateFormat.SHORT
	      */
	static Date testCode4() {
		String dateTStr = ""+2025+(char)0xb144
				+ "08"+ (char)0xc6d4
				+ "31" + (char)0xc77c
				+ " 07:13:43";
		Date date;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy" + (char)0xb144 + "MM" + (char)0xc6d4 + "dd" + (char)0xc77c +
			        "  HH:mm:ss");
			
			
			date = simpleDateFormat.parse(dateTStr);
			return date;
		} catch (Exception e) {
			// The result of this fallback call is discarded. Execution continues with a second
			// sample in month-day-year order, and the desperateParseForDate_CJK result for that
			// sample is what gets returned.
			CUtils.desperateParseForDate_CJK(dateTStr);
		}
	    dateTStr = "08"+ (char)0xc6d4
			+ "31"+(char)0xc77c
			+ "2025"+ (char)0xb144
			+ " 07:13:43";
	    Date dt2 = CUtils.desperateParseForDate_CJK(dateTStr);
	    return dt2;
	}

	//=====================  detect license codes & certificates =============

	private static boolean needRecheck(Date today,Date date, String dateStr) {
		// Returns false at once when dateStr is null or contains no '.'.
		if ((dateStr==null) || (dateStr.indexOf('.') < 0))
			return false;
		return (((date != null)) 
         && (today != null)	//if this date occurs before today's date, then maybe this is time w/ 24hour AM/PM?
		 && (date.getYear()==today.getYear())
         && (date.before(date))
		);
	}
	
	/**Extracts the date following "Expires:", else the first date found in otherDetails.
	 * This date format may differ by locale. */
	public static Date extractExpirationDate(String otherDetails, StringBuilder dateStrBuf) {
		// The buffer is emptied first so it only ever holds text from this call.
		if (dateStrBuf != null) {
			dateStrBuf.setLength(0);
		}
		if ((otherDetails == null) || (otherDetails.length()<=0))
			return null;
		int index,t;
		// Only the first, case-sensitive "Expires:" is examined, and only when a '\n' follows it.
		// A value on the text's last line without a line break skips straight to the
		// firstDateInString search over the whole text.
		index = otherDetails.indexOf("Expires:");
		if (index>=0) {	//examine what follows this key string:
			t = otherDetails.indexOf("\n", index);
			if (t>index) {
				String dateTStr = otherDetails.substring(index+"Expires:".length(), t).trim();
				if ((dateTStr != null) && (dateTStr.length()>0)) {
					
					System.out.print("Date input: " + dateTStr + "\n");
					Locale currentLocale = Locale.getDefault();
					String langTag = currentLocale.toLanguageTag();
					Locale lc1 = Locale.forLanguageTag(langTag);
					// The locale-derived formatter has its pattern replaced by MM/dd/yyyy
					// HH:mm:ss, so the time is required. A date-only value such as "08/31/2025"
					// throws here and moves on to CUtils.parseDateTimeStr.
					SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, lc1);
					dateFormat.applyPattern("MM/dd/yyyy HH:mm:ss");
					Date dtToday = new Date();
					String parsedDateStr;
				    try {
				    	Date date = dateFormat.parse(dateTStr);
				    	parsedDateStr = dateFormat.format(date);
				    	// The reformatted date part must equal the typed one, which rejects
				    	// lenient rollovers and unpadded input. "13/45/2025 10:00:00" parses to 14
				    	// February 2026 and formats as "02/14/2026", and "8/31/2025 ..." formats
				    	// as "08/31/2025", so both fall through.
				    	if ((date != null) &&
				    		!needRecheck(date, dtToday, dateTStr)
				    	        && dateTStr.split(" ")[0].equals(parsedDateStr.split(" ")[0])
				    	) {
					    	if (dateStrBuf != null)
					    		dateStrBuf.append(dateTStr); 
					    	// Debug trace to standard output; Date.getYear counts from 1900 and
					    	// getMonth from 0, hence the +1900 and +1.
					    	System.out.print("Locale: " + langTag
					    			+ ", year: " + (date.getYear()+1900)
					    			+ ", month: " + (date.getMonth()+1)
					    			+ ", date: " + date.getDate() + "\n"); 
					    	return date;
				    	}
				    } catch (Exception e) {
				    }
				    Date date = CUtils.parseDateTimeStr(dateTStr, dateStrBuf);
				    if ((date != null) && !needRecheck(date, dtToday, dateTStr)) {
				    	return date;
				    }			    
				    // Last resort. Every character up to the first separator must be a digit or
				    // one of symbols, otherwise null is returned at once without the whole-text
				    // fallback. The separator is the first of symbols other than space, colon or
				    // comma, and the loop stops right there, so later characters are not checked.
				    // For "31.08.2025 07:13:43" it is '.' at index 2.
				    String symbols = "/-.,: " + "\u5e74" + "\ub144" + "\u6708" + "\uc6d4" + "\u65e5" + "\uc77c";
				    char dateSepCh='\0';
					for (int k=0; k<dateTStr.length(); ++k) {
						char cch = dateTStr.charAt(k);
						if (!Character.isDigit(cch) && (symbols.indexOf(cch) < 0)) {
							return null;		//cannot parse, even desperately
						}
						if ((dateSepCh =='\0') 
								&& (cch !=' ') && (cch!=':') && (cch!=',')
								&& ((symbols).indexOf(cch) >=0)
								)
							dateSepCh = cch;
						if (dateSepCh!='\0')
							break;
					}//end for (all chars)
					// A value with no separator, such as "20250831", leaves dateSepCh unset and
					// falls through to firstDateInString over the whole text.
					if (dateSepCh!='\0') { //no "desperate" attempt without a separator
						// The buffer receives the whole value, time included, while only the part
						// before the first space ("31.08.2025" in the example above) is parsed.
						if (dateStrBuf != null)
				    		dateStrBuf.append(dateTStr); 
						//isolate date part from time part:
						t = dateTStr.indexOf(' ');
						String pureDate = t>0 ? dateTStr.substring(0,t).trim() : dateTStr;
						if (!pureDate.isEmpty()) {
							Date dateM = CUtils.desperateParseForDate(pureDate, dateSepCh);
							System.out.print("Used desperateParseForDat(): month: " + dateM.getMonth()
		        			+ ", date: " + dateM.getDate() + "\n");
		        			return dateM;
						}
					}
				}
			}
		}
		
		// Fallback: the first date anywhere in otherDetails, whether or not it follows "Expires:".
		return StringUtils.firstDateInString(otherDetails, dateStrBuf);
	}

	//============================================
	public static String getClientLicenseTypeStr(int snType) {
		// Codes without a case, including every server code, get the bare prefix with its trailing
		// space.
		String licenseTypeStr = "InterMapper RemoteAccess ";
		switch (snType) {
			case DALTEREN_SN_CLIENT:
				licenseTypeStr += "Serial Number";
				break;
			case HELPSYS_SKYBOTKEY_CLIENT:
				licenseTypeStr += "License Key";
				break;
			case DALTEREN_CERTIFICATE_CLIENT:
				licenseTypeStr += "License Certificate";
				break;
		}
		return licenseTypeStr;
	}

	//============================================
	/**
	 * @return true if this license type is intended for a server
	 */
	public static boolean isServerLicenseType( int licenseType) {
		// True only for codes 1, 3, 5, 6 and 7.
		return ((licenseType == DALTEREN_SN_SERVER) 
				|| (licenseType == HELPSYS_SKYBOTKEY_SERVER) 
				|| (licenseType == DALTEREN_CERTIFICATE_SERVER)
				|| (licenseType == DALTEREN_ACTIVATION_RESPONSE)
				|| (licenseType == DALTEREN_SN_FLOWS));
	}

	public static String getServerLicenseTypeStr(int snType) {
		// Unmatched codes, including every client code, return the bare prefix with its trailing
		// space.
		String licenseTypeStr = "InterMapper Server ";
		switch (snType) {
			case DALTEREN_SN_SERVER:
				licenseTypeStr += "Serial Number";
				break;
			case HELPSYS_SKYBOTKEY_SERVER:
				licenseTypeStr += "License Key";
				break;
			case DALTEREN_CERTIFICATE_SERVER:
				licenseTypeStr += "License Certificate";
				break;
			case DALTEREN_ACTIVATION_RESPONSE:
				licenseTypeStr += "Activation Response";
				break;
			case DALTEREN_SN_FLOWS:
				licenseTypeStr += "Flows Certificate";
				break;
		}
		return licenseTypeStr;
	}
	
	/**
	 * @param text  license certificate text
	 * @param detailValues  map-object in which related number/data-items are put
	 * @return  a reasonably cleaned version of the actual licence string, else ""; null if too short
	 */
	public static String parseIfLicenseCertificate(String text, Map<String, String>detailValues) {
		// Null or empty gives an empty string; text shorter than DALTEREN_CERTICATE_MIN_LEN gives
		// null.
		if ((text == null) ||  text.isEmpty())
			return "";
		if (text.length() < DALTEREN_CERTICATE_MIN_LEN)
			return null;

		int lineEndIndex;
		// The last colon ends the header: headText runs to the end of that colon's line and
		// remainText is what follows it. With no colon, or when that line is the last one,
		// remainText is the whole text trimmed of spaces, dashes and line breaks. In either case
		// it must reach DALTEREN_CERTICATE_MIN_LEN.
		int lastSemiIndex = text.lastIndexOf(':');
		lineEndIndex = StringUtils.indexOfLineEnd(text, lastSemiIndex+1, false);
		if (lineEndIndex<0)
			lineEndIndex = text.length();
		
       	String remainText = "";
		String headText = text.substring(0, lineEndIndex);
        if ((lastSemiIndex>=0) && (lineEndIndex+1< text.length())) {
        	remainText = text.substring(lineEndIndex+1);
        } else { 
        	remainText = StringUtils.trimEnds(text, " -\r\n", true); 
        }
        if (remainText.length() < DALTEREN_CERTICATE_MIN_LEN)
        	return null;
        
		if (lastSemiIndex>0) {
			String valueStr1 ="";
			String valueStr2 ="";
			String tagStr;
			int backIndex, endIndex;
			int semiIndex = headText.indexOf(':');
			StringBuilder strBuilder = new StringBuilder();
			// Header fields are walked as in parseIfSerialNumber but written to the map at once.
			// Values whose tags match none of the endings fall back in order. An all-digit value
			// becomes the device or client count, and a value holding a date becomes the
			// expiration. Anything else goes to valueStr1 if that is still empty, else to
			// valueStr2, which each later value overwrites.
			while (semiIndex >0) {
				backIndex = StringUtils.backPositionByWords(headText, semiIndex, 2, " \n\r");
				tagStr = headText.substring(backIndex,semiIndex+1).trim();
				endIndex=semiIndex+1; 
				if ((tagStr != null) && (!tagStr.isEmpty())) {
					endIndex=StringUtils.indexOfLineEnd(headText, semiIndex+1, false);
					if (endIndex < 0)
						endIndex = headText.length();
					String valueStr = headText.substring(semiIndex+1, endIndex).trim();
					if (StringUtils.endsWithSubstr(tagStr, LICENSED_TO_STR, false)) {
						detailValues.put(KEY_REGISTERED_NAME, valueStr);
					} else if (StringUtils.endsWithSubstr(tagStr,  NUM_OF_DEVICES, false)) {
						detailValues.put(KEY_DEV_CLIENT_COUNT, valueStr);
					} else if (StringUtils.endsWithSubstr(tagStr, NUM_OF_CLIENTS, false)) {
						detailValues.put(KEY_DEV_CLIENT_COUNT, valueStr);
					} else if (StringUtils.endsWithSubstr(tagStr, CONTRACT_EXPIRES, false)) {
						detailValues.put(KEY_EXPIRATION_DATE, valueStr);
					} else if (StringUtils.allDecimalDigits(valueStr, 0,-1)) {
						//last resort: an untagged number is taken as the count
						detailValues.put(KEY_DEV_CLIENT_COUNT, valueStr);
					} else if (StringUtils.firstDateInString(valueStr, strBuilder) !=null) {
						detailValues.put(KEY_EXPIRATION_DATE, strBuilder.toString());
					} else {
						if (valueStr1.isEmpty())
							valueStr1 = valueStr;
						else
							valueStr2 = valueStr;
					}
				}
				semiIndex = headText.indexOf(':', endIndex);
			} //end while (loop through fields & values) 
			
			// Lacking a "licensed to:" tag, the shorter spare value becomes the name, with ties
			// going to valueStr1; for spares of 9 and 35 characters the 9-character one wins. A
			// name decoded from the certificate body below can replace it.
			if (!detailValues.containsKey(KEY_REGISTERED_NAME)) {
				String name = (valueStr1.length() <=valueStr2.length()) ? valueStr1 : valueStr2;
				detailValues.put(KEY_REGISTERED_NAME, name);
			}
		}

		 // getCertificateContent cuts away the marker lines, and leftover dashes are trimmed from
		 // both ends before the base-64 run is searched.
		 if (remainText.indexOf(KEY_GENIRIC_CERTIFICATE) >=0)
        	remainText = getCertificateContent(remainText);

        if (remainText.indexOf("--") >=0)
        	remainText = StringUtils.trimEnds(remainText, " -\r\n\t", true);
        
		// The run search is bounded to between 256 and 640 characters, and the literals 60 and 10
		// equal DALTEREN_CERTICATE_MIN_LINELEN and DALTEREN_CERTICATE_MAX_LINES. A null result
		// counts as empty.
		remainText = StringUtils.getLongestContinuousSubString(remainText, " \t:", "-", 60,10,DALTEREN_CERTICATE_MIN_LEN,DALTEREN_CERTICATE_MAX_LEN); 
		if (remainText == null )
			remainText ="";
		int len = remainText.length();
		// Only lengths from 256 up to 639 are decoded; exactly DALTEREN_CERTICATE_MAX_LEN is
		// rejected.
		if (len < DALTEREN_CERTICATE_MIN_LEN)
			remainText ="";
		else if (len < DALTEREN_CERTICATE_MAX_LEN) {
			//base-64 decode, then test the lines for a name and a serial number:
			boolean bFoundLicense = false;
			// The run is base-64 decoded into text with the platform default charset and split on
			// runs of line breaks. All-digit lines are skipped without counting. The first other
			// line is the name candidate, and the first later line with at least four dashes that
			// passes isPossibleDalterenSerialNumber is the serial number.
			byte[] bytes = Base64Util.decode(remainText);
			String decodedString = new String(bytes);
			String splitStrs[] = decodedString.split("[\r\n]+");
			if ((splitStrs == null)	|| (splitStrs.length<=0)) {
				//this cannot be a license certificate if it cannot be converted to actual lines?
			} else {
				int strIndex=0;
				String possibleName="";
				for (int index=0; (index<splitStrs.length) && !bFoundLicense; ++index) {
					if ((splitStrs[index] != null) && (!StringUtils.allDecimalDigits(splitStrs[index], 0,-1))) {
						if (strIndex ==0)
							possibleName = splitStrs[index];
						else {
							if ((StringUtils.getSubStrCount(splitStrs[index], "-") >= 4)
									&& (SerialNumber.isPossibleDalterenSerialNumber(splitStrs[index]) ==0)											  	
							) {
								// On success the decoded serial number, the base-64 run and the
								// decoded name are stored, the name overwriting any value taken
								// from the header. The method returns the base-64 run, not the
								// decoded text.
								detailValues.put(KEY_FOUND_SN_STR, splitStrs[index]);
								detailValues.put(KEY_FOUND_LICENCE_STR, remainText);
								detailValues.put(KEY_REGISTERED_NAME, possibleName);
								bFoundLicense = true;
							}
						}
						++strIndex;	
					}
				}
				// A body without a recognisable serial-number line is not taken as a certificate,
				// so an empty string is returned.
				if (!bFoundLicense)
					remainText = "";
			}
		} else {
			remainText ="";
		}
		return remainText;
	}//end parseIfLicenseCertificate()

	/**@return a readable summary of the serial number: registration, type, expiration and counts */
	static String formatDetailsForSN(SerialNumber sn, Map<String, String> detailValues) {
		// The registered name, seed and type string always come first; what follows depends on the
		// seed, and a null seed adds nothing more.
		String detailedStr = "Registered to: " + sn.getRegisteredName() + "\n";
		detailedStr += sn.getSeed() + ", ";
		detailedStr += sn.getTypeString();
		String seedStr = sn.getSeed();
		if ((seedStr != null) && !seedStr.equalsIgnoreCase("IMFlows")) {
			// Non-expiring versions label the date as the service contract's end; the date text
			// comes from the serial number itself, not from detailValues.
			if (sn.isNonExpiringVersion()) {
				detailedStr += "\nService Contract Expires: " + sn.getExpirationString() + "\n";
			} else {
				detailedStr += "\nExpires: " + sn.getExpirationString() + "\n";
			}
			if (sn.isValidServerLicense()) {
				int count = sn.getNumberOfDevices();
				String countStr = Integer.toString(count);
				// A count of 0 is shown as Unlimited, and a seed matching the pool literal labels
				// the count as clients instead of devices.
				if (count == 0)
					countStr = "Unlimited";
				if (seedStr.equalsIgnoreCase("IMRemoteAccessPool")) {
					detailedStr += "Number of RemoteAccess Clients: " + countStr + "\n";
				} else {
					detailedStr += "Number of Devices: " + countStr + "\n";
				}
			}
		} else if ((seedStr != null) && seedStr.equalsIgnoreCase("IMFlows")) {
			//Flows details come from the parsed text, not from the serial number itself
			boolean showFinePrint = false;
			// For the flows seed, expiration and exporter count come from the map filled by
			// parseIfSerialNumber. If either is missing, a placeholder is shown and the two-line
			// note is appended.
			String expirationDate = detailValues.get(KEY_EXPIRATION_DATE);
			if (expirationDate == null) {
				expirationDate = "<cannot be determined>";
				showFinePrint = true;
			}
			if (sn.isNonExpiringVersion()) {
				detailedStr += "\nService Contract Expires: " + expirationDate + "\n";
			} else {
				detailedStr += "\nExpires: " + expirationDate + "\n";
			}
			String numExporters = detailValues.get(KEY_FLOWS_EXPORTERS);
			if (numExporters == null) {
				numExporters = "<cannot be determined>";
				showFinePrint = true;
			}
			detailedStr += "Number of Flows Exporters: " + numExporters + "\n";
			if (showFinePrint) {
				detailedStr += "(This client cannot parse Flows serial numbers. Click 'Register' to send\n";
				detailedStr += " it to the Flows server, then view its details in a Flows window.)";
			}
		}
		return detailedStr;
	}
	
	/**
	 * Extract the content of the certificate
	 */
	public static String getCertificateContent(String certCandidate) {
		// A non-negative result is used as an index into certificateEnds for the end marker found;
		// a negative one sends the search to the generic fallback.
		int arrIndex = StringUtils.indexOfFirstContainedSubtr(certCandidate, 0, certificateEnds, true); 
		int startIndex = -1;
		int endIndex = -1;
		if (arrIndex >= 0) {
			// The end is the first occurrence of that marker. When it lies at least 34 characters
			// in and 34 or more characters follow the end of its line, the end moves to the text's
			// length. The position is then moved to a line start by indexOfLineStart.
			endIndex = certCandidate.indexOf(certificateEnds[arrIndex]);
			if (endIndex>=34) {
				int lineEnd = StringUtils.indexOfLineEnd(certCandidate, endIndex, false);
				if (certCandidate.length()-lineEnd>=34)	//unterminated end (needs \n\r or \r\n)
					endIndex =certCandidate.length();
				endIndex = StringUtils.indexOfLineStart(certCandidate, endIndex, false);
			}
			// The matching start marker is searched backwards from the end, so the nearest one
			// before it wins; content begins after it, or at 0 when it is absent.
			startIndex = certCandidate.lastIndexOf(certificateStarts[arrIndex], endIndex);
			if (startIndex>=0) 
				startIndex += certificateStarts[arrIndex].length();
			else
				startIndex = 0;
		} else {//otherwise, find first [HELSYSTEMS| DALTEREN] SOFTWARE CERTIFICATE that precedes last END.
			// Fallback for end markers not in the table: the last "END " is accepted when the next
			// "SOFTWARE CERTIFICATE" after it begins before that line ends, or when none follows
			// at all, since indexOf then gives -1. The start is the last "SOFTWARE CERTIFICATE"
			// before that end.
			int localIndex = certCandidate.lastIndexOf("END ");
			if (localIndex >=0 ) {
				int lineEnd = StringUtils.indexOfLineEnd(certCandidate,localIndex, false);
				int otherIndex = certCandidate.indexOf("SOFTWARE CERTIFICATE",localIndex);
				if (otherIndex<lineEnd) {
					endIndex = StringUtils.indexOfLineStart(certCandidate,localIndex, false);
				}
			}
			if (endIndex>0) {
				startIndex =certCandidate.lastIndexOf("SOFTWARE CERTIFICATE", endIndex);
				if (startIndex>=0) 
					startIndex += "SOFTWARE CERTIFICATE".length();
				else
					startIndex = 0;
			}
		}
		// From the start position the rest of the marker's line and any following CR or LF
		// characters are skipped, so content begins on the first body line.
		if (startIndex>=0) {
			startIndex = StringUtils.indexOfLineEnd(certCandidate,startIndex, false);
			while ((startIndex<certCandidate.length()) && ("\r\n".indexOf(certCandidate.charAt(startIndex))>=0))
				++startIndex;
		}

		// Without a usable start-before-end range the input comes back unchanged, so callers
		// always get text to search.
		return ((startIndex>= 0) && (endIndex > startIndex)) ? certCandidate.substring(startIndex,endIndex) : certCandidate;
	}
	
	//=============================================

	/**
	 * @param licenseCandidate  serial number, license key, certificate, or activation candidate to test
	 * @param connection   used to check whether a trial key is covered by a server subscription; may be null
	 * @param detailValues  receives the extracted details
	 * @param bDoActualRegister  passed on to the serial number check
	 * @param expectedLicenses  EXPECT_CLIENT_LICENSE, EXPECT_SERVER_LICENSE, or EXPECT_BOTH_LICENSES
	 * @return one of:  DALTEREN_SN_CLIENT, DALTEREN_SN_SERVER, HELPSYS_SKYBOTKEY_CLIENT, HELPSYS_SKYBOTKEY_SERVER, DALTEREN_CERTIFICATE_CLIENT, DALTEREN_CERTIFICATE_SERVER, DALTEREN_ACTIVATION_RESPONSE, DALTEREN_SN_FLOWS, or
	 *       -1 if no valid license was detected
	 */
	public static int validateTextAreaInput(
			String licenseCandidate, 
			IMConnection connection,
			Map<String, String> detailValues,
			boolean bDoActualRegister, byte expectedLicenses) {
		// The map is cleared before anything else, so only this call's findings remain. Trimming
		// happens only when a space occurs, so text without spaces keeps any leading or trailing
		// line breaks.
		detailValues.clear();
		if (licenseCandidate.indexOf(" ") >=0)
			licenseCandidate = licenseCandidate.trim();
		// Pasted text starting with "Error" or "error" returns -1 and leaves the map empty,
		// without even a KEY_DETAILS_OTHER message.
		if (licenseCandidate.startsWith("Error") || licenseCandidate.startsWith("error"))
			return -1;	//no, it is not a license string
		int preDerterminedType = -1;
		int strLen = (licenseCandidate==null) ? 0 : licenseCandidate.length();
		if ((licenseCandidate==null) || (strLen==0)) {
			detailValues.put(LicenseStringUtils.KEY_REGISTERED_NAME, "");
			detailValues.put(KEY_DETAILS_OTHER, 
					GUIResources.getText("errors", "Invalid license string (empty).")
					);			
			detailValues.put(KEY_ERROR_MESSAGE, 
						GUIResources.getText("errors", "The Serial Number field cannot be left empty.")
						);
			return -1;
		} else if (strLen < 34) {
			// Too short: if the localized format text is missing or empty, nothing is written to
			// the map and only -1 is returned.
			String format = GUIResources.getText("errors", "Invalid license string (too short, length {0}).");
			if ((format == null) ||format.isEmpty()) 
				;
			else {
				String formattedText =  MessageFormat.format(format, strLen);
				detailValues.put(LicenseStringUtils.KEY_REGISTERED_NAME, "");
				detailValues.put(KEY_DETAILS_OTHER, formattedText); 
			}
			return -1;
		} else if (strLen > LicenseStringUtils.DALTEREN_CERTICATE_MAX_LEN_RAW) {
			//all further tests would fail:
			final String formatStr = GUIResources.getText("errors", "Invalid license string (too long, length {0}).");
			String tempStr =  MessageFormat.format(formatStr, licenseCandidate.length());
			detailValues.put(LicenseStringUtils.KEY_REGISTERED_NAME, "");
			detailValues.put(KEY_DETAILS_OTHER, tempStr);
			return -1;
		} else if (strLen > LicenseStringUtils.DALTEREN_ACTIVATION_RESP_MIN_LEN) {
			// Pre-classification by markers, in priority order: activation markers with "hostid=",
			// certificate labels, then server, client and flows serial labels, each with its seed
			// text. The chosen type decides which sections below run. Serial-number types run only
			// parseIfSerialNumber, 5 runs only the certificate section and 6 only the activation
			// section. The license-key section runs only when nothing was pre-classified.
			if (((licenseCandidate.indexOf(ACTIVATION_RESPONSE_START) >=0)
						|| (licenseCandidate.indexOf(ACTIVATION_RESPONSE_END) >=0))
					&& (licenseCandidate.indexOf("hostid=") >=0)) {
				preDerterminedType = DALTEREN_ACTIVATION_RESPONSE;
			} else if ((licenseCandidate.indexOf("SOFTWARE CERTIFICATE") >=0) 
					&& ((licenseCandidate.indexOf(LicenseStringUtils.KEY_DTW_SERVER_CERTIFICATE) >=0) 
							|| (licenseCandidate.indexOf(LicenseStringUtils.KEY_DTW_CLIENTPOOL_CERTIFICATE) >=0) 	)	) { 
				preDerterminedType = DALTEREN_CERTIFICATE_SERVER;
			} else if ((licenseCandidate.indexOf(LicenseStringUtils.KEY_DTW_SERVER_SN) >=0) 
						&& (licenseCandidate.indexOf("InterMapper-") >=0) 	)  { 
				preDerterminedType = DALTEREN_SN_SERVER;		//server serial number
			} else if ((licenseCandidate.indexOf(LicenseStringUtils.KEY_DTW_CLINET_SN) >=0)
						&& (licenseCandidate.indexOf("IMRemoteAccess-") >=0))	{
				preDerterminedType = DALTEREN_SN_CLIENT;		//client serial number
			} else if ((licenseCandidate.indexOf(LicenseStringUtils.KEY_DTW_FLOWS_SN) >=0)
						&& (licenseCandidate.indexOf(flowsPrefix) >=0))	 {
				preDerterminedType = DALTEREN_SN_FLOWS;
			} else {	//NOT already  parsed/assigned by seed:
				String logest = "";
				if (licenseCandidate.indexOf(LicenseStringUtils.KEY_GENIRIC_CERTIFICATE) >=0) {
					String certContent = getCertificateContent(licenseCandidate);
					int maxLen = Math.min(certContent.length(), 960);
					logest = StringUtils.getLongestContinuousSubString(certContent, " \t:", "-", 34,DALTEREN_CERTICATE_MAX_LINES,34,maxLen);
				} else {
					int maxLen = Math.min(licenseCandidate.length(), 960);
					logest = StringUtils.getLongestContinuousSubString(licenseCandidate, " \t:", "-", 34, DALTEREN_CERTICATE_MAX_LINES,34,maxLen);
				}
				if ((logest == null) || (logest.length()<34)) {
	  				detailValues.put(LicenseStringUtils.KEY_REGISTERED_NAME, "");
					detailValues.put(KEY_DETAILS_OTHER, "Invalid license string (no license detected).");			
					return -1;
				} else if (logest.length() > 853) {
					final String formatStr = GUIResources.getText("errors", "Invalid license string (too long, length {0}).");
					String tempStr =  MessageFormat.format(formatStr, licenseCandidate.length());
					detailValues.put(LicenseStringUtils.KEY_REGISTERED_NAME, "");
					detailValues.put(KEY_DETAILS_OTHER, tempStr);
					return -1;
				}
				//otherwise, this seems to have a long continuous substring, and not too many lines...
			}
		}
		
		// Noise lines are stripped only now, so the pre-classification above saw the raw text
		// while every parser below sees the cleaned one.
		if (licenseCandidate.indexOf(':') >= 0) {
			licenseCandidate = standardizeLicenseString(licenseCandidate);	//strip extraneous stuff from anything with ':' marks in it, as possible serial-number or license string
		}
		// With both bits set, neither "not a valid ... license" note is added below, and an
		// invalid result is worded as a server failure.
		boolean bExpectClient = (expectedLicenses & EXPECT_CLIENT_LICENSE) != 0; 
		boolean bExpectServer = (expectedLicenses & EXPECT_SERVER_LICENSE) != 0; 
		int licenseType = -1;
		
		// === FIRST, did user type in an interMapper/Dalteren 'legacy' style serial number
		String foundLicense="";
		if  ((preDerterminedType <0) 
				|| (preDerterminedType==DALTEREN_SN_SERVER) || (preDerterminedType==DALTEREN_SN_CLIENT) || (preDerterminedType==DALTEREN_SN_FLOWS)) {
			foundLicense = parseIfSerialNumber(licenseCandidate, detailValues);
			if ((foundLicense != null) && !foundLicense.isEmpty()) {
				// A string beginning with flowsPrefix bypasses the serial-number object's validity
				// checks and succeeds only with a registered name. An empty name, or one starting
				// with the prefix or with the phrases "This serial number" or "through", gets a
				// message and leaves licenseType at -1.
				boolean isFlows = foundLicense.startsWith(flowsPrefix);
				String registeredName = detailValues.get(KEY_REGISTERED_NAME);
				SerialNumber sn = checkForClientSerial(registeredName, foundLicense, bDoActualRegister);
				if (isFlows) {
					//a Flows serial number needs a registration name
				    String trimmed = registeredName!=null ? registeredName.trim() : null;

					if (registeredName==null || trimmed==null || trimmed.isEmpty() || trimmed.startsWith(flowsPrefix) || trimmed.startsWith("This serial number") || trimmed.startsWith("through")) {
					    detailValues.put(LicenseStringUtils.KEY_DETAILS_OTHER,
							"A registration name must be supplied with a Flows license key");
					}
					else {
					    String details = formatDetailsForSN(sn, detailValues);
					    detailValues.put(LicenseStringUtils.KEY_DETAILS_OTHER, details);
					    detailValues.put(LicenseStringUtils.KEY_FOUND_LICENCE_STR, foundLicense);
					    licenseType = DALTEREN_SN_FLOWS;
					}
				}
				else if (sn != null && sn.isValidLicense()) {
					if (sn.isValidClientLicense()) {
						licenseType = DALTEREN_SN_CLIENT;
					} else if (sn.isValidServerLicense()){
						licenseType = DALTEREN_SN_SERVER;
					}
					String details = formatDetailsForSN(sn, detailValues);
				    if (bExpectClient && (!sn.isValidClientLicense()) && !bExpectServer) {
				    	details += "\n(This is not a valid client license.)";
				    } if (bExpectServer && (!sn.isValidServerLicense()) && !bExpectClient) {
				    	details += "\n(This is not a valid Server license.)";
				    }
				    detailValues.put(LicenseStringUtils.KEY_DETAILS_OTHER, details);
				    detailValues.put(LicenseStringUtils.KEY_FOUND_LICENCE_STR, foundLicense);
				} else {
					// The failure message names the server when that bit is set, else the client,
					// else neither. When a serial-number object exists, its code string is stored
					// and any positive error's text is appended.
					String strText = "";
					if (bExpectServer) {
						strText =  "Not a valid Server license";
					} else if (bExpectClient) {
						strText = "Not a valid Client license";
					} else {
						strText = "Not a valid license";
					}
					if (sn!=null) {
						detailValues.put(LicenseStringUtils.KEY_FOUND_LICENCE_STR, sn.getCodeString());
						if (sn.getSNError() >0) {
							strText += " : " + SerialNumber.getSNErrorString(sn.getSNError()); 
						}
					}
					detailValues.put(LicenseStringUtils.KEY_DETAILS_OTHER,  strText);
				}
			}
		}

		//---------------ELRATIA license keys-----------------
		if  ((licenseType<0) && (preDerterminedType<0)) {	//if not regarded as a serial number, then maybe it is a ElraTia License Key
			// License keys are tried only for input that was not pre-classified, and
			// checkLicenseKey already fills the registered name and found string.
			EnterpriseProductLicense prodLicense = checkLicenseKey(licenseCandidate, null, detailValues);
			if ((prodLicense != null)
					) {
				LicenseKey licenseKey = (prodLicense==null) ? null : prodLicense.getLicenseKey();
				if (licenseKey != null) {
					if (licenseKey.isValidClientLicenseKey()) { 
						licenseType = HELPSYS_SKYBOTKEY_CLIENT;
					} else if (licenseKey.isValidServerLicenseKey()) { 
						licenseType = HELPSYS_SKYBOTKEY_SERVER;
						boolean changedTrialToSubscription = false;
						// A server trial key (type 0) is offered to the server reached through
						// connection when at least one count is usable: devices or pool above 0,
						// or exporters 0 or more, so an exporter count of 0 alone suffices. A yes
						// changes the key's type to 3 in place, so the summary below reads
						// Subscription.
						if (licenseKey.getKeyType() == 0) {		//trial key
							// ask the server whether a subscription license covers this trial key
							long expirationDate = licenseKey.getExpirationDate();
							int numDevices;
							int poolSize;
							int numExporters;
							boolean hasValidNumbers = false;
							if (connection != null) {
								numDevices = licenseKey.getNumDevices();
								poolSize = licenseKey.getPoolSize();
								numExporters = licenseKey.getNumExporters();
								hasValidNumbers = (numDevices > 0 || poolSize > 0 || numExporters >= 0);
								if (hasValidNumbers) {
									if (connection.hasServerSubscriptionLicense(numDevices, poolSize, numExporters,expirationDate)) {
										changedTrialToSubscription = true;
										licenseKey.setKeyType(3);		//subscription key
									}
								}
							}
						}
					}

					String details = "";
					// Key types outside 0 to 3 add no word, so the summary then begins with ", ".
					switch (licenseKey.getKeyType()) {
						case 0: 		//trial
							details += "Trial";
							break;
						case 1: 		//permanent
							details += "Permanent";
							break;
						case 2: 		//enterprise
							details += "Enterprise";
							break;
						case 3:			//subscription
							details += "Subscription";
							break;
					}
					// Bit 0 of the flags adds the NFR marker after the type word.
					if ((licenseKey.getFlags() & 1) > 0) {		//NFR flag
						details += " (NFR), ";
					} else {
						details += ", ";
					}
					if (licenseKey.getHardwareCode().equals("0000000000")) {
						details += "Any host";
					} else {
						details += "Host locked";
					}
					String expirationDate = licenseKey.getExpirationDateAsString();
					// An expiration of 0 is reported as invalid; for permanent keys (type 1) the
					// date is labelled as the service contract's end.
					if (licenseKey.getExpirationDate() == 0) {
						expirationDate = "Expiration is invalid";
					}
					if (licenseKey.getKeyType() == 1) {
						details += "\nService Contract Expires: " + expirationDate + "\n";
					} else {
						details += "\nExpires: " + expirationDate + "\n";
					}
					// Counts from 1 to 999998 are printed, exactly 999999 prints Unlimited, and 0
					// or negative counts leave their line out; counts appear only for valid server
					// keys.
					if (licenseKey.isValidServerLicenseKey()) {
						int ndevices = licenseKey.getNumDevices();
						if ((ndevices > 0) && (ndevices < 999999)) {
							details += "Number of Devices: " + licenseKey.getNumDevices() + "\n";
						} else if (ndevices == 999999) {
							details += "Number of Devices: Unlimited\n";
						}
						int imraPool = licenseKey.getPoolSize();
						if ((imraPool > 0) && (imraPool < 999999)) {
							details += "Number of RemoteAccess Seats: " + imraPool + "\n";
						} else if (imraPool == 999999) {
							details += "Number of RemoteAccess Seats: Unlimited\n";
						}
						int exporters = licenseKey.getNumExporters();
						if ((exporters > 0) && (exporters < 999999)) {
							details += "Number of Flows Exporters: " + exporters + "\n";
						} else if (exporters == 999999) {
							details += "Number of Flows Exporters: Unlimited\n";
						}
					}
				    if (bExpectClient && (!licenseKey.isValidClientLicenseKey()) && !bExpectServer) {
				    	details += "\n(This is not a valid client license.)";
				    }
				    if (bExpectServer && (!licenseKey.isValidServerLicenseKey()) && !bExpectClient) {
				    	details += "\n(This is not a valid Server license.)";
				    }
				    detailValues.put(LicenseStringUtils.KEY_DETAILS_OTHER, details);
				    // The found string becomes the license code of the parsed key, replacing
				    // whatever earlier sections put there.
				    detailValues.put(LicenseStringUtils.KEY_FOUND_LICENCE_STR, prodLicense.getLicenseCode());
				}
			}
		}

		//------------Dalteren license certificates-----------------
		if ((licenseType < 0) && ((preDerterminedType < 0) || (preDerterminedType==5))) {
			// Certificates are tried when nothing was pre-classified or the input was
			// pre-classified as 5. Client and server certificate labels both lead to 5, and the
			// decoded serial number decides between DALTEREN_CERTIFICATE_CLIENT and
			// DALTEREN_CERTIFICATE_SERVER.
			foundLicense = parseIfLicenseCertificate(licenseCandidate, detailValues);	 
			if ((foundLicense != null) && !foundLicense.isEmpty()) {
				String registeredName = detailValues.get(KEY_REGISTERED_NAME);
				String snStr = detailValues.get(KEY_FOUND_SN_STR);
				boolean bUISetupDone = false; 
				if ((snStr!=null) && !snStr.isEmpty()) { 
					SerialNumber sn;
					// The embedded serial number is always checked with bDoActualRegister false,
					// whatever the caller passed.
					sn = checkForClientSerial(registeredName, snStr, false);
					if (sn!=null 
							&& sn.isValidLicense()) {
						if (sn.isValidClientLicense()) {
							licenseType = DALTEREN_CERTIFICATE_CLIENT;
						} else if (sn.isValidServerLicense()) {
							licenseType = DALTEREN_CERTIFICATE_SERVER;
						}
						//else we detect nothing.
						String details = formatDetailsForSN(sn, detailValues);
					    if (bExpectClient && (!sn.isValidClientLicense()) && !bExpectServer) {
					    	details += "\n(This is not a valid client license.)";
					    } if (bExpectServer && (!sn.isValidServerLicense()) && !bExpectClient) {
					    	details += "\n(This is not a valid Server license.)";
					    }
					    detailValues.put(LicenseStringUtils.KEY_DETAILS_OTHER, details);
					    detailValues.put(LicenseStringUtils.KEY_FOUND_LICENCE_STR, foundLicense);
					} else {
						String strText = "";
						if (bExpectServer) {
							strText =  "Not a valid Server license";
						} else if (bExpectClient) {
							strText = "Not a valid Client license";
						} else {
							strText = "Not a valid license";
						}
						if (sn !=null) {
							detailValues.put(LicenseStringUtils.KEY_FOUND_LICENCE_STR, foundLicense);
							if (sn.getSNError() >0) {
								strText += " : " + SerialNumber.getSNErrorString(sn.getSNError()); 
							}
						}
					    detailValues.put(LicenseStringUtils.KEY_DETAILS_OTHER,  strText);
					}
					
					// A typed certificate returns at once, skipping the summary below and the
					// activation section.
					if (licenseType >= 0) {
						return licenseType;
					}
				}
				if (!bUISetupDone) {
					//no usable serial number inside: show what was parsed from the text
					String possibleNumberStr;
					// The fallback summary lists the device or client count when one was parsed,
					// then the expiration entry from the map, and replaces KEY_DETAILS_OTHER.
					String detailedStr = "";
					possibleNumberStr = detailValues.get(KEY_DEV_CLIENT_COUNT);
					if ((possibleNumberStr !=null) && !possibleNumberStr.isEmpty()) {
						detailedStr = "Devices: " + possibleNumberStr + ", ";
				    }
					detailedStr += "Expiring on: " + detailValues.get(KEY_EXPIRATION_DATE);
				    detailValues.put(LicenseStringUtils.KEY_DETAILS_OTHER, detailedStr); 
				}	
			}
		}	
			
		if ((licenseType < 0) && ((preDerterminedType < 0) || (preDerterminedType==6))) {
			// Activation responses are matched on the standardized text. The sentinel "Invalid
			// input." means no match, and parseIfActivationResponse may have left a hint about an
			// incomplete response in KEY_DETAILS_OTHER.
			foundLicense = parseIfActivationResponse(licenseCandidate, detailValues);	//depends upon pre-cleaned text format	
			if ((foundLicense != null ) && !foundLicense.isEmpty()) {
				if (foundLicense.equalsIgnoreCase("Invalid input.")) {
					licenseType = -1;
				} else {
					licenseType = DALTEREN_ACTIVATION_RESPONSE;
				}
			} 
		}
		// The generic message is added only when no section left its own explanation.
		if (licenseType  < 0) {
			String error = detailValues.get(KEY_DETAILS_OTHER);
			if ((error == null) || error.isEmpty()) {
				detailValues.put(LicenseStringUtils.KEY_DETAILS_OTHER, "Invalid license string (no license detected).");			
			}
		}
		return licenseType;
	}

	//-----------------------------------------------------
	
	static SerialNumber checkForClientSerial(String name, String serialNumCandidate, boolean bDoActualRegister) {
		// With a name, the serial number is fully registered to it; without one, only
		// partialRegister runs. A new object is always returned, so callers read validity and
		// error codes from it rather than testing for null.
		SerialNumber sn = new SerialNumber();
		if ((name != null) && !name.isEmpty()) {
			sn.registerTo(name, serialNumCandidate);
		} else {
			sn.partialRegister(serialNumCandidate);
		}
		boolean bIsClientSN = false;
		if (sn.isValidClientLicense()) {
			bIsClientSN = true;
		} else if ((sn.getSNError() == 2)		//seed error
				|| (sn.getSNError() == 3)  ) {	//format error
			//nothing to do
		} else {
			String seed = sn.getSeed();
			bIsClientSN = SerialNumber.isClientSNSeed(seed);	
		}
		return sn;
	}
	
	/**@return the license parsed from licenseKey, else null */
	public static EnterpriseProductLicense checkLicenseKey(String licenseKey, String userId, Map<String, String> detailValues) {
		// On success the registered name becomes the key's subsystem name followed by " License
		// Key", otherwise blank, and KEY_FOUND_LICENCE_STR gets the license code. On failure the
		// map is untouched and null is returned.
		EnterpriseProductLicense prodLicense = parseIfTrialLicenseKey(licenseKey);
		if (prodLicense != null) {
			if ((prodLicense.getLicenseKey() !=null) 
					&& !prodLicense.getLicenseKey().getSubsystem().equals("")
					) {
				detailValues.put(KEY_REGISTERED_NAME, prodLicense.getLicenseKey().getSubsystem() + " License Key");
			} else {
				detailValues.put(KEY_REGISTERED_NAME, "");
			}
           	detailValues.put(KEY_FOUND_LICENCE_STR, prodLicense.getLicenseCode());
		}
		return prodLicense;
	}
	//===========================

	public static boolean checkSNForError(SerialNumber sn, String registeredName, Map<String, String>statusNError) {
        // The return value stays true except for a registered-name mismatch in state 0, where
        // false tells the caller not to offer a retry.
        boolean bRetry = true;

        int state = sn.getSNState();
        String status =
            GUIResources.getText("errors", "Please re-enter your license key.");
        String reason =
            GUIResources.getText(
                "errors",
                "{0} is invalid.");
        // Defaults are a generic re-enter status and a reason naming the code string. The map is
        // cleared and given these at once, and every case below changes only the local strings and
        // the retry flag.
        reason = MessageFormat.format(reason, sn.getCodeString());

        statusNError.clear();

        statusNError.put(LicenseStringUtils.KEY_SNCHECK_STATUS, status);
        statusNError.put(LicenseStringUtils.KEY_SNCHECK_REASON, reason);
        
        // States 0, 1, 2 and 11 have their own texts. Within state 0 the serial-number error picks
        // the reason, and an unlisted error keeps the default reason.
        switch(state)
        {
        case 0:		//dead license
            {
                int error = sn.getSNError();

                switch(error)
                {
                case 3:		//format error
                    reason =
                        GUIResources.getText(
                            "errors",
                            "{0} is not a valid format.");
                    reason =
                        MessageFormat.format(
                            reason,
                            sn.getCodeString());
                    break;

                case 2:		//seed error
                    reason =
                        GUIResources.getText(
                            "errors",
                            "This program will only accept serial numbers that begin with \"{0}\".");
                    reason =
                        MessageFormat.format(
                            reason,
                            "IMRemoteAccess");
                    break;

                case 4:		//platform error
                    reason =
                        GUIResources.getText(
                            "errors",
                            "{0} will not work on this host computer.");
                    reason =
                        MessageFormat.format(
                            reason,
                            sn.getCodeString());
                    break;

                case 5:		//type error
                    reason =
                        GUIResources.getText(
                            "errors",
                            "{0} does not recognize this license type.");
                    reason =
                        MessageFormat.format(
                            reason,
                            AppInfo.getAppName());
                    break;

                case 7:		//registered name error
                    reason =
                        GUIResources.getText(
                            "errors",
                            "The Registered Name \"{0}\" does not match the name expected by this serial number.");
                    reason = MessageFormat.format(reason, registeredName);
                    bRetry = false;
                    break;

                default:
                    break;
                }

            }
            break;

        case 1:		//beta license
            status =
                GUIResources.getText(
                    "errors",
                    "The serial number you entered is not valid for this version.");
            reason =
                GUIResources.getText(
                    "errors",
                    "This program requires a BETA serial number.");
            break;

        case 2:		//yearly license expired
            status =
                GUIResources.getText(
                    "errors",
                    "The license you entered is not valid for this version.");
            reason =
                GUIResources.getText(
                    "errors",
                    "Your maintenance contract ended on {0,date,long}.");
            reason =
                MessageFormat.format(reason, new Object[] {sn.getServiceContractExpirationDate().getTime()
                });
            break;

        case 11:	//CNSL license
            status =
                GUIResources.getText(
                    "errors",
                    "The serial number you entered is not valid for this version.");
            reason =
                GUIResources.getText(
                    "errors",
                    "CNSL serial numbers are not usable with this software.");
            break;

        default:
            {
                // Any other state checks dates: a past demo manufacture date gives one expiry
                // reason, otherwise a past expiration date gives another, and otherwise the
                // default reason stays.
                GenericDate exp = sn.getDemoManufactureDate();

                if (exp.isPast())
                {
                    reason =
                        GUIResources.getText(
                            "errors",
                            "This license expired on {0,date,long}.");
                   reason = MessageFormat.format(reason, exp.getTime());
                } else
                {
                    if (sn.getExpirationDate().isPast())
                    {
                        reason =
                            GUIResources.getText(
                                "errors",
                                "This license expired at {0,date,short}.");
                        reason = MessageFormat.format(reason, sn.getExpirationDate().getTime());
                    }
                }
            }
            break;
        }
        // The final texts are written again, replacing the defaults put in above.
        statusNError.put(KEY_SNCHECK_STATUS, status);
        statusNError.put(KEY_SNCHECK_REASON, reason);
        return bRetry;
    }

	//================================

	/**this actually can validate less; only actual activation-responses, without extra commentary */
	public static String parseIfActivationResponse(String text, Map<String, String>detailValues) {
		// Null or empty input returns an empty string, unlike the "Invalid input." returned for
		// non-matching text.
		if ((text == null) ||   text.isEmpty()) 
			return "";
		
		//expected layout: begin marker, LICENSE line, hostid, _ck and sig fields, end marker
		StringBuffer regex = new StringBuffer();
		// The response must appear as one block. It opens with a begin marker carrying four dashes
		// on each side, followed by a LICENSE line whose product word starting with "im" is
		// captured as group 1. Then come a hostid line and _ck and sig fields with literal '&'
		// characters, and an end marker with five dashes on each side closes it. Any run of
		// whitespace may separate the parts, and find lets other text surround the block.
		regex.append("---- BEGIN DALTEREN ACTIVATION RESPONSE ----\\s+");
		regex.append("LICENSE dalteren (im\\w*) 1 permanent uncounted&\\s+");
		regex.append("hostid=dartware02=............t[^\\s]+\\s+");
		regex.append("_ck=[^\\s]+\\s+sig=\"[^\\s]+&\\s+");
		regex.append("[^\\s]+\"&\\s+");
		regex.append("----- END DALTEREN ACTIVATION RESPONSE -----");
		
		Pattern pattern = Pattern.compile(regex.toString());
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			// Group 1 is the word after "dalteren" that starts with "im". Values other than "im"
			// or "imra" are still accepted but leave KEY_DETAILS_OTHER unset.
			String product = matcher.group(1);
			if (product.equalsIgnoreCase("im")) {
				detailValues.put(KEY_DETAILS_OTHER, "\nProduct: InterMapper Server");
				
			} else if (product.equalsIgnoreCase("imra")) {
				detailValues.put(KEY_DETAILS_OTHER, "\nProduct: InterMapper Remote Access Pool");
			}
			
				// The whole matched block, markers included, is both stored and returned.
				detailValues.put(LicenseStringUtils.KEY_FOUND_LICENCE_STR, matcher.group()); 

				return matcher.group();
		}
		
		// Text holding a LICENSE line followed by a hostid field, but not the full block, gets a
		// hint about missing markers; the result is still the failure sentinel.
		pattern= Pattern.compile("LICENSE .+\\s+hostid=dalteren02=");
		matcher = pattern.matcher(text);
		if (matcher.find()) {
			detailValues.put(KEY_DETAILS_OTHER, "It looks like an incomplete activation response.\nBe sure to include begin and end marker lines, including all hyphens.");
		}
		
		// validateTextAreaInput treats this exact text as no match.
		return "Invalid input.";
	}

	//=======================

	public static String createRegisterXML(String foundLicense, String registeredName, int licenseType) {
		String xmlStr = null;
		// File-like licenses (certificates, activation responses and license keys) are stored as
		// one pref.license.base.file entry. Serial numbers and any other code, -1 included, become
		// an optional pref.license.base.name entry plus a pref.license.base.code entry. Values are
		// trimmed and passed through CUtils.escapeXML.
		StringBuilder buf = new StringBuilder(186);
		buf.append("<preflist>");
		switch(licenseType )	{
			case DALTEREN_CERTIFICATE_CLIENT:
			case DALTEREN_CERTIFICATE_SERVER:
			case DALTEREN_ACTIVATION_RESPONSE:
			case HELPSYS_SKYBOTKEY_CLIENT:
			case HELPSYS_SKYBOTKEY_SERVER:	
				String serNum = foundLicense.trim();
				buf.ensureCapacity(buf.length()+ 11 + 7 + 35 +serNum.length());
				buf.append("<pref key='pref.license.base.file'>").
					append(CUtils.escapeXML(serNum)).
					append("</pref>");
			break;

			case DALTEREN_SN_CLIENT:
			case DALTEREN_SN_SERVER:
			case DALTEREN_SN_FLOWS:
			default:	
				if ((registeredName != null) && !registeredName.isEmpty()) {
					buf.append("<pref key='pref.license.base.name'>").
						append(CUtils.escapeXML(registeredName)).
						append("</pref>");
				}
				serNum = foundLicense.trim();
				buf.ensureCapacity(buf.length()+ 11 + 7 + 35 +serNum.length());
				buf.append("<pref key='pref.license.base.code'>").
					append(CUtils.escapeXML(serNum)).
					append("</pref>");
		}
		// "<preflist>" alone is 10 characters, so the closing tag is added and a string returned
		// only after some pref was appended, which each branch does; otherwise the result is null.
		if (buf.length()>10) {
			buf.append("</preflist>");
			xmlStr = new String(buf);
		}
		return xmlStr;
	}

}
