package com.dalteren.intermapper.reports;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.intermapper.KaliURL;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>IMDCSupport</code> provides a set of static methods for support of the InterMapper Data
 * Collector (imdc).
 */
public class IMDCSupport
{
	private static final String	MAC_IMDC_PATH			= "/usr/local/imdc";		// InterMapper Data Collector (IMDC) schema path on macOS
	private static final String	LINUX_IMDC_PATH			= "/usr/local/imdc";		// InterMapper Data Collector (IMDC) schema path on Linux
	/**
	 * This prefix has no drive letter, so it resolves against the current drive.
	 */
	private static final String	WINDOWS_IMDC_PREFIX		= "\\Program Files\\InterMapper";
												// Prefix of InterMapper Data Collector (IMDC) schema path on Windows - used if getIMDCPath() does not match InterMapper Settings path
	private static final String	WINDOWS_IMDC_SUFFIX		= "\\dwf\\";				// Suffix of InterMapper Data Collector (IMDC) schema path on Windows

	/**
	 * Private constructor for utility class.
	 */
	private IMDCSupport()
	{
	}

	/**
	 * Determine if the InterMapper Data Collector Schema files exist.
	 *
	 * @return `true` if the InterMapper Data Collector Schema files exist at the operating system
	 *			specific path, `false` if it does not.
	 */
	public static boolean hasLocalIMDC()
	{
		String imdcDirectory = getLocalIMDCPath();
		File imdcDir = new File(imdcDirectory);
		return imdcDir.isDirectory();
	}

	/**
	 * Return the operating system specific path the InterMapper Data Collector Schema files.
	 *
	 * NOTE: InterMapper Settings path is only used on Windows.
	 *
	 * @param	settingsPath	path to the InterMapper Settings directory
	 * @return	the operating specific system path to the InterMapper Data Collector Schema files.
	 */
	public static String getIMDCPath(String settingsPath)
	{
		String imdcDirectory;
		if (CUtils.isMac)
			imdcDirectory = MAC_IMDC_PATH;
		else if (CUtils.isWindows)
		{
			// Null becomes empty, which never matches below, so the default prefix is used.
			if (settingsPath == null)
				settingsPath = "";
			// The path must end in "\InterMapper Settings", matched case-sensitively.
			// "D:\Apps\IM\InterMapper Settings" gives "D:\Apps\IM\dwf\".
			Matcher m = Pattern.compile("(.*)(\\\\InterMapper Settings)$").matcher(settingsPath);
			String imSettings;
			if (m.matches())
				imSettings = m.group(1);
			else
				imSettings = WINDOWS_IMDC_PREFIX;
			imdcDirectory = imSettings + WINDOWS_IMDC_SUFFIX;
		}
		else
			imdcDirectory = LINUX_IMDC_PATH;
		return imdcDirectory;
	}

	/**
	 * Return the operating system specific path the InterMapper Data Collector Schema files.
	 *
	 * NOTE: InterMapper Settings path is only used on Windows.
	 *
	 * @return the operating specific system path to the InterMapper Data Collector Schema files.
	 */
	public static String getLocalIMDCPath()
	{
		String settingsPath;
		if (CUtils.isWindows)
		{
			/*
			* `InterMapper Settings` may not be installed in `\Program Files\` location if a
			* custom install location was chosen.
			*
			* Ask the local server for the actual settings location
			*/
			IMConnection localhostConn = IMConnectionFactory.getConnection(KaliURL.getLocalHost());
			// With no local connection, the default Windows prefix is used.
			if (localhostConn != null)
				settingsPath = localhostConn.getClientProperty("settings.path");
			else
				settingsPath = null;
		}
		else
			settingsPath = null;
		return getIMDCPath(settingsPath);
	}

	/**
	 * Decode the parts of an IMID.
	 *
	 * @param imid the IMID to decode.
	 * @return the decoded value of the last part present, or -1 if the IMID is null or invalid.
	 */
	public static int convertIMIDtoInt(Object imid)
	{
		int imidValue = -1;
		if (imid != null)
		{
			// Accepts 2 characters, then up to three 4-character groups, then one final character
			// of any kind. Valid lengths are 3, 7, 11 or 15.
			Pattern pattern = Pattern.compile("^([A-Za-z0-9_-]{2})([A-Za-z0-9_-]{4})?([A-Za-z0-9_-]{4})?([A-Za-z0-9_-]{4})?(.)$");
			Matcher m = pattern.matcher(imid.toString());
			if (m.matches() && m.groupCount() > 0) {
				StringBuilder IMID = new StringBuilder(29);
				String type = m.group(4);
				if ("d".equals(type))
					IMID.append("device");
				else if ("m".equals(type))
					IMID.append("map");
				else if ("s".equals(type))
					IMID.append("server");

				String part = "";
				// The optional groups fill from left to right, so the loop stops at the first
				// absent one. The result is the decoded value of the last group present; a
				// 7-character IMID gives the decoding of characters 3 to 6.
				for (int i = 1; i <= m.groupCount() - 1 && part != null; i++) {
					part = m.group(i);
					if (part != null) {
						IMID.append('.');
						imidValue = CUtils.decodeIMID(part);
						IMID.append(imidValue);
					}
				}

			}
			else {
				// An IMID that does not match gives -1.
				CDebug.error("IMDCSupport", "Invalid IMID: " + imid);
			}
		}

		return imidValue;
	}
}
