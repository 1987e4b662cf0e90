/*
 * Gives each server connection a manager that resolves icons, sound sets and sound files, fetching
 * missing or stale media from the server into per-host disk caches and keeping loaded icons and
 * sound sets in in-memory maps. Class setup picks the icon and sound cache folders, with a
 * macOS-specific search and a temp-directory fallback. It turns sound off if the sound folder is
 * not writable or the sound queue reports no support, and it starts daemon threads that load the
 * placeholder images and purge expired cache files. Icon loads and other small jobs share one pool
 * of at most three loader threads, which drain a de-duplicated queue. Sound downloads are recorded
 * in a list shared by all managers, so one sound is never fetched twice at once.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.MessageDisplayer;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.sound.SoundQueue;
import com.dalteren.intermapper.sound.SoundSet;
import com.dalteren.io.Base64Util;
import com.dalteren.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.SoftValueHashMap;
import com.dalteren.util.ThreadPool;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.FileNameMap;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/** Manages the auto-loading and caching of Maps, Marks, and Device icons as they are needed.
  *
  **/
public class MediaManager implements ListEntryFactory<SoundSet> {
	/**
	 * Seven days, which is 604,800,000 ms. Default-sound extraction, the sound re-download check
	 * and both disk purgers use this age to decide that a cached file is stale.
	 */
	public static final Duration CACHE_LIFETIME = Duration.ofDays(7L);
	public static final long CACHE_LIFETIME_MS = CACHE_LIFETIME.toMillis();

	/**
	 * Matches on the upper-cased name, so "Map.Png" and "x.qoh" both pass. The directory argument
	 * is ignored.
	 */
	public static final FilenameFilter IMAGE_FILE_FILTER = new FilenameFilter() {
		public boolean accept(File f, String name) {
			name = name.toUpperCase();
			return (name.endsWith(".JPG") || name.endsWith(".JPEG")
					|| name.endsWith(".GIF") || name.endsWith(".PNG")
					|| name.endsWith(".RSRC") || name.endsWith(".QOH"));
		}
	};

	/**
	 * Hand-parses the extension after the last dot, case-insensitively, and accepts au, aif, aiff,
	 * aifc, wav, mid and midi. For example, "bell.au" has index 4 and length 7: 'a' is followed by
	 * 'u' with no third character, so it passes. "alarm.aiff" has index 5 and length 10, and its
	 * fourth extension character 'f' is followed by nothing more (5+5 == 10), so it passes too.
	 */
	public static final FilenameFilter SOUND_FILE_FILTER = new FilenameFilter() {
		public boolean accept(File f, String name) {
			boolean supportedFormat = false;
			final int nameLen = name.length();

			// Locate the extension after the last period.
			final int index = name.lastIndexOf('.', nameLen - 1);
			// A dot in position 0 is rejected, so ".au" fails. At least two characters must follow
			// the dot, which makes the charAt(index + 2) reads below stay in range.
			if (index > 0 && (index + 2) < nameLen) {
				char ch = Character.toLowerCase(name.charAt(index + 1));
				if (ch == 'a') {
					// au, aif, aiff
					ch = Character.toLowerCase(name.charAt(index + 2));
					if ((index + 3) < nameLen) {
						if (ch == 'i') {
							ch = Character.toLowerCase(name.charAt(index + 3));
							if (ch == 'f') {
								if ((index + 4) < nameLen) {
									ch = Character.toLowerCase(name.charAt(index
											+ 4));
									// A four-letter extension starting with "aif" passes only when
									// it ends in 'f' or 'c' and nothing follows it.
									supportedFormat = ((index + 5) == nameLen)
											&& (ch == 'f' || ch == 'c');
								} else {
									// aif
									supportedFormat = true;
								}
							}
						}
					} else {
						// Exactly two characters follow the dot here, so only "au" passes.
						supportedFormat = ch == 'u'; // au
					}
				} else if (ch == 'w') {
					// The && chain stops before charAt(index + 3) when the name ends too soon.
					// Only a three-letter "wav" passes.
					supportedFormat = Character.toLowerCase(name
							.charAt(index + 2)) == 'a'
							&& (index + 3) < nameLen
							&& Character.toLowerCase(name.charAt(index + 3)) == 'v'
							&& (index + 4) == nameLen;
				} else if (ch == 'm') {
					if (Character.toLowerCase(name.charAt(index + 2)) == 'i'
							&& (index + 3) < nameLen
							&& Character.toLowerCase(name.charAt(index + 3)) == 'd') {
						// "mid" ends at index + 4, while "midi" needs one more 'i' as its final
						// character.
						supportedFormat = (index + 4) == nameLen
								|| (Character.toLowerCase(name.charAt(index + 4)) == 'i' && (index + 5) == nameLen);
					}
				}
			}

			return supportedFormat;
		}
	};

	public static final String DEFAULT_SOUNDSET = "default_sound_set";
	
	public static final String IM_ICON_EXTENSION = "qoh";
	public static final String IM_ICON_TYPE = "image/x-im-icon";
	public static final String IM_ICON_PNG_TYPE = "image/x-im-icon-png";

	/**
	 * Assigned once in the static block. IM_REMOTE_ICON is left null when its resource is missing.
	 */
	public static final Image UNKNOWN_ICON, ERROR_ICON, IM_REMOTE_ICON;

	/*package*/static final MediaTracker tracker = new MediaTracker(new Component() {});

	/**
	 * Ends with a separator whenever it is non-empty. On macOS it may point into the user's Caches
	 * folder instead of the settings directory.
	 */
	private static final String CACHE_PATH;

	private static final String ICON_PATH;
	private static final String SOUND_PATH;


	private static final String YAHOO = "yahoo.au";
	private static final String KLAXON = "klaxon.au";
	private static final String YAHOO_SOUND = "/com/dalteren/resource/yahoo.au";
	private static final String KLAXON_SOUND = "/com/dalteren/resource/klaxon.au";

	/**
	 * Parallel to DEFAULT_SOUND_URLS: the file at index i is extracted from the resource at the
	 * same index.
	 */
	private static final String[] DEFAULT_SOUND_NAMES = {YAHOO, KLAXON};
	private static final String[] DEFAULT_SOUND_URLS = {YAHOO_SOUND, KLAXON_SOUND};
	private static final FileNameMap fileMap;

