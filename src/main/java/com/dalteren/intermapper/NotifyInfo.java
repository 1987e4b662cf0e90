/*
 * Holds one notifier's settings for one alert target: an event-filter bit mask plus delay, repeat
 * and count. Each notifier is identified by a numeric ID, a target object and a type code (device,
 * link, network discovery or default) that is derived once at construction. Setters record the
 * changed bits in modifiedFlags and fire property-change events through a static map of per-key
 * supports, which deliver them on the Swing event thread. Static registries keep per-map default
 * lists and per-map indexed caches of per-target entries; the fetch, find and parse factories
 * generally look up a cached entry first, otherwise fall back to a default and clone it, and mark
 * the clone as a copy of the default. Settings round-trip through an extra-columns string (flag
 * characters, then delay:repeat:count) and are written out as a notify XML element.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.util.INDEXABLE_OBJECT;
import com.dalteren.util.StringUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Notifier settings (event filters and timer) of a device, link or network discovery alert target.
 *
 */
public final class NotifyInfo implements INDEXABLE_OBJECT
{
	/**
	 * Type strings accepted by deriveNotifierType and returned by getNotifyTypeStr. DEFAULT_TARGET
	 * is also the target stored when none is given, and the key of the shared default list.
	 */
	public static final String TYPESTR_DEVICE = "device";
	public static final String TYPESTR_LINK = "link";
	public static final String TYPESTR_NDD = "ndd";
	public static final String DEFAULT_TARGET = "default";
	/**
	 * isNotifierColumnKey strips this prefix, matched ignoring case, and reads the rest as a long,
	 * so "_notifier_12" yields 12.
	 */
	public static final String NOTIFIER_PREFIX = "_notifier_";
	
	// Bit mask values for extrColumns
	
	//--- for Device Notifier
	public static final short kDeviceUserDOWN		= (1<<0);	//	1 default notifier Down
	public static final short kDeviceUserUP			= (1<<1);	//	2 default notifier Up
	public static final short kDeviceUserALARM		= (1<<2);	//	4 default notifier Major
	public static final short kDeviceUserWARN		= (1<<3);	//	8 default notifier Minor
	public static final short kDeviceUserOK			= (1<<4);	//	16 default notifier Rcvd
	public static final short kDeviceUserACK		= (1<<5);	//	32 default notifier Sent
	/**
	 * Device trap bit, value 256. getTrap and setTrap only touch it for device notifiers.
	 */
	public static final short kDeviceUserTRAP		= (1<<8);
	/**
	 * Device critical sits at bit 9, while link critical uses bit 2. getCritical and setCritical
	 * pick the position from the notifier type.
	 */
	public static final short kDeviceUserCRIT		= (1<<9);	//	512 default notifier Critical

	/**
	 * Down plus up, value 3. isSoundsDefault checks for exactly this mask on the
	 * kBuiltinSoundUserId notifier.
	 */
	public static final short kSoundNotifierDefaults = (kDeviceUserDOWN|kDeviceUserUP);// 3
	public static final long kBuiltinSoundUserId	= 374036;

	// for Link Notifier
	private static final int LINKFLAGS_INDICATOR = 0xFFFF0000;
	/**
	 * Link bits share positions 0 and 1 with device down and up, but number critical, alarm, warn,
	 * ok and ack differently. For example, value 4 is link critical but device alarm, so a raw
	 * mask only has meaning together with alertableType.
	 */
	public static final short kLinkUserDOWN			= (1<<0);
	public static final short kLinkUserUP			= (1<<1);
	public static final short kLinkUserCRIT			= (1<<2);
	public static final short kLinkUserALARM		= (1<<3);
	public static final short kLinkUserWARN			= (1<<4);
	public static final short kLinkUserOK			= (1<<5);
	public static final short kLinkUserACK			= (1<<6);
	
	//--- for NetworkDiscovery notifier
	public static final short kDeviceUserNEWDEVFLOWS  = (1<<13);
	public static final short kDeviceUserNEWDEVSCHED  = (1<<14);
	
	//-----------------------------------
	// bits 0-9 and the two network discovery bits
	private static final short EVENTFILTER_MASK_BITS = 0x63FF;
	/**
	 * Bits 10 to 12 are never event filters, and EVENTFILTER_MASK_BITS (0x63FF, bits 0-9 plus 13
	 * and 14) excludes them. They only appear in modifiedFlags, to mark a changed delay, count or
	 * repeat.
	 */
	private static final short NOTIFY_FIELD_DELAY  = (1<<10);
	private static final short NOTIFY_FIELD_COUNT  = (1<<11);
	private static final short NOTIFY_FIELD_REPEAT = (1<<12);

	/**
	 * Type codes are tested bitwise by isLinkNotifier and its siblings, but deriveNotifierType
	 * returns exactly one of these values, so an instance never combines two.
	 */
	private static final byte DEFAULT_NOTIFIER_TYPE = 0x00;
	private static final byte LINK_NOTIFIER_TYPE = 0x01;
	private static final byte NDD_NOTIFIER_TYPE = 0x02;
	private static final byte DEVICE_NOTIFIER_TYPE = 0x04; 

	/**
	 * setRepeat clamps to 0..65535: 70000 is stored as 65535 and -5 as 0.
	 */
	private static final int MAX_REPEAT = 65535;

	/**
	 * This is 2^32. objectToLong clamps any ID at or above it to 4294967295.
	 */
	private static final long MAX_UINT32_P1 = 4294967296L;
	
	//--------------------------------------------
	// Data members
	//--------------------------------------------
	
	/** user Id number for custom notification (timer, notices, sound) */
	private final long objId;

	/** device or link or any alert object ID or address */ 
	private final Object target;
	
	/** alert type: device, link, ndd
	 * @see {@link NotifyInfo#DEVICE_NOTIFIER_TYPE}, {@link NotifyInfo#LINK_NOTIFIER_TYPE},
	 * {@link NotifyInfo#NDD_NOTIFIER_TYPE}, {@link NotifyInfo#DEFAULT_NOTIFIER_TYPE}  
	 */
	private final byte alertableType;
	
	/**
	 * Possibly an edge ID for device or link alert
	 */
	private Object sourceAlias = null;

	/** bit mask of the enabled alert events */
	private short eventFilterMasks = 0;
	
	//notify timer
	/** delay in seconds */
	private int delay = 0;
	/**
	 * Repeat interval, kept within 0..65535 by setRepeat. Changing it to 0 forces count to -1.
	 */
	private int repeat = 0;
	/** number of notify reminders */
	private short count = 0;
	
	/**
	 * Per-bit change record: filter bits use their own mask positions and the timer fields use the
	 * NOTIFY_FIELD bits. setModifiedAll sets all 15 low bits; clearChangeFlags and every
	 * constructor reset it to 0.
	 */
	private short modifiedFlags = 0;
	/**
	 * Name of the single field changed last. It is emptied by bulk changes such as
	 * setEventFilterMasks and initFrom, and set to "die" by die().
	 */
	private String lastChangedField = "";

	/** 0: not a copy of default; >0 : copy. */
	private byte setAsCopyOfDefault = 0;

	/**
	 * Fixed at construction from the raw target argument, before DEFAULT_TARGET replaces a null,
	 * so null, empty and default targets all get 0.
	 */
	private final int storedHashCode;

	/**
	 * Derives the prime hash from the text after the last '-' (or, failing that, the last '_') of
	 * the target, passing that start index to INDEXABLE_OBJECT.findHexNumber. Null, empty and
	 * "default"-containing targets give 0.
	 */
	private static int targetToHashCode(Object target) {
		if (target == null)
			return 0;
		String targetStr = target.toString();
		if (targetStr.isEmpty() || targetStr.indexOf(DEFAULT_TARGET) >= 0)
			return 0;
		int index = targetStr.lastIndexOf('-');
		if (index < 0)
			index = targetStr.lastIndexOf('_');
		// With no separator the index is -1, so a map-style ID starting with G or g returns 0 here
		// instead of being parsed from index 0.
		if (index < 0 && "Gg".indexOf(targetStr.charAt(0)) >= 0)
			return 0;
		return INDEXABLE_OBJECT.findHexNumber(target.toString(), index+1);
	}
	
	/**
	 * 
	 * @param id notify ID
	 * @param _target alert parent target object
	 * @param alertTypeStr "device", "link", "ndd"
	 */
	private NotifyInfo(Object id, Object _target, String alertTypeStr)
	{
		this(id, _target, alertTypeStr, null);
	}
	/**
	 * Base constructor. The ID goes through objectToLong, the hash comes from the raw target, and
	 * the type comes from alertTypeStr or, failing that, from the stored target's pattern. The
	 * timer setters see the starting zeros and leave the fields unchanged.
	 */
	private NotifyInfo(Object id, Object _target, String alertTypeStr, String alias) {
		objId = objectToLong(id, 0);
		storedHashCode = targetToHashCode(_target); 
		target = (_target != null)? _target : DEFAULT_TARGET;
		sourceAlias = alias;
		eventFilterMasks = 0;
		// Target is set first so a missing type string can fall back to it. For example, a null
		// target becomes "default", whose pattern reads as ndd, which deriveNotifierType does not
		// take, so the type stays DEFAULT.
		alertableType = deriveNotifierType(alertTypeStr, target);
		setDelay(0);
		setCount((short) 0);
		setRepeat(0);

		// Reset after the setters, because setDelay, setCount and setRepeat mark their
		// NOTIFY_FIELD bit whenever the value differs. A fresh object must start out unmodified.
		modifiedFlags = 0;
		lastChangedField = "";
	}

	/**
	 * 
	 * @param id notify ID
	 * @param _target alert parent
	 * @param filterMasks event filter bit mask
	 * @param delay delay
	 * @param repeat repeat
	 * @param count count
	 * @param sourceAlias alias alert ID
	 * @param alertTypeStr "device", "link", "ndd"
	 */
	private NotifyInfo(Object id, Object _target, short filterMasks, int delay, int repeat, short count,
			Object sourceAlias, String alertTypeStr)
	{
		// Full-value constructor. The setters run with events enabled, so listeners already
		// registered under this target's key receive change events while the object is still being
		// built.
		objId = objectToLong(id, 0);
		storedHashCode = targetToHashCode(_target); 
		target = (_target != null)? _target : DEFAULT_TARGET;
		
		this.sourceAlias = sourceAlias;
		
		// Stored raw, without the EVENTFILTER_MASK_BITS filtering and high-half shift that
		// setEventFilterMasks applies.
		eventFilterMasks = filterMasks;
		alertableType = deriveNotifierType(alertTypeStr, target);
		// Count is set before repeat. Because repeat starts at 0, setRepeat(0) is a no-op here and
		// the given count survives, whereas a later change of repeat to 0 rewrites count to -1.
		setDelay(delay);
		setCount(count);
		setRepeat(repeat);

		modifiedFlags = 0;
		lastChangedField = "";
	}

	/**
	 * Overload with no source alias.
	 */
	private NotifyInfo(Object id, Object source,
						boolean down, boolean up, boolean critical, boolean alarm, boolean warn, boolean ok, boolean trap,
						String delay, String repeat, String count, String alertTypeStr)
	{
		this(id, source, down, up, critical, alarm, warn, ok, trap, delay, repeat, count, null, alertTypeStr);
	}
	/**
	 * Flag-by-flag constructor. The timer strings are parsed with Integer.valueOf and
	 * Short.valueOf, so non-numeric text throws NumberFormatException, and null means 0.
	 */
	private NotifyInfo(Object id, Object _target,
						boolean down, boolean up, boolean critical, boolean alarm, boolean warn, boolean ok, boolean trap,
						String delay, String repeat, String count,
						Object sourceAlias,
						String alertTypeStr)
	{
		objId = objectToLong(id, 0);
		storedHashCode = targetToHashCode(_target); 
		target = (_target != null)? _target : DEFAULT_TARGET;
		
		this.sourceAlias = sourceAlias;
		
		// Must come before the flag setters: critical, alarm, warning and okay choose device or
		// link bit positions from alertableType, and setTrap does nothing unless the type is
		// device.
		alertableType = deriveNotifierType(alertTypeStr, target);
		 
		setDown(down);
		setUp(up);
		setCritical(critical);
		setAlarm(alarm);
		setWarning(warn);
		setOkay(ok);
		setTrap(trap);
		
		// Same count-before-repeat hazard as in the other constructor does not apply: repeat is
		// set before count here, so an explicit count overwrites any -1 written by setRepeat.
		setDelay(delay!=null? Integer.valueOf(delay):0);
		setRepeat(repeat!=null? Integer.valueOf(repeat):0);
		
		setCount(count!=null? Short.valueOf(count):(short) 0);
		
		modifiedFlags = 0;
		lastChangedField = "";
	}

	// Factory static method to create an empty NotifyInfo instance
	public static NotifyInfo createEmptyNotify(Object idStr, String alertTypeStr)
	{
		// The empty-string target is kept as given (it is not null), hashes to 0, and leaves the
		// type to alertTypeStr, since an empty target yields no pattern.
		return new NotifyInfo(idStr, "", alertTypeStr);
	}

	/**
	 * Explicit type text wins, compared ignoring case: "device" or "-r", "link" or "-L", or "ndd".
	 * Only when that gives DEFAULT and a target exists is the target pattern read, and only a
	 * device or link answer is taken from it. For example, ("", "m1-L4") gives LINK, while ("",
	 * "m1") reads as ndd and stays DEFAULT.
	 */
	public static byte deriveNotifierType(String alertType, Object targetObj)
	{
		byte ntftype = DEFAULT_NOTIFIER_TYPE;

		if (alertType != null && !alertType.isEmpty())
		{
			if (alertType.equalsIgnoreCase(TYPESTR_DEVICE) || alertType.equalsIgnoreCase("-r"))
				ntftype = DEVICE_NOTIFIER_TYPE;
			else if (alertType.equalsIgnoreCase(TYPESTR_LINK) || alertType.equalsIgnoreCase("-L"))
				ntftype = LINK_NOTIFIER_TYPE;
			else if (alertType.equalsIgnoreCase(TYPESTR_NDD))
				ntftype = NDD_NOTIFIER_TYPE;
		}
		
		if (ntftype == DEFAULT_NOTIFIER_TYPE && targetObj != null)
		{
			// deduce alert type from target name pattern
			String targetStr = targetObj.toString();
			String localType = getAlertTypeFromTarget(targetStr);
			if (localType.equalsIgnoreCase(TYPESTR_DEVICE))
				ntftype= DEVICE_NOTIFIER_TYPE;
			else if (localType.equalsIgnoreCase(TYPESTR_LINK))
				ntftype= LINK_NOTIFIER_TYPE;
		}
		return ntftype;
	}

	/**
	 * The copy flag is set by cloneFromDefault and setAsCopyOfDefault(true) and dropped by
	 * clearResetToDefault. Sync and fetch code refreshes flagged entries from their default and
	 * leaves unflagged ones alone.
	 */
	public boolean stillCopyOfDefault() {
		return ( setAsCopyOfDefault > 0 );
	}
	public void clearResetToDefault() {
		setAsCopyOfDefault = 0;
	}
	public void setAsCopyOfDefault(boolean b) {
		setAsCopyOfDefault = b ? (byte) 1 : (byte) 0;
	}

	/**
	 * Parse the notifier pattern string made up of event filter masks and delay/repeat/count columns.
	 * Eg: "0001110:1:10:-1"
	 * 
	 * @param filterBits
	 */
	public void parseNotifierPattern(String filterBits)
	{
		// Characters before the first ':' are read by position: 0 down, 1 up, 2 critical, 3 alarm,
		// 4 warning, 5 okay, 6 trap. Only '1' sets a flag, any other character clears it, and
		// positions past 6 are ignored. For example, "1100000:30:5:2" enables down and up with
		// delay 30, repeat 5 and count 2. Every setter fires its own event.
		if (filterBits != null && filterBits.length() > 0)
		{
			int index = filterBits.indexOf(':');
			// With no ':' the whole text is taken as flags and the timer fields are left
			// untouched.
			if (index < 0)
				index = filterBits.length();
			
			// parse event filter masks
			for (int k=0; k<filterBits.length() && k<index; k++) {
				char cch = filterBits.charAt(k);
				boolean value = (cch == '1') ? true : false;
				switch (k) {
					case 0:
						setDown(value);
						break;
					case 1:
						setUp(value);
						break;
					case 2:
						setCritical(value);
						break;
					case 3:
						setAlarm(value);
						break;
					case 4:
						setWarning(value);
						break;
					case 5:
						setOkay(value);
						break;
					case 6:
						setTrap(value);
						break;
				}
			}
			
			// parse notifier timer params
			if (index < filterBits.length())
			{
				String numStr = filterBits.substring(index+1);
				if (!numStr.isEmpty())
				{
					// The tail is split into delay, repeat and count. Count is applied after
					// repeat, so an explicit count replaces the -1 that a change of repeat to 0
					// writes. Integer.valueOf throws on non-numeric parts.
					String[] nums = numStr.split(":");
					setDelay(nums[0] != null? 
							Integer.valueOf(nums[0]) : 0);
					if (nums.length >= 2)
						setRepeat(nums[1] != null? 
								Integer.valueOf(nums[1]) : 0);
					if (nums.length >= 3)
						setCount(nums[2] != null? 
								Short.valueOf(nums[2]) : (short) 0);
				}
			}
		}
	}
	public byte getAlertableType() { return alertableType; }

