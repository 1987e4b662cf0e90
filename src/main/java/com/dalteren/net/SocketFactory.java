/*
 * Defines the abstract socket factory: the public create methods run the console-mode connect or
 * listen checks and then delegate to the subclass hooks, while static accessors hand out one
 * shared secure factory and one plain factory under a common lock. A static initializer loads the
 * certificate KeyStore once from the settings directory, or from the Apple keychain when enabled,
 * and publishes it with its file path to subclasses, which read and rewrite it. getDefault prefers
 * the secure factory and falls back to the plain one. ConnectionConfirmation is the callback the
 * secure subclass uses to ask whether an untrusted server may be accepted.
 */
package com.dalteren.net;

import com.dalteren.AppInfo;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A factory class for getting new client and server sockets.
 */
public abstract class SocketFactory {
    /** Known as location to put the keystore file. */
    protected static final String KEYSTORE_PATH;
    /** Known password to get to data in KeyStore. */
    protected static final char[] KEYSTORE_PASS = new char[] { 'c', 'h', 'a',
            'n', 'g', 'e', 'i', 't' };
    /** The certificate store. */
    protected static final KeyStore keyStore;

    private static final String LOG = "Socket";

    /** Object to synchronize on when going after the existing socket factory. */
    private final static Object FACTORY_LOCK = new Object();

    /**
     * Recorded by createSecureSocketFactory even when creation then fails; null until the first
     * secure factory request.
     */
    private static SecureRandom secureRandom;
    /**
     * Stays null when the first creation attempt failed.
     */
    private static SocketFactory secureFactory;
    private static SocketFactory unsecureFactory;

    /**
     * Set before the first creation attempt, so a failure is reported once by an exception, and
     * later calls return null without retrying.
     */
    private static boolean secureFactorySet;
    private static boolean unsecureFactorySet;

    /** Whether the Apple keychain should be used as the certificate store. */
    private static final boolean SHOULD_USE_APPLE_KEYCHAIN;

    static{
        // Needed by checkKeyStore below, so set it first.
        SHOULD_USE_APPLE_KEYCHAIN =
                CUtils.isMac
                        && Boolean
                                .getBoolean("com.dalteren.intermapper.useAppleKeychain");

        // Clear the proxy settings when running as a console.

        if (AppInfo.isConsole()) {
            // In console mode the SOCKS and HTTP proxy properties are blanked before this class
            // creates any socket.
            System.setProperty("socksProxyHost", "");
            System.setProperty("socksProxyPort", "");
            System.setProperty("proxyHost", "");
            System.setProperty("proxyPort", "");
        }

        // Both start null and stay null on any failure; the finally block then assigns the final
        // fields exactly once.
        String path = null;
        KeyStore store = null;

        try {
            path = AppInfo.getSettingsDirectory();

            if (path != null) {
                //
                // Mac and other platforms use different file names.
                //

                if (CUtils.isMac) {
                    // The file name is appended with no separator, so the settings directory
                    // string must already end with one.
                    path += "com.dalteren.certificates";
                } else {
                    path += "Certificates";
                }

                // A one-element array lets checkKeyStore clear the path when the Apple keychain is
                // in use, which leaves KEYSTORE_PATH null so that storeCertificateChain writes no
                // file.
                String[] pathArray = new String[] { path };

                store = checkKeyStore(pathArray, KEYSTORE_PASS);

                path = pathArray[0];
            }
        } catch (Throwable err) {
            // Ignore
            store = null;
            // Any Throwable, including errors from the settings lookup, leaves the class with no
            // KeyStore and no path instead of failing class initialization.
            path = null;
        } finally {
            keyStore = store;
            KEYSTORE_PATH = path;
        }
    }

    /**
     * Only subclasses construct factories; callers obtain the shared instances through the static
     * accessors.
     */
    protected SocketFactory() {
    }