	/**
	 * Maps an image ID to the Icon last stored for it. Every access synchronizes on this map, and
	 * IconRefresher reaches into it as well.
	 */
	private final java.util.Map<String, Icon> icons = new SoftValueHashMap<String, Icon>(32);
	/**
	 * Keyed by sound-set ID. The default set is put under DEFAULT_SOUNDSET in the constructor.
	 */
	private final java.util.Map<Object, SoundSet> soundSets = new SoftValueHashMap<Object, SoundSet>(32);
	/**
	 * Static, so it is shared by all managers. It holds lower-cased sound names whose download is
	 * in flight, and access is synchronized on the list.
	 */
	private static final List<String> downloads = new LinkedList<String>();

	/**
	 * defaultSoundsChecked keeps the default-sound extraction to one pass until loadSound resets
	 * it. soundSupported only ever goes from true to false.
	 */
	private static boolean defaultSoundsChecked, soundSupported = true;
	private static int trackerID;

	private final IMConnection imserver;

	//**************STATIC INITIALIZATION CODE**************//
	static {
		// The settings directory is the base path. On macOS it is replaced with a Caches location
		// when one can be found or built.
		String pathPrefix = AppInfo.getSettingsDirectory();
		
		// Determine the actual location of the Cache directory on the Mac.
		if (CUtils.isMac) {
			// The icon cache should be in ~/Library/Caches/
			boolean createManually = true;
			// The first choice is the folder returned by the platform file-manager call made
			// through reflection. When that throws, the Caches folder beside the settings folder's
			// parent is tried instead. Any failure leaves createManually true.
			try {
				// Ask com.apple.eio.FileManager for the user's Caches folder
				File cacheFile = null;
				try {
					// kUserDomain, kCachedDataFolderType ('cach')
					String cachePath = (String) Class.forName("com.apple.eio.FileManager").getMethod(
						"findFolder",
						new Class[] {Short.TYPE, Integer.TYPE, Boolean.TYPE} 
					).invoke(null, new Object[] {(short) -32763, 1667326824, Boolean.TRUE});
					cacheFile = new File(cachePath);
				} catch (Throwable e) {
				}
				
				if (cacheFile == null) {
					File preferencesFolder = new File(pathPrefix);
					// This'll be the Library folder
					String parent = preferencesFolder.getParent();
					if (parent != null) cacheFile = new File(parent, "Caches");
				}
				
				// The client subfolder is made only inside a writable Caches folder, and it is
				// adopted only if it turns out to be a writable directory.
				if (cacheFile != null && cacheFile.isDirectory() && cacheFile.canWrite()) {
					cacheFile = new File(cacheFile, "com.dalteren.InterMapper.client");
					if (!cacheFile.exists()) cacheFile.mkdir();
					if (cacheFile.isDirectory() && cacheFile.canWrite()) {
						pathPrefix = cacheFile.getAbsolutePath();
						createManually = false;
					}
				}
			} catch (Throwable t) {
				createManually = true;
			} finally {
				// The fixed path ~/Library/Caches/<client folder>/ is used if ~/Library/Caches is
				// writable. The client folder itself is created later by getCachePath. Otherwise a
				// named subfolder of the settings directory is used.
				if (createManually) {
					// Hit those first two directories manually
					StringBuilder path = new StringBuilder(80);
					path.append(System.getProperty("user.home")).append(File.separatorChar).append(
						"Library").append(File.separatorChar).append(
						"Caches");
					try {
						File cacheDir = new File(new String(path));
						if (cacheDir.isDirectory() && cacheDir.canWrite()) {
							path.append(File.separatorChar).append(
								"com.dalteren.InterMapper.client").append(File.separatorChar);
							pathPrefix = new String(path);
							createManually = false;
						}
					} catch (Throwable e) {
						createManually = true;
					}
					if (createManually) {
						// Fall back to a subfolder of the settings directory
						path.setLength(0);
						path.append(pathPrefix).append(File.separatorChar).append(
							"InterMapper Remote").append(File.separatorChar);
						pathPrefix = new String(path);
					}
				}
			}
		}

		// The trailing separator matters because getCachePath appends "icons" or "sounds" directly
		// to this prefix.
		if (pathPrefix != null && pathPrefix.length() > 0) {
			if (pathPrefix.charAt(pathPrefix.length() - 1) != File.separatorChar) {
				pathPrefix += File.separatorChar;
			}
		}

		CACHE_PATH = pathPrefix;

		// A null error array and a null flag array mean a failure here is only logged. The icon
		// path may still come back as a temp-directory folder, or as null.
		ICON_PATH = getCachePath(pathPrefix, "icons", null, null);
		CDebug.addProfileDetail("icon cache is " + ICON_PATH);
		CDebug.info("MediaManager", "Icon cache is " + ICON_PATH);

		// Locate an appropriate place to put downloaded sounds
		String[] soundErrorMsg = new String[1];
		boolean[] canWriteSounds = new boolean[1];
		// The one-element arrays act as out-parameters that receive the error text and the
		// writable flag from getCachePath.
		SOUND_PATH = getCachePath(pathPrefix, "sounds", soundErrorMsg, canWriteSounds);
		CDebug.addProfileDetail("sound cache is " + SOUND_PATH);
		CDebug.info("MediaManager", "Sound cache is " + SOUND_PATH);
		// Sound is turned off either for an unwritable sound cache or for missing audio output,
		// whichever is found first. The reason is recorded in the profile.
		if (!canWriteSounds[0]) {
			soundNotSupported(soundErrorMsg[0]);
		} else if (!SoundQueue.isSupported(false)) {
			// Make sure we can play sounds.
			CDebug.error("MediaManager", "Unable to play sounds - no output found.");
			soundNotSupported("!SoundQueue.isSupported()");
		}

		final FileNameMap defaultFNM = URLConnection.getFileNameMap();
		// Two kinds of name get client icon types. A name ending in "qoh" (no dot is required)
		// gets one, and so does a ".png" whose base after the last dot is numeric. All other names
		// are passed to the platform's default map.
		fileMap = new FileNameMap() {
			public String getContentTypeFor(String fileName) {
				final String fileNameLC = fileName.toLowerCase();
				if (fileNameLC.endsWith(IM_ICON_EXTENSION)) {
					return IM_ICON_TYPE;
				} else if (fileNameLC.endsWith(".png")){
					// For example, "a.57.png" has length 8, so extensionOffset is 4, the previous
					// dot is at 1, and index becomes 2. substring(2, 4) is "57", which parses, so
					// the icon PNG type is returned. For "logo.png" the parse throws and the name
					// falls through.
					final int extensionOffset = fileName.length() - 4;
					int index = fileName.lastIndexOf('.', extensionOffset - 1);
					if (++index < 0) index = 0;
					try {
						// Look for the characteristic IM PNG file extension
						// AND numeric name.
						Integer.parseInt(fileName.substring(index, extensionOffset));
						return IM_ICON_PNG_TYPE;
					} catch (NumberFormatException nfe) {
						// no-op
					}
				}
				return defaultFNM.getContentTypeFor(fileName);
			}
		};

		// Initialize "unknown image" icon.
		URL UNKNOWN_URL = MediaManager.class.getResource("/com/dalteren/resource/unknown_image.png");
		// Toolkit images load lazily. Asking for the height starts production, and the daemon then
		// waits on the tracker, logs interruption or error, and removes the image so the tracker
		// does not hold it.
		UNKNOWN_ICON = Toolkit.getDefaultToolkit().createImage(
			UNKNOWN_URL
		);
		if (UNKNOWN_URL != null) {
			UNKNOWN_ICON.getHeight(null);
			ThreadPool.runDaemon(new Runnable() {
				public void run() {
					int id = getNextTrackerID();
					tracker.addImage(UNKNOWN_ICON, id);
					tracker.checkID(id, true);
					try {
						tracker.waitForID(id);
					} catch (InterruptedException io) {
						CDebug.error("MediaManager", "INTERRUPTED while loading Image: " + UNKNOWN_URL);
					}
					if (tracker.isErrorID(id)) CDebug.error("MediaManager", "Error while loading Image: " + UNKNOWN_URL);
					tracker.removeImage(UNKNOWN_ICON, id);
				}
			}, "UNKNOWN_ICON loader");
		}
		// Initialize "error" icon.
		URL ERROR_URL = MediaManager.class.getResource("/com/dalteren/resource/broken_image.png");
		ERROR_ICON = Toolkit.getDefaultToolkit().createImage(
			ERROR_URL
		);
		if (ERROR_URL != null) {
			ERROR_ICON.getHeight(null);
			ThreadPool.runDaemon(new Runnable() {
				public void run() {
					int id = getNextTrackerID();
					tracker.addImage(ERROR_ICON, id);
					tracker.checkID(id, true);
					try {
						tracker.waitForID(id);
					} catch (InterruptedException io) {
						CDebug.error("MediaManager", "INTERRUPTED while loading Image: " + ERROR_URL);
					}
					if (tracker.isErrorID(id)) CDebug.error("MediaManager", "Error while loading Image: " + ERROR_URL);
					tracker.removeImage(ERROR_ICON, id);
				}
			}, "ERROR_ICON loader");
		}
		// Initialize InterMapper icon for Remote connections
		URL imageURL = MediaManager.class.getResource("/com/dalteren/resource/logo.png");
		// Created without tracking, and left null if the resource is absent.
		IM_REMOTE_ICON = imageURL != null ? Toolkit.getDefaultToolkit().createImage(imageURL) : null;

		// Each cache folder that resolved gets its own purger thread. A null path means there is
		// nothing to clean.
		if (ICON_PATH != null) ThreadPool.runDaemon(new DiskCachePurger(ICON_PATH), "Icon Disk-Cache Cleaner");
		if (SOUND_PATH != null) ThreadPool.runDaemon(new DiskCachePurger(SOUND_PATH), "Sound Disk-Cache Cleaner");

		// Create image and icon loader threads.
		RUNNER_POOL = new RunnerPool();
	}

