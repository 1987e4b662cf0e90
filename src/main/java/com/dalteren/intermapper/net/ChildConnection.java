/*
 * Opens a second login to the parent connection's host and port and registers itself with that
 * parent. Its socket is used to run server-side extensions. Login always uses the temporary
 * one-time-password type: initConnection connects the socket on a daemon thread, optionally sends
 * the locale, calls login and waits on this object for the result. handleKaliResponse ends the
 * login on authorization failures and otherwise switches to DIGEST-MD5. Base connection steps such
 * as logout actions, sound sets, user-info loading, login preferences and certificate prompts are
 * disabled or auto-accepted. runExtension hands the socket's streams to an extension once the
 * server answers OK.
 */
package com.dalteren.intermapper.net;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.ext.Extension;
import com.dalteren.intermapper.prefs.LicenseInfo;
import com.dalteren.intermapper.sound.SoundSetList;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.ThreadPool;

import java.io.IOException;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
* A child connection, used for when an extension needs its own connection to the server.
*/
public final class
ChildConnection
	extends IMConnection
{
	public static final String TEMPORARY_OTP = "TEMPORARYOTP";

	protected
	ChildConnection( IMConnection parent, int numChild )
	{
		// Copies the parent's name, host and port; numChild only distinguishes the log name.
		super( parent.getName(), parent.getHost(), parent.getPort() );
		this.parent = parent;
		parent.addChildConnection( this );
		setLogName( log + " " + numChild );
	}

	protected final boolean
	isLogoutActionsEnabled()
	{
		return ( false );
	}

	protected final void
	propagateLicenses( Collection<LicenseInfo> licenses )
	{
		if ( parent != null )
		{
			// Licenses are reported through the parent, and dropped if there is none.
			parent.propagateLicenses( licenses );
		}
	}

	public final void
	openSoundSetList( SoundSetList list, KaliEventListener listener )
	{
	}

	public final synchronized void
	runExtension(String extensionID, Extension extension, KaliEventListener l)
	{
		// When checkConnection fails, the request is dropped and the listener is never called.
		if ( checkConnection() )
		{
		connection.runExtension(extensionID, new ExtensionRunner(extension, l));
		}
	}

	public final synchronized void
	handleKaliResponse( KaliResponse evt )
	{
		// If the authorization fails, don't keep retrying
		int responseCode = evt.getResponseCode();
		if (responseCode == KaliResponse.INVALID_PASS
			|| responseCode == KaliResponse.INVALID_USER
			|| responseCode == KaliResponse.UNAUTHORIZED)
		{
			String errMsg = null;
			// A rejected user or password after an earlier non-failure response to the temporary
			// OTP login gets a generic message. UNAUTHORIZED always uses the server's text, or the
			// invalid-login fallback if that text is blank.
			if( TEMPORARY_OTP.equals( previousAuthType) && (responseCode == KaliResponse.INVALID_PASS || responseCode == KaliResponse.INVALID_USER))
			{
				errMsg = GUIResources.getText( "errors", "Unable to authenticate connection.");
			}
			if( errMsg == null)
			{
				errMsg = evt.getValue().toString();
				if (errMsg == null || errMsg.trim().length() == 0)
				{
					errMsg = GUIResources.getText("errors", "Invalid login.");
				}

			}
			authType = null;

			setErrorMessage(errMsg);
			loginDone();
		}
		else
		{
			// The current auth type is recorded before switching, so a failure on a later response
			// takes the generic message above.
			previousAuthType = authType;
			authType = "DIGEST-MD5";
			super.handleKaliResponse(evt);
		}
	}

	public final void
	handleKaliUpdate( KaliUpdate update )
	{
		int ID = update.getType();
		// A DONE update is swallowed while loginState is 0. Every other update reaches the
		// inherited handler.
		if (ID != KaliUpdate.DONE_ID || loginState != 0)
			super.handleKaliUpdate( update );
	}

	public final boolean
	confirmConnection( String subjectDN, String errMsg )
	{
		return ( true );
	}

	public synchronized void
	disconnect(String err, boolean sound)
	{
		// The flag stays true only during the inherited disconnect, and is cleared even if that
		// throws.
		reconnecting = true;
		try
		{
			super.disconnect(err, sound);
		}
		finally
		{
			reconnecting = false;
		}
	}

	public synchronized void
	reconnect(UserStack u)
	{
		// Only clears the flag; no new connection is attempted.
		reconnecting = false;
	}

	public void
	dispose()
	{
		// When called from the finalizer, only reset the state.
		if ( inFinalize )
		{
			reconnecting = false;
			setErrorMessage(null);
		}
		else
		{
			super.dispose();
		}
	}

	protected void
	finalize()
		throws Throwable
	{
		inFinalize = true;
		try
		{
			super.finalize();
		}
		finally
		{
			inFinalize = false;
		}
	}

	@SuppressWarnings( "unchecked" )
	protected String
	initConnection( String authMode, boolean checkPrefs )
		throws IOException
	{
		// Resetting this means a failure on the first response reports the server's own text.
		previousAuthType = null;
		String s;
		// Synchronization is required to ensure an accurate error message.
		// Assuming that the login has been synchronized against parent
		// and IMConnection aside from the Socket connection, synchronize
		// the connection and stage through the login process.
		synchronized (this.loginLock)
		{
			// Both loginLock and this are held. The waits below release only this, so other logins
			// stay blocked on loginLock.
			synchronized (this)
			{

			setErrorMessage(null);
			reconnecting = false;
			// -1 marks an unfinished login; the wait after login repeats while it stays -1.
			loginState = -1;
			serverSettingsCounter = 0;
			String errMsg = null;
			// The increment sits before the try and the decrement in finally, so the count stays
			// balanced even when a socket error is rethrown.
			loginSemaphore.increment();
			try {
				List<Integer> updates = new LinkedList<Integer>();
				// Subscribes only for update IDs that have no listener yet, so repeated logins do
				// not register twice.
				if (!hasKaliUpdateListener(KaliUpdate.DONE_ID))
					updates.add(KaliUpdate.DONE_ID);
				if (!hasKaliUpdateListener(KaliUpdate.DISCONNECT_ID))
					updates.add(KaliUpdate.DISCONNECT_ID);
				if (!updates.isEmpty())
				{
					int i = 0;
					int[] updateIDs = new int[updates.size()];
					for (Integer id: updates)
						if (id != null && i < updateIDs.length)
							updateIDs[i++] = id.intValue();
					addKaliUpdateListener(null, null, this, updateIDs);
				}
				// Connect to the server
				if (!connection.isConnected())
				{
					// Waits on this object in 30-second slices, ignoring interrupts, until the
					// connector is done. Its IOException, if any, propagates to the caller.
					IMConnection.SocketConnector connector = new IMConnection.SocketConnector(this);
					ThreadPool.runDaemon(connector, address + " Socket");
					// Block until connection is complete.
					while (!connector.isDone())
						try
						{
							wait(30000);  // Timeout, in case...
						}
						catch (InterruptedException ex)
						{
						}
					IOException ioerr = connector.getError();
					if (ioerr != null)
						throw ioerr;
				}
				errMsg = getErrorMessage();
				if (errMsg == null)
				{
					String name = getName();
					if (connection.isConnected())
						try
						{
							if (connection.isConnected())
							{
								// With no user, only the temporary OTP type is offered and "/" is
								// set as illegal. The locale is then sent, waiting at most 15
								// seconds for the semaphore.
								if ( !getUsers().isUser() )
								{
									NonBlockingSemaphore semaphore = new NonBlockingSemaphore();
									availableAuthTypes = Collections.singletonList( TEMPORARY_OTP);
									illegalChars = "/";
									setLocale( semaphore );
									semaphore.waitUntilClear(15000L);
									errMsg = getErrorMessage();
								}
								// Only authenticate if no errors occurred up to this point.
								if (errMsg == null)
								{
									authType = TEMPORARY_OTP;
									CDebug.debug(log, "KC_login with temporaryotp: "+new Date());
									// Waits up to 15 seconds, then, if loginState is still -1 with
									// no error, waits without limit until notified. An interrupt
									// abandons the wait and keeps the errMsg read so far.
									connection.login(currentUser.getName(), authType, this);
									wait( 15000 );
									errMsg = getErrorMessage();
									if (loginState == -1 && errMsg == null)
									{
										wait();		// pauses until notified
										errMsg = getErrorMessage();
									}
								}
							}
							else
							{
								// Reached only if the socket dropped between the two isConnected
								// checks.
								errMsg =
									MessageFormat.format(
										GUIResources.getText( "errors", "Unable to connect to {0}."),
										name
										);
							}
						}
						catch (InterruptedException ex)
						{
						}
				}
			}
			finally {
				// Make sure that this gets decremented whatever happens.
				loginSemaphore.decrement();
			}

			// Wait until all pending logins have finished.
			try
			{
				// Waits for every login counted on loginSemaphore to finish, not just this one.
				while( !loginSemaphore.isClear() )
				{
					wait();
				}
			}
			catch (InterruptedException e)
			{

			}

			String error = getErrorMessage();
			// An error recorded during the wait replaces the local one; null means no error was
			// recorded.
			if ((errMsg == null) || (error != null))
				errMsg = error;
			s = errMsg;
			}
		}
		return (s);
	}

	protected final void
	authenticate( User usr, List<String> realmList, String auth, Object challenge, KaliEventListener listener )
	{
		super.authenticate( usr, realmList, auth, challenge, listener);
		CDebug.debug( log, "KC_authenticate with temporaryotp: " + new Date() );
	}

	@Override
	protected final void
	initConnectionProperties()
	{
		// Don't get user info after login
	}

	protected final String[]
	getSupportedAuthTypes()
	{
		return ( TEMP_OTP_TYPE );
	}


	protected final KaliEventListener
	saveUserLoginPrefs(String prefPath, User user, KaliEventListener listener)
	{
		// Login preferences are not saved; the listener comes back unchanged.
		return (listener);
	}

	protected final void
	clearUserLoginPrefs(String prefPath)
	{
	}

	protected final SocketConnection
	createSocketConnection(String host, int port)
	{
		SocketConnection conn = super.createSocketConnection(host, port);
		if (conn != null)
			conn.setCloseOnFinalize(false);
		return conn;
	}

	protected final SocketConnection
	getDataConnection()
	{
		// The login socket also serves as the data connection.
		return ( connection );
	}

	/**
	 * On OK, starts the extension on the raw socket streams, with a logger named by hash string
	 * and extension class. A start failure or a non-OK reply shows an error dialog. The caller's
	 * listener, if any, always receives the response last.
	 */
	private class
	ExtensionRunner
		implements KaliEventResponder
	{
		@SuppressWarnings( "synthetic-access" )
		private
		ExtensionRunner( final Extension extension, final KaliEventListener listener )
		{
			this.extension = extension;
			this.listener = listener;
		}

		public final void
		handleKaliResponse( KaliResponse evt )
		{
			int response = evt.getResponseCode();
			String status = null;
			String reason = null;
			String extClassName = extension.getClass().getSimpleName();
			if (response == KaliResponse.OK)
			{
				Socket skt = getSocket();
				try
				{
					extension.start(skt.getInputStream(), skt.getOutputStream(), Logger.getLogger(getHashString() + " " + extClassName));
				}
				catch (IOException err)
				{
					status = GUIResources.getText("errors", "Could not start extension.");
					reason = err.getLocalizedMessage();
					// IOExceptions without a message are described by class name.
					if (reason == null)
						reason = MessageFormat.format(
							GUIResources.getText("errors", "A {0} occurred."),
							err.getClass().getName());
					CDebug.error("Extension", "Could not start " + extClassName, err);
					err.printStackTrace();
				}
			}
			else
			{
				status = GUIResources.getText("errors", "Could not start extension.");
				reason = evt.getValue().toString();
				if (reason == null || reason.trim().length() == 0)
				{
					// Blank server text falls back to a NOT_FOUND-specific message or a general
					// one.
					if (response == KaliResponse.NOT_FOUND)
						reason = GUIResources.getText("errors",
							"The InterMapper server is not configured to run the extension.");
					else
						reason = GUIResources.getText("errors",
							"The InterMapper server could not run the extension.");
				}
				// Only a refused request disconnects; a failed start after OK does not.
				disconnect();
			}
			if (status != null)
			{
				OptionDialogFactory.showMessageDialog(null, status, reason,
					GUIResources.getText("errors", "Extension Error"), JOptionPane.ERROR_MESSAGE);
			}
			if (listener != null)
				listener.handleKaliResponse(evt);
		}

		private final Extension extension;
		private final KaliEventListener listener;
	}

	private final IMConnection parent;
	private static final String[] TEMP_OTP_TYPE = new String[] { TEMPORARY_OTP };
	/**
	 * Auth type of the last non-failure response; it is checked on failure to choose the message.
	 */
	private String previousAuthType = null;
	/**
	 * True only while finalize runs, making dispose reset state instead of disposing.
	 */
	private boolean inFinalize;

}
