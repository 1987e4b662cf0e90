package com.dalteren.kali;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.io.Base64Util;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.Queue;
import com.dalteren.util.ThreadPool;
import com.dalteren.xml.XMLNameCache;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
* This class removes and parses element events from the InputStream and dispatches them using SwingUtilities.invokeLater(this).<p>
*
* The previous KaliUpdate is disposed when the next one arrives, releasing the XML attributes and event listeners it referenced.
*
*/
public final class KaliEventDispatchThread implements KaliEventListener, Runnable, ActionListener
{
	/******************************************************
	 *
	 * PUBLIC FIELDS and CONSTANTS
	 *
	 ******************************************************/

	/** Milliseconds it will wait before 'poking' the server. */
	public static final int POLL_DELAY = 125000;

	/** Milliseconds the connection will wait for a response to a command sent to the server before disconnecting. */
	public static final int RESPONSE_TIMEOUT = 30000;


	/******************************************************
	 *
	 * PRIVATE FIELDS
	 *
	 ******************************************************/

	/** The maximum number of event objects that are handled in each invocation of the <code>run</code> method. */
	private static final int EVENT_BATCH_SIZE = 50;

	private static final boolean DEBUG = false;

	private final InputStream instream;

	private final IMConnection connection;

	private final Map<Integer, KaliEventListener> listeners;

	/**
	 * One-shot timer, since the constructor turns repeats off. Every event re-arms it to
	 * POLL_DELAY, and a poll shortens it to RESPONSE_TIMEOUT. On expiry it calls actionPerformed
	 * on the Swing event dispatch thread.
	 */
	private final Timer pollTimer = new Timer(POLL_DELAY, this);

	// used for publishing updates from the Server to the UI and interested parties
	// all events MUST pass through this queue
	private final GUIEventDispatcher guiDispatcher = new GUIEventDispatcher(this);

	/** A count of the responses expected from the server but not yet received back. */
	private final NonBlockingSemaphore outstandingResponses = new NonBlockingSemaphore();

	/**
	 * Cleared once the parser has stopped and the queue is drained. After that, responses no
	 * longer reach listeners and poll() sends nothing.
	 */
	private volatile boolean running;

	/**
	 * Set when the Parser is constructed, before its thread runs, so run() cannot see it false and
	 * shut down before parsing has begun.
	 */
	private volatile boolean parsing;

	private KaliEventParser parser;

	private Base64Util fileUtil;

	private boolean closeStreamWhenDone;

	private int nextEventID;

	/**
	 * True from a poll until the next event arrives. A timer expiry while it is set reports the
	 * server as not responding.
	 */
	private boolean sentCommand;

	private boolean keepAlive;

	private String logger;


	/******************************************************
	 *
	 * CONSTRUCTORS
	 *
	 ******************************************************/

	/**
	 * Constructs an <code>KaliEventDispatchThread</code> instance.
	 *
	 * @param imConnection The InterMapper <code>Connection</code> assosciated with this instance.
	 * @param stream The InputStream for event streaming to the Swing event dispatch thread.
	 */
	public KaliEventDispatchThread(IMConnection imConnection, InputStream stream)
	{
		this(imConnection, stream, null);
	}

	/**
	* Constructs an <code>KaliEventDispatchThread</code> instance that continues the response IDs of a previous instance.
	*
	* @param imConnection The InterMapper <code>Connection</code> assosciated with this instance.
	* @param stream The InputStream for event streaming to the Swing event dispatch thread.
	* @param oldThread The previous dispatcher whose next response ID is taken over, or null.
	*/
	public KaliEventDispatchThread(IMConnection imConnection, InputStream stream, KaliEventDispatchThread oldThread)
	{
		pollTimer.setRepeats(false);
		listeners = new HashMap<>(10);
		instream = stream;
	    running = true;
		keepAlive = true;
		// Calling nextTag() on the old instance also uses up that ID there, so the two dispatchers
		// never hand out the same response ID.
		if(oldThread != null)
		{
			//Start off with the next usable ID for continuity.
			nextEventID = oldThread.nextTag();
		}
		else
		{
			nextEventID = 0;
		}

		connection = imConnection;
		logger = imConnection.toString();
	}

