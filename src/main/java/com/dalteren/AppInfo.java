package com.dalteren;

import java.applet.Applet;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Static class for retrieving information about the application..
 */
@SuppressWarnings("nls")
public class AppInfo {

	/**
	 * Key of the property that returns the name of the application.
	 */
	public static final String NAME_KEY = "imremote.name";
	
	/**
	 * Key of the property that returns the "short" name of the application.
	 */
	public static final String SHORT_NAME_KEY = "imremote.name.short";

	/**
	 * Key of the property that returns the version of the application.
	 */
	public static final String VERSION_KEY = "imremote.version"; //$NON-NLS-1$

	/**
	 * Key of the property that returns the build number of the application.
	 */
	public static final String BUILD_KEY = "imremote.build"; //$NON-NLS-1$

	/**
	 * Key of the property that returns the build date of the application.
	 */
	public static final String BUILD_DATE_KEY = "imremote.date"; //$NON-NLS-1$

	/**
	 * Key of the property that returns the copy right information for the application.
	 */
	public static final String COPYRIGHT_KEY = "imremote.copyright"; //$NON-NLS-1$

	/**
	 * Key of the property that tells whether Amazon Web Services integration is left out of the build.
	 */
	public static final String NO_AWS_KEY = "imremote.noAwsIntegrated";
	
	/**
	 * Key of the property that returns the build number from the continuous integration server.
	 */
	private static final String JENKINS_BUILD_NUMBER_KEY = "imremote.buildNumber";
	
	/**
	 * Key of the property that returns the build date from the continuous integration server.
	 */
	private static final String JENKINS_BUILD_DATE_KEY = "imremote.buildDate";

	/**
	 * Version of the application.
	 */
	public static final String VERSION;

	/**
	 * Copy right information for the application.
	 */
	public static final String COPYRIGHT;

	/**
	 * Instant representing the date that the application was built..
	 */
	public static Instant BUILD_INSTANT = null;

    /**
     * Name of the application.
     */
    private static String APP_NAME;
    
    /**
     * Shortened name of the application.
     */
    private static String APP_SHORT_NAME;

    /**
     * Internal reference to the applet we that may be running.
     */
    private static Applet APPLET = null;

	/**
	 * Build number of the application; 1 if it could not be read.
	 */
	public static final Long BUILD_NUMBER;

	/**
	 * Whether or not Amazon Web Services is supported in the build
	 */
	public static final Boolean AWS_SUPPORTED;

