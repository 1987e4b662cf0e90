/*
 * Speaks the client side of the Kali protocol over one socket. connect tries an encrypted socket
 * first and falls back to a plain one, then starts a KaliEventDispatchThread on the input stream
 * and wraps the output stream in a UTF-8 buffered writer. Each request method asks the receiver to
 * register its listener, which yields the numeric id embedded in the command, builds one XML
 * element in the shared buffer and hands it to sendCommand. send writes the whole string under a
 * lock on the writer, counts an expected response on the receiver and logs a shortened, masked
 * copy. The receiver, writer and socket exist only between connect and close, so request methods
 * must follow a successful connect, and each command must be fully built and sent before the next
 * one starts, because the buffer is emptied after every send.
 */
package com.dalteren.intermapper.net;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.io.Base64Util;
import com.dalteren.io.BufferedInputStream;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventDispatchThread;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.net.SocketFactory;
import com.dalteren.util.StringUtils;
import com.dalteren.util.Version;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.UIManager;

public class SocketConnection {

    /**
     * Constant true, so the debug line logged after each base64 upload in importMap, importIcon
     * and importStream is always written.
     */
    public static final boolean      DEBUG                              = true;

    public static final String       CURRENT_PROTOCOL_VERSION           = "2.9";
    /**
     * Ordered newest first, because the position found by getProtocolVersionIndex is its result:
     * index 0 is the current version and a larger index means an older one. For example, "2.7" is
     * 2 and "1.0" is 19.
     */
    static final String[] LEGAL_PROTOCOL_VERSIONS = { CURRENT_PROTOCOL_VERSION, "2.8", "2.7", "2.6", "2.5", "2.4", "2.3", "2.2", "2.1", "2.0",
            "1.9", "1.8", "1.7", "1.6", "1.5", "1.4", "1.3", "1.2", "1.1", "1.0" };

    /**
     * Second spelling of the current version, for which getProtocolVersionIndex returns 0
     * directly. It also agrees with the 1.x rule there: minor 19 minus 10 gives "2.9".
     */
    public static final String CURRENT_PROTOCOL_VERSION_ALTERNATIVE = "1.19";
    /**
     * The last entry of LEGAL_PROTOCOL_VERSIONS, "1.0". It stays correct only while the array
     * keeps its oldest version at the end.
     */
    public static final String MIN_PROTOCOL_VERSION = LEGAL_PROTOCOL_VERSIONS[LEGAL_PROTOCOL_VERSIONS.length - 1];
    public static final String       PASS_PREFIX                        = "response:";

    /**
     * Character capacity of the BufferedWriter made by createWriter, 65536. Data reaches the
     * socket on each flush, and send flushes after every command.
     */
    public static final int          OUT_BUFFER                         = 64 * 1024;
    public static final String       INPUT_ENCODING                     = "UTF-8";
    /**
     * Charset of the command writer. UTF-8 is a charset every Java runtime must support, so
     * createWriter's declared UnsupportedEncodingException does not occur with it.
     */
    protected static final String    OUTPUT_ENCODING                    = "UTF-8";

    /**
     * Fixed at construction. connect hands host and port to whichever SocketFactory it uses, so
     * every reconnect targets the same endpoint.
     */
    protected final String           host;
    protected final int              port;
    /**
     * Scratch builder shared by nearly all request methods: each one appends one complete element,
     * and sendCommand(StringBuilder) empties it in a finally block. Methods that send through
     * send(String, boolean) instead copy it with toString and call setLength(0) themselves,
     * because send does not touch it.
     */
    protected final StringBuilder           buffer                             = new StringBuilder(32);

    /**
     * Tag for every CDebug line and for the receiver's own logging, "host:port" by default. setLog
     * replaces it on both.
     */
    protected String                 log;
    protected SocketFactory          sktFactory;
    /**
     * True only after connect has a socket, a writer and a receiver. close and disconnect(String)
     * clear it, and login, logout, version and closeServerSettings send nothing while it is false.
     */
    protected boolean                connected;                                // does not include partially-connected
                                                                                // state
    protected boolean                secure;
    /**
     * Passed to the receiver as its close-stream-when-done flag. finalize also reads it to choose
     * between disconnect and close(false).
     */
    protected boolean                closeOnFinalize;
    /**
     * Null before connect and after close(true). connect fills it from the secure factory first,
     * then from the plain one.
     */
    protected Socket                 skt;
    /**
     * UTF-8 buffered writer over the socket output. send locks on it, and the import methods also
     * stream base64 data into it directly. It is null outside a connection.
     */
    protected Writer                 out;
    /**
     * Reader thread for server replies. It hands out the ids embedded in each command and keeps
     * the content handlers and file redirects. Most request methods call it without a null check,
     * so they require a prior connect.
     */
    protected KaliEventDispatchThread receiver;
    protected int                    id;
    /**
     * Last write failure recorded by send while connected; login and version rethrow it after
     * sending. Only connect resets it to null.
     */
    protected IOException            error;

    /**
     * These three texts are fetched once, when the class is initialized, from the errors group of
     * GUIResources, with the English text given as the second argument.
     */
    private static String            alreadyConnectedMessage            = GUIResources
            .getText("errors",
                    "Another copy of the built-in InterMapper GUI is already connected. InterMapper does not allow two simultaneous connections.");

    private static String            authServerMessage                  = GUIResources
            .getText("errors",
                    "InterMapper Authentication Server either hasn't been configured yet, or was stopped. Visit the InterMapper DataCenter web admin interface to configure or re-start it.");

    private static String            socketClosedMessage                = GUIResources.getText("errors", "Socket closed");

    public SocketConnection(String host, int port) {
        // Runs before any field is set, so if it throws, no object is built. No socket is opened
        // here; connect does that.
        SocketFactory.checkConnect(host, port);
        this.host = host;
        this.port = port;

        // This is only a label: a null host is shown as localhost, for example host null and port
        // 8181 give "localhost:8181", while the host field itself stays null.
        log = new String(new StringBuilder(host == null ? "localhost" : host).append(':').append(port));

        // No receiver exists yet, so this only sets the flag; createEventDispatcher later copies
        // it into each new receiver.
        setCloseOnFinalize(true);
    }

    public void setKeepAlive(boolean keepAlive) {
        // Forwarded only to the current receiver. A value set before connect, or before a
        // reconnect, is dropped, because createEventDispatcher does not apply it again.
        if (receiver != null) {
            receiver.setKeepAlive(keepAlive);
        }

    }

    public void logBackTrace(OutputStream output) {

        // Without a receiver there is no reader thread to trace, so a warning is logged instead.
        if (receiver != null) {
            receiver.logBackTrace(output);
        } else {
            CDebug.warn(log, "Cannot logBackTrace() - receiver is null.");
        }

    }

    /**
     * Returns the position of version in LEGAL_PROTOCOL_VERSIONS, or a negative number when the
     * version is unknown. "1.5" is found directly at 14. "1.12" is absent, so its minor 12 becomes
     * "2.2", index 7. "1.25" becomes "2.15", which is also absent, so the result stays negative.
     * Null or "" gives -1.
     */
    public static int getProtocolVersionIndex(String version) {
        if (version == null || version.isEmpty()) {
            return -1;
        }
        // Checked first, so both spellings of the current version map to 0 without a search.
        if (CURRENT_PROTOCOL_VERSION.equals(version) || CURRENT_PROTOCOL_VERSION_ALTERNATIVE.equals(version)) {
            return 0;
        }

        // A direct hit ends the work. A version that is not in the array gives a negative result,
        // which is what the block below tests.
        int index = StringUtils.findStringInArray(LEGAL_PROTOCOL_VERSIONS, version, true);

        // Alternative numbering: a "1.x" version with a minor of 10 or more maps to "2.(x - 10)".
        if (index < 0) {
            // Only 1.x strings are remapped. Anything else that was not found, such as "3.0",
            // keeps its negative index.
            if (version.startsWith("1.")) {

                int dotIndex = version.indexOf('.');
                // Because of the startsWith test the dot is always at position 1, so this check
                // only rejects "1." with nothing after it.
                if (dotIndex >= 0 && (dotIndex + 1 < version.length())) {
                    String minorStr = version.substring(dotIndex + 1);
                    // A minor of 9 or below was already tried as a listed 1.x version, so only
                    // minors of 10 and above get a second lookup.
                    int minor = StringUtils.strToInt32(minorStr, 0);
                    if (minor >= 10) {
                        // For example, minor 13 gives "2.3", which is found at index 6.
                        String alterVer = "2." + (minor - 10);
                        index = StringUtils.findStringInArray(LEGAL_PROTOCOL_VERSIONS, alterVer, true);
                    }
                }

            }
        }
        return index;
    }

