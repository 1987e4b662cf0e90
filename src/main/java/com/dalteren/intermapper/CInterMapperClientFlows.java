/*
 * Runs one command through the server's flows extension from the command line and turns the
 * outcome into a process exit status. The calling thread logs in, asks again for the extension
 * list, and then waits on lock until exitStatus is set. The list reply picks an extension offering
 * the flows context and asks the connection to run it, with this object as both responder and
 * extension. When start gets the extension's streams, a daemon thread writes the command, copies
 * the reply to standard output and calls finish. Every ending (a refused run, no extension, an I/O
 * error or end of stream) sets the status through finish, and the first status wins.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.ext.Context;
import com.dalteren.intermapper.ext.ContextInfo;
import com.dalteren.intermapper.ext.Extension;
import com.dalteren.intermapper.ext.ExtensionInfo;
import com.dalteren.intermapper.ext.ExtensionListener;
import com.dalteren.intermapper.ext.NetFlowContext;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.ExtensionListParser;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Command-line flows mode (-flows:COMMAND): logs in, runs the server's flows extension the way the
 * flow window does, sends it the command as one line, prints its reply until the server closes
 * the stream, and returns the exit status.
 */
public final class CInterMapperClientFlows implements Extension, KaliEventResponder
{
	private static final int EXIT_SUCCESS = 0;
	private static final int EXIT_FAILURE = 1;
	/** How long the server may take to start the extension, in ms */
	private static final long START_TIMEOUT = 60000L;

	/** Guards exitStatus; run waits on it. */
	private final Object lock = new Object();
	/**
	 * Null until the outcome is known; it is set only under lock, and run reads it to decide when
	 * to stop waiting.
	 */
	private Integer exitStatus;
	private IMConnection connection;
	private String command;
	private boolean quiet = true;
	/**
	 * Volatile because the reader thread clears it while run reads it in its wait loop.
	 */
	private volatile boolean running;

	public int run(String host, String port, String user, String pass, String flowsCommand, boolean debug)
	{
		quiet = !debug;
		command = flowsCommand;
		connection = CInterMapperClientImport.connect(host, port, user, pass, quiet);
		if (connection == null)
			return EXIT_FAILURE;
		verify("Logged in - looking for the flows extension...");
		// The extension list the login asked for may not have come yet, so it is asked for again,
		// past the property cache
		connection.setTagParser(ExtensionListParser.TAG, new ExtensionListParser());
		connection.getProperty("serverextensions", (KaliEventResponder) this::runFlowsExtension, false);
		long deadline = System.currentTimeMillis() + START_TIMEOUT;
		synchronized (lock)
		{
			while (exitStatus == null)
			{
				// A wait of 0 means no timeout, so once the extension is running the deadline no
				// longer applies and only finish ends the loop. For example, 45000 ms in and not
				// yet running gives a wait of 15000 ms.
				long wait = running ? 0 : deadline - System.currentTimeMillis();
				if (!running && wait <= 0)
				{
					System.err.println(GUIResources.getText("errors", "The flows extension did not start."));
					exitStatus = Integer.valueOf(EXIT_FAILURE);
					break;
				}
				try
				{
					lock.wait(wait);
				}
				catch (InterruptedException i)
				{
					// An interrupt can leave exitStatus null, which the return below turns into
					// failure.
					break;
				}
			}
		}
		connection.logout();
		return exitStatus == null ? EXIT_FAILURE : exitStatus.intValue();
	}

	/** Runs the extension that offers the flow window's context */
	private void runFlowsExtension(KaliResponse evt)
	{
		// The parser is only needed for this one reply.
		connection.removeTagParser(ExtensionListParser.TAG);
		ContextInfo flows = null;
		if (evt.isOk() && evt.getValue() instanceof Collection)
		{
			for (Object info : (Collection<?>) evt.getValue())
			{
				// The flows == null test stops the search at the first matching context, so later
				// extensions never replace it; the type is matched ignoring case.
				for (Iterator<ContextInfo> itr = ((ExtensionInfo) info).getContexts(); flows == null && itr.hasNext(); )
				{
					ContextInfo context = itr.next();
					if (NetFlowContext.TYPE.equalsIgnoreCase(context.getType()))
						flows = context;
				}
			}
		}
		if (flows == null)
		{
			System.err.println(GUIResources.getText("errors", "The server offers no flows extension."));
			finish(EXIT_FAILURE);
		}
		else
		{
			verify("Running " + flows.getExtensionID() + "...");
			connection.runExtension(flows.getExtensionID(), this, this);
		}
	}

	/** The answer to the request to run the extension */
	public void handleKaliResponse(KaliResponse evt)
	{
		Object value = evt.getValue();
		// Only a refusal is handled here; on success the outcome comes from the reader thread that
		// start launches.
		if (!evt.isOk())
		{
			System.err.println(MessageFormat.format(GUIResources.getText("errors", "{0} failed: {1}"),
				"flows:" + command, value != null ? value : Integer.valueOf(evt.getResponseCode())));
			finish(EXIT_FAILURE);
		}
	}

	/** Sends the command and prints the reply on a thread of its own */
	public void start(final InputStream in, final OutputStream out, final Logger debug)
	{
		// Set before the thread starts, so the waiting run switches to an untimed wait.
		running = true;
		Thread reader = new Thread("flows:" + command)
		{
			public void run()
			{
				int status = EXIT_SUCCESS;
				try
				{
					out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
					byte[] buf = new byte[4096];
					// Read returns -1 only at end of stream, so output is copied until the server
					// closes it.
					for (int n; (n = in.read(buf)) >= 0; )
						System.out.write(buf, 0, n);
					System.out.flush();
				}
				catch (IOException e)
				{
					System.err.println(e.getMessage());
					status = EXIT_FAILURE;
				}
				finally
				{
					running = false;
					try { in.close(); } catch (IOException e) {}
					try { out.close(); } catch (IOException e) {}
					// If run already gave up on the deadline, this status is ignored.
					finish(status);
				}
			}
		};
		// A daemon thread, so a read that is still blocked does not keep the JVM alive after run
		// returns.
		reader.setDaemon(true);
		reader.start();
	}

	public void stop()
	{
		running = false;
	}

	public boolean isRunning()
	{
		return running;
	}

	public JComponent getComponent(Context context)
	{
		return null;
	}

	public void addExtensionListener(ExtensionListener l)
	{
	}

	public void removeExtensionListener(ExtensionListener l)
	{
	}

	private void finish(int status)
	{
		synchronized (lock)
		{
			// The first caller decides the exit status, and later calls change nothing.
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
}