	/** Create an instance for this <code>InterMapperConnection</code>. This saves having to cart around a
	  * <code>InterMapperConnection</code> refrence since all of the image loading callback methods
	  * are in here anyway.
	  *
	  * @param connection the connection to use with this MediaManager
	  *
	  **/
	public MediaManager(IMConnection connection) {
		// Called once per connection. The shared default sounds are extracted to disk if needed
		// before the default sound set refers to them by name.
		imserver = connection;

		// Initial Sound code.
		checkDefaultSounds(DEFAULT_SOUND_NAMES, DEFAULT_SOUND_URLS);

		// The default set uses the bundled klaxon clip for down events and the other bundled clip
		// for up events.
		SoundSet default_SS = new SoundSet(DEFAULT_SOUNDSET, DEFAULT_SOUNDSET, this);
		default_SS.setDownSound(KLAXON);
		default_SS.setUpSound(YAHOO);
		soundSets.put(DEFAULT_SOUNDSET, default_SS);
		
		// The refresher is not stored. The constructor registers it as a listener on the
		// connection, which keeps it reachable and lets it sign up for icon-refresh updates once
		// connected.
		new MediaManager.IconRefresher(imserver);
	}

	/**
	 * Copies each bundled clip into the sound cache when the file on disk is missing or older than
	 * CACHE_LIFETIME. A failed copy is logged and the loop moves on to the next clip.
	 */
	private static void checkDefaultSounds(String[] defaultSounds, String[] defaultURLS) {
		if (!defaultSoundsChecked) {
			try {
				InputStream in = null;
				OutputStream out = null;
				File f;
				byte[] buff = new byte[1024];
				int len;
				for (int i = 0; i < defaultSounds.length; i++){
					f = new File(getSoundPath(), defaultSounds[i]);
					CDebug.debug("MediaManager", "CHECK FOR DEFAULT AUDIO CLIP ON DISK: " + f);
					// File.lastModified returns 0 for a file that does not exist, so a missing
					// clip always counts as stale and gets extracted.
					if (System.currentTimeMillis() - f.lastModified() >= CACHE_LIFETIME_MS){
						try {
							in = new BufferedInputStream(MediaManager.class.getResourceAsStream(defaultURLS[i]));
							out = new BufferedOutputStream(new FileOutputStream(f));
							len = 0;
							// Copies in 1 KB chunks until read returns -1. A zero-length read just
							// loops again.
							do {
								len = in.read(buff, 0, buff.length);
								if (len > 0) out.write(buff, 0, len);
							} while (len >= 0);
						} catch (IOException io) {
							CDebug.warn("MediaManager", "Unable to extract default sound " + f, io);
						} finally {
							try {
								if (in != null) in.close();
							} catch (Throwable t) {
							}
							in = null;
							if (out != null) {
								try {
									out.flush();
								} catch (Throwable t) {
								}
								try {
									out.close();
								} catch (Throwable t) {
								}
							}
							out = null;
						}
					}
				}
			} catch (SecurityException accessdenied) {
			}
			// The flag is set even when a copy failed or access was denied, so later calls skip
			// the work until loadSound clears it.
			defaultSoundsChecked = true;
		}
	}