    /**
     * Opens the connection for routine, which is also passed to the socket factory and to the
     * receiver. On success, connected is true. If the factory reports a cancel, the method returns
     * normally with connected false and the cancel message set on routine. On an IOException it
     * closes everything and rethrows, so callers must check isConnected even after a normal
     * return.
     */
    protected void connect(IMConnection routine) throws IOException {
        try {
            // Reset so that a reused object starts clean. Because receiver is set to null here,
            // the reusedDispatcher passed to createEventDispatcher below is always null.
            connected = false;
            receiver = null;
            error = null;
            secure = false;

            // First, try an encrypted (SSL) connection.
            SocketFactory lastSktFactory = null;
            // Any failure to obtain the secure factory, not only an IOException, just skips the
            // encrypted attempt.
            try {
                lastSktFactory = SocketFactory.getSecureSocketFactory();
            } catch (Exception se) {
                lastSktFactory = null;
            }
            if (lastSktFactory != null) {
                try {
                    skt = lastSktFactory.createSocket(host, port, routine);
                } catch (Throwable t) {
                    // An IOException here is the ordinary sign that the encrypted attempt failed
                    // and is not logged. Any other throwable is logged with its stack before the
                    // fallback.
                    if (!(t instanceof IOException)) {
                        CDebug.warn(log, "Secure connection attempt failed due to " + t, t);
                    }
                    // createSocket threw, so it did not assign skt. Whatever skt still holds is
                    // closed and cleared, so the plain attempt below starts from null.
                    if (skt != null) {
                        try {
                            skt.close();
                        } catch (IOException e) {
                        }
                        skt = null;
                    }
                    // A cancel ends the whole connect, and no plain socket is tried. The return
                    // still runs the finally block, which leaves connected false.
                    if (lastSktFactory.wasCancelled()) {
                        routine.setErrorMessage(IMConnection.CANCEL_MESSAGE);
                        close();
                        return;
                    }
                }
            }
            // Second, use a normal socket connection if the secure connection was not successful
            if (skt == null) {
                lastSktFactory = SocketFactory.getUnsecureSocketFactory();
                // A failure here is not caught locally: an IOException reaches the outer catch,
                // which closes and rethrows.
                skt = lastSktFactory.createSocket(host, port, routine);
            } else {
                // Set only when the encrypted socket was created; connect cleared it at the start.
                secure = true;
            }
            // The reader starts before the writer exists. If getOutputStream or createWriter then
            // fails, the outer catch's close stops it again.
            receiver = createEventDispatcher(routine, skt.getInputStream(), receiver);
            out = createWriter(skt.getOutputStream());
            connected = true;
        } catch (IOException ioe) {
            close();
            throw ioe;
        } finally {
            // Recomputed on every exit path, including the cancel return and unchecked exceptions.
            // So connected never claims a connection whose socket, writer or receiver is missing.
            connected = ((skt != null) && (out != null) && (receiver != null));
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Reflects the last connect or close. A failed write while connected also clears it, because
     * send calls close.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Only connect resets this to false; close leaves it as it was.
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * Final because the constructor calls it. A live receiver gets the new value at once; a later
     * receiver gets it from createEventDispatcher.
     */
    public final void setCloseOnFinalize(boolean closeOnFinalize) {
        this.closeOnFinalize = closeOnFinalize;
        if (receiver != null) {
            receiver.setCloseStreamWhenDone(willCloseOnFinalize());
        }
    }

    public final boolean willCloseOnFinalize() {
        return closeOnFinalize;
    }

    /**
     * Acts only while connected. With closeOnFinalize true, it sends KC_quit and closes
     * everything. Otherwise, close(false) stops the receiver but leaves the writer and the socket
     * open. When not connected, nothing is closed.
     */
    @Override
	protected void finalize() throws Throwable {
        boolean closeStreams = willCloseOnFinalize();
        if (receiver != null) {
            receiver.setCloseStreamWhenDone(closeStreams);
        }
        if (connected) {
            if (closeStreams) {
                disconnect();
            } else {
                close(closeStreams);
            }
        }
        super.finalize();
    }

    /*
     * KALI SEND FUNCTIONS: the following methods place Kali protocol commands
     * onto the socket.
     */

    public void login(String username, String sasl, KaliEventListener response) throws IOException {
		// Returns silently when not connected, so a login before connect neither sends anything
		// nor throws.
		if (!connected) {
			return;
		}
        // Registering first yields the id that is written into the command, so the listener is
        // tied to that id before the command can reach the server.
        int id = receiver.registerResponseListener(response);
        // Attribute values are left open here: each optional attribute starts with the quote that
        // closes the previous value, and the final "/> closes the last one. For example, user
        // admin and no sasl give <KC_login id="3" user="admin"/>.
        buffer.append("<KC_login id=\"").append(id); //$NON-NLS-1$
        // Empty strings count as absent, so user= and auth= are never sent with a blank value.
        if (username != null && username.length() > 0) {
			buffer.append("\" user=\"").append(CUtils.escapeXML(username)); //$NON-NLS-1$
		}
        if (sasl != null && sasl.length() > 0) {
			buffer.append("\" auth=\"").append(CUtils.escapeXML(sasl)); //$NON-NLS-1$
		}
        buffer.append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
        // send stores a write failure in error instead of throwing, so the failure surfaces here.
        // error is not cleared again until the next connect.
        if (error != null) {
			throw error;
		}
    }

    /**
     * Registers a null listener just to obtain the id for the command. The user name is escaped
     * through escapeText.
     */
    public void logout(String userName) {
		if (!connected) {
			return;
		}
        int id = receiver.registerResponseListener(null);
        sendCommand(buffer.append("<KC_logout id=\"").append(id).append("\" user=\"").append(escapeText(userName)).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Sends the user's credentials for authentication.
     *
     * @param userName
     * @param password
     * @param response
     */
    public void authenticate(String userName, String password, KaliEventListener response) {
        // There is no connected check, so receiver must exist, or this throws a
        // NullPointerException before anything is built. The password travels as escaped element
        // content, and send masks that content in its log line.
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_authenticate id=\"").append(id); //$NON-NLS-1$
        if (userName != null) {
			buffer.append("\" user=\"").append(CUtils.escapeXML(userName)); //$NON-NLS-1$
		}
        // For example, user admin and password pw give <KC_authenticate id="2"
        // user="admin">pw</KC_authenticate>.
        buffer.append("\">").append(escapeText(password)).append("</KC_authenticate>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sendCommand(buffer);
    }

    public void version(Object value, KaliEventListener response) throws IOException {
		if (!connected) {
			return;
		}
        int id = receiver.registerResponseListener(response);
        // A null value sends CURRENT_PROTOCOL_VERSION, "2.9". Any other value is sent through its
        // toString, without escaping.
        sendCommand(buffer.append("<KC_version id=\"").append(id).append("\">").append(value == null ? CURRENT_PROTOCOL_VERSION : value)
                .append("</KC_version>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Same failure reporting as login: a write error captured by send is rethrown here.
        if (error != null) {
			throw error;
		}
    }

    public void lookup(String address, KaliEventListener response) {
        // The address is escaped as element content, so names containing & or < keep the command
        // well-formed.
        int id = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_nametoaddr id=\"").append(id).append("\">") //$NON-NLS-1$ //$NON-NLS-2$
                .append(CUtils.escapeXML(address)).append("</KC_nametoaddr>")); //$NON-NLS-1$
    }

    public void findDevice(Object graphID, String pattern, boolean caseSensitive, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_finddevice id=\"").append(id); //$NON-NLS-1$
        // graphID is written through its toString, unescaped, under name=. caseSensitive is always
        // written, as true or false.
        if (graphID != null) {
			buffer.append("\" name=\"").append(graphID); //$NON-NLS-1$
		}
        buffer.append("\" casesensitive=\"").append(caseSensitive).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        buffer.append(CUtils.escapeXML(pattern)).append("</KC_finddevice>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    /*
     * ------------------------------------------------------------------- Map file
     * related commands ------------------------------------------------------------
     * -----------------
     */
    public void createMap(String name, String canvasPath, KaliEventListener response) {
        // Both attributes are optional. With name and canvasPath both null, the command is just
        // <KC_createmap id="5"/>.
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_createmap id=\"").append(id); //$NON-NLS-1$
        if (name != null) {
			buffer.append("\" title=\"").append(CUtils.escapeXML(name)); //$NON-NLS-1$
		}
        if (canvasPath != null) {
			buffer.append("\" path=\"").append(CUtils.escapeXML(canvasPath)); //$NON-NLS-1$
		}
        buffer.append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    /**
     * Create a new map from the contents of an existing map.
     *
     * @param oldID
     * @param newTitle
     * @param autoOpen
     * @param response
     */
    public void cloneMap(Object oldID, String newTitle, boolean autoOpen, KaliEventListener response) {
        // The old map goes in name=, the request id in id= and autoOpen in load=, as true or
        // false. A null newTitle leaves out title=.
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_clonemap " //$NON-NLS-1$
                + "name=\"").append(oldID) //$NON-NLS-1$
                .append("\" id=\"").append(id).append("\" load=\"").append(autoOpen); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (newTitle != null) {
			buffer.append("\" title=\"").append(CUtils.escapeXML(newTitle)); //$NON-NLS-1$
		}
        buffer.append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    // Move a map file to a different canvas path
    public void moveMap(Object mapFileID, String canvasPath, KaliEventListener response) {
        // The target path is escaped element content; the map id is the name attribute.
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_movemap name=\"").append(mapFileID) //$NON-NLS-1$
                .append("\" id=\"").append(id).append("\">") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append(CUtils.escapeXML(canvasPath)).append("</KC_movemap>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void saveMap(Object mapID, String title, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        // title= is optional; without it the server gets only the map and the request id.
        buffer.append("<KC_savemap name=\"").append(mapID) //$NON-NLS-1$
                .append("\" id=\"").append(id); //$NON-NLS-1$
        if (title != null) {
			buffer.append("\" title=\"").append(CUtils.escapeXML(title)); //$NON-NLS-1$
		}
        buffer.append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void backupMap(Object mapid, String label, KaliEventListener response) {
        // Two different tags are involved: the int from the receiver goes in id=, while the
        // escaped label goes in the tag= attribute.
        int tag = receiver.registerResponseListener(response);
        buffer.append("<KC_backupmap name=\"").append(mapid) //$NON-NLS-1$
                .append("\" id=\"").append(tag); //$NON-NLS-1$
        if (label != null) {
			buffer.append("\" tag=\"").append(CUtils.escapeXML(label)); //$NON-NLS-1$
		}
        buffer.append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void restoreMap(Object mapid, Object value, Object mode, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        // Sent as KC_revertmap. value fills tag= and mode fills type=; each is left out when null
        // and otherwise written unescaped through toString.
        buffer.append("<KC_revertmap name=\"").append(mapid).append("\" id=\"").append(tag); //$NON-NLS-1$ //$NON-NLS-2$
        if (value != null) {
			buffer.append("\" tag=\"").append(value); //$NON-NLS-1$
		}
        if (mode != null) {
			buffer.append("\" type=\"").append(mode); //$NON-NLS-1$
		}
        buffer.append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void loadMap(Object IMID, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_loadmap name=\"").append(IMID).append("\" id=\"").append(id).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public void killMap(Object mapID, KaliEventListener response, boolean force) {
        int id = receiver.registerResponseListener(response);
        // force is always written, as true or false.
        sendCommand(buffer.append("<KC_killmap name=\"").append(mapID).append("\" id=\"") //$NON-NLS-1$ //$NON-NLS-2$
                .append(id).append("\" force=\"").append(force).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public void resetNotifiers(Object mapid, KaliEventListener response, String type) {
        int tag = receiver.registerResponseListener(response);
        // Attributes are written in the order name, type, id. type comes from the caller or from
        // the two-argument overload.
        sendCommand(buffer.append("<KC_resetnotifiers " //$NON-NLS-1$
                + "name=\"").append(mapid) //$NON-NLS-1$
                .append("\" type=\"").append(type) //$NON-NLS-1$
                .append("\" id=\"").append(tag) //$NON-NLS-1$
                .append("\"/>")); //$NON-NLS-1$
    }

    public final void resetNotifiers(Object mapid, KaliEventListener response) {
        // "device" is the type used when the caller gives none.
        resetNotifiers(mapid, response, "device");
    }

    public void deleteMap(Object IMID, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_deletemap name=\"").append(IMID).append("\" id=\"").append(id).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    // Rename a map file.
    public void renameMap(Object mapFileID, String title, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        // title is escaped and always written, unlike the optional title in saveMap.
        sendCommand(buffer.append("<KC_renamemap name=\"").append(mapFileID) //$NON-NLS-1$
                .append("\" id=\"").append(id).append("\" title=\"").append(CUtils.escapeXML(title)).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Open a map, optionally requesting compressed data.
     *
     */
    public void openMap(Object mapID, KaliEventListener response, boolean mapData) {
        int id = receiver.registerResponseListener(response);
        // mapData is always sent, as the compress attribute, true or false.
        buffer.append("<KC_openmap name=\"").append(mapID) //$NON-NLS-1$
                .append("\" id=\"").append(id) //$NON-NLS-1$
                .append("\" compress=\"").append(mapData); //$NON-NLS-1$
        buffer.append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void closeMap(Object mapid, KaliEventListener response) {
        int tagId = receiver.registerResponseListener(response);
        // Also reached from releaseLockAndClose, through its responder, with the caller's
        // response.
        sendCommand(buffer.append("<KC_closemap name=\"").append(mapid).append("\" id=\"").append(tagId).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Query status of a map.
     *
     * @param mapids
     */
    public void openMapStatus(Object mapids, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_openmapstatus name=\"").append(mapids) //$NON-NLS-1$
                .append("\" id=\"").append(tag).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Query status of all of the loaded maps.
     *
     */
    public void openMapStatusAll(KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_openmapstatusall id=\"").append(tag).append("\"/>")); //$NON-NLS-1$
    }

    public void getRemoteFileList(String path, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        // path is placed in the attribute as given, without escaping, so it must already be safe
        // inside double quotes.
        sendCommand(buffer.append("<KC_getremotefilelist id=\"").append(tag).append("\" path=\"").append(path).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Sends one request in three writes. First the opening tags go through send without counting a
     * response. Then the file's bytes are base64-encoded straight onto out. Finally the closing
     * tags go through sendCommand, which counts the single expected reply. Because the file is
     * opened first, a missing file throws before an id is registered or anything is sent.
     */
    public void importMap(String title, File localFile, KaliEventListener response, boolean open) throws FileNotFoundException, IOException {
        InputStream importFile = new FileInputStream(localFile);
        int id = receiver.registerResponseListener(response);
        // The header attributes use double quotes, but the base64 name uses single quotes. Both
        // are closed in the header, and the element content stays open for the data.
        buffer.append("<KC_importmap id=\"").append(id).append("\" load=\"").append(open) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append("\"><base64 name='").append(CUtils.escapeXML(title)).append("'>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // send(String, boolean) does not clear the shared buffer, so it is copied and emptied here
        // before the closing tags are appended to it.
        String cmd = buffer.toString();
        buffer.setLength(0);
        send(cmd, false);
        // The encoder writes to out directly, outside send's lock and logging. Only the marker
        // line below reaches the log, not the data.
        Base64Util.encode(new BufferedInputStream(importFile), out);
        // Flushed so the encoded data is on the socket before the closing tags follow.
        out.flush();
        importFile.close();
        if (DEBUG) {
			CDebug.debug(log, "...BASE64-encoded Map..."); //$NON-NLS-1$
		}
        sendCommand(buffer.append("</base64></KC_importmap>")); //$NON-NLS-1$
    }

    // Request to initiate an "export map" operation.
    public void exportMap(Object mapid, String format, KaliEventListener response, String name, File dst, OutputStream toStream) {
        // The redirect is set before the command goes out, so the receiver already has the
        // destination when the exported file arrives. toStream takes precedence over dst, and with
        // both null no redirect is set.
        int tag = receiver.registerResponseListener(response);
        redirectFile(name, dst, toStream);
        buffer.append("<KC_exportmap " //$NON-NLS-1$
                + "name=\"").append(mapid).append("\" id=\"").append(tag); //$NON-NLS-1$ //$NON-NLS-2$
        if (format != null) {
			buffer.append("\" type=\"").append(format); //$NON-NLS-1$
		}
        // UIManager.getBoolean returns false when the key holds no Boolean, so both flags default
        // to false.
        buffer.append("\" showokbadge=\"").append(UIManager.getBoolean("vertex.badge.okay")); //$NON-NLS-1$ //$NON-NLS-2$
        buffer.append("\" threedstyle=\"").append(UIManager.getBoolean("vertex.style")); //$NON-NLS-1$ //$NON-NLS-2$
        sendCommand(buffer.append("\"/>")); //$NON-NLS-1$
    }

    /**
     * Request an export of the given objects; the resulting file is redirected to the given file or stream.
     *
     * @param objectIDs
     * @param format
     *            export type
     * @param delimiter
     *            end-of-line string
     * @param flags
     *            export target
     * @param excludeFilter
     *            optional element content
     * @param response
     * @param name
     * @param dst
     * @param toStream
     */
    public void export(Object objectIDs, String format, String delimiter, Object flags, Object excludeFilter, KaliEventListener response, String name,
            File dst, OutputStream toStream) {

        // Unlike most commands, each attribute closes its own quote, so every optional attribute
        // can be skipped independently. For example, with only format "csv" the result is
        // <KC_export id="9" type="csv"/>.
        int tagId = receiver.registerResponseListener(response);
        redirectFile(name, dst, toStream);
        buffer.append("<KC_export id=\"").append(tagId).append('"'); //$NON-NLS-1$
        if (objectIDs != null) {
			buffer.append(" name=\"").append(objectIDs).append('"'); //$NON-NLS-1$
		}
        if (format != null) {
			buffer.append(" type=\"").append(format).append('"'); //$NON-NLS-1$
		}
        if (flags != null) {
			buffer.append(" target=\"").append(flags).append('"'); //$NON-NLS-1$
		}
        if (delimiter != null) {
			buffer.append(" eol=\"").append(delimiter).append('"'); //$NON-NLS-1$
		}
        // excludeFilter becomes element content through toString, without escaping; without it,
        // the element is self-closing.
        if (excludeFilter != null) {
            buffer.append('>').append(excludeFilter).append("</KC_export>"); //$NON-NLS-1$
        } else {
            buffer.append("/>"); //$NON-NLS-1$
        }
        sendCommand(buffer);
    }

    /**
     * Upload an icon file to the server as base64-encoded data.
     *
     * @param name
     * @param iconFile
     * @param iconset
     * @param response
     */
    public void importIcon(String name, File iconFile, String iconset, KaliEventListener response) throws FileNotFoundException, IOException {
        // The upload follows the same three steps as importMap. A null iconset is sent as an empty
        // iconset= attribute rather than being left out.
        InputStream imgFile = new FileInputStream(iconFile);
        int tagId = receiver.registerResponseListener(response);
        buffer.append("<KC_importicon id=\"").append(tagId).append("\" iconset=\"").append(iconset != null ? iconset : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append("\"><base64 name='").append(CUtils.escapeXML(name)).append("'>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        String cmd = buffer.toString();
        buffer.setLength(0);
        send(cmd, false);
        Base64Util.encode(new BufferedInputStream(imgFile), out);
        out.flush();
        imgFile.close();
        if (DEBUG) {
			CDebug.debug(log, "...BASE64-encoded Icon..."); //$NON-NLS-1$
		}
        sendCommand(buffer.append("</base64></KC_importicon>")); //$NON-NLS-1$
    }

    public void importFile(String name, File file, String group, KaliEventListener response) throws FileNotFoundException, IOException {
        InputStream input = null;
        // There are three cases. A regular file is streamed. A missing path throws
        // FileNotFoundException before anything is registered. A path that exists but is not a
        // regular file, such as a directory, leaves input null, and importStream then sends name
        // as a value instead of data.
        if (file.isFile()) {
            input = new FileInputStream(file);
        } else if (!file.exists()) {
            throw new FileNotFoundException(file.getPath() + " not found."); //$NON-NLS-1$
        }
        try {
            importStream(name, input, group, response);
        }
        finally {
            // importStream already closes the stream it is given, and closing a closed
            // FileInputStream has no effect. This close covers failures that occur before
            // importStream reaches its own, such as a null receiver.
            if (input != null) {
                input.close();
            }
        }
    }

    /**
     * Closes the given stream itself once it is encoded, so callers must not reuse it. A null
     * group becomes type="". With a null stream, the command is self-closing, for example
     * <KC_import id="7" type="" value="a.txt"/>, and name is then written unescaped.
     */
    public void importStream(String name, InputStream stream, String group, KaliEventListener response) throws IOException {
        int tagId = receiver.registerResponseListener(response);
        buffer.append("<KC_import id=\"").append(tagId).append("\" type=\"").append(group != null ? group : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (stream != null) {
            buffer.append("\"><base64 name='").append(CUtils.escapeXML(name)).append("'>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            String cmd = buffer.toString();
            buffer.setLength(0);
            send(cmd, false);
            // The finally closes the stream even when encoding fails. An IOException from the
            // encoder or from the flush still propagates to the caller.
            try {
                Base64Util.encode(new BufferedInputStream(stream), out);
                out.flush();
            } finally {
                stream.close();
            }
            if (DEBUG) {
				CDebug.debug(log, "...BASE64-encoded Data..."); //$NON-NLS-1$
			}
            buffer.append("</base64></KC_import>"); //$NON-NLS-1$
        } else {
            buffer.append("\" value=\"").append(name).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Both branches end here, so the whole import counts as one expected response.
        sendCommand(buffer);
    }

    // Request to reload all probes.
    public void reloadProbes(KaliEventListener response) {
        int tagId = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_reloadprobes id=\"").append(tagId).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // Request to reload icon sets.
    public void refreshIconSets(KaliEventListener response) {
        int tagId = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_refreshiconsets id=\"").append(tagId).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /*
     * ------------------------------------------------------------------- Server
     * Runtime Admin Actions -- -------------------------------------------
     */

    /**
     * Open server global settings for viewing / editing
     *
     * @param response
     */
    public final void openServerSettings(KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_openserversettings id=\"").append(tag).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public final void closeServerSettings() {
        // Unlike the other close commands, this one checks connected, so after close it does
        // nothing instead of failing on the null receiver.
        if (connected) {
            int tag = receiver.registerResponseListener(null);
            sendCommand(buffer.append("<KC_closeserversettings id=\"").append(tag).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Requests that the server stream a file list.
     *
     * @param response
     */
    public void openFileList(KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_openfilelist id=\"").append(tag).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void closeFileList() {
        // There is no connected check, so the receiver must still exist when this is called.
        int tag = receiver.registerResponseListener(null);
        sendCommand(buffer.append("<KC_closefilelist id=\"").append(tag).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Requests the device list, optionally limited to a single map.
     *
     * @param mapid
     *            <code>null</code> to omit the map attribute, otherwise limit list to a given map.
     * @param response
     */
    public void openDeviceList(Object mapid, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        buffer.append("<KC_opendevicelist id=\"").append(tag); //$NON-NLS-1$
        if (mapid != null) {
			buffer.append("\" map=\"").append(mapid); //$NON-NLS-1$
		}
        buffer.append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void closeDeviceList(Object mapid) {
        int tag = receiver.registerResponseListener(null);
        buffer.append("<KC_closedevicelist id=\"").append(tag); //$NON-NLS-1$
        if (mapid != null) {
			buffer.append("\" map=\"").append(mapid); //$NON-NLS-1$
		}
        buffer.append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    /**
     * @param mapid
     *            used for device list.
     * @param columns
     *            column list; a trailing comma is added when missing
     */
    public void changeDeviceListExtraColumns(Object mapid, Object columns, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        buffer.append("<KC_changedevicelistcolumns id=\"").append(tag); //$NON-NLS-1$
        if (mapid != null) {
			buffer.append("\" map=\"").append(mapid); //$NON-NLS-1$
		}
        if (columns != null) {
            buffer.append("\" cols=\""); //$NON-NLS-1$
            // Remembers where the column text starts, so the comma test runs only when columns
            // added at least one character. For example, "name,addr" becomes "name,addr,",
            // "name,addr," is left alone, and an empty value adds nothing, giving cols="".
            int bufferLength = buffer.length();
            buffer.append(columns);
            if (buffer.length() > bufferLength && buffer.charAt(buffer.length() - 1) != ',') {
				buffer.append(',');
			}
        }
        buffer.append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void openMapList(String user, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_openmaplist id=\"").append(tag).append("\" user=\"").append(escapeText(user)).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public void closeMapList(String user) {
        int tag = receiver.registerResponseListener(null);
        sendCommand(buffer.append("<KC_closemaplist id=\"").append(tag).append("\" user=\"").append(escapeText(user)).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public void openLogList(String user, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_openloglist id=\"").append(tag).append("\" user=\"").append(escapeText(user)).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public void closeLogList(String user) {
        int tag = receiver.registerResponseListener(null);
        sendCommand(buffer.append("<KC_closeloglist id=\"").append(tag).append("\" user=\"").append(escapeText(user)).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Attach a log to the given target.
     *
     * @param mapID
     *            target
     * @param value
     *            log ID
     * @param duration
     *            interval, sent only when positive
     */
    public void attachLog(Object mapID, Object value, int duration, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        buffer.append("<KC_attachlog name=\"").append(mapID).append("\" id=\"").append(tag); //$NON-NLS-1$ //$NON-NLS-2$
        // interval= is sent only for a positive duration; zero or negative leaves it out. value
        // becomes element content through toString, without escaping.
        if (duration > 0) {
			buffer.append("\" interval=\"").append(duration); //$NON-NLS-1$
		}
        buffer.append("\">").append(value).append("</KC_attachlog>"); //$NON-NLS-1$ //$NON-NLS-2$
        sendCommand(buffer);
    }

    public void openLog(Object name, KaliEventListener response, int lines) {
        int tag = receiver.registerResponseListener(response);
        // lines is always sent, even when it is zero or negative.
        sendCommand(buffer.append("<KC_openlog name=\"").append(name).append("\" id=\"").append(tag) //$NON-NLS-1$ //$NON-NLS-2$
                .append("\" lines=\"").append(lines) //$NON-NLS-1$
                .append("\"/>")); //$NON-NLS-1$
    }

    public void closeLog(Object name) {
        int tag = receiver.registerResponseListener(null);
        sendCommand(buffer.append("<KC_closelog name=\"").append(name).append("\" id=\"").append(tag).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Open a table.
     *
     * @param mapID
     * @param tableName
     *            table target
     * @param filterName
     *            optional table type
     * @param columns
     *            optional start value
     * @param rows
     *            max number of rows, sent only when positive
     * @param response
     */
    public void openTable(Object mapID, Object tableName, Object filterName, String columns, int rows, KaliEventListener response) {

        int id = receiver.registerResponseListener(response);
        // The arguments map to attributes as follows: tableName to target, filterName to type,
        // columns (escaped) to start, and rows to rows when it is positive.
        buffer.append("<KC_opentable name=\"").append(mapID).append("\" target=\"").append(tableName).append("\" id=\"").append(id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (filterName != null) {
			buffer.append("\" type=\"").append(filterName); //$NON-NLS-1$
		}
        if (columns != null) {
			buffer.append("\" start=\"").append(CUtils.escapeXML(columns)); //$NON-NLS-1$
		}
        if (rows > 0) {
			buffer.append("\" rows=\"").append(rows); //$NON-NLS-1$
		}
        buffer.append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void closeTable(Object mapID, Object tableName, String filterName, KaliEventListener response) {

        int tagID = receiver.registerResponseListener(response);
        // filterName is sent as start=, escaped, which is the attribute openTable fills from
        // columns.
        buffer.append("<KC_closetable name=\"").append(mapID).append("\" target=\"").append(tableName).append("\" id=\"").append(tagID); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (filterName != null) {
			buffer.append("\" start=\"").append(CUtils.escapeXML(filterName)); //$NON-NLS-1$
		}
        buffer.append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    /*
     * ------------------------------------------------------------------- Chart
     * related commands -- -------------------------------------------
     */
    public void openChartList(Object mapID, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_openchartlist id=\"").append(id).append("\" name=\"").append(mapID).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public void closeChartList(Object mapID) {
        int id = receiver.registerResponseListener(null);
        sendCommand(buffer.append("<KC_closechartlist id=\"").append(id).append("\" name=\"").append(mapID).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public void openChart(Object chartID, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_openchart name=\"").append(chartID).append("\" id=\"").append(id).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Request to close a chart
     *
     * @param response
     */
    public void closeChart(Object chartID, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_closechart name=\"").append(chartID).append("\" id=\"").append(id).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public void createChart(Object mapID, Object target, Iterable<?> graphIDs, Iterable<?> typeIDs, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        // A null target gives an empty target= attribute rather than leaving it out.
        String startStr;
        if (target != null) {
			startStr = CUtils.escapeXML(target.toString());
		} else {
			startStr = ""; //$NON-NLS-1$
		}
        buffer.append("<KC_createchart " //$NON-NLS-1$
                + "id=\"").append(id) //$NON-NLS-1$
                .append("\" target=\"").append(startStr) //$NON-NLS-1$
                .append("\" name=\"").append(mapID).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Both child elements are always present, and are empty when their list is null. Each id
        // is followed by a comma, so types [3, 7] give <datatypes>3,7,</datatypes>.
        buffer.append("<datatypes>"); //$NON-NLS-1$
        if (typeIDs != null) {
			append(buffer, typeIDs);
		}
        buffer.append("</datatypes>"); //$NON-NLS-1$
        buffer.append("<sources>"); //$NON-NLS-1$
        if (graphIDs != null) {
			append(buffer, graphIDs);
		}
        buffer.append("</sources>"); //$NON-NLS-1$
        buffer.append("</KC_createchart>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void renameChart(Object mapID, String name, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_renamechart name=\"").append(mapID).append("\" id=\"").append(id); //$NON-NLS-1$ //$NON-NLS-2$
        if (name != null) {
			buffer.append("\" title=\"").append(CUtils.escapeXML(name)); //$NON-NLS-1$
		}
        buffer.append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    /**
     * Send a request to kill the chart.
     *
     * @param mapID
     *            ID of the chart
     * @param response
     */
    public void killChart(Object mapID, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_killchart name=\"").append(mapID).append("\" id=\"").append(id).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Retrieve datapoints for a given chart or a subset of a chart's data sets.
     *
     * @param chartID
     *            the open chart to target
     * @param start
     *            start time
     * @param stop
     *            end time
     * @param width
     * @param chartDataIDs
     *            optional subset of data sets
     * @param response
     */
    public void getChartData(Object chartID, long start, long stop, int width, List<?> chartDataIDs, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        // start and stop are written as decimal longs in t0 and t1; no unit conversion happens
        // here.
        buffer.append("<KC_getdata id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(chartID) //$NON-NLS-1$
                .append("\" t0=\"").append(start) //$NON-NLS-1$
                .append("\" t1=\"").append(stop) //$NON-NLS-1$
                .append("\" width=\"").append(width).append('"'); //$NON-NLS-1$
        // A null or empty id list gives a self-closing element. Otherwise the ids go in as
        // content, for example [a, b] gives >a,b,</KC_getdata>.
        if (chartDataIDs != null && !chartDataIDs.isEmpty()) {
            buffer.append('>');
            append(buffer, chartDataIDs);
            buffer.append("</KC_getdata>"); //$NON-NLS-1$
        } else {
            buffer.append("/>"); //$NON-NLS-1$
        }
        sendCommand(buffer);
    }

    public void deleteChartData(Object mapID, long start, long stop, List<?> chartDataIDs, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_deletedata id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(mapID) //$NON-NLS-1$
                .append("\" t0=\"").append(start) //$NON-NLS-1$
                .append("\" t1=\"").append(stop) //$NON-NLS-1$
                .append('"');
        // Same content rule as getChartData, but without the width attribute.
        if (chartDataIDs != null && !chartDataIDs.isEmpty()) {
            buffer.append('>');
            append(buffer, chartDataIDs);
            buffer.append("</KC_deletedata>"); //$NON-NLS-1$
        } else {
            buffer.append("/>"); //$NON-NLS-1$
        }
        sendCommand(buffer);
    }

    /*
     * --------------------------------------------------------------------- Related
     * to the Chart Chooser Dialog --
     * ------------------------------------------------------------------------
     */

    /**
     * Retrieve the list of chartable data types for the given targets.
     *
     * @param mapID
     * @param targetGraphIDs
     * @param filterName
     *            optional filter, omitted when blank
     * @param response
     */
    public void openDataTypeList(Object mapID, Iterable<?> targetGraphIDs, String filterName, KaliEventListener response) {

        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_openchartablelist id=\"").append(id); //$NON-NLS-1$
        if (mapID != null) {
			buffer.append("\" name=\"").append(mapID); //$NON-NLS-1$
		}
        buffer.append("\">"); //$NON-NLS-1$
        buffer.append("<targets>"); //$NON-NLS-1$
        if (targetGraphIDs != null) {
			append(buffer, targetGraphIDs);
		}
        buffer.append("</targets>"); //$NON-NLS-1$
        buffer.append("<filter>"); //$NON-NLS-1$
        // A whitespace-only filter counts as absent and leaves <filter></filter> empty. A real
        // filter is appended as given, neither trimmed nor escaped.
        if (filterName != null && filterName.trim().length() > 0) {
			buffer.append(filterName);
		}
        buffer.append("</filter>"); //$NON-NLS-1$
        buffer.append("</KC_openchartablelist>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    /**
     * Close the chartable data type list.
     *
     * @param mapID
     * @param response
     */
    public void closeDataTypeList(Object mapID, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_closechartablelist id=\"").append(id); //$NON-NLS-1$
        if (mapID != null) {
			buffer.append("\" name=\"").append(mapID); //$NON-NLS-1$
		}
        buffer.append('"').append("/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    /*
     * --------------------------------------------------------------------- Related
     * to Disk Usage dialogs or tables --
     * ------------------------------------------------------------------------
     */
    public void openDiskUsage(KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_opendiskusage id=\"").append(id).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
        sendCommand(buffer);
    }

    public void closeDiskUsage(KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_closediskusage id=\"").append(id).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
        sendCommand(buffer);
    }

    /*
     * ------------------------------------------------------------------- Map file
     * locking -- -------------------------------------------
     */

    public void acquireLock(Object mapID, KaliEventListener response, boolean gain) {
        int id = receiver.registerResponseListener(response);
        // gain is sent as force=, true or false.
        sendCommand(buffer.append("<KC_acquirelock id=\"").append(id).append("\" name=\"").append(mapID).append("\" force=\"").append(gain).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    public final void releaseLock(Object mapID, KaliEventResponder response) {
        // Final, so releaseLockAndClose always gets this registration and command order.
        int id = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_releaselock id=\"").append(id).append("\" name=\"").append(mapID).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public final void releaseLock(Object mapID) {
        // A null responder is registered only to obtain the id.
        releaseLock(mapID, (KaliEventResponder) null);
    }

    public final void releaseLockAndClose(Object mapID, KaliEventResponder response) {
        // Close the map once the lock release has been answered.
        KaliEventResponder closeMap = result -> closeMap(mapID, response);
        releaseLock(mapID, closeMap);
    }

    // ********************************************************* Retention policies

    public void openRetentionPolicyList(KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_openretentionpolicylist id=\"").append(id).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
        sendCommand(buffer);
    }

    public void closeRetentionPolicyList() {
        int id = receiver.registerResponseListener(null);
        buffer.append("<KC_closeretentionpolicylist id=\"").append(id).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
        sendCommand(buffer);
    }

    public void addRetentionPolicy(String policyXML, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        // policyXML is inserted raw between the tags, so it must already be well-formed XML.
        buffer.append("<KC_createretentionpolicy id=\"").append(id).append("\">") //$NON-NLS-1$ //$NON-NLS-2$
                .append(policyXML).append("</KC_createretentionpolicy>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void removeRetentionPolicy(List<?> policyList, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_removeretentionpolicy id=\"").append(id).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
        // policyList must not be null, because append iterates over it without a check.
        append(buffer, policyList);
        buffer.append("</KC_removeretentionpolicy>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void editRetentionPolicy(String policyXML, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_editretentionpolicy id=\"").append(id).append("\">") //$NON-NLS-1$ //$NON-NLS-2$
                .append(policyXML).append("</KC_editretentionpolicy>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    /**
     * Associate a retention policy with specific devices.
     *
     * @param mapid
     * @param vertIDs
     * @param typeID
     * @param policyName
     * @param response
     */
    public void setRetentionPolicy(Object mapid, List<?> vertIDs, Object typeID, Object policyName, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        // The container element is always written. Vertex ids go inside as a comma list with a
        // trailing comma, but only when the list has entries.
        buffer.append("<KC_setretentionpolicy id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(mapid) //$NON-NLS-1$
                .append("\" typeid=\"").append(typeID) //$NON-NLS-1$
                .append("\" retentionpolicy=\"").append(policyName).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
        if (vertIDs != null && !vertIDs.isEmpty()) {
            append(buffer, vertIDs);
        }
        buffer.append("</KC_setretentionpolicy>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    // ********************************************************* Interface lists

    public void openInterfaceList(Object mapID, List<?> vertIDs, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_openinterfacelist id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(mapID).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
        if (vertIDs != null && !vertIDs.isEmpty()) {
            append(buffer, vertIDs);
        }
        buffer.append("</KC_openinterfacelist>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void closeInterfaceList(Object mapID, List<?> allIDs) {
        int id = receiver.registerResponseListener(null);
        buffer.append("<KC_closeinterfacelist id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(mapID).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
        if (allIDs != null && !allIDs.isEmpty()) {
            append(buffer, allIDs);
        }
        buffer.append("</KC_closeinterfacelist>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    // ********************************************************* Related to Notifications

    /**
     * Request the notifier list for a map, optionally limited to the given devices.
     *
     */
    public void openNotifierList(Object mapID, List<?> vertIDs, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_opennotifylist id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(mapID);
        // Without vertex ids the element self-closes; with them, the ids are wrapped in <vertices>
        // before the end tag.
        if (vertIDs != null && !vertIDs.isEmpty()) {
            buffer.append("\">");
            buffer.append("<vertices>");
            append(buffer, vertIDs);
            buffer.append("</vertices>");
            buffer.append("</KC_opennotifylist>"); //$NON-NLS-1$
        } else {
            buffer.append("\"/>"); //$NON-NLS-1$
        }
        sendCommand(buffer);
    }

    public void closeNotifierList(Object mapID, List<?> targetIDs) {
        int id = receiver.registerResponseListener(null);
        buffer.append("<KC_closenotifylist id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(mapID);
        if (targetIDs != null && !targetIDs.isEmpty()) {
            buffer.append("\">");
            buffer.append("<vertices>");
            append(buffer, targetIDs);
            buffer.append("</vertices>");
            buffer.append("</KC_closenotifylist>"); //$NON-NLS-1$
        } else {
            buffer.append("\"/>"); //$NON-NLS-1$
        }
        sendCommand(buffer);
    }

    /**
     * Request the link notifier list for a map.
     *
     * @param mapID
     * @param linkIDs
     *            optional links to query
     * @param notifierId
     *            optional notifier ID, sent when positive
     * @param response
     * @param abbrev
     *            strip the map prefix from long link ID lists
     * @param noDefaults
     *            send the nodefault flag
     */
    public void openNotifierListLink(Object mapID, List<?> linkIDs, String notifierId, KaliEventListener response,
            boolean abbrev, boolean noDefaults) {
        int id = receiver.registerResponseListener(response);
        // A missing or empty notifierId means 0, and 0 is also the fallback given to strToInt32.
        // Only a value above 0 counts as a real user id below.
        int userId = notifierId != null && !notifierId.isEmpty() ? StringUtils.strToInt32(notifierId, 0) : 0;
        buffer.append("<KC_opennotifylist_link id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(mapID); //$NON-NLS-1$
        boolean hasData = false;

        // The element takes one of three shapes. With link ids, <vertices> holds them. With no ids
        // but a user id or noDefaults, an empty <vertices> is still written. Otherwise the element
        // self-closes. hasData records whether the start tag was ended with > and therefore needs
        // an end tag.
        if (linkIDs != null && !linkIDs.isEmpty()) {
            buffer.append("\">"); //$NON-NLS-1$
            buffer.append("<vertices>"); //$NON-NLS-1$
            // With abbrev set and at least 16 ids, the map prefix is dropped from each id; with
            // fewer ids they are written whole.
            apppendStrippedLinkIds(buffer, linkIDs, mapID, abbrev);
            buffer.append("</vertices>"); //$NON-NLS-1$
            hasData = true;
        } else if (userId > 0 || noDefaults) {
            buffer.append("\">"); //$NON-NLS-1$
            buffer.append("<vertices></vertices>"); //$NON-NLS-1$
            hasData = true;
        }

        // This test repeats the else-if above, so hasData is already true whenever it passes, and
        // children are only ever added inside an open element. For example, notifierId "12" with
        // no links gives <vertices></vertices><userId>12</userId>. With noDefaults and no
        // notifierId, <userId>0</userId> is written.
        if (userId > 0 || noDefaults) {
            buffer.append("<userId>").append(userId).append("</userId>");
        }

        if (noDefaults) {
            buffer.append("<nodefault>true</nodefault>");
        }

        if (hasData) {
            buffer.append("</KC_opennotifylist_link>");
        } else {
            buffer.append("\"/>"); //$NON-NLS-1$
        }

        sendCommand(buffer);
    }

    // Variant taking link IDs already formatted as a single string.
    public void openNotifierListLink(Object mapIDString, String linkList, String notifierId, KaliEventListener response, boolean noDefaults) {
        int id = receiver.registerResponseListener(response);
        int userId = notifierId != null && !notifierId.isEmpty() ? StringUtils.strToInt32(notifierId, 0) : 0;

        buffer.append("<KC_opennotifylist_link id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(mapIDString); //$NON-NLS-1$
        boolean hasData = false;

        // linkList is inserted verbatim, with no prefix stripping or trailing comma added. The
        // remaining shapes follow the List variant exactly.
        if (linkList != null && !linkList.isEmpty()) {
            buffer.append("\">"); //$NON-NLS-1$
            buffer.append("<vertices>").append(linkList).append("</vertices>"); //$NON-NLS-1$ //$NON-NLS-2$
            hasData = true;
        } else if (userId > 0 || noDefaults) {
            buffer.append("\">"); //$NON-NLS-1$
            buffer.append("<vertices></vertices>"); //$NON-NLS-1$
            hasData = true;
        }

        if (userId > 0 || noDefaults) {
            buffer.append("<userId>").append(userId).append("</userId>");
        }

        if (noDefaults) {
            buffer.append("<nodefault>true</nodefault>");
        }

        if (hasData) {
            buffer.append("</KC_opennotifylist_link>");
        } else {
            buffer.append("\"/>"); //$NON-NLS-1$
        }

        sendCommand(buffer);
    }

    public void closeNotifierListLink(Object mapID, List<?> linkIDs) {
        int id = receiver.registerResponseListener(null);
        buffer.append("<KC_closenotifylist_link id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(mapID); //$NON-NLS-1$
        // Closing always writes the full ids through append, never the shortened form the List
        // opening variant can send.
        if (linkIDs != null && !linkIDs.isEmpty()) {
            buffer.append("\">"); //$NON-NLS-1$
            buffer.append("<vertices>"); //$NON-NLS-1$
            append(buffer, linkIDs);
            buffer.append("</vertices>"); //$NON-NLS-1$
            buffer.append("</KC_closenotifylist_link>"); //$NON-NLS-1$
        } else {
            buffer.append("\"/>"); //$NON-NLS-1$
        }
        sendCommand(buffer);
    }

    /**
     * Open the notifier list for a detection map.
     *
     * @param mapID
     * @param response
     */
    public void openNotifierListDetectionMap(Object mapID, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_opennotifylist_detectionmap id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(mapID) //$NON-NLS-1$
                .append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void closeNotifierListDetectionMap(Object mapID) {
        int id = receiver.registerResponseListener(null);
        buffer.append("<KC_closeNotifyList_detectionmap id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(mapID) //$NON-NLS-1$
                .append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void openNotificationList(KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_opennotificationlist id=\"").append(id).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void closeNotificationList() {
        int id = receiver.registerResponseListener(null);
        sendCommand(buffer.append("<KC_closenotificationlist id=\"").append(id).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void testNotification(String notifications, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        // notifications is inserted raw as element content, so it must already be valid markup or
        // text.
        sendCommand(buffer.append("<KC_testnotification id=\"") //$NON-NLS-1$
                .append(id).append("\">").append(notifications).append("</KC_testnotification>")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Ask the server to run an extension.
     *
     * @param command
     *            extension to run
     * @param response
     */
    public void runExtension(String command, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        // command is written unescaped inside the extension attribute.
        sendCommand(buffer.append("<KC_runextension id=\"").append(id) //$NON-NLS-1$
                .append("\" extension=\"").append(command) //$NON-NLS-1$
                .append("\"/>")); //$NON-NLS-1$
    }

    public void openPopup(Object mapID, Object target, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_openpopup name=\"").append(mapID) //$NON-NLS-1$
                .append("\" id=\"").append(id).append("\" target=\"").append(target)//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                .append("\"/>")); //$NON-NLS-1$
    }

    public void closePopup(Object mapID, Object type, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        // type fills the same target attribute that openPopup fills from target.
        sendCommand(buffer.append("<KC_closepopup name=\"").append(mapID) //$NON-NLS-1$
                .append("\" id=\"").append(id) //$NON-NLS-1$
                .append("\" target=\"").append(type). //$NON-NLS-1$
                append("\"/>")); //$NON-NLS-1$
    }

    public void openNetworkInfo(Object mapID, List<?> ids, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_opennetworkinfo id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(mapID); //$NON-NLS-1$
        if (ids != null && !ids.isEmpty()) {
            buffer.append("\">"); //$NON-NLS-1$
            buffer.append("<vertices>"); //$NON-NLS-1$
            append(buffer, ids);
            buffer.append("</vertices>"); //$NON-NLS-1$
            buffer.append("</KC_opennetworkinfo>"); //$NON-NLS-1$
        } else {
            buffer.append("\"/>"); //$NON-NLS-1$
        }
        sendCommand(buffer);
    }

    public void closeNetworkInfo(Object mapID, List<?> ids, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_closenetworkinfo id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(mapID); //$NON-NLS-1$
        if (ids != null && !ids.isEmpty()) {
            buffer.append("\">"); //$NON-NLS-1$
            buffer.append("<vertices>"); //$NON-NLS-1$
            append(buffer, ids);
            buffer.append("</vertices>"); //$NON-NLS-1$
            buffer.append("</KC_closenetworkinfo>"); //$NON-NLS-1$
        } else {
            buffer.append("\"/>"); //$NON-NLS-1$
        }
        sendCommand(buffer);
    }

    public void openDeviceInfo(Object mapID, List<?> ids, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_opendeviceinfo id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(mapID); //$NON-NLS-1$
        if (ids != null && !ids.isEmpty()) {
            buffer.append("\">"); //$NON-NLS-1$
            buffer.append("<vertices>"); //$NON-NLS-1$
            append(buffer, ids);
            buffer.append("</vertices>"); //$NON-NLS-1$
            buffer.append("</KC_opendeviceinfo>"); //$NON-NLS-1$
        } else {
            buffer.append("\"/>"); //$NON-NLS-1$
        }
        sendCommand(buffer);
    }

    public void closeDeviceInfo(Object mapID, List<?> ids, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_closedeviceinfo id=\"").append(id) //$NON-NLS-1$
                .append("\" name=\"").append(mapID); //$NON-NLS-1$
        if (ids != null && !ids.isEmpty()) {
            buffer.append("\">"); //$NON-NLS-1$
            buffer.append("<vertices>"); //$NON-NLS-1$
            append(buffer, ids);
            buffer.append("</vertices>"); //$NON-NLS-1$
            buffer.append("</KC_closedeviceinfo>"); //$NON-NLS-1$
        } else {
            buffer.append("\"/>"); //$NON-NLS-1$
        }
        sendCommand(buffer);
    }

    public void activateServerLicense(List<?> serialNumbers, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        buffer.append("<KC_activatelicense id=\"").append(tag).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
        buffer.append("<serialnumberlist>"); //$NON-NLS-1$
        // Serial numbers are concatenated through toString with no separator. serialNumbers must
        // not be null, and an empty list sends an empty <serialnumberlist>.
        Iterator<?> iterator = serialNumbers.iterator();
        while (iterator.hasNext()) {
			buffer.append(iterator.next());
		}
        buffer.append("</serialnumberlist>").append("</KC_activatelicense>"); //$NON-NLS-1$ //$NON-NLS-2$
        sendCommand(buffer);
    }

    public void deleteServerLicense(List<?> serialNumbers, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        buffer.append("<KC_deletelicense id=\"").append(tag).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
        buffer.append("<serialnumberlist>"); //$NON-NLS-1$
        // Built the same way as activateServerLicense, under a different element name.
        Iterator<?> iterator = serialNumbers.iterator();
        while (iterator.hasNext()) {
            buffer.append(iterator.next());
        }
        buffer.append("</serialnumberlist>").append("</KC_deletelicense>"); //$NON-NLS-1$ //$NON-NLS-2$
        sendCommand(buffer);
    }

    /**
     * Request a server property. Does nothing when there is no receiver.
     *
     * @param properties
     *            property name
     */
    public void getProperty(String properties, KaliEventListener response) {
        // Checks receiver rather than connected, and does nothing without a receiver instead of
        // throwing.
        if (receiver != null) {
            int id = receiver.registerResponseListener(response);
            sendCommand(buffer.append("<KC_getproperty name=\"").append(properties).append("\" id=\"").append(id).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * Set a server property.
     *
     * @param response
     * @return the tag of the request
     */
    public int setProperty(String property, String value, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);

        sendCommand(buffer.append("<KC_setproperty name=\"").append(property).append("\" id=\"").append(id).append("\">").append(value).append("</KC_setproperty>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        // The returned id is the one embedded in the command, so a caller can match a reply to
        // this request.
        return id;
    }

    /**
     * Get an attribute of one or more objects.
     *
     * @param objects
     *            objects to ask
     * @param keys
     *            name of the attribute to query
     */
    public void getAttribute(Object mapid, Iterable<?> objects, String keys, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        buffer.append("<KC_getattribute name=\"").append(mapid).append("\" id=\"").append(tag).append("\" key=\"").append(keys).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
        // Null objects give a self-closing element. An empty iterable still opens and closes the
        // element, with no content.
        if (objects != null) {
            buffer.append('>');
            append(buffer, objects);
            buffer.append("</KC_getattribute>"); //$NON-NLS-1$
        } else {
            buffer.append("/>"); //$NON-NLS-1$
        }
        sendCommand(buffer);
    }

    public void setAttribute(Object mapid, Object objects, String name, String value, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        buffer.append("<KC_setattribute name=\"").append(mapid) //$NON-NLS-1$
                .append("\" id=\"").append(tag) //$NON-NLS-1$
                .append("\" key=\"").append(name) //$NON-NLS-1$
                .append('"');
        if (value != null) {
			buffer.append(" value=\"").append(CUtils.escapeXML(value)).append('"'); //$NON-NLS-1$
		}
        // objects may be a single value, written through toString, or any Iterable, written as a
        // comma list with a trailing comma.
        boolean hasRemoteAddress = objects != null;

        if (hasRemoteAddress) {
            buffer.append('>');
            if (objects instanceof Iterable<?>) {
				append(buffer, (Iterable<?>) objects);
			} else {
				buffer.append(objects);
			}
            buffer.append("</KC_setattribute>"); //$NON-NLS-1$
        } else {
            buffer.append("/>"); //$NON-NLS-1$
        }
        sendCommand(buffer);
    }

    /**
     * @param key
     *            option list key
     * @param addresses
     *            optional addresses, one per line
     * @param parameters
     *            optional named parameters
     * @param response
     */
    public void resolveOptionList(Object key, List<?> addresses, Map<?, ?> parameters, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        // The element always gets an end tag, even when both parameters and addresses are absent.
        buffer.append("<KC_resolveoptionlist key=\"").append(key).append("\" id=\"").append(tag).append('"');
        buffer.append('>');
        if (parameters != null && !parameters.isEmpty()) {
            buffer.append("<parameters>"); //$NON-NLS-1$
            Iterator<?> iterator = parameters.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<?, ?> map = (Map.Entry<?, ?>) iterator.next();
                Object name = map.getKey();
                // Entries with a null key are skipped, and a null value gives an empty <param>.
                // Names and values are escaped, and the name attribute uses single quotes.
                if (name != null) {
                    buffer.append("<param name='").append(CUtils.escapeXML(name.toString())).append("'>"); //$NON-NLS-1$ //$NON-NLS-2$
                    Object value = map.getValue();
                    if (value != null) {
						buffer.append(CUtils.escapeXML(value.toString()));
					}
                    buffer.append("</param>"); //$NON-NLS-1$
                }
            }
            buffer.append("</parameters>"); //$NON-NLS-1$
        }
        if (addresses != null && !addresses.isEmpty()) {
            buffer.append("<addresses>"); //$NON-NLS-1$
            Iterator<?> iterator = addresses.iterator();
            while (iterator.hasNext()) {
                // Each address is followed by a newline, the last one included; the addresses are
                // not escaped.
                buffer.append(iterator.next()).append('\n');
            }
            buffer.append("</addresses>"); //$NON-NLS-1$
        }
        buffer.append("</KC_resolveoptionlist>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    /*
     * Abort all active web page sessions.
     */
    public void abortActivePages(KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_abortpages id=\"").append(tag).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Abort all active tasks.
     *
     */
    public void abortActiveTasks(KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_aborttasks id=\"").append(tag).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /*
     * ------------------------------------------------------------------- Refresh
     * related commands -- -------------------------------------------
     */
    /**
     * Refresh the given devices.
     *
     * @param mapID
     * @param targetIDs
     * @param response
     */
    public void refresh(Object mapID, List<?> targetIDs, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KE_refreshdevice name=\"").append(mapID) //$NON-NLS-1$
                .append("\" id=\"").append(id).append('"'); //$NON-NLS-1$
        // targetIDs must not be null, because isEmpty is called on it. An empty list gives a
        // self-closing KE_refreshdevice element.
        if (targetIDs.isEmpty()) {
            buffer.append("/>");
        } else {
            buffer.append('>');
            append(buffer, targetIDs);
            buffer.append("</KE_refreshdevice>");
        }
        sendCommand(buffer);
    }

    public void refreshLayer2() {
        refreshLayer2(null);
    }

    // Request to initiate a layer-2 poll.
    public void refreshLayer2(KaliEventResponder response) {
        // A null responder still gets an id from the receiver.
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_layer2poll id=\"").append(id).append('"').append("/>"); //$NON-NLS-1$ //$NON-NLS-2$
        sendCommand(buffer);
    }

    // Request to stop the layer-2 poll.
    public void stopLayer2(KaliEventResponder response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_layer2stop id=\"").append(id).append('"').append("/>"); //$NON-NLS-1$ //$NON-NLS-2$
        sendCommand(buffer);
    }

    public void acknowledge(Object mapID, String targetIDs, String reason, boolean overwrite, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        // reason is escaped inside <msg>. targetIDs follows it raw, so it must already be in the
        // form the server expects. overwrite is sent as shadow=.
        buffer.append("<KE_acknowledge name=\"").append(mapID)
                .append("\" id=\"").append(id) //$NON-NLS-1$
                .append("\" shadow=\"").append(overwrite).append("\">") //$NON-NLS-1$ //$NON-NLS-2$
                .append("<msg>").append(escapeText(reason)).append("</msg>") //$NON-NLS-1$ //$NON-NLS-2$
                .append(targetIDs);
        sendCommand(buffer.append("</KE_acknowledge>")); //$NON-NLS-1$
    }

    public void unacknowledge(Object mapID, String targetIDs, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KE_unacknowledge name=\"").append(mapID)
                .append("\" id=\"").append(id).append("\">") //$NON-NLS-1$ //$NON-NLS-2$
                .append(targetIDs);
        sendCommand(buffer.append("</KE_unacknowledge>")); //$NON-NLS-1$
    }

    public void setMaintenanceMode(Object mapID, String targetIDs, String reason, long timeout, boolean overwrite, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        // timeout is written unchanged as the end attribute, and overwrite becomes shadow=, as in
        // acknowledge.
        buffer.append("<KE_maintenance name=\"").append(mapID) //$NON-NLS-1$
                .append("\" id=\"").append(id) //$NON-NLS-1$
                .append("\" end=\"").append(timeout) //$NON-NLS-1$
                .append("\" shadow=\"").append(overwrite).append("\">") //$NON-NLS-1$ //$NON-NLS-2$
                .append("<msg>").append(escapeText(reason)).append("</msg>") //$NON-NLS-1$ //$NON-NLS-2$
                .append(targetIDs);
        sendCommand(buffer.append("</KE_maintenance>")); //$NON-NLS-1$
    }

    /**
     * Test the connection to an AutoMate server configuration.
     *
     * @param method
     *            version
     * @param id
     *            configuration name
     * @param serverAddress
     *            optional host
     * @param addressPort
     *            optional port
     * @param user
     *            optional account name
     * @param password
     *            optional password
     */
    public void testAutoMateConfiguration(String method, String id, String serverAddress, Integer addressPort, String user, String password,
            KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        // Every attribute is always written. Text values go through escapeText, and addressPort
        // goes through toString.
        buffer.append("<KC_testautomate ").append("id=\"").append(tag).append("\" ") //$NON-NLS-1$ //$NON-NLS-2$
                .append("name=\"").append(escapeText(id)).append("\" host=\"").append(escapeText(serverAddress)).append("\" port=\"").append(addressPort) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append("\" user=\"").append(escapeText(user)).append("\" password=\"").append(escapeText(password)).append("\" version=\"").append(escapeText(method)) //$NON-NLS-1$ //$NON-NLS-2$
                .append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void testAutoMateConfiguration(String method, String id, KaliEventListener response) {
        // Passes null for host, port, user and password.
        testAutoMateConfiguration(method, id, null, null, null, null, response);
    }

    /**
     * Asks AutoMate to enable or disable a task.
     *
     * @param id
     *            key
     * @param enabled
     * @param byId
     * @param password
     * @param task
     *            task ID
     * @param server
     *            path
     * @param response
     */
    public void editTask(Integer id, Boolean enabled, Boolean byId, String password, String task, String server, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        // All seven values are always present. The Boolean and Integer arguments are written
        // through toString; the strings go through escapeText.
        buffer.append("<KC_edittask id=\"").append(tag).append("\" key=\"").append(id).append("\" enabled=\"").append(enabled) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append("\" byId=\"").append(byId).append("\" password=\"").append(escapeText(password)).append("\" taskId=\"").append(escapeText(task)).append("\" path=\"") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                .append(escapeText(server)).append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    /**
     * Asks AutoMate for a list of tasks.
     *
     * @param response
     */
    public void listAutoMateTasks(KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        // The name attribute is a fixed string, not caller input.
        buffer.append("<KC_listtasks id=\"").append(tag).append("\" name=\"").append("Local AutoMate Server").append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sendCommand(buffer);
    }

    /* *************************** Interfaces ******************************* */

    public void enumInterfaces(Object mapID, Object vertex, KaliEventListener response) {
        // flags 5 is neither 0 nor 1, so this sends idonly=false and no xmlmode attribute.
        enumInterfaces(mapID, vertex, response, (byte) 5, false, false);
    }

    public void enumInterfaces(Object mapID, Object vertex, KaliEventListener response, byte flags, boolean monitoredOnly) {
        // ackedOnly is always false through this overload.
        enumInterfaces(mapID, vertex, response, flags, false, monitoredOnly);
    }

    /**
     * Enumerate the interfaces of a device.
     *
     * @param mapID
     * @param vertex
     * @param response
     * @param flags
     *            0 requests IDs only, 1 requests the link notifier XML mode
     * @param ackedOnly
     * @param monitoredOnly
     */
    public void enumInterfaces(Object mapID, Object vertex, KaliEventListener response, byte flags, boolean ackedOnly, boolean monitoredOnly) {
        int id = receiver.registerResponseListener(response);
        // flags 0 sends idonly=true, and flags 1 adds xmlmode=linknotifier. Any other value, such
        // as the 5 used by the short overloads, sends idonly=false with no xmlmode.
        boolean linkDataOnly = flags == 0;
        String xmode = flags == 1 ? "linknotifier" : ""; //$NON-NLS-1$ //$NON-NLS-2$
        buffer.append("<KC_enuminterfaces id=\"").append(id).append("\" map=\"").append(mapID).append("\" device=\"").append(vertex) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append("\" idonly=\"").append(linkDataOnly).append("\" ackedonly=\"").append(ackedOnly).append("\" monitoredOnly=\"").append(monitoredOnly); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (!xmode.isEmpty()) {
			buffer.append("\" xmlmode=\"").append(xmode);
		}
        buffer.append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void enumAckedInterfaces(Object mapID, Object vertex, KaliEventListener response) {
        // As the arguments show, this sends flags 5, ackedOnly false and monitoredOnly true.
        enumInterfaces(mapID, vertex, response, (byte) 5, false, true);
    }

    /**
     * Enumerate the interfaces of a device.
     *
     * @param mapID
     * @param vertID
     *            device ID
     * @param response
     * @param linkIDs
     *            optional known link IDs
     */
    public void enumInterfaces2(Object mapID, Object vertID, KaliEventListener response, List<String> linkIDs) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_enuminterfaces2 id=\"").append(id) //$NON-NLS-1$
                .append("\" map=\"").append(mapID) //$NON-NLS-1$
                .append("\" device=\"").append(vertID); //$NON-NLS-1$
        // A null or empty list self-closes. Otherwise the ids go in <vertices> as a comma list
        // with a trailing comma.
        if (linkIDs == null || linkIDs.isEmpty()) {
			buffer.append("\"/>");
        } else {
            buffer.append("\">"); //$NON-NLS-1$
            buffer.append("<vertices>"); //$NON-NLS-1$
            append(buffer, linkIDs);
            buffer.append("</vertices>"); //$NON-NLS-1$
            buffer.append("</KC_enuminterfaces2>"); //$NON-NLS-1$
        }
        sendCommand(buffer);
    }

    // Always uses the link notifier XML mode; flags is not used.
    public void enumInterfaces2(Object mapID, Object vertID, KaliEventListener response, byte flags, String[] linkIDs) {
        int id = receiver.registerResponseListener(response);
        String xmode = "linknotifier"; //$NON-NLS-1$
        buffer.append("<KC_enuminterfaces2 id=\"").append(id).append("\" map=\"").append(mapID) //$NON-NLS-1$ //$NON-NLS-2$
                .append("\" device=\"").append(vertID); //$NON-NLS-1$
        if (!xmode.isEmpty()) {
			buffer.append("\" xmlmode=\"").append(xmode);
		}
        if (linkIDs == null || linkIDs.length == 0) {
			buffer.append("\"/>");
		} else {
            buffer.append("\">"); //$NON-NLS-1$
            buffer.append("<vertices>"); //$NON-NLS-1$
            // Uses the String[] overload of append.
            append(buffer, linkIDs);
            buffer.append("</vertices>"); //$NON-NLS-1$
            buffer.append("</KC_enuminterfaces2>"); //$NON-NLS-1$
        }
        sendCommand(buffer);
    }

    /**
     * Get information about a specific interface.
     *
     * @param mapID
     * @param vertex
     *            the device ID
     * @param linkID
     *            the device interface
     * @param response
     */
    public void queryInterface(Object mapID, Object vertex, Object linkID, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_queryinterface id=\"").append(id) //$NON-NLS-1$
                .append("\" map=\"").append(mapID) //$NON-NLS-1$
                .append("\" device=\"").append(vertex) //$NON-NLS-1$
                .append("\" link=\"").append(linkID).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
        sendCommand(buffer);
    }

    public void queryInterfaceThresholds(Object mapID, List<Object> vertices, KaliEventListener response) {
        int id = receiver.registerResponseListener(response);
        buffer.append("<KC_queryifthresh id=\"").append(id) //$NON-NLS-1$
                .append("\" map=\"").append(mapID).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
        buffer.append("<devices>"); //$NON-NLS-1$
        // <devices> is always written, and is empty when no vertices are given.
        if (vertices != null && !vertices.isEmpty()) {
			append(buffer, vertices);
		}
        buffer.append("</devices>"); //$NON-NLS-1$
        buffer.append("</KC_queryifthresh>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    // *************************************************** Event Dispatching
    /**
     * Registers a handler for a content element.
     *
     * @param tag
     *            name of the content element to handle
     * @param handler
     */
    public void setTagParser(String tag, KaliElementHandler handler) {
        // Handlers live in the receiver, so one set before connect is dropped, and all of them are
        // lost when close discards the receiver. They must be registered again after each connect.
        if (receiver != null) {
            receiver.addContentHandler(tag, handler);
        }
    }

    /**
     * @param tag
     * @return the registered handler, or null when there is no receiver
     */
    public KaliElementHandler getTagParser(String tag) {
        return (receiver != null ? receiver.getContentHandler(tag) : null);
    }

    public void removeTagParser(String tag) {
        // Unlike setTagParser, this also requires connected.
        if (connected && receiver != null) {
            receiver.removeContentHandler(tag);
        }
    }

    /*
     * ********************************************* Icons and sounds
     * ****************************************
     */

    public void getIcon(String name, KaliEventListener response, File dst) {
        int tag = receiver.registerResponseListener(response);
        // The destination file is registered under name with the receiver before the request is
        // sent; without a receiver the redirect is skipped.
        redirectFile(name, dst);
        sendCommand(buffer.append("<KC_geticon name=\"").append(CUtils.escapeXML(name)).append("\" id=\"").append(tag).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public void getIconSet(String name, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_geticonset name=\"").append(CUtils.escapeXML(name)).append("\" id=\"").append(tag).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public void createIconSet(String id, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_createiconset id=\"").append(tag).append("\" name=\"").append(id).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public void getSound(String name, KaliEventListener response, File dst) {
        int tag = receiver.registerResponseListener(response);
        // Same order as getIcon: redirect first, then the request.
        redirectFile(name, dst);
        sendCommand(buffer.append("<KC_getsound name=\"").append(CUtils.escapeXML(name)).append("\" id=\"").append(tag).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public void openSoundSetList(KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        sendCommand(buffer.append("<KC_opensoundsetlist id=\"").append(tag).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void closeSoundSetList() {
        int tag = receiver.registerResponseListener(null);
        sendCommand(buffer.append("<KC_closesoundsetlist id=\"").append(tag).append("\"/>")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void doServerDebug(String name, Map<?, ?> attributes, KaliEventListener listener) {
        int tag = receiver.registerResponseListener(listener);
        // Each map entry becomes an attribute, and String.valueOf turns a null key or value into
        // the text null before escaping. The command name itself is written unescaped.
        buffer.append("<KC_debug id=\"").append(tag).append("\" command=\"").append(name).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
        if (attributes != null && !attributes.isEmpty()) {
            Iterator<?> iterator = attributes.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
                buffer.append(' ')
                        .append(CUtils.escapeXML(String.valueOf(entry.getKey()))).append("=\"")
                        .append(CUtils.escapeXML(String.valueOf(entry.getValue()))).append('"');
            }
        }
        buffer.append("/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    /**
     * Send a raw command string to the server.
     *
     * @param command
     *            A raw command string to pass to the server
     * @param response
     */
    public void doServerCommand(String command, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        // command is placed in the cmd attribute as is, so it must already be safe inside double
        // quotes.
        buffer.append("<KC_rawcmd id=\"").append(tag).append("\" cmd=\"").append(command).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sendCommand(buffer);
    }

    public void doCheckUpgrade(Version ourVersion, KaliEventListener response) {
        int tag = receiver.registerResponseListener(response);
        // ourVersion must not be null; its four fields are written in order.
        buffer.append("<KC_checkupgrade id=\"").append(tag) //$NON-NLS-1$
                .append("\" major=\"").append(ourVersion.major) //$NON-NLS-1$
                .append("\" minor=\"").append(ourVersion.minor) //$NON-NLS-1$
                .append("\" update=\"").append(ourVersion.update) //$NON-NLS-1$
                .append("\" timestamp=\"").append(ourVersion.timestamp) //$NON-NLS-1$
                .append("\"/>"); //$NON-NLS-1$
        sendCommand(buffer);
    }

    public void disconnect() {
        // KC_quit is sent without counting a response. close(true) then tears everything down,
        // whether or not the write succeeded.
        if (connected) {
            send("<KC_quit/>", false); //$NON-NLS-1$
        }
        close();
    }

    public void disconnect(String reason) {
        if (connected) {
            // Cleared before sending, so a failed KC_quit write neither closes twice nor records
            // error, because send acts on failures only while connected.
            connected = false;
            // reason goes in as raw element content.
            buffer.append("<KC_quit>").append(reason).append("</KC_quit>"); //$NON-NLS-1$ //$NON-NLS-2$
            String cmd = buffer.toString();
            buffer.setLength(0);
            send(cmd, false);
        }
        close();
    }

    protected void close() {
        close(true);
    }

    /**
     * Stops and drops the receiver in every case. Only with force are the writer and then the
     * socket closed; closing the BufferedWriter first flushes what it holds. Each close failure is
     * logged and the field is still set to null, so a second call does nothing.
     */
    protected void close(boolean force) {
        connected = false;
        if (receiver != null) {
            receiver.done();
            receiver = null;
        }
        if (force) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException io) {
                    CDebug.warn(log, "Exception while closing OutputStream in SocketConnection.close(): " + io.getMessage());
                }
                out = null;
            }

            if (skt != null) {
                try {
                    skt.close();
                }
                catch (IOException io) {
                    CDebug.warn(log, "Exception while closing Socket in SocketConnection.close(): " + io.getMessage());
                }
                skt = null;
            }
        }
    }

    /**
     * Sends an edit element with the given tag name; "KE_" is prefixed when missing.
     *
     * @param map
     *            attributes
     * @param val
     *            optional element content
     * @return the request tag, or -1 when tag is null
     */
    public int sendEdit(String tag, Map<?, ?> map, Object val, KaliEventListener response) {
        // With a null tag, nothing is registered or sent and -1 comes back. Otherwise a listener
        // is registered, but send is called with isResponseExpected false, so edits do not raise
        // the receiver's expected-response count.
        if (tag != null) {
            int id = receiver.registerResponseListener(response);
            // Uses its own builder and leaves the shared buffer untouched.
            StringBuilder buff = new StringBuilder(128);
            // For example, tag "setname" becomes "KE_setname", while "KE_setname" is used as is.
            if (!tag.startsWith("KE_")) { //$NON-NLS-1$
                buff.append("KE_").append(tag); //$NON-NLS-1$
                tag = new String(buff);
                buff.setLength(0);
            }
            buff.append('<').append(tag).append(" id=\"").append(id).append('"'); //$NON-NLS-1$
            if (map != null && !map.isEmpty()) {
                Iterator<?> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
                    // Each map entry becomes an escaped attribute, and String.valueOf writes a
                    // null key or value as null.
                    buff.append(' ')
                            .append(CUtils.escapeXML(String.valueOf(entry.getKey()))).append("=\"")
                            .append(CUtils.escapeXML(String.valueOf(entry.getValue()))).append('"');
                }
            }
            if (val == null) {
				buff.append("/>"); //$NON-NLS-1$
			} else {
                // val is written raw between the start and end tags, for example <KE_x
                // id="4">text</KE_x>.
                buff.append('>').append(val).append("</").append(tag).append('>'); //$NON-NLS-1$ //$NON-NLS-2$
            }
            send(new String(buff), false);
            return id;
        } else {
			return -1;
		}
    }

    public void sendCommand(StringBuilder command) {
        try {
            // The finally empties the shared buffer even when sending throws, so the next command
            // never starts with leftovers. One example is the NullPointerException from
            // synchronized(out) when out is null.
            sendCommand(command.toString());
        } finally {
            command.setLength(0);
        }
    }

    /**
     * @param command
     */
    public void sendCommand(String command) {
        // Every command sent this way counts one expected response on the receiver.
        send(command, true);
    }

    /**
     * Writes a command to the socket, logging a truncated copy with passwords and crypt content hidden.
     *
     * @param command
     *            literal string to place onto the output queue
     * @param isResponseExpected
     *            counts the command as awaiting a response
     */
    public void send(String command, boolean isResponseExpected) {
        // Only the log copy is cut to 500 characters, and all masking works on that copy; the
        // full, unmasked command is what gets written. Text containing password goes through
        // KaliEventDispatchThread.redactPasswords, and everything from the first <crypt to the
        // last </crypt> collapses to <crypt>...</crypt>.
        String trunc = command;
        if (trunc.length() > 500) {
            trunc = trunc.substring(0, 500);
        }
        if (trunc.indexOf("password") >= 0) { //$NON-NLS-1$
            trunc = KaliEventDispatchThread.redactPasswords(trunc);
        }
        if (trunc.indexOf("<crypt") >= 0) { //$NON-NLS-1$
            trunc = trunc.replaceAll("<crypt.+</crypt>", "<crypt>...</crypt>");
        }
        if (trunc.indexOf("<KC_authenticate") >= 0) { //$NON-NLS-1$
            // Keeps the start tag and replaces the text up to the next < with "...", so the
            // password in the element content does not reach the log.
            trunc = trunc.replaceAll("(<KC_authenticate[^>]*>)[^<]*", "$1...");
        }
        CDebug.debug(log, trunc);
        // Counted before the write, so the receiver already expects the reply when it arrives. A
        // null receiver skips the count, but the write is still attempted.
        if (isResponseExpected && receiver != null) {
			receiver.incrementResponsesExpected();
		}
        try {
            // Locking on out keeps each command's characters together when several threads send,
            // and flush pushes them out of the 64 Ki buffer onto the socket.
            synchronized (out) {
                out.write(command);
                out.flush();
            }
        }
        catch (IOException io) {
            // A failure while connected closes the connection and keeps the exception for login
            // and version to rethrow. Once disconnected, failures are ignored. close runs first
            // and does not touch error.
            if (connected) {
                CDebug.info(log, "Exception while writing to the socket in SocketConnection.sendCommand: " + io.getMessage()); //$NON-NLS-1$
                close();
                error = io;
            }
        }
    }

    /**
     * Returns null outside a connection.
     */
    public Socket getSocket() {
        return skt;
    }

    /**
     * Default uses UTF-8.
     *
     * @param output
     * @return a buffered writer
     */
    protected Writer createWriter(OutputStream output) throws UnsupportedEncodingException {
        // Overridable. connect calls it once per connection with the socket's output stream.
        return new BufferedWriter(new OutputStreamWriter(output, OUTPUT_ENCODING), OUT_BUFFER);
    }

    /**
     * Creates and starts the event dispatcher reading from the given stream.
     *
     * @param script
     * @param input
     * @param reusedDispatcher
     * @return the started event dispatcher
     */
    protected KaliEventDispatchThread createEventDispatcher(IMConnection script, InputStream input, KaliEventDispatchThread reusedDispatcher) {
        // The thread is configured before start, so it sees the close flag and the log tag from
        // its first read. connect stores the returned, already running thread in the receiver
        // field.
        KaliEventDispatchThread receiver = new KaliEventDispatchThread(script, input, reusedDispatcher);
        receiver.setCloseStreamWhenDone(willCloseOnFinalize());
        receiver.setLog(log);
        receiver.start();
        return receiver;
    }

    /**
     * Changes log name and updates values in event dispatch thread, too.
     *
     * @param name
     */
    void setLog(String name) {
        // A later connect passes the new name to the fresh receiver through createEventDispatcher.
        log = name;
        if (receiver != null) {
            receiver.setLog(log);
        }
    }

    private static String escapeText(String text) {
        // Null passes through unchanged instead of reaching CUtils.escapeXML.
        return text == null ? null : CUtils.escapeXML(text);
    }

    private void redirectFile(String name, File dst, OutputStream dstStream) {
        // The stream takes precedence when both are given; with both null, nothing is redirected.
        if (dstStream != null) {
            redirectFile(name, dstStream);
        } else if (dst != null) {
            redirectFile(name, dst);
        }
    }

    void redirectFile(String name, File dst) {
        // Ignored without a receiver, so a redirect made before connect is lost.
        if (receiver != null) {
            receiver.redirectFile(name, dst);
        }
    }

    private void redirectFile(String name, OutputStream dst) {
        if (receiver != null) {
            receiver.redirectFile(name, dst);
        }
    }

    /*
     * ********************************************* String buffer extensions
     * ****************************************
     **/

    public static final void append(StringBuilder buffer, Iterable<?> array) {
        // Every item, the last one included, is followed by a comma, so [1, 2, 3] gives "1,2,3,".
        // An empty iterable adds nothing, and a null one throws a NullPointerException.
        for (Object item : array) {
            buffer.append(item).append(',');
        }
    }

    public static final void append(StringBuilder buffer, String[] array) {
        // Unlike the Iterable overload, this one accepts a null array and adds nothing.
        if (array != null && array.length > 0) {
            for (String item : array) {
                buffer.append(item).append(',');
            }
        }
    }

    /**
     * Appends comma-separated link IDs. With 16 or more IDs and abbrev set, the "mapFileID-" prefix is stripped from IDs that carry it.
     *
     * @param buffer
     * @param linkIDs
     * @param mapFileID
     * @param abbrev
     *            allow stripping of the map prefix
     */
    public static final void apppendStrippedLinkIds(StringBuilder buffer, List<?> linkIDs, Object mapFileID, boolean abbrev) {
        // With mapFileID 7, sixteen ids "7-1" to "7-16" and abbrev set, the result is
        // "1,2,...,16,". With fifteen ids, or with abbrev false, the ids stay whole:
        // "7-1,7-2,...". Ids that lack the prefix are kept whole in either case, and a null or
        // empty list adds nothing.
        if (linkIDs != null && linkIDs.size() > 0) {
            int oldLen = buffer.length();
            String firstStr = linkIDs.get(0).toString();

            if (linkIDs.size() >= 16 && abbrev) {
                String prefix = mapFileID.toString() + "-";
                int prefixLen = prefix.length();
                // This is only a capacity estimate based on the first id's shortened length; the
                // loop below appends correctly whatever the real lengths are.
                if (firstStr.length() > prefixLen) {
					buffer.ensureCapacity(oldLen + (firstStr.length() - prefixLen) * linkIDs.size());
				}
                for (Object obj : linkIDs) {
                    // Ids that are not strings are compared through toString, but those lacking
                    // the prefix are appended through the original object.
                    String item = (obj instanceof String ? (String) obj : obj.toString());
                    if (item.startsWith(prefix)) {
                        buffer.append(item.substring(prefixLen)).append(',');
                    }
                    else {
						buffer.append(obj).append(',');
					}
                }
            } else {
                // A capacity estimate from the first id, as above. Below 16 ids the abbrev flag
                // plays no part.
                buffer.ensureCapacity(oldLen + firstStr.length() * linkIDs.size());
                for (Object obj : linkIDs) {
					buffer.append(obj).append(',');
				}
            }
        }
    }
}
