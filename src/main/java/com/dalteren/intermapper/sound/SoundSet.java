/*
 * Maps named event types to sound names and turns them into scheduled sound notifications. Each
 * setter stores a sound name for one event type and has the MediaManager load it as soon as it
 * changes. getSoundTypeInt turns a type string into one of the TYPE_ codes, and getNotification
 * picks the stored name for that code, loads it again to get a URL and wraps it in a
 * SoundNotification. When that notification runs, it puts the URL on SoundQueue unless it is
 * suppressed, and getFirstNonEmptySoundType reports which code has a sound set, checking a fixed
 * order.
 */
package com.dalteren.intermapper.sound;

import com.dalteren.intermapper.DefaultListEntry;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.notify.Notification;

import java.net.URL;

public class SoundSet extends DefaultListEntry {

	/**
	 * String keys accepted by getSoundTypeInt; they are compile-time literals and so are interned,
	 * which lets that method compare them with ==.
	 */
	public static final String DOWN_STR = "down";
	public static final String UP_STR = "up";
	public static final String ALARM_STR = "alarm";
	public static final String WARNING_STR = "warning";
	public static final String CRITICAL_STR = "critical";
	public static final String MINOR_STR = "minor";
	public static final String MAJOR_STR = "major";
	public static final String CLEAR_STR = "clear";
	public static final String OK_STR = "okay";
	public static final String TRAP_STR = "trap";
	public static final String NDFLOWS_STR = "ndflows";
	public static final String NDSCHED_STR = "ndsched";
	
	/**
	 * Codes returned by getSoundTypeInt and switched on by getNotification, with -1 standing for
	 * no match; each string above maps to the code of the same name, for example "warning" to 4.
	 */
	public static final int TYPE_DOWN = 7;
	public static final int TYPE_UP = 3;
	public static final int TYPE_ALARM = 5;
	public static final int TYPE_WARNING = 4;
	public static final int TYPE_CRITICAL = 6;
	public static final int TYPE_MAJOR = 101;
	public static final int TYPE_MINOR = 102;
	public static final int TYPE_CLEAR = 103;
	public static final int TYPE_OK = 0;
	public static final int TYPE_TRAP = 1;
	public static final int TYPE_NDFLOWS = 104;
	public static final int TYPE_NDSCHED = 105;

	private static final boolean DEBUG = false;	
	
	/**
	 * Sound names per event type; null means no sound, and the setters store null in place of an
	 * empty string.
	 */
	private String down, up, alarm, warning, critical, minor, major, ok, trap;
	private String ndflows;
	private String ndsched;

	private final MediaManager mediaManager;
	
	public SoundSet(Object ID, String name, MediaManager mManager) {
		super(ID, name);
		mediaManager = mManager;
	}
	
	public SoundSet(Object ID, MediaManager mManager) {
		this(ID, ID.toString(), mManager);
	}

	/**
	 * Same pattern as every setter here: an empty string becomes null, and the field changes only
	 * when the new name differs both by identity and by equals, so setting the current name again
	 * does not reload it. A non-null new name is loaded through the MediaManager at once, while
	 * setting null just clears the field. For example, with ndflows null, setNdFlowsSound("")
	 * leaves it null and loads nothing.
	 */
	public void setNdFlowsSound(String newDown) {
		if("".equals(newDown)) {
			newDown = null;
		}
		Object oldDown = ndflows;
		if(oldDown != newDown && (oldDown == null || !oldDown.equals(newDown))) {
			ndflows = newDown;
			if(ndflows != null) {
				mediaManager.loadSound(ndflows);
			}
		}
	}
	
	public void setNdSchedSound(String newDown) {
		if("".equals(newDown)) {
			newDown = null;
		}
		Object oldDown = ndsched;
		if(oldDown != newDown && (oldDown == null || !oldDown.equals(newDown))) {
			ndsched = newDown;
			if(ndsched != null) {
				mediaManager.loadSound(ndsched);
			}
		}
	}
	
	public void setDownSound(String newDown) {
		if("".equals(newDown)) {
			newDown = null;
		}
		Object oldDown = down;
		if(oldDown != newDown && (oldDown == null || !oldDown.equals(newDown))) {
			down = newDown;
			if(down != null) {
				mediaManager.loadSound(down);
			}
		}
	}

