/*
 * Runs one command-line import against the server and turns the server's asynchronous answer into
 * a process exit status. run configures debugging, logs in through the static connect, and
 * registers itself as a connection listener. It then sends the request through doAction and blocks
 * on lock until finish records a status. Any one of three paths can call finish:
 * handleKaliResponse when the answer comes, connectionChanged when the link drops, or a throw from
 * doAction. Only the first status counts. Subclasses change the action by overriding getActionName
 * and doAction.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.action.ExportType;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;

/**
 * Command-line import (-import FILE|-, -importmap FILE): logs in to the server, imports the file
 * or standard input, prints the server's answer and returns the exit status. The export modes
 * reuse the same flow through {@link CInterMapperClientExport}.
 */
public class CInterMapperClientImport implements KaliEventListener, ConnectionListener
{
	/**
	 * The status handleKaliResponse reports on a successful answer; every failure path uses
	 * StartupHandler.IMPORT_EXPORT_FAILED instead.
	 */
	private static final int EXIT_SUCCESS = 0;

	protected IMConnection connection;

	/** Guards exitStatus; run waits on it for the server's answer. */
	private final Object lock = new Object();
	/**
	 * Stays null until finish sets it once; run's wait loop ends on the first non-null value.
	 */
	private Integer exitStatus;
	/**
	 * Set by run: true unless a debug configuration was given, and verify prints its progress
	 * lines only when false.
	 */
	private boolean quiet = true;

	protected String getActionName()
	{
		return GUIResources.getText("label", "Import");
	}

	/**
	 * Sends the request; its answer comes to handleKaliResponse.
	 * @param file the file to import, or "-" for standard input
	 */
	protected void doAction(Object id, String type, String file) throws IOException
	{
		// "-" reads standard input under the name "stdin", whatever the type is, so the map branch
		// below is never reached for it.
		if ("-".equals(file))
		{
			connection.importStream("stdin", System.in, type, this);
		}
		else if ("map".equalsIgnoreCase(type))
		{
			File mapFile = new File(file);
			// The map is named after its file, without the map extension, as the Import Map
			// command names it.
			String mapName = connection.checkFileName(mapFile.getName(), false);
			// The dot is prefixed so that only a real extension is cut: a file named Core plus
			// this extension becomes the map Core, and any other name is kept whole.
			String extension = '.' + ExportType.MAP.getExtension();
			if (mapName != null && mapName.endsWith(extension))
				mapName = mapName.substring(0, mapName.length() - extension.length());
			connection.importMap(mapName, mapFile, this, false);
		}
		else
		{
			File dataFile = new File(file);
			connection.importFile(connection.checkFileName(dataFile.getName(), true), dataFile, type, this);
		}
	}

	public void handleKaliResponse(KaliResponse evt)
	{
		Object value = evt.getValue();
		final int status;
		if (evt.isOk())
		{
			if (value != null)
				System.out.println(value);
			verify(getActionName() + " done.");
			status = EXIT_SUCCESS;
		}
		else
		{
			// The server's value is shown when there is one, else the numeric response code, so
			// the message always has a second argument.
			System.err.println(MessageFormat.format(GUIResources.getText("errors", "{0} failed: {1}"),
				getActionName(), value != null ? value : Integer.valueOf(evt.getResponseCode())));
			status = StartupHandler.IMPORT_EXPORT_FAILED;
		}
		finish(status);
	}

	public void handleKaliUpdate(KaliUpdate evt)
	{
	}

	// The server went away before it answered
	public void connectionChanged(ConnectionChangeEvent event)
	{
		// Only a change to the disconnected state ends the run; other connection changes are
		// ignored.
		if (!event.getConnection().isConnected())
		{
			System.err.println(GUIResources.getText("errors", "The connection to the server was closed."));
			finish(StartupHandler.IMPORT_EXPORT_FAILED);
		}
	}