	/**
	 * Static constructor.
	 */
	static {
		if (getAppName() == null) {
			setAppName("InterMapper RemoteAccess");
		}

        String ver = null;
		String build = null;
		String copyright = null;
		String date = null;
		String name = null;
		String shortname = null;
		String no_aws = null;
		String jenkinsBuildNumber = null;
		String jenkinsBuildDate = null;

		try {
			final String path = "/com/dalteren/resource/";

    		// Each layer uses the previous one as its defaults, so a lookup falls through
    		// imremote.properties, then build.properties, then imremote.default.properties, then
    		// the system properties. A missing file throws FileNotFoundException, which is an
    		// IOException, so the ResourceBundle fallback below handles it.
    		Properties defaultProperties = accumulateProperties(System.getProperties(), path + "imremote.default.properties");
    		Properties buildAndDefaultProperties = accumulateProperties(defaultProperties, path + "build.properties");
    		Properties applicationProperties = accumulateProperties(buildAndDefaultProperties, path + "imremote.properties");

    		// These values are read from the build layer, so imremote.properties cannot override
    		// them. Only the name keys come from the full chain.
    		copyright = buildAndDefaultProperties.getProperty(COPYRIGHT_KEY);
    		ver = buildAndDefaultProperties.getProperty(VERSION_KEY);
    		build = buildAndDefaultProperties.getProperty(BUILD_KEY);
    		date = buildAndDefaultProperties.getProperty(BUILD_DATE_KEY);
    		no_aws = buildAndDefaultProperties.getProperty(NO_AWS_KEY);
    		jenkinsBuildDate = buildAndDefaultProperties.getProperty(JENKINS_BUILD_DATE_KEY);
    		jenkinsBuildNumber = buildAndDefaultProperties.getProperty(JENKINS_BUILD_NUMBER_KEY);
    		
    		name = applicationProperties.getProperty(NAME_KEY);
    		shortname = applicationProperties.getProperty(SHORT_NAME_KEY, name);

    		// The new system properties keep the old ones as defaults, so System.getProperty still
    		// finds keys that none of the files define.
    		System.setProperties(applicationProperties);
    	}
        catch (IOException ioerr) {
        	CDebug.printStackTrace(ioerr);
        	CDebug.out("Error accessing /com/dalteren/resource/imremote.default.properties, trying as ResourceBundle...");

        	ResourceBundle resources;
    		try {
    			// getString throws MissingResourceException on the first absent key, which skips
    			// the remaining reads. Values read before that point are kept and published in the
    			// finally block.
    			resources = ResourceBundle.getBundle("com/dalteren/resource/imremote.default");

    			copyright = resources.getString(COPYRIGHT_KEY);
    			ver = resources.getString(VERSION_KEY);
    			build = resources.getString(BUILD_KEY);
    			date = resources.getString(BUILD_DATE_KEY);
    			no_aws = resources.getString(NO_AWS_KEY);
    			name = resources.getString(NAME_KEY);
    			shortname = resources.getString(SHORT_NAME_KEY);
    			
        		if (jenkinsBuildDate != null) {
        			jenkinsBuildDate = resources.getString(JENKINS_BUILD_DATE_KEY);
        		}
        		
        		if (jenkinsBuildNumber != null) {
        			jenkinsBuildNumber = resources.getString(JENKINS_BUILD_NUMBER_KEY);
        		}

				// Copies every bundle key into the system properties, mirroring the
				// System.setProperties call on the normal path.
				String key;
				Enumeration<String> keys = resources.getKeys();
				while (keys.hasMoreElements()) {
					key = keys.nextElement();
					System.setProperty(key, resources.getString(key));
				}

				try {
					// The optional application bundle overrides only the two name keys. A missing
					// bundle or key keeps the names from the default bundle.
					resources = ResourceBundle.getBundle("com/dalteren/resource/imremote");
					name = resources.getString(NAME_KEY);
					shortname = resources.getString(SHORT_NAME_KEY);

					keys = resources.getKeys();
					while (keys.hasMoreElements()) {
						key = keys.nextElement();
						System.setProperty(key, resources.getString(key));
					}
				}
				catch (MissingResourceException mrexp) {
					// We have a default properties file but do don't have more applicatoin specific properties, it is all OK but might affect
					// the name of the application
				}
    		}
			catch (MissingResourceException mrexp) {
				CDebug.printStackTrace(mrexp);
				StringBuilder msg = new StringBuilder(mrexp.getMessage());
				msg.append(" filename=").append(mrexp.getClassName()).append(".properties"); //$NON-NLS-1$ //$NON-NLS-2$
				CDebug.out(msg.toString(), System.err);
				CDebug.out("Resource Bundle \"com/dalteren/resource/imremote.default\" not found.", System.err);
			}
			finally {
				// This runs even when the default bundle is missing, so any values gathered so far
				// are still published.
				try {
                	if (ver != null) {
                		System.setProperty(VERSION_KEY, ver);
                	}

	        		if (build != null) {
	                	System.setProperty(BUILD_KEY, build);
	                }

	        		if (date != null) {
	                	System.setProperty(BUILD_DATE_KEY, date);
	                }

	        		if (no_aws != null) {
	                	System.setProperty(NO_AWS_KEY, no_aws);
	                }

	        		if (jenkinsBuildNumber != null) {
	                	System.setProperty(JENKINS_BUILD_NUMBER_KEY, jenkinsBuildNumber);
	                }

	        		if (jenkinsBuildDate != null) {
	                	System.setProperty(JENKINS_BUILD_DATE_KEY, jenkinsBuildDate);
	                }

	        		if (copyright != null) {
	                	System.setProperty(COPYRIGHT_KEY, copyright);
	                }

	        		if (name != null) {
	                	System.setProperty(NAME_KEY, name);
	                }

	        		if (shortname != null) {
	                	System.setProperty(SHORT_NAME_KEY, shortname);
	                }
	        		else {
	        			// The short name falls back to the full name when no short name was found.
	        			shortname = name;
	        		}
                }
                catch (SecurityException accessDenied) {
                	CDebug.out("Unable to set application properties.", System.err);
                }
			}
        }
		catch (SecurityException accessDenied) {
			// Reached when reading or replacing the system properties is denied. Any values read
			// before the denial are still published.
			try {
            	if (ver != null) {
                	System.setProperty(VERSION_KEY, ver);
            	}

	    		if (build != null) {
	            	System.setProperty(BUILD_KEY, build);
	            }

	    		if (date != null) {
	            	System.setProperty(BUILD_DATE_KEY, date);
	            }

	    		if (no_aws != null) {
	            	System.setProperty(NO_AWS_KEY, no_aws);
	            }

	    		if (copyright != null) {
	            	System.setProperty(COPYRIGHT_KEY, copyright);
	            }

	    		if (name != null) {
	            	System.setProperty(NAME_KEY, name);
	            }

	    		if (shortname != null) {
	            	System.setProperty(SHORT_NAME_KEY, shortname);
	            }
	    		else {
	    			shortname = name;
	    		}
			}
			catch (SecurityException accessdenied2) {
				CDebug.out("Unable to set application properties.", System.err);
			}
		}
		finally {
			// This runs on every path, so each final field is assigned exactly once. Any value
			// that was not found stays null.
			setAppName(name);
			setAppShortName(shortname);
        	VERSION = ver;
        	COPYRIGHT = copyright;

			// Precedence is the CI build number, then the plain build number, then 1. For example,
			// "1234" gives 1234; no CI number with build "57" gives 57; and build "57a" gives 1.
			// The plain build number is parsed as an int, so a value outside int range also gives
			// 1.
			long b = 1;
			try {
				b = Long.parseLong(jenkinsBuildNumber);
			}
			catch (NumberFormatException | NullPointerException err) {
				try {
					b = Integer.parseInt(build);
				}
				catch (NumberFormatException | NullPointerException e2) {
					b = 1;
				}
			}
			finally {
				BUILD_NUMBER = b;
			}

        	// getBuildInstant reads the build date back from this system property.
        	if (jenkinsBuildDate != null) {
            	System.setProperty(JENKINS_BUILD_DATE_KEY, jenkinsBuildDate);
            }

    		// AWS counts as supported only when the key is present and not "true" in any case. An
    		// absent key gives false, and "false" or "no" gives true.
    		boolean aws_supported = false;
    		if (no_aws != null) {
    			aws_supported = !Boolean.parseBoolean(no_aws);
    		}
    		AWS_SUPPORTED = aws_supported;
		}
	}
	