	public void setUpSound(String newUp) {
		if("".equals(newUp)) {
			newUp = null;
		}
		Object oldUp = up;
		if(oldUp != newUp && (oldUp == null || !oldUp.equals(newUp))) {
			up = newUp;
			if(up != null) {
				mediaManager.loadSound(up);
			}
		}
	}
	
	public void setAlarmSound(String newAlarm) {
		if("".equals(newAlarm)) {
			newAlarm = null;
		}
		Object oldAlarm = alarm;
		if(oldAlarm != newAlarm && (oldAlarm == null || !oldAlarm.equals(newAlarm))) {
			alarm = newAlarm;
			if(alarm != null) {
				mediaManager.loadSound(alarm);
			}
		}
	}
	
	public void setWarningSound(String newWarning) {
		if("".equals(newWarning)) {
			newWarning = null;
		}
		Object oldWarning = warning;
		if(oldWarning != newWarning && (oldWarning == null || !oldWarning.equals(newWarning))) {
			warning = newWarning;
			if(warning != null) {
				mediaManager.loadSound(warning);
			}
		}
	}
	
	public void setCriticalSound(String newCritical) {
		if("".equals(newCritical)) {
			newCritical = null;
		}
		Object oldCritical = critical;
		if(oldCritical != newCritical && (oldCritical == null || !oldCritical.equals(newCritical))) {
			critical = newCritical;
			if(critical != null) {
				mediaManager.loadSound(critical);
			}
		}
	}
	
	public void setMajorSound(String newMajor) {
		if("".equals(newMajor)) {
			newMajor = null;
		}
		Object oldMajor = major;
		if(oldMajor != newMajor && (oldMajor == null || !oldMajor.equals(newMajor))) {
			major = newMajor;
			if(major != null) {
				mediaManager.loadSound(major);
			}
		}
	}

	public void setMinorSound(String newMinor) {
		if("".equals(newMinor)) {
			newMinor = null;
		}
		Object oldMinor = minor;
		if(oldMinor != newMinor && (oldMinor == null || !oldMinor.equals(newMinor))) {
			minor = newMinor;
			if(minor != null) {
				mediaManager.loadSound(minor);
			}
		}
	}

	public void setOKSound(String newOK) {
		if("".equals(newOK)) {
			newOK = null;
		}
		Object oldOK = ok;
		if(oldOK != newOK && (oldOK == null || !oldOK.equals(newOK))) {
			ok = newOK;
			if(ok != null) {
				mediaManager.loadSound(ok);
			}
		}
	}
	
	public void setTrapSound(String newTrap) {
		if("".equals(newTrap)) {
			newTrap = null;
		}
		Object oldTrap = trap;
		if(oldTrap != newTrap && (oldTrap == null || !oldTrap.equals(newTrap))) {
			trap = newTrap;
			if(trap != null) {
				mediaManager.loadSound(trap);
			}
		}
	}

	/**
	 * Interns the argument so that each branch can compare references against the interned
	 * constants; a null type throws NullPointerException from intern. Unknown strings fall through
	 * to -1, so "major" gives 101 while "Major" gives -1.
	 */
	public static int getSoundTypeInt(final String type) {
		
		// fast typing by intern these.
		final String typeInterned = type.intern();

		int sound = -1;

		if (typeInterned == DOWN_STR) {
			sound = TYPE_DOWN;

		} else if (typeInterned == UP_STR) {
			sound = TYPE_UP;

		} else if (typeInterned == ALARM_STR) {
			sound = TYPE_ALARM;

		} else if (typeInterned == WARNING_STR) {
			sound = TYPE_WARNING;

		} else if (typeInterned == CRITICAL_STR) {
			sound = TYPE_CRITICAL;

		} else if (typeInterned == OK_STR) {
			sound = TYPE_OK;

		} else if (typeInterned == CLEAR_STR) {
			sound = TYPE_CLEAR;

		} else if (typeInterned == MAJOR_STR) {
			sound = TYPE_MAJOR;

		} else if (typeInterned == MINOR_STR) {
			sound = TYPE_MINOR;

		} else if (typeInterned == TRAP_STR) {

			sound = TYPE_TRAP;

		} else if (typeInterned == NDFLOWS_STR) {
			sound = TYPE_NDFLOWS;

		} else if (typeInterned == NDSCHED_STR) {
			sound = TYPE_NDSCHED;
		}

		return sound;
	}