	public void debugIcons(PrintStream out) {
		// Holds the same lock that getIcon and setIcon use, so the printed map is a consistent
		// snapshot.
		synchronized (icons) {
			CDebug.out("icons in memory cache: " + icons, out);
		}
	}

	public void debugSounds(PrintStream out) {
		// NOTE: downloads is a Global resource.
		synchronized (downloads) {
			CDebug.out("Sounds being downloaded:\n" + downloads, out);
		}
		synchronized (soundSets) {
			CDebug.out("SoundSets in memory:\n" + soundSets, out);
		}
	}

	/**
	 * Only sound sets are disposed and cleared. The icon map and the shared download list are left
	 * as they are.
	 */
	public void dispose() {
		synchronized (soundSets) {
			if (soundSets.size() > 0) {
				for(SoundSet ss : soundSets.values()){
					if (ss != null) ss.dispose();
				}
				soundSets.clear();
			}
		}
	}

	// STATIC METHODS

	public static final String getContentTypeFor(String filename) {
		// Runs file names through the custom map built in the static block.
		return fileMap.getContentTypeFor(filename);
	}

	/** For use with methods like <code>MediaTracker.addImage(Image, int)</code>
	  *
	  **/
	public static final synchronized int getNextTrackerID() {
		// Synchronized on the class, so concurrent callers each get a distinct ID. The counter
		// wraps to negative values after Integer.MAX_VALUE.
		return trackerID++;
	}

	/** Sets the user sound preference to <code>on</code>.
	  * The setting is not made when turning sound on while
	  * <code>isSoundSupported()</code> returns <code>false</code>.
	  *
	  **/
	public static final void setSound(boolean enabled) {
		// Turning sound off is always saved. Turning it on is ignored once sound has been marked
		// unsupported, so soundNotSupported's call always saves false.
		if (soundSupported || !enabled) {
			Preferences p = Preferences.userRoot().node("/com/dalteren");
			p.putBoolean("sound", enabled);
			CDebug.info("MediaManager", "Sound is now " + ((enabled) ? "ON":"OFF"));
		}
	}

	public static final boolean soundPrefExists() {
		boolean hasPrefs = false;
		// getSound defaults to false, so a true result proves a stored key. Only a false result
		// needs the key scan below.
		if (getSound()) { // Sound is always saved when true
			return true;
		}
		try {
			Preferences prefs = Preferences.userRoot().node("/com/dalteren");
			String[] keys = prefs.keys();
			// A backing-store failure leaves hasPrefs false, which is reported as no stored
			// preference.
			for(int i = 0; !hasPrefs && i < keys.length; i++){
				if ("sound".equals(keys[i])) {
					hasPrefs = true;
				}
			}
		} catch (BackingStoreException bse) {
		}
		return hasPrefs;
	}

	/** The return value is <code>valid</code> if <code>isSoundSupported()</code> is
	  *	also <code>true</code>.
	  *
	  * @return the user preference of whether sound be turned <code>on</code> or not.
	  *
	  **/
	public static final boolean getSound() {
		Preferences p = Preferences.userRoot().node("/com/dalteren");
		// Reads from the same preferences node that setSound writes to, with false as the default
		// when no value is stored.
		return p.getBoolean("sound", false);
	}

	/**
	  * @return <code>true</code> if the client can handle playing sounds. <code>false</code> if not.
	  *
	  **/
	public static final boolean isSoundSupported() {
		return soundSupported;
	}

	public static final String getSoundPath() {
		return SOUND_PATH;
	}


	/**
	 * Returns a file URL into the sound cache, or null when sound is unsupported or a default clip
	 * cannot be placed on disk. Names of bundled clips force a re-extraction check. Other names
	 * use a per-host cache file, and a stale or missing file triggers a download.
	 */
	public URL loadSound(String sound) {
		String soundFile;
		URL url = null;
		File f;
		
		if (soundSupported) {
			soundFile = Base64Util.processFileName(sound);
			try {
				if (KLAXON.equalsIgnoreCase(soundFile) || YAHOO.equalsIgnoreCase(soundFile)){
					// Ensure default sounds are always on disk
					defaultSoundsChecked = false;
					// The flag was just reset, so the extraction check runs again even if it
					// already ran this session.
					checkDefaultSounds(DEFAULT_SOUND_NAMES, DEFAULT_SOUND_URLS);
					f = new File(getSoundPath(), soundFile);
					if (!f.exists()){
						soundNotSupported("Couldn't load " + sound + ".");
						return null;
					}
				
				} else if (soundFile.startsWith("klaxon")){
					// A name that merely starts with the klaxon prefix (such as "klaxon2.au") maps
					// back to the bundled klaxon clip through a recursive call.
					return loadSound(KLAXON); // Use the default klaxon sound
				} else if (soundFile.startsWith("yahoo")){
					return loadSound(YAHOO); // Use the default yahoo sound
				} else {
					// Look on disk first at local cache directory
					f = new File(getFilePath(getSoundPath(), soundFile));
					// A missing file has lastModified 0, so it is always requested. The
					// lower-cased name becomes both the download request and the key in the shared
					// downloads list.
					if (System.currentTimeMillis() - f.lastModified() >= CACHE_LIFETIME_MS){
						sound = sound.toLowerCase();
	
						// Download new sound if the one on disk is too old or doesn't exist at all
						loadAudioClip(imserver, f, sound);
					}
				}
				// The URL is built right after the request is issued, without waiting for the
				// listener. The file may therefore not exist yet when the URL is returned.
				try {
					url = f.toURI().toURL();
				} catch (MalformedURLException mue) {
				}
			} catch (SecurityException accessdenied) {
				// No disk access: use a bundled resource or the applet's audio directory.
				for (String element : DEFAULT_SOUND_NAMES) {
					// Without disk access, a bundled clip name is looked up as a class resource.
					// Any other name is resolved against the applet's "audio/" folder if an applet
					// exists, and otherwise url stays null.
					soundFile = element;
					if (sound.equals(soundFile)) {
						return MediaManager.class.getResource(soundFile);
					}
				}
				Applet applet = AppInfo.getApplet();
				if (applet != null) {
					try {
						url = new URL(applet.getDocumentBase(), "audio/" + sound);
						CDebug.out(url);
					} catch (MalformedURLException mue) {
					}
				}
			}
		}
		return url;
	}