    /**
     * Create a new {@code ServerSocket} with the specified 'port' and 'backlog'
     * properties.
     * <P>
     * This method simply checks that it is okay to create a server socket.
     * 
     * @param port
     *            the port to listen for client connections.
     * @param backlog
     *            the maximum number of connections to queue.
     * @return an instance of a class extending {@code ServerSocket}.
     * @throws IOException
     *             if an error occurs creating the socket.
     * @see ServerSocket
     */
    public final ServerSocket createServerSocket(int port, int backlog)
            throws IOException {
        // The check runs first, so in console mode a SecurityException is thrown before any port
        // is bound.
        checkListen(port);
        return createServerSocketImpl(port, backlog);
    }

    /**
     * Create a new {@code Socket} with the specified 'host' and 'port'
     * 
     * @param host
     *            the host name of the remote server
     * @param port
     *            the port to connect to on the remote server
     * @return an instance of a class extending {@code Socket}.
     * @throws IOException
     *             if an error occurs creating the socket.
     * @see Socket
     */
    public final Socket createSocket(String host, int port,
            ConnectionConfirmation confirm) throws IOException {
        // The check throws SecurityException before any connection is attempted; the confirm
        // callback is passed unchanged to the subclass.
        checkConnect(host, port);
        return createSocketImpl(host, port, confirm);
    }

    /**
     * Create an appropriate {@link ServerSocket} for a matching
     * {@code SocketFactory} class.
     * <P>
     * This method does not need to check for valid connections, the
     * 'createServerSocket' method does that already.
     * 
     * @param port
     *            - the port on which to listen.
     * @param backlog
     *            - the backlog of clients waiting to get in.
     * @return a new instance of a class that extends {@code ServerSocket}.
     * @throws IOException
     *             if an error occurs creating the ServerSocket.
     */
    protected abstract ServerSocket createServerSocketImpl(int port, int backlog)
            throws IOException;

    /**
     * Create an appropriate {@link Socket} for a matching
     * {@code SocketFactory} class.
     * <P>
     * This method does not need to check for valid connections, the
     * 'createSocket' method does that already.
     * 
     * @param host
     *            the name of the server to connect to
     * @param port
     *            the port on the host to make the connction.
     * @return an instance of a class extending {@code Socket}.
     * @throws IOException
     *             if an error occurs creating the Socket.
     */
    protected abstract Socket createSocketImpl(String host, int port,
            ConnectionConfirmation confirm) throws IOException;

    /**
     * Returns {@code true} if the last error on this thread was due to the
     * interventions of the user.
     * <P>
     * It could be that the user cancelled before confirming a connection to a
     * server, cancelled a logon dialog to a server, or any other cancel-able
     * event.
     * 
     * @return {@code true} if the cancel button was pressed.
     */
    public boolean wasCancelled() {
        // The plain factory never prompts, so nothing can be cancelled; the secure subclass
        // reports its per-thread flag instead.
        return false;
    }

    /**
     * Get an unsecure, generic, socket factory.
     * 
     * @return a socket factory that does does not add security.
     */
    public static final SocketFactory getUnsecureSocketFactory() {
        // Shares FACTORY_LOCK with the secure accessor; the instance is built once, and the same
        // object is returned afterward.
        synchronized (FACTORY_LOCK) {
            if (!unsecureFactorySet) {
                unsecureFactory = new GenericSocketFactory();
                unsecureFactorySet = (unsecureFactory != null);
            }
        }

        return unsecureFactory;
    }

    /**
     * Returns a single secure factory instance, or {@code null} if the
     * platform is not capable of using secure sockets.
     * <P>
     * If the platform is not capable of sockets, the reason can be found in the
     * Exception.
     * 
     * @return a platform specific secure socket factory.
     */
    public static final SocketFactory getSecureSocketFactory()
            throws Exception {
        return getSecureSocketFactory(null);
    }