	public void setLog(String log)
	{
		logger = log;
	}

	/**
	* Increases the number of responses expected from the server.
	*/
	public void incrementResponsesExpected()
	{
		outstandingResponses.increment();
	}

	/**
	* Decreases the number of responses expected from the server.
	*/
	public void decrementResponsesExpected()
	{
		outstandingResponses.decrement();
	}

	/**
	* Sets whether this <code>KaliEventDispatchThread</code> should keep sending period commands for updates from the server.
	*/
	public void setKeepAlive(boolean alive)
	{
		keepAlive = alive;
		// With keep-alive off and no responses pending, nothing more is awaited, so a DONE update
		// is queued to wind down.
		if((!keepAlive) && (outstandingResponses.isClear()))
		{
			done();
		}
	}

	/**
	* Starts processing events.
	*/
	public void start()
	{
		CDebug.debug(logger, "InterMapper RemoteAccess EventDispatchThread starting.");
		if(CDebug.ASSERT(logger, instream != null, "There's no input stream for XML events!!!"))
		{
			// Parsing runs on a daemon pool thread. Dispatching happens on the Swing event
			// dispatch thread through run().
			ThreadPool.runDaemon(new Parser(), "Event Parsing Thread for " + connection);
		}
	}

	/**
	 * Kept until the next update arrives and disposed then, so at most one update is held here.
	 */
	private KaliUpdate lastUpdate = null;

	/**
	* Dispatches events from the stream.
	*/
	public void run()
	{
		long start = -1;
		int i = 0;
		boolean runAgain;

		do
		{
			KaliEvent evt;

			// Pop and emptiness test share the queue lock, so runAgain reflects the queue right
			// after this pop.
			synchronized(guiDispatcher.getLock())
			{
				evt = guiDispatcher.pop();
				runAgain = !guiDispatcher.isEmpty();
			}

			if(evt != null)
			{
				// updates carry the id -100, responses carry the id of the command that solicited them
				int id = evt.getID();

				switch(id)
				{
					case -100: // Server-originated hints from connection status and state
					{
						KaliUpdate update = (KaliUpdate) evt;

						// lastUpdate may hold a reference for a very long time, so release it explicitly
						if(lastUpdate != null)
						{
							lastUpdate.dispose();
						}

						lastUpdate = update;

						// A VERSION update triggers another version request instead of going to
						// the connection. That keeps the poll cycle going.
						if(update.getType() == KaliUpdate.VERSION)
						{
							poll();
						}
						else
						{
							if(CDebug.isEnabledFor(logger, 0))
							{
								CDebug.debug(logger, update.toString());
							}

							try
							{
								connection.handleKaliUpdate(update);
							}
							catch(RuntimeException ex)
							{
								// The parser back trace is logged before rethrowing, so the stream
								// position at the failure is recorded.
								logBackTrace(null);
								throw ex;
							}
						}
					}
					break;

					default: // response
					{
						KaliResponse response = (KaliResponse) evt;
						if(CDebug.isEnabledFor(logger, 0))
						{
							String respStr = response.toString();
							// Passwords are masked before the response text reaches the log.
							if (respStr.indexOf(passwordKey) >= 0)
							{
								respStr = redactPasswords(respStr);
							}
							CDebug.debug(logger, respStr);
						}

						// Every response lowers the pending count, whether or not a listener
						// claims it.
						outstandingResponses.decrement();

						if(running)
						{
							KaliEventListener l;
							// getListener removes the entry, so each listener gets at most one
							// response for its ID.
							if((l = getListener(id)) != null)
							{
							    try
							    {
										l.handleKaliResponse(response);
							    }
								catch(RuntimeException ex)
							    {
									    logBackTrace(null);
									    throw ex;
							    }
							}
							else if(response.getResponseCode() >= 400)
							{
								KaliDebug.handleError(response);
							}
						}
					}
					break;
				}
			}
		} while(runAgain && (i++ < EVENT_BATCH_SIZE));

		// this check must occur before the event verification below
		if(running && !parsing && guiDispatcher.isEmpty())
		{
			running = false;
		}

		// ---- verify events are still flowing ----

		if((running) && (keepAlive || (!outstandingResponses.isClear())))
		{
			// Only reschedules while events remain. An empty queue is restarted by push(), which
			// schedules run() when it adds to an empty queue.
			if(running && runAgain)
			{
				SwingUtilities.invokeLater(this); // poll for more events
			}
		}
		else
		{
			// indicate no more reponses are expected
			close();
		}
	}

