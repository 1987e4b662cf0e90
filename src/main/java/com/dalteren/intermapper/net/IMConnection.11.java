package com.dalteren.intermapper.net;
import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.User;
import com.dalteren.io.Base64Util;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.net.SocketFactory;
import com.dalteren.util.IdentityHashSet;
import com.dalteren.xml.XMLName;
import java.lang.ref.Reference;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * IMConnection represents a connection to the InterMapper server.
 */
public abstract class IMConnection implements KaliEventListener, BoundPropertyChanges, SocketFactory.ConnectionConfirmation {

    protected String clientID;

    /**
     * Maps update IDs and target IDs to the listeners registered for them,
     * grouped by the attributes they were registered with.
     */
    private static class KaliUpdateListenerMap {

        /**
         * The Map of updaterIDs mapped to a corresponding target ID which maps
         * to a List of KaliUpdaterEntry objects.
         */
        private final Map<Integer, Map<Object, List<KaliUpdaterEntry>>> updateMap = new HashMap<Integer, Map<Object, List<KaliUpdaterEntry>>>(32, 0.85f);

        public void addListener(int updateID, Object targetID, Map<XMLName, ?> attributes, KaliEventListener listener) {
            KaliUpdaterEntry foundEntry = null;

            Map<Object, List<KaliUpdaterEntry>> targetMap = updateMap.get(updateID);
            if (targetMap == null) {
                targetMap = new HashMap<Object, List<KaliUpdaterEntry>>();
                updateMap.put(updateID, targetMap);
            }

            List<KaliUpdaterEntry> listenerMap = targetMap.get(targetID);
            if (listenerMap == null) {
                listenerMap = new LinkedList<KaliUpdaterEntry>();
                targetMap.put(targetID, listenerMap);
            }

            Iterator<KaliUpdaterEntry> itr = listenerMap.iterator();
            while (itr.hasNext() && foundEntry == null) {
                KaliUpdaterEntry entry = itr.next();
                if (((entry.key != null) && !entry.key.isEmpty()) ? entry.key.equals(attributes) : ((attributes == null) || attributes.isEmpty())) {
                    foundEntry = entry;
                }
            }

            if (foundEntry == null) {
                foundEntry = new KaliUpdaterEntry(attributes);
                listenerMap.add(foundEntry);
            }

            foundEntry.addListener(listener);
        }