	//**************END SOUND CODE**************//


	// Factory Method
	public SoundSet createListEntry(String name, Object ID, java.util.Map<?, String> attributes){
		// The attributes map is ignored, and entries are created or reused by ID through
		// getSoundSet.
		return getSoundSet(name, ID);
	}
	
	/**
	 * Uses the ID's string form as the display name. A null ID throws here.
	 */
	public synchronized SoundSet getSoundSet(Object sID){
		return getSoundSet(sID.toString(), sID);
	}
	
	/**
	 * Synchronized on the manager, so two callers asking for the same new ID get the same
	 * instance. If the constructor throws NullPointerException, null is returned and nothing is
	 * stored.
	 */
	public synchronized SoundSet getSoundSet(String name, Object soundsetID){
		Object existing = soundSets.get(soundsetID);
		SoundSet ss;
		if (existing == null) {
			try {
				ss = new SoundSet(soundsetID, name, this);
				soundSets.put(soundsetID, ss);
			} catch (NullPointerException npe) {
				ss = null;
			}
		} else ss = (SoundSet)existing;
		return ss;
	}

	/*
	** Download the Audio Clip from the Server.
	**
	** @param imserver The connection to download from.
	** @param soundFile The file to store the sound in.
	** @param sound The sound to download.
	**/
	private static void loadAudioClip(IMConnection imserver, File soundFile, String sound) {
		// Ensure that a sound is not being downloaded twice.
		boolean doDownload;

		// The check and the add happen under one lock, so only the first caller for a name issues
		// the request. Later callers return at once until SoundListener removes the name.
		synchronized (downloads) {
			doDownload = !downloads.contains(sound);
			if (doDownload) downloads.add(sound);
		}

		if (doDownload) {
			StringBuilder message = new StringBuilder(
				16 // "DOWNLOAD SOUND: " length
				+ (sound.length() * 2)
				+ 4 // " to " length
				+ getSoundPath().length()
			);
			message.append("DOWNLOAD SOUND: ").append(sound).append(" to ").append(soundFile);
			CDebug.debug("MediaManager", new String(message));
			// The listener gets the name and the intended cache file, so it can move the delivered
			// file into place and release the in-flight entry.
			imserver.getSound(sound, new SoundListener(sound, soundFile), soundFile);
		}
	}

	/**
	 * Builds cache/<host>/filename, for example "/c/sounds/" plus host "srv" gives
	 * "/c/sounds/srv/beep.au". If the host folder cannot be made or used, the file goes straight
	 * under the cache root.
	 */
	public final String getFilePath(String cache, String filename) {
		File cachePath = new File(cache);
		try {
			final File serverCachePath = new File(cachePath, imserver.getHost());
			if ((serverCachePath.exists() && serverCachePath.isDirectory()) || serverCachePath.mkdirs()){
				cachePath = serverCachePath;
			}
		} catch (Throwable mkdirsfailed){
			// Ignore.	Use default cachePath.
		}
		return new File(cachePath, filename).getAbsolutePath();
	}

	/** Gets the <i>Icon</i> associated with <code>image</code>.
	  *
	  * @param image the ID of the <i>GenericIcon</i>.
	  *
	  * @see GenericIcon
	  *
	  **/
	public final Icon getIcon(String image) {
		Icon icon;
		// The lookup and the creation share one lock, so concurrent requests for a missing ID
		// create only one icon. setIcon re-enters the same lock.
		synchronized (icons) {
			icon = icons.get(image);

			if (icon == null) {
				icon = GenericIcon.getIcon(image, this);
				setIcon(image, icon);
			}
		}
		return icon;
	}

	/** Sets the <code>Icon</code> associated with <code>image</code>.
	  *
	  * @param image
	  * @param icon
	  *
	  **/
	public final void setIcon(String image, Icon icon) {
		// Overwrites any icon already stored for the ID. Callers hold or take the map lock.
		synchronized (icons) {
			icons.put(image, icon);
		}
	}

	/** Downloads the image specified by <code>image</code> from the server.
	  *
	  * @param image the name of map or device icon.
	  * @param imageFile the path to store the image in.
	  * @param listener the <i>KaliEventListener</i>.
	  *
	  * @see #getIcon(java.lang.String)
	  * @see com.dalteren.kali.KaliEventListener
	  *
	  **/
	public void loadImage(String image, String imageFile, KaliEventListener listener) {
		// When the connection is down nothing is requested, and the listener is never called.
		if (imserver.isConnected()) {
			StringBuilder message = new StringBuilder(
				15 // "DOWNLOAD ICON: " length
				+ image.length()
				+ 4 // " to " length
				+ imageFile.length()
			);
			message.append("DOWNLOAD ICON: ").append(image).append(" to ").append(imageFile);
			CDebug.debug("MediaManager", new String(message));
			imserver.getIcon(image, listener, new File(imageFile));
		}
	}