	/**
	* This is called whenever the poll timer goes off without an event having
	* arrived from the IM event stream.
	*/
	public void actionPerformed(ActionEvent e)
	{
		// A timer expiry means no event arrived within the current delay.
		noEvent();
	}

	/**
	* Sends a <code>KaliUpdate</code> done event.
	*/
	public void done()
	{
		CDebug.debug(logger, "InterMapper RemoteAccess event dispatcher remaining events: " + guiDispatcher);
		// Queues DONE only while running, so a stopped dispatcher never receives one.
		if(running)
		{
			KaliAttributes attr = new KaliAttributes(4);
			attr.put(XMLNameCache.getCache().get("time"), (new Date()).toString());
			pushEvent(new KaliUpdate(KaliUpdate.DONE, null, "InterMapper RemoteAccess EventDispatchThread.done()", attr));
		}
	}

	/**
	* Adds an event to the processing queue and notifies the event dispatch thread to handle it.
	*/
	private void pushEvent(KaliEvent event)
	{
		guiDispatcher.push(event);
	}

	/**
	* Sets the file used to save an InputStream for a file being sent from the server.
	*
	* @param filename A String with the name of the file tag the file is associated with.
	* @param outputFile The file to save the stream to.
	*/
	public void redirectFile(String filename, File outputFile)
	{
		if(fileUtil != null)
		{
			fileUtil.redirectFile(filename, outputFile);
		}
	}

	/**
	* Sets the OutputStream used to save an InputStream for a file being sent from the server.
	*
	* @param filename A String with the name of the file tag the file is associated with.
	* @param stream The stream to save the file to.
	*/
	public void redirectFile(String filename, OutputStream stream)
	{
		if(fileUtil != null)
		{
			fileUtil.redirectFile(filename, stream);
		}
	}

	/**
	* Adds a parser used to parse the content of an element into an object.  The object is then passed to a listener.
	*
	* @param tag The tag of the element to be parsed.
	* @param handler The KaliElementHandler instance to do the parsing.
	*/
	public void addContentHandler(String tag, KaliElementHandler handler)
	{
		if(parser != null) parser.putParser(tag, handler);
	}

	/**
	* Gets the parser used to parse the content of an element into an object.
	*
	* @param tag The tag of the element to be parsed.
	* @return the KaliElementHandler instance that does the parsing.
	*/
	public KaliElementHandler getContentHandler(String tag)
	{
		KaliElementHandler handler;
		if(parser != null)
		{
			handler = parser.getParser(tag);
		}
		else
		{
			handler = null;
		}
		return handler;
	}

	/**
	* Removes a parser, used to parse the content of an element into an object when the element is parsed, for the specified tag.
	*
	* @param tag The tag of the element that the parser will no longer parse.
	*/
	public void removeContentHandler(String tag)
	{
		if(parser != null) parser.removeParser(tag);
	}

	/**
	* Stores a KaliEventListener associated with a response ID generated by <code>nextTag()</code>.
	*
	* @param listener The KaliEventListener instance to be notified when a KaliResponse event with a response ID that matches the tag generate by this method is received.
	* @return The response ID associated the KaliEventListener.
	*/
	public int registerResponseListener(KaliEventListener listener)
	{
		// The ID is used up even when the listener is null.
		int tag = nextTag();
		if(listener != null)
		{
			listeners.put(tag, listener);
		}
		return tag;
	}

	/**
	* Gets a KaliEventListener associated with a response ID generated by <code>nextTag()</code> and removes it from the list of tracked KaliEventListeners.
	*
	* @param tag The response ID associated with the KaliEventListener.
	* @return The KaliEventListener or null if one was not registered with the tag <code>id</code>.
	*/
	public KaliEventListener getListener(int tag)
	{
		return listeners.remove(Integer.valueOf(tag));
	}

	public void setCloseStreamWhenDone(boolean closeWhenDone)
	{
		closeStreamWhenDone = closeWhenDone;
	}