	/**
	 * Maps the single type code back to its string. A DEFAULT notifier reports whatever its target
	 * pattern gives; the target "default" has no '-', so it reports "ndd".
	 */
	public String getNotifyTypeStr() {
		if (alertableType > DEFAULT_NOTIFIER_TYPE) {
			if ((alertableType & LINK_NOTIFIER_TYPE) == LINK_NOTIFIER_TYPE)
				return TYPESTR_LINK;
			if ((alertableType & DEVICE_NOTIFIER_TYPE) == DEVICE_NOTIFIER_TYPE)
				return TYPESTR_DEVICE;
			if ((alertableType & NDD_NOTIFIER_TYPE) == NDD_NOTIFIER_TYPE)
				return TYPESTR_NDD;
		}
		return getAlertTypeFromTarget(target.toString());
	}

	public Object getSourceAlias() { return sourceAlias; }


	/**
	 * Bit tests on the single type code. DEFAULT (0) satisfies none of them, so a default-type
	 * notifier uses the device bit positions for critical, alarm, warning and okay.
	 */
	public boolean isLinkNotifier() {
		return ((alertableType & LINK_NOTIFIER_TYPE) == LINK_NOTIFIER_TYPE);
	}
	public boolean isDeviceNotifier() {
		return ((alertableType & DEVICE_NOTIFIER_TYPE) == DEVICE_NOTIFIER_TYPE);
	}
	public boolean isNddNotifier() {
		return ((alertableType & NDD_NOTIFIER_TYPE) == NDD_NOTIFIER_TYPE);
	}

	public final int getEventMasks() { return eventFilterMasks; }

	/**
	 * 0x7FFF marks every filter bit and all three timer bits as changed, so formatChangedFields
	 * and getChangedValues then report every field of the notifier's type.
	 */
	public final void setModifiedAll() {
		modifiedFlags = (short) 0x7FFF; 
		lastChangedField = "";
	}
	public final void clearLastChangedField() { lastChangedField = ""; }
	public final boolean isModified() { return (modifiedFlags != 0); }
	
	/**
	 * If any bit above the low 16 is set, the value is shifted down 16 first, so 0x00030000
	 * becomes 3 (down and up). Only EVENTFILTER_MASK_BITS survive. The changed bits are ORed into
	 * modifiedFlags and no property event fires. A negative short argument sign-extends, so the
	 * shift yields -1 and every bit of 0x63FF ends up set.
	 */
	private void setEventFilterMasks(int filters) {
		if ((filters & ~0xFFFF) != 0)
			filters >>= 16;
		filters = filters & ((int) EVENTFILTER_MASK_BITS);
		if (eventFilterMasks != filters) {
			modifiedFlags |= ((eventFilterMasks ^ filters) & 0xFFFF);
			eventFilterMasks = (short) filters;
			lastChangedField = "";
		}
	}

	/**
	 * Compares IDs of mixed kinds. Two nulls match and one null does not. Two strings compare by
	 * equals, two numbers by long value (Integer 5 matches Long 5), and same-class objects by
	 * equals. A number against a non-number parses the other's text with StringUtils.strToLong;
	 * anything else compares toString text.
	 */
	public static boolean matchedNotifierIDs(Object id1, Object id2)
	{
		if (id1 == null && id2 == null)
			return true;
		else if (id1 == null || id2 == null)
			return false;
		else if (id1 instanceof String && id2 instanceof String)
			return id1.equals(id2);

		if (id1 instanceof Number && id2 instanceof Number)
			return ( ((Number) id1).longValue() == ((Number) id2).longValue() );
		else if (id1.getClass().equals(id2.getClass()))
			return id1.equals(id2); 	// some object
		
		if (id1 instanceof Number) {
			long lv = ((Number) id1).longValue();
			String id2Str = id2.toString();
			return (lv == StringUtils.strToLong(id2Str, 0));
		} else if (id2 instanceof Number) {
			long int2 = ((Number) id2).longValue();
			String id1Str = id1.toString();
			return (int2 == StringUtils.strToLong(id1Str, 0));
		} else {
			return (id1.toString().equals(id2.toString()));
		}
	}

	/** 
	 * Utility method to set an event filter field bit according to field mask and value 
	 * @param newValue the new value for that field
	 * @param fieldMask masking bit for that field
	 */
	private void setFilterBooleanField(boolean newValue, short fieldMask)
	{
		// The bit is changed only when its state differs, and then that same bit is marked in
		// modifiedFlags, so a filter bit and its change flag share one position. Callers record
		// lastChangedField and fire events themselves.
		boolean oldValue = ((eventFilterMasks & fieldMask) != 0);
		if (newValue != oldValue)	{
			if (newValue)
				eventFilterMasks |= fieldMask;
			else
				eventFilterMasks &= ~fieldMask;
			modifiedFlags |= fieldMask;
		}
	}
	
	// Standard API methods - INDEXABLE_OBJECT support
	
	/** alert parent target object */
	@Override
	public final Object getPrimeKey() {
		// The target is never null after any constructor, so getTarget returns it and the
		// sourceAlias fallback is not reached. HashSortedList lookups pair this prime key with the
		// ID as the secondary key.
		return getTarget();
	}

	/** Notify ID, the 2nd key */
	@Override
	public final long getSecondaryKey() {
		return getID();
	}
	@Override
	public final int getPrimeHashCode() {
		// Taken from the constructor's target argument and unrelated to hashCode(), which also
		// mixes in the ID and type.
		return storedHashCode;
	}

	// Standard API method to clear change flags
	public void clearChangeFlags() {
		// Only the change bits are cleared; lastChangedField keeps its value.
		modifiedFlags = 0;
	}
	
	/**
	 * Strict copier among simple NotifyInfo objects; sourceAlias is not modified.
	 * Consistency of target and notifier IDs are not ensured.
	 *   
	 * @param other source notifier object
	 */
	private void copyFiltersFrom(NotifyInfo other)
	{
		// With the same type, the mask is copied whole and the differing bits are marked. With
		// different types the bit positions mean different events, so the mask is zeroed without
		// marking and each flag goes through its getter and setter, which remaps positions (link
		// critical bit 2 becomes device bit 9) and fires events. Network discovery bits are not
		// carried across types, and trap survives only when both notifiers are devices.
		if (other != this)
		{
			if (getAlertableType() != other.getAlertableType()) {
				eventFilterMasks = 0;
				setUp(other.getUp());
				setDown(other.getDown());
				setCritical(other.getCritical());
				setAlarm(other.getAlarm());
				setWarning(other.getWarning());
				setOkay(other.getOkay());
				setTrap(other.getTrap());
			} else {
				modifiedFlags |= (short) (eventFilterMasks ^ other.eventFilterMasks);
				eventFilterMasks = other.eventFilterMasks;
			}
		}
	}


	/**
	 * Builds a new notifier with the default's ID and type string but the given target, so it
	 * hashes and indexes under that target. initFrom copies the filters and timer, then the
	 * default's change bits and set filter bits are added when the types match. The result is
	 * flagged as a copy of the default.
	 */
	public static NotifyInfo cloneFromDefault(NotifyInfo defNotify, Object _target) {
		NotifyInfo copy = new NotifyInfo(defNotify.getID(), _target, defNotify.getNotifyTypeStr());
		copy.initFrom(defNotify);
		copy.copyModifiedFlagsBy(defNotify);
		copy.setAsCopyOfDefault(true);
		return copy;
	}
	/**
	 * Same copying as cloneFromDefault, keeping this notifier's target and not setting the copy
	 * flag.
	 */
	public NotifyInfo cloneExact() {
		NotifyInfo copy = new NotifyInfo(getID(), getTarget(), getNotifyTypeStr());
		copy.initFrom(this);
		copy.copyModifiedFlagsBy(this);
		return copy;
	}

	/**
	 * Copies the filters, then count, repeat and delay in that order. If this object had a nonzero
	 * repeat and the source has 0, setRepeat changes repeat to 0 and writes -1 over the count just
	 * copied. Any nonzero source timer value is flagged as modified even when it equals the value
	 * already here. Null and self are ignored.
	 */
	public void initFrom(NotifyInfo other) {
		if (other != null && other != this) {
			copyFiltersFrom(other);

			setCount(other.getCount());
			setRepeat(other.getRepeat());
			setDelay(other.getDelay());
			
			if (other.count != 0)
				modifiedFlags |= NOTIFY_FIELD_COUNT;
			if (other.repeat != 0)
				modifiedFlags |= NOTIFY_FIELD_REPEAT;
			if (other.delay != 0)
				modifiedFlags |= NOTIFY_FIELD_DELAY;
			clearLastChangedField();
		}
	}
	/**
	 * Applies only between notifiers of the same type code. It takes the other's change bits and
	 * also every filter bit enabled in the other, so enabled events count as modified here.
	 */
	private void copyModifiedFlagsBy(NotifyInfo other) {
		if (getAlertableType() == other.getAlertableType())
			modifiedFlags |= other.modifiedFlags | other.eventFilterMasks;
	}
	
	/**
	 * Fires "die" from false to true to the same listener keys that field changes reach, so
	 * listeners can drop views of this notifier.
	 */
	public void die() {
		lastChangedField = "die";
		firePropertyChange("die", false, true);
	}

	/**
	 * Listener key: the target text, '_', then the type string. For example, target "m1-r5" of
	 * type device gives "m1-r5_device".
	 */
	private String getQuasiUniqueIDKey() {
		Object t = getTarget();
		String base = ((t != null) ? t : this).toString();
		return base + "_" + getNotifyTypeStr();
	}
	

	public static interface NotifyChangeListener
	{
		public void onNotifyInfoChanged(List<String> changedFields);
	}
	
	/**
	 * Uses a placeholder source for the superclass, so events must carry the real notifier through
	 * firePropertyChange2. With notifyOnEDT, an event fired off the Swing event thread is
	 * re-posted there with invokeLater, and on arrival the thread test passes and the event
	 * reaches the listeners.
	 */
	private static class BulkPropertyChangeSupport extends PropertyChangeSupport {

		final boolean notifyOnEDT;

		public BulkPropertyChangeSupport(final boolean notifyOnEDT) {
			super(new Object());
			this.notifyOnEDT = notifyOnEDT;
		}

		@Override
		public void firePropertyChange(final PropertyChangeEvent evt) {
			if (evt == null) {
                throw new NullPointerException();
            }
            // Both add methods create supports with notifyOnEDT true, so listeners registered
            // through this class run on the event dispatch thread.
            if (notifyOnEDT && !SwingUtilities.isEventDispatchThread()) {
            	SwingUtilities.invokeLater(() -> {
                    firePropertyChange(evt);
                });
            } else {
                super.firePropertyChange(evt);
            }
		}
		
		public void firePropertyChange2(final Object sourceObj, final String propertyName, final Object oldValue, final Object newValue) {
			// Drops only equal non-null pairs. For example, a boolean change from false to true
			// passes, and repeated false to false is skipped.
			if (oldValue == null || newValue == null || !oldValue.equals(newValue)) {
				firePropertyChange(new PropertyChangeEvent(
					sourceObj, propertyName, oldValue, newValue));
			}
		}

