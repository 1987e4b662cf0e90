/*
 * Wraps the JDK TLS socket factory with a trust manager that accepts a server chain only when it
 * links to a certificate already in the shared KeyStore, and otherwise asks a per-connection
 * ConnectionConfirmation callback. createSocketImpl puts the caller's callback and a cleared
 * cancel flag in thread-local slots and then starts the handshake on the same thread, so the trust
 * manager reads those slots while it checks certificates. Chains the user accepts are added to the
 * KeyStore and written back to the keystore file. A bundled certificate resource is merged into
 * the store when the class is first initialized.
 */
package com.dalteren.net;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A modified version of {@code SSLSocketFactory} that adds better management
 * of security certificates.
 * <P>
 * In addition to providing a wrapped instance of a regular
 * {@code SSLSocketFactory}, this class manages when a certificate is
 * appropriate for use on a particular server.
 */
public class SSLSocketFactory extends SocketFactory {
    /** A single SSLContext to use for all new SSLSockets. */
    private static SSLContext context;

    /** Whether the user cancelled the last connection on this thread. */
    private final ThreadLocal<Boolean> cancelled = new ThreadLocal<Boolean>();
    /** Filter for certificate errors. */
    private final ThreadLocal<Reference<ConnectionConfirmation>> confirmer =
            new ThreadLocal<Reference<ConnectionConfirmation>>();
    /** The Java default factory that is being wrapped. */
    private final javax.net.ssl.SSLSocketFactory factory;

    static{
        // Runs after SocketFactory's static initializer, because initializing a subclass always
        // initializes its superclass first, so keyStore is already loaded or null here; with a
        // null store the resource is skipped and a warning is logged.
        checkDefaultCert("/com/dalteren/resource/default_certificate.txt",
                keyStore);
    }
    
    /**
     * Construct the wrapped SSLSocketFactory and set it up to use this
     * class's TrustManager instance, which will determine if a certificate is
     * valid or if the user wants to trust it.
     * 
     * @param sr
     *            the secure random number generator - may not be {@code null}.
     * @throws NoSuchAlgorithmException
     *             if SSL is not supported on this Java.
     * @throws KeyManagementException
     *             if there is an error creating the SSLSocketFactory.
     */
    public SSLSocketFactory(SecureRandom sr) throws NoSuchAlgorithmException,
            KeyManagementException {

        // The context is created once and shared; init below gives it this instance's trust
        // manager, and the socket factory taken right afterward carries that trust manager.
        SSLContext sslContext = getSSLContext();

        // The trust manager receives the same ThreadLocal objects as this instance, which is how
        // the confirmation callback and the cancel result pass between createSocketImpl and the
        // handshake.
        CachingX509TrustManager trustManager =
                new CachingX509TrustManager(cancelled, confirmer);
        TrustManager[] trustManagers = { trustManager };

        // Passing null for key managers leaves any key material to the provider's default.
        sslContext.init(null, // key manager
                trustManagers, // trust manager
                sr); // random number

        factory = sslContext.getSocketFactory();
    }

    /**
     * Returns the underlying {@code javax.net.ssl.SSLSocketFactory} instance.
     * 
     * @return a Java {@code SSLSocketFactory} instance.
     */
    public javax.net.ssl.SSLSocketFactory getRealSSLSocketFactory() {
        return factory;
    }

    @Override
    protected ServerSocket createServerSocketImpl(int port, int backlog)
            throws IOException {

        // Clears this thread's slots so that wasCancelled does not report an earlier connection's
        // result and no earlier callback can be consulted.
        cancelled.set(Boolean.FALSE);
        confirmer.set(null);

        // The server socket comes from the shared context, the same one this instance initialized.
        ServerSocket socket =
                context.getServerSocketFactory().createServerSocket(port,
                        backlog);
        if (socket instanceof SSLServerSocket) {
            SSLServerSocket s = (SSLServerSocket)socket;
            s.setUseClientMode(true);
        }

        return socket;
    }