	public boolean willCloseStreamWhenDone()
	{
		return closeStreamWhenDone;
	}

	// check up on the server every 125 sec.
	private void restartPolling()
	{
		// Any event proves the server is alive, so the long delay is restored and the pending-poll
		// flag cleared.
		pollTimer.setDelay(POLL_DELAY);
		pollTimer.restart();
		sentCommand = false;
	}

	public void handleKaliResponse(KaliResponse evt)
	{
		restartPolling();
	}

	public void handleKaliUpdate(KaliUpdate evt)
	{
		restartPolling();
		if(evt.getType() == KaliUpdate.VERSION)
		{
			poll();
		}
	}

	// if version() throws an IOException, we have just been disconnected from
	// the server, and this should gracefully indicate that.
	public void poll()
	{
		if((keepAlive) && (running))
		{
			try
			{
				// The request also registers this object as the response listener. Its response
				// reaches handleKaliResponse and restarts polling.
				connection.version(this);
			}
			catch(IOException io)
			{
				// On a send failure the connection is dropped, but the timer is still set below.
				connection.disconnect(CUtils.escapeXML(io.getMessage()));
			}

			// After a poll the server has RESPONSE_TIMEOUT (30 s) to answer before noEvent reports
			// a disconnect.
			pollTimer.setDelay(RESPONSE_TIMEOUT);
			pollTimer.restart();
			sentCommand = true;
		}
	}

	/**
	* Logs the parser's back trace to the given stream.
	*/
	public void logBackTrace(OutputStream out)
	{
		if(parser != null)
		{
			parser.logBackTrace(out);
		}
		else
		{
			CDebug.error(logger, "Cannot logBackTrace() - KaliParser is null.");
		}
	}

	/**
	* Gets an identifying tag using the next response ID.
	*
	* @return The next response ID.
	*/
	public int nextTag()
	{
		return(nextEventID++);
	}

	private void noEvent()
	{
		// While the parser is in the middle of a KR or KU element, data is still arriving, so the
		// expiry is ignored. Once the parser is gone, expiries do nothing.
		if((parser != null) && (!parser.isBusy()))
		{
			if((keepAlive) && (!sentCommand))
			{
				poll();
			}
			else
			{
				// The disconnect is marked as retryable.
				KaliAttributes attr = new KaliAttributes(4);
				attr.put(XMLNameCache.getCache().get("retry"), Boolean.TRUE.toString());
				pushEvent(new KaliUpdate(KaliUpdate.DISCONNECT, null, "The server is not responding.", attr));
			}
		}
	}

	/**
	* This method is called from run() when the run() method will not be invoked again.
	*/
	private void close()
	{
		if((willCloseStreamWhenDone()) && (instream != null))
		{
			try
			{
				instream.close();
			}
			catch(IOException io)
			{
				CDebug.error(logger, "instream.close() error in InterMapper RemoteAccess event dispatcher: ", io);
			}
		}


		// clear() also wakes a parser thread blocked in push() on a full queue.
		pollTimer.stop();

		guiDispatcher.clear();

		listeners.clear();
		CDebug.debug(logger, "InterMapper RemoteAccess event dispatcher done.");
	}

	private class Parser implements Runnable
	{
		Parser()
		{
			parsing = true;
		}