	/**
	 * Returns a new layer whose defaults are the given properties, so lookups fall through to
	 * them. A null base becomes an empty one. Throws FileNotFoundException when the resource is
	 * absent.
	 */
	private static Properties accumulateProperties(Properties to, String resourcePath) throws FileNotFoundException, IOException {
		Properties result = new Properties(to != null ? to : new Properties());
		
		try (InputStream in = AppInfo.class.getResourceAsStream(resourcePath)) {
			if (in != null) {
				result.load(in);
			}
			else {
				// Special case for translations for this file.
				if (resourcePath.equals("/com/dalteren/resource/build.properties")) {
					String alterPath = "/com/dalteren/resource/build_en.properties";
					InputStream in2 = AppInfo.class.getResourceAsStream(alterPath);
					if (in2 != null) {
						result.load(in2);
						return result;
					}
				}
				throw new FileNotFoundException(resourcePath);
			}
		}
		
		return result;
	}

	/**
	 * Prevent instances of this class.
	 */
	private AppInfo() {
	}

	/**
	 * Gets the date that the application was built.
	 *
	 * @return Instant representing the build date of the application; returns Instant.EPOCH if the build date could not be read
	 */
	public final static synchronized Instant getBuildInstant() {
		// Parsed on first call and cached. An absent date falls back to the epoch string, and an
		// unparseable date also yields Instant.EPOCH.
		if (BUILD_INSTANT == null) {
			Instant i = Instant.EPOCH;
			try {
				String s = System.getProperty(JENKINS_BUILD_DATE_KEY, "1970-01-01T00:00:00Z");
				i = Instant.parse(s);
			}
			catch (DateTimeException datex) {
			}
			finally {
				BUILD_INSTANT = i;
			}
		}

		return BUILD_INSTANT;
	}