	public void importImage(File image, String iconset, KaliEventListener listener) {
		importImage(image, iconset, imserver, listener);
	}
	/**
	 * Rejects directories and unreadable files before anything is sent. The server checks the file
	 * name before importing it. Any failure, including an IllegalArgumentException from that name
	 * check, fills status and reason, and the finally block then beeps and shows an error dialog.
	 */
	public static final void importImage(File image, String iconset, IMConnection server, KaliEventListener listener) {
        String status = null;
        String reason = null;

        try {
			if (image.isDirectory()) {
				status = GUIResources.getText("errors", "Unable to import {0}.");
				status = MessageDisplayer.getStatusWithArguments(status, image);
				reason = GUIResources.getText("errors", "{0} is a directory.");
				reason = MessageDisplayer.getReasonWithArguments(reason, image);
			} else if (!image.canRead()) {
				status = GUIResources.getText("errors", "Unable to import {0}.");
				status = MessageDisplayer.getStatusWithArguments(status, image);
				reason = GUIResources.getText("errors", "Cannot read file.");
			} else {
				server.importIcon(server.checkFileName(image.getName(), true), image, iconset, listener);
			}

        } catch (IllegalArgumentException iae) {
			status = GUIResources.getText("errors", "Illegal file name");
			reason = iae.getMessage();
		} catch (FileNotFoundException fnf) {
            status = GUIResources.getText("errors", "{0} not found.");
			status = MessageDisplayer.getStatusWithArguments(status, image);
            reason = GUIResources.getText("errors", "The file does not exist. It may have been renamed, moved, or deleted.");
        } catch (IOException e) {
            status = GUIResources.getText("errors", "Unable to import {0}.");
			status = MessageDisplayer.getStatusWithArguments(status, image);
            reason = GUIResources.getText("errors", "An error occurred while trying to read {0}.");
			reason = MessageDisplayer.getReasonWithArguments(reason, image);
        } catch (Throwable t) {
			CDebug.printStackTrace(t);
			status = GUIResources.getText("errors", "An error occurred while trying to read {0}.");
			status = MessageDisplayer.getStatusWithArguments(status, image);
			reason = GUIResources.getText("errors", "More information about this error is available in the Client Debug Log.");
			CDebug.error("File I/O", status, t);
        } finally {
			if (status != null) {
				Toolkit.getDefaultToolkit().beep();
				OptionDialogFactory.showMessageDialog(
						status, 
						reason,
						GUIResources.getText("errors", "Import Error"),
						JOptionPane.ERROR_MESSAGE);
			}
        }
    }

	public static final String getIconPath() {
		return ICON_PATH;
	}

	public static final void clearIconMemoryCaches() {
		// Clears every live connection's manager. Each clear also empties the shared loader queue.
		for(IMConnection conn : IMConnectionFactory.getAllConnections()) {
			if (conn != null) conn.getMediaManager().clearIconCache();
		}
	}

	public static final String getCachePath() {
		return CACHE_PATH;
	}

	/**
	 * Returns pathPrefix + fileType + separator when that folder exists or can be made and a temp
	 * file can be created inside it. Otherwise it tries <java.io.tmpdir>/imra/<fileType>, and if
	 * tmpdir is not set, a folder at the path of a deleted temp file. It returns null when
	 * everything fails. When the arrays are given, their first slots receive the last error text
	 * and whether the cache is writable.
	 */
	public static String getCachePath(String pathPrefix, String fileType, String[] errorMsg, boolean[] canWriteCache){
		// Locate an appropriate place to dump stuff according to what kind of machine we are using.
		boolean canWrite = true;		
		String errMsg = null;
		// A null prefix skips straight to the temp-directory fallback.
		String cachePath = (pathPrefix != null) ? (pathPrefix + fileType + File.separatorChar) : null;
		if (cachePath != null) {
			File dir = new File(cachePath);
			if (!dir.isDirectory() || !dir.canWrite()) {
				boolean made = false;
				try {
					made = dir.mkdirs();
				} catch (SecurityException io) {
					CDebug.handleError("MediaManager", io);
				} finally {
					if (!made) {
						errMsg = "Unable to create the directory : " + cachePath;
						CDebug.warn("MediaManager", errMsg);
						cachePath = null;
						canWrite = false;
					}
				}
			}
			// A temp file that cannot be deleted is left to deleteOnExit, so the probe leaves no
			// lasting trace.
			try {
				File tmpFile = File.createTempFile("tmp", null, dir);
				if (!tmpFile.delete()) tmpFile.deleteOnExit();
			} catch (Throwable t) {
				errMsg = "Unable to create a file in " + dir;
				CDebug.warn("MediaManager", errMsg);
				cachePath = null;
			}
		}
		if (cachePath == null) {
			cachePath = System.getProperty("java.io.tmpdir", null);
			File f;
			if (cachePath == null) {
				try {
					f = File.createTempFile("imra", null, null);
					if (!f.delete()) {
						f.deleteOnExit();
						errMsg = "Unable to save " + fileType + " to temp directory: " + f;
						f = null;
						CDebug.error("MediaManager", errMsg);
					}
				} catch (Throwable t) {
					f = null;
					errMsg = "Unable to save " + fileType + " to temp directory.";
					CDebug.error("MediaManager", errMsg, t);
				}
			} else {
				// For example, a tmpdir of "/tmp" and the type "sounds" give "/tmp/imra/sounds".
				// The folder is created below if it is missing.
				f = new File(cachePath, ("imra/" + fileType));
			}
			try {
				// mkdirs returns false for a folder that already exists, so isDirectory covers
				// that case. The folder must also be writable before it is used.
				if (f != null && (f.mkdirs() || f.isDirectory()) && f.canWrite()) {
					cachePath = f.getAbsolutePath();
					canWrite = true;
				} else {
					cachePath = null;
					errMsg = "Unable to save " + fileType + " to : " + f;
					CDebug.error("MediaManager", errMsg);
				}
			} catch (Throwable t) {
				cachePath = null;
				canWrite = false;
				errMsg = "Unable to save " + fileType + " to disk.";
				CDebug.error("MediaManager", errMsg, t);
			}
		}
		if (cachePath != null && cachePath.length() > 0) {
			if (cachePath.charAt(cachePath.length() - 1) != File.separatorChar) {
				cachePath += File.separatorChar;
			}
		}
		// The arrays are filled only when they were passed in and are not empty.
		if (errorMsg != null && errorMsg.length > 0) errorMsg[0] = errMsg;
		if (canWriteCache != null && canWriteCache.length > 0) canWriteCache[0] = canWrite;
		return cachePath;
	}
	