		public void run()
		{
			CDebug.debug(logger, "Event Parser running.");

			KaliProtocolReader reader = new KaliProtocolReader();
			// Drops any events left from before this parse run.
			guiDispatcher.clear();

			// build the parser
			parser = new KaliEventParser(guiDispatcher, connection, reader);
			fileUtil = parser.getBase64Util();

			Throwable exception = null;
			String err_status = null;
			String err_reason = null;
			String err_title = null;

			try
			{
				parsing = true;

				CDebug.debug(logger, "Event Parser started.");

				// reader is a envelope parser
				// parser is the kali protocol parser
				reader.parse(instream);

				parsing = false;

				KaliAttributes attr = new KaliAttributes(4);
				attr.put(XMLNameCache.getCache().get("time"), (new Date()).toString());
				// A normal end of stream is reported as DONE, not DISCONNECT.
				pushEvent(new KaliUpdate(KaliUpdate.DONE, null, "disconnected", attr));
				CDebug.debug(logger, "parsing done");
			}
			catch(ParseException pe)
			{
				// This message means the peer did not send XML at all, so a format error is
				// reported instead of a lost connection.
				if(pe.getMessage().startsWith("Invalid XML: no start-tag found"))
				{
					CDebug.warn(logger, pe.getMessage(), pe.getCause());

					err_status = GUIResources.getText("errors", "Could not communicate with {0}.");
					err_status = MessageFormat.format(err_status, connection);
					err_reason = GUIResources.getText("errors", "The server response does not appear to be in the right format.\nAnother server may be running there.");
				}
				else
				{
					Throwable innerEx = pe.getCause();
					if(innerEx instanceof EOFException)
					{
						err_status = pe.getMessage();
						err_reason = innerEx.getMessage();
					}
					else if(innerEx != null)
					{
						// Socket and SSL failures found in the cause chain only log a warning. The
						// finally block still queues a DISCONNECT.
						if(canHandle(innerEx, logger))
						{
							if(running)
							{
								err_reason = innerEx.getMessage();
								CDebug.warn(logger, "Handling ParseException: '" + err_reason + "' in KaliEventDispatchThread.");
							}
						}
						else
						{
							exception = innerEx;
						}
					}
					else
					{
						exception = pe;
					}
				}
			}
			catch(InterruptedIOException timeout)
			{
				err_reason = timeout.getMessage();
				err_title = GUIResources.getText("errors", "Timed out");
			}
			catch(IOException ioe)
			{
				if(running)
				{
					err_reason = ioe.getMessage();
					if(canHandle(ioe, logger))
					{
						CDebug.warn(logger, "Handling " + err_reason + " in KaliEventDispatchThread.");
						// The finally block still runs, and with err_reason set it queues a
						// DISCONNECT without a dialog.
						return;
					}

					err_title = GUIResources.getText("errors", "Connection lost");
					exception = ioe;

					if(parser != null)
					{
						parser.logBackTrace();
					}
					else
					{
						CDebug.error(logger, "KaliParser is null");
						reader.logBackTrace();
					}
				}
			}
			catch(Throwable exc)
			{
				if(running)
				{
					if(parser != null)
					{
						parser.logBackTrace();
					}
					else
					{
						CDebug.error(logger, "KaliParser is null");
						reader.logBackTrace();
					}
					CDebug.error(logger, "An Exception was thrown while parsing streaming XML events.");
				}
				CDebug.info(logger, "An Exception occurred while parsing kali protocol.", exc);
				exception = exc;
			}
			finally
			{
				parsing = false;
				// Once dispatching has stopped, failures are not reported at all.
				if(running)
				{
					if(err_status == null)
					{
						err_status = GUIResources.getText("errors", "Lost connection to {0}.");
						err_status = MessageFormat.format(err_status, connection);
					}

					if(exception != null)
					{
						CDebug.handleException(logger, exception);
					}
					else if((err_reason != null) && (err_title != null))
					{
						String err_reason_LC = err_reason.toLowerCase();
						if(err_reason_LC.contains("recv fail"))
						{
							err_reason = GUIResources.getText("errors", "Connection reset (recv fail).");
						}
						OptionDialogFactory.showMessageDialogLater(err_status, err_reason, err_title, JOptionPane.WARNING_MESSAGE);
					}

					// Reason fallback order: exception message, then exception class name, then
					// the title.
					if(err_reason == null)
					{
						if(exception != null)
						{
							err_reason = exception.getMessage();
							if(err_reason == null)
							{
								err_reason = exception.getClass().getName();
							}
						}
						else
						{
							err_reason = err_title;
						}
					}

					// If no reason could be found, no DISCONNECT is queued.
					if(err_reason != null)
					{
						String err_reason_LC = err_reason.toLowerCase();
						if(err_reason_LC.contains("recv fail"))
						{
							err_reason = GUIResources.getText("errors", "Connection reset (recv fail).");
						}

						//TODO: localize
						KaliAttributes attr = new KaliAttributes(4);
						attr.put(XMLNameCache.getCache().get("retry"), Boolean.TRUE.toString());
						KaliUpdate update = new KaliUpdate(KaliUpdate.DISCONNECT, null, err_reason, attr);
						CDebug.info(logger, "Created KaliUpdate for an Exception: " + update);
						pushEvent(update);
					}
				}

				// With these cleared, noEvent, redirectFile and the content-handler methods do
				// nothing.
				parser = null;
				fileUtil = null;
				CDebug.debug(logger, "Event Parser ended.");
			}
		}
	}

