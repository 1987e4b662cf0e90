/*
 * Parses and checks product serial numbers and license keys, then derives from them a state, an
 * expiration, a device count and a client or server role. registerTo runs init and then
 * calcExpiration. init tries the text as a license key first; otherwise it splits it into seven
 * dash-separated segments and checks the seed, the type and an MD5-based hash.
 * getCurrentSerialNumber lazily builds one process-wide current number from system properties and
 * the /com/dalteren preference nodes, keeping the better one by the cSNStateValue ranking. Static
 * state is shared by all instances: the md5 digest, releaseSoftwareFlag, manufactureDate and the
 * preference flags. calcExpiration reads releaseSoftwareFlag and manufactureDate, so they must be
 * set before it runs.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.util.AsciiStringBuffer;
import com.elratia.license.EnterpriseProductLicense;
import com.elratia.license.HardwareSysInfo;
import com.elratia.license.LicenseKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

public final class SerialNumber
{
	/* Class-level (static) constants */
	public static final String NAME_KEY	= "imremote.serial.name";
	/**
	 * These keys name entries in the /com/dalteren preference node. NAME_KEY and NUMBER_KEY are
	 * also read as system properties by getCurrentSerialNumber.
	 */
	public static final String NUMBER_KEY	= "imremote.serial.number";
	public static final String EXPIRATION_KEY	= "imremote.expiration";
	public static final String MANUFACTURE_KEY	= "imremote.manufacture";
	public static final String HARDWARE_CODE_KEY	= "imremote.hshc";
	public static final String HARDWARE_INFO_KEY	= "imremote.sthi";
	public static final String GUI_STYLE_KEY	= "imremote.guistyle";

	/**
	 * Told when registering a license changes the hardware ID it is bound to.
	 */
	public interface HARDWARDID_CHANGE_LISTENER
	{
		void registeredHardwareIDChanged( String hardwareId, String oldHardwareId, String reason );
	}

	/**
	 * One digest is shared by computeHash and hash for every instance. It stays null when MD5 is
	 * unavailable, and both methods then fail.
	 */
	private static MessageDigest md5;	
	static
	{
		// The field is assigned in the finally block, so md5 is set even when getInstance throws;
		// in that case it is null.
		MessageDigest tempDigest = null;
		try
		{
			tempDigest = MessageDigest.getInstance( "MD5" );
		}
		catch ( NoSuchAlgorithmException exc )
		{
			CDebug.warn(null, "There is no MD5 security provider installed.\nUnable to authenticate serial number!");
			CDebug.handleError( exc );
		}
		finally
		{
			md5 = tempDigest;
		}
	}

	/* Class-level (static) variables */
	private static final boolean IS_CONSOLE = Boolean.getBoolean( "imremote.console" );
	/**
	 * Taken when the class loads. Minutes of a time-limited number count from here, so such a
	 * number expires a fixed time after class load, not after it was registered.
	 */
	private static final long startTime = System.currentTimeMillis();
		// Day counts start at January 1, 1995
	private static final int kEpochMonth = Calendar.JANUARY;
	private static final int kEpochDay = 1;
	private static final int kEpochYear = 1995;
	public static final String DEFAULT_SEED = "InterMapperRemote";
	/** Seeds of client serial numbers; the other known seeds are those of server numbers. */
	private static final String[] cClientSeeds = { DEFAULT_SEED, "IMRemoteAccess" };
	// The server product's seed is the client seed without its "Remote" suffix.
	private static final String[] cServerSeeds = { DEFAULT_SEED.substring(0, DEFAULT_SEED.lastIndexOf("Remote")), "IMRemoteAccessPool", "IMFlows" };
		// Serial number state flags
	public static final int kSN_InvalidSerialNumber = 0;
	/**
	 * getSNState returns these states, and each one is also an index into cSNStateValue.
	 */
	public static final int kSN_BetaNumberRequired = 1;
	public static final int kSN_ExpiredServiceContract = 2;
	public static final int kSN_ExpiredDemo = 3;
	public static final int kSN_ExpiredEval = 4;
	public static final int kSN_ExpiredTest = 5;
	public static final int kSN_ExpiredBeta = 6;
	public static final int kSN_ExpiredNFRx = 7;
	public static final int kSN_ExpiredNFRR = 8;
	public static final int kSN_ExpiredAddOn = 9;
	public static final int kSN_ExpiredTrial = 10;
	public static final int kSN_ValidConsole = 11;
	public static final int kSN_ValidFull = 12;
	public static final int kSN_ValidDemo = 13;
	public static final int kSN_ValidBeta = 14;	// Must be active to be here
	public static final int kSN_ValidEval = 15;
	public static final int kSN_ValidTest = 16;
	public static final int kSN_ValidNFRx = 17;
	public static final int kSN_ValidNFRR = 18;
	public static final int kSN_ValidBundle = 19;
	public static final int kSN_ValidAddOn = 20;
	public static final int kSN_ValidTrial = 21;
	public static final int kSN_ValidPermanent = 22;
	public static final int kSN_ValidEnterprise = 23;
	public static final int kSN_ValidSubscription = 24;
	public static final int kSN_CannotValidateSerialNumber = 25;
		// Specific serial verification failure reasons
	public static final int kSN_NoError = 0;
	/**
	 * These codes are kept in itsError and turned into text by getSNErrorString. EXPIRED is set
	 * only for a license key that is not valid.
	 */
	public static final int kSN_EmptySerialNumber = 1;
	public static final int kSN_SeedDoesntMatch = 2;
	public static final int kSN_RegExpDoesntMatch = 3;
	public static final int kSN_InvalidType = 4;
	public static final int kSN_SerialCheckDigitFailed = 5;
	public static final int kSN_NameCheckDigitFailed = 6;
	public static final int kSN_HashCodeInvalid = 7;
	public static final int kSN_IllegalDayCount = 8;
	public static final int EXPIRED = 9;
		// Serial number types
	private static final int kInvalidVersion = 0;
	/**
	 * Each type is an index into cSerialTypes, and lookupType returns that index, so these values
	 * must match the slots filled in the static block.
	 */
	private static final int kFullVersion = 1;
	private static final int kDemoVersion = 2;
	private static final int kBetaVersion = 3;
	private static final int kEvalVersion = 4;
	private static final int kTestVersion = 5;
	private static final int kNFRxVersion = 6;
	private static final int kNFRRVersion = 7;
	private static final int kBundleVersion = 8;
	private static final int kConsoleVersion = 9;

	private static final String[] cSerialTypes = new String[10];
	/**
	 * This array has one slot per state, 0..25 (the states of SNUtilities.cSNStateRsrc).
	 */
	private static final int[] cSNStateValue = new int[26];
	/**
	 * Length of the trailing part that convertAlphaToDigits maps from letters to hex digits. init
	 * replaces O with zero over the last kSuffixLen + 5 characters.
	 */
	private static final int kSuffixLen = 19;
	/**
	 * The position of a letter is its hex value. For example 'R' at index 3 stands for '3' and 'W'
	 * at index 12 stands for 'C'.
	 */
	private static final char[] cCharMapping =
										{'A', 'Y', 'D', 'R', 'Q', 'T', 'V', 'K',
										'C', 'X', 'L', 'H', 'W', 'E', 'Z', 'U'};
	/**
	 * computeHash feeds both arrays into the digest before the number's bytes, so both are part of
	 * every hash.
	 */
	private static final byte[] kRandomHashSeedStr1 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static final byte[] kRandomHashSeedStr2 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Starts false and is set only by getCurrentSerialNumber. While it is false, non-expiring
	 * numbers report kSN_BetaNumberRequired and calcExpiration gives them an expiration of the
	 * current time.
	 */
	private static boolean releaseSoftwareFlag;
	
	private static SerialNumber currentSN = null;
	/**
	 * Stays null until it is first read or set; getManufactureDate then falls back to the epoch
	 * date.
	 */
	private static GenericDate manufactureDate = null;

	static
	{
		cSerialTypes[kInvalidVersion] = "DEAD";
		cSerialTypes[kFullVersion] = "FULL";
		cSerialTypes[kDemoVersion] = "DEMO";
		cSerialTypes[kBetaVersion] = "BETA";
		cSerialTypes[kEvalVersion] = "EVAL";
		cSerialTypes[kTestVersion] = "TEST";
		cSerialTypes[kNFRxVersion] = "NFRX";
		cSerialTypes[kNFRRVersion] = "NFRR";
		cSerialTypes[kBundleVersion] = "BNDL";
		cSerialTypes[kConsoleVersion] = "CNSL";
		// A higher value ranks a state as better, and compareSNState subtracts these values. For
		// example ValidFull (100) against ValidEval (80) gives 20, so the full number wins.
		// Unlisted slots stay 0.
		cSNStateValue[kSN_InvalidSerialNumber] = -200;
		cSNStateValue[kSN_BetaNumberRequired] = -300;
		cSNStateValue[kSN_ExpiredServiceContract] = 20;
		cSNStateValue[kSN_ExpiredDemo] = -10;
		cSNStateValue[kSN_ExpiredEval] = 10;
		cSNStateValue[kSN_ExpiredTest] = 10;
		cSNStateValue[kSN_ExpiredBeta] = -10;
		cSNStateValue[kSN_ExpiredNFRx] = 20;
		cSNStateValue[kSN_ExpiredNFRR] = 20;
		cSNStateValue[kSN_ValidConsole] = 21;
		cSNStateValue[kSN_ValidFull] = 100;
		cSNStateValue[kSN_ValidBundle] = 22;
		cSNStateValue[kSN_ValidDemo] = 0;
		cSNStateValue[kSN_ValidBeta] = 0;
		cSNStateValue[kSN_ValidEval] = 80;
		cSNStateValue[kSN_ValidTest] = 90;
		cSNStateValue[kSN_ValidNFRx] = 70;
		cSNStateValue[kSN_ValidNFRR] = 70;
		cSNStateValue[kSN_ExpiredAddOn] = 10;
		cSNStateValue[kSN_ExpiredTrial] = 10;
		cSNStateValue[kSN_ValidAddOn] = 22;
		cSNStateValue[kSN_ValidTrial] = 80;
		cSNStateValue[kSN_ValidPermanent] = 100;
		cSNStateValue[kSN_ValidEnterprise] = 100;
		cSNStateValue[kSN_ValidSubscription] = 95;
		cSNStateValue[kSN_CannotValidateSerialNumber] = -200;
	} 

	/* Instance variables */
	private String itsSeed;
	private int itsError;
	private int itsType;
	/**
	 * Parsed as decimal and narrowed to char, so only the low 16 bits are kept.
	 */
	private char itsNumDevices;
	/**
	 * Days since the epoch date, parsed as hex and narrowed to 0..65535. init later rejects 0 and
	 * values of 32768 or more.
	 */
	private int itsDayCount;
	/**
	 * Parsed as hex from the fifth segment after its first character. Time-limited numbers use it
	 * as minutes.
	 */
	private int itsUniqueNum;
	private String itsName;
	private GenericDate itsExpiration;
	private boolean itsValidHash;
	/**
	 * The number as registered: upper-cased and stripped of whitespace, with O replaced by zero in
	 * its tail.
	 */
	private String code;
	/** The license key this number is, or null for a serial number */
	private EnterpriseProductLicense itsLicense;
	/** True for the number the program was started with (system properties) */
	private boolean itsBuiltIn;

	/**
	 * Once the system root fails, this stays set and getPreferences no longer tries the system
	 * root.
	 */
	private static boolean rootFailed = false;
	private static boolean useSystemPrefs = true;
	private static boolean systemPrefsWritable = true;
	/** While set, registering checks a number only and stores nothing */
	private static boolean validationOnly = false;

	/* CONSTRUCTORS */
	public SerialNumber()
	{
		this( DEFAULT_SEED );
	}

	public SerialNumber( String seed )
	{
		// invalidate does not touch itsSeed, so the seed is assigned after it.
		invalidate();
		itsSeed = seed;
	}

	// Lightweight clone constructor
	public SerialNumber( SerialNumber sn )
	{
		// The GenericDate and the license are shared by reference, so forceExpirationNow on the
		// copy also moves the original's date. itsBuiltIn is not copied and stays false.
		this( sn.itsSeed );
		itsName = sn.itsName;
		itsValidHash = sn.itsValidHash;
		itsError = sn.itsError;
		itsType = sn.itsType;
		itsNumDevices = sn.itsNumDevices;
		itsDayCount = sn.itsDayCount;
		itsUniqueNum = sn.itsUniqueNum;
		itsExpiration = sn.itsExpiration;

		code = sn.code;
		itsLicense = sn.itsLicense;
	}

	/* SERIALIZATION */
	private void writeObject( ObjectOutputStream out ) throws IOException
	{
		// Only the name and the code are written. Reading registers them again, so validity is
		// computed afresh rather than stored.
		out.writeObject( itsName );
		out.writeObject( code );
	}

	private void readObject( ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// init reads itsSeed, so the seed must be set before registerTo.
		itsSeed = SerialNumber.DEFAULT_SEED;

		registerTo( in.readObject().toString(), in.readObject().toString() );
	}

	public void writeExternal( ObjectOutput out ) throws IOException
	{
		out.writeObject( itsName );
		out.writeObject( code );
	}

	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		// Unlike readObject, this keeps whatever seed the instance already has.
		registerTo( in.readObject().toString(), in.readObject().toString() );
	}

	public void write( OutputStream out ) throws IOException
	{
		Writer writer = new OutputStreamWriter( out, "ISO-8859-1" );
		write( writer );
	}

	public static Object read( InputStream in) throws IOException
	{
		Reader reader = new InputStreamReader( in, "ISO-8859-1" );
		return read( reader );
	}

	public void write( Writer out ) throws IOException
	{
		// The format is the name, a newline, then the code with no trailing newline; read parses
		// this back.
		out.write( itsName );
		out.write( '\n' );
		out.write( code );
	}

	public static SerialNumber read( Reader in ) throws IOException
	{
		SerialNumber serialNumber = null;
		AsciiStringBuffer buf = new AsciiStringBuffer( 64 );
		String name = null;

		// Each newline makes the text since the previous newline the name, and the text after the
		// last newline becomes the code. For "x\ny\nz" the name is "y" and the code is "z".
		int ch = in.read();
		while ( ch >= 0 ) {
			if ( ch == '\n' ) {
				name = buf.toString();
				buf.reset();
			} else {
				buf.append( (char) ch );
			}
			ch = in.read();
		}
		// Input with no newline gives no name, and the method returns null.
		if ( name != null ) {
			serialNumber = new SerialNumber();
			serialNumber.registerTo( name, buf.toString() );
		}
		return serialNumber;
	}

	/* Public methods */
	public int getSNState()
	{
		// The checks run in a fixed order: invalid, then non-expiring (needs the release flag and
		// an unexpired contract), then expired, then valid. A non-expiring number that passes both
		// its checks falls through to the valid switch.
		if ( itsLicense != null )
			return getLicenseKeyState();
		if ( !itsValidHash || itsType == kInvalidVersion )
			return kSN_InvalidSerialNumber;
		else if ( isNonExpiringVersion() )
		{
			if ( !getReleaseSoftwareFlag() )
				return kSN_BetaNumberRequired;
			else if ( isServiceContractExpired() )
				return kSN_ExpiredServiceContract;
		}
		else if ( isSoftwareExpired() )
			switch ( itsType )
			{
				case kDemoVersion:
					return kSN_ExpiredDemo;
				case kBetaVersion:
					return kSN_ExpiredBeta;
				case kEvalVersion:
					return kSN_ExpiredEval;
				case kTestVersion:
					return kSN_ExpiredTest;
				case kNFRxVersion:
					return kSN_ExpiredNFRx;
				case kNFRRVersion:
					return kSN_ExpiredNFRR;
				// The types here are time-limited or otherwise expiring, because full, console and
				// bundle numbers take the non-expiring branch.
				default:
					return kSN_ExpiredTest;
			}

		// Otherwise must be a valid version
		switch ( itsType )
		{
			case kConsoleVersion:
				return kSN_ValidConsole;
			case kFullVersion:
				return kSN_ValidFull;
			case kDemoVersion:
				return kSN_ValidDemo;
			case kBetaVersion:
				return kSN_ValidBeta;
			case kEvalVersion:
				return kSN_ValidEval;
			case kTestVersion:
				return kSN_ValidTest;
			case kNFRxVersion:
				return kSN_ValidNFRx;
			case kNFRRVersion:
				return kSN_ValidNFRR;
			case kBundleVersion:
				return kSN_ValidBundle;
			default:
				return kSN_InvalidSerialNumber;
		}
	}

	public int getSNError()
	{
		return itsError;
	}

	public boolean isSoftwareExpired()
	{
		// Software is expired if
		// * its hash does not match
		// * its expiration date is set and has passed
		return !isValidSerialNumber() || (itsExpiration != null && itsExpiration.isPast());
	}

	// Handy sort method used to find the best serial number
	// when we have more than one.
	public boolean isBetterSNThan( SerialNumber otherSN )
	{
		// Identical objects never beat each other, and any number beats null.
		if ( otherSN == this )
			return false;
		else if ( otherSN == null )
			return true;

		// Otherwise compare serial numbers
		int delta = compareSNState( getSNState(), otherSN.getSNState() );
		// When states tie for expiring numbers, the later expiration date wins. Non-expiring
		// numbers that tie count as not better.
		if ( delta == 0 && !isNonExpiringVersion() )
		{
			delta = getExpirationDate().compareTo( otherSN.getExpirationDate() );
		}
		return delta > 0;
	}

	public byte[] hash() {
		try {
			// Digests the normalized code, not the text as typed. Any failure, such as a null md5
			// or a null code, gives null.
			byte[] codeHash = md5.digest( code.getBytes( "US-ASCII" ) );
			return codeHash;
		} catch ( Throwable exc ) {
		}
		return null;
	}

	public String getName() { return itsName; }
	/**
	 * Package-private; setCurrentSerialNumber uses it to store the normalized code.
	 */
	String getNumber()	{ return code; }
	public GenericDate getExpirationDate() { return itsExpiration; }

	public String getExpirationString()
	{
		String expiration = null;
		GenericDate date;
		DateFormat formatter = null;

		// Demo and beta numbers expire within minutes of start, so only the time is shown; other
		// numbers show a long date.
		if ( itsType == kDemoVersion || itsType == kBetaVersion )
			formatter = DateFormat.getTimeInstance( DateFormat.SHORT );
		else
			formatter = DateFormat.getDateInstance( DateFormat.LONG );

		date = getExpirationDate();
		if ( date == null && isNonExpiringVersion() )
			date = getServiceContractExpirationDate();

		// With no date, the current time is formatted, so the result is never null.
		if ( date == null )
			expiration = formatter.format( new Date() );
		else
			expiration = formatter.format( date.getTime() );
		return expiration;
	}

	public int getDemoExpirationMinutes() { return itsUniqueNum; }
	public char getNumDevices() { return itsNumDevices; }
	
	public GenericDate getServiceContractExpirationDate()
	{
		if ( itsLicense != null )
			return itsLicense.getExpirationDate() == null ? null : new GenericDate( itsLicense.getExpirationDate().getTime() );
		// The day count is added to 1 January 1995. For example, a day count of 365 gives 1
		// January 1996.
		GenericDate result = new GenericDate( kEpochYear, kEpochMonth, kEpochDay );
		result.add( Calendar.DAY_OF_MONTH, itsDayCount );
		return result;
	}

	/**
	 * getCurrentSerialNumber uses this contract date as the manufacture date for demo and console
	 * numbers.
	 */
	public GenericDate getDemoManufactureDate() { return getServiceContractExpirationDate(); }

	public void registerTo( String name, String number )
	{
		// calcExpiration reads the type, day count and minutes that init sets, so init must run
		// first.
		init( name, number );
		calcExpiration();
	}

	public void forceExpirationNow()
	{
		if ( itsExpiration != null )
			itsExpiration.setCurrentTime();
		else
			itsExpiration = new GenericDate();
	}

	/* Private methods */
	private static String removeWhiteSpace( String str )
	{
		// Removes every character at or below a space, control characters included. For example
		// "AB C\tD" becomes "ABCD".
		str = str.trim();
		StringBuffer sb = new StringBuffer( str );
		int i = 0;
		while ( i < sb.length() )
		{
			// Skip non whitespace chars
			while ( i < sb.length() && sb.charAt( i ) > ' '  )
				i++;
			if ( i < sb.length() )
			{
				// Found whitespace, now skip contiguous whitespace chars
				int j = i;
				// j starts one past the first whitespace character and stops at the next character
				// above a space, so the delete removes the whole run.
				while ( ++j < sb.length() && sb.charAt( j ) <= ' ' )
					;

				// Remove whitespace range found
				sb.delete( i, j );
			}
		}
		return new String( sb );
	}

	private static GenericDate getManufactureDate()
	{
		if ( manufactureDate == null )
			manufactureDate = new GenericDate( kEpochYear, kEpochMonth, kEpochDay );
		return manufactureDate;
	}

	private static void setManufactureDate( GenericDate newManufactureDate )
	{
		// The date is kept in memory and also stored in the writable preference node as a
		// long-format date string.
		SerialNumber.manufactureDate = newManufactureDate;
		Preferences prefs = getWritablePreferences();
		GenericDate d = SerialNumber.manufactureDate;
		java.util.Date javaDate = d.getTime();
		String dateString = DateFormat.getDateInstance( DateFormat.LONG ).format( javaDate );
		prefs.put( MANUFACTURE_KEY, dateString );
	}

	private static boolean getReleaseSoftwareFlag()
	{
		return releaseSoftwareFlag;
	}

	private static void setReleaseSoftwareFlag( boolean newReleaseSoftwareFlag )
	{
		SerialNumber.releaseSoftwareFlag = newReleaseSoftwareFlag;
	}

	public boolean isValidSerialNumber()
	{
		return itsValidHash;
	}

	public boolean isNonExpiringVersion()
	{
		// Full, console and bundle numbers, or a permanent license key, all with a valid hash.
		// Only these use the contract date instead of an expiration.
		return ( isValidSerialNumber() && ( itsType == kFullVersion ||
			itsType == kConsoleVersion ||
			itsType == kBundleVersion ||
			itsLicense != null && itsLicense.getLicenseType() == EnterpriseProductLicense.TYPE_PERMANENT ) );
	}

	public boolean isTimeLimitedVersion()
	{
		// Only demo, beta and NFRx numbers count their minutes from start in calcExpiration.
		return ( isValidSerialNumber() && ( itsType == kDemoVersion ||
			itsType == kBetaVersion ||
			itsType == kNFRxVersion ) );
	}

	public boolean isUpgradable()
	{
		// Console version can never be upgraded
		return itsType != kConsoleVersion;
	}

	private void init( String name, String number )
	{
		String digits;
		StringTokenizer tokenizer;
		int itsHASH1;
		int itsHASH1_1;
		int itsHASH2_1;

		// Clears the parsed fields and the license but keeps itsSeed, itsExpiration and
		// itsBuiltIn. code is reset a few lines below.
		invalidate();

		itsName = name;

		// Verify raw serial number against seed number prefix
		number = number.toUpperCase();
		number = removeWhiteSpace( number );
		int totalLen = number.length();
		code = number;
		if ( totalLen == 0 )
		{
			itsError = kSN_EmptySerialNumber;
			return;
		}
		// License keys are tried first, and a text that decodes as one skips serial number parsing
		// entirely.
		EnterpriseProductLicense license = validateElraTiaSerialNumber( number );
		if ( license != null )
		{
			initLicenseKey( license );
			return;
		}
		String seed = removeWhiteSpace( itsSeed );
		// The default seed takes the number of any known product; its seed is then the number's own
		String numberSeed = findSeed( number.substring( 0, Math.max( 0, number.indexOf( '-' ) ) ) );
		if ( DEFAULT_SEED.equals( itsSeed ) && numberSeed != null )
			seed = itsSeed = numberSeed;
		if ( totalLen < seed.length()
	  		|| !number.substring( 0, seed.length() ).equalsIgnoreCase( seed ) )
		{
			itsError = kSN_SeedDoesntMatch;
			return;
		}

		// Replace letter O with digit zero in the trailing part of the number
		int codeStart = totalLen - kSuffixLen - 5;
		String codePart = number.substring( 0, codeStart );
		String hashCodePart = number.substring( codeStart );
		hashCodePart = hashCodePart.replace( 'O', '0' );

		code = new String( new StringBuffer( 64 ).append( codePart ).append( hashCodePart ) );

		// Now convert alpha hex digits to numbers
		digits = convertAlphaToDigits( code );

		// The number must consist of seven dash-separated segments
		boolean matchedRE = false;
		// StringTokenizer skips empty tokens, so "A--B" counts as two segments.
		// isPossibleDalterenSerialNumber counts empty segments instead.
		tokenizer = new StringTokenizer( digits, "-", false );  // Breaks number string into segments
		try
		{
			// The segments are seed, type, devices, day count, minutes and two hash halves.
			matchedRE = tokenizer.countTokens() == 7;
			if ( !matchedRE )
			{
				itsError = kSN_RegExpDoesntMatch;
				return;
			}
			// Skip the seed segment
			tokenizer.nextToken();
			String typename = tokenizer.nextToken();
			itsType = lookupType( typename );
			// A console number is accepted only when the imremote.console system property is true,
			// and every other type only when it is false.
			if ( itsType == kInvalidVersion || ( itsType == kConsoleVersion ) != IS_CONSOLE )
			{
				itsError = kSN_InvalidType;
				return;
			}
			String itsNumDevicesStr = tokenizer.nextToken();
			char itsCkDigit = itsNumDevicesStr.charAt( 0 );
			if ( itsCkDigit >= 'A' && itsCkDigit <= 'Z' )
			{
				// A leading letter is a check digit; replace it with zero
				// in both the device segment and the digit string
				int charToIgnoreIndex = digits.indexOf( '-', digits.indexOf( '-', 0 ) + 1 ) + 1;
				StringBuffer devicesBuf = new StringBuffer( itsNumDevicesStr );
				devicesBuf.setCharAt( 0, '0' );
				itsNumDevicesStr = new String( devicesBuf );
				StringBuffer digitsBuf = new StringBuffer( digits );
				digitsBuf.setCharAt( charToIgnoreIndex, '0' );
				digits = new String( digitsBuf );
			}
			try
			{
				int tempNumDevices = Integer.parseInt( itsNumDevicesStr );
				itsNumDevices = (char) tempNumDevices;
			}
			catch ( NumberFormatException exc )
			{
				itsNumDevices = 0;
			}

			try
			{
				// Narrowed to char, so a value above 0xFFFF keeps only its low 16 bits before the
				// range check below.
				int tempDayCount = Integer.parseInt( tokenizer.nextToken(), 16 );
				itsDayCount = (char) tempDayCount;
			}
			catch ( NumberFormatException exc )
			{
				itsDayCount = 0;
			}

			String minutes = tokenizer.nextToken();
			try
			{
				itsUniqueNum = Integer.parseInt( minutes.substring( 1 ), 16 );
			}
			catch ( NumberFormatException exc )
			{
				itsUniqueNum = 0;
			}

			// The first character of the minutes segment holds the name check digit
			char firstDigitHex = minutes.charAt( 0 );
			// A letter above 'A' is mapped to 10 and up, then the low four bits are kept. For
			// example 'C' gives 12 and '7' (0x37) gives 7.
			if ( firstDigitHex > 'A' )
				firstDigitHex = (char)((firstDigitHex - 'A') + 10);
			char itsCkDigit1 = (char)(firstDigitHex & 0xF);

			// The two hash segments are joined and parsed as one hex value, then truncated to int.
			// For example "1234" and "ABCD" give 0x1234ABCD.
			long verifyHash1 = Long.parseLong( new StringBuffer(tokenizer.nextToken()).append(tokenizer.nextToken()).toString(), 16 );
			itsHASH1 = (int) (verifyHash1);

			// Construct complete serialnumber code
			StringBuffer serialNumberCode = new StringBuffer( "" ).append( itsName.toUpperCase() ).append( digits );
			
			String compactNameNumber = removeWhiteSpace(digits);
			String compactName = removeWhiteSpace(serialNumberCode.toString());
			itsHASH1_1 = computeHash( compactNameNumber.getBytes(), compactNameNumber.length() - 9 );
			itsHASH2_1 = computeHash( compactName.getBytes(), compactName.length() - 9 );

			// A match with either candidate is accepted, so a number can validate without its
			// registered name.
			itsValidHash = ( itsHASH1 == itsHASH1_1 || itsHASH1 == itsHASH2_1 );
			if ( !itsValidHash )
			{
				// These checks only pick a more precise error; validity rests on the hash alone.
				// compactNameNumber already has the check letter replaced by zero.
				if ( itsCkDigit >= 'A' && itsCkDigit <= 'Z' )
				{
					char itsCkDigitValue = getCkDigitValue( itsCkDigit );
					char checkDigitValue = computeCheckDigitValue( compactNameNumber );
					if ( itsCkDigitValue != checkDigitValue )
						itsError = kSN_SerialCheckDigitFailed;
					else
					{
						itsCkDigitValue = itsCkDigit1;
						// The name's check digit comes from the first character of the minutes
						// segment.
						checkDigitValue = computeCheckDigitValue( removeWhiteSpace( itsName.toUpperCase() ) );
						if ( itsCkDigitValue != checkDigitValue )
							itsError = kSN_NameCheckDigitFailed;
						else
							itsError = kSN_HashCodeInvalid;
					}
				}
				else
					itsError = kSN_HashCodeInvalid;
			}

			// Ensure Day Count is in range
			if ( itsValidHash )
			{
				// A valid day count lies in 1..32767.
				if ( itsDayCount == 0 || itsDayCount >= 32768 ) {
					itsValidHash = false;
					itsError = kSN_IllegalDayCount;
				}
				if ( itsValidHash && itsType == kFullVersion ) {
					GenericDate manufactureDate = getManufactureDate();
					GenericDate expirationDate = getServiceContractExpirationDate();
					// A full number is rejected when its contract date is 10581 or more days past
					// the manufacture date, as measured by differenceInDays.
					if ( expirationDate.differenceInDays( manufactureDate ) >= 10581 ) {
						itsValidHash = false;
						itsError = kSN_IllegalDayCount;
					}
				}
			}

			// Ensure if FULL or bundle that we have a username
			if ( itsValidHash &&
					( itsType == kFullVersion || itsType == kBundleVersion ) &&
					itsName.length() == 0 ) {
				itsValidHash = false;
				itsError = kSN_NameCheckDigitFailed;
			}
		}
		catch( Throwable exc )
		{
			// Any runtime failure in parsing, such as a missing token or an out-of-range index, is
			// reported as a format error.
			itsError = kSN_RegExpDoesntMatch;
		}
	}

	private void initLicenseKey( EnterpriseProductLicense license )
	{
		itsLicense = license;
		// An invalid key gets EXPIRED. A key that is bound to hardware also needs one of this
		// computer's hardware IDs to match its hash.
		itsValidHash = license.isValidLicense();
		if ( !itsValidHash )
			itsError = EXPIRED;
		else if ( !license.isForAnyHardwareID() )
		{
			// A host-locked key must match a hardware ID of this computer
			StringBuilder hardwareId = new StringBuilder();
			HardwareSysInfo sysInfo = null;
			List<String> hwids = new ArrayList<String>();
			try
			{
				// If this call throws, sysInfo stays null and the key is treated as not matching.
				sysInfo = HardwareSysInfo.getInstance( HardwareSysInfo.ENC_SEED_SYSINFO );
				sysInfo.getHardwareIDs( hwids, true );
			}
			catch ( Throwable exc )
			{
				CDebug.warn( "SerialNumber", "Unable to read the hardware IDs: " + exc );
			}
			// Re-decodes code through checkClientHardware, which writes the matching ID into
			// hardwareId.
			itsValidHash = sysInfo != null && checkClientHardware( sysInfo, code, hwids, "", hardwareId, null );
			if ( !itsValidHash )
				itsError = kSN_InvalidType;
			else if ( !validationOnly )
			{
				Preferences prefs = getWritablePreferences();
				prefs.put( HARDWARE_CODE_KEY, license.getLicenseHash() );
				prefs.put( HARDWARE_INFO_KEY, sysInfo.encodeWithHwId( hardwareId.toString() ) );
			}
		}
	}

	private int getLicenseKeyState()
	{
		// An invalid key reports as an expired trial only when it is a trial key whose expiration
		// has passed.
		if ( !itsValidHash )
			return isTrialLicenseAndExpired() ? kSN_ExpiredTrial : kSN_InvalidSerialNumber;
		switch ( itsLicense.getLicenseType() )
		{
			case EnterpriseProductLicense.TYPE_PERMANENT:
				// Permanent keys of type ELA_KEY rank as enterprise, and other permanent keys rank
				// as permanent. Types other than permanent and subscription count as trial.
				return itsLicense.getLicenseKey().getKeyType() == LicenseKey.ELA_KEY ? kSN_ValidEnterprise : kSN_ValidPermanent;
			case EnterpriseProductLicense.TYPE_SUBSCRIPTION:
				return kSN_ValidSubscription;
			default:
				return kSN_ValidTrial;
		}
	}

	private static String findSeed( String seed )
	{
		// Matching ignores case, and the canonical spelling is returned. Client seeds are checked
		// before server seeds.
		for ( String known : cClientSeeds )
			if ( known.equalsIgnoreCase( seed ) )
				return known;
		for ( String known : cServerSeeds )
			if ( known.equalsIgnoreCase( seed ) )
				return known;
		return null;
	}

	private void invalidate()
	{
		// itsSeed, code, itsExpiration and itsBuiltIn are left as they were.
		itsLicense = null;
		itsValidHash = false;
		itsError = kSN_NoError;
		itsType = kInvalidVersion;
		itsNumDevices = (char) 0;
		itsDayCount = 0;
		itsUniqueNum = 0;
		itsName = "";
	}

	private static int lookupType( String t )
	{
		// Matching is exact and case-sensitive, which works because init upper-cases the number
		// first. An unknown name returns 0, the same slot that "DEAD" holds, so both mean invalid.
		for( int i = 0 ; i < cSerialTypes.length ; ++i )
			if ( t.equals( cSerialTypes[ i ] ) )
				return i;
		return 0;
	}

	public String getTypeString() { return cSerialTypes[ itsType ]; }

	// Derives a 32-bit hash from the MD5 digest of the seeded input
	private int computeHash( byte[] raw, int byteCount )
	{
		// digest() below resets the shared digest, so each call starts with no leftover input.
		md5.update( kRandomHashSeedStr1, 0, kRandomHashSeedStr1.length );
		md5.update( kRandomHashSeedStr2, 0, kRandomHashSeedStr2.length );
		md5.update( raw, 0, byteCount );
		byte[] result = md5.digest();

		// The high 16 bits come from digest bytes 7 and 8, and the low 16 bits from bytes 5 and
		// 11. The masks remove byte sign extension. For example bytes 0x12, 0x34, 0x56, 0x78 at 7,
		// 8, 5, 11 give 0x12345678.
		return ((result[7] << 8 | result[8] & 0xff) & 0xffff) << 16 |
			(result[5] << 8 | result[11] & 0xff) & 0xffff;
	}

	private char computeCheckDigitValue( String field ) {
		int sum = 0;
		int n = field.length();
		if ( n == 0 ) return (char) 0;
		for ( int i = 0; i < n; i++ ) {
			// The sum of the upper-cased character codes is complemented and its low four bits are
			// kept, with zero mapped to 15. For example "AB" sums to 131, and ~131 & 0xF is 12.
			// The result is 1..15, or 0 for empty text.
			sum += Character.toUpperCase( field.charAt( i ) );
		}
		char checkDigit = ( char ) ~sum;
		checkDigit &= 0xF;
		if ( checkDigit == (char) 0 )
			checkDigit = 15;
		return checkDigit;
	}

	// Calculate expiration if software specifying as such
	private void calcExpiration()
	{
		// Non-expiring numbers expire at the contract date when the contract has lapsed, and at a
		// fresh GenericDate when the release flag is off. Otherwise they have no expiration.
		// A license key expires on its own date unless it is permanent.
		if ( itsLicense != null ) {
			itsExpiration = isNonExpiringVersion() ? null : getServiceContractExpirationDate();
		} else if ( isNonExpiringVersion() ) {
			if ( isServiceContractExpired() )
				itsExpiration = getServiceContractExpirationDate();
			else if ( !getReleaseSoftwareFlag() )
				itsExpiration = new GenericDate();
			else
				itsExpiration = null;
		} else if ( isTimeLimitedVersion() && itsUniqueNum != 0 ) {
			// The number of minutes is added to class-load time. For example 0x3C gives an
			// expiration one hour after start.
			itsExpiration = new GenericDate( startTime );
			itsExpiration.add( GregorianCalendar.MINUTE, itsUniqueNum );
		} else {
			// Other numbers expire at the last second of epoch plus day count. For example a day
			// count of 10 gives 11 January 1995 at 23:59:59.
			itsExpiration = new GenericDate( kEpochYear, kEpochMonth,
				kEpochDay );
			itsExpiration.add( GregorianCalendar.DAY_OF_MONTH, itsDayCount );
			itsExpiration.add( GregorianCalendar.HOUR, 23 );
			itsExpiration.add( GregorianCalendar.MINUTE, 59 );
			itsExpiration.add( GregorianCalendar.SECOND, 59 );
		}
	}

	public boolean isServiceContractExpired()
	{
		// The check is against the manufacture date, not the clock, so it depends on what
		// getCurrentSerialNumber set.
		return isServiceContractExpiredFor( getManufactureDate() );
	}

	public boolean isServiceContractExpiredFor( GenericDate date )
	{
		GregorianCalendar expirationDate = getServiceContractExpirationDate();
		// A license key with no expiration date never counts as expired here.
		if ( expirationDate == null )
			return false;
		// The contract covers its whole last day. It counts as expired once the given date
		// reaches the following day.
		expirationDate.add( GregorianCalendar.DAY_OF_MONTH, 1 );
		// For example, a contract ending 1 January 1996 is expired for 2 January 1996 but not for
		// 1 January 1996.
		return date.compareTo( expirationDate ) >= 0;
	}

	public String toString()
	{
		return new String( new StringBuffer( 64 ).append( itsName ).append( " : " ).append( itsSeed ).append( "-" ).append( getTypeString() ).append( ", validHash=" ).append( itsValidHash ).append( ", error=" ).append( itsError ).append( ", devices=" ).append( (int) itsNumDevices ).append( ", days=" ).append( itsDayCount ).append( ", unique=" ).append( itsUniqueNum ).append( ", expiration=" ).append( itsExpiration != null ? itsExpiration.getTime().toString() : null ) );
	}

	private static int compareSNState( int obj1, int obj2 )
	{
		// Both arguments must be states 0..25. A positive result means the first argument ranks
		// higher.
		return cSNStateValue[ obj1 ] - cSNStateValue[ obj2 ];
	}

		// Maps the letters in the code suffix back to hex digits
	private static String convertAlphaToDigits( String code )
	{
		StringBuffer convertedCode = null;
		int totalLen = code.length();
		// Text of kSuffixLen characters or fewer returns null, and init then fails on the
		// tokenizer and reports a format error.
		int i = totalLen - kSuffixLen;
		if ( i > 0 )
		{
			convertedCode = new StringBuffer( totalLen );
			convertedCode.append( code.substring( 0, i ) );
			for ( i = totalLen - kSuffixLen; i < totalLen; i++ )
			{
				// Letters are mapped through cCharMapping, unknown letters become '?', and other
				// characters are kept. For example "KQ" becomes "74".
				char c = Character.toUpperCase( code.charAt( i ) );
				if ( c >= 'A' && c <= 'Z' )
				{
					int j = 0;
					while ( j < cCharMapping.length && c != cCharMapping[ j ] )
							j++;
					if ( j < cCharMapping.length )
					{
						if ( j < 10 )
							convertedCode.append( (char) ('0' + j ) );
						else
							convertedCode.append( (char) ('A' + j - 10) );
					}
					else
						convertedCode.append( '?' );
				}
				else
					convertedCode.append( c );
			}
			convertedCode = new StringBuffer( new String( convertedCode ) );
		}
		return convertedCode == null ? null : convertedCode.toString();
	}

		// Returns numeric flag as encoded hexadecimal digit
	private static char getCkDigitEncoding( byte value )
	{
		// value must be 0..15, or the array access throws.
		return cCharMapping[ (int)value ];
	}

		// Returns numeric flag from hexadecimal digit encoding
	private static char getCkDigitValue( char value )
	{
		// Returns the letter's index in cCharMapping, or 0 when the letter is absent. For example
		// 'W' gives 12.
		char i = 0;
		while ( i < cCharMapping.length && value != cCharMapping[ i ] )
			i++;
		return i < cCharMapping.length ? i : 0;
	}

	public static void setCurrentSerialNumber( SerialNumber serialNumber )
	{
		// A null argument changes nothing. Otherwise the number becomes current even if it is
		// invalid.
		if ( serialNumber != null )
		{
			currentSN = serialNumber;
			String itsName = serialNumber.getName();
			if ( itsName == null)
				itsName = "";
			Preferences prefs = getWritablePreferences();
			// Only non-console numbers store their name and number. The expiration text is always
			// stored, because getExpirationString never returns null.
			if ( serialNumber.isUpgradable() )
			{
				prefs.put( NAME_KEY, itsName );
				prefs.put( NUMBER_KEY, serialNumber.getNumber() );
			}
			String  dateString = serialNumber.getExpirationString();
			if ( dateString != null )
			{
				prefs.put( EXPIRATION_KEY, dateString );
			}
			else
			{
				prefs.remove( EXPIRATION_KEY );
			}
		}
	}

	public static SerialNumber getCurrentSerialNumber()
	{
		try
		{
			if ( currentSN == null)
			{
				// The first number comes from system properties and is marked as the one the
				// program started with.
				SerialNumber newSN = new SerialNumber( SerialNumber.DEFAULT_SEED );
				String userSerialNumber = System.getProperty( NUMBER_KEY, "" ).toUpperCase();
				newSN.registerTo( System.getProperty( NAME_KEY, "" ), userSerialNumber );
				newSN.itsBuiltIn = true;
				// Demo and console numbers set the manufacture date to their contract date, and
				// beta numbers turn the release flag off. calcExpiration then runs again, because
				// registerTo computed the expiration before these settings.
				if ( newSN.itsType == kDemoVersion || newSN.itsType == kConsoleVersion )
				{
					SerialNumber.setManufactureDate( newSN.getDemoManufactureDate() );
				}
				SerialNumber.setReleaseSoftwareFlag( newSN.itsType != kBetaVersion );
				newSN.calcExpiration();

				// Look for a serial number stored in the preferences
				Preferences preferences;
				try
				{
					// flush serves as a probe: if the system root cannot be flushed, the user root
					// is used instead.
					preferences = Preferences.systemRoot();
					preferences.flush();
				}
				catch ( Throwable exc )
				{
					preferences = Preferences.userRoot();
				}
				Preferences sysDalterenPrefs = preferences.node( "/com/dalteren" );
				String sysSerialNumber = sysDalterenPrefs.get( NUMBER_KEY, "" );
				if ( sysSerialNumber == null || sysSerialNumber.length() == 0 )
				{
					// Fall back to the user preferences
					sysDalterenPrefs = Preferences.userRoot().node( "/com/dalteren" );
					sysSerialNumber = sysDalterenPrefs.get( NUMBER_KEY, "" );
				}
				// A stored number equal to the one from the properties is skipped. Both are
				// upper-case, because init stores the normalized code.
				if ( !(sysSerialNumber == null || sysSerialNumber.equals( userSerialNumber )) )
				{
					SerialNumber sysNewSN = new SerialNumber( SerialNumber.DEFAULT_SEED );
					sysNewSN.registerTo( sysDalterenPrefs.get( NAME_KEY, "" ), sysSerialNumber );
					// A stored console number is never chosen over the property number.
					if ( sysNewSN.isBetterSNThan( newSN ) && sysNewSN.itsType != kConsoleVersion )
					{
						// System serial number is used
						newSN = sysNewSN;
					}
				}
				setCurrentSerialNumber( newSN );
			}
		}
		catch ( java.lang.SecurityException exc )
		{
			// Ignore low security
		}

		return currentSN;
	}

	// Get the /com/dalteren node of the system preferences, or of the user's if those are unavailable.
	public static Preferences getPreferences()
	{
		Preferences preferences = null;
		try
		{
			// Reading the system root is skipped after an earlier failure or when
			// setUseSystemPreferences turned it off.
			if ( !SerialNumber.rootFailed && useSystemPrefs )
			{
				preferences = Preferences.systemRoot();
				preferences.flush();

			}
		}
		catch ( Throwable exc )
		{
			SerialNumber.rootFailed = true;
			preferences = null;
		}
		finally
		{
			if ( preferences == null )
				preferences = Preferences.userRoot();
		}
		preferences = preferences.node ("/com/dalteren");
		return preferences;
	}

	// The /com/dalteren node that a new serial number is written to
	public static Preferences getWritablePreferences()
	{
		// Writing goes to the user node when system preferences are not readable or not writable.
		if ( useSystemPrefs && systemPrefsWritable )
			return getPreferences();
		return Preferences.userRoot().node( "/com/dalteren" );
	}

	/**
	 * readable controls both reading and writing system preferences, while writable affects only
	 * writing.
	 */
	public static void setUseSystemPreferences( boolean readable, boolean writable )
	{
		useSystemPrefs = readable;
		systemPrefsWritable = writable;
	}

	public static void setValidationOnly( boolean onlyValidate )
	{
		validationOnly = onlyValidate;
	}

	public static String getGuiStyleFileName()
	{
		return getPreferences().get( GUI_STYLE_KEY, "" );
	}

	// The number the program was started with; a number that is no license counts as one too
	public boolean isBuiltInLicense() { return itsBuiltIn || !isValidSerialNumber(); }
	public LicenseKey getLicenseKey() { return itsLicense == null ? null : itsLicense.getLicenseKey(); }
	public String getRegisteredName() { return itsName; }
	public String getCodeString() { return code; }
	public String getSeed() { return itsSeed; }

	public int getNumberOfDevices()
	{
		// License keys report their own count. Serial numbers report the count parsed from the
		// devices segment.
		return itsLicense != null ? getLicenseKey().getNumDevices() : itsNumDevices;
	}

	public boolean isForAnyHardwareID()
	{
		return itsLicense != null && itsLicense.isForAnyHardwareID();
	}

	public boolean isValidClientLicense()
	{
		if ( itsLicense != null )
			return isValidSerialNumber() && getLicenseKey().isValidClientLicenseKey();
		// For a serial number, the role follows its seed: a client seed is a client, and any other
		// valid seed is a server. init may have switched the seed to the number's own.
		return isValidSerialNumber() && isClientSNSeed( itsSeed );
	}

	public boolean isValidServerLicense()
	{
		if ( itsLicense != null )
			return isValidSerialNumber() && getLicenseKey().isValidServerLicenseKey();
		return isValidSerialNumber() && !isClientSNSeed( itsSeed );
	}

	public boolean isValidLicense()
	{
		return isValidClientLicense() || isValidServerLicense();
	}

	public boolean isTrialLicenseAndExpired()
	{
		LicenseKey key = getLicenseKey();
		// True only for an expired trial key; serial numbers have no key and give false.
		return key != null && key.getKeyType() == LicenseKey.TRIAL_KEY
			&& itsExpiration != null && itsExpiration.isPast();
	}

	// Registers a number given without its registered name
	public void partialRegister( String number )
	{
		// With an empty name only the hash over the digits can match, and full and bundle numbers
		// are rejected.
		registerTo( "", number );
	}

	public static boolean isClientSNSeed( String seed )
	{
		for ( String known : cClientSeeds )
			if ( known.equalsIgnoreCase( seed ) )
				return true;
		return false;
	}

	/**
	 * @return kSN_NoError when the text has the form of a serial number of a known product,
	 * else the error that rules it out.
	 */
	public static int isPossibleDalterenSerialNumber( String number )
	{
		// Only the shape is checked, not the hash or dates. split keeps empty segments, so "A--B"
		// counts as three segments.
		number = number == null ? "" : removeWhiteSpace( number.toUpperCase() );
		if ( number.length() == 0 )
			return kSN_EmptySerialNumber;
		String[] segments = number.split( "-", -1 );
		// The seed is checked before the segment count, so "FOO" gives kSN_SeedDoesntMatch.
		if ( findSeed( segments[ 0 ] ) == null )
			return kSN_SeedDoesntMatch;
		if ( segments.length != 7 )
			return kSN_RegExpDoesntMatch;
		if ( lookupType( segments[ 1 ] ) == kInvalidVersion )
			return kSN_InvalidType;
		return kSN_NoError;
	}

	/**
	 * @return the license the key decodes to, valid or not, or null when it is no license key.
	 */
	public static EnterpriseProductLicense validateElraTiaSerialNumber( String key )
	{
		try
		{
			// Any exception while decoding, or a license without a key, means the text is not a
			// license key.
			EnterpriseProductLicense license = new EnterpriseProductLicense( key, true );
			return license.getLicenseKey() == null ? null : license;
		}
		catch ( Throwable exc )
		{
			return null;
		}
	}

	/**
	 * Checks whether a license key is bound to one of the given hardware IDs.
	 * @param hardwareIdOut gets the matching hardware ID
	 * @param sysInfoOut gets the system info decoded from encodedSysInfo, when given
	 */
	public static boolean checkClientHardware( HardwareSysInfo sysInfo, String license, List<String> hwids,
		String encodedSysInfo, StringBuilder hardwareIdOut, StringBuilder sysInfoOut )
	{
		// The license text is decoded again here, and a missing list never matches.
		EnterpriseProductLicense epl = validateElraTiaSerialNumber( license );
		if ( epl == null || hwids == null )
			return false;
		for ( String hwid : hwids )
		{
			// The first matching ID wins. A key for any hardware matches the first ID in the list,
			// and an empty list never matches.
			if ( epl.isForAnyHardwareID() || HardwareSysInfo.hwIdToHardwareCode( hwid ).equalsIgnoreCase( epl.getLicenseHash() ) )
			{
				hardwareIdOut.setLength( 0 );
				hardwareIdOut.append( hwid );
				// System info is decoded only when an output builder and non-empty encoded text
				// are both given.
				if ( sysInfoOut != null && encodedSysInfo != null && encodedSysInfo.length() > 0 )
					sysInfo.decodeNoMatch( encodedSysInfo, new StringBuilder(), sysInfoOut );
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the hardware ID the registered license was bound to, or null with the reason in
	 * failedReason.
	 */
	public static String getStoredHardwareId( StringBuilder failedReason )
	{
		// Reads through getPreferences, while initLicenseKey writes through
		// getWritablePreferences, so the two can be different nodes.
		String stored = getPreferences().get( HARDWARE_INFO_KEY, "" );
		String hardwareId = null;
		String reason = "no hardware ID registered";
		if ( stored.length() > 0 )
		{
			try
			{
				hardwareId = HardwareSysInfo.getInstance( HardwareSysInfo.ENC_SEED_SYSINFO ).extractHardwareId( stored );
				// If extraction returns no ID, this reason stands. If it throws, the exception
				// message replaces it.
				reason = "hardware changed";
			}
			catch ( Throwable exc )
			{
				reason = exc.getMessage();
			}
		}
		if ( hardwareId != null && hardwareId.length() > 0 )
			return hardwareId;
		if ( failedReason != null )
		{
			failedReason.setLength( 0 );
			failedReason.append( reason );
		}
		return null;
	}

	public static String getSNErrorString( int error )
	{
		// Texts are looked up in the "errors" resources. Any code not listed gives the
		// unknown-error text.
		switch ( error )
		{
			case kSN_NoError:
				return GUIResources.getText( "errors", "No error." );
			case kSN_EmptySerialNumber:
				return GUIResources.getText( "errors", "The serial number is empty." );
			case kSN_SeedDoesntMatch:
				return GUIResources.getText( "errors", "The serial number is for another product." );
			case kSN_RegExpDoesntMatch:
				return GUIResources.getText( "errors", "The serial number is not in a valid format." );
			case kSN_InvalidType:
				return GUIResources.getText( "errors", "The license is not valid for this program or computer." );
			case kSN_SerialCheckDigitFailed:
				return GUIResources.getText( "errors", "The serial number check digit is wrong." );
			case kSN_NameCheckDigitFailed:
				return GUIResources.getText( "errors", "The registered name does not match the serial number." );
			case kSN_HashCodeInvalid:
				return GUIResources.getText( "errors", "The serial number is not valid." );
			case kSN_IllegalDayCount:
				return GUIResources.getText( "errors", "The serial number has an illegal date." );
			case EXPIRED:
				return GUIResources.getText( "errors", "The license has expired or is not valid." );
			default:
				return GUIResources.getText( "errors", "Unknown serial number error." );
		}
	}
}