	/**
	 * Sound is marked unsupported for the rest of the run, the user preference is saved as off,
	 * and the reason is recorded in the profile.
	 */
	private static void soundNotSupported(String soundError) {
		soundSupported = false;
		setSound(false);
		CDebug.addProfileDetail("Sound is not supported: " + soundError);
	}

	/**
	 * <code>SoundListener</code> moves a downloaded sound into the cache.
	 */
	private static final class SoundListener implements KaliEventListener {
		private final Object name;
		private final File cachedFile;

		SoundListener(Object n, File f) {
			name = n;
			cachedFile = f;
		}

		public void handleKaliResponse(KaliResponse evt) {
			// The delivered file is renamed to the cache path only on success and only when it
			// differs from that path. A failed rename is not checked.
			if (evt.getResponseCode() == KaliResponse.OK) {
				File soundFile = (File) evt.getValue();
				if (!cachedFile.equals(soundFile)) {
					CDebug.info("MediaManager", "Moving " + soundFile + " to " + cachedFile);
					soundFile.renameTo(cachedFile);
				}
			}
			// The name is released on every response, success or failure, so a later loadSound can
			// ask again.
			synchronized (downloads) {
				downloads.remove(name);
			}
		}

		public void handleKaliUpdate(KaliUpdate evt) {
			CDebug.error("MediaManager", "MediaManager.SoundListener is recieving an InterMapper Remote Update!!!");
		}
	}

	/*
	** Helper Class.  Deletes all files in a directory which are older than CACHE_LIFETIME.
	**/
	private static class DiskCachePurger implements Runnable, FileFilter {
		/**
		 * Marks a path as the icon cache, which is the only cache whose per-server subfolders are
		 * walked.
		 */
		private static final String ICONS_DIR = File.separatorChar + "icons" + File.separatorChar;
		/**
		 * A 30-second age used for icon folders that lack the test files. Nearly all of their
		 * files are therefore purged, which forces a fresh download.
		 */
		public static final long CACHE_LIFETIME_MS_SHORT = 30000L;
		private final String cachePath;
		private boolean includeDirs;
		/**
		 * accept reads this age and includeDirs, so both must be set before each listFiles call
		 * that uses this filter.
		 */
		private long LOCAL_CACHE_GAP = CACHE_LIFETIME_MS;
		private static String[] latestVersionFiles = {
			"intermapper6.6_cloud_32.png",
			"intermapper6.6_aws_32.png",
			"intermapper6.6_google_32.png"
		};
		/**
		 * Check for images specific to the InterMapper version
		 * If such specific images are absent, clear the storage
		 * and redownload server icons (and hence these test files)
		 * 
		 * @param parentPath
		 * @return true if one of the files from latestVersionFiles[]
		 * array can be found in the given path folder
		 */
		private static boolean hasOneOfTestFiles(String parentPath) {
			// The separator is added so the file names can be joined straight onto the path.
			if (parentPath != null && parentPath.length() > 0) {
				char cch = parentPath.charAt(parentPath.length()-1);
				if (cch != File.separatorChar) {
					parentPath += File.separatorChar;
				}
				for (int k=0; k < latestVersionFiles.length; k++) {
					File testFile = new File(parentPath + latestVersionFiles[k]);
					if (testFile.exists()) return true;
				}
			}
			return false;
		}
		DiskCachePurger(String path) {
			cachePath = path;
			// By default we do not purge dirs
			includeDirs = false;
		}

		void deleteFilesInDirectory(File fdir, boolean checkSubDirs) {
			if (fdir != null && fdir.exists() && fdir.isDirectory()) {
				// Save and restore
				// In case we enter recursively
				boolean savedFlag = includeDirs;
				// includeDirs is saved and restored around the listing, so a caller's setting
				// survives. Only entries that accept passes are deleted.
				includeDirs = checkSubDirs;
				File[] subFDirs = fdir.listFiles(this);
				for(File f : subFDirs) {
					f.delete();
				}
				includeDirs = savedFlag;
			}
		}
		
		/**
		 * For the icon cache, looks inside each server folder and deletes
		 * files whose lifetime is met. Folders lacking the current version's
		 * test files get the short lifetime, forcing a redownload of icons.
		 * Other caches are purged directly.
		 */
		public void run() {
			File cache = new File(cachePath);
			if (cache.isDirectory() && cache.canWrite()) {
				// In the icon cache, top-level entries are first listed with the 30-second age and
				// directories included.
				if (cachePath.endsWith(ICONS_DIR)) {
					// dig into subfolders for this one case
					String filePath;
					boolean testFileEixsted;
					includeDirs = true;
					LOCAL_CACHE_GAP = CACHE_LIFETIME_MS_SHORT;
					File fdir, dirsNFiles[] = cache.listFiles(this);
					if (dirsNFiles != null && dirsNFiles.length > 0) {
						for(int i=0; i < dirsNFiles.length; i++) {
							fdir = dirsNFiles[i];
							if (fdir.isDirectory()) {
								filePath = fdir.getPath();
								testFileEixsted = hasOneOfTestFiles(filePath);
								// Each server folder gets the full lifetime if it has a test file
								// and 30 seconds if it does not, and then only its plain files are
								// purged.
								LOCAL_CACHE_GAP = testFileEixsted? CACHE_LIFETIME_MS : CACHE_LIFETIME_MS_SHORT;
								deleteFilesInDirectory(fdir, false);
							} else if (fdir.isFile()) {
								// Loose files at the top of the icon cache that are older than 30
								// seconds are deleted outright.
								fdir.delete();
							}
						}
					}
					// Restores the defaults so later accept calls use the full lifetime with
					// directories excluded.
					LOCAL_CACHE_GAP = CACHE_LIFETIME_MS;
					includeDirs = false;
				} else {
					// This is likely the sound cache
					includeDirs = false;
					// Other caches are purged in one level, removing only files older than
					// CACHE_LIFETIME.
					deleteFilesInDirectory(cache, false);
				}
			}
		}

		/**
		 * An entry passes if it is a file, or a directory while includeDirs is set, and it is also
		 * writable and at least LOCAL_CACHE_GAP old.
		 */
		public boolean accept(File f) {
			return ((f.isFile() || (includeDirs && f.isDirectory())) && f.canWrite() && System.currentTimeMillis() - f.lastModified() >= LOCAL_CACHE_GAP);
		}
	}