	private static boolean canHandle(Throwable error, String logger)
	{
		boolean handle = false;
		Throwable t = error;
		Throwable prevT = null;

		// Walks the cause chain until it finds a socket or SSL exception. The prevT check stops an
		// exception that is its own cause from looping forever.
		for(; (!handle) && (t != null) && (prevT != t);)
		{
			handle = (t instanceof SocketException) || (t instanceof SSLException);

			prevT = t;
			t = t.getCause();
		}

		if(handle)
		{
			StringBuilder msg = new StringBuilder();
			msg.append("Handling: ").append(error);
			// t is now the cause of the matching exception, not the match itself.
			if(t != null)
			{
				msg.append(" (").append(t).append(")");
			}
			msg.append(" in KaliEventDispatchThread.canHandle.");

			CDebug.warn(logger, msg.toString());
		}
		return handle;
	}

	// this class is all about managing the handoff of events between the
	// background parsing thread and the GUI event dispatcher
	private static class GUIEventDispatcher implements Queue<KaliEvent>
	{
		/**
		 * The parser thread blocks when an add brings the queue to this size.
		 */
		private static final int MAX_QUEUE_SIZE = 500;

		/**
		 * 375 for a limit of 500. Blocked producers are woken only when a pop brings the size down
		 * from above it to at or below it.
		 */
		private static final int QUEUE_SIZE_THRESHOLD = Math.max((MAX_QUEUE_SIZE * 3) / 4, 4);

		/**
		 * Latest MAPSTATUS_CHANGE per map target ID, waiting behind the one entry already queued
		 * for that map.
		 */
		private final HashMap<String, KaliUpdate> mapStatusChangeUpdates = new HashMap<>(4);

		private final ArrayDeque<KaliEvent> queue = new ArrayDeque<>(MAX_QUEUE_SIZE);

		private final KaliEventDispatchThread kaliEventDispatcher;

		private GUIEventDispatcher(KaliEventDispatchThread dispatcher)
		{
			kaliEventDispatcher = dispatcher;
		}

		private void trace(String message)
		{
			// tracing is switched off
		}

		private String getMapStatusUpdateMap(final KaliEvent e)
		{
			String result = null;

			if(e instanceof KaliUpdate)
			{
				final KaliUpdate u = (KaliUpdate) e;

				if(u.getType() == KaliUpdate.MAPSTATUS_CHANGE)
				{
					result = u.getTargetID().toString();
				}
			}
			return result;
		}

		private boolean preFilter(final KaliEvent e)
		{
			boolean result = false;

			final String m = getMapStatusUpdateMap(e);
			// The first change for a map is queued and stored. Later ones only replace the stored
			// copy. Example: A1, A2, A3 for map A leave only A1 queued, and popping it returns A3.
			KaliUpdate previous = (m != null) ? mapStatusChangeUpdates.put(m, (KaliUpdate) e) : null;

			if(previous != null)
			{
				result = true;
			}
			return result;
		}

		@Override
		public final void push(KaliEvent currentEvent)
		{
			KaliEvent hotEvent = currentEvent;

			kaliEventDispatcher.restartPolling();

			synchronized(queue)
			{
				int size = queue.size();

				// Measured before the add. Only a push onto an empty queue schedules the
				// dispatcher.
				boolean wasEmpty = size == 0;
				boolean onEDT = SwingUtilities.isEventDispatchThread();

				// a map status change already queued for the same map is replaced instead of queued again
				if(!preFilter(hotEvent))
				{
					queue.addLast(hotEvent);
					trace("Put event to queue (new-size=" + ++size + ", limit=" + MAX_QUEUE_SIZE + ") new event: " + hotEvent);
				}
				if(wasEmpty)
				{
					trace("invoking kaliEventDispatcher as queue was empty");
					SwingUtilities.invokeLater(kaliEventDispatcher);
				}
				else
				{
					{
						// if there is no free space and we are not on the event dispatch thread
						// where the consumer runs
						if((size >= MAX_QUEUE_SIZE) && (!onEDT))
						{
							try
							{
								// queue limit reached block event parser until event dispatcher has processed some events
								trace("waiting on event dispatch thread for space in queue");
								queue.wait();
								trace("waited on event dispatch thread space in queue not available");
							}
							catch(final InterruptedException ex)
							{
							}
						}
					}
				}
			}
		}