    /**
     * Returns a single secure factory instance, or {@code null} if the
     * platform is not capable of using secure sockets.
     * <P>
     * If the platform is not capable of sockets, the reason can be found in the
     * Exception. If <TT>rand</TT> is {@code null}, create a
     * {@link SecureRandom} instance and use that instead.
     * 
     * @param rand
     *            the SecureRandom instance to use initialize the SSL engine.
     *            May be {@code null}.
     * @return a platform specific secure socket factory.
     */
    public static final SocketFactory getSecureSocketFactory(SecureRandom rand)
            throws Exception {
        // rand matters only on the first call; once secureFactorySet is true, later calls ignore
        // it and return the stored factory or null.
        synchronized (FACTORY_LOCK) {
            if (!secureFactorySet) {
                secureFactorySet = true;

                if (rand == null) {
                    rand = new SecureRandom();
                }

                secureFactory = createSecureSocketFactory(rand);
            }
        }

        return secureFactory;
    }

    /**
     * Returns the secure factory if available, unsecure if not.
     * 
     * @return the most secure factory available.
     */
    public static final SocketFactory getDefault() {
        SocketFactory defaultFactory;

        try {
            // Both an exception from the first attempt and the null returned by later calls after
            // a failure lead to the plain factory, so this method never returns null.
            defaultFactory = getSecureSocketFactory();
        } catch (Exception e) {
            defaultFactory = null;
        }

        if (defaultFactory == null) {
            defaultFactory = getUnsecureSocketFactory();
        }

        return defaultFactory;
    }

    /**
     * Returns {@code true} if the given {@code host} equals the server address
     * system property ("im.server.address", default "127.0.0.1").
     * 
     * @param host
     *            the host specified by the client.
     * @return {@code true} if the connection is local, {@code false}
     *         otherwise.
     */
    private static boolean isLocalConnection(String host) {
        String server =
                System.getProperty("im.server.address", "127.0.0.1");

        return host.equals(server);
    }

    /**
     * Is the remote JVM allowed to make a connection to the specified
     * host/port.
     * 
     * @param host
     *            the host name of the remote server.
     * @param port
     *            the port that the remote server is listening to.
     */
    public static final void checkConnect(String host, int port) {
        // Restrictions apply only outside applet mode and only in console mode; in every other
        // mode any host and port pass.
        if (AppInfo.notInApplet()) {
            //
            // Are we checking that we are a local connection?
            //

            if (AppInfo.isConsole()) {
                if (!isLocalConnection(host)) {
                    throw new SecurityException(GUIResources.getText("errors",
                            "Only connections to localhost are allowed."));
                }

                boolean allowed = true;
                int localPort = -1;

                // Make sure the port number is the local server's

                try {
                    // The local server's port is fetched by reflection; if that fails for any
                    // reason, allowed stays true and the connection goes ahead after a warning.
                    // For example, with local port 8080, port 8080 passes and port 443 throws.
                    Integer p =
                            (Integer)Class
                                    .forName("com.dalteren.intermapper.KaliURL")
                                    .getMethod("getLocalHostPort", (Class[])null)
                                    .invoke(null, (Object[])null);
                    localPort = p.intValue();
                    allowed = (port == localPort);
                } catch (Throwable t) {
                    Logger.getLogger(LOG).log(Level.WARNING,
                            "Could not get local port.", t);
                }

                if (!allowed) {
                    Logger.getLogger(LOG).log(
                            Level.INFO,
                            "Local port is: " + localPort
                                    + ", attempting to connect to port " + port);
                    throw new SecurityException(GUIResources.getText("errors",
                            "Only connections to the local server are allowed."));
                }
            }
        }
    }

    /**
     * Is the JVM allowed to listen for incoming connections on the given
     * {@code port}. Listening is refused when running as a console.
     * 
     * @param port
     *            the TCP/IP port on which to listen.
     */
    public static final void checkListen(int port) {
        // Every port is refused in console mode; otherwise listening is always allowed.
        if (AppInfo.isConsole()) {
            throw new SecurityException(GUIResources.getText("errors",
                    "Unable to accept connections on local port."));
        }
    }

    /**
     * Get the secure random number generator that was used to initialize this
     * class' Socket factories. May return {@code null} if no random number
     * generator has yet been used to get the socket factories.
     * 
     * @return the random number generator used to initialize a secure Socket
     *         factory, or {@code null} if none.
     */
    public static final SecureRandom getSecureRandom() {
        return secureRandom;
    }