    @Override
    protected Socket createSocketImpl(String host, int port,
            ConnectionConfirmation confirm) throws IOException {

        cancelled.set(Boolean.FALSE);
        // Only a weak reference is stored, so the thread-local slot on a long-lived thread does
        // not by itself keep the caller's callback reachable; if the callback has been collected,
        // checkChain treats the chain as unconfirmed.
        confirmer.set(new WeakReference<ConnectionConfirmation>(confirm));

        // Opens the TCP connection; for a JDK SSL socket the handshake has not happened yet.
        Socket socket = factory.createSocket(host, port);
        if (socket instanceof SSLSocket) {
            SSLSocket s = (SSLSocket)socket;
            s.setUseClientMode(true);

            // The property is read inside doPrivileged, so the check still works under a security
            // manager that would deny property access to the calling code.
            boolean forceSSLv3 =
                    AccessController
                            .doPrivileged(new PrivilegedAction<Boolean>() {
                                @Override
                                public Boolean run() {
                                    return Boolean
                                            .getBoolean("com.dalteren.net.forceSSLv3");
                                }
                            }).booleanValue();

            if (forceSSLv3) {
                s.setEnabledProtocols(new String[] { "SSLv3" });
            }

            // Forces the handshake now, on the calling thread, so the trust manager runs while
            // this thread's cancel flag and callback are set; a rejected chain surfaces here as an
            // IOException, and wasCancelled then tells whether the user declined.
            s.startHandshake();
        }

        return socket;
    }

    @Override
    public boolean wasCancelled() {
        // Null until a socket has been created on this thread, and null counts as not cancelled.
        Boolean flag = cancelled.get();
        return (flag != null && flag.booleanValue());
    }

    /**
     * Retrieve the SSLContext for the various SSL factories.
     * 
     * @return an SSLContext instance - never {@code null}.
     * @throws NoSuchAlgorithmException
     *             if SSL is unsupported.
     */
    public static SSLContext getSSLContext() throws NoSuchAlgorithmException {

        // Created on the first call and reused by every instance afterward; the protocol name
        // defaults to "SSL" unless the system property below names another.
        if (context == null) {
            String p = "SSL";
            String protocol =
                    System.getProperty("com.elratia.net.SSLProtocolName", p);
            CDebug.debug("SSLContext", "Setting for SSLContext: " + protocol);
            context = SSLContext.getInstance(protocol);
        }

        return context;
    }

    public static void debugWarn(String errorMsg) {
        Logger.getLogger("SSL").log(Level.WARNING, errorMsg);
    }

    /**
     * Get a uniformed key for a {@code Certificate}.
     * 
     * @param cert
     *            a {@code Certificate} - may be {@code null}.
     * @return a unique key for the {@code Certificate}.
     */
    protected static final String getKey(Certificate cert) {
        // X.509 certificates are keyed by their canonical subject name, so two certificates with
        // the same subject map to the same key; any other type uses toString, and null yields an
        // empty key.
        String key;
        if (cert instanceof X509Certificate) {
            X509Certificate x509Cert = (X509Certificate)cert;
            key =
                    x509Cert.getSubjectX500Principal().getName(
                            "CANONICAL");
        } else {
            key = ((cert != null) ? cert.toString() : "");
        }
        return key;
    }

    /**
     * Store the given certificate chain in the given {@link KeyStore}.
     * 
     * @param chain
     *            the certificate chain to store
     * @param keystore
     *            the keystore to store it in
     * @throws KeyStoreException
     *             if there is trouble storing the certificates.
     */
    protected static final void storeCertificateChain(Certificate[] chain,
            KeyStore keystore) throws KeyStoreException {

        // Each certificate not already in the store is added under getKey's alias; because that
        // alias is the subject name, an existing certificate entry with the same subject is
        // overwritten.
        if (keystore != null) {
            for (Certificate cert : chain) {
                if (keystore.getCertificateAlias(cert) == null) {
                    keystore.setCertificateEntry(getKey(cert), cert);
                }
            }

            //
            // Also save the certificates to disk.
            //
            FileOutputStream keyStoreOutput = null;
            // The file is rewritten as a whole from the shared keyStore; if it cannot be opened,
            // the save is skipped but the in-memory entries remain.
            if (KEYSTORE_PATH != null) {
                try {
                    keyStoreOutput = new FileOutputStream(KEYSTORE_PATH);
                } catch (FileNotFoundException fnf) {
                    debugWarn("Unable to save KeyStore: " + fnf);
                }
            }

            // With no file path, store is still called with a null stream, which leaves
            // persistence to the KeyStore implementation; any failure is only logged, so callers
            // never see an exception for a failed save.
            if (keyStoreOutput != null || KEYSTORE_PATH == null) {
                try {
                    keyStore.store(keyStoreOutput, KEYSTORE_PASS);
                } catch (Throwable t) {
                    debugWarn("Unable to save Certificates file: " + t);
                } finally {
                    if (keyStoreOutput != null) {
                        try {
                            keyStoreOutput.close();
                        } catch (IOException ioerr) {
                            debugWarn("Unable to close Certificates file output stream: "
                                    + ioerr);
                        } finally {
                            keyStoreOutput = null;
                        }
                    }
                }
            }
        } else {
            debugWarn("No KeyStore found in which to store certificate chain.");
        }
    }