	/*
	** Reloads a cached icon when the server reports it was refreshed.
	*/
	private static class IconRefresher implements KaliEventListener, ConnectionListener {
		private final IMConnection connection;

		IconRefresher(IMConnection conn){
			connection = conn;
			connection.addConnectionListener(this);
		}

		public void handleKaliResponse(KaliResponse evt){
		}
		public void handleKaliUpdate(KaliUpdate evt){
			// Make sure this is an icon update event.
			int updateID = evt.getType();
			// Updates of any other type are ignored, as are refreshes without an icon ID.
			if (updateID == KaliUpdate.ICON_REFRESH){
				String iconID = evt.getAttributes().getValue(KaliUpdate.ICON_ID);
				if (iconID != null) {
					MediaManager mm = connection.getMediaManager();
					if (mm != null){
						Icon icon;
						synchronized(mm.icons){
							// Find icon in MM if it's a GenericIcon
							icon = mm.icons.get(iconID);
						}
						// Only GenericIcon entries can reload. The lookup is done under the map
						// lock, but the reload runs outside it.
						if (icon instanceof GenericIcon){
							((GenericIcon)icon).reload();
						}
					}
				}
			}
		}

		public void connectionChanged(ConnectionChangeEvent event){
			IMConnection server = event.getConnection();
			// Events for other connections are ignored. Registration happens on each change that
			// finds this connection connected.
			if (server == connection){
				// Register for icon refresh updates.
				if (connection.isConnected()) connection.registerUpdater(null, new int[] {KaliUpdate.ICON_REFRESH}, this);
			}
		}
	}

	/*
	** In-line auto-dispatch class.  Loads Image Icons and <em>Very</em> simple Objects.
	*/
	// Synchronized dispatch queue.
	private static final RunnerPool RUNNER_POOL;
	/**
	 * Logs the pool state and the tracker's error list while holding the pool lock, so the queue
	 * cannot change while it is printed.
	 */
	protected void logImageLoadState(){
		synchronized(RUNNER_POOL) {
			RUNNER_POOL.logLoaderState();
			CDebug.warn("MediaManager", "MediaTracker errors = " + Arrays.toString(tracker.getErrorsAny()));
		}
	}
	/**
	 * Queues the icon's load on the shared pool. A load for the same icon that is still queued is
	 * not added again.
	 */
	protected static void loadImage(GenericIcon icon){
		RUNNER_POOL.load(icon);
	}
	protected static void loadAsync(Runnable runner){
		RUNNER_POOL.load(runner);
	}
	protected final void clearIconCache(){
		// The pool is static, so this drops pending loads for every connection, not just this one.
		// Loads already running finish.
		RUNNER_POOL.clear();
		synchronized (icons){
			if (icons.size() > 0){
				Iterator<Icon> itr = icons.values().iterator();
				while (itr.hasNext()){
					Object o = itr.next();
					if (o instanceof GenericIcon){
						((GenericIcon)o).dispose();
					}
				}
				icons.clear();
			}
		}
	}
	/*
	** Loads the queued runners one by one on up to MAX_TOTAL_LOADERS daemon threads.
	*/
	private static class RunnerPool {
		/**
		 * The loader threads that are currently running, never more than MAX_TOTAL_LOADERS.
		 */
		private final LinkedList<Runnable> runnerPool;
		/**
		 * Pending jobs in arrival order. Being a set, it drops a job equal to one already queued.
		 */
		private final LinkedHashSet<Runnable> runnerQueue;
		private static final int MAX_TOTAL_LOADERS = 3;

		RunnerPool(){
			runnerPool = new LinkedList<Runnable>();
			runnerQueue = new LinkedHashSet<Runnable>();
		}
		public synchronized void load(GenericIcon icon){
			load(new ImageLoader(icon));
		}
		public synchronized void load(Runnable runner){
			// A new loader thread is started only while fewer than three are running. Otherwise
			// the job waits for an existing loader to reach it.
			runnerQueue.add(runner);
			Runnable loader;
			if (runnerPool.size() < MAX_TOTAL_LOADERS){
				loader = new MiscLoader(this);
				runnerPool.add(loader);
			} else loader = null;
			if (loader != null) {
				ThreadPool.runDaemon(loader, "Media loader");
			}
		}
		/**
		 * Removing the loader from runnerPool under the same lock that load uses means any job
		 * queued after this point starts a fresh loader.
		 */
		public synchronized Runnable getNext(MiscLoader loader){
			Iterator<Runnable> runners = runnerQueue.iterator();
			Runnable runner;
			if (runners.hasNext()){
				runner = runners.next();
				runnerQueue.remove(runner);
			} else {
				runner = null;
				runnerPool.remove(loader); // All done.
			}
			return runner;
		}
		public synchronized void clear(){
			runnerQueue.clear();
		}
		protected synchronized void logLoaderState(){
			CDebug.warn("MediaManager", "RunnerPool.runnerPool = " + runnerPool);
			CDebug.warn("MediaManager", "RunnerPool.runnerQueue = " + runnerQueue);
		}

		private static class ImageLoader implements Runnable {
			private final GenericIcon icon;
			ImageLoader(GenericIcon gi){
				icon = gi;
			}
			public void run() {
				if (icon != null) icon.loadImpl();
			}
			/**
			 * Two image loaders are equal when they wrap the same icon object, which is what lets
			 * the queue merge repeat loads.
			 */
			public boolean equals(Object o){
				return	(	(o instanceof ImageLoader)
							&&	(((ImageLoader)o).icon == icon)
						);
			}
			public int hashCode(){
				return icon.hashCode();
			}
			public String toString(){
				return String.valueOf(icon);
			}
		}

		private static class MiscLoader implements Runnable {
			protected final RunnerPool runnerPool;

			MiscLoader(RunnerPool pool){
				runnerPool = pool;
			}
			/**
			 * Runs jobs until the queue is empty. A failing job is logged and does not stop the
			 * loop.
			 */
			public void run() {
				Runnable runner;
				do {
					runner = runnerPool.getNext(this);
					if (runner != null) {
						try {
							// Call the Runnable.
							runner.run();
						} catch (Throwable t){
							CDebug.handleError(t);
						}
					}
				} while(runner != null);
			}
		}
	}
}
