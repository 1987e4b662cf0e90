/*
 * Builds SSL client sockets that trust a peer when its certificate chain overlaps the certificates
 * in keyStore, and otherwise asks the user with a Swing yes/no dialog. The constructor fetches the
 * shared static SSLContext from getSSLContext and initialises it with CachingX509TrustManager, so
 * each construction re-initialises that same context. createServerSocketImpl reads the static
 * context directly and so relies on getSSLContext having run, as the constructor does. The static
 * cancelled flag is cleared by socket creation and set by checkChain when the user declines, so
 * wasCancelled reports on the latest handshake.
 */
package com.dalteren.net;

import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.X509TrustManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.swing.JOptionPane;

public class JSSESocketFactory extends SocketFactory {

	private final javax.net.SocketFactory factory;
	private static SSLContext context;
	private static boolean cancelled;

	public JSSESocketFactory(SecureRandom r) throws GeneralSecurityException {

		SSLContext ctx = getSSLContext();
		if (ctx == null)
			throw new GeneralSecurityException("Unable to create SSLContext.");

		// Passing null key managers means this side offers no certificate of its own.
		ctx.init(null/*km*/,
				 new TrustManager[] { new CachingX509TrustManager() },
				 r);

		factory = ctx.getSocketFactory();
	}

	protected ServerSocket createServerSocketImpl(int portNumber, int backlog) throws IOException {

		ServerSocket serverSocket =
			context.getServerSocketFactory().createServerSocket(portNumber, backlog);

		cancelled = false;

		if (serverSocket instanceof SSLServerSocket) {
			((SSLServerSocket) serverSocket).setUseClientMode(true);
		}

		return serverSocket;
	}

	protected Socket createSocketImpl(String host, int portNumber, ConnectionConfirmation confirm) throws IOException {

		Socket socket = factory.createSocket(host, portNumber);

		// Cleared before startHandshake, so a refusal recorded by checkChain during the handshake
		// is what wasCancelled then reports.
		cancelled = false;

		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			sslSocket.setUseClientMode(true);
			SSLParameters params = sslSocket.getSSLParameters();
			// HTTPS endpoint identification adds a check that the certificate matches host, on top
			// of the trust manager's chain check.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(params);
			// The handshake runs here, so the trust check and any dialog happen during socket
			// creation rather than on the first read or write.
			sslSocket.startHandshake();
		}