        public void removeListener(int updateID, Object targetID, Map<XMLName, ?> attributes, KaliEventListener listener) {
            Map<Object, List<KaliUpdaterEntry>> targetMap = updateMap.get(updateID);
            if (targetMap != null) {
                List<KaliUpdaterEntry> listenerMap = targetMap.get(targetID);
                if (listenerMap != null) {
                    Iterator<KaliUpdaterEntry> itr = listenerMap.iterator();
                    KaliUpdaterEntry foundEntry = null;
                    while (itr.hasNext() && (foundEntry == null)) {
                        KaliUpdaterEntry entry = itr.next();
                        if (((entry.key != null) && !entry.key.isEmpty()) ? entry.key.equals(attributes) : ((attributes == null) || attributes.isEmpty())) {
                            foundEntry = entry;
                        }
                    }

                    if (foundEntry != null) {
                        if (listener != null) {
                            foundEntry.removeListener(listener);
                        } else {
                            foundEntry.listeners.clear();
                        }

                        if (foundEntry.listeners.isEmpty()) {
                            if (listenerMap.remove(foundEntry)) {
                                // We actually removed the entry from the list
                                //  now we check if we should clean up our map structure
                                if (listenerMap.isEmpty()) {
                                    targetMap.remove(targetID);

                                    if (targetMap.isEmpty()) {
                                        updateMap.remove(Integer.valueOf(updateID));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        public void clear() {
            updateMap.clear();
        }

        protected boolean hasListener(int updateID) {
            boolean foundListener = false;

            Map<?, List<KaliUpdaterEntry>> targetMap = updateMap.get(updateID);
            if (targetMap != null) {
                Iterator<List<KaliUpdaterEntry>> targetListenersItr = targetMap.values().iterator();
                while (!foundListener && targetListenersItr.hasNext()) {
                    List<KaliUpdaterEntry> updaterEntryList = targetListenersItr.next();
                    if (updaterEntryList != null) {
                        Iterator<KaliUpdaterEntry> updaterEntryItr = updaterEntryList.iterator();
                        while (!foundListener && updaterEntryItr.hasNext()) {
                            KaliUpdaterEntry updaterEntry = updaterEntryItr.next();
                            foundListener = updaterEntry.listeners.size() > 0;
                        }
                    }
                }
            }

            return foundListener;
        }

        public Iterable<KaliEventListener> getListeners(int updateID, Object targetID, Map<XMLName, ?> attributes) {
            Set<KaliEventListener> listeners = new IdentityHashSet<KaliEventListener>();

            Map<?, List<KaliUpdaterEntry>> targetMap = updateMap.get(updateID);
            if (targetMap != null) {
                List<KaliUpdaterEntry> listenerMap = targetMap.get(targetID);
                if (listenerMap != null) {
                    if (attributes == null) {
                        attributes = Collections.emptyMap();
                    }

                    Iterator<List<KaliEventListener>> itr = new KaliUpdaterEntryIterator(listenerMap, attributes);
                    while (itr.hasNext()) {
                        List<KaliEventListener> list = itr.next();
                        listeners.addAll(list);
                    }
                }
            }

            return listeners;
        }

        private static class KaliUpdaterEntry {

            private final List<KaliEventListener> listeners = new LinkedList<KaliEventListener>();
            private final Map<XMLName, ?> key;

            private KaliUpdaterEntry(Map<XMLName, ?> attr) {
                if (attr != null) {
                    this.key = attr;
                } else {
                    this.key = Collections.emptyMap();
                }
            }

            public void addListener(KaliEventListener listener) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }

            public void removeListener(KaliEventListener listener) {
                listeners.remove(listener);
            }

            public boolean matches(Map<XMLName, ?> attributes) {
                final boolean match;
                if ((key != null) && (key.size() > 0)) {
                    final Set<?> attrSet = attributes.entrySet();
                    final Set<?> keySet = key.entrySet();
                    match = attrSet.containsAll(keySet);
                } else {
                    match = true;
                }

                return match;
            }
        }

        private static class KaliUpdaterEntryIterator implements Iterator<List<KaliEventListener>> {

            private final Iterator<KaliUpdaterEntry> iterator;
            private final Map<XMLName, ?> keys;

            private KaliUpdaterEntry nextEntry;

            private KaliUpdaterEntryIterator(List<KaliUpdaterEntry> listenerMap, Map<XMLName, ?> attributes) {
                iterator = listenerMap.iterator();
                keys = attributes;
                findNextEntry();
            }

            @Override
            public boolean hasNext() {
                return nextEntry != null;
            }

            @Override
            public List<KaliEventListener> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }

                List<KaliEventListener> entry = nextEntry.listeners;
                findNextEntry();
                return entry;
            }

            @Override
            public void remove() {
                iterator.remove();
            }

            private void findNextEntry() {
                KaliUpdaterEntry foundEntry = null;

                while (foundEntry == null && iterator.hasNext()) {
                    KaliUpdaterEntry entry = iterator.next();
                    if (entry.matches(keys)) {
                        foundEntry = entry;
                    }
                }

                nextEntry = foundEntry;
            }
        }

    }

    private static class ReferenceListIterator<T> implements Iterator<T> {

        private final Iterator<Reference<T>> itr;
        private T value;

        ReferenceListIterator(Iterator<Reference<T>> refIterator) {
            itr = refIterator;
        }

        @Override
        public boolean hasNext() {
            while (value == null && itr.hasNext()) {
                Reference<T> ref = itr.next();
                if (ref != null) {
                    value = ref.get();
                    if (value == null) {
                        itr.remove();
                    }
                }
            }

            return value != null;
        }

        @Override
        public T next() throws NoSuchElementException {
            T nextValue = value;
            if (nextValue == null) {
                throw new NoSuchElementException();
            }

            value = null;
            return nextValue;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    // An authentication scheme used when logging in to the server.
    private interface Authenticator {

        /**
         * This resets the authenticator to the initial parameters for the
         * current session.
         */
        public void reset();

        /**
         * This updates the state with the server's challenge response, and
         * causes this authenticator to create a response to said challenge.
         * <p/>
         * If the response is null, then this authentication is invalid.
         */
        public String update(IMConnection conn, User usr, Object challenge);

        /**
         * If update returns null, this method will return an error message (if
         * there is one). If there is no error message now, and a previous
         * update resulted in an error, this <b>may</b> return an error message
         * - otherwise null.
         */
        public String getErrorMessage();

        /**
         * This returns null if update has not been called, otherwise the user's
         * name will be returned.
         */
        public String getUserName();

        /**
         * Signals whether this auth requires a login.
         */
        public boolean needsLogin();

        /**
         * Some auth methods require passing an engine listener through. For
         * those, this will return the listener extended so that responses are
         * handled. For the rest, it will return l.
         */
        public KaliEventListener getListener(KaliEventListener l);
    }

    private static class IMAuthAuthenticator implements Authenticator {

        private static final int BLOCK_LEN = 16;

        private String errorMsg;
        private String userName;

        /**
         * This resets the authenticator to the initial parameters for the
         * current session.
         */
        @Override
        public void reset() {
            userName = null;
            errorMsg = null;
        }

        /**
         * This updates the state with the server's challenge response, and
         * causes this authenticator to create a response to said challenge.
         * <p/>
         * If the response is null, then this authentication is invalid.
         */
        @Override
        public String update(IMConnection conn, User usr, Object challenge) {
            String key = null;
            String pass = usr.getPass();
            userName = usr.getName();

            if ((pass != null) && (pass.length() > 0)) {
                final String connectionID = conn.getHashString();
                final boolean secure = conn.isSecure();
                if (secure) {
                    final Socket socket = conn.getSocket();
                    if (socket instanceof SSLSocket) {
                        final SSLSession session = ((SSLSocket) socket).getSession();
                        if (session != null) {
                            byte passBytes[] = new byte[pass.length() + (BLOCK_LEN - (pass.length() % BLOCK_LEN))];
                            byte tmp[] = null;
                            try {
                                tmp = pass.getBytes("UTF-8");
                            } catch (java.io.UnsupportedEncodingException badEncoding) {
                                final String line1 = GUIResources.getText("errors", "Unable to encrypt password: UTF-8 encoding not supported.");
                                final String line2 = GUIResources.getText("errors", "You will not be able to authenticate.");
                                errorMsg = line1 + "\n" + line2;
                                CDebug.error(connectionID, errorMsg);
                                CDebug.handleError(badEncoding);
                            }
                            if (tmp != null) {
                                if (tmp.length > passBytes.length) {
                                    // multi-byte characters: pad the encoded bytes to the block length
                                    passBytes = new byte[tmp.length + (BLOCK_LEN - (tmp.length % BLOCK_LEN))];
                                }
                                if (tmp.length != passBytes.length) {
                                    System.arraycopy(tmp, 0, passBytes, 0, tmp.length);
                                } else {
                                    passBytes = tmp;
                                }
                            } else {
                                passBytes = null;
                            }

                            if (passBytes != null) {
                                byte keyBytes[] = null;
                                try {
                                    // Only the first certificate of the peer's chain is used
                                    final java.security.cert.Certificate certificates[] = session.getPeerCertificates();
                                    if ((certificates != null) && (certificates.length > 0)) {
                                        final java.security.cert.Certificate peerCert = certificates[0];
                                        final java.security.PublicKey pubkey = peerCert.getPublicKey();
                                        final String format = pubkey.getFormat();
                                        if (!"X.509".equals(format)) {
                                            CDebug.error(connectionID, "Key is not in correct format: " + format);
                                        }
                                        keyBytes = pubkey.getEncoded();
                                    } else {
                                        final String line1 = GUIResources.getText("errors", "Cannot find a Certificate associated with this SSL connection.");
                                        final String line2 = GUIResources.getText("errors", "You will not be able to authenticate.");
                                        errorMsg = line1 + "\n" + line2;
                                        CDebug.error(connectionID, errorMsg);
                                        CDebug.handleError(new IllegalStateException("No SSL Certificates found for connection."));
                                    }
                                } catch (SSLPeerUnverifiedException unverified) {
                                    final String line1 = GUIResources.getText("errors", "The server has not been verified.");
                                    final String line2 = GUIResources.getText("errors", "You will not be able to authenticate.");
                                    errorMsg = line1 + "\n" + line2;
                                    CDebug.error(connectionID, errorMsg);
                                    CDebug.handleError(unverified);
                                }
                                if (keyBytes != null) {
                                    byte clientID[] = null;
                                    try {
                                        clientID = conn.clientID.getBytes("UTF-8");
                                    } catch (java.io.UnsupportedEncodingException badEncoding) {
                                        String line1 = GUIResources.getText("errors", "Unable to encrypt password because {0} encoding is not supported.");
                                        line1 = MessageFormat.format(line1, "UTF-8");
                                        final String line2 = GUIResources.getText("errors", "You will not be able to authenticate.");
                                        errorMsg = line1 + "\n" + line2;
                                        CDebug.error(connectionID, errorMsg);
                                        CDebug.handleError(badEncoding);
                                    }
                                    if (clientID != null) {
                                        final byte sharedSecret[] = new byte[keyBytes.length + 1 + clientID.length];
                                        int offset = 0;
                                        System.arraycopy(keyBytes, 0, sharedSecret, offset, keyBytes.length);
                                        offset += keyBytes.length;
                                        sharedSecret[offset++] = ':';
                                        System.arraycopy(clientID, 0, sharedSecret, offset, clientID.length);

                                        try {
                                            final java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
                                            if (md5 != null) {
                                                byte bytes[] = new byte[16];
                                                final byte output[] = new byte[BLOCK_LEN + passBytes.length];
                                                SecureRandom rng = SocketFactory.getSecureRandom();
                                                if (rng == null) {
                                                    rng = new java.security.SecureRandom();
                                                }
                                                rng.nextBytes(bytes);
                                                final StringBuilder keyBuf = new StringBuilder((BLOCK_LEN + passBytes.length) * 2 + 7 + 8);
                                                keyBuf.append("<crypt>");
                                                System.arraycopy(bytes, 0, output, 0, bytes.length);
                                                int outputOffset = bytes.length;
                                                int i;
                                                // each block is XORed with MD5(sharedSecret + previous output block),
                                                // starting from the random block written first
                                                for (offset = 0; offset < passBytes.length;) {
                                                    md5.update(sharedSecret);
                                                    md5.update(bytes, 0, BLOCK_LEN);
                                                    bytes = md5.digest();
                                                    for (i = 0; i < BLOCK_LEN; i++) {
                                                        bytes[i] ^= passBytes[offset++];
                                                    }
                                                    System.arraycopy(bytes, 0, output, outputOffset, BLOCK_LEN);
                                                    outputOffset += BLOCK_LEN;
                                                }

                                                keyBuf.append(Base64Util.encode(output));
                                                keyBuf.append("</crypt>");
                                                key = new String(keyBuf);
                                            }
                                        } catch (java.security.NoSuchAlgorithmException uhoh) {
                                            final String line1 = GUIResources.getText("errors", "There is no MD5 security provider installed.");
                                            final String line2 = GUIResources.getText("errors", "You will not be able to use MD5-based authentication.");
                                            errorMsg = line1 + "\n" + line2;
                                            CDebug.error(connectionID, errorMsg);
                                            CDebug.handleError(uhoh);
                                        } catch (Throwable t) {
                                            errorMsg = t.getLocalizedMessage();
                                            CDebug.error(connectionID, errorMsg, t);
                                        }

                                    }
                                }
                            }
                        } else {
                            final String line1 = GUIResources.getText("errors", "Cannot access SSL session information.");
                            final String line2 = GUIResources.getText("errors", "You will not be able to authenticate.");
                            errorMsg = line1 + "\n" + line2;
                            CDebug.error(connectionID, errorMsg);
                            CDebug.handleError(new IllegalStateException("No SSLSession found for connection."));
                        }
                    } else {
                        final String line1 = GUIResources.getText("errors", "An SSL-encrypted connection is required in order to use IMAuth server-based authentication.");
                        final String line2 = GUIResources.getText("errors", "You will not be able to authenticate.");
                        errorMsg = line1 + "\n" + line2;
                        CDebug.error(connectionID, errorMsg);
                        CDebug.handleError(new IllegalStateException("Can't get public key - not an SSLSocket."));
                    }
                } else {
                    final String line1 = GUIResources.getText("errors", "An encrypted connection is required in order to use IMAuth server-based authentication.");
                    final String line2 = GUIResources.getText("errors", "You will not be able to authenticate.");
                    errorMsg = line1 + "\n" + line2;
                    CDebug.error(connectionID, errorMsg);
                    CDebug.handleError(new IllegalStateException("Auth-type PLAIN cannot use a plain-text connection."));
                }
            } else {
                // special case where password is not set
                key = "";
            }
            return key;
        }

        /**
         * If update returns null, this method will return an error message (if
         * there is one). If there is no error message now, and a previous
         * update resulted in an error, this <b>may</b> return an error message
         * - otherwise null.
         */
        @Override
        public String getErrorMessage() {
            return errorMsg;
        }

        /**
         * This returns null if update has not been called, otherwise the user's
         * name will be returned.
         */
        @Override
        public String getUserName() {
            return userName;
        }

        /**
         * Signals whether this auth requires a login.
         */
        @Override
        public boolean needsLogin() {
            return false;
        }

        /**
         * Some auth methods require passing an engine listener through. For
         * those, this will return the listener extended so that responses are
         * handled. For the rest, it will return l.
         */
        @Override
        public KaliEventListener getListener(KaliEventListener l) {
            return l;
        }

        /**
         * Given a block of bytes, decode the block and return the decoded bytes
         * in a new array. Note the first 16 bytes are dropped from the input,
         * so the output must be 16 bytes smaller than the input.
         *
         * @param secret The shared secret to use for the decryption.
         * @param input The block of bytes that were encoded using the secret.
         * @return An array of bytes containing the decoded bytes.
         */
        private static byte[] decode(byte secret[], byte input[]) {
            byte output[] = new byte[input.length - BLOCK_LEN];
            try {
                final java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
                if (md5 != null) {
                    byte bytes[] = new byte[16];
                    int xorOffset = input.length - BLOCK_LEN - 16;
                    int outputOffset = output.length - 1;
                    int inputOffset = input.length - 1;
                    for (; xorOffset >= 0 && outputOffset >= 0 && inputOffset >= 0; xorOffset -= 16) {
                        md5.update(secret);
                        md5.update(input, xorOffset, 16);
                        bytes = md5.digest();
                        for (int i = 15; i >= 0; i--) {
                            output[outputOffset--] = (byte) (input[inputOffset--] ^ bytes[i]);
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return output;
        }
    }

}
