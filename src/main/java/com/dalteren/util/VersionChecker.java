/*
 * Downloads a properties document from a URL once, in the constructor, and turns its final, beta
 * and test entries, each with an optional date entry, into three tagged Version objects. On Mac it
 * first builds a TLSv1.2 context, installs it as the process-wide default HTTPS socket factory and
 * pins the TLS protocol system properties before connecting. A failure while fetching is caught
 * and sets the error flag, and the versions are built from whatever was loaded, usually nothing.
 * Callers construct, check wasError(), then ask getAvailableNewer with the running version.
 */
package com.dalteren.util;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;

public class VersionChecker
{
	private final Version latestFull;
	private final Version latestBeta;
	private final Version latestTest;
	private boolean errorOccurred = false;
	
	// Builds a TLS 1.2 context with the default trust managers and installs it as the default
    private SSLContext trustEveryone() {
        // Returns null after printing the stack trace if TLSv1.2 is unavailable or init fails, and
        // the constructor then leaves the connection's factory unchanged.
        try {
            SSLContext context = SSLContext.getInstance("TLSv1.2"); 
            context.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	    	String supported = getActiveProtocols(context);
			CDebug.debug("VersionChecker", "[trustEveryone] Supported active protocols: "
				+supported);
                return context;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
	/**
	 * With a null context the JVM default context is used. Failures come back as a message plus
	 * stack trace instead of an exception, so callers can put the result straight into a debug
	 * line.
	 */
	private static String getActiveProtocols(SSLContext context) {
		try { 
			if (context == null) {
				context = SSLContext.getDefault();
			} 
			SSLEngine engine = context.createSSLEngine();
			return Arrays.toString(engine.getEnabledProtocols());
		}
		catch (Exception e) {
			StringWriter stringWriter = new StringWriter();
			e.printStackTrace(new PrintWriter(stringWriter));
			return "Unable to get enabled protocols: "
				+e.getMessage()+"\n"+stringWriter;
		}
	}

    
	/**
	 * If the resource is not found, getResource returns null, openConnection then throws inside
	 * the guarded block, and the checker ends with wasError() true and no versions.
	 */
	public VersionChecker(final String path) {
		this(VersionChecker.class.getResource(path));
	}
	
	/**
	 * Loads the version information from the given URL. This constructor blocks
	 * until the load is done; call {@link #wasError()} to determine if the
	 * retrieval completed successfully.
	 */
	public VersionChecker(URL url) {
		final Properties versions = new Properties();
		CDebug.debug("VersionChecker", "Check for software update: "+url);
		System.out.println("VersionChecker: Check for software update: "+url);
    	String supported = getActiveProtocols(null);
		CDebug.debug("VersionChecker", "[VersionChecker] Supported protocol: "
			+supported);

		try {
	    	String currValue = System.getProperty("https.protocols");
			CDebug.debug("VersionChecker", "https.protocols : "+currValue);
			SSLContext context = null;
			if (CUtils.isMac) {
				context = trustEveryone();
				System.setProperty("https.protocols", "TLSv1.2");
				System.setProperty("jdk.tls.client.protocols", "TLSv1.2");
		    	currValue = System.getProperty("https.protocols");
				CDebug.debug("VersionChecker", "[on Mac] https.protocols : "
					+currValue);
			}
				URLConnection connection = url.openConnection();
				if (CUtils.isMac && (connection instanceof HttpsURLConnection)) {
					HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
					CDebug.debug("VersionChecker", "[on Mac] Handling HttpsURLConnection: \n"
						+httpsConn.toString());
					// One minute, and only for HTTPS connections on Mac.
					httpsConn.setConnectTimeout(60000);
					if (context != null) {
						SSLSocketFactory realFactory = context.getSocketFactory();
						CDebug.debug("VersionChecker", "[on Mac] Using SSLSocketFactory: \n"
							+realFactory.toString());
						httpsConn.setSSLSocketFactory(realFactory);
					}
					httpsConn.setUseCaches(false);
				}
			connection.setRequestProperty("User-Agent", AppInfo.getAppName()+"/"+AppInfo.VERSION);
            connection.setRequestProperty("Accept", "text/plain");
			connection.setRequestProperty("Content-type","text/plain");
			final InputStream netStream;
			netStream = connection.getInputStream();
			// Reads entries such as final, final_date and beta; with no stream the properties stay
			// empty and each version below becomes null.
			if (netStream != null)
				versions.load(netStream);
		}
		catch (Throwable t) {
			// Parsing below still runs so every final field is assigned, to null unless some
			// entries were read before the failure.
			errorOccurred = true;
			// logged at WARN so that the user knows something happened
			CDebug.warn("VersionChecker", "Error in accessing version information.", t);
		}
		String ver;
		String tstamp;
		// Full Version
		ver = versions.getProperty("final", null);
		System.out.println(ver != null ? ver : "null");
		// A missing date becomes "-1" rather than null, so Version always gets a timestamp string.
		tstamp = versions.getProperty("final_date", "-1");
		System.out.println(tstamp != null ? tstamp : "null");
		// A key that is present but blank counts as absent.
		if ((ver != null) && (ver.trim().length() > 0))
		{
			latestFull = new Version(ver, tstamp);
			latestFull.setTag("full");
		}
		else
		{
			latestFull = null;
		}
		
		// Beta Version
		ver = versions.getProperty("beta", null);
		System.out.println(ver != null ? ver : "null");
		tstamp = versions.getProperty("beta_date", "-1");
		System.out.println(tstamp != null ? tstamp : "null");
		if ((ver != null) && (ver.trim().length() > 0))
		{
			latestBeta = new Version(ver, tstamp);
			latestBeta.setTag("beta");
		}
		else
		{
			latestBeta = null;
		}
		
		// Test Version
		ver = versions.getProperty("test", null);
		System.out.println(ver != null ? ver : "null");
		tstamp = versions.getProperty("test_date", "-1");
		System.out.println(tstamp != null ? tstamp : "null");
		if ((ver != null) && (ver.trim().length() > 0))
		{
			latestTest = new Version(ver, tstamp);
			latestTest.setTag("test");
		}
		else
		{
			latestTest = null;
		}
	}
	
	public boolean wasError()
	{
		return errorOccurred;
	}
	
	/**
	 * The full release is checked first and wins for any local channel. Otherwise only a local
	 * beta (qualifier b) is compared with latestBeta, and only a local test build (d or a) with
	 * latestTest; a final build gets null. Example: a local beta not older than latestFull but
	 * older than latestBeta returns latestBeta.
	 */
	public Version getAvailableNewer(final Version localVersion)
	{
		Version newer = null;
		if (localVersion.compareTo(latestFull) < 0)
		{
			newer = latestFull;
		}
		else
		{
			if (isBetaVersion(localVersion))
			{
				if (localVersion.compareTo(latestBeta) < 0)
				{
					newer = latestBeta;
				}
			}
			else if (isTestVersion(localVersion))
			{
				if (localVersion.compareTo(latestTest) < 0)
				{
					newer = latestTest;
				}
			}
		}
		if (newer != null)
		{
			CDebug.info("VersionChecker", "Newer version found.  This is " + localVersion + ", latest is " + newer);
			System.out.println("VersionChecker: Newer version found.  This is " + localVersion + ", latest is " + newer);
		}
		else
		{
			// Reports latestFull even when the beta or test channel was the one checked.
			CDebug.info("VersionChecker", "No newer version found.  This is " + localVersion + ", latest is " + latestFull);
			System.out.println("VersionChecker: No newer version found.  This is " + localVersion + ", latest is " + latestFull);
		}
		return newer;
	}
	
	public static boolean isTestVersion(final Version ver)
	{
		// A null qualifier gives false, because equalsIgnoreCase is called on the literal.
		return "d".equalsIgnoreCase(ver.qualifier) ||
				"a".equalsIgnoreCase(ver.qualifier);
	}
	
	public static boolean isBetaVersion(final Version ver)
	{
		return "b".equalsIgnoreCase(ver.qualifier);
	}
	
	public static boolean isFinalVersion(final Version ver)
	{
		// A missing qualifier counts as final, as does an explicit f.
		return ((ver.qualifier == null) ||
				"f".equalsIgnoreCase(ver.qualifier));
	}
}