		return socket;
	}

	public boolean wasCancelled() {
		return cancelled;
	}

	/**
	 * A chain passes silently if any of its certificates is stored in keyStore; otherwise the user
	 * is asked, and on yes every certificate of the chain is stored so later connections pass
	 * without a prompt.
	 */
	private static class CachingX509TrustManager implements X509TrustManager {

		public CachingX509TrustManager() { }

		public boolean isClientTrusted(X509Certificate[] chain) {
			return checkChain(chain);
		}

		public boolean isServerTrusted(X509Certificate[] chain) {
			return checkChain(chain);
		}

		public X509Certificate[] getAcceptedIssuers() {
		
			X509Certificate[] chain = null;

			try {
				// A null or empty keyStore yields null rather than an empty array.
				int size = keyStore == null ? 0 : keyStore.size();
				if (size > 0) {
					chain = new X509Certificate[size];
					Enumeration e = keyStore.aliases();
					int index = 0;

					while (e.hasMoreElements()) {

						// A non-X509 entry makes this cast throw, and the catch then returns null
						// for the whole call.
						chain[index++] = (X509Certificate)
							keyStore.getCertificate((String) e.nextElement());
					}
				}

				return chain;

			} catch (Exception ex) {
				System.out.println("getAcceptedIssuers Exception: " + ex.toString());
				chain = null;
			}

			return chain;
		}

		private static final boolean checkChain(X509Certificate[] chain) {

			boolean isTrusted = false;

			try {

				isTrusted = isChainTrusted(chain);

				if (isTrusted == false) {

					StringBuffer buf = new StringBuffer(128);

					buf.append("The authenticity of ");

				    // chain[0] is the peer's own certificate; for subject "CN=example.org, O=Org"
				    // the CN starts at 0, moves to 3, ends at the comma at 14, giving
				    // 'example.org'. An empty chain throws here and ends in the outer catch as
				    // untrusted.
				    String subject = chain[0].getSubjectDN().toString();

				    int subjectCNIndex = 0;

				    subjectCNIndex = subject.indexOf("CN=", subjectCNIndex);

					if (subjectCNIndex < 0) {

						buf.append("this host");

					} else {

						subjectCNIndex += 3;

						buf.append('\'');

						int subjectCNEnd = subject.indexOf(',', subjectCNIndex);
						if (subjectCNEnd < 0)
							subjectCNEnd = subject.length();

						buf.append(subject.substring(subjectCNIndex, subjectCNEnd));

						buf.append('\'');
					}

				    buf.append(" cannot be established.");

					String warning = new String(buf);
					Object message = warning;

					try {
						// If this class and its static two-String method load, their result
						// becomes the dialog body in place of the bare warning.
						Class cdebug = Class.forName("com.dalteren.CDebug");

						Method constructErrorMessage =
							cdebug.getMethod("constructErrorMessage",
								new Class[] { String.class, String.class });

						message = constructErrorMessage.invoke(null,
							new Object[] { "Are you sure you want to continue connecting?", warning });

					} catch (Throwable err) {
						// Falls back to the plain warning text.
					}

					// The modal dialog blocks the handshake thread; only YES counts as trust, so
					// No or closing the dialog rejects.
					isTrusted =
						JOptionPane.showConfirmDialog(
							null,
							message,
							"",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE) ==
							JOptionPane.YES_OPTION;

					if (isTrusted && keyStore != null) {

						for (int i = 0; i < chain.length; i++) {
							// Each certificate is stored under its issuer DN as alias, so an entry
							// with the same issuer DN replaces the earlier one, and the whole
							// keystore is then written to KEYSTORE_PATH.
							keyStore.setCertificateEntry(chain[i].getIssuerDN().toString(), chain[i]);
						}

						FileOutputStream fos = new FileOutputStream(KEYSTORE_PATH);
						keyStore.store(fos, KEYSTORE_PASS);
						fos.close();
					}

					// Only a user refusal sets cancelled; an exception on the way, such as a
					// failed store, returns false without touching it.
					cancelled = isTrusted == false;
				}

			} catch (Exception e) {

				System.out.println("checkChain Error: " + e.toString());
				isTrusted = false;
			}

			return isTrusted;
		}

		private static final boolean isChainTrusted(X509Certificate[] chain) {

			boolean isTrusted = false;

			if (keyStore != null) {

				isTrusted = false;

				// Walks from the last certificate toward chain[0]; i stops at the highest index
				// whose certificate has an alias, or reaches -1 when none does.
				int i = chain.length - 1;

				try {

					while ((i >= 0) &&
						   (keyStore.getCertificateAlias(chain[i]) == null)) {

						i --;
					}

				} catch (Exception e) {
					System.out.println("isChainTrusted Exception: " + e.toString());
				}

				isTrusted = i >= 0;
			}

			return isTrusted;
		}
	}

	/**
	 * The context is built once and cached; if no "SSL" implementation exists and SunJSSE is not
	 * registered, the internal provider class is registered by reflection and the lookup retried,
	 * while an already registered SunJSSE makes the original error propagate.
	 */
	public static SSLContext getSSLContext() throws GeneralSecurityException {

		if (context == null) {

			SSLContext ctx = null;
		
			try {
				ctx = SSLContext.getInstance("SSL");

			} catch (NoSuchAlgorithmException nsaErr) {

				boolean isSSLReady = Security.getProvider("SunJSSE") != null;

				if (isSSLReady == false) {

					String errorMessage = null;

					try {

						Security.addProvider(
							(Provider) Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance());

						isSSLReady = true;

					} catch (ClassNotFoundException cnfErr) {

						errorMessage = "JSSE Security Provider is not available.";

					} catch (NoClassDefFoundError cnfErr) {

						errorMessage = "com.sun internal SSL classes can not be found.";

					} catch (Throwable err) {

						String msg = err.getMessage();
						if (msg == null)
							msg = err.toString();

						errorMessage = "Unable to add a Java Security Provider for SSL because of " + msg;

					} finally {

						if (isSSLReady == false) {

							if (errorMessage == null)
								errorMessage = "Unable to set a Java Security Provider for SSL.";

							// Thrown from finally, so the message gathered by whichever catch ran
							// becomes the reported cause.
							throw new NoSuchProviderException(errorMessage);
						}

						ctx = SSLContext.getInstance("SSL");
					}

				} else {
					throw nsaErr;
				}
			}

			context = ctx;
		}

		return context;
	}
}