	/**
	 * Gets the build number of the application.
	 *
	 * @return Long containing the build number; if it could not be read then 1 is returned
	 */
	public static final Long getBuildNumber() {
		return BUILD_NUMBER;
	}

	private static Long getWindowsISBuildNumber() {
		// Always -1.
		return -1L;
	}

	public final static Long getISBuildNumber() {
		// Returns null on every platform except Windows.
		if (CUtils.isWindows) {
			return getWindowsISBuildNumber();
		} else {
			return null;
		}
	}

	public final static Boolean isAWSSupported() {
		return AWS_SUPPORTED;
	}

	/**
	 * Sets the name of the application.
	 *
	 * @param name New name of the application
	 */
	public static void setAppName(String name) {
        APP_NAME = name;
	}

	/**
	 * Gets the name of the application.
	 *
	 * @return Name of the application.
	 */
	public static String getAppName() {
        return APP_NAME;
	}

	
	/**
	 * Sets the short name of the application.
	 *
	 * @param name New short name of the application
	 */
	public static void setAppShortName(String name) {
        APP_SHORT_NAME = name;
	}

	/**
	 * Gets the short name of the application.
	 *
	 * @return Short name of the application.
	 */
	public static String getAppShortName() {
        return APP_SHORT_NAME;
	}

    /**
     * Sets the reference to the applet that *may* be running.
     *
     * @param applet Reference to the applet, or <i>null</i> for no applet
     */
    public static void setApplet(Applet applet) {
        APPLET = applet;
    }

    /**
     * Gets the reference to the applet that may be running.
     *
     * @return Reference to the applet, or <i>null</i> for no applet
     */
    public static Applet getApplet() {
        return APPLET;
    }

	/**
	 * Returns a <i>true</i> value if we are not running as an applet.
	 * 
	 * @return <i>true</i> to indicate we are not an applet
	 */
	public static final boolean notInApplet() {
		// Always true, whether or not an applet has been set.
		return true;
	}

	/**
	 * Returns the name and version of the application in a string representation.
	 *
	 * @param name Name to show; the application name is used when null or empty
	 * @return Name and version of the application in a string
	 */
	public static final String toText(String name) {
		
		// Gives, for example, "InterMapper RemoteAccess v6.1 (1234)". A null VERSION prints as
		// "null".
		return ((name == null || name.isEmpty()) ? AppInfo.getAppName() : name)
				+ " v" + VERSION + " (" + getBuildNumber() + ")"; //$NON-NLS-2$ //$NON-NLS-1$
	}

	/**
	 * Returns the name and version of the application in a string representation.
	 *
	 * @return Name and version of the application in a string
	 */
	public static final String toText() {
		return toText(null);
	}