	public int run(String host, String port, String user, String pass, String id, String type, String file, String debug)
	{
		// A debug argument, even an empty one, turns the progress messages on.
		quiet = (debug == null);
		if (debug != null)
		{
			// -debug names the configuration of the debugging output
			try
			{
				CDebug.configure(debug);
			}
			catch (IOException err)
			{
				System.err.println("Could not configure debugging from " + debug + ": " + err.getMessage());
			}
		}
		// connect has already printed the reason when it returns null, so only the status is
		// returned here.
		connection = connect(host, port, user, pass, quiet);
		if (connection == null)
			return StartupHandler.IMPORT_EXPORT_FAILED;
		// Registered only after login, so a drop before this point is not seen here; a drop during
		// the request ends the wait through connectionChanged.
		connection.addConnectionListener(this);
		try
		{
			verify("Logged in - " + getActionName() + "...");
			// A throw here calls finish with a failure, so the wait below cannot block forever
			// when no request went out.
			doAction(id, type, file);
		}
		catch (Throwable t)
		{
			System.err.println(MessageFormat.format(GUIResources.getText("errors", "{0} failed: {1}"), getActionName(), t.getMessage()));
			finish(StartupHandler.IMPORT_EXPORT_FAILED);
		}
		synchronized (lock)
		{
			// The loop re-checks exitStatus, so a spurious wakeup does not end the wait. If finish
			// ran before this point, the loop does not wait at all.
			while (exitStatus == null)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException i)
				{
					// An interrupt ends the wait with exitStatus possibly still null, which the
					// return below maps to a failure.
					break;
				}
			}
		}
		connection.removeConnectionListener(this);
		connection.logout();
		// A null status, left only by an interrupt, counts as a failure.
		return exitStatus == null ? StartupHandler.IMPORT_EXPORT_FAILED : exitStatus.intValue();
	}

	/**
	 * The first status wins: if the answer reported success and the connection then closed, the
	 * run still returns 0. notifyAll wakes run's wait.
	 */
	private void finish(int status)
	{
		synchronized (lock)
		{
			if (exitStatus == null)
			{
				exitStatus = Integer.valueOf(status);
				lock.notifyAll();
			}
		}
	}

	private void verify(String text)
	{
		if (!quiet)
			System.err.println(text);
	}

	/**
	 * Connects and logs in as CInterMapperClientPropertySetter does (a guest login is tried when
	 * the user is refused). Host and port default to 127.0.0.1 and the default port.
	 * @return the logged-in connection, or null after printing why it failed
	 */
	static IMConnection connect(String host, String port, String user, String pass, boolean quiet)
	{
		// Headless is set before any connection object is created, so a command-line run does not
		// need a display.
		System.setProperty("java.awt.headless", "true");
		String hostName = (host == null) ? "127.0.0.1" : host;
		int portNumber = IMConnection.DEFAULT_PORT;
		try
		{
			if (port != null && !port.isBlank())
				portNumber = Integer.parseInt(port);
			InetAddress address = "localhost".equals(hostName) ? InetAddress.getLocalHost() : InetAddress.getByName(hostName);
			if (!quiet)
				System.err.println("Creating connection...");
			// String.valueOf of an InetAddress gives its "name/address" text, which is passed
			// along with the host name as given.
			IMConnection conn = new LogIMConnection(String.valueOf(address), hostName, portNumber);
			String loginResult = conn.login(new User(user, pass), true);
			// A non-blank result from login is the reason for refusal; the half-open connection is
			// closed before null is returned.
			if (loginResult != null && !loginResult.isBlank())
			{
				System.err.println("Access denied: " + loginResult);
				conn.disconnect();
				return null;
			}
			return conn;
		}
		catch (NumberFormatException parseError)
		{
			// Only Integer.parseInt throws this here: a port such as "80a" ends the attempt before
			// any lookup is made.
			System.err.println("Invalid port number specification: " + parseError.getMessage());
		}
		catch (Throwable t)
		{
			System.err.println("Could not connect to \"" + hostName + "\": " + t.getMessage());
		}
		return null;
	}
}