		private KaliEvent postFilter(final KaliEvent e)
		{
			final String m = getMapStatusUpdateMap(e);
			final KaliUpdate u = (m != null) ? mapStatusChangeUpdates.remove(m) : null;
			return (u != null) ? u : e;
		}

		private KaliUpdate lastUpdate = null;

		@Override
		public KaliEvent pop()
		{
			synchronized(queue)
			{
				KaliEvent result = null;
				final int oldSize = queue.size();
				while(!queue.isEmpty())
				{
					// Swaps a queued map status change for the newest stored one, and drops the stored
					// one even when it is skipped, so later changes for its map are queued again.
					result = postFilter(queue.removeFirst());
					// Skips queued events equal to the update returned last time, but never a device
					// change: its device's entry can equal an older state's, and it carries the newest.
					if(lastUpdate == null || lastUpdate.getType() == KaliUpdate.DEVICE_CHANGE || !lastUpdate.equals(result))
					{
						break;
					}
				}
				final int newSize = queue.size();
				if((oldSize > QUEUE_SIZE_THRESHOLD) && (newSize <= QUEUE_SIZE_THRESHOLD))
				{
					trace("space available in queue - notifying queue producers");
					queue.notifyAll();
				}
				lastUpdate = result instanceof KaliUpdate ? (KaliUpdate) result : null;
				return result;
			}
		}

		@Override
		public final void clear()
		{
			synchronized(queue)
			{
				queue.clear();
				queue.notifyAll();
			}
		}

		@Override
		public final boolean isEmpty()
		{
			synchronized(queue)
			{
				return queue.isEmpty();
			}
		}

		private Object getLock()
		{
			return queue;
		}

		@Override
		public final String toString()
		{
			synchronized(queue)
			{
				return queue.toString();
			}
		}
	}

	static final String passwordKey = "password";
	static final String redactedStr = "<redacted>";

	/**
	 * Masks the value after "password" when it is followed by one or two of = ' " >. Example:
	 * password="abc" becomes password="<redacted>", and a bare password= at the end gets
	 * <redacted> inserted. Occurrences followed by other characters are left as they are.
	 */
	public static String redactPasswords(String debugText)
	{

		int index = debugText.indexOf(passwordKey);
		if (index >= 0)
		{
			StringBuilder buff = new StringBuilder(debugText);
			boolean modified = false;
			int k;
			while (index >= 0)
			{
				k = index + passwordKey.length();
				// Check to see that there are no more characters as if password is the last string in the text
				if (k < buff.length())
				{
					// loop through all quotes or quote signs in different xml permutations for the word password
					// the permutations also explain the loop at varying ranges
					// 'password', \',\",<password>,='<>""
					if ("='\">".indexOf(buff.charAt(k)) >= 0) // check the first next character
					{
						// secondly check for permutations like '\' or \" or \<  or \> or \='  or \=" 
						k++;
						if (k < buff.length())
						{
							if ("='\">".indexOf(buff.charAt(k)) >= 0)
							{
								k++;
							}
						}
						int t = k;

						// now look for the permutations that follow the prior range
						// ' '  " "  < > , =
						while (t < buff.length() && (" ,}'\"<".indexOf(buff.charAt(t)) < 0))
						{
							t++;
						}
						if (t > k)
						{
							buff.replace(k, t, redactedStr);
						}
						else
						{
							buff.insert(k, redactedStr);
						}
						// The search resumes after the inserted text, so it can never match the
						// same spot again.
						k = k + redactedStr.length();
						modified = true;
					}
				}
				index = buff.indexOf(passwordKey, k);
			}
			if (modified)
			{
				debugText = buff.toString();
			}
		}
		return debugText;
	}
}
