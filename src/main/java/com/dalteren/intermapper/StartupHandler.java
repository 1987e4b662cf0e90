/*
 * Parses the command line and then runs one of six modes: import, export, setting a server
 * property or preference, a flows command, or the default graphical client. Options are scanned
 * once, left to right, into local variables. Option handlers such as -version, -env and help exit
 * the JVM at once, while -D writes system properties as it is parsed. The chosen mode then hands
 * those values to a runner object and takes back an exit status. The client mode instead sets
 * platform properties and reaches the nested launcher's static run method by reflection. The
 * launcher shows a splash window on the Swing event thread and starts the client application on a
 * separate thread.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CUtils;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.SplashScreen;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Main entry point to start the IM client application.
 */
public final class StartupHandler
{

// Error codes
public static final int INVALID_OPTION = -1;

/**
 * Exit statuses passed to System.exit; INVALID_OPTION is -1, which a POSIX shell reports as 255.
 */
public static final int IMPORT_EXPORT_FAILED = 2;

/**
 * Set when the graphical launcher cannot be found or invoked, and used by the client thread when
 * the client application fails to start.
 */
public static final int COULD_NOT_START = 3;


// Private statics
private enum Mode
{
      /**
       * Each constant selects one branch of the switch in main. CLIENT is the default, and the
       * last mode-setting option on the command line wins.
       */
      IMPORT
   ,  EXPORT
   ,  CLIENT
   ,  SET_PROPERTY
   ,  SET_PREFERENCE
   ,  FLOWS_CLI
   }

/**
 * One of these two names is chosen by AppInfo.isConsole() and used as the macOS menu name and the
 * X11 toolkit application name.
 */
private static final String CONSOLE_APP_NAME = "InterMapper";
private static final String IMRA_APP_NAME = "IM RemoteAccess";

private static final boolean DISABLE_MAC_OS_PREFERENCES = true;

/**
 * Returns true only if a test value can be put, removed and flushed under the named
 * system-preferences node; any Throwable on the way yields false.
 */
private static boolean areSystemsPreferencesWritable(String rootNodeName)
{
boolean result = false;

   // Tests whether a value can be written to and flushed from the system
   // preferences under the given node.

   try
   {
   Preferences root = Preferences.systemRoot();
   Preferences node = root.node(rootNodeName);
   String testName = "test";

      // The flush forces the change out to the backing store, so a store that cannot be written
      // fails here rather than later.
      node.put("test", "test");
      node.remove("test");
      node.flush();
      result = true;
   }

   catch (Throwable e) {}

   return (result);
}

/**
 * Main function- parses the command-line options and runs the
 * selected mode.
 *
 * @param args	command-line arguments.
 */
public static void main(String[] args)
{
// Chosen before parsing, because the platform naming below must run before any AWT window exists.
String appName = (AppInfo.isConsole() ? CONSOLE_APP_NAME : IMRA_APP_NAME);

   // Set the application name shown by the desktop on macOS and on
   // non-Windows (X11) platforms.

   if (CUtils.isMac)
   {
      System.setProperty("apple.laf.useScreenMenuBar", "true");
      System.setProperty("com.apple.mrj.application.apple.menu.about.name", appName);
   }

   else if (! CUtils.isWindows)
   {
   String initialAppName = null;
   String finalAppName = null;

      try
      {
      // Reaches the toolkit's declared field awtAppClassName by reflection; on a toolkit class
      // without that field the lookup throws, and the exception is swallowed.
      Toolkit x11Toolkit = Toolkit.getDefaultToolkit();
      Class<? extends Toolkit> clazz = x11Toolkit.getClass();
      String fieldName = "awtAppClassName";
      Field field = clazz.getDeclaredField(fieldName);

         field.setAccessible(true);
         initialAppName = (String)field.get(x11Toolkit);

         // The field is written only when it differs, and it is then read back to confirm that the
         // write took effect.
         if (! Objects.equals(appName, initialAppName))
         {
            field.set(x11Toolkit, appName);
            finalAppName = (String)field.get(x11Toolkit);
         }
      }

      catch (Exception e) {}

      // The warning is printed only when the name was neither already correct nor confirmed after
      // the write. This includes the case where reflection failed and both values are still null.
      if (! Objects.equals(finalAppName, appName) && ! Objects.equals(initialAppName, appName))
      {
         System.err.println("Warning: could not set application name for GNOME Window Manager");
      }
   }

// Option settings
String host = null;		// -host <host>
String port = null;		// -port <port>
String map_name = null;		// -map <map_name>
// Gathers every -map value in order, while map_name keeps only the last one. For example, -map A
// -map B gives the list [A, B] and map_name B.
List<String> mapNameList = new ArrayList<>();
String file_name = null;	// -f <file_name>
String user = null;		// -user <user>
String pass = null;		// -pass <pass>
String importExportID = null;
String importExportType = null;
String importFile = null;
String exportSpec = null;
String debug = null;		// -debug <debug>
String debugMax = null;
String testTimeout = null;
String propertyToSet = null;
String propertyValueToSet = null;
// Starts true and is cleared by -quiet; only the property-setter and flows modes receive it.
boolean debugFlag = true;
Mode mode = Mode.CLIENT;
String flowsCommand = null;

	if (args.length > 0)
	{
// BEG MAC OS only code
// When launched from the Finder, macOS may pass an extra argument of the
// form -psn_X_XXXXXXX; drop it.

		if (CUtils.isMac && args[0].startsWith("-psn_"))
		{
			// Drops the first argument, for example turning {-psn_0_1, -host, h} into {-host, h}.
			// A lone -psn argument leaves an empty array, so the loop below never runs.
			String[] tmp = new String[args.length - 1];

			if (tmp.length > 0)
			{
				System.arraycopy(args, 1, tmp, 0, tmp.length);
			}

			args = tmp;
		}
// END MAC OS only code

		for (int i = 0; i < args.length; i++)
		{
		String	arg = args[i];

			if (arg == null)
			{
				continue;
			}

			if (arg.charAt(0) == '-' && arg.charAt(1) == '-')
			{	// allow double-dashes: when arg is something like --version,
				// make it -version, so that it is handled just like -version.
				arg = arg.substring(1);
			}

			if (arg.equalsIgnoreCase("-version"))
			{
				printVersion();
			}

			else if (arg.equalsIgnoreCase("-env"))
			{
			Properties properties = System.getProperties();

				// Keys are sorted case-insensitively, so the printout is stable between runs; the
				// JVM then exits with status 0 without looking at later options.
				properties.keySet().stream().map(Object::toString).sorted(String.CASE_INSENSITIVE_ORDER).forEach
				(
					k -> System.out.println(k + "=" + properties.getProperty(k))
				);

				System.exit(0);
			}

			else if (arg.equalsIgnoreCase("-ignore-cert-check"))
			{
				System.setProperty("com.dalteren.ignore-server-certificate", "true");
			}

			else if (arg.equalsIgnoreCase("-agree-to-license"))
			{
				System.setProperty("com.dalteren.agreed.to.license", "true");
			}

			else if (arg.equalsIgnoreCase("-import"))
			{
				// The file name is the next argument whatever it looks like; with none left, "-"
				// is used, which the help text describes as stdin.
				if (i + 1 < args.length)
				{
					importFile = args[++i];
				}

				else
				{
					importFile = "-";
				}

				importExportID = null;
				importExportType = "direct";
				mode = Mode.IMPORT;
			}

			else if (arg.equalsIgnoreCase("-importmap"))
			{
				// Unlike -import, a missing file name here is fatal and exits with INVALID_OPTION.
				if (i + 1 < args.length)
				{
					importFile = args[++i];
				}

				else
				{
					System.err.println("No Map specified.");
					System.exit(INVALID_OPTION);
				}

				importExportType = "map";
				importExportID = null;
				mode = Mode.IMPORT;
			}

			else if (arg.equalsIgnoreCase("-quiet"))
			{
				debugFlag = false;
			}

			else if (arg.equalsIgnoreCase("-debug"))
			{
				debug = args[++i];
			}

			else if (arg.equalsIgnoreCase("-dmax"))
			{
				debugMax = args[++i];
			}

			else if (arg.startsWith("-D") && ! arg.equals("-D"))
			{
				// -Dk=v,k2=v2 sets both properties at once; a bare "-D" takes its list from the
				// next argument in the value branch below.
				setSystemProperties(arg.substring(2));
			}

			else if (arg.equalsIgnoreCase("-set-property") || arg.equalsIgnoreCase("-set-preference"))
			{
				// Both spellings share this parsing, and both print messages naming -set-property.
				// The spelling decides the mode only after the argument validates.
				if (args.length <= i + 1)
				{
					System.err.println("Option \"-set-property\" requires an argument");
					System.exit(INVALID_OPTION);
				}

			String message = "Argument to option \"-set-property\" must be of the form \"<variable>=<value>\"";
			String varVal = args[++i];

				// the argument must contain an '=', for example I=PIE
				if (! varVal.contains("="))
				{
					System.err.println(message);
					System.exit(INVALID_OPTION);
				}

				else
				{
				// The key is letters, digits and dots, possibly empty, and it stops at the first
				// '='. For example, a.b=1=2 gives key a.b and value 1=2, while x-y=1 fails to
				// match and exits.
				Matcher m = Pattern.compile("^([A-Za-z0-9.]*)=(.*)$").matcher(varVal);

					if (m.matches())
					{
						mode = (arg.equalsIgnoreCase("-set-property") ? Mode.SET_PROPERTY : Mode.SET_PREFERENCE);
						propertyToSet = m.group(1);
						propertyValueToSet = m.group(2);
					}

					else
					{
						System.err.println(message);
						System.exit(INVALID_OPTION);
					}
				}
			}

			else if (arg.toLowerCase().startsWith("-flows:"))
			{
				mode = Mode.FLOWS_CLI;
				// The prefix check ignores case, but the command keeps its case: the 7 characters
				// of "-flows:" are cut off, so -FLOWS:List yields List.
				flowsCommand = arg.substring(7);
			}

			else if (arg.equalsIgnoreCase("-test"))
			{
				// The timeout defaults to 30. The next argument is taken only if it does not start
				// with '-'. For example, -test 60 gives 60, while in -test -host h the index steps
				// back so -host is parsed normally.
				testTimeout = "30";

				if (args.length > i + 1)
				{
					arg = args[++i];

					if (arg.charAt(0) == '-')
					{
						--i;
					}

					else
					{
						testTimeout = arg;
					}
				}
			}

			else if (i + 1 < args.length)
			{
				// These options take a value, so they are reached only when another argument
				// follows. A value is consumed even if it starts with '-'.
				if (arg.equalsIgnoreCase("-host"))
				{
					host = args[++i];
				}

				else if (arg.equalsIgnoreCase("-port"))
				{
					port = args[++i];
				}

				else if (arg.equalsIgnoreCase("-user"))
				{
					user = args[++i];
				}

				else if (arg.equalsIgnoreCase("-pass"))
				{
					pass = args[++i];
				}

				else if (arg.equalsIgnoreCase("-export"))
				{
					importExportID = null;
					importExportType = "direct";
					exportSpec = args[++i];
					mode = Mode.EXPORT;
				}

				else if (arg.equalsIgnoreCase("-exportmap"))
				{
					// -exportmap takes a map ID and clears exportSpec, whereas -export takes an
					// export spec and clears the ID. The last of the two given wins.
					importExportID = args[++i];
					importExportType = "map";
					exportSpec = null;
					mode = Mode.EXPORT;
				}

				else if (arg.equalsIgnoreCase("-map"))
				{
					map_name = args[++i];
					mapNameList.add(map_name);
				}

				else if (arg.equalsIgnoreCase("-f") || arg.equalsIgnoreCase("-file"))
				{
					file_name = args[++i];
				}

				else if (arg.equals("-D"))
				{
					setSystemProperties(args[++i]);
				}
			}

			else
			{	// Invalid option
			// Reached when the final argument matched nothing above. Help is printed either way,
			// but only -h, -? and -help give exit status 0.
			int exit_code = 0;	// no error

				if (! arg.equalsIgnoreCase("-h")
				&&	! arg.equals("-?")
				&&	! arg.equalsIgnoreCase("-help")
				)
				{
					exit_code = INVALID_OPTION;
				}

				printOptions();
				System.exit(exit_code);
			}
		}
	}

// Suppress noisy java.util.prefs log messages on non-Windows platforms.

	if (! CUtils.isWindows)
	{
		// The constructor installs the new instance as the prefs logger's filter, so the reference
		// need not be kept.
		new PrefsMessagesFilter();
	}

int exitStatus = 0;

	switch (mode)
	{
	case IMPORT:
		// The import and export runners receive the raw host and port, which may be null, and
		// return the process exit status.
		exitStatus = new CInterMapperClientImport().run(host, port, user, pass, importExportID, importExportType, importFile, debug);
		break;

	case EXPORT:
		exitStatus = new CInterMapperClientExport().run(host, port, user, pass, importExportID, importExportType, exportSpec, debug);
		break;

	case SET_PREFERENCE:
	case SET_PROPERTY:
		exitStatus = new CInterMapperClientPropertySetter().run
		(
			((host == null) ? "127.0.0.1" : host)
		,	((port == null || port.isBlank()) ? "8181" : port)
		,	user
		,	pass
		,	propertyToSet
		,	propertyValueToSet
		,	Mode.SET_PREFERENCE.equals(mode)
		,	debugFlag
		);
		break;

	case FLOWS_CLI:
		exitStatus = new CInterMapperClientFlows().run
		(
			((host == null) ? "127.0.0.1" : host)
		,	((port == null || port.isBlank()) ? "8181" : port)
		,	user
		,	pass
		,	flowsCommand
		,	debugFlag
		);
		break;

	case CLIENT:
	{
		try
		{
			// A SecurityException here is reported and startup continues; only telnet URLs are
			// affected.
			String protocolPkgs = System.getProperty("java.protocol.handler.pkgs", null);
			final String telnetPkg = "com.dalteren.net";
			final StringBuilder path;

			// Handler packages are '|'-separated. An existing value "a.b" becomes
			// "a.b|com.dalteren.net", so earlier packages keep priority.
			if (protocolPkgs != null)
				path = new StringBuilder(protocolPkgs.length() + telnetPkg.length() + 1)
					.append(protocolPkgs).append('|');
			else
				path = new StringBuilder(telnetPkg.length());

			path.append(telnetPkg);

			System.setProperty("java.protocol.handler.pkgs", path.toString());
		}

		catch (SecurityException err)
		{
			System.err.println("Unable to change the 'java.protocol.handler.pkgs' property"
						+ "- telnet:// URLs will not be usable.");
		}

		AppInfo.getAppName();

		if (CUtils.isMac)
		{
		Properties systemProperties = null;

			try
			{
				// set() writes only absent keys, so a value already supplied with -D, which was
				// parsed earlier, is kept.
				systemProperties = System.getProperties();
				set(systemProperties, "com.apple.hwaccel", "true");
				set(systemProperties, "apple.laf.useScreenMenuBar", "true");
				set(systemProperties, "apple.awt.antialiasing", "on");
				set(systemProperties, "apple.awt.window.position.forceSafeProgrammaticPositioning", "false");
				set(systemProperties, "apple.awt.showGrowBox", "true");
				set(systemProperties, "com.apple.mrj.application.apple.menu.about.name", AppInfo.getAppShortName());
			}

			catch (SecurityException unauthorized)
			{
				try
				{
					set(systemProperties, "com.apple.hwaccel", "true");
					System.setProperty("apple.laf.useScreenMenuBar", "true");
					System.setProperty("apple.awt.antialiasing", "on");
					System.setProperty("apple.awt.window.position.forceSafeProgrammaticPositioning", "false");
					System.setProperty("apple.awt.showGrowBox", "true");
					System.setProperty("com.apple.mrj.application.apple.menu.about.name", AppInfo.getAppShortName());
				}

				catch (SecurityException unauthorizedAsWell) {}
			}
		}

      // Attempt to visually improve GUI on low-res or small screens
      final int smallScreenDecrease = 2;
      final int largeScreenDecrease = 1;
      final int smallScreenMinimumFontSize = 9;
      final int largeScreenMinimumFontSize = 10;

		try
		{
         // Small screens get a decrease of 2 with a minimum of 9. Screens 1024 pixels wide or less
         // get a decrease of 1 with a minimum of 10. Wider screens are left as they are.
         if (GuiUtils.usingSmallScreen())
         {
            GuiUtils.reduceDefaultFontSizes(smallScreenDecrease, smallScreenMinimumFontSize);
         }

         else if (GuiUtils.getScreenWidth() <= 1024)
         {
            GuiUtils.reduceDefaultFontSizes(largeScreenDecrease, largeScreenMinimumFontSize);
         }

      // The launcher is looked up by class name and called through reflection; a failure in that
      // lookup or call ends in the catch blocks below with COULD_NOT_START.
      String className = "com.dalteren.intermapper.StartupHandler$GUILauncher";
      String methodName = "run";
      Object staticRef = null;

      // Prefer the launcher taking a list of maps; fall back to the single-map one.
      Class<?> oldMapArgumentClass = String.class;
      Class<?> newMapArgumentClass = List.class;
      Class<?>[] oldSignature =
      {
         String.class
      ,  String.class
      ,  String.class
      ,  String.class

      ,  oldMapArgumentClass
      ,  String.class
      ,  String.class
      ,  String.class
      ,  String.class
      };

      Class<?>[] newSignature =
      {
         String.class
      ,  String.class
      ,  String.class
      ,  String.class

      ,  newMapArgumentClass
      ,  String.class
      ,  String.class
      ,  String.class
      ,  String.class
      };

      Object[] oldArgs =
      {
         host
      ,  port
      ,  user
      ,  pass

      ,  map_name
      ,  file_name
      ,  debug
      ,  debugMax
      ,  testTimeout
      };

      Object[] newArgs =
      {
         host
      ,  port
      ,  user
      ,  pass

      ,  mapNameList
      ,  file_name
      ,  debug
      ,  debugMax
      ,  testTimeout
      };

      Method oldStartupMethod = null;
      Method newStartupMethod = null;
      Throwable savedException = null;

         // Both lookups are tried, and savedException keeps the latest failure. It is rethrown
         // only if neither method was found, and the list form is preferred when present.
         try
         {
            newStartupMethod = Class.forName(className).getMethod(methodName, newSignature);
         }

         catch (Exception e)
         {
            savedException = e;
         }

         try
         {
            oldStartupMethod = Class.forName(className).getMethod(methodName, oldSignature);
         }

         catch (Exception e)
         {
            savedException = e;
         }

         if (newStartupMethod != null)
         {
            newStartupMethod.invoke(staticRef, newArgs);
         }

         else if (oldStartupMethod != null)
         {
            oldStartupMethod.invoke(staticRef, oldArgs);
         }

         else if (savedException != null)
         {
            throw(savedException);
         }

      } catch (HeadlessException he) {
         // The underlying cause's message is shown when one exists, without a stack trace; other
         // failures print the full trace.
         final Throwable t = he.getCause() == null ? he : he.getCause();
         System.err.println(t.getLocalizedMessage());
         exitStatus = COULD_NOT_START;
      } catch(Throwable t) {
         t.printStackTrace();
         exitStatus = COULD_NOT_START;
      }
		break;
   }

	default:
		break;
   }

   // Exit is forced for a non-zero status and for the flows mode. Otherwise main returns, and in
   // client mode the threads started by the launcher keep the JVM running.
   if (exitStatus != 0 || Mode.FLOWS_CLI.equals(mode))
   {
      System.exit(exitStatus);
   }
}

/**
 * In console mode the host is fixed to localhost, so the -host line is left out and the other
 * lines say localhost instead of HOST.
 */
public static void printOptions()
{
	System.out.println("Available options:");

String host;

	if (AppInfo.isConsole())
	{
		host = "localhost";
	}

	else
	{
		host = "HOST";
		System.out.println("\t-host --host <HOST>              connect to the specified HOST");
	}

Object default_port = null;

	System.out.println("\t-port --port <PORT>              connect to the specified PORT on " + host);

	try
	{
		// The default port is read reflectively; if the class or field cannot be read, the
		// defaults line is simply omitted.
		default_port = Class.forName("com.dalteren.intermapper.net.IMConnection").getField("DEFAULT_PORT").get(null);
	}

	catch (Throwable e) {}

	if (default_port != null)
		System.out.println("\t                                     (defaults to " + default_port + ")");

	System.out.println("\t-map --map <MAP_NAME>            load the specified map(s) from " + host);
	System.out.println("\t                                     (for multiple maps, use one \"--map\" option per map)");
	System.out.println("\t-import --import <FILE_NAME>     import the specified file (use - for stdin)");
	System.out.println("\t-importmap --importmap <FILE_NAME>   import the specified Map file");
	System.out.println("\t-export --export <EXPORT-SPEC>   export the specified data to stdout");
	System.out.println("\t-exportmap --exportmap <MAP_ID>  export the specified Map");
	System.out.println("\t-f --file <FILE_NAME>            open the specified shortcut file");
	System.out.println("\t-debug --debug <DEBUG_CONFIG_FILE>   use the specified configuration file to");
	System.out.println("\t                                     configure debugging output");
	System.out.println("\t-D<name>=<value>                 set a system property");
	System.out.println("\t-user --user <USER>              log in as USER");
	System.out.println("\t-pass --pass <PASSWORD>          log in as USER with PASSWORD");
	System.out.println("\t-ignore-cert-check               accept all server SSL certificates without prompting");
	System.out.println("\t-agree-to-license                accept the End User License Agreement");
	System.out.println("\t-version --version               print product version");
	System.out.println("\t-env --env                       print out system properties");
	System.out.println("\t-test --test [TIMEOUT]           test the connection - automatically quit after TIMEOUT seconds");
	System.out.println("\t-h -? --help                     print this help message");
}


// Private inner classes
private static class GUILauncher
implements Runnable
{

/**
 * All values are fixed at construction and read later by run() on a separate client thread.
 */
private final String host;
private final String port;
private final String map_name;
private final List<String> mapNameList;
private final String file_name;
private final String user;
private final String pass;
private final String debug;
private final String debugMax;
private final String testTimeout;

	private GUILauncher
	(	String host, String portStr
	,	String user, String pw
	,	String map_name, List<String> mapNameList
	,	String file_name
	,	String debug, String maxDebugChars, String timeout
	)
	{
	super();

		this.host = host;
		this.port = portStr;

		// A non-empty list wins, and map_name becomes its last entry. Otherwise a null or empty
		// map_name becomes "" with an empty list, and a single name becomes a one-element list;
		// for example, map_name M with a null list gives M and [M].
		if (mapNameList != null && ! mapNameList.isEmpty())
		{
			this.map_name = mapNameList.get(mapNameList.size() - 1);
			this.mapNameList = mapNameList;
		}

		else
		{
			this.map_name = ((map_name == null || map_name.isEmpty()) ? "" : map_name);
			this.mapNameList = (this.map_name.isEmpty() ? new ArrayList<>() : Arrays.asList(this.map_name));
		}

		this.file_name = file_name;
		this.user = user;
		this.pass = pw;
		this.debug = debug;
		this.debugMax = maxDebugChars;
		this.testTimeout = timeout;
	}

	/**
	 * Must run on the event dispatch thread. It returns null after printing a message when there
	 * is no display or the splash fails; the image is resolved from the class path.
	 */
	private Window postSplashScreen(String imagePath)
	{
	Window result = null;

		if (! SwingUtilities.isEventDispatchThread())
		{
			throw new IllegalStateException("Splash screen cannot be posted from thread other than EDT");
		}

		try
		{
		URL image = StartupHandler.class.getResource(imagePath);

			result = SplashScreen.splash(image);
		}

		catch (HeadlessException e)
		{
		final String message = "Could not start the graphical environment: no display found";

			System.err.println(message);
		}

		catch (Exception e)
		{
		final String message = "Could not start the graphical environment";

			System.err.println(message + " (" + e.getClass().getSimpleName() + ")");
		}

		return (result);
	}

/**
 * Carries the splash window out of the invokeAndWait lambda, which cannot assign a local variable.
 */
private Window postedWindow;

	private Window getPostedSplashScreen(String imagePath)
	{
	Window result;

		if (SwingUtilities.isEventDispatchThread())
		{
			result = postSplashScreen(imagePath);
		}

		else
		{
			try
			{
				// invokeAndWait returns only after the lambda has run on the event thread, so the
				// field holds that call's result when it is read.
				SwingUtilities.invokeAndWait
				(
					() -> postedWindow = postSplashScreen(imagePath)
				);

				result = postedWindow;
			}

			catch (InvocationTargetException | InterruptedException e)
			{
			final String message = "Could not post splash screen";

				System.err.println(message + ": " + e.getMessage());
				result = null;
			}
		}

		return (result);
	}

@Override
public final void run()
{
   // Show the splash screen

Window splashFrame = getPostedSplashScreen("/com/dalteren/resource/splash.png");

   // A null splash ends startup here without launching the client or setting an exit status.
   if (splashFrame == null) {
      // Failure. Errors already reported to stderr
      return;
   }

   // Start the client in its own thread
Runnable r = () ->
   {
      // The client runs on its own thread, so the event thread stays free to paint the splash and
      // serve the client's Swing work.
      try {
      // Class.forName loads and initializes ShutdownHandler, running its static setup before the
      // client starts.
      String shutdownHandler = "com.dalteren.intermapper.ShutdownHandler";
      String startClassName = "com.dalteren.intermapper.CInterMapperClientApp";
      String startMethodName = "run";
      Object staticRef = null;
      // Load the shutdown handler class before starting the client
      Class.forName(shutdownHandler);
      Class<?> startClass = Class.forName(startClassName);
      Class<?>[] oldSignature =
         {  String.class
         ,  String.class
         ,  String.class
         ,  String.class
         ,  String.class
         ,  String.class
         ,  String.class
         ,  String.class
         ,  Window.class
         ,  String.class
         };

      Class<?>[] newSignature =
         {  String.class
         ,  String.class
         ,  String.class
         ,  String.class
         ,  List.class
         ,  String.class
         ,  String.class
         ,  String.class
         ,  Window.class
         ,  String.class
         };

      Object[] oldArguments =
         {  host
         ,  port
         ,  user
         ,  pass
         ,  map_name
         ,  file_name
         ,  debug
         ,  debugMax
         ,  splashFrame
         ,  testTimeout
         };

      Object[] newArguments =
         {  host
         ,  port
         ,  user
         ,  pass
         ,  mapNameList
         ,  file_name
         ,  debug
         ,  debugMax
         ,  splashFrame
         ,  testTimeout
         };

         // The list form is used only when at least one map was given; otherwise the string form
         // receives map_name, which the constructor made "".
         if (mapNameList != null && ! mapNameList.isEmpty())
         {
            Method newStartMethod = startClass.getMethod(startMethodName, newSignature);
            newStartMethod.invoke(staticRef, newArguments);
         }

         else
         {
            Method oldStartMethod = startClass.getMethod(startMethodName, oldSignature);
            oldStartMethod.invoke(staticRef, oldArguments);
         }
      }

      catch(Exception e) {
         // Reflection wraps the client's own exception, so the cause is unwrapped to print the
         // real failure before exiting with COULD_NOT_START.
         final Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
         cause.printStackTrace();
         System.exit(COULD_NOT_START);
      }
   };

   (new Thread(r)).start();
}

/**
 * Queues the launcher on the event thread so its run() executes there. An InternalError raised
 * while queuing is printed instead of being thrown.
 */
private static void wrap(GUILauncher launcher)
{
	try
	{
		SwingUtilities.invokeLater(launcher);
	}

	catch (InternalError e)
	{
		System.out.println(e.getMessage());
	}
}

/**
 * Single-map entry point, found by main through its string signature; it passes a null list so the
 * constructor derives the list.
 */
public static void run
(	String host, String portStr
,	String user, String pw
,	String map_name
,	String file_name
,	String debug, String maxDebugChars, String timeout
)
{
	wrap
	(
		new GUILauncher
		(
			host, portStr
		,	user, pw
		,	map_name, null
		,	file_name
		,	debug, maxDebugChars, timeout
		)
	);
}


/**
 * List entry point, preferred by main; it passes a null map_name so the constructor takes the last
 * list entry.
 */
public static void run
(	String host, String portStr
,	String user, String pw
,	List<String> mapNameList
,	String file_name
,	String debug, String maxDebugChars, String timeout
)
{
	wrap
	(
		new GUILauncher
		(
			host, portStr
		,	user, pw
		,	null, mapNameList
		,	file_name
		,	debug, maxDebugChars, timeout
		)
	);
}

}


/**
 * Writes the value only when the key is absent both as a direct entry and through Properties
 * defaults, so existing settings always win.
 */
private static void set(Properties properties, String key, String value)
{
	if (! properties.containsKey(key))
	{
		if (properties.getProperty(key, null) == null)
			properties.setProperty(key, value);
	}
}


/**
 * Suppresses known preferences-store warnings that are expected when the store cannot be written.
 * It passes every record at INFO or below, and every record from another logger name.
 */
private static class PrefsMessagesFilter
implements Filter
{

/**
 * Held in a static field so the logger, and the filter installed on it, stay reachable.
 */
private static final Logger PREFS_LOG = Logger.getLogger("java.util.prefs");

	PrefsMessagesFilter()
	{
	super();
		PREFS_LOG.setFilter(this);
	}

@Override
public boolean isLoggable(LogRecord record)
{
boolean loggable = true;

	// Only WARNING and SEVERE records are examined, and only messages beginning with the prefixes
	// checked below, ignoring case from the second character on, are dropped.
	if ("java.util.prefs".equalsIgnoreCase(record.getLoggerName()))
	{
		if (record.getLevel().intValue() > Level.INFO.intValue())
		{
		String msg = record.getMessage();

			if (msg != null && msg.length() > 0)
			{
				// For example, "Couldn't flush user prefs" and "Could not lock System prefs." are
				// dropped, while "Could not read file" passes because "read" matches neither
				// create nor lock.
				if (msg.charAt(0) == 'C')
				{
					if (msg.regionMatches(true, 1, "ould", 0, 4))
					{
						if (msg.charAt(5) == 'n')
						{	// Couldn't flush ...
							loggable = ! msg.regionMatches(true, 6, "'t flush", 0, 8);
						}

						else
						{	//              012345678           10        0123456
						/*	Could  not lock System prefs.  Lock file still exists*/
							if (msg.regionMatches(true, 5, " not ", 0, 5))
							{
								loggable =
								(	! msg.regionMatches(true, 10, "create", 0, 6)
								&&	! msg.regionMatches(true, 10, "lock", 0, 4)
								);
							}
						}
					}

					else
					{	// Chmod failed on ...
						loggable = ! msg.regionMatches(true, 1, "hmod failed on", 0, 14);
					}
				}

				else if (msg.charAt(0) == 'P')
				{	// Prefs file removed in background ...
					loggable = ! msg.regionMatches(true, 1, "refs file removed in background", 0, 31);
				}
			}
		}
	}

	return (loggable);
}

}


/**
 * Splits a comma-separated list of key=value pairs, echoing and setting each one. Pieces without
 * '=', or starting with '=', print a notice instead; empty pieces are skipped.
 */
private static void setSystemProperties(String properties)
{
int index = 0;

	// For "a=1,b=2": the comma at 3 gives "a=1" and index becomes 4; no further comma is found, so
	// the loop ends and "b=2" is handled as the tail below.
	for (int comma = properties.indexOf(',', index); comma > 0; comma = properties.indexOf(',', index))
	{
	String p = properties.substring(index, comma++);

		if (p.length() > 0)
		{
		int equals = p.indexOf('=', 0);

			if (equals > 0)
			{
			String key = p.substring(0, equals++);
			String value = p.substring(equals);

				System.out.print("Set : ");
				System.out.print(key);
				System.out.print(" = ");
				System.out.println(value);
				System.setProperty(key, value);
			}

			else
			{
				System.out.println("No value found for property: " + p);
			}
		}

		index = comma;
	}

// Handles the text after the last comma, or the whole string when there is no comma, using the
// same rules as inside the loop.
String p = properties.substring(index);

	if (p.length() > 0)
	{
	int equals = p.indexOf('=', 0);

		if (equals > 0)
		{
		String key = p.substring(0, equals++);
		String value = p.substring(equals);

			System.out.print("Set : ");
			System.out.print(key);
			System.out.print(" = ");
			System.out.println(value);
			System.setProperty(key, value);
		}

		else
		{
			System.out.println("No value found for property: " + p);
		}
	}
}


/**
 * Prints the version text and exits at once with status 0, so later options are never parsed.
 */
private static void printVersion()
{
	System.out.println(AppInfo.toText());
	System.exit(0);
}

}