	/**
	 * Gets the relative path to the Prefs file as well as the application prefs directory.
	 */
	private static synchronized void initPrefsPaths() {
		String prefsPath = null;
		String prefsFile = null;

		try {
			StringBuilder path = new StringBuilder(128);
			// The java.util.prefs.userRoot property, when set, takes precedence over the home
			// directory as the base.
			path.append(System.getProperty("java.util.prefs.userRoot", System.getProperty("user.home"))).append(File.separatorChar);

			// On macOS an existing ~/Library/Preferences replaces the base entirely. If that
			// folder is missing, the base is used with nothing appended.
			if (CUtils.isMac) {
				try {
					File preferencesFolder = new File(System.getProperty("user.home"), "Library/Preferences");
					if (preferencesFolder != null && preferencesFolder.exists()) {
						path.setLength(0);
						path.append(preferencesFolder.getAbsolutePath());
					}
				}
				catch (Throwable t) {
					// fall through with the default path
					path.append("Library").append(File.separatorChar).append("Preferences");
				}
			}
			else if (CUtils.isWindows) {
				path.append("IMRemote"); //$NON-NLS-1$
			}
			else {
				path.append(".imremote"); //$NON-NLS-1$
			}
			// For a home of /home/u on Linux, this gives "/home/u/.imremote/" and
			// "/home/u/.imremote/Preferences".
			path.append(File.separatorChar);

			prefsPath = path.toString();
			path.append("Preferences"); //$NON-NLS-1$

			prefsFile = path.toString();

			path.setLength(0);
			path = null;

			// Ensures that the settings directory exists
			File dir = new File(prefsPath);
			// If the directory is missing and cannot be created, both paths become null, and each
			// getter calls this method again on its next use.
			if (!dir.exists() && !dir.mkdirs()) {
				CDebug.error("Preferences", "Unable to create the directory : " + prefsPath); //$NON-NLS-1$ //$NON-NLS-2$
				prefsPath = prefsFile = null;
			}
		}
		catch (SecurityException error) {
			// Can't create the directory
			prefsPath = prefsFile = null;
		}
		finally {
			userPrefsPath = prefsPath;
			userPrefsFile = prefsFile;
		}
	}

	/**
	 * Gets the directory where the user's settings are stored.
	 *
	 * @return String containing the path to the settings directory
	 */
	public static synchronized String getSettingsDirectory() {
		// A null result means the directory could not be created, and the next call retries.
		if (userPrefsPath == null) {
			initPrefsPaths();
		}
		return userPrefsPath;
	}

	/**
	 * Gets the path of the user's preference file that is no longer used for this version of IMRemote.
	 *
	 * @return String containing the relative path to the old prefs file
	 */
	public static synchronized String getOldPreferencesFile() {
		if (userPrefsFile == null) {
			initPrefsPaths();
		}
		return userPrefsFile;
	}

	/**
	 * The preferences path associated with this version of the application.
	 */
	private static String userPrefsPath = null;

	/**
	 * The preferences file path associated with this version of the application.
	 */
	private static String userPrefsFile = null;

	private static boolean isVersion(Character c) {
		if (VERSION == null) {
			return false;
		}
		// This matches the character anywhere in the version, ignoring case. For example, "6.1b2"
		// counts as a beta.
		return (VERSION.toLowerCase().indexOf(c) >= 0);
	}

	/**
	 * Checks the version to see if it is a development version
	 */
	public static boolean isDevelopmentVersion() {
		// A missing or blank version counts as a development version.
		return (VERSION == null) || VERSION.isBlank() || isVersion('d');
	}

	/**
	 * Checks the version to see if it is an alpha version
	 */
	public static boolean isAlphaReleaseVersion() {
		return isVersion('a');
	}

	/**
	 * Checks the version to see if it is an beta version
	 */
	public static boolean isBetaReleaseVersion() {
		return isVersion('b');
	}

	/**
	 * Checks the version to see if it is not an alpha, beta, or development version
	 */
	public static final boolean isProductionVersion() {
		if ((VERSION == null) || VERSION.isBlank()) {
			return false;
		}

		String nonProductTags = "dab";

		// Maps each character to its index in "dab", or -1 when it is not one of them. For
		// example, "6.1.2" has a maximum of -1 and counts as production, while "6.1b2" has a
		// maximum of 2 and does not.
		OptionalInt i = VERSION.toLowerCase().chars().map(c -> nonProductTags.indexOf(c)).max();
		boolean isProduct = (!i.isPresent() || i.getAsInt() < 0);

		return isProduct;
	}

	public static final boolean isConsole() {
		// Console mode is on when the imremote.console system property is "true", or when the
		// application name is "InterMapper" in any case.
		return Boolean.getBoolean("imremote.console") || ("InterMapper".equalsIgnoreCase(APP_NAME)); //$NON-NLS-1$
	}

}