		/**
		 * Blocked so that no event goes out with the placeholder source given to the superclass.
		 */
		@Override
		public final void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
			throw new UnsupportedOperationException(
					"Do not use this API - use \"firePropertyChange2(sourceObj, ...)\" instead");
		}
	}
	
	/**
	 * Shared by all instances and created lazily by the add methods. Keys are listener keys such
	 * as "m1-r5_device", or any caller-chosen ID passed to the static add method.
	 */
	private static HashMap<String, BulkPropertyChangeSupport> propChangeSupportMap = null;
	
	/**
	 * Removes only from the support stored under this notifier's exact key; the prefix fallback
	 * used for firing is not tried.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener){
		if (propChangeSupportMap == null)
			return;
		String idKey = getQuasiUniqueIDKey();  
		if (propChangeSupportMap.containsKey(idKey)) {
			BulkPropertyChangeSupport curSupport = propChangeSupportMap.get(idKey);
			if(curSupport != null) {
				curSupport.removePropertyChangeListener(listener);
			}
		}
	}

	/** Subscribers are under a parent's hash key */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (propChangeSupportMap == null)
			propChangeSupportMap = new HashMap<>();
		
        // If getPropertyChangeSupport finds a support under a shorter prefix key, the listener
        // joins that shared support instead of getting an exact-key entry, so it also hears the
        // other notifiers resolving to that prefix.
        String idKey = getQuasiUniqueIDKey();
		BulkPropertyChangeSupport support = getPropertyChangeSupport(idKey);
		if (support == null) {
			//constructor flag true will defer notifications to EDT
			support = new BulkPropertyChangeSupport(true);
			propChangeSupportMap.put (idKey, support);
		}
		support.addPropertyChangeListener(listener);
	}

	/**
	 * Delivers one event to up to three supports, each at most once: the one found for the full
	 * key (exact or its prefix), the one for the key cut at its last '_' (or '-'), and, for device
	 * or link notifiers, the one under that cut key plus "_r" or "_L". For example, "m1-r5_device"
	 * reaches "m1-r5_device" (or "m1-r5"), then "m1-r5" (or "m1"), then "m1-r5_r".
	 */
	private void firePropertyChange(String property, Object oldValue, Object newValue) {
		if (target != null) {
			String idKey = getQuasiUniqueIDKey();
			BulkPropertyChangeSupport support1 = getPropertyChangeSupport(idKey); 

			if (support1 != null) {
				support1.firePropertyChange2(this, property, oldValue, newValue);
			}
			BulkPropertyChangeSupport support2 = null;
			
			int k = idKey.lastIndexOf('_');
			if (k < 0)
				k = idKey.lastIndexOf('-');
			// k > 0 keeps a key that starts with a separator from being cut to an empty string,
			// which getPropertyChangeSupport would reject anyway.
			if (k > 0) {
				idKey = idKey.substring(0, k);
				support2 = getPropertyChangeSupport(idKey);
				if (support2 != null && support2 != support1) {
					support2.firePropertyChange2(this, property, oldValue, newValue);
				}
			}
			String subKey3 = null;
			if (isDeviceNotifier()) {
				subKey3 = idKey + "_r";
			} else if (isLinkNotifier()) {
				subKey3 = idKey + "_L";
			}
			if (subKey3 != null) {
				BulkPropertyChangeSupport support3 = getPropertyChangeSupport(subKey3);
				if (support3 != null && support3 != support2 && support3 != support1) {
					support3.firePropertyChange2(this, property, oldValue, newValue);
				}
			}
		}
	}
	
	/**
	 * Registers under a caller-chosen key. Any notifier whose derived key, its cut form or the
	 * "_r"/"_L" variant resolves to this key will reach the listener.
	 */
	public static void addPropertyChangeListener(String idKey, PropertyChangeListener listener) {
		if (propChangeSupportMap == null)
			propChangeSupportMap = new HashMap<>();
		
		BulkPropertyChangeSupport support = getPropertyChangeSupport(idKey);
		if (support == null) {
			//constructor flag true will defer notifications to EDT
			support = new BulkPropertyChangeSupport(true);
			propChangeSupportMap.put(idKey, support);
		}
		support.addPropertyChangeListener(listener);
	}
	/**
	 * Exact-key removal only, like the instance method.
	 */
	public static void removePropertyChangeListener(String idKey, PropertyChangeListener listener){
		if (propChangeSupportMap == null || !propChangeSupportMap.containsKey(idKey))
			return;
		BulkPropertyChangeSupport curSupport = propChangeSupportMap.get(idKey);
		if (curSupport != null)
			curSupport.removePropertyChangeListener(listener);
	}
	/**
	 * Tries the exact key first, then one fallback: the key cut at its last '_', or at its last
	 * '-' if it has no '_'. Only one level is tried, so "a_b_c" can fall back to "a_b" but not to
	 * "a".
	 */
	private static BulkPropertyChangeSupport getPropertyChangeSupport(String idKey) {
		if (idKey == null || idKey.isEmpty() || propChangeSupportMap == null || propChangeSupportMap.size() == 0)
			return null;

		if (propChangeSupportMap.containsKey(idKey))
			return propChangeSupportMap.get(idKey);

		int k = idKey.lastIndexOf('_');
		if (k < 0)
			k = idKey.lastIndexOf('-');
		if (k > 0)
		{
			String subKey = idKey.substring(0, k);
			if (propChangeSupportMap.containsKey(subKey))
				return propChangeSupportMap.get(subKey);
		}
			
		return null;
	}
	
	
	/**
	 * getter of notify id
	 * 
	 * @return integer ID of this notify entry
	 */
	public long getID() { return objId; }

	// Setter this NotifyInfo
	public void setSourceAlias(Object alias) {
		if (target == null && sourceAlias == null) {
			sourceAlias = alias;
		}
	}

	/**
	 * getter of notify parent target
	 * 
	 * @return alert target object
	 */
	public Object getTarget() { return (target != null) ? target : sourceAlias; }

	/**
	 * Empty means no filter bits and all three timer values at zero. A count of -1, as left when
	 * repeat changes to 0, makes a notifier count as non-empty.
	 */
	public boolean isEmptyNotifier()
	{
		boolean empty = true;
	
		empty = (eventFilterMasks == 0) && (delay == 0)  && (repeat == 0) && (count == 0);
		
		return empty;
	}
	
	/**
	 * Matches the built-in sound notifier in its stock state: ID kBuiltinSoundUserId with exactly
	 * down and up enabled (mask 3) and no timer values.
	 */
	public boolean isSoundsDefault() {
		return (objId == kBuiltinSoundUserId && eventFilterMasks == kSoundNotifierDefaults
				&& delay == 0 && repeat == 0 && count == 0);
	}

	
	/**
	 * Get Bitmask for this Notify state - Device down
	 *
	 * @return one bit as boolean trigger down
	 */
	public boolean getDown() { return (eventFilterMasks & kDeviceUserDOWN) != 0; }
	public void setDown(boolean b) {setDown(b,true);}
	/**
	 * The two-argument setters let bulk code suppress the event; the bit, its change flag and
	 * lastChangedField are still updated. Down and up use bits 0 and 1 for every type, including
	 * ndd.
	 */
	public void setDown(boolean b, boolean fire_change) {
		boolean down = getDown();
		if ( down != b )
		{
			setFilterBooleanField(b, kDeviceUserDOWN);
			lastChangedField = "down";
			if (fire_change)
				firePropertyChange("down", down, b);
		}
	}
	
	/**
	 * Get Bitmask for this Notify state - Device Up
	 *
	 * @return one bit as boolean trigger up
	 */
	public boolean getUp() { return (eventFilterMasks & kDeviceUserUP) != 0; }
	public void setUp(boolean b) {setUp(b,true);}
	public void setUp(boolean b, boolean fire_change) {
		boolean up = getUp();
		if (up != b)
		{
			setFilterBooleanField(b,  kDeviceUserUP);
			lastChangedField = "up";
			if (fire_change)
				firePropertyChange("up", up, b);
		}
	}

	/**
	 * Link notifiers read bit 2. Device, ndd and default notifiers all read the device bit 9.
	 */
	public boolean getCritical() {
		short maskBit = isLinkNotifier() ? kLinkUserCRIT : kDeviceUserCRIT;
		return (eventFilterMasks & maskBit) != 0;
	}
	public void setCritical(boolean b) {setCritical(b,true);}
	public void setCritical(boolean b, boolean fire_change) {
		boolean critical = getCritical();
		if(critical != b)
		{
			// The mask is chosen again here because getCritical does not return it.
			short maskBit = isLinkNotifier() ? kLinkUserCRIT : kDeviceUserCRIT;
			setFilterBooleanField(b, maskBit);
			lastChangedField = "critical";
			if (fire_change)
				firePropertyChange("critical", critical, b);
		}
	}

	
	public boolean getAlarm() {
		short maskBit = isLinkNotifier() ? kLinkUserALARM : kDeviceUserALARM;
		return (eventFilterMasks & maskBit) != 0;
	}
	public void setAlarm(boolean b) {setAlarm(b,true);}
	public void setAlarm(boolean b, boolean fire_change) {
		boolean alarm = getAlarm();
		if(alarm != b)
		{
			short maskBit = isLinkNotifier() ? kLinkUserALARM : kDeviceUserALARM;
			setFilterBooleanField(b, maskBit);
			lastChangedField = "alarm";
			if (fire_change)
				firePropertyChange("alarm", alarm, b);
		}
	}

	/**
	 * Same per-type choice as critical: link warn is bit 4 and device warn is bit 3.
	 */
	public boolean getWarning() {
		short maskBit = isLinkNotifier() ? kLinkUserWARN : kDeviceUserWARN;
		return (eventFilterMasks & maskBit) != 0;
	}
	public void setWarning(boolean b) {setWarning(b, true);}
	public void setWarning(boolean b, boolean fire_change) {
		boolean warning = getWarning(); 
		if(warning != b)
		{
			short maskBit = isLinkNotifier() ? kLinkUserWARN : kDeviceUserWARN;
			setFilterBooleanField(b, maskBit);
			// The recorded field name is "warn" while the event is named "warning". getFieldValue
			// accepts both spellings.
			lastChangedField = "warn";
			if (fire_change)
				firePropertyChange("warning", warning, b);
		}
	}

	public boolean getOkay() {
		short maskBit = isLinkNotifier() ? kLinkUserOK : kDeviceUserOK;
		return (eventFilterMasks & maskBit) != 0;
	}
	public void setOkay(boolean b) {setOkay(b, true);}
	public void setOkay(boolean b, boolean fire_change) {
		boolean okay = getOkay();
		if (okay != b)
		{
			short maskBit = isLinkNotifier() ? kLinkUserOK : kDeviceUserOK;
			setFilterBooleanField(b, maskBit);
			// The recorded field name is "ok" while the event is named "okay"; both spellings are
			// accepted by getFieldValue and setFieldValue.
			lastChangedField = "ok";
			if (fire_change)
				firePropertyChange("okay", okay, b);
		}
	}

	/**
	 * Reports false for any non-device notifier, even if bit 8 happens to be set in the mask.
	 */
	public boolean getTrap() {
		return (isDeviceNotifier() ? (eventFilterMasks & kDeviceUserTRAP) != 0 : false);	
	}
	public void setTrap(boolean b) {setTrap(b,true);}
	public void setTrap(boolean b, boolean fire_change) {
		// On non-device notifiers the call is ignored entirely: no bit, change flag or event.
		if (isDeviceNotifier()) {
			boolean trap = getTrap();
			if(trap != b)
			{
				setFilterBooleanField(b, kDeviceUserTRAP);
				lastChangedField = "trap";
				if (fire_change)
					firePropertyChange("trap", trap, b);
			}
		}
	}

	/**
	 * Case-insensitive lookup returning a boxed Integer, Short or Boolean, or null for an unknown
	 * name. "warning"/"warn" and "ok"/"okay" are aliases. A null name throws NullPointerException
	 * from toLowerCase.
	 */
	public Object getFieldValue(String field) {
		String lowField = field.toLowerCase();
		Object value = null;
		switch (lowField) {
		case "delay":
			value = getDelay();
			break;
		case "count":
			value = getCount();
			break;
		case "repeat":
			value = getRepeat();
			break;
		case "down":
			value = getDown();
			break;
		case "up":
			value = getUp();
			break;
		case "critical":
			value = getCritical();
			break;
		case "alarm":
			value = getAlarm();
			break;
		case "warning":
			// fall-through
		case "warn":
			value = getWarning();
			break;
		case "ok":
			// fall-through
		case "okay":
			value = getOkay();
			break;
		case "trap":
			value = getTrap();
			break;
		case "ndflows":
			value = getNdFlows();
			break;
		case "ndsched":
			value = getNdSched();
			break;
		}
		return value;
	}
	/**
	 * Applies each entry through setFieldValue, except "copy_of_default", which sets the copy flag
	 * only when its value is a Boolean. Entries are applied in the map's iteration order; this
	 * matters because a repeat change to 0 overwrites count.
	 */
	public void setFieldValues(Map<?,?> keyValuesMap) {
		if (keyValuesMap != null && keyValuesMap.size() > 0) {
			Set<?> fields = keyValuesMap.keySet();
			for (Object field : fields) {
				String key = (field instanceof String)? (String) field : field.toString(); 
				Object valueBefore = keyValuesMap.get(field);
				if (!key.equals("copy_of_default"))
					setFieldValue(key, valueBefore);
				else {
					if (valueBefore != null && valueBefore instanceof Boolean)
						setAsCopyOfDefault((boolean) valueBefore);
				}
			}
		}
	}
	/**
	 * Device and link notifiers accept the timer names (values parsed with strToInt32, default 0)
	 * and the seven flag names (strToBool, default false). Every other type, including DEFAULT,
	 * accepts only ndflows and ndsched, and their setters clear those bits unless the type is ndd.
	 * Unknown names are ignored.
	 */
	public void setFieldValue(String field, Object value) {
		String lowField = field.toLowerCase();
		if (isDeviceNotifier() || isLinkNotifier()) {
			
			if (lowField.equalsIgnoreCase("warning"))
				lowField = "warn";
			if (lowField.equalsIgnoreCase("okay"))
				lowField = "ok";

			int index = StringUtils.findStringInArray(numberFieldNames, lowField, true) ;
			if (index >= 0) {
				int intVal = StringUtils.strToInt32(value.toString(), 0);
				switch (lowField) {
					case "delay":
						setDelay(intVal);
						break;
					case "count":
						setCount((short) intVal);
						break;
					case "repeat":
						setRepeat((short) intVal);
						break;
				}
			} else {
				boolean boolVal = StringUtils.strToBool(value.toString(), false);
				index = StringUtils.findStringInArray(boolDevLinkFieldNames, lowField, true);
				if (index >=0) {

                    switch (lowField) {
                        case "down":
                            setDown(boolVal);
                            break;
                        case "up":
                            setUp(boolVal);
                            break;
                        case "critical":
                            setCritical(boolVal);
                            break;
                        case "alarm":
                            setAlarm(boolVal);
                            break;
                        case "warning":
                            // fall-through
                        case "warn":
                            setWarning(boolVal);
                            break;
                        case "ok":
                            // fall-through
                        case "okay":
                            setOkay(boolVal);
                            break;
                        case "trap":
                            setTrap(boolVal);
                            break;
                    }
				}
			}
		} else {
			boolean boolVal = StringUtils.strToBool(value.toString(), false);
			int index = StringUtils.findStringInArray(nddFieldNames, lowField, true);
			if (index >= 0) {
				switch (lowField) {
					case "ndflows":
						setNdFlows(boolVal);
						break;
					case "ndsched":
						setNdSched(boolVal);
						break;
				}
			}
		}
	}
	
	/**
	 * False for any notifier that is not ndd, whatever the bit holds.
	 */
	public boolean getNdFlows() {
		return (isNddNotifier() && (eventFilterMasks & kDeviceUserNEWDEVFLOWS) != 0);
	}
	/**
	 * On a non-ndd notifier, b is ignored and bit 13 is cleared without an event; it is marked
	 * changed only if it had been set. This setter has no option to suppress the event.
	 */
	public void setNdFlows(boolean b) {
		if (isNddNotifier()) {
			boolean ndFlows = getNdFlows();
			if ( ndFlows != b )
			{
				setFilterBooleanField(b, kDeviceUserNEWDEVFLOWS);
				lastChangedField = "ndflows";
				firePropertyChange("ndflows", ndFlows, b);
			}	
		} else {
			setFilterBooleanField(false, kDeviceUserNEWDEVFLOWS);
		}
	}
	public boolean getNdSched() {
		return (isNddNotifier() && (eventFilterMasks & kDeviceUserNEWDEVSCHED) != 0);
	}
	public void setNdSched(boolean b) {
		if (isNddNotifier()) {
			boolean ndsched = getNdSched();
			if ( ndsched != b )
			{
				setFilterBooleanField(b, kDeviceUserNEWDEVSCHED);
				lastChangedField = "ndsched";
				firePropertyChange("ndsched", ndsched, b);
			}
		} else {
			setFilterBooleanField(false, kDeviceUserNEWDEVSCHED);
		}
	}

	public int getDelay() { return delay; }
	public void setDelay(int d) {setDelay(d,true);}
	/**
	 * No range check: any int is stored. NOTIFY_FIELD_DELAY is marked only when the value actually
	 * changes.
	 */
	public void setDelay(int d, boolean fire_change) {
		if (delay != d) {
			int oldValue = delay; 
			delay = d;
			modifiedFlags |= NOTIFY_FIELD_DELAY;
			lastChangedField = "delay";
			if (fire_change)
				firePropertyChange("delay", oldValue, delay);
		}
	}
	
	public int getRepeat() { return repeat; }
	public void setRepeat(int r) {setRepeat(r,true);}
	/**
	 * Clamps first, so setRepeat(-5) on a zero repeat is a no-op and setRepeat(70000) stores
	 * 65535. Only when the stored value changes to 0 is count forced to -1, with its own event
	 * following the repeat event when events are enabled.
	 */
	public void setRepeat(int r, boolean fire_change) {
		int newR = Math.min(r, MAX_REPEAT);
		if (newR < 0) newR = 0;
		if(repeat != newR)
		{
			int oldValue = repeat;
			repeat = newR;
			modifiedFlags |= NOTIFY_FIELD_REPEAT;
			lastChangedField = "repeat";
			if (fire_change)
				firePropertyChange("repeat", oldValue, repeat);
			
			if (repeat == 0)
				setCount((short) -1, fire_change);
		}
	}
	
	public short getCount() { return count; }
	public void setCount(short c) {setCount(c,true);}
	/**
	 * No range check; -1 is a normal value, written by setRepeat when repeat drops to 0.
	 */
	public void setCount(short c, boolean fire_change) {
		if (count != c) {
			short oldValue = count;
			count = c;
			modifiedFlags |= NOTIFY_FIELD_COUNT;
			lastChangedField = "count";
			if (fire_change)
				firePropertyChange("count", oldValue, count);
		}
	}
	
	/**
	 * Numbers use longValue; other objects have their text parsed by StringUtils.strToLong with
	 * defaultVal; null or empty text gives defaultVal. Results at or above 2^32 are logged as
	 * errors and clamped to 4294967295. Values between Integer.MAX_VALUE and that limit are kept
	 * and logged at info level, and negative values pass through unchanged.
	 */
	public static long objectToLong(Object obj, int defaultVal) {
		long intVal;
		if (obj == null) {
			intVal = defaultVal;
		} else if (obj instanceof Number) {
			Number num = (Number) obj;
			intVal = num.longValue();
		} else {
			String str = obj.toString();
			if (!str.isEmpty())
				intVal = StringUtils.strToLong(str, defaultVal);
			else
				intVal = defaultVal;
		}
		if (intVal >= MAX_UINT32_P1) {
			CDebug.error("NotifyInfo", "Notify ID exceeds maximum " + (MAX_UINT32_P1 - 1L)
						+ ": " + intVal);
			return  (MAX_UINT32_P1 - 1L);
		} else if (intVal > Integer.MAX_VALUE)
			CDebug.info("NotifyInfo", "Large Notify ID: " + intVal);
		return intVal;
	}

	/**
	 * XML Serializer
	 * 
	 * @return notify element as XML string
	 */
	public String toXML() { return toXML(null, false); }
	/**
	 * Writes one self-closing notify element with single-quoted attributes, appended to the
	 * builder given (or a new one) and returning the builder's whole text. The full form lists
	 * ndflows and ndsched for ndd, or six flags for device and link (device adds trap), then
	 * delay, repeat and count for every type. A DEFAULT notifier gets only the timer attributes.
	 * The flag attributes are named warn and okay.
	 */
	public String toXML(StringBuilder str, boolean changedFieldsOnly)
	{
		if (str == null)
			str = new StringBuilder(200);

		str.append("<notify id='").append(getID());
		if (changedFieldsOnly)
		{
			// The "' " closes the id attribute, and each changed attribute starts with its own
			// space, giving for example <notify id='7'  down='true'/>.
			str.append("' ");
			formatChangedFields(str);
		}
		else
		{
			if (isNddNotifier()) {
				str.append("' ndflows='").append(getNdFlows());
				str.append("' ndsched='").append(getNdSched());
			} else if (isDeviceNotifier() || isLinkNotifier()) {
				str.append("' down='").append(getDown())
					.append("' up='").append(getUp())
					.append("' critical='").append(getCritical())
					.append("' alarm='").append(getAlarm())
					.append("' warn='").append(getWarning())
					.append("' okay='").append(getOkay());
				
				if (isDeviceNotifier())
					str.append("' trap='").append(getTrap());
			}
			str.append("' delay='").append(getDelay())
				.append("' repeat='").append(getRepeat())
				.append("' count='").append(getCount())
				.append("'");
		}
		str.append("/>");
		return str.toString();
	}

	/**
	 * Static method to check if a notify info field has changed in a list of extra columns before and after.
	 * @param extraColumns1 a list of extra columns of a platform before
	 * @param extraColumns2 a list of extra columns of a platform after
	 * @param field field name
	 * @return true if the given field has changed, including change from unset to set but without checking for
	 * validity of the new field.
	 */
	public static boolean fieldChangedInExtraColumnns(String extraColumns1, String extraColumns2, String field) {
		// A boolean field is the character at its position in the flag prefix (down 0 through trap
		// 6). A character present only in the longer string counts as changed when it is not '0'.
		// Numeric fields index the ':'-separated tail in the order delay, repeat, count, and count
		// as unchanged when either side lacks that column.
		if (extraColumns1.equals(extraColumns2))
			return false;

		if (field.equalsIgnoreCase("warning"))
			field = "warn";
		if (field.equalsIgnoreCase("okay"))
			field = "ok";
		
		boolean changed = false;
		int fieldIndex = StringUtils.findStringInArray(boolDevLinkFieldNames, field, false);
		
		// Example: "1100000:0:0:0" against "1000000:0:0:0" for "up" compares index 1, '1' against
		// '0', so the field has changed.
		if (fieldIndex >= 0) {
			int len = Math.min(extraColumns1.length(), extraColumns2.length());
			if (fieldIndex < len) {
				char cch1 = extraColumns1.charAt(fieldIndex);
				char cch2 = extraColumns2.charAt(fieldIndex);
				changed = (cch1 != cch2);
			} else if (extraColumns1.length() < extraColumns2.length() && fieldIndex < extraColumns2.length()) {
				char cch2 = extraColumns2.charAt(fieldIndex);
				changed = (cch2 != '0');
			} else if (extraColumns2.length() < extraColumns1.length() && fieldIndex < extraColumns1.length()) {
				char cch1 = extraColumns1.charAt(fieldIndex);
				changed = (cch1 != '0');
			}
		} else {
			fieldIndex = StringUtils.findStringInArray(numberFieldNames, field, false);
			if (fieldIndex >= 0) {
				// Without a ':', indexOf returns -1 and the substring starts at 0, so the whole
				// text is taken as the timer part.
				int charIndex = extraColumns1.indexOf(':');
				String subStr1 = extraColumns1.substring(charIndex+1);
				int charIndex2 = extraColumns2.indexOf(':');
				String subStr2 = extraColumns2.substring(charIndex2+1);
				if (!subStr1.equals(subStr2)) {
					String[] subVals1 = subStr1.split(":");
					String[] subVals2 = subStr2.split(":");
					// Example: "1100000:30:5" against "1100000:30:5:2" for count needs index 2,
					// which the first tail lacks, so the result is false.
					if (subVals1 != null && fieldIndex < subVals1.length && subVals2 != null && fieldIndex < subVals2.length)
						changed = !subVals1[fieldIndex].equals(subVals2[fieldIndex]);
				}
			}
		}
		
		return changed;
	}
	
	/**
	 * Similar to {@link #fieldChangedInExtraColumnns(String, String, String)} to check
	 * if a notify info field is set in a list of extra columns.
	 * @param extraColumns a list of extra columns of a platform
	 * @param field field name
	 * @return true if the given field is set to a non-zero value.
	 */
	public static boolean fieldChangedInExtraColumnns(String extraColumns, String field) {
		// The all-zero pattern short-circuits to false. For example, "0100000:0:5:0" gives true
		// for up (index 1 is '1') and repeat (second timer value "5"), and false for delay.
		if (extraColumns.equals("0000000:0:0:0"))
			return false;

		if (field.equalsIgnoreCase("warning"))
			field = "warn";
		if (field.equalsIgnoreCase("okay"))
			field = "ok";
		
		boolean changed = false;
		int fieldIndex = StringUtils.findStringInArray(boolDevLinkFieldNames, field, false);
		
		if (fieldIndex >= 0) {
			if (fieldIndex < extraColumns.length()) {
				char cch1 = extraColumns.charAt(fieldIndex);
				changed = (cch1 != '0');
			}
		} else {
			fieldIndex = StringUtils.findStringInArray(numberFieldNames, field, false);
			if (fieldIndex >= 0) {
				int charIndex = extraColumns.indexOf(':');
				String subStr1 = extraColumns.substring(charIndex+1);
				if (!subStr1.equals("0:0:0")) {
					String[] subVals1 = subStr1.split(":");
					if (subVals1 != null && fieldIndex < subVals1.length)
						changed = !subVals1[fieldIndex].equals("0");
				}
			}
		}
		
		return changed;
	}
	
	/**
	 * 
	 * @param fieldName
	 * @return true if the given field belongs to NotifyInfo
	 */
	public static boolean isNotifyInfoField(String fieldName) {
		// True for the three timer names, the seven flag names and the two ndd names, with
		// "warning" and "okay" accepted as aliases. Null or empty gives false.
		int index = -1;
		if (fieldName != null && !fieldName.isEmpty()) {
			if (fieldName.equalsIgnoreCase("warning"))
				fieldName = "warn";
			if (fieldName.equalsIgnoreCase("okay"))
				fieldName = "ok";
	
			index = StringUtils.findStringInArray(numberFieldNames, fieldName, false);
			if (index < 0) {
				index = StringUtils.findStringInArray(boolDevLinkFieldNames, fieldName, false);
			}
			if (index < 0) {
				index = StringUtils.findStringInArray(nddFieldNames, fieldName, false);
			}
		}
		return (index >= 0);
	}

	public final String getLastChangedField() { return lastChangedField; } 
		
	/**
	 * Turns the name into this type's mask bit and tests modifiedFlags. ndd notifiers look up ndd
	 * names; others map flag names by index into the link or device field arrays. DEFAULT
	 * notifiers get mask 0 for flag names and so always false. Timer names are tried whenever the
	 * flag lookup fails.
	 */
	public boolean isFieldChanged(String fieldName) {

		short mask = 0;
		if (fieldName != null && !fieldName.isEmpty()) {
			if (fieldName.equalsIgnoreCase("warning"))
				fieldName = "warn";
			if (fieldName.equalsIgnoreCase("okay"))
				fieldName = "ok";
			
			int index = -1;
			if (isNddNotifier()) {
				index = StringUtils.findStringInArray(nddFieldNames, fieldName, false);
				if (index >=0) 
					mask = nddOrderedFields[index];
			} else {
				index = StringUtils.findStringInArray(boolDevLinkFieldNames, fieldName, false);
				if (index >=0) {
					if (isLinkNotifier())
						mask = linkOrderedFields[index];
					else if (isDeviceNotifier()) 
						mask = deviceOrderedFields[index];
				}
			}
			if (index < 0) {
				index = StringUtils.findStringInArray(numberFieldNames, fieldName, false);
				if (index >=0) 
					mask = commonOrderedFields[index];
			}
		}
		return ((modifiedFlags & mask) != 0);
	}
	
	/**
	 * 
	 * @return the event filter bits followed by the timer columns
	 */
	public String formatAsExtraColumns() {
		// Every type yields seven flag characters: links pad the trap column with '0', and ndd
		// pads five zeros after its two flags. The timer tail is delay, repeat, count, so a device
		// with down and up, delay 30, repeat 5 and count 2 gives "1100000:30:5:2". A DEFAULT-type
		// notifier has no flag part and starts with the delay.
		StringBuilder builder = new StringBuilder(16);
		// The flag order follows the field arrays (down, up, critical, alarm, warn, ok), which is
		// the same order parseNotifierPattern reads, so the output parses back to the same flags.
		if (isLinkNotifier()) {
			for (byte index=0; index<linkOrderedFields.length; index++) {
				switch (linkOrderedFields[index]) {
					case kLinkUserDOWN:
						builder.append(getDown() ? '1' : '0');
						break;
					case kLinkUserUP:
						builder.append(getUp() ? '1' : '0');
						break;
					case kLinkUserALARM:
						builder.append(getAlarm() ? '1' : '0');
						break;
					case kLinkUserWARN:
						builder.append(getWarning() ? '1' : '0');
						break;
					case kLinkUserOK:
						builder.append(getOkay() ? '1' : '0');
						break;
					case kLinkUserCRIT:
						builder.append(getCritical() ? '1' : '0');
						break;
					}
			}
			builder.append("0:");
		} else if (isDeviceNotifier()) {
			for (byte index=0; index<deviceOrderedFields.length; index++) {
				switch (deviceOrderedFields[index]) {
					case kDeviceUserDOWN:
						builder.append(getDown() ? '1' : '0');
						break;
					case kDeviceUserUP:
						builder.append(getUp() ? '1' : '0');
						break;
					case kDeviceUserALARM:
						builder.append(getAlarm() ? '1' : '0');
						break;
					case kDeviceUserWARN:
						builder.append(getWarning() ? '1' : '0');
						break;
					case kDeviceUserOK:
						builder.append(getOkay() ? '1' : '0');
						break;
					case kDeviceUserTRAP:
						builder.append(getTrap() ? '1' : '0');
						break;
					case kDeviceUserCRIT:
						builder.append(getCritical() ? '1' : '0');
						break;
				}
			}
			builder.append(":");
		} else if (isNddNotifier()) {
			for (byte index=0; index<nddOrderedFields.length; index++) {
				switch (nddOrderedFields[index]) {
				case kDeviceUserNEWDEVFLOWS:
					builder.append(getNdFlows() ? '1' : '0');
					break;
				case kDeviceUserNEWDEVSCHED:
					builder.append(getNdSched() ? '1' : '0');
					break;
				}
			}
			builder.append("00000:");
		}
		
		// Delay and repeat each append a trailing ':' and count does not, so the tail reads
		// delay:repeat:count, as in "30:5:2".
		for (byte index=0; index<commonOrderedFields.length; index++) {
			switch (commonOrderedFields[index]) {
				case NOTIFY_FIELD_DELAY:
					builder.append(delay).append(":");
					break;
				case NOTIFY_FIELD_COUNT:
					builder.append(count);
					break;
				case NOTIFY_FIELD_REPEAT:
					builder.append(repeat).append(":");
					break;
			}
		}
		return builder.toString();
	}
	
	/**
	 * These arrays are parallel by index: boolDevLinkFieldNames[i] names deviceOrderedFields[i]
	 * (and linkOrderedFields[i] for the first six), nddFieldNames pairs with nddOrderedFields, and
	 * numberFieldNames with commonOrderedFields. isFieldChanged relies on this pairing, and the
	 * order also fixes the column order of formatAsExtraColumns and parseNotifierPattern.
	 */
	private static final short[] linkOrderedFields = { kLinkUserDOWN, kLinkUserUP, kLinkUserCRIT, kLinkUserALARM, kLinkUserWARN, kLinkUserOK };
	private static final short[] deviceOrderedFields = {kDeviceUserDOWN, kDeviceUserUP, kDeviceUserCRIT, kDeviceUserALARM, kDeviceUserWARN, kDeviceUserOK, kDeviceUserTRAP};
	private static final String[] boolDevLinkFieldNames = { "down", "up", "critical", "alarm", "warn", "ok", "trap" };
	
	private static final String[] nddFieldNames = { "ndflows", "ndsched" };
	private static final short[] nddOrderedFields = {kDeviceUserNEWDEVFLOWS, kDeviceUserNEWDEVSCHED};

	private static final String[] numberFieldNames = { "delay", "repeat", "count" };
	private static final short[] commonOrderedFields = { NOTIFY_FIELD_DELAY, NOTIFY_FIELD_REPEAT, NOTIFY_FIELD_COUNT };

	/**
	 * For each bit set in modifiedFlags that belongs to this type's fields, an attribute is
	 * appended in field-array order, then each flagged timer field. Bits set by setModifiedAll
	 * that have no field in this type are simply not printed, and a DEFAULT notifier prints only
	 * timer fields.
	 */
	private void formatChangedFields(StringBuilder str) {
		
		if (modifiedFlags == 0) return;
		
		if (isLinkNotifier()) {
			for (byte index=0; index<linkOrderedFields.length; index ++) {
				if ((modifiedFlags & linkOrderedFields[index]) != 0) {
					switch (linkOrderedFields[index]) {
						case kLinkUserDOWN:
							str.append(" down='"); str.append(getDown()).append("'");
							break;
						case kLinkUserUP:
							str.append(" up='"); str.append(getUp()).append("'");
							break;
						case kLinkUserALARM:
							str.append(" alarm='"); str.append(getAlarm()).append("'");
							break;
						case kLinkUserWARN:
							str.append(" warn='"); str.append(getWarning()).append("'");
							break;
						case kLinkUserOK:
							str.append(" okay='"); str.append(getOkay()).append("'");
							break;
						case kLinkUserCRIT:
							str.append(" critical='"); str.append(getCritical()).append("'");
							break;
					}
				}
			}
		} else if (isDeviceNotifier()) {
			for (byte index=0; index<deviceOrderedFields.length; index++) {
				if ((modifiedFlags & deviceOrderedFields[index]) != 0) {	
					switch (deviceOrderedFields[index]) {
						case kDeviceUserDOWN:
							str.append(" down='"); str.append(getDown()).append("'");
							break;
						case kDeviceUserUP:
							str.append(" up='"); str.append(getUp()).append("'");
							break;
						case kDeviceUserALARM:
							str.append(" alarm='"); str.append(getAlarm()).append("'");
							break;
						case kDeviceUserWARN:
							str.append(" warn='"); str.append(getWarning()).append("'");
							break;
						case kDeviceUserOK:
							str.append(" okay='"); str.append(getOkay()).append("'");
							break;
						case kDeviceUserTRAP:
							str.append(" trap='"); str.append(getTrap()).append("'");
							break;
						case kDeviceUserCRIT:
							str.append(" critical='"); str.append(getCritical()).append("'");
							break;
					}
				}
			}
		} else if (isNddNotifier()) {
			for (byte index=0; index<nddOrderedFields.length; index++) {
				if ((modifiedFlags & nddOrderedFields[index]) != 0) {
					switch (nddOrderedFields[index]) {
					case kDeviceUserNEWDEVFLOWS:
						str.append(" ndflows='"); str.append(getNdFlows()).append("'");
						break;
					case kDeviceUserNEWDEVSCHED:
						str.append(" ndsched='"); str.append(getNdSched()).append("'");
						break;
					}
				}
			}
		}
		
		for (byte index=0; index<commonOrderedFields.length; index++) {
			if ((modifiedFlags & commonOrderedFields[index]) != 0) {
				switch (commonOrderedFields[index]) {
				case NOTIFY_FIELD_DELAY:
					str.append(" delay='").append(delay).append("'");
					break;
				case NOTIFY_FIELD_REPEAT:
					str.append(" repeat='").append(repeat).append("'");
					break;
				case NOTIFY_FIELD_COUNT:
					str.append(" count='").append(count).append("'");
					break;
				}
			}
		}
	}
	
	/**
	 * Pull the values of modified fields to a map by bitwise lookup
	 * @param changedValuesMap result container
	 * @return boolean value for success
	 */
	public boolean getChangedValues(Map<String, Object> changedValuesMap)
	{
		// Returns false, leaving the map untouched, when nothing is modified or the map is null.
		// Otherwise the map is cleared and refilled with the boxed current values of modified
		// fields, using the keys "warn" and "okay" for those flags.
		if (modifiedFlags == 0 ||changedValuesMap == null)
			return false;
		
		changedValuesMap.clear();
		
		if (isLinkNotifier()) {
			for (byte index=0; index<linkOrderedFields.length; index ++) {
				if ((modifiedFlags & linkOrderedFields[index]) != 0) {
					switch (linkOrderedFields[index]) {
						case kLinkUserDOWN:
							changedValuesMap.put("down", getDown());
							break;
						case kLinkUserUP:
							changedValuesMap.put("up", getUp());
							break;
						case kLinkUserALARM:
							changedValuesMap.put("alarm", getAlarm());
							break;
						case kLinkUserWARN:
							changedValuesMap.put("warn", getWarning());
							break;
						case kLinkUserOK:
							changedValuesMap.put("okay", getOkay());
							break;
						case kLinkUserCRIT:
							changedValuesMap.put("critical", getCritical());
							break;
					}
				}
			}
		} else if (isDeviceNotifier()) {
			for (byte index=0; index<deviceOrderedFields.length; index++) {
				if ((modifiedFlags & deviceOrderedFields[index]) != 0) {	
					switch (deviceOrderedFields[index]) {
						case kDeviceUserDOWN:
							changedValuesMap.put("down", getDown());
							break;
						case kDeviceUserUP:
							changedValuesMap.put("up", getUp());
							break;
						case kDeviceUserALARM:
							changedValuesMap.put("alarm", getAlarm());
							break;
						case kDeviceUserWARN:
							changedValuesMap.put("warn", getWarning());
							break;
						case kDeviceUserOK:
							changedValuesMap.put("okay", getOkay());
							break;
						case kDeviceUserTRAP:
							changedValuesMap.put("trap", getTrap());
							break;
						case kDeviceUserCRIT:
							changedValuesMap.put("critical", getCritical());
							break;
					}
				}
			}
		} else if (isNddNotifier()) {
			for (byte index=0; index<nddOrderedFields.length; index++) {
				if ((modifiedFlags & nddOrderedFields[index]) != 0) {
					switch (nddOrderedFields[index]) {
					case kDeviceUserNEWDEVFLOWS:
						changedValuesMap.put("ndflows", getNdFlows());
						break;
					case kDeviceUserNEWDEVSCHED:
						changedValuesMap.put("ndsched", getNdSched());
						break;
					}
				}
			}
		}
		
			
		for (byte index=0; index<commonOrderedFields.length; index++) {
			if ((modifiedFlags & commonOrderedFields[index]) != 0) {
				switch (commonOrderedFields[index]) {
				case NOTIFY_FIELD_DELAY:
					changedValuesMap.put("delay", delay);
					break;
				case NOTIFY_FIELD_REPEAT:
					changedValuesMap.put("repeat", repeat);
					break;
				case NOTIFY_FIELD_COUNT:
					changedValuesMap.put("count", count);
					break;
				}
			}
		}
		
		return (changedValuesMap.size() > 0);
	}
	public boolean getAllValues(Map<String, Object> changedValuesMap)
	{
		// Writes every field of the notifier's type regardless of which bits are modified, yet
		// still returns false without touching the map when modifiedFlags is 0, so an unmodified
		// notifier yields nothing.
		if (modifiedFlags == 0 ||changedValuesMap == null)
			return false;
		
		changedValuesMap.clear();

		if (isLinkNotifier()) {
			for (byte index=0; index<linkOrderedFields.length; index ++) {
				switch (linkOrderedFields[index]) {
					case kLinkUserDOWN:
						changedValuesMap.put("down", getDown());
						break;
					case kLinkUserUP:
						changedValuesMap.put("up", getUp());
						break;
					case kLinkUserALARM:
						changedValuesMap.put("alarm", getAlarm());
						break;
					case kLinkUserWARN:
						changedValuesMap.put("warn", getWarning());
						break;
					case kLinkUserOK:
						changedValuesMap.put("okay", getOkay());
						break;
					case kLinkUserCRIT:
						changedValuesMap.put("critical", getCritical());
						break;
				}
			}
		} else if (isDeviceNotifier()) {
			for (byte index=0; index<deviceOrderedFields.length; index++) {
				switch (deviceOrderedFields[index]) {
					case kDeviceUserDOWN:
						changedValuesMap.put("down", getDown());
						break;
					case kDeviceUserUP:
						changedValuesMap.put("up", getUp());
						break;
					case kDeviceUserALARM:
						changedValuesMap.put("alarm", getAlarm());
						break;
					case kDeviceUserWARN:
						changedValuesMap.put("warn", getWarning());
						break;
					case kDeviceUserOK:
						changedValuesMap.put("okay", getOkay());
						break;
					case kDeviceUserTRAP:
						changedValuesMap.put("trap", getTrap());
						break;
					case kDeviceUserCRIT:
						changedValuesMap.put("critical", getCritical());
						break;
				}
			}
		} else if (isNddNotifier()) {
			for (byte index=0; index<nddOrderedFields.length; index++) {
				switch (nddOrderedFields[index]) {
					case kDeviceUserNEWDEVFLOWS:
						changedValuesMap.put("ndflows", getNdFlows());
						break;
					case kDeviceUserNEWDEVSCHED:
						changedValuesMap.put("ndsched", getNdSched());
						break;
				}
			}
		}
			
		for (byte index=0; index<commonOrderedFields.length; index++) {
			switch (commonOrderedFields[index]) {
			case NOTIFY_FIELD_DELAY:
				changedValuesMap.put("delay", delay);
				break;
			case NOTIFY_FIELD_REPEAT:
				changedValuesMap.put("repeat", repeat);
				break;
			case NOTIFY_FIELD_COUNT:
				changedValuesMap.put("count", count);
				break;
			}
		}
		
		return (changedValuesMap.size() > 0);
	}
	/**
	 * Convert notify ID to readable text string 
	 * 
	 * @return notify ID as String
	 */
	@Override
	public String toString() { return String.valueOf(getID()); }
	
	/**
	 * Built from the same three values equals compares, so equal notifiers hash alike. It is
	 * independent of getPrimeHashCode.
	 */
	@Override
	public final int hashCode() {
		return Objects.hash(getID(), getAlertableType(), getTarget());
	}
	
	/**
	 * This object is equal to its peer object if IDs, alert types and alert targets are identical.
	 * 
	 * @param object The reference object with which to compare.
	 * @return true if this object is the same as the obj argument; false otherwise.
	 */
	@Override
	public final boolean equals(Object object) {
		// Equality rests on ID, type code and target only; filters and timer are ignored. Use
		// equalContent to compare settings.
		if (object == this) return true;
		if (!(object instanceof NotifyInfo)) {
			return false;
		}
		NotifyInfo that = (NotifyInfo) object;
		if (getID() == that.getID()
				&& getAlertableType() == that.getAlertableType() 
				&& Objects.equals(this.getTarget(), that.getTarget()))
			return true;
		return false;
	}

	/**
	 * Compares type, mask and the three timer values while ignoring ID and target, so a cached
	 * copy can equal its default. A null argument throws NullPointerException.
	 */
	public boolean equalContent(NotifyInfo other)
	{
		if (other == this) return true;
		if (this.getAlertableType() != other.getAlertableType())
			return false;
		return ( eventFilterMasks == other.eventFilterMasks 
				  && delay == other.delay
				  && repeat == other.repeat
				  && count == other.count
				);
	}
	
	/**
	 * Default notifier lists keyed by a map ID, "default" or a target-derived prefix. Lists are
	 * created on demand under this map's lock and shared by reference with callers.
	 */
	private static final HashMap<String, List<NotifyInfo>> defaultNoifyListMap = new HashMap<>();
	/**
	 * Indexed caches of per-target notifiers, keyed by the prefixes built in getCachedNotifyList
	 * or by DEFAULT_NOTIFY_LIST.
	 */
	private static final HashMap<String, HashSortedList<NotifyInfo>> cachedNotifyListMap = new HashMap<>();

	// Static Helper Methods

	private static final String[] alertTypeMapping = {
			TYPESTR_LINK, "-L",
		 	TYPESTR_DEVICE, "-r",
		 	TYPESTR_NDD, ""};
	/**
	 * Link gives "-L" and device gives "-r"; ndd and any other text give the empty string.
	 */
	private static String getAlertTypeShortPrefix(String alterStr) {
		for (int k=0; k<alertTypeMapping.length; k+=2) {
			if (alertTypeMapping[k].equalsIgnoreCase(alterStr))
				return alertTypeMapping[k+1];
		}
		return "";
	}

	private static final String DEFAULT_NOTIFY_LIST = "def_notify_list";
	
	/**
	 * Chooses the list key from the target text. It takes the text before the last '-' when that
	 * '-' is past index 0; otherwise "default" when the text contains that word, the text itself
	 * when it starts with a lowercase 'g', and "default" for anything else. For example, "g12-r3"
	 * uses "g12" and "G12" uses "default".
	 */
	public static List<NotifyInfo> getDefaultNotifyListByTarget(Object target) {
		String mapID;
		if (target == null) {
			mapID = DEFAULT_TARGET;
		} else {
			String targetStr = target.toString();
			int k = targetStr.lastIndexOf('-');
			if (k > 0)
				mapID = targetStr.substring(0, k);
			else if (targetStr.contains(DEFAULT_TARGET))
				mapID = DEFAULT_TARGET;
			else if (targetStr.startsWith("g"))
				mapID = targetStr;
			else
				mapID = DEFAULT_TARGET;
		}
		return getDefaultNotifyList(mapID);
	}
	/**
	 * Never returns null: an unknown key gets a new empty list stored in the map, so even lookups
	 * register keys.
	 */
	public static List<NotifyInfo> getDefaultNotifyList(String mapID) {
		List<NotifyInfo> defaultList;
		synchronized (defaultNoifyListMap)
		{
			if (defaultNoifyListMap.containsKey(mapID)) {
				defaultList = defaultNoifyListMap.get(mapID);
			} else {
				defaultList = new ArrayList<>();
				defaultNoifyListMap.put(mapID, defaultList);
			}
		}
		return defaultList;
	}

	/**
	 * Replaces savedList's contents with exact clones of the defaults of one type, so later edits
	 * to the defaults leave the snapshot intact. A type like "map_device" is reduced to the text
	 * after its first '_'. Returns the number saved.
	 */
	public static int saveDefaultNotifiers(List<NotifyInfo> savedList, String mapId, String alertType) {
		
		if (savedList == null)
			return 0;
		
		savedList.clear();
		alertType = alertType.toLowerCase();
		
		List<NotifyInfo> defaultList = getDefaultNotifyList(mapId);
        
		if (alertType != null && alertType.indexOf('_') >= 0) {
			int index = alertType.indexOf('_');
			alertType = alertType.substring(index+1);
		}
		byte realAlertType = deriveNotifierType(alertType, null);
		
		if (defaultList != null) {
			synchronized(defaultList) {
				for (int k=0; k<defaultList.size(); k++) {
					NotifyInfo local = defaultList.get(k);
					if (local.getAlertableType() == realAlertType) {
						NotifyInfo newCopy = local.cloneExact();
						addNotifyToList(savedList, newCopy);
					}
				}
			}
		}		
		return savedList.size();
	}

	/**
	 * 
	 * @param savedList
	 * @param mapId
	 * @param alertType
	 * @param takeSavedIfNotExist set true to take the object from savedList as default if not existing
	 * @return number of restored default notifiers
	 */
	public static int restoreDefaultNotifiers(List<NotifyInfo> savedList, String mapId, String alertType, boolean takeSavedIfNotExist) {
		// Counts each default of the type that is absent from the snapshot or differs from it,
		// copying snapshot content into the differing ones in place. When the defaults list is
		// shorter than the snapshot, snapshot entries missing from it are added back, either the
		// snapshot object itself or a clone per takeSavedIfNotExist. Defaults absent from the
		// snapshot are counted but kept.
		int restoredCount = 0;
		if (savedList == null || savedList.size() <= 0)
			return restoredCount;
			
		List<NotifyInfo> defaultList = getDefaultNotifyList(mapId);
		
		if (alertType != null && alertType.indexOf('_') >= 0) {
			int index = alertType.indexOf('_');
			alertType = alertType.substring(index+1);
		}
		byte realAlertType = deriveNotifierType(alertType, null);
		 
		synchronized (defaultList) {
			for (int k=0; k<defaultList.size(); k++) {
				NotifyInfo defNotify = defaultList.get(k);
				if (defNotify == null || defNotify.getAlertableType() != realAlertType)
					continue;

				NotifyInfo saved = getNotifyFromList(savedList, defNotify.getID(), realAlertType);
				boolean restore = (saved == null);
					
				if (saved != null && !defNotify.equalContent(saved)) {
					defNotify.initFrom(saved);
					restore = true;
				}
				if (restore)
					restoredCount++;
			}
			
			if (defaultList.size() < savedList.size()) {
				for (int k=0; k<savedList.size(); k++) {
					NotifyInfo saved = savedList.get(k);
					if (saved.getAlertableType() != realAlertType)
						continue;
					NotifyInfo defNotify = getNotifyFromList(defaultList, saved.getID(), realAlertType); 
					if (defNotify == null) {
						defNotify = takeSavedIfNotExist ? saved : saved.cloneExact();
						defaultList.add(defNotify);
						restoredCount++;
					}
				}
			}

		}
		
		// If something not in default was removed, these copies are display objects will be inconsistent w/ default 
		if (defaultList.size() < savedList.size()) {
			// This test runs after the re-adding above, so it holds only while the defaults list
			// is still shorter than the snapshot. Cached entries still flagged as default copies
			// are then reset from their default.
			List<NotifyInfo> cachedList = getCachedNotifyListRegularList(mapId, alertType, null);
			if (cachedList != null && cachedList.size() > 0) {
				for (int k=0; k<cachedList.size(); k++) {
					NotifyInfo cached = cachedList.get(k);
					if (cached.getAlertableType() != realAlertType)
						continue;
					if (cached.stillCopyOfDefault()) {
						NotifyInfo defNotify = getNotifyFromList(defaultList, cached.getID(), realAlertType);
						if (defNotify != null && !defNotify.equalContent(cached)) {
							cached.initFrom(defNotify);
						}
					}
				}	
			}
		}
		return restoredCount;
	}
	
	/**
	 * Find the HashList of notify info object by map ID and notify object ID/alert-type.
	 * If map ID is null or empty, return the default notify list 
	 * 
	 * @param mapID normally a map object ID
	 * @param alertType "device", "link" or the parent object ID
	 * @param createIfNotExisted whether to create if not yet in the map
	 * @return the cached list, or null
	 */
	public static HashSortedList<NotifyInfo> getCachedNotifyList(String mapID, String alertType, boolean createIfNotExisted)
	{
		// Builds the cache key. When mapID has a '-' with at least two characters after it, the
		// key is mapID up to and including the character after that '-'. Otherwise it is mapID
		// plus "-L" or "-r" from alertType, or plus "_ndd", and any other type uses its own text.
		// For example, the target "m1-r5" and the map "m1" with type device share the key "m1-r".
		String hashPrefix = "";
		if (mapID != null && !mapID.isEmpty()) {
			// to support case where alertType is an object ID
			int k = mapID.lastIndexOf('-');
			if (k > 0 && k+2 < mapID.length())
				hashPrefix = mapID.substring(0, k+2);
			else {
				String shortPrefix = getAlertTypeShortPrefix(alertType);
				if (!shortPrefix.isEmpty())
					hashPrefix = mapID + shortPrefix;
				else if (shortPrefix.isEmpty() && alertType.equalsIgnoreCase(TYPESTR_NDD))
					hashPrefix = mapID + "_ndd";
			}
		}
		if (hashPrefix.isEmpty())
			hashPrefix = alertType;
		
		HashSortedList<NotifyInfo> list;
		synchronized (cachedNotifyListMap) {
			
			
			list = null;
			if (mapID != null && !mapID.isEmpty()) {
				if (cachedNotifyListMap.containsKey(hashPrefix)) {
					list = cachedNotifyListMap.get(hashPrefix);
				} else if (createIfNotExisted) {
					list = new HashSortedList<>(hashPrefix);
					cachedNotifyListMap.put(hashPrefix, list);
				}
			} else {
				// default list
				if (cachedNotifyListMap.containsKey(DEFAULT_NOTIFY_LIST))
					list = cachedNotifyListMap.get(DEFAULT_NOTIFY_LIST);
				else if (createIfNotExisted) {
					list = new HashSortedList<>("");
					cachedNotifyListMap.put(DEFAULT_NOTIFY_LIST, list);
				}
			}
		}
		return list;
	}
	/**
	 * Empties and drops the cache entries stored under mapID joined to "device", "-r", "link",
	 * "-L" or "ndd", all under the cache map's lock.
	 */
	public static void onMapCloseCachedNotifyList(String mapID) {
		synchronized(cachedNotifyListMap) {
			String combinedId = mapID + "device";
			if (cachedNotifyListMap.containsKey(combinedId)) {
				HashSortedList<NotifyInfo> list = cachedNotifyListMap.get(combinedId);
				list.removeAll();
				cachedNotifyListMap.remove(combinedId);
			}
			combinedId = mapID + "-r";
			if (cachedNotifyListMap.containsKey(combinedId)) {
				HashSortedList<NotifyInfo> list = cachedNotifyListMap.get(combinedId);
				list.removeAll();
				cachedNotifyListMap.remove(combinedId);
			}
			combinedId = mapID + "link";
			if (cachedNotifyListMap.containsKey(combinedId)) {
				HashSortedList<NotifyInfo> list = cachedNotifyListMap.get(combinedId);
				list.removeAll();
				cachedNotifyListMap.remove(combinedId);
			}
			combinedId = mapID + "-L";
			if (cachedNotifyListMap.containsKey(combinedId)) {
				HashSortedList<NotifyInfo> list = cachedNotifyListMap.get(combinedId);
				list.removeAll();
				cachedNotifyListMap.remove(combinedId);
			}
			combinedId = mapID + "ndd";
			if (cachedNotifyListMap.containsKey(combinedId)) {
				HashSortedList<NotifyInfo> list = cachedNotifyListMap.get(combinedId);
				list.removeAll();
				cachedNotifyListMap.remove(combinedId);
			}
		}
	}
	/**
	 * A null, empty, DEFAULT_NOTIFY_LIST or "default"-containing alertType returns a new list of
	 * the map's defaults, filtered by the type derived from the text after the first '_' (or from
	 * mapID); a type deriving to DEFAULT keeps every entry. Other types copy the map's indexed
	 * cache, creating it if needed, through the optional qualifier. Either way the returned list
	 * is new, while its elements are shared.
	 */
	public static List<NotifyInfo> getCachedNotifyListRegularList(String mapID, String alertType,
			SearchQualifier<NotifyInfo> qualifier) {
		if (alertType == null || alertType.isEmpty() || alertType.equals(DEFAULT_NOTIFY_LIST)
				|| alertType.indexOf(DEFAULT_TARGET) >= 0)
		{
			List<NotifyInfo> defaultList = getDefaultNotifyList(mapID);
			byte realAlertType = 0;
			
			if (alertType != null && alertType.indexOf('_') >= 0) {
				int index = alertType.indexOf('_');
				alertType = alertType.substring(index+1);
			}
			realAlertType = deriveNotifierType(alertType, mapID);
			
			if (defaultList != null) {
				List<NotifyInfo> list;
				synchronized(defaultList) {
					list = new ArrayList<>(defaultList.size());
					for (int k=0; k<defaultList.size(); k++) {
						NotifyInfo local = defaultList.get(k);
						if (realAlertType == 0 || local.getAlertableType() == realAlertType)
							addNotifyToList(list, local);
					}
				}
				return list;
			}
			return null;
		}
		
		HashSortedList<NotifyInfo> indexedList = getCachedNotifyList(
				mapID, alertType, true);

		if (indexedList != null) {
			List<NotifyInfo> list = new ArrayList<>(5);
			indexedList.copyToRegularList(list, qualifier);
			return list;
		}
		return null;
	}
	/**
	 * auliValues4 holds mask, delay, repeat and count in that order. An existing default with this
	 * ID and type string is updated in place; otherwise a new one is built and appended. Either
	 * way the change flags are cleared, so the stored state counts as unmodified.
	 */
	public static NotifyInfo updateDefaultNotifyInfo(String idStr, Object target, int[] auliValues4,
							Object sourceAlias, String alertType)
	{
		List<NotifyInfo> defaultList = getDefaultNotifyListByTarget(target);
		NotifyInfo notify = null;
		long idValue = objectToLong(idStr, 0);
			
		if(defaultList.size() > 0)
		{
			notify = getNotifyFromList(defaultList, idValue, alertType);
			if (notify != null)
			{	
				// The mask goes through setEventFilterMasks, which filters it and fires no event;
				// the constructor path below stores the mask unfiltered.
				notify.setEventFilterMasks((short)auliValues4[0]);
				notify.setDelay(auliValues4[1]);
				notify.setRepeat(auliValues4[2]);
				notify.setCount((short)auliValues4[3]);
				if (sourceAlias != null)
					notify.sourceAlias = sourceAlias;
			}
		}
		if (notify == null)
		{
			notify = new NotifyInfo(idValue, target,
				(short)auliValues4[0], auliValues4[1], (short)auliValues4[2], (short)auliValues4[3],
				sourceAlias, alertType);
			addNotifyToList(defaultList, notify);
		}
		
		notify.clearChangeFlags();
		return notify;
	}

	/**
	 * Same as the array form, but takes flags and text timer values. The default list is chosen
	 * from the source text, or "default" when source is null. Bad numeric text throws
	 * NumberFormatException.
	 */
	public static NotifyInfo updateDefaultNotifyInfo(String idStr, Object source,
				boolean down, boolean up, boolean critical, boolean alarm, boolean warn, boolean ok,
				boolean trap, String delay, String repeat, String count, Object sourceAlias, String alertType)
	{
		String defListName = (source!=null? source.toString() : DEFAULT_TARGET);
		List<NotifyInfo> defaultList = getDefaultNotifyListByTarget(defListName);
		NotifyInfo notify = null;
		long idVal = objectToLong(idStr, 0);
        
		if (defaultList.size() > 0) {
			notify = getNotifyFromList(defaultList, idVal, alertType);
			if (notify != null) {
				notify.setDown(down);
				notify.setUp(up);
				notify.setCritical(critical);
				notify.setAlarm(alarm);
				notify.setWarning(warn);
				notify.setOkay(ok);
				notify.setTrap(trap);
				
				notify.setDelay(delay!=null? Integer.valueOf(delay):0);
				notify.setRepeat(repeat!=null? Integer.valueOf(repeat):0);
				notify.setCount(count!=null? Short.valueOf(count):(short) 0);
				if (sourceAlias != null)
					notify.sourceAlias = sourceAlias;
			}
		}
		if (notify == null){
			notify = new NotifyInfo(idStr, source,
				down, up, critical, alarm, warn, ok, trap, delay, repeat, count, sourceAlias, alertType);
			addNotifyToList(defaultList, notify);
		}
		
		notify.clearChangeFlags();

		return notify;
	}

	/** getter of NotifyInfo object
	 *  @param usedId Notify 2nd key
	 *  @param realAlertType alert type
	 * @return NotifyInfo if any
	 */
	private static NotifyInfo getNotifyFromList(List<NotifyInfo> list, long usedId, byte realAlertType)
	{
		// Matches by type code and ID, scanning from the front.
		if (list != null && !list.isEmpty()) {
			for (NotifyInfo info : list) {
				if (info.getAlertableType() == realAlertType && info.getID() == usedId)
					return info;
			}
		}
		return null;
	}
	/**
	 * Scans from the end, so the most recently appended match wins. The type is compared through
	 * getNotifyTypeStr, so a DEFAULT-type entry matches by the string its target pattern yields.
	 * alertType must not be null.
	 */
	public static NotifyInfo getNotifyFromList(List<NotifyInfo> list, long objId, String alertType) {
		for (ListIterator<NotifyInfo> it = list.listIterator(list.size()); it.hasPrevious(); ) {
			NotifyInfo info = it.previous();
			if (info.getID() == objId && alertType.equals(info.getNotifyTypeStr()))
				return info;
		}
		return null;
	}
	/**
	 * Also requires the given target to equal the entry's target; a null target never matches.
	 */
	public static NotifyInfo getNotifyFromList(List<NotifyInfo> list, long objId, Object target, String alertType) {
		for (ListIterator<NotifyInfo> it = list.listIterator(list.size()); it.hasPrevious(); ) {
			NotifyInfo info = it.previous();
			if (info.getID() == objId && alertType.equals(info.getNotifyTypeStr())
					&& target != null && target.equals(info.getTarget()))
				return info;
		}
		return null;
	}
	/**
	 * Appends unless the same object, or an entry with the same ID and type code, is already
	 * present, so the first instance for an ID and type stays. Returns whether the notifier was
	 * added.
	 */
	private static boolean addNotifyToList(List<NotifyInfo> list, NotifyInfo info) {
		if (info != null) {
			long objId = info.getID();
			int alertType = info.getAlertableType();
			for (int k=0; k<list.size(); k++) {
				NotifyInfo local = list.get(k);
				if (local == info || (local.getID() == objId && local.getAlertableType() == alertType))
					return false;
			}
			list.add(info);
			return true;
		}
		return false;
	}

	/**
	 * Copies the default for the notifier's ID and type into it. A link with no default gets one
	 * created under its target text before the first '-', for example "m1" for "m1-L7". That new
	 * default is added to the list and seeded from the device default of the same ID, if any, so
	 * links first inherit device settings. An empty default list leaves the notifier as it is.
	 */
	private static void initWithDefault(List<NotifyInfo> defaultList, NotifyInfo notify, String alertType) {
		if (notify != null && defaultList != null && defaultList.size() > 0) {
			long userId = notify.getID();
			NotifyInfo defNotify = getNotifyFromList(defaultList, userId, alertType);
			
			if (defNotify == null && alertType.equalsIgnoreCase(TYPESTR_LINK)) {
				String targetStr = (notify.getTarget()!=null)? notify.getTarget().toString() : DEFAULT_TARGET;
				int k = targetStr.indexOf('-');
				if (k > 0)
					targetStr = targetStr.substring(0, k);
			// otherwise, create a default copy from device default
				defNotify = new NotifyInfo(userId, targetStr, alertType);
				addNotifyToList(defaultList, defNotify);
				
				NotifyInfo defNotify_device = getNotifyFromList(defaultList, userId, TYPESTR_DEVICE);
				if (defNotify_device != null)
					defNotify.initFrom(defNotify_device);
			}
			
			if (defNotify != null)
				notify.initFrom(defNotify);
		}
	}
	
	/**
	 * Identity test only: an equal but distinct object is not counted as being in the list.
	 */
	public static boolean isInDefaultList(NotifyInfo info, Object target) {

		List<NotifyInfo> defaultList = getDefaultNotifyListByTarget(target);
		if (defaultList != null && defaultList.size()>0) {
			for (NotifyInfo local : defaultList) {
				if (local == info)
					return true;
			}
		}
		return false;
	}

	/**
	 * A null target falls back to the notifier's own target.
	 */
	public static NotifyInfo syncWithDefault(NotifyInfo info, Object target) {
		Object realTarget = (target != null) ? target : info.getTarget(); 
		return syncWithDefault(info, realTarget, null);
	}
	/**
	 * Finds the default for the notifier's ID and type string, then looks for the cached entry
	 * under target and ID. A full match is reset from the default, flagged as a copy and returned.
	 * Otherwise, when a cache exists, a new clone of the default is inserted, using the search
	 * state left by the lookup (null for an empty cache), and returned in place of info.
	 */
	static NotifyInfo syncWithDefault(NotifyInfo info, Object target, String defListId) {

		List<NotifyInfo> defaultList = 
				((defListId != null && defListId.isEmpty())? getDefaultNotifyList(defListId) : null );
		if (defaultList == null || defaultList.isEmpty())
			defaultList = getDefaultNotifyListByTarget(target);
		long userId = info.getID();
		String alertType = info.getNotifyTypeStr();
		NotifyInfo defNotify = getNotifyFromList(defaultList, userId, alertType);

		HashSortedList<NotifyInfo> cachedlist = getCachedNotifyList(
				target.toString(), info.getNotifyTypeStr(), true);
		KEYSEARCH_INFO search = null;
		if (cachedlist != null && cachedlist.size() > 0)
		{
			search = KEYSEARCH_INFO.getInst(userId);
			int index = cachedlist.indexOfOject2(target, userId, 0, search);
			if (index >= 0 && search.isFullyMatched()) {
				NotifyInfo local = cachedlist.get(index);
				if (local != null) {
					local.initFrom(defNotify);
					local.setAsCopyOfDefault(true);
					return local;
				}
			}
		}
		if (cachedlist != null) {
			info = cloneFromDefault(defNotify, target);
			cachedlist.add3(info, search);
		}
		return info;
	}
	/**
	 * An empty or "default" mapId gives "default", and a target whose text starts with mapId gives
	 * mapId. Otherwise the target text (or mapId) is cut at its first '-' and replaced by mapId
	 * unless the cut text starts with mapId. A cut text can only start with mapId if the full text
	 * does, so for any other non-null mapId the result is mapId.
	 */
	private static String makeDefaultListName(String mapId, Object target) {
		if (mapId != null && (mapId.isEmpty() || mapId.equalsIgnoreCase(DEFAULT_TARGET)))
			return DEFAULT_TARGET;
		else if (target != null && mapId != null) {
			String targetStr = target.toString();
			if (targetStr.startsWith(mapId))
				return mapId;
		}
		String defListId = (target!=null)? target.toString() : mapId;
		if (defListId != null && !defListId.isEmpty()) {
			int k = defListId.indexOf('-');
			if (k > 0)
				defListId = defListId.substring(0, k);
			if (!defListId.startsWith(mapId))
				defListId = mapId;
		}
		return defListId;
	}
	/**
	 * Locked on the class. It acts only when the notifier's target text equals mapId and the
	 * notifier is a device or link, meaning an edit of the map-level default. Same-ID, same-type
	 * defaults are overwritten from it, or it is appended. For devices, cached entries counting as
	 * default copies are then refreshed. isCopyOfDefault runs after the defaults were updated, so
	 * an unflagged entry qualifies only if it already matches the new values.
	 */
	public static synchronized void syncDefaultNotifyInfo2(String mapId, NotifyInfo info)
	{
		if (info == null || mapId==null || mapId.isEmpty())
			return;
		
		String target = (info.getTarget() != null)? info.getTarget().toString() : "";
		byte type = info.getAlertableType();
		
		if (!target.equals(mapId) || (type != DEVICE_NOTIFIER_TYPE && type != LINK_NOTIFIER_TYPE))
			return;

		String defListId = makeDefaultListName(mapId, info.getTarget());
		
		long userId = info.getID();
		List<NotifyInfo> defaultList = getDefaultNotifyList(defListId);
		boolean notifyExisted = false;
		if (defaultList!= null && defaultList.size() > 0) {
			int def_count = defaultList.size();
			for (int k=0; k<def_count; k++) {
				NotifyInfo local = defaultList.get(k);
				if (local == info)
					notifyExisted = true;
				else if (local.getID() == userId && type == local.alertableType) {
					local.initFrom(info);
					notifyExisted = true;
				}
			}
		}
		if (!notifyExisted && defaultList != null) {
			addNotifyToList(defaultList, info);
		}

		if (type == DEVICE_NOTIFIER_TYPE) {
			HashSortedList<NotifyInfo> cachedlist = getCachedNotifyList(
					mapId, info.getNotifyTypeStr(), false);
	
			if (cachedlist != null && cachedlist.size() > 0)
			{
				ListIterator<NotifyInfo> iter = cachedlist.iterator();
				while (iter.hasNext()) {
					NotifyInfo local = iter.next();
					if (local != null && type == local.getAlertableType() && userId == local.getID()
							&& isCopyOfDefault(local)) {
						local.initFrom(info);
						local.setAsCopyOfDefault(true);
					}
				}
			}
		}
	}
	/**
	 * Reads the registry without creating an entry, unlike getDefaultNotifyList.
	 */
	public static boolean hasDefaultNotifiers(String mapID) {
		
		List<NotifyInfo> defaultList = null;
		synchronized(defaultNoifyListMap) {
			if (defaultNoifyListMap.containsKey(mapID)) {
				defaultList = defaultNoifyListMap.get(mapID);
			}
		}
		return (defaultList != null && defaultList.size() > 0);
	}
	/**
	 * Appends modified defaults of the given type to the caller's list without clearing it, and
	 * returns the list's total size, including entries it already held.
	 */
	public static int getModifiedDefaultNotifiers(List<NotifyInfo> modifiedDefList, String mapId, String alertType) {
		List<NotifyInfo> defaultList = getDefaultNotifyList(mapId);
		if(defaultList!=null && defaultList.size() > 0) {
			for(NotifyInfo info : defaultList) {
				if ( info.isModified() 
						&& alertType.equalsIgnoreCase(info.getNotifyTypeStr())
					 )  	
				{
					addNotifyToList(modifiedDefList, info);
				}
			}
		}
		return modifiedDefList.size();
	}
	
	/**
	 * Each cached device notifier still flagged as a default copy takes the values of its modified
	 * default and keeps the flag; locally customised entries are left alone.
	 */
	public static void syncNotifiersToDefaults_Device(List<NotifyInfo> modifiedDefList, String mapId)
	{
		if (modifiedDefList != null && modifiedDefList.size() > 0) {
			HashSortedList<NotifyInfo> cachedList = getCachedNotifyList(mapId, TYPESTR_DEVICE, false);
			if (cachedList != null && cachedList.size() > 0) {
				synchronized (cachedList) {
					Iterator<NotifyInfo> iterator = cachedList.iterator();
					while (iterator.hasNext()) {
						NotifyInfo info  = iterator.next();
						NotifyInfo defNotify =  getNotifyFromList(modifiedDefList, info.getID(), TYPESTR_DEVICE);
						if (defNotify != null && info.stillCopyOfDefault()) {
							info.initFrom(defNotify);
							info.setAsCopyOfDefault(true);
						}
					}
				}
			}
		}
	}
	/**
	 * typeId may carry a prefix up to its last '_'. For device or "*", every cached device entry
	 * is reset from the defaults and flagged as a copy. The link branch runs only for a link
	 * typeId, since "*" is taken by the device branch first, and link entries are reset without
	 * the copy flag. otherKnownList entries are treated by type in the same way, and "*" leaves
	 * them alone.
	 */
	public static void resetNotifiersToDefault(String mapId, String typeId, HashSortedList<NotifyInfo> otherKnownList)
	{
		List<NotifyInfo> defaultList = getDefaultNotifyList(mapId);
		if (defaultList != null && defaultList.size() > 0) {
			int index = typeId.lastIndexOf('_');
			if (index >= 0)
				typeId = typeId.substring(index+1);
			if ( (typeId.equalsIgnoreCase(TYPESTR_DEVICE)) || (typeId.equals("*")) ) {
				HashSortedList<NotifyInfo> list = getCachedNotifyList(mapId, TYPESTR_DEVICE, false);
				if (list != null) {
					synchronized(list) {
						if (list.size() > 0) {
							if (list == defaultList)
								System.err.println("Caution IM-1444: iterating over list which will be used as default list (1)");
							Iterator<NotifyInfo> iterator = list.iterator();
							while (iterator.hasNext()) {
								NotifyInfo info = iterator.next();
								initWithDefault(defaultList, info, TYPESTR_DEVICE);
								info.setAsCopyOfDefault(true);
							}
						}
					}
				}
			}
			else if ( (typeId.equalsIgnoreCase(TYPESTR_LINK)) || (typeId.equals("*")) ){
				HashSortedList<NotifyInfo> list = getCachedNotifyList(mapId, TYPESTR_LINK, false);
				if (list != null) {
					synchronized(list) {
						if (list.size() > 0) {
							if (list == defaultList)
								System.err.println("Caution IM-1444: iterating over list which will be used as default list (2)");
							Iterator<NotifyInfo> iterator = list.iterator();
							while (iterator.hasNext()) {
								NotifyInfo info = iterator.next();
								initWithDefault(defaultList, info, TYPESTR_LINK);
							}
						}
					}
				}
			}
		}
		
		// to sync default for any other source for notifier copies
		if (otherKnownList != null && otherKnownList.size() > 0) {
			synchronized(otherKnownList) {
				Iterator<NotifyInfo> iterator = otherKnownList.iterator();
				while (iterator.hasNext()) {
					NotifyInfo info = iterator.next();
					if (typeId.equalsIgnoreCase(TYPESTR_DEVICE)) {
						initWithDefault(defaultList, info, TYPESTR_DEVICE);
						info.setAsCopyOfDefault(true);
					}
					else if (typeId.equalsIgnoreCase(TYPESTR_LINK)){
						initWithDefault(defaultList, info, TYPESTR_LINK);
					}
				}
			}
		}
	}
	
	/**
	 * Notifiers selected globally, unique by ID, target and type string.
	 * checkGlobalSelectedNotifier prefers them over default copies that have the same key.
	 */
	final static List<NotifyInfo> globalSelectedNotifiers = new ArrayList<>();
	/**
	 * Added only when no entry with the same ID, target and type string is present; the check and
	 * the add happen under the list's lock.
	 */
	public static void addGlobalSelectedNotifier(NotifyInfo notify) {
		synchronized (globalSelectedNotifiers) {
			if (getNotifyFromList(globalSelectedNotifiers, notify.getID(),
					notify.getTarget(), notify.getNotifyTypeStr()) == null) {
				globalSelectedNotifiers.add(notify);
			}
		}
	}
	public static void clearGlobalSelectedNotifiers() {
		synchronized (globalSelectedNotifiers) {
			globalSelectedNotifiers.clear();
		}
	}
	/**
	 * True if the copy flag is set, or if the default list for the map ID taken from the target
	 * holds this very object or an entry with the same ID, type code and equal content.
	 * getMapIdFrom cuts G- or g-prefixed targets at the first '-'.
	 */
	public static boolean isCopyOfDefault(NotifyInfo notify) {
		if (notify != null) {
			if (notify.stillCopyOfDefault()) 
				return true;
			String mapId = getMapIdFrom(notify.getTarget());
			long userId = notify.getID();
			byte alertType = notify.getAlertableType();
			
			List<NotifyInfo> defaultList = getDefaultNotifyList(mapId);
			if (defaultList != null && defaultList.size() > 0) {
				for (NotifyInfo defNotify : defaultList) {
					if (defNotify == notify)
						return true;
					if (defNotify != null && defNotify.getID() == userId
							&& defNotify.getAlertableType()==alertType
							&& defNotify.equalContent(notify)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Only default copies are swapped. If a globally selected notifier with the same ID, target
	 * and type exists and differs in content, the map's device cache is repointed to it: the entry
	 * found at that key is removed, the passed notifier is removed if cached elsewhere, and the
	 * selected one is added if missing. The selected notifier is returned whenever found and
	 * distinct, even with equal content, and in that case the cache is untouched.
	 */
	public static NotifyInfo checkGlobalSelectedNotifier(NotifyInfo notify) {
		if (!isCopyOfDefault(notify))
			return notify;
		synchronized (globalSelectedNotifiers) {
			if (globalSelectedNotifiers.size() > 0) {
				NotifyInfo outNotify = getNotifyFromList(globalSelectedNotifiers,
						notify.getID(), notify.getTarget(), notify.getNotifyTypeStr());
				if (outNotify != null && notify != outNotify) {
					if (outNotify.equalContent(notify)) {
						;
					} else {
						String mapId = getMapIdFrom(notify.getTarget());
						long userId = notify.getID();
						HashSortedList<NotifyInfo> list = getCachedNotifyList(mapId, TYPESTR_DEVICE, true);
						KEYSEARCH_INFO search = KEYSEARCH_INFO.getInst(userId);
						int index = list.indexOfOject2(notify.getTarget(), userId, 0, search);
						NotifyInfo local = null;
						if (index >= 0) {
							local = list.get(index);
							// The entry at this key is kept only when it already is the selected
							// notifier with equal content.
							if (local != outNotify || !outNotify.equalContent(local))
								list.remove(index);
						}
						if (notify != local) {
							int k = list.simpleObjectIndex(notify, 0);
							if (k >= 0)
								list.remove(k);
						}
						if (list.simpleObjectIndex(outNotify, 0) < 0)
							list.add3(outNotify, search);
					}
					return outNotify;
				}
			}
			return notify;
		}
	}
	
	/**
	 * A fully matched cached entry that has been customised (not a default copy) is returned as
	 * is. Otherwise the default for the ID is found, or created under mapID. When setting a value
	 * for a target other than the default's, the cached default copy, or a new clone added to the
	 * cache, is returned with its copy flag cleared, so the edit makes it custom. When reading, a
	 * cached default copy is refreshed from the default, or else the default itself is returned.
	 */
	public static NotifyInfo fetchNotifyInfo_Device(String mapID, Object target, Object userIdObj, boolean inSettingValue) {
		long userId = objectToLong(userIdObj, 0);
		String defListId = makeDefaultListName(mapID, target);
		String alertTypeStr = TYPESTR_DEVICE;

		NotifyInfo info = null;
		// The cache is created only when inSettingValue is true; a read-only call with no cache
		// skips straight to the defaults.
		HashSortedList<NotifyInfo> cachedlist = getCachedNotifyList(
						(mapID != null && !mapID.isEmpty()) ? mapID : target.toString(),
								TYPESTR_DEVICE, inSettingValue);
		KEYSEARCH_INFO search = null;
		if (cachedlist != null && cachedlist.size() > 0)
		{
			search = KEYSEARCH_INFO.getInst(userId);
			int index = cachedlist.indexOfOject2(target, userId, 0, search);
			if (index >= 0 && search.isFullyMatched()) {
				info = cachedlist.get(index);
				if (info != null && !info.stillCopyOfDefault())
					return info;
			}
		}
		
		// default_notifyInfoList collects every default this method has to create.
		if (default_notifyInfoList == null)
			default_notifyInfoList = new ArrayList<>();
		List<NotifyInfo> defaultList = getDefaultNotifyList(defListId);
		if (defaultList == null || defaultList.isEmpty())
			defaultList = getDefaultNotifyListByTarget(target);
		NotifyInfo defNotify = getNotifyFromList(defaultList, userId, alertTypeStr);
		if (defNotify == null) {
			defNotify = new NotifyInfo(userId, mapID, alertTypeStr);
			addNotifyToList(default_notifyInfoList, defNotify);
			
			addNotifyToList(defaultList, defNotify);
		}
	
		// The target is compared with the default's target so that editing the default itself does
		// not spawn a per-target copy.
		if (inSettingValue && (target == null || !target.equals(defNotify.getTarget())))
		{
			// create
			if (inSettingValue && info != null) {
				if (info.stillCopyOfDefault() && !info.equalContent(defNotify))
					info.initFrom(defNotify);
				info.copyModifiedFlagsBy(defNotify);
				info.clearResetToDefault();
				return info;
			} 
			
			NotifyInfo notify = NotifyInfo.cloneFromDefault(defNotify, target);
			if (inSettingValue)
				notify.clearResetToDefault();
			
			if (cachedlist != null)
				cachedlist.add3(notify, search);
			return notify;
		}
		
		if (info != null && info.stillCopyOfDefault()) {
			if (!info.equalContent(defNotify))
				info.initFrom(defNotify);
			info.copyModifiedFlagsBy(defNotify);
			return info;
		}

		return defNotify;
	}

	/**
	 * Works like the device fetch, but against the caller's localList. A missing link default is
	 * cloned from the "default" list's link entry, or created and seeded through initWithDefault
	 * (which may copy the device default), and then added to the map's defaults.
	 */
	public static NotifyInfo fetchNotifyInfo_Link(String mapId, HashSortedList<NotifyInfo> localList,
										Object target, Object userIdObj, boolean inSettingValue)
	{
		final String alertType = TYPESTR_LINK;
		long userId = objectToLong(userIdObj, 0);
		String defListId = makeDefaultListName(mapId, target);
		String targetStr = ((target != null) ? target.toString() : "");
		// The lookup key is the target text prefixed with mapId and '_' unless it already starts
		// with mapId; for example, "L4" in map "m1" becomes "m1_L4".
		if (!targetStr.startsWith(mapId))
			targetStr = (mapId + "_" + targetStr);
		NotifyInfo info = null;
		KEYSEARCH_INFO search = KEYSEARCH_INFO.getInst(userId);
		int index = localList.indexOfOject2(targetStr, userId, 0, search);
		if (index >= 0 && search.isFullyMatched())
		{
			info = localList.get(index);
			if (info != null && !info.stillCopyOfDefault())
				return info;
		}
		
		List<NotifyInfo> defaultList = getDefaultNotifyList(defListId);
		if (defaultList == null || defaultList.isEmpty())
			defaultList = getDefaultNotifyListByTarget(target);
		NotifyInfo defNotify = getNotifyFromList(defaultList, userId, TYPESTR_LINK);
		if (defNotify == null) {
			List<NotifyInfo> noname_defaultList = getDefaultNotifyList(DEFAULT_TARGET);
			if (noname_defaultList != null && noname_defaultList.size() > 0) {
				NotifyInfo local = getNotifyFromList(noname_defaultList, userId, TYPESTR_LINK);
				if (local != null)
					defNotify = cloneFromDefault(local, mapId);
			}
			if (defNotify == null) {
				defNotify = new NotifyInfo(userId, mapId, alertType);
				initWithDefault(defaultList, defNotify, alertType);
			}
			addNotifyToList(defaultList, defNotify);
		}

		if (inSettingValue && !target.equals(defNotify.getTarget()))
		{
			// create
			if (inSettingValue && info != null) {
				if (info.stillCopyOfDefault() && !info.equalContent(defNotify))
					info.initFrom(defNotify);
				info.copyModifiedFlagsBy(defNotify);
				info.clearResetToDefault();
				return info;
			}
			
			info = NotifyInfo.cloneFromDefault(defNotify, target);
			if (inSettingValue)
				info.clearResetToDefault();
			localList.add3(info, search);
			return info;
		}
		
		if (info != null && info.stillCopyOfDefault()) {
			if (!info.equalContent(defNotify))
				info.initFrom(defNotify);
			info.copyModifiedFlagsBy(defNotify);
			return info;
		}
		
		return defNotify;
	}

	// Deduces the alert type from the pattern of a target ID
	public static String getAlertTypeFromTarget(String targetStr) {
		
		if (targetStr != null && !targetStr.isEmpty()) {
		
			if (targetStr.indexOf("-L") >= 0)
				return TYPESTR_LINK;
			else if (targetStr.indexOf("-r") >= 0)
				return TYPESTR_DEVICE;
			else if (targetStr.indexOf('-') < 0)
				return TYPESTR_NDD;
			else if (targetStr.contains(DEFAULT_TARGET))
				return DEFAULT_TARGET;
		}
		
		return TYPESTR_NDD;
	}
	/**
	 * Only texts starting with G or g are cut, at the first '-' past index 0; any other text is
	 * returned whole. For example, "g12-r3" gives "g12", "m1-r3" stays "m1-r3", and null gives "".
	 */
	public static String getMapIdFrom(Object obj)
	{
		if (obj == null)
			return "";
		String strId = obj.toString();
		if (strId.isEmpty() || "Gg".indexOf(strId.charAt(0)) < 0)
			return strId;
		int index = strId.indexOf('-');
		if (index <= 0)
			return strId;
		return strId.substring(0, index);
	}

	/**
	 * Only edge-like IDs, an 'e' followed by hex digits per StringUtils.allHexDigits, are
	 * searched. The map's existing cache, which is not created here, is scanned for the first
	 * entry with this ID whose alias or target equals the edge text.
	 */
	public static NotifyInfo findNotifyInfoByEdge(String mapID, Object infoID, Object edgeId, String alertType) {

		if (edgeId != null) { 
			String edgeIdStr = edgeId.toString();

			if (edgeIdStr.startsWith("e") && StringUtils.allHexDigits(edgeIdStr, 1, -1)) {
				HashSortedList<NotifyInfo> list = getCachedNotifyList(mapID, alertType, false);
				if (list != null && list.size() > 0) {
					long userId = objectToLong(infoID, 0);
					EdgeIdQualifier qualifier = EdgeIdQualifier.getInst(edgeIdStr, userId);
					int index = list.firstIndexOfQualified(0, qualifier);
					if (index >= 0)
						return list.get(index);
				}
			}
		}	
		return null;
	}

	/**
	 * Filled by fetchNotifyInfo_Device with the defaults it creates, and created lazily there.
	 */
	private static List<NotifyInfo> default_notifyInfoList = null;
	
	/**
	 * Helper factory method to convert an NotifyInfo ID number, target source name and boolean values of notify types
	 * to an <code>NotifyInfo</code> object.
	 * 
	 * Note: the returned <code>NotifyInfo</code>, can be new, not copy of any default, may still be a copy of 
	 * a default with values explicitly set or not changed.
	 * 
	 * User should not persist this object or any copy later.
	 * 
	 * @param mapID valid parent map object GID
	 * @param idObj the object ID number
	 * @param target source object to alert: a device or a link object GID, or a multi-edge alias ID
	 * @param alertType alert type: device, link or ndd
	 * @param createIfNotExisted whether a new instance of NotifyInfo will be created if not found
	 * @param defaultNotify
	 * @return referenced or created new NotifyInfo instance
	 */
	public static NotifyInfo findNotifyInfo(String mapID, Object idObj, Object target, String alertType,
			boolean createIfNotExisted, NotifyInfo defaultNotify) {
		
		// The ID is normalised once here and reused for every list lookup, and the target is
		// compared as text from here on.
		long userId = objectToLong(idObj, 0);
		String targetStr = (target != null) ? target.toString() : "";
		String notifyListName = targetStr;
		boolean isTargetAnEdge = false;
		String aliasStr = null;
		
		// For an edge target the alias is kept, the real target text is taken from any cached
		// entry carrying that alias, and the map's list is used. The key search is skipped, so
		// with createIfNotExisted every call that misses the edge lookup makes a new entry. It is
		// cached only under a real target: one kept under the edge would keep the link's answers
		// (same hash and ID) out of the list.
		if ( targetStr.startsWith("e") && StringUtils.allHexDigits(targetStr, 1, -1)) {
			aliasStr = targetStr;
			if (alertType != null && !alertType.isEmpty()) {
				NotifyInfo local = findNotifyInfoByEdge(mapID, idObj, target, alertType);
				if (local != null) 
					return local;

				HashSortedList<NotifyInfo> list = getCachedNotifyList(mapID, alertType, false);
				if (list != null && list.size() > 0)
				{
					AliasQualifier qualifier = AliasQualifier.getInst(targetStr);
					int index = list.firstIndexOfQualified(0, qualifier);
					if (index >= 0) {
						NotifyInfo sampleNotify = list.get(index);
						if (sampleNotify != null && sampleNotify.getTarget() != null)
							targetStr = sampleNotify.getTarget().toString();
					}
				}
			}
			notifyListName = mapID;
			isTargetAnEdge = true;
		}
		if (alertType == null || alertType.isEmpty()) {
			if (target != null)
				alertType = getAlertTypeFromTarget(targetStr);
			else if (defaultNotify != null) 
				alertType = defaultNotify.getNotifyTypeStr();  
		}

		boolean isDeviceOrLinkType = (alertType != null && (alertType.equals(TYPESTR_LINK) || alertType.equals(TYPESTR_DEVICE)));	
		// A target that is empty, contains "default" or equals mapID asks for the map default, so
		// the per-target cache is skipped and the default list searched instead.
		boolean lookForDefault = (targetStr.isEmpty() || targetStr.indexOf(DEFAULT_TARGET) >= 0 || targetStr.equals(mapID));
		NotifyInfo notify = null;
		String defListName = (mapID != null && !mapID.isEmpty()) ? mapID : DEFAULT_TARGET;
		List<NotifyInfo> defaultList = getDefaultNotifyList(defListName);

		if (target != null && !targetStr.isEmpty() && !lookForDefault) {
			HashSortedList<NotifyInfo> list = getCachedNotifyList(notifyListName, alertType, true);
			KEYSEARCH_INFO search = KEYSEARCH_INFO.getInst(userId);

			int index = isTargetAnEdge ? -1 : list.indexOfOject2(targetStr, userId, 0, search);
			if (index >= 0) {
				notify = list.get(index);
			} else if (createIfNotExisted) {
				notify = new NotifyInfo (userId, targetStr, alertType, aliasStr);
				if (defaultNotify != null) 
					notify.initFrom(defaultNotify);
				else if (isDeviceOrLinkType) {
					NotifyInfo localDefault = getNotifyFromList(defaultList, userId, alertType);
					if (localDefault == null && !notifyListName.equals(DEFAULT_TARGET)) {
						List<NotifyInfo> noname_defaultList = getDefaultNotifyList(DEFAULT_TARGET);
						if (noname_defaultList != null && noname_defaultList.size() > 0)
							localDefault = getNotifyFromList(noname_defaultList, userId, alertType);

					}
					if (localDefault != null) 
						notify.initFrom(localDefault);
					else {
						addNotifyToList(defaultList,  new NotifyInfo(userId, mapID, alertType));
					}
				}
				if (!targetStr.equals(aliasStr))
					list.add3(notify, search);
			}
			
		} else if (defaultList != null &&  defaultList.size() > 0) {
			notify = getNotifyFromList(defaultList, userId, alertType);
		}
		
		// Fallback when nothing was found or created. The "default" list's entry is cloned for
		// this target; otherwise a new notifier is built under mapID and added to the defaults for
		// default requests or ndd, or built under the target with its alias and not cached. Link
		// notifiers built here are seeded through initWithDefault.
		if (notify == null) {
			if (!defListName.isEmpty()) {
				List<NotifyInfo> noname_defaultList = getDefaultNotifyList(DEFAULT_TARGET);
				if (noname_defaultList != null && noname_defaultList.size() > 0) {
					NotifyInfo local = getNotifyFromList(noname_defaultList, userId, alertType);
					if (local != null)
						notify = NotifyInfo.cloneFromDefault(local, targetStr);
				}
			}
			if (notify == null) {
				boolean addedToDefault = lookForDefault || (alertType != null && alertType.equals(TYPESTR_NDD));
				if (addedToDefault)
					notify = new NotifyInfo(userId, mapID, alertType);
				else
					notify = new NotifyInfo(userId, targetStr, alertType, aliasStr);

				if (defaultNotify != null) 
					notify.initFrom(defaultNotify);
				else if (notify.getAlertableType() == NotifyInfo.LINK_NOTIFIER_TYPE) 
					initWithDefault(defaultList, notify, alertType);
				
				// Install parsed copy to default list
				if (addedToDefault && defaultList != null)
					addNotifyToList(defaultList, notify); 
			}
		} 
		return notify;
	}

	public static NotifyInfo findDefaultNotifyInfo(String mapID, Object idObj, Object target,
			boolean createIfNotExisted, 
			String alertType, String initPattern) {
		
		// Default-oriented lookup: an edge target may still resolve through findNotifyInfoByEdge,
		// but otherwise only default lists are searched, never a per-target cache.
		long userId = objectToLong(idObj, 0);
		String targetStr = (target != null) ? target.toString() : "";
		String notifyListName = targetStr;
		String aliasStr = null;
		
		if ( targetStr.startsWith("e") && StringUtils.allHexDigits(targetStr, 1, -1)) {
			aliasStr = targetStr;
			if (alertType != null && !alertType.isEmpty()) {
				NotifyInfo local = findNotifyInfoByEdge(mapID, idObj, target, alertType);
				if (local != null)
					return local;
			}
			notifyListName = mapID;
		}
			
		boolean lookForDefault = (targetStr.isEmpty() || targetStr.indexOf(DEFAULT_TARGET) >= 0 || targetStr.equals(mapID));
		 
		NotifyInfo notify = null;
		String defListName = (mapID != null && !mapID.isEmpty()) ? mapID : DEFAULT_TARGET;
		List<NotifyInfo> defaultList = getDefaultNotifyList(defListName);
		if (defaultList != null &&  defaultList.size() > 0) {
			notify = getNotifyFromList(defaultList, userId, alertType);
		}
		
		if (notify == null) {
			if (!defListName.isEmpty()) {
				List<NotifyInfo> noname_defaultList = getDefaultNotifyList(DEFAULT_TARGET);
				if (noname_defaultList != null && noname_defaultList.size() > 0) {
					NotifyInfo local = getNotifyFromList(noname_defaultList, userId, alertType);
					if (local != null)
						notify = NotifyInfo.cloneFromDefault(local, targetStr);
				}
			}
			
			if (notify == null) {
				boolean addedToDefault = lookForDefault || (alertType != null && alertType.equals(TYPESTR_NDD));
				if (addedToDefault)
					notify = new NotifyInfo(userId, mapID, alertType);
				else
					notify = new NotifyInfo(userId, targetStr, alertType, aliasStr);

				// The pattern fills only a newly built notifier, and it is skipped when empty or
				// all zero. For links, initWithDefault below then overwrites the parsed values
				// whenever a link or device default exists.
				if (initPattern != null && initPattern.length() > 0 && !initPattern.equals("0000000:0:0:0")) {					 
					notify.parseNotifierPattern(initPattern);
				}
				if (addedToDefault && defaultList != null)
					addNotifyToList(defaultList, notify); 
				
				// Runs after the notifier was added to the defaults, so a link created here is
				// seeded from the device default of the same ID when no link default exists yet.
				if (notify.getAlertableType() == NotifyInfo.LINK_NOTIFIER_TYPE) 
					initWithDefault(defaultList, notify, alertType);
			}
		} 
		return notify;
	}

	public static NotifyInfo getNotifyInfo(String idStr, Object target, int[] auliValues4, 
							Object sourceAlias, String alertType)
	{
		// With a target, the entry is found or created in the cache keyed from the target text. An
		// existing entry takes the new mask (filtered, with no event) and timer values; a new one
		// is built from them and inserted. A null target yields a new notifier attached nowhere.
		// Change flags are not cleared, unlike updateDefaultNotifyInfo.
		String targetStr = (target != null) ? target.toString() : "";
		if (alertType == null || alertType.isEmpty())
			alertType = getAlertTypeFromTarget(targetStr);
		
		long userId = objectToLong(idStr, 0);
		NotifyInfo notify = null;
		
		if(target != null)
		{
			HashSortedList<NotifyInfo> list = getCachedNotifyList(targetStr, alertType, true);
			KEYSEARCH_INFO search = KEYSEARCH_INFO.getInst(userId);
			int index = list.indexOfOject2(target, userId, 0, search);
			if(index >= 0)
			{
				notify = list.get(index);
				if (notify != null)
				{	
					notify.setEventFilterMasks((short)auliValues4[0]);
					notify.setDelay(auliValues4[1]);
					notify.setRepeat(auliValues4[2]);
					notify.setCount((short)auliValues4[3]);
					if (sourceAlias != null)
						notify.sourceAlias = sourceAlias;
				}
			}
			if (notify == null)
			{
				notify = new NotifyInfo(userId, target,
					(short)auliValues4[0], auliValues4[1], auliValues4[2], (short)auliValues4[3],
						sourceAlias, alertType);	
				list.add3(notify, search);
			}
		}
		else
			notify = new NotifyInfo(userId, target,
				(short)auliValues4[0], auliValues4[1], auliValues4[2], (short)auliValues4[3],
					sourceAlias, alertType);
		
		return notify;
	}

	// Helper factory method to convert an NotifyInfo ID number, target source name and boolean values of notify types
	// to an <code>NotifyInfo</code> object.
	// Used by caller to pass new values to install to an instance
	public static NotifyInfo getNotifyInfo(String idStr, Object target,
				boolean down, boolean up, boolean critical, boolean alarm, boolean warn, boolean ok,
				boolean trap, String delay, String repeat, String count, Object sourceAlias, String alertType)
	{
		// Entries for a real target are updated or created in that target's cache. A null, empty
		// or "default" target goes to updateDefaultNotifyInfo instead. Bad numeric text throws
		// NumberFormatException.
		String targetStr = (target != null ? target.toString() : DEFAULT_TARGET);
		
		if (alertType == null || alertType.isEmpty())
			alertType = getAlertTypeFromTarget(targetStr);
		
		NotifyInfo local = null;
		NotifyInfo notify = null;
		int index = -1;
		if(target != null && !targetStr.isEmpty() && !targetStr.equals(DEFAULT_TARGET))
		{
			long userId = objectToLong(idStr, 0);
			
			HashSortedList<NotifyInfo> list = getCachedNotifyList(targetStr, alertType, true);
			KEYSEARCH_INFO search = KEYSEARCH_INFO.getInst(userId);
			index = list.indexOfOject2(target, userId, 0, search);
			
			if (index >= 0) {
				notify = list.get(index);
				if (notify != null) {	
					notify.setDown(down);
					notify.setUp(up);
					notify.setCritical(critical);
					notify.setAlarm(alarm);
					notify.setWarning(warn);
					notify.setOkay(ok);
					notify.setTrap(trap);
					
					notify.setDelay(delay!=null? Integer.valueOf(delay):0);
					notify.setRepeat(repeat!=null? Integer.valueOf(repeat):0);
					notify.setCount(count!=null? Short.valueOf(count):(short) 0);
					if (sourceAlias != null)
						notify.sourceAlias = sourceAlias;
				}
			} else {
				notify = new NotifyInfo(idStr, target,
						down, up, critical, alarm, warn, ok, trap, delay, repeat, count,
						sourceAlias, alertType);
			}

			// For devices, a globally selected notifier with the same key can replace the result;
			// it is returned before insertion, so the newly built entry is then not cached.
			if (alertType.equalsIgnoreCase(TYPESTR_DEVICE)) {
				local = checkGlobalSelectedNotifier(notify);
				if (local != null && local != notify)
					return local;
			}
			if (index < 0)
				list.add3(notify, search);
			if (notify != null && isCopyOfDefault(notify) && alertType.equalsIgnoreCase(TYPESTR_DEVICE))
				notify.setAsCopyOfDefault(true);
		} else
			notify = updateDefaultNotifyInfo(idStr, targetStr,
				down, up, critical, alarm, warn, ok, trap, delay, repeat, count,
					sourceAlias, alertType);
		
		return notify;
	}
	
	// Helper factory method to parse an string of extra columns into a
	// new NotifyInfo object
	public static NotifyInfo parseNotifyInfo(String mapID, Object id, Object target,
			Object sourceAlias, String s, String alertType)
	{

		// A null text gives null. Two inputs take the default-aware path: the all-zero pattern for
		// any ID, and "1100000:0:0:0" (down and up only) for the ID equal to kBuiltinSoundUserId.
		// That path ensures a default exists, creating it from the pattern if needed, then reuses
		// a fully matched cached entry or builds one: a clone when the pattern equals the
		// default's columns, a clone for all-zero on other IDs, or else a parsed custom entry,
		// which is flagged as a copy if it equals its default.
		if(s == null)
			return null;
	
		if(s.equals("0000000:0:0:0") || s.equals("1100000:0:0:0") && id.toString().equals("374036")) {
			long userId = objectToLong(id, 0);
  
			NotifyInfo defNotify = null;
			List<NotifyInfo> defaultList = getDefaultNotifyList(mapID);
			if(defaultList != null && defaultList.size()>0) {
				defNotify = getNotifyFromList(defaultList, userId, alertType);
			}
			if (defNotify == null) {
				defNotify = new NotifyInfo(userId, mapID, alertType);
				if (!s.equals("0000000:0:0:0"))
					defNotify.parseNotifierPattern(s);
				if (defaultList != null)
					defaultList.add(defNotify);
			}

			// target may be a device object or a String
			boolean createIfNotExisted = true;
			NotifyInfo info = null;
			HashSortedList<NotifyInfo> cachedlist = getCachedNotifyList(mapID, alertType, createIfNotExisted);
			KEYSEARCH_INFO search = null;
			if (cachedlist != null && cachedlist.size() > 0)
			{
				search = KEYSEARCH_INFO.getInst(userId);
				int index = cachedlist.indexOfOject2(target, userId, 0, search);
				if (index >= 0 && search.isFullyMatched()) {
					info = cachedlist.get(index);
				}
			}
			if (info == null) {
				// construct a copy or copy of a parsed custom local NotifyInfo
				if(defNotify.getNotifyTypeStr().equals(alertType) && defNotify.formatAsExtraColumns().equals(s)) {
					info = cloneFromDefault(defNotify,target);
					info.setAsCopyOfDefault(true);
				}
				// only need a copy
				else if(s.equals("0000000:0:0:0") && userId != 374036) {
					info = cloneFromDefault(defNotify, target);
					info.setAsCopyOfDefault(true);
				}else {
					// Parse customized local notify
					info = new NotifyInfo(userId, target, alertType);
					info.parseNotifierPattern(s);
					if (isCopyOfDefault(info))
						info.setAsCopyOfDefault(true);
				}

				if ( cachedlist != null )
					cachedlist.add3(info, search);
			} else {
				if (info.stillCopyOfDefault()) {
					info.initFrom(defNotify);
					info.setAsCopyOfDefault(true);
				} else if (info.equalContent(defNotify)) {
					info.setAsCopyOfDefault(true);
				}
			}
			return info;
		} else {
		
		// Seven flag digits, with the third (critical) group optional, then three signed integers.
		// When only six digits are given, group 3 is null and "1".equals gives false, so the
		// digits read as down, up, alarm, warn, ok, trap. A non-matching text returns null.
		Pattern p = Pattern.compile("^\\s*(\\d)(\\d)(\\d)?(\\d)(\\d)(\\d)(\\d):(-?\\d+):(-?\\d+):(-?\\d+)\\s*$");
		Matcher m = p.matcher(s);
		
		NotifyInfo info = null;
		if(m.matches()){
			int numMatches = m.groupCount() + 1;
			int i = 1;
		

			// Java evaluates the arguments left to right, so i steps through groups 1 to 10 in
			// order. With 11 groups counted, every i < numMatches test passes.
			info = getNotifyInfo(id.toString(), target, 
					i < numMatches && "1".equals(m.group(i++)),
					i < numMatches && "1".equals(m.group(i++)),
					i < numMatches && "1".equals(m.group(i++)),
					i < numMatches && "1".equals(m.group(i++)),
					i < numMatches && "1".equals(m.group(i++)),
					i < numMatches && "1".equals(m.group(i++)),
					i < numMatches && "1".equals(m.group(i++)),
					i < numMatches? m.group(i++) : "",
					i < numMatches? m.group(i++) : "",
					i < numMatches? m.group(i++) : "",
					sourceAlias, alertType);
				 
		}

			// Null when the text matches neither special pattern nor the regex.
			return info;
		}
	}
	
	public static NotifyInfo parseNotifyInfo(String mapID, Object id, Object target, 
								String s, String alertType)
	{
		// Overload with no source alias.
		return parseNotifyInfo(mapID, id, target, null, s, alertType);
	}

	/**
	 * True when the targets are the same object or equal, or when either notifier's alias equals
	 * the other's target. Two aliases are never compared with each other.
	 */
	public static boolean targetsMatch(NotifyInfo left, NotifyInfo right) {
		boolean result = false;
		if (left != null && right != null) {
			if (left.target == right.target || (left.target != null && left.target.equals(right.target)))
				result = true;
			else if (left.sourceAlias != null && left.sourceAlias.equals(right.target))
				result = true;
			else if (right.sourceAlias != null && right.sourceAlias.equals(left.target))
				result = true;
		}
		return result;
	}

	/**
	 * Covers every event name fired in this class, plus "open" and "warn". isNotifyInfoProperty
	 * checks names against this list.
	 */
	private static final String notifyPropertyNames[] = {
		"open", "up", "down", "critical", "alarm", "warning", "warn", "okay", "trap",
		"delay", "repeat", "count", "ndsched", "ndflows",
		"die"
	};
	
	public static boolean isNotifyInfoProperty(String propName) {
		return ( propName != null && !propName.isEmpty()
				 && (StringUtils.findStringInArray(notifyPropertyNames, propName, true) >= 0));
	}

	/**
	 * Returns the number after the prefix, matched ignoring case, for example 12 for
	 * "_Notifier_12". It returns -1 when the prefix is missing, the key is no longer than the
	 * prefix, or the rest does not parse as a long.
	 */
	public static long isNotifierColumnKey(String key) {
		if (key != null && key.indexOf('_') >= 0 && key.length() > NOTIFIER_PREFIX.length())
		{
			String lowkey = key.toLowerCase();
			if (lowkey.startsWith(NOTIFIER_PREFIX))
			{
				String remain = key.substring(NOTIFIER_PREFIX.length());
				try {
					return Long.parseLong(remain);
				} catch (Exception e) {
					return -1;
				}
			}
		}
		return -1;
	}
	/**
	 * Matches a notifier with the given ID whose alias or target equals the edge text. getInst
	 * reuses one instance per thread and overwrites its fields, so a qualifier must be used before
	 * the same thread calls getInst again.
	 */
	public static class EdgeIdQualifier implements SearchQualifier<NotifyInfo> {

		private String edgeId = null;
		private long userId = 0;

		@Override
		public final boolean isQualified(NotifyInfo notify) {
			if (edgeId != null && notify != null && notify.getID() == userId)
			{
				Object alias = notify.getSourceAlias();
				if (alias != null && edgeId.equals(alias))
					return true;
				Object target = notify.getTarget();
				if (target != null && edgeId.equals(target))
					return true;
			}
			return false;
		}
		
		private static final ThreadLocal<EdgeIdQualifier> cached = new ThreadLocal<EdgeIdQualifier>() {
			@Override
			public EdgeIdQualifier initialValue() {
				return new EdgeIdQualifier();
			}
		};
		public static EdgeIdQualifier getInst(String edgeId, long id)
		{
			EdgeIdQualifier local = cached.get();
			local.edgeId = edgeId;
			local.userId = id;
			return local;
		}
	}
	/**
	 * Matches on the alias alone, whatever the ID. It uses the same per-thread reuse as
	 * EdgeIdQualifier, so each getInst call replaces the alias of the previous one.
	 */
	public static class AliasQualifier implements SearchQualifier<NotifyInfo> {

		private String aliasStr = null;
		
		@Override
		public final boolean isQualified(NotifyInfo notify) {
			if (aliasStr != null && notify != null)
			{
				Object alias = notify.getSourceAlias();
				if (alias != null && aliasStr.equals(alias))
					return true;
			}
			return false;
		}
		
		private static final ThreadLocal<AliasQualifier> cached = new ThreadLocal<AliasQualifier>() {
			@Override
			public AliasQualifier initialValue() {
				return new AliasQualifier();
			}
		};
		public static AliasQualifier getInst(String alias)
		{
			AliasQualifier local = cached.get();
			local.aliasStr = alias;
			return local;
		}
	}
	/**
	 * Stateless: matches any notifier with at least one change bit set, so the shared per-thread
	 * instance can be reused freely.
	 */
	public static class ModifiedQualifier implements SearchQualifier<NotifyInfo> {

		@Override
		public boolean isQualified(NotifyInfo info) {
			return (info != null) && (info.isModified());
		}
		
		private static final ThreadLocal<ModifiedQualifier> cached = new ThreadLocal<ModifiedQualifier>() {
			@Override
			public ModifiedQualifier initialValue() {
				return new ModifiedQualifier();
			}
		};
		public static ModifiedQualifier getInst()
		{
			return cached.get();
		}
	}
	
}