    /**
     * Diagnostic entry point that times the first secure factory creation and prints either the
     * factory or the failure.
     */
    public static void main(String[] args) {
        long when = System.currentTimeMillis();

        try {
            System.out.println(getSecureSocketFactory());
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            System.out.println((System.currentTimeMillis() - when)
                    + "ms TOTAL in getSecureSocketFactory.");
        }
    }

    /**
     * Attempt to create secure socket factory. If anything goes wrong, throw an
     * exception with a reason for failure.
     * 
     * @param rand
     *            the SecureRandom instance to use for the SSL engine.
     * @return a valid J2SE SSL Socket Factory.
     * @throws Exception
     *             if the JVM does not support secure socket.
     */
    private static SocketFactory createSecureSocketFactory(SecureRandom rand)
            throws Exception {

        // Stored before the attempt, so getSecureRandom returns this generator even when creation
        // fails.
        secureRandom = rand;

        SocketFactory secFactory = null;
        Throwable err = null;
        String errMsg = null;
        String className = SSLSocketFactory.class.getName();

        try {
            // Catching Throwable routes errors such as a missing class into the same failure path;
            // the message falls back to toString when the throwable has none.
            secFactory = new SSLSocketFactory(rand);
        } catch (Throwable t) {
            err = t;
            String msg = t.getMessage();

            if (msg == null) {
                msg = t.toString();
            }

            errMsg =
                    GUIResources.getText("errors",
                            "Unable to create an {0} because of {1}.");
            errMsg = MessageFormat.format(errMsg, new Object[] { className, msg });
        } finally {
            // Throwing from finally replaces any outcome of the try, so every failure leaves as a
            // single Exception carrying the localized message and the original cause.
            if (secFactory == null) {
                if (errMsg == null) {
                    errMsg =
                            GUIResources.getText("errors",
                                    "Unable to create an {0} instance.");
                    errMsg = MessageFormat.format(errMsg,
                            new Object[] { className });
                }

                Logger.getLogger(LOG).log(Level.INFO,
                        "Secure sockets unavailable because: " + errMsg);

                throw new Exception(errMsg, err);
            } else {
                String debugMsg =
                        "Secure sockets brought to you by: " + className;

                // The profile note is added through reflection and any failure is ignored, so a
                // missing debug class never blocks secure socket creation.
                try {
                    Class.forName("com.dalteren.CDebug")
                            .getMethod("addProfileDetail", String.class)
                            .invoke(null, debugMsg);
                } catch (Throwable ignored) {
                }

                Logger.getLogger(LOG).log(Level.INFO, debugMsg);
            }
        }

        return secFactory;
    }