    /**
     * A method to allow for a certificate on the classpath to be automatically
     * included in the keystore.
     * 
     * @param certificateResource
     *            - the resource containing the certificate(s).
     * @param keystore
     *            - the keystore in which to place the certificates. If
     *            {@code null}, nothing is stored.
     */
    protected static final void checkDefaultCert(String certificateResource,
            KeyStore keystore) {
        // Parses every X.509 certificate in the classpath resource and passes them to
        // storeCertificateChain as one array; each failure is logged and never thrown.
        if (keystore != null) {
            InputStream is =
                    SSLSocketFactory.class
                            .getResourceAsStream(certificateResource);
            if (is != null) {
                Collection<? extends Certificate> certs = null;

                try {
                    CertificateFactory cf =
                            CertificateFactory.getInstance("X.509");
                    certs = cf.generateCertificates(is);
                } catch (CertificateException certErr) {
                    debugWarn("Unable to load default certificate: " + certErr);
                }

                // The stream is closed whether or not parsing succeeded.
                try {
                    is.close();
                } catch (IOException ioerr) {
                    debugWarn("Unable to close default certificate resource: "
                            + ioerr);
                }

                if (certs != null) {
                    Certificate[] chain =
                            certs.toArray(new Certificate[certs.size()]);

                    // An empty resource yields a zero-length array, and then nothing is stored or
                    // saved.
                    if (chain != null && chain.length > 0) {

                        try {
                            storeCertificateChain(chain, keystore);
                        } catch (KeyStoreException storeErr) {
                            debugWarn("Unable to store certificate resource in keystore: "
                                    + storeErr);
                        }
                    }
                }
            } else {
                debugWarn("Unable to find default certificate resource.");
            }
        } else {
            debugWarn("No keystore found in which to store certificate resource.");
        }
    }

    /**
     * An implementation of {@link X509TrustManager} that checks certificates
     * against those in the {@link SSLSocketFactory#KEYSTORE_PATH KeyStore} on
     * disk.
     * <P>
     * If the certificate is not acceptable, request permission from the user -
     * if the user allows the connection, the certificate is saved in the
     * keystore for future use. The certificates in the keystore are reported
     * as the accepted issuers.
     */
    private static class CachingX509TrustManager implements X509TrustManager {
        /**
         * Both slots belong to the owning SSLSocketFactory; they are read and written on the
         * handshake thread, which createSocketImpl makes the connecting thread.
         */
        private final ThreadLocal<Reference<ConnectionConfirmation>> confirmer;
        private final ThreadLocal<Boolean> cancelledFlag;

