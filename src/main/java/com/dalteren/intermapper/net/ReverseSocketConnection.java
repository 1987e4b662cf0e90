package com.dalteren.intermapper.net;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.kali.KaliEventDispatchThread;
import com.dalteren.net.SocketFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;

/**
 * This class is part of the network classes that keep track of TCP/IP
 * connections to servers. It specifically handles "reverse" connections where
 * the client listens on socket for connections from the server.
 */

public class ReverseSocketConnection extends SocketConnection {
	private ServerSocket listenSocket;

	private String remoteHost;

	public ReverseSocketConnection(int port) {
		super(GUIResources.getText("label", "Reverse"), port);
	}

	/**
	 * Each call waits at most 5 s in accept(). A timeout is an InterruptedIOException, so it is
	 * rethrown with the listen socket still open, and the next call retries on the same socket.
	 */
	@Override
	protected void connect(IMConnection connection) throws IOException {
		try {
			connected = false;
			error = null; // flag that there wasn't any error yet.
			if (listenSocket == null) {
				SocketFactory factory = null;
				if (listenSocket == null) {
					factory = SocketFactory.getUnsecureSocketFactory();
					// A backlog of 1 is enough because only one server connection is accepted per
					// listen socket.
					listenSocket = factory.createServerSocket(port, 1);
				}
				listenSocket.setSoTimeout(5000); // give a short timeout
			}
			skt = listenSocket.accept(); // actually wait for connection from
											// server.

			remoteHost = skt.getInetAddress().getHostName();
			// If no host name is available, the numeric address is used instead.
			if (remoteHost == null || remoteHost.length() == 0)
				remoteHost = skt.getInetAddress().getHostAddress();

			receiver = new KaliEventDispatchThread(connection, skt
					.getInputStream());
			receiver.setLog(log);
			receiver.start();

			out = createWriter(skt.getOutputStream());
			connected = true;
			// After the one server connection arrives, the listen socket is closed, so a later
			// connect() binds a new one.
			try {
				listenSocket.close();
				listenSocket = null;
			} catch (IOException err) {
				CDebug.warn(log,
						"Exception while closing ServerSocket in ReverseSocketConnection.connect(): "
								+ err.getMessage());
			}
		} catch (InterruptedIOException err) {
			throw err; // don't close if it was just an interruption
		} catch (IOException err) {
			close();
			throw err;
		} finally {
			// Recomputed on every exit path, so the flag is true only when the socket, writer and
			// receiver all exist.
			connected = (skt != null && out != null && receiver != null);
		}
	}

	@Override
	protected void close() {
		if (listenSocket != null) {
			try {
				listenSocket.close();
			} catch (IOException err) {
				CDebug.warn(log,
						"Exception while closing ServerSocket in ReverseSocketConnection.close(): "
								+ err.getMessage());
			}
			listenSocket = null;
		}
		super.close();
		// Clearing this makes getHost() return the base host again.
		remoteHost = null;
	}

	@Override
	public String getHost() {
		return remoteHost == null ? super.getHost() : remoteHost;
	}
}