    /**
     * Get the KeyStore file if available, create it if not.
     * <P>
     * On Mac OS X, certificates may be kept in the Apple keychain instead.
     * <P>
     * The parameter 'path' is an array of length 1 because the path may need to
     * be changed within this method. If 'path[0]' needs to be changed, the
     * method will return successfully, but the 'path' value will be
     * {@code null}.
     * 
     * @param path
     *            an array that contains this KeyStore's path: the value of
     *            {@code path[0]} will be ignored if this method can return a
     *            valid KeyStore.
     * @param keyStorePassword
     *            the password used to secure the object file.
     * @return a {@link KeyStore} instance if it can be created or read, or
     *         {@code null} if it cannot be accessed.
     */
    protected static final KeyStore checkKeyStore(String[] path,
            char[] keyStorePassword) {

        FileInputStream keyStoreIStream = null;
        File keyStoreFile = null;
        // Only path[0] is read; a null path skips the file and leads to an empty store.
        String keyStorePath = path[0];

        if (keyStorePath != null) {
            keyStoreFile = new File(keyStorePath);

            // A missing, non-regular or zero-length file is treated as absent: load then receives
            // a null stream and starts an empty store.
            if (keyStoreFile.isFile() && keyStoreFile.length() > 0) {
                try {
                    keyStoreIStream = new FileInputStream(keyStoreFile);
                } catch (FileNotFoundException fnf) {
                    //
                    // The file went away after the check. Treat as
                    // if not present.
                    //
                    keyStoreFile = null;
                } catch (SecurityException accessdenied) {
                    // A SecurityException while opening the file returns null at once, so the
                    // class runs with no KeyStore.
                    Logger.getLogger(LOG).log(
                            Level.WARNING,
                            "Unable to access Keystore: " + accessdenied,
                            accessdenied);
                    return null;
                }
            } else {
                keyStoreFile = null;
            }
        }

        KeyStore store = null;

        try {
            //
            // Use the Apple keychain only if enabled by the system
            // property.
            //

            boolean usingAppleKeychain = false;

            // The keychain store is tried only when the flag from the static initializer is set;
            // if it cannot be obtained, the platform default type below is used.
            if (SHOULD_USE_APPLE_KEYCHAIN) {
                try {
                    store = KeyStore.getInstance("KeychainStore", "Apple");
                    if (store != null) {
                        usingAppleKeychain = true;
                    }
                } catch (KeyStoreException err) {
                    Logger.getLogger(LOG).log(Level.WARNING,
                            "Unable to use the OS X Keychain: " + err);
                }
            } else if (CUtils.isMac) {
                Logger.getLogger(LOG)
                        .log(Level.WARNING,
                                "Not using OS X Keychain - set property \"com.dalteren.intermapper.useAppleKeychain\" to enable it");
            }

            if (store == null) {
                store = KeyStore.getInstance(KeyStore.getDefaultType());
                usingAppleKeychain = false;
            }

            // Loads from the opened file or, given a null stream, initializes an empty store.
            store.load(keyStoreIStream, keyStorePassword);

            if (usingAppleKeychain) {
                //
                // Remove the keystore file if using the Apple
                // keychain so we don't get confused about where the
                // certificates are stored.
                //

                path[0] = null;

                // The old file is deleted only if it was actually opened, and only after the
                // keychain loaded without error.
                if (keyStoreIStream != null && keyStoreFile != null) {
                    try {
                        keyStoreFile.delete();
                    } catch (Throwable t) {
                        Logger.getLogger(LOG).log(Level.WARNING,
                                "Unable to delete old Certificates file: " + t);
                    }
                }
            }
        } catch (Exception e) {
            // If the store file exists (and didn't get converted by the
            // Apple keychain mechanism) don't assume the certificates
            // don't exist.
            Logger.getLogger(LOG).log(Level.WARNING,
                    "checkKeyStore Error: " + e.toString(), e);
        } finally {
            // The input stream is closed on every path, including after a load failure.
            if (keyStoreIStream != null) {
                try {
                    keyStoreIStream.close();
                } catch (IOException closeErr) {
                    Logger.getLogger(LOG).log(
                            Level.WARNING,
                            "checkKeyStore Error on close: "
                                    + closeErr.toString(), closeErr);
                }
                keyStoreIStream = null;
            }
        }

        // Returns whichever store instance was reached, or null if none was created.
        return store;
    }

    /**
     * Sends text to the debug output through reflection when that class is present, and to
     * standard output when the lookup or the call fails.
     */
    protected static final void printOut(String out) {
        try {
            // If available, use CDebug.out(out).
            Class.forName("com.dalteren.CDebug").getMethod("out", String.class).invoke(null, out);
        } catch (Throwable err) {
            // Fall back to standard output.
            System.out.println(out);
        }
    }
    
    /**
     * Implemented by the caller of createSocket; the secure factory keeps only a weak reference to
     * it and calls it on the handshake thread, passing the leaf certificate's subject, when a
     * chain is not trusted.
     */
    public interface ConnectionConfirmation {
        /**
         * Callback from the SocketFactory for the purposes of confirming the
         * identity of a SSL server.
         * 
         * @param subject
         *            the subject of the server's certificate.
         * @param otherExceptionMsg
         *            a message describing a certificate date problem, or
         *            {@code null}.
         * @return {@code true} if we trust this server.
         */
        public boolean confirmConnection(String subject, String otherExceptionMsg);
    }
}