        public CachingX509TrustManager(
                ThreadLocal<Boolean> flag,
                ThreadLocal<Reference<ConnectionConfirmation>> confirm) {
            this.cancelledFlag = flag;
            this.confirmer = confirm;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert
         * .X509Certificate[], java.lang.String)
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Client chains get the same keystore check and user prompt as server chains.
            if (!checkChain(chain)) {
                throw new CertificateException(
                        GUIResources.getText("errors",
                                "Client Certificate is not trusted."));
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert
         * .X509Certificate[], java.lang.String)
         */
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            if (!checkChain(chain)) {
                throw new CertificateException(
                        GUIResources.getText("errors",
                                "Server Certificate is not trusted."));
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
         */
        public X509Certificate[] getAcceptedIssuers() {
            // Reports every keystore entry as an issuer; a missing or empty store, or any failure
            // while reading, still yields an array, never null.
            X509Certificate[] issuers = null;
            try {
                int numCerts =
                        (keyStore == null) ? 0 : keyStore.size();
                if (numCerts > 0) {
                    issuers = new X509Certificate[numCerts];
                    int i = 0;
                    for (Enumeration<String> e = keyStore.aliases(); e
                            .hasMoreElements();) {
                        String alias = e.nextElement();
                        // Every entry is cast to X509Certificate; any other entry type raises an
                        // exception that the catch below handles.
                        issuers[i++] =
                                (X509Certificate)keyStore.getCertificate(alias);
                    }
                }
            } catch (Exception e) {
                // Catch anything to be sure of a sane return value.
                debugWarn("getAcceptedIssuers Exception: " + e.toString());
            } finally {
                if (issuers == null) {
                    issuers = new X509Certificate[0];
                }
            }

            return issuers;
        }

        /**
         * Check if the given certificate chain is acceptable. If it is not
         * acceptable, confirm with user if they want to accept it.
         * 
         * @param chain
         *            the certificate chain presented by the server.
         * @return {@code true} if the chain is acceptable.
         */
        private boolean checkChain(X509Certificate[] chain) {
            // Order is keystore trust, then the validity dates of the leaf only, then the user
            // prompt for anything still untrusted; the cancel flag is written only when the prompt
            // branch runs.
            boolean trusted = false;

            try {
                trusted = isChainTrusted(chain);
                String errorMsg = null;

                if (trusted) {
                    // Chain is trusted - but do date validation.
                    try {
                        // Only chain[0], the leaf, is date-checked: a chain trusted through the
                        // keystore whose leaf expired, say, a month ago becomes untrusted, and the
                        // prompt shows that expiry date.
                        chain[0].checkValidity();
                    } catch (CertificateExpiredException expired) {
                        String msgPattern =
                                GUIResources
                                        .getText("errors",
                                                "\\p0\\The security certificate expired on {0,date}.\n\\u2={1}\\More info...");
                        String url =
                                "http://www.vendor.example/go.php?to=expiredcert";

                        try {
                            // The link shown in the message can be replaced through a system
                            // property; a SecurityException while reading it keeps the built-in
                            // value.
                            url = System.getProperty("imserver.ssl.expired",
                                    url);
                        } catch (SecurityException sec) {
                        }

                        // The pattern receives the expiry date as {0} and the link as {1}.
                        errorMsg =
                                MessageFormat.format(msgPattern, new Object[] {
                                        chain[0].getNotAfter(), url });

                        trusted = false;
                    } catch (CertificateNotYetValidException notyet) {
                        String msgPattern =
                                GUIResources
                                        .getText("errors",
                                                "The security certificate is not valid before {0,date}.");

                        errorMsg =
                                MessageFormat.format(msgPattern,
                                        new Object[] { chain[0].getNotBefore() });

                        trusted = false;
                    }
                }

                if (!trusted) {
                    // Chain isn't trusted - ask the user to confirm
                    // the connection.

                    ConnectionConfirmation connConfirm;
                    {
                        // A missing slot and a collected weak reference both give null, and then
                        // trusted stays false without any prompt.
                        Reference<ConnectionConfirmation> ref =
                                confirmer.get();
                        connConfirm = (ref != null ? ref.get() : null);
                    }

                    // The prompt receives the leaf's subject and errorMsg, which is null when the
                    // chain was simply not found in the keystore.
                    trusted =
                            (connConfirm != null && connConfirm
                                    .confirmConnection(chain[0]
                                            .getSubjectX500Principal()
                                            .toString(), errorMsg));

                    // Only save key if system is configured to.

                    boolean trustAll =
                            AccessController
                                    .doPrivileged(new PrivilegedAction<Boolean>() {
                                        @Override
                                        public Boolean run() {
                                            return Boolean
                                                    .getBoolean("com.dalteren.ignore-server-certificate");
                                        }
                                    }).booleanValue();

                    // When the ignore property is true, an accepted chain is not stored, so the
                    // same server is prompted for again on the next connection; a
                    // KeyStoreException while storing reaches the catch below and turns the
                    // acceptance into a rejection.
                    if (trusted && !trustAll && keyStore != null) {
                        // All certificates in chain should be stored.
                        try {
                            storeCertificateChain(chain, keyStore);
                        } catch (Exception afe) {
                            throw afe;
                        }
                    }

                    // True only when the user declined or no callback was available; wasCancelled
                    // reads this after the handshake fails.
                    cancelledFlag.set(Boolean.valueOf(!trusted));
                }
            } catch (Exception e) {
                // Any exception, including an empty chain reaching chain[0], ends as an untrusted
                // result instead of propagating.
                debugWarn("checkChain Error: " + e.toString());
                trusted = false;
            }

            return trusted;
        }

        /**
         * See if the provided certificate chain is trusted.
         * 
         * @param chain
         *            a certificate chain presented by a server - never
         *            {@code null}.
         * @return {@code true} if the chain is trusted.
         */
        private static boolean isChainTrusted(X509Certificate[] chain) {
            if (keyStore != null) {
                // Walks from the root end of the chain toward the leaf and stops at the first
                // certificate found in the keystore, which becomes the anchor. For example, with
                // [leaf, intermediate, root] and only the intermediate stored, the index stops at
                // 1; with nothing stored it reaches -1.
                int firstUntrustedCert = chain.length - 1;
                boolean linked = false;

                try {
                    while (firstUntrustedCert >= 0) {
                        X509Certificate cert = chain[firstUntrustedCert];
                        String alias = keyStore.getCertificateAlias(cert);

                        if (alias != null) {
                            break;
                        }

                        firstUntrustedCert--;
                    }

                    // Every certificate below the anchor must then link up to it by issuer name
                    // and signature; certificates above the anchor are not examined.
                    linked = isChainLinked(chain, firstUntrustedCert);
                } catch (Exception e) {
                    debugWarn("isChainTrusted Exception: " + e.toString());
                    linked = false;
                }

                // A chain with no stored certificate is never trusted, even when its links are
                // valid.
                return (firstUntrustedCert >= 0 && linked);
            } else {
                return false;
            }
        }

        /**
         * Check that each certificate in the chain up to the given index is
         * issued and signed by the certificate that follows it.
         * 
         * @param chain
         *            a certificate chain presented by a server.
         * @param anchor
         *            the index of the certificate found in the keystore.
         * @return {@code true} if the certificates are linked.
         * @throws GeneralSecurityException
         *             if a signature cannot be verified.
         */
        private static boolean isChainLinked(X509Certificate[] chain,
                int anchor) throws GeneralSecurityException {
            // For example, anchor 2 checks chain[0] against chain[1] and chain[1] against
            // chain[2]; an anchor of 0 or -1 runs no iterations and returns true, leaving
            // isChainTrusted's index test to decide.
            for (int i = 0; i < anchor; i++) {
                if (!chain[i].getIssuerX500Principal().equals(
                        chain[i + 1].getSubjectX500Principal())) {
                    return false;
                }
                // verify throws rather than returning false when the signature does not match, so
                // a bad signature reaches isChainTrusted's catch.
                chain[i].verify(chain[i + 1].getPublicKey());
            }
            return true;
        }
    }

    /**
     * Stand-alone diagnostic that prints the sorted system properties, the installed security
     * providers and an RSA cipher; "Test OK" is printed only if that cipher can be obtained, since
     * getInstance throws otherwise.
     */
    public static class CipherTest {
        public static void main(String[] args) throws Exception {
            System.out.println(new TreeMap(System.getProperties()));

            System.out.println();
            System.out.println(Arrays.asList(Security.getProviders()));
            System.out.println();

            System.out.println(Class.forName("javax.crypto.Cipher"));
            System.out.println();

            System.out.println(Cipher.getInstance("RSA/ECB/PKCS1Padding"));
            System.out.println("Test OK");
        }
    }
}