	/**
	 * Resolves the type string and delegates; an unknown string yields -1, which matches no case
	 * in the switch and so returns null.
	 */
	public Notification getNotification(final String type, final long delay, final long repeat, final long count) {

		final int sound = getSoundTypeInt(type);

		return getNotification(sound, delay, repeat, count);
	}
	
	/**
	 * Returns the first code whose sound is set and -1 when none in the chosen group is set. For a
	 * detection map it checks ndflows then ndsched; otherwise it checks down, up, critical,
	 * warning, ok and trap in that order. With only warning and trap set, it returns 4.
	 */
	public int getFirstNonEmptySoundType(boolean forDetectionMap) {
		if(forDetectionMap) {
			if(ndflows != null) {
				return TYPE_NDFLOWS;
			} else if(ndsched != null) {
				return TYPE_NDSCHED;
			} else {
				return -1;
			}
		} else {
			if(down != null) {
				return TYPE_DOWN;
			} else if(up != null) {
				return TYPE_UP;
			} else if(critical != null) {
				return TYPE_CRITICAL;
			} else if(warning != null) {
				return TYPE_WARNING;
			} else if(ok != null) {
				return TYPE_OK;
			} else if(trap != null) {
				return TYPE_TRAP;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Returns null when the code matches no case, when the chosen name is null, or when the
	 * MediaManager returns no URL for it.
	 */
	public Notification getNotification(int type, final long delay, final long repeat, long count) {
		Notification notify = null;
		String soundName = null;

		switch (type) {
		case TYPE_DOWN:
			soundName = down;
			break;
		case TYPE_NDFLOWS:
			soundName = ndflows;
			break;
		case TYPE_NDSCHED:
			soundName = ndsched;
			break;
		case TYPE_UP:
			soundName = up;
			break;
		case TYPE_MAJOR:
			soundName = major;
			// falls through to the alarm sound when no major sound is set
		case TYPE_ALARM:
			if (soundName == null) {
				soundName = alarm;
			}
			break;
		case TYPE_MINOR:
			soundName = minor;
			// falls through to the warning sound when no minor sound is set
		case TYPE_WARNING:
			if (soundName == null) {
				soundName = warning;
			}
			break;
		case TYPE_CRITICAL:
			soundName = critical;
			break;
		// Clear events share the ok sound.
		case TYPE_OK:
		case TYPE_CLEAR:
			soundName = ok;
			break;
		case TYPE_TRAP:
			soundName = trap;
			break;
		}

		/*
		 * if found valid sound, then prepare notification.
		 */
		if (soundName != null) {
			final URL clip = mediaManager.loadSound(soundName);
			if (clip != null) {
				// A count of 65535 or -1 is passed on to the notification as Long.MIN_VALUE; every
				// other count goes through unchanged.
				if(count == 65535 || count == -1) {
					count = Long.MIN_VALUE;
				}
				notify = new SoundNotification(delay, repeat, count, clip);
			}
		}

		return notify;
	}
	
	/**
	 * Delay, repeat and repeat count go to the Notification constructor; this class keeps only the
	 * URL to play.
	 */
	public static class SoundNotification extends Notification {

		private final URL url;

		public SoundNotification(final long delay, final long repeat, final long repeatCount, final URL url) {

			super(delay, repeat, repeatCount);
			this.url = url;
		}

		@Override
		public void runImpl() {
			// Suppression is checked on each run, so a suppressed notification skips the sound;
			// the URL is queued rather than played here.
			boolean muted = isSuppressed();
			if (!muted) {
				SoundQueue.add(url);
			}
		}
		
		@Override
		public void cancel() {
			super.cancel();
		}

		@Override
		public String toString() {
			return url.toString();
		}
	}
}
