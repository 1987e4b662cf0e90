package com.dalteren.intermapper.net;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.NotificationList;
import com.dalteren.intermapper.ServerExtensionManager;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.dataset.ServerStorageModel;
import com.dalteren.intermapper.dataset.ServerStorageType;
import com.dalteren.intermapper.ext.ExtensionInfo;
import com.dalteren.intermapper.notify.NotificationManager;
import com.dalteren.intermapper.prefs.LicenseInfo;
import com.dalteren.intermapper.sound.SoundSetList;
import com.dalteren.intermapper.vertexlist.DeviceList;
import com.dalteren.intermapper.xml.LicenseInfoParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliListParser;
import com.dalteren.kali.KaliResponse;
import com.dalteren.net.SocketFactory;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.StringUtils;
import com.dalteren.util.Version;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.BoundedRangeModel;
import javax.swing.SwingUtilities;
import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.SNUtilities;
import com.dalteren.intermapper.xml.PrefListParser;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.xml.XMLName;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.WeakHashMap;
import com.dalteren.intermapper.FileList;
import com.dalteren.intermapper.LogList;
import com.dalteren.intermapper.MapList;
import com.dalteren.intermapper.ext.Extension;
import com.dalteren.intermapper.reports.RetentionPolicy;
import com.dalteren.intermapper.xml.DeviceListParser;
import java.util.Arrays;
import java.util.Date;
import java.util.ListIterator;
import java.util.Objects;
import com.dalteren.intermapper.EditableMap;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.xml.DiskUsageParser;
import com.dalteren.intermapper.xml.GraphParser;
import com.dalteren.intermapper.xml.NotificationListParser;
import com.dalteren.kali.KaliEventUpdater;
import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.swing.event.ListDataListener;
import com.dalteren.intermapper.notify.Notification;
import com.dalteren.intermapper.sound.SoundSet;
import com.dalteren.intermapper.xml.PopupInfoParser;
import com.dalteren.intermapper.xml.SoundSetListParser;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.util.ThreadPool;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.xml.ExtensionListParser;
import com.dalteren.intermapper.xml.ProbeListParser;
import java.util.StringTokenizer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.kali.KaliAttributes;
import java.awt.Insets;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.border.Border;
import com.dalteren.intermapper.ExtensionCache;
import com.dalteren.intermapper.LoginDialog;
import com.dalteren.intermapper.MapListEntry;
import com.dalteren.intermapper.MapState;
import com.dalteren.intermapper.ext.ContextInfo;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.NoSuchElementException;
import javax.swing.Icon;
import javax.swing.UIManager;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.ServerRegisterDialog2;
import com.dalteren.intermapper.WelcomeWindow;
import com.dalteren.intermapper.trialkey.WebTrialLicenseDialog;
import com.dalteren.intermapper.trialkey.WebTrialLicenseInfo;
import java.awt.Window;
import java.util.Locale;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.SerialNumber;
import com.dalteren.intermapper.action.EditServerSettingsAction;
import com.dalteren.intermapper.action.URLHandler;
import com.dalteren.intermapper.chart.edit.AnchorClickEdit;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;
import com.dalteren.io.Base64Util;
import com.dalteren.util.IdentityHashSet;
import java.security.SecureRandom;
import java.util.Set;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import com.dalteren.gui.StatusPaneBase;
import java.awt.GraphicsEnvironment;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;

/**
 * Abstract because subclasses decide isLogoutActionsEnabled. Two instances are equal when they are
 * the same runtime class with the same host:port address, so a hash set holds at most one
 * connection per server and class. This object's own monitor is the wait/notify point for login
 * progress, socket-connect progress and the reconnect loop.
 */
public abstract class IMConnection implements KaliEventListener, BoundPropertyChanges, SocketFactory.ConnectionConfirmation
{
    public static final int DEFAULT_PORT=8181;
    
    /**
     * Interval in milliseconds that reconnect() waits between attempts, so saved users are retried
     * once a minute until the connection returns or reconnecting is cleared.
     */
    public static final int RECONNECT_DELAY=60*1000; // milliseconds
    public static final int INITIAL_DELAY=30*1000; // milliseconds
    public static final int LOGIN_DELAY=15000;
    /**
     * Upper bound that checkFileName applies to a file name's length in chars: longer names are
     * either rejected or cut to this many characters, depending on the caller's change flag.
     */
    public static final int MAX_FILENAME_LEN=255;
    
    /**
     * Mechanism names as the server spells them. AUTH_TYPES and the login code repeat the same
     * literals, and comparisons against server replies mostly ignore case.
     */
    public static final String SASL_ANONYMOUS="ANONYMOUS";
    public static final String SASL_DIGEST_MD5="DIGEST-MD5";
    public static final String IMAUTH_PLAINTEXT="PLAIN";
    public static final String GSSAPI_KERBEROS="GSSAPI";
    
    /**
     * Keys of server properties kept in the properties cache. Several methods below read the same
     * keys through string literals, so a renamed key must be changed there too.
     */
    public static final String LAYER2_ALLOWED_PROPERTY = "pref.layer2.allowed";
	public static final String SAVE_PASSWORD_PROPERTY = "pref.client.storecred";
	public static final String DATA_STORAGE_TYPE_PROPERTY = "serverstoragetypes";
	public static final String SERVER_OS_PROPERTY = "pref.info.sys.name";
	public static final String NDD_MODES_PROPERTY = "nddmodes";
	public static final String ZONE_OFFSET_PROPERTY = "tzoffset";
	/**
	 * Fixed English cancel text that login() and reconnect() compare error messages against;
	 * CANCEL_MESSAGE_LOCAL is the translated text that setCancel stores for a thread.
	 */
	public static final String	CANCEL_MESSAGE			= "Login canceled by user.";
	protected static final String	CANCEL_MESSAGE_LOCAL	= GUIResources.getText("errors", CANCEL_MESSAGE);
    
    /**
     * Bit layout of the combined NDD mode: the low byte holds the by-flows mode and bits 8 to 11
     * the auto-discovery mode. kNDD_ENABLED_MASK is 0x101, the NDD-only flows bit plus the lowest
     * auto-discovery bit.
     */
    public static final short kNDDMODE_BYFLOWS_NDDONLY = 0x01;
    public static final short kNDDMODE_BYFLOWS_FLOWSONLY = 0x02;
    public static final short kNDDMODE_BYFLOWS_MASK = 0xff;
    public static final short kNDDMODE_BYAUTODISCOVERY = 0x100;
    public static final short kNDDMODE_BYAUTODISCOVERY_MASK = 0xf00;
    public static final short kNDDMODE_MODES_ALL_MAX = 0xff | 0xf00;
    public static final short kNDD_ENABLED_MASK = kNDDMODE_BYFLOWS_NDDONLY | kNDDMODE_BYAUTODISCOVERY;
    /**
     * Values that loginState takes; the code below writes them as the literals -1, 0, 5 and 100.
     */
    protected static final int NOT_VALID_YET = -1;
	protected static final int VALID = 0;
	protected static final int REGISTER = 5;
	protected static final int EXPIRED = 100;

	/**
	 * Mechanisms in the order getNextAuthType walks them, first entry to last. The trailing null
	 * ends the walk, so running past the last real entry yields no mechanism. login() starts at
	 * the first non-ANONYMOUS entry, GSSAPI.
	 */
	private static final String[] AUTH_TYPES = {
		"ANONYMOUS",
		"GSSAPI",
		"PLAIN",
		"DIGEST-MD5",
		null
	};
    /**
     * Placeholder name for a user without one; getUserName spells the same text inline and
     * lowercases it to "(guest)".
     */
    private static final String GUEST_TAG="(GUEST)";

	/**
	 * Server protocol version from which a time-limited or invalid client serial is registered
	 * with the POOL- prefix instead of starting a demo session.
	 */
	private static final Version CLIENT_LICENSE_POOL_VERSION = new Version("1.2");
    private static final String POOL_CLIENT_TYPE_PREFIX="POOL-";
    private static final boolean USE_PARALLEL_DATA_CONNECTION=true;
    /**
     * getDataConnection stops requesting a separate data connection after this many failures in a
     * row; it repeats the value as a literal.
     */
    private static final int MAX_DATA_CONNECTION_FAILURES=3;
    
    /**
     * Guards errMsg. Callbacks that set a message only when none is pending hold it across the
     * check and the set, so two replies cannot both install their text.
     */
    final private Object ERROR_MSG_LOCK = new Object();
    /**
     * One parser instance shared by the maplist, loglist, filelist, policylist, chartablelist,
     * ronotificationlist and serverstorage tags.
     */
    protected final KaliListParser listParser=new KaliListParser();
    /**
     * Built once and handed to every ConnectionListener on each change, so a listener must read
     * the connection's state rather than expect anything in the event itself.
     */
    private final ConnectionChangeEvent eventForThis;
    /**
     * host:port text from createHashString; it is the identity used by equals and hashCode, the
     * default log name and the root of the saved-login preference paths.
     */
    protected final String address;
    protected final SocketConnection connection;
    /**
     * Cache of server property values, guarded by its own monitor. A key that is present counts as
     * cached even when its value is null; setConnected clears the map on disconnect except for
     * settings.path.
     */
    private final Map<String,Object> properties=new HashMap< String,Object >(20);
    /**
     * Listeners waiting for a property's first server reply, keyed by property. Only the first
     * getProperty for a key sends a request, and PropertyListenerProxy answers the whole queue.
     */
    private final Map<String,List<KaliEventListener>> propertyListeners=new HashMap< String,List<KaliEventListener> >(4);
    private final List<ConnectionListener> listenerList=new LinkedList<ConnectionListener>();
    private final KaliUpdateListenerMap updaterMap=new KaliUpdateListenerMap();
    /**
     * Progress models registered by openMap under the map ID, so whatever parses the map reply can
     * report loading progress through getProgressMonitor.
     */
    private final Map<Object,BoundedRangeModel> graphProgressMonitors=new HashMap<Object,BoundedRangeModel>(8);
    private final MediaManager mediaManager=new MediaManager(this);
    private final SoundSetList soundSetList=new SoundSetList(mediaManager);
    private final DeviceList devicelistmodel = new DeviceList();
    private final NotificationManager notificationManager=new NotificationManager();
    private final ServerExtensionManager extensionManager=new ServerExtensionManager(this);
    /**
     * Receives the version handshake replies; its response count tells initConnection whether the
     * server answered the current attempt at all.
     */
    private final ProtocolChecker protocolChecker=new ProtocolChecker();
    /**
     * Source of child connection numbers: getNextChildNum returns 1 for the first child, then 2, 3
     * and so on.
     */
    private final AtomicInteger numChildren=new AtomicInteger(0);
    /**
     * Non-clear while a login attempt or a login-time alert is active. isConnecting reports
     * exactly this, and initConnection waits until it clears before returning.
     */
    protected final NonBlockingSemaphore loginSemaphore=new NonBlockingSemaphore();
    /**
     * Outer lock of login and initConnection, always taken before this object's monitor, so
     * concurrent logins queue instead of interleaving.
     */
    protected final Object loginLock=new Object();
    /**
     * Weak references to open maps, so a map dropped by its window does not stay alive; cleared
     * references are pruned during searches.
     */
    private final List<Reference<com.dalteren.intermapper.Map>> openMaps=new LinkedList<Reference<com.dalteren.intermapper.Map>>();
    /**
     * Open maps, charts and similar resources by ID, weakly held; checkDispose treats an empty
     * table, after pruning, as nothing left open.
     */
    private final Map<Object,Reference<?>> openResources=new HashMap<Object,Reference<?>>(20);
    private final List<ExtensionInfo> extensionList=new LinkedList<ExtensionInfo>();
    private final List<ServerStorageType> storageTypeList=new LinkedList<ServerStorageType>();
    /**
     * Stack of logged-in users, index 0 at the bottom; its user property changes drive
     * DataConnectionSynchronizer.
     */
    private final UserStack users;
    /**
     * Counts the users of the disk usage model: the first opens the server's list and the last
     * closes it.
     */
    protected final NonBlockingSemaphore diskUsageSemaphore=new NonBlockingSemaphore();
    protected ServerStorageModel diskUsage;
    /**
     * Weak references to child connections, so licenses can be shared with them without keeping
     * them alive.
     */
    protected final List<Reference<IMConnection>> childConnections=new LinkedList<Reference<IMConnection>>();
    /**
     * Second socket for downloads, null until a child login with a one-time password succeeds.
     * dataConnectionFailures counts failed attempts in a row, and openingDataConnection stops
     * duplicate requests while one is pending.
     */
    protected SocketConnection dataConnection;
    protected int dataConnectionFailures;
    protected boolean openingDataConnection;
    /**
     * Set while a login dialog waits for the user and cleared by LoginDialogListener.done;
     * non-null tells a new challenge not to open a second dialog.
     */
    protected ActionListener loginDialogListener;
    /**
     * Client registration ID: the serial's type string, optionally prefixed with POOL-, followed
     * by the hex form of its hash; null when no serial is available.
     */
    protected String clientID;
    protected String log;
    protected PropertyChangeSupport changeSupport;
    /**
     * Login state shared between the thread inside initConnection and the reply callbacks, hence
     * volatile. crypt holds the current challenge, parsed into a directive map for DIGEST-MD5 and
     * GSSAPI.
     */
    protected volatile User currentUser;
    protected volatile List<String> availableAuthTypes;
    protected volatile String authType;
    protected volatile int loginState;
    protected volatile Object crypt;
    /**
     * True while the outcome depends on the user answering a login dialog; login() keeps waiting
     * and rerunning initConnection as long as it stays true.
     */
    protected volatile boolean waitingForUserInput;
    /**
     * Runnable that setConnected runs on the rising edge when registration or an expired-server
     * alert is pending.
     */
    protected volatile Runnable postConnectHandler;
    /**
     * Characters that may not appear in file names. It is set to "/" during login and replaced by
     * the server's illegalfilechars reply afterwards.
     */
    protected volatile String illegalChars;
    private NotificationList notificationList;
    
    /**
     * Raw version string from the server, empty until VersionListener stores it.
     * serverProductVersion is parsed from its short form on the first comparison and reused after
     * that.
     */
    protected String serverProdVersionStr = "";
    private Version serverProductVersion = null;
    private Version serverProtocolVersion = null;
    /**
     * Combined NDD mode bits, starting as flows-only until the server's nddmodes value arrives.
     */
    private short ndd_modes_combined = kNDDMODE_BYFLOWS_FLOWSONLY;
    private boolean compressMaps = true;
    private boolean serverReportsData = false;
    private boolean registerAtLogin = false;
    /**
     * Error text for the next login dialog; getLoginInfo clears it after passing it on, so it is
     * shown once.
     */
    private Object loginError;
    private SocketConnector socketConnector;
    /**
     * Number of openServerSettings calls not yet matched by closeServerSettings; only the first
     * open and the last close reach the server.
     */
    protected int serverSettingsCounter;
    /**
     * True while reconnect() is looping, or after a server goodbye that did not allow a retry;
     * disconnect starts no new reconnect thread while it is set.
     */
    protected volatile boolean reconnecting;
    /**
     * Copied from initConnection's checkPrefs; allows a challenge to be answered from saved
     * credentials without a dialog.
     */
    private volatile boolean useSavedLogin;
    private volatile String errMsg;
    /**
     * Auto-discovery stages; isAutoDiscoveryCompleted is true for both DONE_NORMAL (2) and
     * CANCELLED (3) because it tests for 2 or more.
     */
    private static final int AUTODISCOVER_STAGE_NOT_STARTED = -1;
	private static final int AUTODISCOVER_STAGE_RUNNING = 1;
	private static final int AUTODISCOVER_STAGE_DONE_NORMAL = 2;
	private static final int AUTODISCOVER_STAGE_CANCELLED = 3;
    private int autoDiscoveryStage = AUTODISCOVER_STAGE_NOT_STARTED;
    public final boolean isAutoDiscoveryRunning(){ return autoDiscoveryStage == AUTODISCOVER_STAGE_RUNNING; }
    public final boolean isAutoDiscoveryCompleted(){ return autoDiscoveryStage >= AUTODISCOVER_STAGE_DONE_NORMAL; }
    /**
     * The map-list listener is held strongly, the opened-window listener only weakly, so a closed
     * window can be collected and status display falls back to the map list.
     */
    private DetectionMapStatusListener autoDiscListner_mapList=null;
    private WeakReference<DetectionMapStatusListener> autoDiscListner_openedWin_ref=null;
    private String name;
    private boolean connected;
    /**
     * Server property whose value, parsed by LicenseInfoParser, is the license collection.
     */
    private static final String LICENSE_KEY="pref.info.im.registration.licenses";
    /**
     * Last known licenses; null until the first license reply, which getLicensesSynchronous waits
     * for.
     */
    private Collection<LicenseInfo> licenses;
    
    /**
     * Instantiates a new connection with the given name.
     * @param serverName the server name
     * @param host the host address
     * @param port the IP port
     */
    public IMConnection(String serverName,String host,int port)
    {
        super();
        // The factory method runs before host defaults to localhost, so an override sees the
        // caller's host, which may be null.
        connection=createSocketConnection(host,port);
        if(host==null) host="localhost";
        // The name falls back to the host: new IMConnection(null, null, 8181) is named
        // "localhost".
        name=serverName!=null ? serverName : host;
        // Derived after the default, so a null host yields "localhost:8181".
        address=createHashString(host,port);
        users=new UserStack();
        eventForThis=new ConnectionChangeEvent(this);
        // The synchronizer also registers itself as a connection listener in its constructor, so
        // both user changes and connection changes reset the data connection.
        users.addPropertyChangeListener(new DataConnectionSynchronizer(this));
        // Also hands the name to the socket so both log under the same category.
        setLogName(address);
    }

	// ---- nested class from IMConnection.java

    
    public interface DetectionMapStatusListener{
        /**
         * Implemented by the map list and by an opened detection-map window.
         * onDetectionMapStatusUpdate sends each running status to one of them and tells both when
         * discovery ends.
         */
        void onAutoDiscoveryStatusUpdate(String status);
        boolean isAutoDiscoveryCompleted();
        void setAutoDiscoveryDone(String displayName);
        boolean isListenerVisible();
        void onStartReceiveMessages();
        void onStopReceiveMessages();
        int getProgressPercent();
}


	// ---- nested class from IMConnection.java

    
    private class NDDIMFFlagsListener implements KaliEventResponder
    {
        /**
         * True for a listener created to read nddmodes; false for one that only acknowledges a
         * set, whose reply value is ignored.
         */
        private final boolean gettingValue;
        
        private NDDIMFFlagsListener(boolean b)
        {
            gettingValue=b;
        }
        
        public void handleKaliResponse(KaliResponse evt)
        {
            // Errors go to the shared Kali error handler and leave ndd_modes_combined unchanged.
            if(evt.getResponseCode()!=KaliResponse.OK) KaliDebug.handleError(evt);
            else if(gettingValue)
            {
                String value=(String)(evt.getValue());
                // Parsed as a 32-bit number, 0 when unparseable, and cut to 16 bits: "258" gives
                // 0x102, flows-only plus auto-discovery mode 1.
                if(value!=null) ndd_modes_combined=(short)(StringUtils.strToInt32(value,0) & 0xffff);
            }
        }
}


	// ---- nested class from IMConnection.java

    
    /**
     * Reopens the data connection when the user changes or the connection is (re)established.
     */
    private static class DataConnectionSynchronizer implements PropertyChangeListener, ConnectionListener, Runnable
    {
        /**
         * Connection whose data connection this object resets; it is also the source of the events
         * it listens to.
         */
        private final IMConnection connection;
        
        private DataConnectionSynchronizer(IMConnection connection)
        {
            this.connection=connection;
            connection.addConnectionListener(this);
        }
        
        public void propertyChange(PropertyChangeEvent evt)
        {
            String property=evt.getPropertyName();
            // Only a newly set user on a live connection triggers a reset. The work is posted to
            // the event thread, so the user-stack change completes before the data connection is
            // replaced.
            if("user".equalsIgnoreCase(property) && evt.getNewValue()!=null && connection.isConnected()) EventQueue.invokeLater(this);
        }// end propertyChange()
        
        public void connectionChanged(ConnectionChangeEvent event)
        {
            // Any change reported while connected, including the rising edge itself, schedules a
            // fresh data connection.
            if(connection.isConnected()) EventQueue.invokeLater(this);
        }// end connectionChanged()
        
        public void run()
        {
            // Checked again because the connection may have dropped between scheduling and
            // running.
            if(connection.isConnected())
            {
                // null with failure false drops the current data connection without counting a
                // failure, so the getDataConnection call right after requests a new one.
                connection.setDataConnection(null,false);
                connection.getDataConnection();
            }
        }
}

    
    /**
     * Status has the form "<server>:<stage>"; server is the text before the first colon, or empty
     * when there is none. Only "started" and "done" (either case of the first letter of done) are
     * recognised as stages.
     */
    private void onDetectionMapStatusUpdate(String status){
        boolean isStart=status.contains(":started"), isDone=status.contains(":done") || status.contains(":Done");
        int colonIndex=status.indexOf(':');
        String server=status.substring(0, colonIndex<0 ? 0 : colonIndex);
        
        // Once discovery has finished or been cancelled, only a new started status reopens it;
        // late progress messages are dropped.
        if(isAutoDiscoveryCompleted() && !isStart) return; //ignored
        // Done ends the run; started, or any message arriving first, marks it running. Example:
        // "h:done" sets stage 2 and takes the finishing branch below, while "h:50%" arriving first
        // sets stage 1 and is displayed.
        if(isDone) autoDiscoveryStage=AUTODISCOVER_STAGE_DONE_NORMAL;
        else if(isStart || autoDiscoveryStage==AUTODISCOVER_STAGE_NOT_STARTED) autoDiscoveryStage=AUTODISCOVER_STAGE_RUNNING;
        
        // While running, the opened window gets the status if it still exists and the map list is
        // told to stop receiving; without a live window the map list starts receiving and shows
        // it.
        if(isAutoDiscoveryRunning()){
            boolean handledInOpendWnd=false;
            if(autoDiscListner_openedWin_ref!=null){
                DetectionMapStatusListener local=autoDiscListner_openedWin_ref.get();
                if(local!=null){
                    if(autoDiscListner_mapList!=null && autoDiscListner_mapList.isListenerVisible()) autoDiscListner_mapList.onStopReceiveMessages();
                    local.onAutoDiscoveryStatusUpdate(status);
                    handledInOpendWnd=true;
                }// end if have ref
            }// end if have opened win
            if(!handledInOpendWnd && autoDiscListner_mapList!=null){
                if(!autoDiscListner_mapList.isListenerVisible()) autoDiscListner_mapList.onStartReceiveMessages();
                autoDiscListner_mapList.onAutoDiscoveryStatusUpdate(status);
            }// end if have map list
        }else{
            // When discovery ends, both listeners are told which server finished, and the window's
            // weak reference is dropped so a later run starts at the map list.
            if(autoDiscListner_openedWin_ref!=null){
                DetectionMapStatusListener local=autoDiscListner_openedWin_ref.get();
                if(local!=null) local.setAutoDiscoveryDone(server);
                autoDiscListner_openedWin_ref.clear();
                autoDiscListner_openedWin_ref=null;
            }// end if have opened win
            if(autoDiscListner_mapList!=null) autoDiscListner_mapList.setAutoDiscoveryDone(server);
        }// end if AutoDiscovery
    }
    /**
     * Replaces the map-list listener; null turns its notifications off.
     */
    public void setDetectionListenerInMapList(DetectionMapStatusListener listener){ autoDiscListner_mapList = listener; }
    /**
     * Hands status display to a newly opened window: the map list stops receiving, the window
     * inherits the map list's receiving state, and re-registering the same window keeps its
     * reference. A null listener changes nothing.
     */
    public void setDetectionListenerInOpenWin(DetectionMapStatusListener listener){
        if(listener!=null){
            boolean isReceivingMsg=false, autoDiscCompleted=false;
            
            if(autoDiscListner_mapList!=null){
                isReceivingMsg=autoDiscListner_mapList.isListenerVisible();
                autoDiscCompleted=autoDiscListner_mapList.isAutoDiscoveryCompleted();
                autoDiscListner_mapList.onStopReceiveMessages();
            }
            
            boolean createRef;
            if(autoDiscListner_openedWin_ref==null) createRef=true;
            else if(autoDiscListner_openedWin_ref.get()!=null && autoDiscListner_openedWin_ref.get()==listener) createRef=false;
            else{
                createRef=true;
                autoDiscListner_openedWin_ref.clear();
            }
            if(createRef) autoDiscListner_openedWin_ref=new WeakReference<DetectionMapStatusListener>(listener);
            
            // The window starts receiving only if the map list was receiving and discovery had not
            // completed, so an idle or finished run shows nothing.
            if(isReceivingMsg && !autoDiscCompleted) listener.onStartReceiveMessages();
        }// end if new listen
    }
    /**
     * Detaches the opened window and returns its last progress percent, 0 when none is attached. A
     * null listener detaches whatever window is attached. The map list resumes receiving only when
     * the detached window's run had not completed.
     */
    public short removeDetectionListenerInOpenWin(DetectionMapStatusListener listener){
        short lastPercent=0;
        if(autoDiscListner_openedWin_ref!=null){
            DetectionMapStatusListener local=autoDiscListner_openedWin_ref.get();
            if(local!=null && (listener==null || listener==local)){
                boolean bCompleted=local.isAutoDiscoveryCompleted();
                lastPercent=(short)(local.getProgressPercent());
                if(autoDiscListner_mapList!=null){
                    if(bCompleted) autoDiscListner_mapList.onStopReceiveMessages();
                    else autoDiscListner_mapList.onStartReceiveMessages();
                }
            }// end if have local ref
            // The reference is dropped whenever one exists, also when listener names a different
            // window; only the hand-back above depends on the match.
            autoDiscListner_openedWin_ref.clear();
            autoDiscListner_openedWin_ref=null;
        }// end if have ref
        return lastPercent;
    }
    /**
     * Marks the run cancelled, which isAutoDiscoveryCompleted counts as completed, so later
     * progress messages are ignored until a new start; both listeners are told it is done for this
     * host.
     */
    public void onAutoDiscoveryCancelled(){
        autoDiscoveryStage=AUTODISCOVER_STAGE_CANCELLED;
        if(autoDiscListner_openedWin_ref!=null){
            DetectionMapStatusListener local=autoDiscListner_openedWin_ref.get();
            if(local!=null) local.setAutoDiscoveryDone(getHost());
            autoDiscListner_openedWin_ref.clear();
            autoDiscListner_openedWin_ref=null;
        }// end if have ref
        if(autoDiscListner_mapList!=null) autoDiscListner_mapList.setAutoDiscoveryDone(getHost());
    }
    /**
     * @param host the host address
     * @param port the IP port
     * @return a string corresponding to the host and port
     */
    public static String createHashString(String host,int port)
    {
        // A null host is written as "<null>", so the result is never null.
        if(host==null) host="<null>";
        StringBuilder nameBuf=new StringBuilder(host.length()+8);
        // A host containing a colon that is not already wrapped in brackets is bracketed so the
        // port stays separate: ("::1", 8181) gives "[::1]:8181", while "[::1]" and "srv" are used
        // as given.
        if(host.matches(".*:.*") && !host.matches("^\\[.+\\]")) nameBuf.append('[').append(host).append(']');
        else nameBuf.append(host);
        return nameBuf.append(':').append(port).toString();
    }// end createHashString(String,int)
    
    public static boolean isLocalServerName(String serverName){
        if (serverName==null || serverName.isEmpty()) return false;
        if (serverName.startsWith("127.0.0.1") || serverName.startsWith("localhost")) return true;
        boolean matched=false;
        String computerName=null;
        // Compares against the local host name, then its address, ignoring case; any lookup
        // failure just leaves the result false.
        try{
            computerName=InetAddress.getLocalHost().getHostName();
            if(computerName!=null && serverName.equalsIgnoreCase(computerName)) matched=true;
            else{
                computerName=InetAddress.getLocalHost().getHostAddress();
                if(computerName!=null && serverName.equalsIgnoreCase(computerName)) matched=true;
            }
        }catch (Exception e) { /* ignored */ }
        return matched;
    }
    public String getServerShortVersion(){
        // Keeps the leading run of characters from VERSION_VALID_CHARS: "6.1.5 (build 7)" gives
        // "6.1.5", and a string starting with any other character gives "".
        if (serverProdVersionStr == null || serverProdVersionStr.isEmpty()) return "";
        int index;
        for (index = 0; index < serverProdVersionStr.length(); index++){
            if ( VERSION_VALID_CHARS.indexOf(serverProdVersionStr.charAt(index)) < 0) break;
        }
        return serverProdVersionStr.substring(0, index);
    }
    public boolean isServerVersionOlderThan(String csVersion) {
        // Empty input or an unknown server version gives false, and an exact match is not older.
        // The parsed server version is cached on first use and reused by all three comparisons.
        if (csVersion == null || csVersion.isEmpty()) return false;
        String serverVer = getServerShortVersion();
        if(serverVer==null || serverVer.isEmpty()) return false;
        if (serverVer.equalsIgnoreCase(csVersion)) return false;//return not older
        if (serverProductVersion==null) serverProductVersion = new Version(serverVer);
        return serverProductVersion.compareTo(csVersion, false)<0;
    }
    public boolean isServerVersionOlderOrEqualTo(String csVersion) {
        if (csVersion == null || csVersion.isEmpty()) return false;
        String serverVer = getServerShortVersion();
        if(serverVer==null || serverVer.isEmpty()) return false;
        // Same checks as isServerVersionOlderThan, but an exact textual match counts as
        // older-or-equal.
        if (serverVer.equalsIgnoreCase(csVersion)) return true;
        if (serverProductVersion==null) serverProductVersion = new Version(serverVer);
        return serverProductVersion.compareTo(csVersion, false)<=0;
    }
    public static boolean isSvrVersion1_NewerOrEqualTo(String svrVersion1, String csVersion) {
        // Nulls give false. A dotted csVersion that is a prefix counts as newer-or-equal:
        // ("6.1.2", "6.1") is true without parsing. Without a dot the prefix test is skipped, so
        // ("60", "6") is decided by Version.compareTo.
        if (svrVersion1==null || csVersion==null) return false;
        if (svrVersion1==csVersion || svrVersion1.equalsIgnoreCase(csVersion)) return true;
        if(csVersion.indexOf('.')>0 && svrVersion1.startsWith(csVersion)) return true;
        return new Version(svrVersion1).compareTo(csVersion, false)>=0;
    }
    public boolean isServerVersionNewerOrEqualTo(String csVersion) {
        // Same pattern as isServerVersionOlderOrEqualTo with the comparison reversed;
        // VersionListener uses it to decide whether to ask for nddmodes.
        if (csVersion == null || csVersion.isEmpty()) return false;
        String serverVer = getServerShortVersion();
        if(serverVer==null || serverVer.isEmpty()) return false;
        if (serverVer.equalsIgnoreCase(csVersion)) return true;
        if (serverProductVersion==null) serverProductVersion = new Version(serverVer);
        return serverProductVersion.compareTo(csVersion, false)>=0;
    }
    
    public String getHashString(){ return address; }
    
    /**
     * Overridable so subclasses can supply another SocketConnection; it is called from the
     * constructor before subclass fields are set.
     */
    protected SocketConnection createSocketConnection(String host,int port){ return new SocketConnection(host,port); }
    
    public void setName(String n){ name=n; }
    
    /**
     * Returns the address when setName(null) cleared the name.
     */
    public String getName(){ return name!=null ? name : address; }
    
    public String getHost(){ return connection.getHost(); }
    
    public int getPort(){ return connection.getPort(); }
    
    public Socket getSocket(){ return connection.getSocket(); }
    
    public String getServerVersion(){ return serverProdVersionStr; }
    
    public short getNddModesCombined(){ return ndd_modes_combined; }
    
    /**
     * True when the NDD-only flows bit or the auto-discovery bit is set, mask 0x101: 0x02 gives
     * false, 0x01 and 0x100 give true.
     */
    public final boolean isNddEnabled(){
        int i=getNddModesCombined();
        return (i & kNDD_ENABLED_MASK)!=0;
    }// end isNddEnabled()
    
    /**
     * True when some flows mode is set but not flows-only: 0x01 gives true, while 0x02, 0x03 and
     * 0x00 give false.
     */
    public boolean isFlowsTurnedOffByNdd(){
        return (ndd_modes_combined & kNDDMODE_BYFLOWS_MASK)>0 && (ndd_modes_combined & kNDDMODE_BYFLOWS_FLOWSONLY)==0;
    }// end isFlowsTurnedOffByNdd()
    
    /**
     * Packs the flows mode into the low byte and the auto-discovery mode into bits 8-11.
     */
    public static short combineNddModes(short nddByFlows,short nddByAutoDiscovery){
        // The flows mode keeps its low byte; a positive auto-discovery mode is shifted into bits 8
        // to 11 and masked. (2, 1) gives 0x102, while (1, 0x10) gives 0x001 because 0x1000 falls
        // outside the mask.
        short combined=(short)(nddByFlows & kNDDMODE_BYFLOWS_MASK);
        if(nddByAutoDiscovery>0) combined+=nddByAutoDiscovery<<8 & kNDDMODE_BYAUTODISCOVERY_MASK;
        return combined;
    }// end combineNddModes()
    
    public void updateNDDModes(short nddByFlows,short nddByAutoDiscovery){
        // The local value changes before the server replies, and an unchanged combination sends
        // nothing.
        short newCombined=combineNddModes(nddByFlows,nddByAutoDiscovery);
        if(newCombined!=ndd_modes_combined){
            // Sent as decimal text: 0x102 goes out as "258".
            String value=""+newCombined;
            ndd_modes_combined=newCombined;
            // The listener is built with false, so its reply only reports errors and never
            // overwrites the value just set.
            setProperty(NDD_MODES_PROPERTY,value,new NDDIMFFlagsListener(false));
        }// end if changed
    }// end updateNDDModes()
    
    public Version getProtocolVersion(){ return serverProtocolVersion; }
    
    public boolean supportsProtocolVersion(String minVersion){
        // Both versions must be known; equal text is accepted without a table lookup. Otherwise
        // the server passes when its index in SocketConnection's version table is not greater than
        // minVersion's.
        if(serverProtocolVersion!=null && minVersion!=null && !minVersion.isEmpty()){
            if(serverProtocolVersion.toString().equals(minVersion)) return true;
            int index1=SocketConnection.getProtocolVersionIndex(serverProtocolVersion.toString());
            int index2=SocketConnection.getProtocolVersionIndex(minVersion);
            return index1<=index2;
        }// end if have versions
        return false;
    }// end supportsProtocolVersion()
    
    /**
     * Value cached by the imid ConnectionPropertyListener; null before the reply arrives or after
     * a disconnect cleared the cache.
     */
    public Object getIMID(){ return getClientProperty("imid"); }
    
    /**
     * Monitor used to wake getLicensesSynchronous when a license reply arrives.
     */
    private final Object licenseSync=new Object();
    
    final KaliEventResponder licenseResponder=new KaliEventResponder(){
        public void handleKaliResponse(KaliResponse response){
            // Starts empty, so an error reply or a missing key yields an empty collection.
            Collection<LicenseInfo> toSet=new ArrayList<LicenseInfo>();
            if(response.isOk()){
                Object result=response.getValue();
                if(result instanceof Map){
                    Map<String,Object> map=(Map<String,Object>)result;
                    Object licensesValue=map.get(LICENSE_KEY);
                    if(licensesValue instanceof Collection) toSet=(Collection<LicenseInfo>)licensesValue;
                }// end if returned map
            }
            // Replaces licenses only when none are known yet or the reply has entries. A failed
            // refresh therefore keeps the last list, while the first reply always sets one, even
            // an empty one, which releases waiting callers.
            if(licenses==null || !toSet.isEmpty()) propagateLicenses(toSet);
            // The serialnumber parser is installed per request by queryLicenses and removed once
            // its reply is handled.
            removeTagParser("serialnumber");
            // Wakes getLicensesSynchronous; it loops on the field itself, so a notify that comes
            // before it waits costs at most one second.
            synchronized(licenseSync){ licenseSync.notify(); }// end sync
        }// end handleKaliResponse()
    };// end new KaliEventResponder
    
    private static final String VERSION_LOWER_CHARS="dabfr0123456789";
    private static final String VERSION_VALID_CHARS="dabfr0123456789.DABFR";
    
    /**
     * Raw request that bypasses the property cache, so every query reaches the server.
     */
    private void queryLicenses(){
        setTagParser("serialnumber",new LicenseInfoParser());
        getProperty(LICENSE_KEY,licenseResponder,false);
    }// end queryLicenses()
    
    /**
     * Returns the previous snapshot, null on the first call, and starts a refresh whose result
     * only later calls see.
     */
    public final Collection<LicenseInfo> getLicenses(){ Collection<LicenseInfo> result=licenses; queryLicenses(); return result; }
    
    public final Collection<LicenseInfo> getLicensesSynchronous(){
        queryLicenses();
        // Waits in one-second slices until the first license reply has set licenses; interrupts
        // are ignored and the loop keeps waiting.
        synchronized(licenseSync){ while(licenses==null) try{ licenseSync.wait(1000L); }catch(InterruptedException e){} }// end sync
        return licenses;
    }// end getLicensesSynchronous()
    
    public boolean usingTrialLicenseOnly(){
        // Without a known license list the server is treated as trial-only.
        if(licenses!=null) return LicenseInfo.serverUsingTrialLicenseOnly(licenses);
        else return true;
    }// end usingTrialLicenseOnly()
    
    public boolean hasServerSubscriptionLicense(int numDevices,int poolSize,int numExporters,long expirationDate){
        // Without a known license list no subscription license is assumed.
        if(licenses!=null) return LicenseInfo.hasServerSubscriptionLicense(licenses,numDevices,poolSize,numExporters,expirationDate);
        else return false;
    }// end hasServerSubscriptionLicense()
    
    /**
     * Runs getLicenses on the event thread, so callers on any thread can request a refresh without
     * blocking.
     */
    public final void refreshLicenses(){ SwingUtilities.invokeLater(new Runnable(){ public void run(){ getLicenses(); } }); }
    
    protected void propagateLicenses(Collection<LicenseInfo> licenses){
        this.licenses=licenses;
        // Children that are ChildConnection instances share the same collection object; cleared
        // references are skipped.
        for(Reference<IMConnection> ref : childConnections){
            if(ref!=null){
                IMConnection child=ref.get();
                if(child instanceof ChildConnection) child.licenses=licenses;
            }// end if have ref
        }// end for each ref
    }

	// ---- nested class from IMConnection.2.java


	private final class ConnectionPropertyListener
			implements KaliEventResponder {
		/**
		 * Server property name; also the client property key the reply is stored under.
		 */
		private final String key;

		private final NonBlockingSemaphore semaphore;

		/**
		 * A non-null semaphore is counted up here and down in handleKaliResponse, so a
		 * waitUntilClear on it covers this request.
		 */
		ConnectionPropertyListener (final String key, final NonBlockingSemaphore semaphore) {
			this.key = key;

			this.semaphore = semaphore;
			if ( this.semaphore != null ) {
				semaphore.increment();
			}
		}

		ConnectionPropertyListener (final String key) {
			this(key, null);
		}

		public void handleKaliResponse (final KaliResponse evt) {
			if ( evt.getResponseCode() == KaliResponse.OK ) {
				Object value = evt.getValue();
				// Preference replies can arrive as a key-to-value map, from which only this
				// listener's key is taken; any other value is used directly.
				if ( value instanceof Map<?, ?> ) {
					value = ((Map<?, ?>)value).get( key );
				}
				final String strValue;
				if ( value != null ) {
					strValue = value.toString();
				} else {
					strValue = null;
				}
				// Stored as text, or null when the server returned nothing, and a property change
				// event is fired. Error replies leave the cached value alone.
				setClientProperty( key, strValue );
			}

			// Counted down for every reply, success or not, so an error never leaves the waiter
			// hanging.
			if ( semaphore != null ) {
				semaphore.decrement();
			}
		}
}


	// ---- nested class from IMConnection.2.java


	private class VersionListener
			implements KaliEventResponder {
		static final String VERSION_PROPERTY = "version";

		public void handleKaliResponse (final KaliResponse evt) {
			if ( evt.getResponseCode() != KaliResponse.OK ) {
				KaliDebug.handleError( evt );
			} else {
				final String value = (String)evt.getValue();
				if ( value == null ) {
					CDebug.error( log, "No value returned for version property!" );
				} else if ( value.matches( "(?i)\\d+.*/datacenter" ) ) {
					setErrorMessage(GUIResources.getText("errors", "This appears to be an IMDC server."));
				} else {
					CDebug.info( log, "Connected to InterMapper v" + value );
					// The stored string feeds getServerShortVersion and the version comparisons.
					serverProdVersionStr = value;

					// nddmodes is only asked of servers at 6.1 or newer; older servers keep the
					// default flows-only value.
					if ( isServerVersionNewerOrEqualTo( "6.1" ) ) {
						connection.getProperty("nddmodes",
											   new NDDIMFFlagsListener(true)
						);
					}
				}
			}
		}
}


	// ---- nested class from IMConnection.2.java


	protected static class DemoTimerStarter
			implements Runnable, ConnectionListener {
		private final IMConnection imc;

		DemoTimerStarter (final IMConnection conn) {
			this.imc = conn;
		}

		/**
		 * Registers the demo session only if the connection is still up when the event thread runs
		 * this.
		 */
		public void run () {
			if ( imc.isConnected() ) {
				// Register this connection as a demo session
				SNUtilities.addDemoConnection( imc );
			}
		}

		public void connectionChanged (final ConnectionChangeEvent e) {
			// One-shot: removes itself on the first change, so each listener registers a demo
			// session at most once, even across reconnects.
			imc.removeConnectionListener( this );

			// A change to disconnected only unregisters; a change to connected schedules run() on
			// the event thread.
			if ( imc.isConnected() ) {
				// Invoke 'run()' on EDT
				EventQueue.invokeLater( this );
			}
		}
}


	public UserStack getUsers () {
		return users;
	}

	public boolean isCompressingMaps () {
		return compressMaps;
	}

	public void setCompressMaps (final boolean compress) {
		compressMaps = compress;
	}

	public void setRegisterAtLogin (final boolean register) {
		// Only sticks while disconnected; setConnected resets it on every change, and the getter
		// also reports false once connected.
		registerAtLogin = (register) && (!isConnected());
	}

	public boolean isRegisterAtLogin () {
		return (registerAtLogin) && (!isConnected());
	}

	public boolean isConnected () {
		return this.connected;
	}

	public boolean isConnecting () {
		// True while loginSemaphore is not clear, i.e. inside initConnection or while a login-time
		// alert holds it.
		return (!loginSemaphore.isClear());
	}

	public boolean isSecure () {
		return connection.isSecure();
	}

	public MediaManager getMediaManager () {
		return mediaManager;
	}
	
	public NotificationManager getNotificationManager () {
		return notificationManager;
	}
	
	public ServerExtensionManager getExtensionManager () {
		return extensionManager;
	}

	public SoundSetList getSoundSetList () {
		return soundSetList;
	}

	/*------------------------------------------------------------------------*\
		      Update Listener Registry
	\*------------------------------------------------------------------------*/

	/**
	 * Registers <code>listener</code> to receive Kali updates with the specified
	 * <code>objID</code>.
	 * <p>
	 * Calling this method does not prevent the callback ({@code listener})
	 * from receiving and handling other updates.
	 * <p>
	 * @param  objID     ID of the object with which this update is associated
	 * @param  updates   unique identifier(s) for the Kali update
	 * @param  listener  the object to be notified of the update
	 *
	 * @see    #removeUpdater(Object,int[])
	 * @see    #removeUpdater(KaliEventListener,Object,int[])
	 */
	public void registerUpdater(final Object objID, final int[] updates, final KaliEventListener listener) {
		// A non-null objID is used twice, as the target ID and as the OBJECT_ID attribute an
		// update must carry; null registers a wildcard with no attribute filter.
		final Map<XMLName, Object> attributes;
		if (objID != null) {
			attributes = new HashMap<XMLName, Object>(4);
			attributes.put(XMLName.getInstance(KaliUpdate.OBJECT_ID), objID.toString());
		} else {
			attributes = null;
		}

		addKaliUpdateListener(objID, attributes, listener, updates);
	}

	/**
	 * De-registers the listeners receiving Kali updates with the specified
	 * <code>objID</code>.
	 * <p>
	 * @param  objID     ID of the object with which this update is associated
	 * @param  updates   unique identifier for the Kali update
	 *
	 * @see    #removeUpdater(KaliEventListener,Object,int[])
	 * @see    #registerUpdater(Object,int[],KaliEventListener)
	 */
	public void removeUpdater(final Object objID, final int[] updates) {
		final Map<XMLName, Object> attributes;
		if (objID != null) {
			attributes = new HashMap<XMLName, Object>(4);
			attributes.put(XMLName.getInstance(KaliUpdate.OBJECT_ID), objID.toString());
		} else {
			attributes = null;
		}

		// A null listener clears every listener in the matching entry, so all updaters for this
		// objID and these update IDs are removed.
		removeKaliUpdateListener(objID, attributes, null, updates);
	}

	/* Remove a Kali updater registered for the given object */
	public void removeUpdater(final KaliEventListener updater, final Object objID, final int[] updates) {
		// A null objID would clear wildcard registrations, so the three-argument form refuses it
		// and points to the two-argument one.
		if (objID == null) {
			throw new IllegalArgumentException("Use two-argument form of \"removeUpdater()\" " +
											   "rather than a null \"objID\" to de-register wildcard updater");
		}

		final Map<XMLName, Object> attributes = new HashMap<XMLName, Object>(4);
		attributes.put(XMLName.getInstance(KaliUpdate.OBJECT_ID), objID.toString());

		removeKaliUpdateListener(objID, attributes, updater, updates);
	}

	/* Remove an updater by virtue of the updater rather than the objID used to register it */
	public final void removeUpdater(final KaliEventListener updater, final int[] updates) {
		final Object anyID = null;
		final Map<XMLName, Object> attributes = null;

		// Null target and attributes select the wildcard entry, so only registrations made without
		// an objID are removed for this updater.
		removeKaliUpdateListener(anyID, attributes, updater, updates);
	}

	/**
	 * Register {@code l} to receive {@code KaliUpdate}s matching {@code updates}.
	 * This method can optionally be called with the {@code attributes} parameter set to {@code null}.
	 * <p>
	 * @param attributes the XML attributes a {@code KaliUpdate} must include in order to be delivered to {@code l}.
	 * @param l the {@code KaliEventListener} that will handle {@code KaliUpdate}s matching {@code updates}.
	 * @param updates the known unique IDs for the Kali updates to be monitored by {@code l}.
	 */
	public void addKaliUpdateListener(final Map<XMLName, ?> attributes, final KaliEventListener l, final int ... updates) {
		addKaliUpdateListener(null, attributes, l, updates);
	}

	/**
	 * Register {@code l} to receive {@code KaliUpdate}s matching {@code updates}
	 * and any object identified by {@code objID}.
	 * <p>
	 * @param objID the ID of the object whose attributes will be matched against {@code attributes}.
	 * @param attributes the XML attributes a {@code KaliUpdate} must include in order to be delivered to {@code l}.
	 * @param l the {@code KaliEventListener} that will handle {@code KaliUpdate}s matching {@code updates}.
	 * @param updates the known unique IDs for the Kali updates to be monitored by {@code l}.
	 */
	public void addKaliUpdateListener(final Object objID, final Map<XMLName, ?> attributes, final KaliEventListener l, final int ... updates) {
		// A null listener is ignored; otherwise one registration is added per update ID, reusing
		// an entry with the same attributes.
		if (l != null) {
			for (final int updateID : updates) {
				updaterMap.addListener(updateID, objID, attributes, l);
			}
		}
	}

	/**
	 * Remove {@code l} from receiving {@code KaliUpdates} matching {@code updates}.
	 * This method can optionally be called with the {@code attributes} parameter set to {@code null}.
	 * <p>
	 * @param attributes the XML attributes a previously registered {@code KaliUpdate} must include in order to be removed.
	 * @param l the {@code KaliEventListener} that will be removed
	 * @param updates the known unique IDs for the Kali updates that {@code l} will no longer monitor.
	 */
	public void removeKaliUpdateListener(final Map<XMLName, ?> attributes, final KaliEventListener l, final int ... updates) {
		removeKaliUpdateListener(null, attributes, l, updates);
	}

	/**
	 * Remove {@code l} from receiving {@code KaliUpdates} matching {@code updates}
	 * and any object identified by {@code objID}.
	 * <p>
	 * @param objID the ID of the object whose attributes will be matched against {@code attributes}.
	 * @param attributes the XML attributes a {@code KaliUpdate} must include in order to be removed.
	 * @param l the {@code KaliEventListener} that will be removed
	 * @param updates the known unique IDs for the Kali updates that {@code l} will no longer monitor.
	 */
	public void removeKaliUpdateListener(final Object objID, final Map<XMLName, ?> attributes, final KaliEventListener l, final int ... updates) {
		// Each update ID is handled independently; a listener missing under one ID does not affect
		// the others.
		for (final int updateID : updates) {
			updaterMap.removeListener(updateID, objID, attributes, l);
		}
	}

	protected boolean hasKaliUpdateListener(final int updateID) {
		// True if any listener at all is registered for the ID, under any target or attribute set.
		return updaterMap.hasListener(updateID);
	}

	protected Iterable<KaliEventListener> getKaliUpdateListeners(final Object objID, final Map<XMLName, ?> attributes, final int updateID) {
		// Listeners registered for exactly this target whose attribute key/value pairs all appear
		// in attributes.
		return updaterMap.getListeners(updateID, objID, attributes);
	}

	public void addConnectionListener(final ConnectionListener listener) {
		// Null listeners are ignored and a listener already present is not added twice.
		if (listener != null) {
			synchronized (listenerList) {
				if (!listenerList.contains(listener)) {
					listenerList.add(listener);
				}
			}
		}
	}

	public void removeConnectionListener(final ConnectionListener listener) {
		synchronized (listenerList) {
			listenerList.remove(listener);
		}
	}

	public String toString() {
		return getName();
	}

	public String getCurrentRealm() {
		// Falls back to the connection name when no user is logged in.
		return (currentUser != null) ? currentUser.getRealm() : getName();
	}

	/**
	 * Returns an integer value for the {@code IMConnection} suitable for use
	 * as a hash table key. The hash value is identical for equivalent {@code IMConnection}s.
	 * <p>
	 * @return the hash value for this {@code IMConnection}
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Consistent with equals, which also compares only the address.
		return address.hashCode();
	}

	/**
	 * Two {@code IMConnection}s are equivalent if they are of the same class
	 * and have the same address.
	 * <p>
	 * @return {@code true} if the specified {@code IMConnection} is equivalent to this
	 * 		  {@code IMConnection}; {@code false} otherwise
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		} else if (o == null || o.getClass() != this.getClass()) {
			return false;
		} else {
			return address.equals(((IMConnection)o).address);
		}
	}

	// Get rid of this connection and free up resources.
	public void dispose() {
		// When connected, disconnect clears the state through setConnected; otherwise
		// setConnected(false) is called directly and does nothing if the flag is already false.
		if (isConnected()) {
			disconnect();
		} else {
			// Not connected; update the connection state directly
			setConnected(false);
		}

		// Stops a running reconnect loop at its next wake-up.
		reconnecting = false;
		// Closes both sockets even when the connected flag was already false.
		connection.disconnect();
		if (dataConnection != null) {
			dataConnection.disconnect();
		}

		final Class<?> factoryClass;
		try {
			// The factory is found by reflection and told to forget this connection; any failure
			// is only logged, and not at all when running as an applet.
			factoryClass = Class.forName("com.dalteren.intermapper.net.IMConnectionFactory");
			factoryClass.getMethod("removeConnection", IMConnection.class).invoke(null, this);
		} catch (final Throwable err) {
			if (AppInfo.getApplet() == null) {
				CDebug.printStackTrace( err );
			}
		}

		extensionList.clear();

		storageTypeList.clear();

		extensionManager.dispose();

		graphProgressMonitors.clear();

		setErrorMessage(null);

		mediaManager.dispose();

		soundSetList.removeAll();

		// Listeners are removed last, so they still received the change event fired by the
		// disconnect above.
		synchronized (listenerList) {
			listenerList.clear();
		}
	}

	protected void finalize()
			throws Throwable {
		// Collection runs dispose, so the sockets close even if the owner never disposed the
		// connection.
		dispose();
		super.finalize();
	}

	/*------------------------------------------------------------------------*\
		      'Version' methods
	\*------------------------------------------------------------------------*/

	public void version(final KaliEventListener listener)
			throws IOException {
		final Version ver = getProtocolVersion();
		// Without a negotiated protocol version the handshake starts at "2.9", the value
		// ProtocolChecker accepts without range checks.
		final String versionString =
				(ver == null) ? "2.9" : ver.toString();
		version(versionString, listener);
	}

	public synchronized void version(final String v,
									 final KaliEventListener k)
			throws IOException {
		connection.version( v, k );
	}

	public void parseIPAddress(final String ipText,
							   final LookupListener listener) {
		// Splits "address/mask"; without a slash the whole text is the address.
		int index = ipText.indexOf('/', 0);
		if (index < 0) {
			index = ipText.length();
		}
		final String addr = ipText.substring(0, index);
		// The mask is the text after the slash, or "-1" when there is none; a non-numeric mask
		// also becomes -1 below.
		final String mask = (index < ipText.length())
					  ? ipText.substring(index + 1)
					  : "-1";
		int subnetMask;
		try {
			subnetMask = Integer.parseInt(mask);
		} catch (final NumberFormatException err) {
			subnetMask = -1;
		}

		// Without a usable mask the listener gets the full text, slash included; with one it gets
		// the address part.
		if (subnetMask < 0) {
			listener.setAddress(ipText);
		} else {
			listener.setAddress(addr);
		}
		listener.setMask(subnetMask);

		int hitDots = 0;
		final char[] data = addr.toCharArray();
		// Each pass reads one octet and skips the dot that follows it
		for (int i = 0 ; i < data.length ; ++i) {
			char c = data[i];
			if ((c < '0') || (c > '9')) {
				lookup(addr, listener);
				return;
			}
			int octet = 0;
			for ( ; (c != '.') ; ) {
				if ((c < '0') || (c > '9')) {
					lookup(addr, listener);
					return;
				}
				octet = (octet * 10) + (c - '0');
				if (++i >= data.length) {
					break;
				}
				c = data[i];
			}
			if (octet > 255) {
				lookup(addr, listener);
				return;
			}
			++hitDots;
		}

		// Exactly four octets are needed and a trailing dot is refused: "1.2.3.4." counts four
		// octets but still goes to lookup.
		if ((hitDots != 4) || (addr.endsWith("."))) {
			lookup(addr, listener);
			return;
		}
		// A literal IPv4 address is reported at once with no error and no server round trip.
		listener.gotAddress(addr, null);
	}

	public synchronized void findDevice(final Object graphID,
										final String search,
										final boolean caseSensitive,
										final KaliEventListener listener) {
		// The request is dropped silently when disconnected; checkConnection may also start a
		// disconnect if the socket has died.
		if (checkConnection()) {
			connection.findDevice(graphID, search, caseSensitive, listener);
		}
	}

	public synchronized void lookup(final String name,
									final KaliEventListener listener) {
		if (checkConnection()) {
			connection.lookup(name, listener);
		}
	}

	private String getUserName(final User usr) {
		// Names are lowercased so they match the lowercased user attribute that handleKaliUpdate
		// writes into updates; a missing name becomes "(guest)".
		String username = usr.getName();
		if ((username == null) || (username.length() == 0)) {
			username = "(GUEST)";
		}
		return username.toLowerCase();
	}

	/**
	 * Set the error message.
	 *
	 * @param msg a message to display to the user
	 * 			  {@code null} -> no message
	 * 			  not {@code null} -> "<msg>"
	 *
	 */
	void setErrorMessage(final String msg) {
		synchronized (ERROR_MSG_LOCK) {
			errMsg = msg;
		}
	}

	/**
	 * Get the current error message.
	 * <p>
	 * @return error message to display to user, else the cancellation message of the
	 *         current thread, or {@code null} if there is no message
	 */
	protected String getErrorMessage() {
		synchronized (ERROR_MSG_LOCK) {
			// A pending per-thread cancellation message stands in when no shared error is set, so
			// a cancelled login is reported to the thread that started it.
			if (errMsg == null) {
				// Fall back to a cancellation message stored for the current 'Thread'
				return cancelMsgs.get(Thread.currentThread());
			}
			return errMsg;
		}
	}

	public String getLogName() {
		return log;
	}

	protected final void setLogName(final String logname) {
		this.log = logname;
		// The socket's log name changes with the connection's.
		connection.setLog(logname);
	}

	/** Cache the value of a server property as a client property */
	private void cachePropertyValue(final String property, final NonBlockingSemaphore semaphore) {
		// Stored through setClientProperty, which fires a property change; a given semaphore
		// covers the reply.
		connection.getProperty(property, new ConnectionPropertyListener(property, semaphore));
	}

	private void cachePropertyValue(final String property) {
		cachePropertyValue(property, null);
	}

	/*------------------------------------------------------------------------*\
		      Initialize Connection
	\*------------------------------------------------------------------------*/

	/**
	 * Connects to the server, checks the protocol, registers the client and logs in.
	 * <p>
	 * @param authMode - Authorization mode
	 * @param checkPrefs - Whether the saved login is used
	 * @return an error message, or {@code null} on success
	 */
	protected String initConnection(String authMode, final boolean checkPrefs)
			throws IOException {
		// Locks are taken in the same order as login(): loginLock, then this. The waits below
		// release only this object's monitor, so reply callbacks can still run while another login
		// is held off.
		synchronized (loginLock) {
			synchronized (this) {
				String error;
				
				// Reset per attempt: no error, no reconnect loop, login not done and no server
				// settings open.
				setErrorMessage(null);

				reconnecting = false;

				loginState = -1;

				serverSettingsCounter = 0;

				// 'getErrorMessage()' may return the value set by another thread attempting to log in...
				synchronized (ERROR_MSG_LOCK) {
					// Both locks are held so a cancel stored by another thread between the check
					// and the clear is not lost.
					synchronized(cancelMsgs) {
						// If the error message is NOT null, an earlier cancel message is still pending and is
						// presented to the user...
						error = getErrorMessage();
						if (error == null) {
							// ...otherwise clean up
							cancelMsgs.clear();
						}
					}
				}

				if (error == null) {
					// From here isConnecting is true until the finally below counts it down.
					loginSemaphore.increment();

					try {
						// Snapshot of handshake replies so far; a higher count after the wait
						// shows the server answered this attempt.
						final int responses = protocolChecker.getResponseCount();

						final List<Integer> updates = new LinkedList<Integer>();

						// Listen for the basic updates unless a listener is already registered for them
						if (!hasKaliUpdateListener(KaliUpdate.DONE_ID)) {
							updates.add(KaliUpdate.DONE_ID);
						}

						if (!hasKaliUpdateListener(KaliUpdate.DISCONNECT_ID)) {
							updates.add(KaliUpdate.DISCONNECT_ID);
						}

						if (!hasKaliUpdateListener(KaliUpdate.ALERT)) {
							updates.add(KaliUpdate.ALERT);
						}

						if (!hasKaliUpdateListener(KaliUpdate.PROPERTY_CHANGE)) {
							updates.add(KaliUpdate.PROPERTY_CHANGE);
						}

						if (!hasKaliUpdateListener(KaliUpdate.PROPERTY_CHANGE2)) {
							updates.add(KaliUpdate.PROPERTY_CHANGE2);
						}

						// Only IDs with no listener at all are added, so a repeated attempt does
						// not stack registrations of this object.
						if (!updates.isEmpty()) {
							final int[] updateIDs = new int[updates.size()];
							final Iterator<Integer> itr = updates.iterator();

							// Copies the IDs into an int array, skipping nulls.
							for (int i = 0; (i < updateIDs.length) && itr.hasNext(); ) {
								final Integer id = itr.next();
								if (id != null) {
									updateIDs[i++] = id;
								}
							}

							addKaliUpdateListener(null, this, updateIDs);
						}

						// The shared device list model listens for device list updates on each
						// attempt; duplicate adds are ignored by the registry.
						addKaliUpdateListener(null, devicelistmodel, DeviceList.KALI_UPDATES);

						// Socket not up yet: the connector thread is started on first use and
						// waited for; it clears its field when finished, so a later attempt starts
						// a new one.
						if (!connection.isConnected()) {
							try {
								// Wait for the socket connector to finish connecting to the server.
								final SocketConnector connector = getSocketConnector();

								// wait releases this monitor so the connector can take it to set
								// done and notify; each wait lasts at most 30 seconds before the
								// flag is rechecked.
								while (!connector.isDone()) {
									wait(30000L);
								}

								final IOException ioerr = connector.getError();
								if (ioerr != null) {
									// Rethrown into the IOException handler below, which turns it
									// into the cancellation message if the user cancelled
									// meanwhile.
									throw ioerr;
								}
							} catch (final InterruptedException err) {
							}
						}

						// The handshake is sent only when the socket is up and nothing has failed
						// yet; ProtocolChecker notifies this monitor with the outcome.
						if ((connection.isConnected()) && (getErrorMessage() == null)) {
							// We've connected to the server, say hi to it.
							version(protocolChecker);
						}

						/**
						 * Check whether an error occurred or the attempt was cancelled.
						 */
						error = getErrorMessage();
						if (error == null) {
							final String servername = getName();

							// Pessimistic default, kept if the server never answers the handshake.
							error = MessageFormat.format(
								GUIResources.getText("errors", "No response from {0}."), servername);

							if (connection.isConnected()) {
								try {
									// Wait for at most 30 seconds
									wait(30000L);
									// The wait also ends on any other notifyAll, so the response
									// counter, not the wake-up, decides whether the server
									// answered.
									if (responses < protocolChecker.getResponseCount()) {
										/**
										 * The server responded; replace the default message
										 * by any error set in the meantime.
										 */
										error = getErrorMessage();
									}

									if (connection.isConnected()) {
										// Setup runs only when no user is logged in yet; a further
										// user on a connection that already has one goes straight
										// to authentication.
										if ((error == null) && (!users.isUser())) {
											// Taken from the handshake so calls such as
											// supportsProtocolVersion work during the rest of
											// login.
											serverProtocolVersion = (protocolChecker.getProtocolVersion());

											// Counts outstanding setup requests: each responder
											// increments it on construction and decrements on
											// reply, and waitUntilClear below waits for all of
											// them.
											final NonBlockingSemaphore semaphore = new NonBlockingSemaphore();

											// Get the auth types, send the auth type, and get the logon sequence
											connection.getProperty("authtypes", getAuthTypeChecker(semaphore));

											boolean notLoggedInYet = true;

											// Parse <preflist> responses from the server
											setTagParser("preflist", new PrefListParser(), true);

											// Both are counted by the semaphore. The preflist
											// parser installed just before uses expectConnection,
											// because the connected flag is still false during
											// login.
											cachePropertyValue("pref.client.storecred", semaphore);
											cachePropertyValue("tzoffset", semaphore);

											// Slash is refused in file names until
											// initConnectionProperties reads the server's list.
											illegalChars = "/";

											// Reset here; DatabaseEnabledChecker sets it from the
											// server after login.
											serverReportsData = false;

											// Tell the server which client version is connecting
											connection.setProperty("clientversion",
																   new String(new StringBuilder(30).
																		append(AppInfo.getAppName()).
																		append(' ').
																		append(AppInfo.VERSION)),
																   null
											);

											// Get the 'version' of the InterMapper server...
											connection.getProperty(VersionListener.VERSION_PROPERTY, new VersionListener());

											String clientIDStr = null;

											Object sn = null;
											Class<?> snClass = null;
											// The serial number class is reached by reflection; if
											// it is missing or fails, the client registers without
											// an ID.
											try {
												snClass = Class.forName("com.dalteren.intermapper.SerialNumber");
												sn = snClass.getMethod("getCurrentSerialNumber", (Class[])null).invoke(null, (Object[])null);
											} catch (final Throwable err) {
												if (AppInfo.getApplet() == null) {
													CDebug.printStackTrace( err );
												}
											}

											if ((sn != null) && (snClass != null)) {
												Object typeString = null;
												Object hash = null;
												Object timeLimited = Boolean.FALSE;
												boolean validSerial = false;
												try {
													typeString = snClass.getMethod("getTypeString", (Class[])null).invoke(sn, (Object[])null);
													hash = snClass.getMethod("hash", (Class[])null).invoke(sn, (Object[])null);
													timeLimited = snClass.getMethod("isTimeLimitedVersion", (Class[])null).invoke(sn, (Object[])null);
													validSerial = (Boolean)snClass.getMethod("isValidClientLicense", (Class[])null).invoke(sn, (Object[])null) &&
																  !(Boolean)snClass.getMethod("isSoftwareExpired", (Class[])null).invoke(sn, (Object[])null) &&
																  !(Boolean)snClass.getMethod("isServiceContractExpired", (Class[])null).invoke(sn, (Object[])null);
												} catch (final Throwable err) {
													if (AppInfo.getApplet() == null) {
														CDebug.printStackTrace( err );
													}
												}

												// A time-limited or invalid serial registers as a
												// pool client on protocol 1.2 or newer; with older
												// servers a demo session starts once connected.
												if ((Boolean.TRUE.equals(timeLimited)) || (!validSerial)) {
													if (serverProtocolVersion.compareTo(CLIENT_LICENSE_POOL_VERSION) >= 0) {
														typeString = "POOL-" + typeString;
													} else {
														// Client is under demo limitations, so register it as a demo session once connected...
														addConnectionListener(new DemoTimerStarter(this));
													}
												}

												if ((typeString != null) && (hash != null)) {
													final String type = typeString.toString();

													// The ID is the type string followed by the hash in
													// hex, so type "T" with a two-byte hash gives "T"
													// plus four hex digits.
													final StringBuilder clientIdBuilder = new StringBuilder((type.length() + (((byte[])hash).length * 2)));
													clientIdBuilder.append(type);
													clientIdBuilder.append(CUtils.toHexString((byte[])hash));

													clientIDStr = new String(clientIdBuilder);
												}
											}

											clientID = clientIDStr;
											if (clientIDStr != null) {
												error = GUIResources.getText("errors", "Unable to register client with server.");
												// SerialChecker may resend the ID without the POOL-
												// prefix and counts the semaphore for that second
												// reply.
												connection.setProperty("clientid", clientIDStr, new SerialChecker(this, semaphore));
											}

											// Also counted by the semaphore, so the locale reply
											// is waited for with the rest.
											setLocale(semaphore);

											// Waits at most 15 seconds for all setup replies;
											// slower replies are not waited for further.
											semaphore.waitUntilClear(15000L);

											/**
											 * The callbacks of the commands above may have set an error message.
											 */
											error = getErrorMessage();
										}

										// Setup replies may have set an error message; only
										// without one does authentication start.
										if (error == null) {
											// okay, now let's try to log in.
											if (authMode != null) {
												// Without a server list only ANONYMOUS survives;
												// otherwise getNextAuthType picks the first
												// available mechanism at or after authMode in
												// AUTH_TYPES order. Example: GSSAPI with PLAIN and
												// DIGEST-MD5 available gives PLAIN.
												if (availableAuthTypes == null) {
													if ("ANONYMOUS".equalsIgnoreCase(authMode)) {
														authMode = "ANONYMOUS";
													} else {
														authMode = null;
													}
												} else {
													authMode = getNextAuthType(authMode);
												}
											}
											authType = authMode;

											/**
											 * The user name is sent only without an auth type or for an "ANONYMOUS" login.
											 */
											final String username;
											// Named mechanisms get their user name through the
											// challenge exchange, so only a bare or ANONYMOUS
											// login sends it here.
											if ((authType != null) && (!"ANONYMOUS".equalsIgnoreCase(authType))) {
												username = null;
											} else {
												username = currentUser.getName();
											}

											useSavedLogin = checkPrefs;
											// Replies go to handleKaliResponse, whose paths end
											// with loginDone and its notifyAll.
											connection.login(username, authType, this);

											/** 
											 * Wait for some prescribed amount of time...
											 */
											wait(15000L);

											/* Check for errors */
											error = getErrorMessage();

											// Still not logged in and no error, e.g. a challenge
											// opened a dialog: wait without a time limit for
											// loginDone or a disconnect to wake this thread.
											if ((loginState == -1) && (error == null)) {
												/**
												 * Not logged in and no errors. Wait until a response
												 * changes this state.
												 */
												wait();
												error = getErrorMessage();
											}
										}
									} else if (error == null) {
										// The socket dropped during the handshake wait without any
										// other message.
										error = MessageFormat.format(
											GUIResources.getText("errors", "Unable to connect to {0}."), servername);
									}
								} catch (final InterruptedException err) {
								}
							}
						}
					} catch (final IOException io) {
						// cancelMsgs is a WeakHashMap, so a thread's cancellation message will be garbage collected
						// after the thread dies
						// An IOException can be generated in response to a user hitting cancel during
						// the login process, so check for a cancellation message before rethrowing this
						// IOException
						error = cancelMsgs.get(Thread.currentThread());
						// Not a cancellation: the I/O failure propagates to the caller after the
						// finally below.
						if (error == null) {
							throw io;
						}
						// Cancelled: the fixed English cancel text is returned, which login() and
						// reconnect() recognise.
						error = CANCEL_MESSAGE;
					} finally {
						// We're done connecting
						loginSemaphore.decrement();
					}
				}

				/**
				 * Wait until the login attempt is finished before exiting.
				 */
				try {
					// A login-time alert may still hold loginSemaphore; wait until it is released
					// so the caller sees the final state.
					while ( isConnecting() ) {
						wait();
					}
				} catch (final InterruptedException ie) {
				}

				final String loginMsgError = getErrorMessage();
				// A message set meanwhile wins over the local one.
				return ((loginMsgError != null) ? loginMsgError : error);
			}
		}
	}
	

	// Collection of cancellation messages created by threads that originate cancellation. We're using a  WeakHashMap,
	// so threads can be GC'ed when they die.
	private final Map<Thread, String> cancelMsgs = Collections.synchronizedMap(new WeakHashMap<Thread, String>(20));

	/**
	 * Set a cancel message for the specified thread.
	 * 
	 * @param openingThread the Thread which should have the cancel exit code
	 */
	public void setCancel(Thread openingThread) {
		// A cancel only matters before the login completes, so it is recorded only while
		// loginState is -1.
		if (loginState == -1)
			cancelMsgs.put(openingThread, CANCEL_MESSAGE_LOCAL);
	}

	/**
	 * Remove any cancel message for the specified thread.
	 * 
	 * @param openingThread the Thread to remove a cancel exit code from
	 */
	public void clearCancel(Thread openingThread) {
		cancelMsgs.remove(openingThread);
	}

	/**
	 * attempt to log in to server, trying guest access first
	 */
	public String login(User usr) throws IOException {
		// Tries a guest login first.
		return login(usr, true);
	}

	/**
	 * attempt to log in to server, and prompt for authentication
	 */
	public String login(User usr, boolean tryGuest) throws IOException {
		synchronized (loginLock) {
			synchronized (this) {
				// A null user becomes a fresh User, the anonymous case.
				if (usr == null)
					usr = new User();
				// While a super user is logged in no other login is allowed; the message at the
				// end says so.
				if (!users.isSuperUser()) {
					// Logging in a user already on the stack succeeds at once with no request.
					if (tryGuest && users.isUser(usr)) {
						return null;
					}
					currentUser = usr;
					String authMode;
					// Guest first when asked, no user is logged in yet, and the server either
					// allows ANONYMOUS or has not sent its list.
					if (tryGuest && !users.isUser() && (availableAuthTypes == null || availableAuthTypes.contains("ANONYMOUS"))) {
						authMode = "ANONYMOUS";
					} else {
						String auth = null;
						String[] authTypes = getSupportedAuthTypes();
						// Otherwise the first non-ANONYMOUS entry of the supported table is the
						// starting point, GSSAPI for the default table; initConnection moves on
						// from there to what the server offers.
						for (int i = 0 ; auth == null && i < authTypes.length ; ++i) {
							if (!"ANONYMOUS".equalsIgnoreCase(authTypes[i])) {
								auth = authTypes[i];
							}
						}
						authMode = auth;
					}
					StringBuilder debugStr = new StringBuilder(60);
					debugStr.append(System.identityHashCode(this)).append(" login '").append(currentUser).append("' [auth:").append(authMode).append(", guest:").append(tryGuest).append(']');
					CDebug.info(log, new String(debugStr));
					String errorMessage = initConnection(authMode, tryGuest);
					// While a login dialog is open, wait for it. When it finishes, a cancel ends
					// the login; otherwise initConnection runs again with the same starting
					// mechanism.
					while (waitingForUserInput) {
						try {
							wait();
						} catch (InterruptedException intrpt) {
							break;
						}
						errorMessage = getErrorMessage();
						if (CANCEL_MESSAGE.equalsIgnoreCase(errorMessage)) return errorMessage;
						errorMessage = initConnection(authMode, tryGuest);
					}
					if (errorMessage == null) errorMessage = getErrorMessage();
					// A lost socket with no message at all is reported by exception as an
					// incompatible server.
					if (!connection.isConnected()) {
						if (errorMessage == null) {
							throw new IOException(GUIResources.getText("errors", "Incompatible server."));
						} else {
							return errorMessage;
						}
					}
					// note: errorMessage may be null here
					if (loginState == -1) {
						// Socket up but not logged in. With nobody logged in the connection is
						// dropped; connected is forced true first because disconnect only acts on
						// a connection it considers up.
						if (!users.isUser()) {
							CDebug.warn(log, "***INVALID LOGIN*** - Disconnecting...");
							connected = true; // trick disconnect into doing its
																// work
							if (errorMessage == null) {
								disconnect();
								errorMessage = MessageFormat.format(GUIResources.getText("errors", "Unable to log in to {0}."), address);
							} else disconnect(errorMessage, false);
							// Restored because disconnect changes loginState as part of its work.
							loginState = -1; // disconnect() will have changed
															 // this again
						} else if (errorMessage == null) {
							// Another user is still logged in, so only this login failed and the
							// connection stays.
							errorMessage = GUIResources.getText("errors", "Invalid login.");
						}
					} else {
						// Each step rechecks the socket, because a failure during the requests can
						// drop it.
						boolean connectionSucceeded = connection.isConnected() && errorMessage == null;
						if (connectionSucceeded) {
							// Reinstalls the map list parser so the new user's list is parsed.
							connection.setTagParser("maplist", listParser); // pick up the new map list
							users.pushUser(currentUser);
							connectionSucceeded = connection.isConnected();
						}
						if (connectionSucceeded) {
							connection.getProperty("privs", new PrivilegesListener(users));
							connectionSucceeded = connection.isConnected();
						}
						// Lost during the final steps: the same forced disconnect as above, with a
						// generic message when none was set.
						if (!connectionSucceeded) {
							CDebug.warn(log, "***COULD NOT LOGIN*** - Disconnecting...");
							CDebug.info(log, "errMsg = " + errorMessage);
							CDebug.info(log, "connection.isConnected() = " + connection.isConnected());
							connected = true; // trick disconnect into doing its
																// work
							if (errorMessage == null) {
								disconnect();
								errorMessage = GUIResources.getText("errors", "Unexpectedly disconnected during login.");
							} else {
								disconnect(errorMessage, false);
							}
							loginState = -1; // disconnect() will have changed
														 // this again
							CDebug.warn(
								log,
								"Connection failed.  Attempted orderly disconnect.  isConnected() == " + isConnected()
								+ " and loginState == " + loginState);
						}
					}
					// The rising edge triggers setConnected's post-connect work; a loginState
					// other than -1 also counts as connected.
					setConnected(isConnected() || loginState != -1);
					return errorMessage;
				}
				return GUIResources.getText("errors", "Must log out current authenticated user in order to log in new user.");
			}
		}
	}

	public synchronized void logout() {
		// Logs out the user on top of the stack; nothing happens when the stack is empty.
		User currentUser  = users.getUser();
		logout(currentUser);
	}

	public synchronized void logout(User usr) {
		// Only users on the stack are logged out; the map list is closed first so its updates
		// stop.
		if (usr != null && users.isUser(usr)) {
			if (usr.mapListOpen()) {
				closeMapList(usr);
			}
			connection.logout(usr.getName());
			runLogoutActions();

			// When popUser reports false, privileges are emptied and the connection drops;
			// otherwise privileges are read again for the user now on top.
			if (!users.popUser(usr)) {
				users.setPrivileges(Collections.emptyList());
				disconnect();
			} else {
				connection.getProperty("privs", new PrivilegesListener(users));
			}
		}
	}

	/**
	 * Subclasses decide whether logout actions are collected and run.
	 */
	protected abstract boolean isLogoutActionsEnabled();

	private final ArrayList<Runnable> onLogout = new ArrayList<Runnable>();

	/**
	 * Runs actions in reverse registration order, each posted to the event thread, then forgets
	 * them; when disabled the list is left as it is.
	 */
	private void runLogoutActions() {
		if (isLogoutActionsEnabled()) {
			synchronized (onLogout) {
				ListIterator<Runnable> it = onLogout.listIterator(onLogout.size());
				while (it.hasPrevious()) {
					Runnable r = it.previous();
					javax.swing.SwingUtilities.invokeLater(r);
				}
				onLogout.clear();
			}
		}
	}

	/**
	 * Duplicate actions, and any call while disabled, return false and add nothing.
	 */
	public boolean addLogoutAction(Runnable r) {
		if (isLogoutActionsEnabled()) {
			synchronized (onLogout) {
				if (onLogout.contains(r)) return false;
				onLogout.add(r);
				return true;
			}
		}
		return false;
	}

  /**
   * Handle an authentication challenge from the server.
   */
	protected void authenticate(User usr,
			List<String> realmList, String auth, Object challenge, KaliEventListener listener) {
		// Uses the default factory.
		authenticate(usr, realmList, auth, challenge, listener, null);
	}

	protected void authenticate(User usr, List<String> realmList,
			String auth, Object challenge, KaliEventListener listener,
			AuthenticatorFactory authenticatorFactory) {
		// Nothing to do for the user already on top of the stack or without a challenge.
		if (usr.equals(users.getUser())) return;
		if (challenge == null) return;
		String username = usr.getName();
		String key;
		if (authenticatorFactory == null) {
			authenticatorFactory = new DefaultAuthenticatorFactory();
		}
		// The factory returns null for ANONYMOUS and unknown names, which sends an empty key.
		Authenticator authenticator = authenticatorFactory.getAuthenticator(auth);
		if (authenticator != null) {
			// Cached authenticators keep state from an earlier attempt, so they are reset before
			// each use.
			authenticator.reset();
			key = authenticator.update(this, usr, challenge);
			if (key == null) {
				// Needs user input: the error is kept for the dialog, and the authenticator is
				// cached in a factory passed to the dialog so the retry reuses it, e.g. a Kerberos
				// authenticator that has turned off its ticket cache.
				if (authenticator.needsLogin()) {
					String errorMsg = authenticator.getErrorMessage();
					loginError = errorMsg;
					waitingForUserInput = true;
					if (!(authenticatorFactory instanceof CachingAuthenticatorFactory)) {
						authenticatorFactory = new CachingAuthenticatorFactory(authenticatorFactory);
						((CachingAuthenticatorFactory)authenticatorFactory).setAuthenticator(
							auth, authenticator);
					}
					getLoginInfo(usr, realmList, authenticatorFactory);
					return;
				}
				// No key and no need to prompt: an error ends the login, while no error means an
				// empty key.
				String errorMsg = authenticator.getErrorMessage();
				if (errorMsg != null) {
					setErrorMessage(errorMsg);
					loginDone();
					return;
				} else {
					key = "";
				}
			}
			// An authenticator can supply the real user name, such as the Kerberos principal's;
			// null keeps the user's own name.
			username = authenticator.getUserName();
			if (username != null) {
				usr.setName(username);
			}
			// DIGEST-MD5 wraps the listener to check the server's proof; the other mechanisms
			// return it unchanged.
			listener = authenticator.getListener(listener);
		} else {
			key = "";
		}
		// Builds a preference path such as /com/dalteren/login/<hash>/<realm>/<user>. A null realm
		// or an empty user name is stored under the placeholder node \default\ instead.
		StringBuilder str = new StringBuilder("/com/dalteren/login/").append(CUtils.escapePreferenceNode(getHashString())).append('/');
		String realm = usr.getRealm();
		if (realm == null) realm = "\\default\\";
		else realm = CUtils.escapePreferenceNode(realm);
		str.append(realm);
		// A user who chose to save gets a listener that writes credentials only after the server
		// accepts them; otherwise any saved entry for the realm is removed.
		if (usr.shouldSaveInfo()) {
			str.append('/');
			String usrname = usr.getName();
			if (usrname == null || usrname.isEmpty()) {
				str.append("\\default\\");
			} else {
				str.append(CUtils.escapePreferenceNode(usrname));
			}
			listener = saveUserLoginPrefs(new String(str), usr, listener);
		} else {
			clearUserLoginPrefs(new String(str));
		}
		// username is the original name or the one an authenticator supplied above.
		connection.authenticate(username, key, listener);
	}

	public synchronized void runExtension(String extensionID, Extension extension, KaliEventListener l) {
		if (checkConnection()) {
			// Requests an uncached one-time password; ChildAuthenticator then logs a child
			// connection in with it and runs the extension there.
			getProperty("temporaryotp", new ChildAuthenticator(this, extensionID, extension, l), false);
			CDebug.debug(log, "Requested temporaryotp: " + new Date());
		}
	}

	public synchronized void openMapList(MapList list) {
		// Uses the user on top of the stack; ignored when nobody is logged in.
		if (users.isUser())
			openMapList(users.getUser(), list);
	}

	public synchronized void openMapList(User usr, MapList list) {
		// Registration happens once per user, filtered by the lowercased user name; the open
		// request is sent every time.
		if (users.isUser(usr) && connection.isConnected()) {
			if (!usr.mapListOpen()) {
				Map<XMLName, Object> attributes = new HashMap<>(4);
				attributes.put(XMLName.getInstance(KaliUpdate.USER), getUserName(usr));
				addKaliUpdateListener(attributes, list, MapList.KALI_UPDATES);
				usr.setMapList(list);
			}
			// The parser is installed lazily; list replies use the shared listParser.
			if (getTagParser("maplist") == null) setTagParser("maplist", listParser);
			connection.openMapList(usr.getName(), list);
		}
	}

	public synchronized void openLogList(LogList list) {
		// The log list is both the stored list and its own update listener.
		if (users.isUser())
			openLogList(users.getUser(), list, list);
	}

	public synchronized void openLogList(User usr, LogList list, KaliEventListener listener) {
		if (users.isUser(usr) && checkConnection()) {
			if (!usr.logListOpen()) {
				Map<XMLName, Object> attributes = new HashMap<>(4);
				attributes.put(XMLName.getInstance(KaliUpdate.USER), getUserName(usr));
				addKaliUpdateListener(attributes, listener, LogList.KALI_UPDATES);
				usr.setLogList(list);
			}
			if (getTagParser("loglist") == null) setTagParser("loglist", listParser);
			connection.openLogList(usr.getName(), listener);
		}
	}

	public synchronized void closeMapList(User usr) {
		// The close request needs a live socket but runs no disconnect check; deregistration and
		// clearing the user's list happen regardless.
		if (usr != null) {
			if (checkConnection(false))
				connection.closeMapList(usr.getName());
			Map<XMLName, Object> attributes = new HashMap<>(4);
			attributes.put(XMLName.getInstance(KaliUpdate.USER), getUserName(usr));
			removeKaliUpdateListener(attributes, usr.getMapList(), MapList.KALI_UPDATES);
			usr.setMapList(null);
			// Closing the last open thing drops the connection.
			if (checkDispose()) disconnect();
		}
	}

	public synchronized void closeLogList(User usr) {
		if (usr != null) {
			if (checkConnection(false))
				connection.closeLogList(usr.getName());
			Map<XMLName, Object> attributes = new HashMap<>(4);
			attributes.put(XMLName.getInstance(KaliUpdate.USER), getUserName(usr));
			removeKaliUpdateListener(attributes, usr.getLogList(), LogList.KALI_UPDATES);
			usr.setLogList(null);
		}
	}

	public synchronized void openFileList(KaliEventListener listener) {
		if (checkConnection()) {
			if (getTagParser("filelist") == null) setTagParser("filelist", listParser);
			// Registered without attributes under the null target, the same entry closeFileList
			// clears.
			addKaliUpdateListener(null, listener, FileList.KALI_UPDATES);
			connection.openFileList(listener);
		}
	}

	public synchronized void closeFileList() {
		if (checkConnection(false))
			connection.closeFileList();
		// A null listener clears every file-list listener registered without attributes, not just
		// one caller's.
		removeKaliUpdateListener(null, null, FileList.KALI_UPDATES);
	}

	public synchronized void openDeviceList(DeviceList list) {
		openDeviceList(list, list);
	}

	public synchronized void openDeviceList(DeviceList list, KaliEventListener listener) {
		if (checkConnection()) {
			// Marked open before the request so updates arriving with the reply are applied.
			list.setOpen(true);
			if (getTagParser("devicelist") == null) {
				// One parser instance handles both the list and its device elements and is told
				// which connection owns it.
				DeviceListParser parser = new DeviceListParser();
				parser.setOwningConnection(this);
				setTagParser("devicelist", parser);
				setTagParser("device", parser);
			}
			connection.openDeviceList(null, listener);
		}
	}

	public synchronized void openMapDeviceList(Object mapID, KaliEventListener listener) {
		if (checkConnection()) {
			// Defaults to the shared device list model.
			if (listener == null)
				listener = devicelistmodel;
			if (getTagParser("devicelist") == null) {
				DeviceListParser parser = new DeviceListParser();
				parser.setOwningConnection(this);
				setTagParser("devicelist", parser);
				setTagParser("device", parser);
			}
			connection.openDeviceList(mapID, listener);
		}
	}

	public synchronized void changeDeviceListExtraColumns(Object mapID, Object columns, KaliEventListener l) {
		if (checkConnection()) {
			connection.changeDeviceListExtraColumns(mapID, columns, l);
		}
	}

	public synchronized void closeDeviceList() {
		if (checkConnection(false)) {
			// Marked closed only when the close request can be sent.
			devicelistmodel.setOpen(false);
			connection.closeDeviceList(null);
		}
		if (checkDispose()) disconnect();
	}

	public synchronized void closeMapDeviceList(Object mapID) {
		if (checkConnection(false))
			connection.closeDeviceList(mapID);
	}

	public boolean isDatabaseConfigured() {
		return serverReportsData;
	}

	public boolean isLayer2Installed() {
		Object layer2Installed;
		synchronized(properties) {
			// Any cached value other than "missing" counts as installed, "false" included.
			layer2Installed = properties.get("pref.layer2.allowed");
		}
		return (layer2Installed != null && !"missing".equalsIgnoreCase(layer2Installed.toString()));
	}

	public boolean isLayer2Allowed() {
		Object layer2Allowed;
		synchronized(properties) {
			layer2Allowed = properties.get("pref.layer2.allowed");
		}
		// Allowed only when the cached value reads as true; setProperty may store a Boolean here,
		// whose text parses the same way.
		return (layer2Allowed != null && Boolean.valueOf(layer2Allowed.toString()));
	}

	public String getServerOS() {
		Object serverOS;
		synchronized (properties) {
			serverOS = properties.get("pref.info.sys.name");
		}
		return serverOS != null ? serverOS.toString() : null;
	}

	public int getStoreCred() {
		Object result;
		synchronized (properties) {
			result = properties.get("pref.client.storecred");
		}
		// Credential storage policy, 0 when unknown; LoginInfoSaver erases saved passwords when it
		// is above 0 and digest secrets when it is above 1.
		return result != null ? Integer.valueOf(result.toString()) : 0;
	}

	public final java.time.ZoneOffset getServerZoneOffset() {
		Object result;
		synchronized (properties) {
			result = properties.get("tzoffset");
		}
		// The server sends offset text such as "+02:00"; blank, unknown or unparseable values fall
		// back to this machine's current offset.
		if (result instanceof String) {
			String s = (String)result;
			if (!s.isBlank()) {
				try {
					return java.time.ZoneOffset.of(s);
				} catch (Exception e) {
					// Illegal time zone specification which Java won't
					// parse.  Fall through to return the local offset!
				}
			}
		}
		return java.time.ZonedDateTime.now().getOffset();
	}

	public final boolean isTimeZoneSkew() {
		java.time.ZoneOffset client = java.time.ZonedDateTime.now().getOffset();
		java.time.ZoneOffset server = getServerZoneOffset();
		// Compares current offsets, so a skew can appear or vanish at a daylight saving change;
		// with no server value it is always false.
		return !Objects.equals(client, server);
	}

	/**
	 * Checks whether the currently connected IM server supports per-dataset<br/>
	 * (per device/interface/notifier/link) retention policies.<br/>
	 * This requires server protocol version 1.4.
	 *
	 * @return <code>true</code> if the IM server supports per-dataset retention policies
	 */
	public boolean isPerDatasetRetentionPolicySupported() {
		return supportsProtocolVersion("1.4");
	}

    public synchronized void openRetentionPolicyList(KaliEventListener l) {
        if (checkConnection()) {
            if (getTagParser("policylist") == null) setTagParser("policylist", listParser);
            connection.openRetentionPolicyList(l);
        }
    }

    public synchronized void closeRetentionPolicyList() {
        if (checkConnection(false))
            connection.closeRetentionPolicyList();
    }

    public synchronized void addRetentionPolicy(RetentionPolicy newPolicy, KaliEventListener listener) {
    	if (checkConnection(false))
			connection.addRetentionPolicy(newPolicy.toXML(), listener);
    }

    public synchronized void removeRetentionPolicy(List<?> policyIDs, KaliEventListener listener) {
    	if (checkConnection(false))
			connection.removeRetentionPolicy(policyIDs, listener);
    }

    public synchronized void editRetentionPolicy(RetentionPolicy policy, KaliEventListener listener) {
    	if (checkConnection(false))
			connection.editRetentionPolicy(policy.toXML(), listener);
    }

	public synchronized void openInterfaceList(Object graphID, List<?> devices, KaliEventListener listener) {
		if (checkConnection())
			connection.openInterfaceList(graphID, devices, listener);
	}

	public synchronized void closeInterfaceList(Object graphID, List<?> devices) {
		if (checkConnection(false))
			connection.closeInterfaceList(graphID, devices);
	}

	public synchronized void openNotifierList(Object graphID, List<?> devices, KaliEventListener listener) {
		if (checkConnection())
			connection.openNotifierList(graphID, devices, listener);
	}

	public synchronized void closeNotifierList(Object graphID, List<?> devices) {
		if (checkConnection(false))
			connection.closeNotifierList(graphID, devices);
	}

	public synchronized void openNotifierListLink(Object graphID, List<?> links, String notifierId, boolean bNoDefaults, KaliEventListener listener) {
		if (checkConnection()) {
			// Abbreviated IDs are requested only for more than 16 links on a 6.1 or newer server:
			// 17 links on 6.1 use them, 16 do not.
			boolean useAbbrevIDs = links != null && links.size() > 16 && isServerVersionNewerOrEqualTo("6.1");
			connection.openNotifierListLink(graphID, links, notifierId, listener, useAbbrevIDs, bNoDefaults);
		}
	}

	public synchronized void openNotifierListLink(Object graphID, String formattedLinkIDs, String notifierId, boolean bNoDefaults, KaliEventListener listener) {
		if (checkConnection())
			connection.openNotifierListLink(graphID, formattedLinkIDs, notifierId, listener, bNoDefaults);
	}

	public synchronized void openNotifierListLink(Object graphID, List<?> links, String notifierId, KaliEventListener listener) {
		openNotifierListLink(graphID, links, notifierId, false, listener);
	}

	public synchronized void closeNotifierListLink(Object graphID, List<?> links) {
		if (checkConnection(false))
			connection.closeNotifierListLink(graphID, links);
	}

	// ---- nested class from IMConnection.3.java


	private static class PrivilegesListener implements KaliEventResponder {
		private final UserStack userStack;

		private PrivilegesListener(UserStack stack) {
			userStack = stack;
		}

		public void handleKaliResponse(KaliResponse evt) {
			int response = evt.getResponseCode();
			switch (response) {
			case KaliResponse.OK:
				String privs = (String)evt.getValue();
				List<String> privList;
				if (privs != null) {
					// Comma-separated privilege names: "a,b" gives [a, b]. A null value means
					// none.
					String[] privArray = privs.split(",");
					privList = new LinkedList<String>();
					privList.addAll(Arrays.asList(privArray));
				} else {
					privList = Collections.emptyList();
				}
				userStack.setPrivileges(privList);
				break;
			case KaliResponse.UNDEFINED:
				// A server that does not know the privs property is treated as granting admin.
				userStack.setPrivileges(Collections.singletonList("priv.admin"));
				break;
			// Any other reply leaves the current privileges unchanged.
			default:
				break;
			}
		}
}


	// ---- nested class from IMConnection.3.java


  /**
   * Factory interface for creating Authenticators for different authentication mechanisms.
   */
	protected interface AuthenticatorFactory {
		/**
		 * Returns null when no authenticator is known for the mechanism, which authenticate
		 * answers with an empty key.
		 */
		public Authenticator getAuthenticator(String auth);
}


	// ---- nested class from IMConnection.3.java


	protected static class DefaultAuthenticatorFactory implements AuthenticatorFactory {
		public Authenticator getAuthenticator(String auth) {
			Authenticator authenticator;
			// A null mechanism, which is what remains after an ANONYMOUS challenge, uses the MD5
			// response of OldAuthenticator.
			if (auth == null) {
				authenticator = new OldAuthenticator();
			} else if ("DIGEST-MD5".equalsIgnoreCase(auth)) {
				authenticator = new SASLDigestMD5Authenticator();
			} else if ("PLAIN".equalsIgnoreCase(auth)) {
				authenticator = new IMAuthAuthenticator();
			} else if ("GSSAPI".equalsIgnoreCase(auth)) {
				authenticator = new GSSAPIKrb5Authenticator();
			} else {
				authenticator = null;
			}
			return authenticator;
		}
}


	// ---- nested class from IMConnection.3.java

	private static class CachingAuthenticatorFactory implements AuthenticatorFactory {
		/**
		 * Authenticators stored by mechanism name so the dialog retry gets the same instance;
		 * misses fall back to the wrapped factory.
		 */
		private final Map<String, Authenticator> cache = new HashMap<>(4);
		private AuthenticatorFactory defaultFactory;

		private CachingAuthenticatorFactory(AuthenticatorFactory factory) {
			defaultFactory = factory;
		}

		private void setAuthenticator(String auth, Authenticator authenticator) {
			cache.put(auth, authenticator);
		}

		public Authenticator getAuthenticator(String auth) {
			Authenticator authenticator = cache.get(auth);
			if (authenticator == null && defaultFactory != null) {
				authenticator = defaultFactory.getAuthenticator(auth);
			}
			return authenticator;
		}
}


	// ---- nested class from IMConnection.3.java


  /**
   * An Authenticator handles some part of the authentication protocol and/or obtaining and
   * calculating the authentication status.  
   * 
   * Authenticators may be cached, so should be able to be used more than once.
   * Additionally, Authenticators should have a reset() method to restore them to 
   * an idle state.
   */
	private interface Authenticator {
		/**
		 * reset returns to idle; update returns the key to send or null, and getErrorMessage and
		 * needsLogin then tell a failure from a request for user input; getListener may wrap the
		 * reply listener.
		 */
		public void reset();
		public String update(IMConnection conn, User usr, Object challenge);
		public String getErrorMessage();
		public String getUserName();
		public boolean needsLogin();
		public KaliEventListener getListener(KaliEventListener l);
}


	// ---- nested class from IMConnection.4.java


	// Receives disk usage change updates; no handling is done here
	private class DiskUsageListener implements KaliEventUpdater {
		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
			// Updates are dropped when no model is open, e.g. after a disconnect cleared it.
			if (diskUsage != null) {
				diskUsage.handleKaliUpdate(evt);
			}
		}
}


	public synchronized void openNotifierListDetectionMap(Object graphID, KaliEventListener listener) {
		if (checkConnection()) {
			connection.openNotifierListDetectionMap(graphID, listener);
		}
	}

	public synchronized void closeNotifierListDetectionMap(Object graphID) {
		if (checkConnection(false)) {
			connection.closeNotifierListDetectionMap(graphID);
		}
	}

	public synchronized NotificationList getNotificationList() {
		// Created and opened on first request; setConnected reopens it after each reconnect while
		// the field is non-null.
		if (notificationList == null) {
			notificationList = new NotificationList();
			openNotificationList(notificationList);
		}

		return notificationList;
	}

	private synchronized void openNotificationList(KaliEventListener listener) {
		if (checkConnection()) {
			// The notification parser instance is shared by three tags and told its owner.
			if (getTagParser("ronotificationlist") == null) {
				setTagParser("ronotificationlist", listParser);
			}

			if (getTagParser("notifylist") == null) {
				NotificationListParser parser = new NotificationListParser();
				parser.setOwningConnection(this);
				setTagParser("notifylist", parser);
				setTagParser("ronotification", parser);
				setTagParser("notificationlist", parser);
			}

			addKaliUpdateListener(null, listener, NotificationList.KALI_UPDATES);
			connection.openNotificationList(listener);
		}
	}

	public synchronized void closeNotificationList() {
		// Cleared only when the close can be sent; while disconnected the list object stays for
		// the reopen in setConnected.
		if (checkConnection(false)) {
			connection.closeNotificationList();
			removeKaliUpdateListener(null, null, NotificationList.KALI_UPDATES);
			notificationList = null;
		}
	}

	public synchronized void openChartList(Object mapID, KaliEventListener listener) {
		if (checkConnection()) {
			connection.openChartList(mapID, listener);
		}
	}

	public synchronized void closeChartList(Object mapID) {
		if (checkConnection(false)) {
			connection.closeChartList(mapID);
		}
	}

	public synchronized void openChart(Object chartID, KaliEventListener listener) {
		if (checkConnection()) {
			connection.openChart(chartID, listener);
		}
	}

	public synchronized void closeChart(Object chartID, KaliEventListener listener) {
		if (checkConnection(false)) {
			connection.closeChart(chartID, listener);
		}
	}

	public void createChart(Object mapID, Object variable, Iterable<?> ids, Iterable<?> dataTypes, KaliEventListener listener) {
		if (checkConnection()) {
			connection.createChart(mapID, variable, ids, dataTypes, listener);
		}
	}

	public synchronized void renameChart(Object id, String chartname, KaliEventListener m) {
		if (checkConnection()) {
			connection.renameChart(id, chartname, m);
		}
	}

	public synchronized void killChart(Object id, KaliEventListener m) {
		if (checkConnection()) {
			connection.killChart(id, m);
		}
	}

	public synchronized void getChartData(Object chartID, long start, long end, int width, List<?> sets, KaliEventListener l) {
		if (checkConnection()) {
			connection.getChartData(chartID, start, end, width, sets, l);
		}
	}

	public synchronized void deleteChartData(Object chartID, long start, long end, List<?> sets, KaliEventListener l) {
		if (checkConnection()) {
			connection.deleteChartData(chartID, start, end, sets, l);
		}
	}

	public synchronized void openDataTypeList(Object mapID, Iterable<?> ids, String filter, KaliEventListener l) {
		if (checkConnection()) {
			if (getTagParser("chartablelist") == null) {
				setTagParser("chartablelist", listParser);
			}

			connection.openDataTypeList(mapID, ids, filter, l);
		}
	}

	public synchronized void closeDataTypeList(Object mapID, KaliEventListener l) {
		if (checkConnection()) {
			connection.closeDataTypeList(mapID, l);
		}
	}

	public synchronized void setRetentionPolicy(Object mapID, List<?> ids, Object datasetTypeID, Object policyID, KaliEventListener l) {
		if (checkConnection()) {
			connection.setRetentionPolicy(mapID, ids, datasetTypeID, policyID, l);
		}
	}

	public synchronized ServerStorageModel getDiskUsageModel() {
		// Each user is counted; the first one opens the server's disk usage list.
		boolean needsOpen;
		synchronized (diskUsageSemaphore) {
			// An open is needed for the first user, or when a disconnect dropped the model even
			// though users are still counted.
			needsOpen = diskUsageSemaphore.isClear() || diskUsage == null;
			diskUsageSemaphore.increment();
		}
		if (diskUsage == null) {
			// A new model replaces one discarded by setConnected.
			diskUsage = new ServerStorageModel();
		}
		if (needsOpen) {
			openDiskUsage(diskUsage);
		}
		return diskUsage;
	}

	public synchronized void closeDiskUsageModel(ListDataListener modelListener) {
		boolean needsClose;
		synchronized (diskUsageSemaphore) {
			// The caller's data listener is removed even when other users keep the model.
			if (modelListener != null && diskUsage != null) {
				diskUsage.removeListDataListener(modelListener);
			}

			// Extra closes at zero are ignored; the last real close sends closeDiskUsage.
			if (!diskUsageSemaphore.isClear()) {
				diskUsageSemaphore.decrement();
				needsClose = diskUsageSemaphore.isClear();
			} else {
				needsClose = false;
			}
		}

		if (needsClose) {
			closeDiskUsage(null);
		}
	}

	protected synchronized void openDiskUsage(KaliEventListener l) {
		if (checkConnection()) {
			// Parser and update listener are registered together once, keyed on the parser being
			// absent.
			if (getTagParser("diskusagelist") == null) {
				setTagParser("diskusagelist", new DiskUsageParser());
				addKaliUpdateListener(null, new DiskUsageListener(), KaliUpdate.DISK_USAGE_CHANGE);
			}

			connection.openDiskUsage(l);
		}
	}

	protected synchronized void closeDiskUsage(KaliEventListener l) {
		if (checkConnection()) {
			connection.closeDiskUsage(l);
		}
	}

	public synchronized void openTable(Object mapID, Object tableID, KaliEventListener listener) {
		// Defaults: no type, no start OID and -1 rows.
		openTable(mapID, tableID, null, null, -1, listener);
	}

	public synchronized void openTable(Object mapID, Object tableID, Object type, String startOID, int rows, KaliEventListener listener) {
		if (checkConnection()) {
			connection.openTable(mapID, tableID, type, startOID, rows, listener);
		}
	}

	public synchronized void closeTable(Object mapID, Object tableID, KaliEventListener listener) {
		closeTable(mapID, tableID, null, listener);
	}

	public synchronized void closeTable(Object mapID, Object tableID, String startOID, KaliEventListener listener) {
		if (checkConnection(false)) {
			connection.closeTable(mapID, tableID, startOID, listener);
		}
	}

	public synchronized void testNotification(String notificationXML, KaliEventListener listener) {
		if (checkConnection()) {
			connection.testNotification(notificationXML, listener);
		}
	}

	public synchronized void getRemoteFileList(String path, KaliEventListener listener) {
		if (checkConnection()) {
			connection.getRemoteFileList(path, listener);
		}
	}

	public synchronized boolean openServerSettings(KaliEventListener listener) {
		// Only the first opener sends the request. The return value tells ServerRegistrar whether
		// settings were already open, in which case its dialog is shown without waiting for a
		// reply.
		final boolean alreadyOpen = serverSettingsCounter > 0;

		if (checkConnection()) {
			if (!alreadyOpen) {
				connection.openServerSettings(listener);
			}
			// Counted only when connected, so a failed open is not matched by a later close.
			serverSettingsCounter++;
		}

		return alreadyOpen;
	}

	public synchronized void closeServerSettings() {
		if (checkConnection(false)) {
			// The last close sends the request; the clamp keeps unmatched closes from going
			// negative.
			serverSettingsCounter--;

			if (serverSettingsCounter == 0) {
				connection.closeServerSettings();
			}

			if (serverSettingsCounter < 0) {
				serverSettingsCounter = 0;
			}
		} else {
			// A lost connection forgets all opens.
			serverSettingsCounter = 0;
		}
	}

	public synchronized void addServerLicense(Component c) {
		// Runs on the caller's thread; the registration dialog itself is shown on the event
		// thread.
		new ServerRegistrar(this, c, null, null).run();
	}

	public synchronized void deleteServerLicense(List<?> serials, KaliEventListener listener) {
		if (checkConnection()) {
			connection.deleteServerLicense(serials, listener);
			// The license list is read again after a deletion request.
			refreshLicenses();
		}
	}

	public synchronized void activateServerLicense(List<?> serials, KaliEventListener listener) {
		if (checkConnection()) {
			connection.activateServerLicense(serials, listener);
		}
	}

	protected boolean checkDispose() {
		boolean noResourcesOpen;
		synchronized (openResources) {
			int numResources = openResources.size();
			if (numResources > 0) {
				// Cleared references are removed while counting, so a resource collected without
				// resourceClosed no longer keeps the connection.
				Iterator<Reference<?>> itr = openResources.values().iterator();
				while (itr.hasNext()) {
					Reference<?> ref = itr.next();
					if (ref.get() == null) {
						itr.remove();
						numResources--;
					}
				}
			}
			noResourcesOpen = numResources <= 0;
		}

		if (noResourcesOpen) {
			final int level = users.getUserLevel();
			// Any logged-in user with an open map list keeps the connection.
			for (int i = 0; i <= level; i++) {
				User usr = users.getUser(i);
				if (usr != null && usr.mapListOpen()) {
					return false;
				}
			}
			// Nothing is open: true only while connected, so callers disconnect a live connection
			// and never act on a dead one.
			return isConnected();
		}

		return false;
	}

	public synchronized void createMap(String mapname, String path, KaliEventListener m) {
		if (checkConnection()) {
			if (getTagParser("graph") == null) {
				// The graph parser is created lazily with this connection as owner.
				setTagParser("graph", new GraphParser(this));
			}
			connection.createMap(mapname, path, m);
		}
	}

	public synchronized void cloneMap(Object id, String mapname, boolean autoOpen, KaliEventListener m) {
		if (checkConnection()) {
			connection.cloneMap(id, mapname, autoOpen, m);
		}
	}

	public synchronized void moveMap(Object fileID, String path, KaliEventListener m) {
		if (checkConnection()) {
			connection.moveMap(fileID, path, m);
		}
	}

	public synchronized void saveMap(Object id, String newname, KaliEventListener m) {
		if (checkConnection()) {
			connection.saveMap(id, newname, m);
		}
	}

	public synchronized void backupMap(Object id, String tag, KaliEventListener m) {
		if (checkConnection()) {
			connection.backupMap(id, tag, m);
		}
	}

	public synchronized void restoreMap(Object id, Object snapshot, Object type, KaliEventListener m) {
		if (checkConnection()) {
			// The snapshot type is sent only when supportsProtocolVersion accepts 1.7; otherwise
			// null goes in its place.
			boolean is17OrNewer = supportsProtocolVersion("1.7");
			connection.restoreMap(id, snapshot, is17OrNewer ? type : null, m);
		}
	}

	public synchronized void loadMap(Object id, KaliEventListener m) {
		if (checkConnection()) {
			connection.loadMap(id, m);
		}
	}

	public synchronized void killMap(Object id, KaliEventListener m, boolean force) {
		if (checkConnection()) {
			connection.killMap(id, m, force);
		}
	}

	public synchronized void deleteMap(Object id, KaliEventListener m) {
		if (checkConnection()) {
			connection.deleteMap(id, m);
		}
	}

	public synchronized void resetNotifiers(Object id, KaliEventListener m, String type) {
		if (checkConnection()) {
			connection.resetNotifiers(id, m, type);
		}
	}

	public synchronized void resetNotifiers(Object id, KaliEventListener m) {
		if (checkConnection()) {
			connection.resetNotifiers(id, m);
		}
	}

	public synchronized void renameMap(Object id, String newname, KaliEventListener m) {
		if (checkConnection()) {
			connection.renameMap(id, newname, m);
		}
	}

	public synchronized void openMap(Object id, KaliEventListener m, BoundedRangeModel progress) {
		if (checkConnection()) {
			// Registered before the request so parsing of the reply can find its progress model by
			// map ID.
			graphProgressMonitors.put(id, progress);
			if (getTagParser("graph") == null) {
				setTagParser("graph", new GraphParser(this));
			}
			// Map compression follows compressMaps at request time.
			connection.openMap(id, m, compressMaps);
		}
	}

	public synchronized void openMapStatus(Object id, KaliEventListener m) {
		if (checkConnection()) {
			connection.openMapStatus(id, m);
		}
	}

	public synchronized void openMapStatusAll(KaliEventListener m) {
		if (checkConnection(false)) {
			connection.openMapStatusAll(m);
		}
	}

	public synchronized void importMap(String target, File source, KaliEventListener listener, boolean autoOpen) throws FileNotFoundException, IOException {
		if (checkConnection()) {
			connection.importMap(target, source, listener, autoOpen);
		}
	}

	public synchronized void exportMap(Object mapId, String type, KaliEventListener listener, String outputName, File outputFile, OutputStream outputStream) {
		if (checkConnection()) {
			// "map" is the server's own format and is sent as no type.
			if ("map".equalsIgnoreCase(type)) {
				type = null;
			}
			connection.exportMap(mapId, type, listener, outputName, outputFile, outputStream);
		}
	}

	/** Exports a map in the server's own format; the file it sends goes where redirectFile put it. */
	public void exportMap(Object mapId, KaliEventListener listener) {
		// No output target is given, so the file goes wherever redirectFile set up.
		exportMap(mapId, null, listener, null, null, null);
	}

	/** Saves the file the server sends under name as file in directory dir. */
	public synchronized void redirectFile(String name, String dir, String file) {
		if (checkConnection(false)) {
			// The file the server sends under name is written to dir/file.
			connection.redirectFile(name, new File(dir, file));
		}
	}

	public synchronized void exportExtension(Object id, KaliEventListener m, String outputName, File outputFile, OutputStream outputStream) {
		if (checkConnection()) {
			// Uses the data connection when one is up, otherwise the main socket.
			SocketConnection sktConnection = getDataConnection();
			sktConnection.export(id, "extension", null, null, null, m, outputName, outputFile, outputStream);
		}
	}

	/**
	 * Exports the given map or extension.
	 *
	 * @param id
	 *            The KaliID of the item to export
	 * @param type
	 *            The type of the item to export (map="map" extension="extension")
	 * @param eol
	 *            (optional) The line separator string to use
	 * @param target
	 *            (optional) The interface/converter/protocol to use to export data
	 * @param value
	 *            (optional) The KaliID of the interface/converter/protocol to use
	 * @param m
	 *            A KaliEventListener that will be notified when the action is complete/cannot be completed for some reason.
	 * @param outputName
	 *            What should the file be named upon writing it to disk? <br>
	 *            This parameter is mutually exclusive with outputFile and outputStream
	 * @param outputFile
	 *            Reference to a file that will be used as a buffer when reading the export <br>
	 *            This parameter is mutually exclusive with outputName and outputStream
	 * @param outputStream
	 *            An OutputStream to write all the file's bytes to <br>
	 *            This parameter is mutually exclusive with outputName and outputFile
	 */
	public synchronized void export(Object id, String type, String eol, Object target, Object value, KaliEventListener m, String outputName, File outputFile, OutputStream outputStream) {
		if (checkConnection()) {
			connection.export(id, type, eol, target, value, m, outputName, outputFile, outputStream);
		}
	}

	public synchronized void importIcon(String target, File source, String iconset, KaliEventListener l) throws FileNotFoundException, IOException {
		if (checkConnection()) {
			connection.importIcon(target, source, iconset, l);
		}
	}

	/**
	 * Uploads a file to the server.
	 *
	 * @param target
	 *            The name of the file on the server
	 * @param source
	 *            The local file to upload
	 * @param type
	 *            The type of file (i.e. "icon" or "background")
	 * @param l
	 *            EventListener to handle upload errors
	 * @throws FileNotFoundException
	 *             If the data file cannot be located
	 * @throws IOException
	 *             If some issue occurs that breaks the upload socket
	 */
	public synchronized void importFile(String target, File source, String type, KaliEventListener l) throws FileNotFoundException, IOException {
		if (checkConnection()) {
			connection.importFile(target, source, type, l);
		}
	}

	/**
	 * Imports an arbitrary binary stream as a file on the server.
	 *
	 * @param streamName
	 *            The name of the file to write to the server
	 * @param input
	 *            The bytes to write to the server
	 * @param type
	 *            The type of file (i.e. "file", "icon", "background")
	 * @param l
	 *            Listener to handle the result of the call
	 * @throws IOException
	 *             If some issue occurs that breaks the upload socket
	 */
	public synchronized void importStream(String streamName, InputStream input, String type, KaliEventListener l) throws IOException {
		if (checkConnection()) {
			connection.importStream(streamName, input, type, l);
		}
	}

	public synchronized void attachLog(Object id, Object l, int interval, KaliEventListener m) {
		if (checkConnection()) {
			connection.attachLog(id, l, interval, m);
		}
	}

	public synchronized void openLog(Object id, KaliEventListener m, int numLines) {
		if (checkConnection()) {
			connection.openLog(id, m, numLines);
		}
	}

	public synchronized void closeLog(Object id) {
		if (checkConnection(false)) {
			connection.closeLog(id);
		}

		// Closing the last log may drop the connection.
		if (checkDispose()) {
			disconnect();
		}
	}

	public synchronized void reloadProbes(KaliEventListener m) {
		if (checkConnection()) {
			connection.reloadProbes(m);
		}
	}

	public synchronized void refreshIconSets(KaliEventListener m) {
		if (checkConnection()) {
			connection.refreshIconSets(m);
		}
	}

	/**
	 * Checks a file name against the list of illegal characters for the server. If any of the characters in the file name are contained
	 * within the invalid character set the new name will either throw an exception, or have the invalid characters replaced with
	 * underscores ('_') depending on the value of the change parameter.
	 *
	 * @param filename
	 *            the file name to check
	 * @param change
	 *            <code>true</code> to change the value of the file name, <code>false</code> otherwise
	 * @return the file name with illegal characters replaced
	 * @throws IllegalArgumentException
	 *             if the change parameter is false and the file name contains illegal characters
	 */
	public final String checkFileName(String filename, boolean change) throws IllegalArgumentException {
		// Null and empty names are always rejected, even with change set.
		if (filename == null || filename.isEmpty()) {
			throw new IllegalArgumentException(GUIResources.getText("errors", "'' is not a valid name."));
		}

		int len = filename.length();
		// Over the limit: rejected, or cut to MAX_FILENAME_LEN characters when change is set; the
		// cut takes effect in the character check below.
		if (len > MAX_FILENAME_LEN) {
			if (!change) {
				String msg = GUIResources.getText("errors", "Only {0,number,integer} characters allowed in file names.");
				msg = MessageFormat.format(msg, Integer.valueOf(MAX_FILENAME_LEN));
				throw new IllegalArgumentException(msg);
			}
			len = MAX_FILENAME_LEN;
		} else {
			// The reserved name is checked case-insensitively and only for names within the length
			// limit.
			if ((len > 0) && (filename.equalsIgnoreCase("DetectionMap"))) {
				throw new IllegalArgumentException(GUIResources.getText("errors", "Map name 'DetectionMap' is reserved."));
			} else if (len == 0) {
				throw new IllegalArgumentException(GUIResources.getText("errors", "'' is not a valid name."));
			}
		}

		final String value;
		// Control characters and server-forbidden characters are refused or turned into
		// underscores: with the default "/", "a/b" becomes "a_b". With illegalChars null the name
		// is returned exactly as given, untruncated.
		if (illegalChars != null) {
			char ch;
			final char[] nameChars = new char[len];
			filename.getChars(0, len, nameChars, 0);

			for (int i = 0; i < len; i++) {
				ch = nameChars[i];
				if (Character.isISOControl(ch) || illegalChars.indexOf(ch, 0) >= 0) {
					if (!change) {
						String msg = GUIResources.getText("errors", "{0} may not be used in a file name.");
						msg = MessageFormat.format(msg, "'" + String.valueOf(ch) + "'");
						throw new IllegalArgumentException(msg);
					}
					nameChars[i] = '_';
				}
			}
			value = new String(nameChars);
		} else {
			value = filename;
		}
		return value;
	}

	public BoundedRangeModel getProgressMonitor(Object id) {
		return graphProgressMonitors.get(id);
	}

	public void removeProgressMonitor(Object id) {
		graphProgressMonitors.remove(id);
	}

	// Open list of Maps / Charts
	public Object getOpenResource(Object id) {
		// A collected resource is removed on lookup and reported as null.
		Object value = null;
		synchronized (openResources) {
			final Reference<?> ref = openResources.get(id);
			if (ref != null) {
				value = ref.get();
				if (value == null) {
					openResources.remove(id);
				}
			}
		}
		return value;
	}

	public void resourceClosed(Object id) {
		synchronized (openResources) {
			final Reference<?> ref = openResources.remove(id);
			if (ref != null) {
				// Cleared so the weak reference no longer reaches the resource.
				ref.clear();
			}
		}

		// Closing the last resource may drop the connection.
		if (checkDispose()) {
			disconnect();
		}
	}

	public void resourceOpened(Object id, Object rsrc) {
		synchronized (openResources) {
			// Weakly held; a later open under the same ID replaces the entry.
			openResources.put(id, new WeakReference<>(rsrc));
		}
	}

	// Open Map list
	public void mapClosed(Graph2D oldMap) {
		synchronized (openMaps) {
			Iterator<Reference<com.dalteren.intermapper.Map>> itr = openMaps.iterator();
			while (itr.hasNext()) {
				Reference<com.dalteren.intermapper.Map> ref = itr.next();
				// Cleared references are pruned as the search passes them.
				Object o = ref.get();
				if (o == null) {
					itr.remove();
					continue;
				}

				if (oldMap.equals(o)) {
					ref.clear();
					itr.remove();
					break;
				}
			}
		}

		// An editable map leaves edit mode when closed.
		if (oldMap instanceof EditableMap) {
			EditableMap m = (EditableMap) oldMap;
			if (m.isEditing()) {
				m.setEditing(false);
			}
		}

		if (checkDispose()) {
			disconnect();
		}
	}

	public void mapOpened(com.dalteren.intermapper.Map newMap) {
		synchronized (openMaps) {
			boolean contains = false;
			Iterator<Reference<com.dalteren.intermapper.Map>> itr = openMaps.iterator();
			// Cleared entries are pruned during the duplicate check; a map already present is not
			// added again.
			while (itr.hasNext() && !contains) {
				Reference<com.dalteren.intermapper.Map> ref = itr.next();
				Object o = ref.get();
				if (o == null) {
					itr.remove();
					continue;
				}

				contains = newMap.equals(o);
			}

			if (!contains) {
				openMaps.add(new WeakReference<>(newMap));
			}
		}
	}

	public DeviceList getDeviceList() {
		return devicelistmodel;
	}

	public List<ExtensionInfo> getExtensions() {
		// The live list, cleared and refilled by ExtensionListGetter, so callers see later
		// changes.
		return extensionList;
	}

	public List<ServerStorageType> getDataStorageTypes() {
		return storageTypeList;
	}

	public synchronized void closeMap(Graph2D m, KaliEventListener k) {
		closeMap(m.getID(), k);
	}

	public synchronized void closeMap(Object mapID, KaliEventListener k) {
		// Checks the socket only, so a dead socket does not trigger a disconnect from here.
		if (connection.isConnected()) {
			connection.closeMap(mapID, k);
		}
	}

	public void acquireLock(Graph2D m, KaliEventListener k, boolean force) {
		acquireLock(m.getID(), k, force);
	}

	public synchronized void acquireLock(Object mapID, KaliEventListener k, boolean force) {
		if (checkConnection()) {
			connection.acquireLock(mapID, k, force);
		}
	}

	public final void releaseLock(Graph2D m) {
		releaseLock(m.getID());
	}

	public final synchronized void releaseLock(Object mapID, boolean close, KaliEventResponder onClose) {
		if (checkConnection()) {
			// close releases the lock and closes the map in one request, calling onClose with the
			// reply.
			if (close) {
				connection.releaseLockAndClose(mapID, onClose);
			} else {
				connection.releaseLock(mapID);
			}
		}
	}

	public final void releaseLock(Object mapID) {
		releaseLock(mapID, false, null);
	}

	// ---- nested class from IMConnection.5.java


    /** Utility class for performing one-off map edits */
    public abstract class OneOffMapEdit {

        /**
         * Map the edit applies to; body() works on it.
         */
        protected final com.dalteren.intermapper.Map map;

        private final boolean force;
        private final boolean revert;
        private final boolean close;
        private final KaliEventResponder onClose;
        private boolean complete = false;

        /**
         * close is only honoured together with revert, and onClose only then; with revert false
         * the lock is kept and nothing is closed.
         */
        public OneOffMapEdit(com.dalteren.intermapper.Map map, boolean force, boolean revert, boolean close, KaliEventResponder onClose) {
            this.map = map;
            this.force = force;
            this.revert = revert;
            if (close) {
                this.close = revert;
                this.onClose = revert ? onClose : null;
            } else {
                this.close = false;
                this.onClose = null;
            }
        }

        /** Equivalent to calling <code>OneOffMapEdit(map, force, true)</code> */
        public OneOffMapEdit(com.dalteren.intermapper.Map map, boolean force) {
            // Reverts after the edit by default.
            this(map, force, true);
        }

        /** Equivalent to calling <code>OneOffMapEdit(map, force, revert, false, null)</code> */
        public OneOffMapEdit(com.dalteren.intermapper.Map map, boolean force, boolean revert) {
            this(map, force, revert, false, null);
        }

        public final boolean isComplete() {
            return complete;
        }

        public final void apply() {
            // Already editing: body runs now on the caller's thread and the lock is left as it is.
            if (map.isEditing()) {
                try {
                    body();
                }
                finally {
                    // Marked complete even if body throws.
                    complete = true;
                }
            }
            else {
                final Object id = map.getID();
                // Not editing: the lock is requested and body runs later on the event thread once
                // it is granted; apply returns before that.
                acquireLock(id, new KaliEventResponder() {
                    @Override
                    public void handleKaliResponse(KaliResponse evt) {
                        if (evt.getResponseCode() == KaliResponse.OK) {
                            // Edit mode is set before body so it sees the map as editable.
                            map.setEditing(true);
                            SwingUtilities.invokeLater(() -> {
                                try {
                                    body();
                                }
                                finally {
                                    complete = true;
                                    // With revert the map leaves edit mode and the lock is
                                    // released, closing the map when close was set.
                                    if (revert) {
                                        map.setEditing(false);
                                        releaseLock(id, close, onClose);
                                    }
                                }
                            });
                        }
                        else {
                            // When the lock is refused body never runs and isComplete stays false.
                            CDebug.warn(log, "Error acquiring lock on map \"" + map + "\": " + evt);
                        }
                    }
                }, force);
            }
        }

        protected abstract void body();
}


    public void sendEdit(KaliEdit edit, KaliEventListener l) {
        sendEdit(edit, l, false);
    }

    /**
     * Send a configuration edit to the connection
     */
    protected synchronized void sendEdit(KaliEdit edit, KaliEventListener l, boolean deferred) {
        // Deferred edits skip the connection check so they can be queued while disconnected;
        // IMMLAlert uses this before login completes.
        if (deferred || checkConnection()) {
            int ID = connection.sendEdit(edit.getKaliEditName(), edit.getKaliEditAttributes(), edit.getKaliEditValue(), l);
            // The edit learns the ID the socket assigned so replies can be matched to it.
            edit.setKaliEditID(String.valueOf(ID));
        }
    }

    public synchronized void refreshLayer2(KaliEventResponder r) {
        if (checkConnection()) {
            connection.refreshLayer2(r);
        }
    }

    public void refreshLayer2() {
        refreshLayer2(null);
    }

    public synchronized void stopLayer2(KaliEventResponder r) {
        if (checkConnection()) {
            connection.stopLayer2(r);
        }
    }

    public synchronized void testAutoMateConfiguration(String mode, String SQLServerName, KaliEventListener l) {
        if (checkConnection()) {
            connection.testAutoMateConfiguration(mode, SQLServerName, l);
        }
    }

    public synchronized void testAutoMateConfiguration(String mode, String SQLServerName, String SQLServerUserName, Integer SQLServerPort, String SQLServerUserPassword, String database, KaliEventListener l) {
        if (checkConnection()) {
            connection.testAutoMateConfiguration(mode, SQLServerName, SQLServerUserName, SQLServerPort, SQLServerUserPassword, database, l);
        }
    }

    public void editTask(int task, boolean set, boolean enabled, String label, String targets, String frequency) {
        if (connection.isConnected()) {
            connection.editTask(task, set, enabled, label, targets, frequency, null);
        }
    }

    public void listAutoMateTasks(KaliEventListener l) {
        if (connection.isConnected()) {
            connection.listAutoMateTasks(l);
        }
    }

    public void enumInterfaces(Object MapID, Object objID, KaliEventListener l, byte byMediaType, boolean deferEnum) {
        if (connection.isConnected()) {
            connection.enumInterfaces(MapID, objID, l, byMediaType, deferEnum);
        }
    }

    public void enumInterfaces2(Object MapID, Object objID, KaliEventListener l, List<String> traffic_links) {
        if (connection.isConnected()) {
            connection.enumInterfaces2(MapID, objID, l, traffic_links);
        }

    }

    public void enumInterfaces2(Object MapID, Object objID, KaliEventListener l, byte byMediaType, String traffic_links[]) {
        if (connection.isConnected()) {
            connection.enumInterfaces2(MapID, objID, l, byMediaType, traffic_links);
        }
    }

    public void enumAckedInterfaces(com.dalteren.intermapper.Map map, Object id, KaliEventListener l) {
        if (connection.isConnected()) {
            connection.enumAckedInterfaces(map.getID(), id, l);
        }
    }

    public void queryInterface(Object view, Object object, Object link, KaliEventListener l) {
        if (connection.isConnected()) {
            connection.queryInterface(view, object, link, l);
        }
    }

    public void queryInterfaceThresholds(Object view, List<Object> objectIDs, KaliEventListener l) {
        if (connection.isConnected()) {
            connection.queryInterfaceThresholds(view, objectIDs, l);
        }
    }

    public synchronized void refresh(Object editSource, List<?> objSet, KaliEventListener l) {
        if (checkConnection()) {
            connection.refresh(editSource, objSet, l);
        }
    }

    public synchronized void acknowledge(Object editSource, String render, String reason, long ack_time, boolean ping_allowed, KaliEventListener l) {
        if (checkConnection()) {
            // A non-negative time puts the target into maintenance mode for that time; a negative
            // one sends a plain acknowledgement.
            if (ack_time >= 0) {
                connection.setMaintenanceMode(editSource, render, reason, ack_time, ping_allowed, l);
            }
            else {
                connection.acknowledge(editSource, render, reason, ping_allowed, l);
            }
        }
    }

    public synchronized void unacknowledge(Object editSource, String render, KaliEventListener l) {
        if (checkConnection()) {
            connection.unacknowledge(editSource, render, l);
        }
    }

    public synchronized void openPopup(Graph2D graph, Object elem, KaliEventListener l) {
        if (checkConnection()) {
            if (getTagParser("popup") == null) {
                setTagParser("popup", new PopupInfoParser(this));
            }

            connection.openPopup(graph.getID(), elem, l);
        }
    }

    public synchronized void openPopup(Object graphView, Object elem, KaliEventListener l) {
        if (checkConnection()) {
            if (getTagParser("popup") == null) {
                setTagParser("popup", new PopupInfoParser(this));
            }

            connection.openPopup(graphView, elem, l);
        }
    }

    public synchronized void closePopup(Graph2D graph, Object elem, KaliEventListener l) {
        if (checkConnection(false)) {
            connection.closePopup(graph.getID(), elem, l);
        }
    }

    public synchronized void closePopup(Object graphView, Object elem, KaliEventListener l) {
        if (checkConnection(false)) {
            connection.closePopup(graphView, elem, l);
        }
    }

    public synchronized void openNetworkInfo(Object gID, List<?> parms, KaliEventListener l) {
        if (checkConnection()) {
            connection.openNetworkInfo(gID, parms, l);
        }
    }

    public synchronized void closeNetworkInfo(Object gID, List<?> parms, KaliEventListener l) {
        if (checkConnection()) {
            connection.closeNetworkInfo(gID, parms, l);
        }
    }

    public synchronized void openDeviceInfo(Object gID, List<?> parms, KaliEventListener l) {
        if (checkConnection()) {
            connection.openDeviceInfo(gID, parms, l);
        }
    }

    public synchronized void closeDeviceInfo(Object gID, List<?> parms, KaliEventListener l) {
        if (checkConnection()) {
            connection.closeDeviceInfo(gID, parms, l);
        }
    }

    public synchronized void resolveOptionList(Object mapID, List<?> optionList, Map<Object, Object> contextParams, KaliEventListener listener) {
        if (checkConnection()) {
            connection.resolveOptionList(mapID, optionList, contextParams, listener);
        }
    }

    public synchronized void abortActivePages(KaliEventListener l) {
        if (checkConnection()) {
            connection.abortActivePages(l);
        }
    }

    public synchronized void abortActiveTasks(KaliEventListener l) {
        if (checkConnection()) {
            connection.abortActiveTasks(l);
        }
    }

    public synchronized void getAttribute(Graph2D graph, Iterable<?> objNameSet, String attr, KaliEventListener l) {
        if (checkConnection()) {
            // Delegates with the graph's ID; the nested call checks the connection again.
            this.getAttribute(graph.getID(), objNameSet, attr, l);
        }
    }

    public synchronized void getAttribute(Object editSource, Iterable<?> objNameSet, String attr, KaliEventListener l) {
        if (checkConnection()) {
            connection.getAttribute(editSource, objNameSet, attr, l);
        }
    }

    public synchronized void setAttribute(Graph2D graph, Object objName, String attr, String value, KaliEventListener l) {
        if (checkConnection()) {
            setAttribute(graph.getID(), objName, attr, value, l);
        }
    }

    public synchronized void setAttribute(Object editSource, Object objName, String attr, String value, KaliEventListener l) {
        if (checkConnection()) {
            connection.setAttribute(editSource, objName, attr, value, l);
        }
    }

    public void getProperty(String key, KaliEventListener l, boolean getEffectiveValue) {
        getProperty(key, l, getEffectiveValue, false);
    }

    public void getProperty(String key, KaliEventListener l) {
        getProperty(key, l, true, false);
    }

    public synchronized void getProperty(String key, KaliEventListener l, boolean getEffectiveValue, boolean expectConnection, boolean runOnEDTIfDisconnecting) {
        // expectConnection checks only the socket, for use during login before the connected flag
        // is set; otherwise checkConnection may start a disconnect, posted to the event thread
        // when runOnEDTIfDisconnecting is set.
        if (expectConnection
                ? (connection != null && connection.isConnected())
                : checkConnection(true, runOnEDTIfDisconnecting))
        {
            if (expectConnection) {
                // During login the preflist parser is installed again so the reply is parsed.
                setTagParser("preflist", new PrefListParser(), expectConnection);
            }

            // Effective values go through the cache. Example: two callers asking for imid before
            // any reply queue behind one request and both get the reply from
            // PropertyListenerProxy; a third caller afterwards gets the cached value at once.
            if (getEffectiveValue) {
                boolean cachePropertyResponse;
                boolean alreadyRequested;
                Object value;

                synchronized (properties) {
                    cachePropertyResponse = properties.containsKey(key);
                    value = properties.get(key);

                    if (cachePropertyResponse) {
                        alreadyRequested = false;
                    }
                    else {
                        // queue the listener; only the first one triggers a server request
                        List<KaliEventListener> listeners = propertyListeners.get(key);
                        alreadyRequested = (listeners != null);

                        if (listeners == null) {
                            listeners = new LinkedList<>();
                            propertyListeners.put(key, listeners);
                        }

                        listeners.add(l);
                    }
                }

                if (cachePropertyResponse) {
                    // Answered synchronously with a synthetic OK reply whose ID is -1.
                    l.handleKaliResponse(new KaliResponse(-1, KaliResponse.OK, value));
                }
                else if (!alreadyRequested) {
                    connection.getProperty(key, new PropertyListenerProxy(key, properties, propertyListeners));
                }
            }
            else {
                // Raw requests bypass the cache and do not fill it.
                connection.getProperty(key, l);
            }
        }
    }

    public void getProperty(String key, KaliEventListener l, boolean getEffectiveValue, boolean expectConnection) {
        getProperty(key, l, getEffectiveValue, expectConnection, false);
    }

    public String getClientProperty(String key) {
        synchronized (properties) {
            Object obj = properties.get(key);
            // Stored values are returned as text; a null value and a missing key both give null.
            return (obj != null) ? obj.toString() : null;
        }
    }

    public String replaceClientProperty(String key, Object value) {
        synchronized (properties) {
            // Returns the previous value as text, or null.
            Object old = properties.put(key, value);
            return (old != null) ? old.toString() : null;
        }
    }

	// ---- nested class from IMConnection.5.java


    private class KaliWrapper implements KaliEventListener {

        /**
         * Listener that setProperty wraps around the caller's when the property is cached and the
         * change is deferred.
         */
        private final KaliEventListener wrapped;

        private final String property;
        private final Object oldValue;
        private final Object newValue;

        private KaliWrapper(KaliEventListener wrapped, String property, Object oldValue, Object newValue) {
            Objects.requireNonNull(wrapped, "Cannot wrap a null listener");
            this.wrapped = wrapped;

            this.property = property;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }


        @Override
        public void handleKaliResponse(KaliResponse evt) {
            boolean success = evt.isOk();
            try {
                // The caller's listener runs first; the cache update and change event follow only
                // on success, even if the listener throws.
                wrapped.handleKaliResponse(evt);
            }
            finally {
                if (success) {
                    IMConnection.this.setClientProperty(property, oldValue, newValue);
                }
            }
        }

        @Override
        public final void handleKaliUpdate(KaliUpdate upd) {
            wrapped.handleKaliUpdate(upd);
        }

        @Override
        public final boolean isPropertyChangeDeferred() {
            // setProperty asks this question only of the caller's listener, so the wrapper throws
            // if asked.
            throw new IllegalStateException("Instance of KaliListenerWrapper should never be queries for ");
        }
}


    /* Extract the `value` from the xml containing the preference setting, where the xml is of the form
       "<preflist><pref key='propertyKey'>value</pref></preflist>"
     */
    private static String getValueFromXML(String key, String value) {
        // Only the exact single-preference form is understood: key pref.x with value
        // "<preflist><pref key='pref.x'>true</pref></preflist>" gives "true"; any other shape
        // gives null.
        String start = "<preflist><pref key='" + key + "'>";
        if (value.startsWith(start)) {
            String valueAndEnd = value.substring(start.length());
            int end = valueAndEnd.indexOf('<');
            if (end >= 0) {
                return valueAndEnd.substring(0,end);
            }
        }

        return null;
    }

    public int setProperty(String key, String value, KaliEventListener l) {
        Object wrappedValue;
        Object oldWrappedValue;
        int response;

        // A deferred listener means the cache is updated from the reply rather than up front.
        boolean propertyChangeDeferred = (l != null) && l.isPropertyChangeDeferred();
        boolean cachePropertyResponse;

        synchronized (properties) {
            // Only keys already cached are updated locally; others are left for the next read.
            cachePropertyResponse = properties.containsKey(key);
            oldWrappedValue = cachePropertyResponse ? properties.get(key) : null;
        }

        // The layer-2 preference arrives wrapped in preference XML; its inner text becomes a
        // Boolean for the cache, false when blank or missing.
        if (propertyChangeDeferred && "pref.layer2.allowed".equals(key)) {
            String logicalValue = getValueFromXML(key, value);

            wrappedValue = (logicalValue != null && !logicalValue.isBlank()) ? Boolean.valueOf(logicalValue).booleanValue() : false;
        }
        else {
            wrappedValue = value;
        }

        // Deferred change to a cached key: the wrapper applies it after a successful reply.
        KaliEventListener listener = (cachePropertyResponse && propertyChangeDeferred) ? new KaliWrapper(l, key, oldWrappedValue, wrappedValue) : l;

        synchronized (this) {
            // -1 when the request could not be sent.
            response = checkConnection() ? connection.setProperty(key, value, listener) : -1;
        }

        // Non-deferred changes to cached keys apply as soon as the request is sent, without
        // waiting for the server.
        if (response >= 0 && cachePropertyResponse && !propertyChangeDeferred) {
            setClientProperty(key, wrappedValue);
        }

        // Any key containing "license" in any case refreshes the license list afterwards.
        if (key.toLowerCase().contains("license")) {
            refreshLicenses();
        }

        return response;
    }

    public void setClientProperty(String key, Object value) {
        // The old value, as text, goes into the change event.
        String oldValue = replaceClientProperty(key, value);
        firePropertyChange(key, oldValue, value);
    }

    public void setClientProperty(String key, Object oldValue, Object newValue) {

        synchronized (properties) {
            // Stores the new value and fires with the caller's old value, which may differ from
            // what was cached.
            properties.put(key, newValue);
        }
        firePropertyChange(key, oldValue, newValue);
    }


    public synchronized void logBackTrace() {
        logBackTrace(null);
    }

    /**
     * Writes the protocol backtrace to db through a 128 KiB buffer, or passes null to the socket
     * when no file is given or it cannot be opened.
     */
    public synchronized void logBackTrace(File db) {
        OutputStream ostream = null;

        if (db != null) {
            try {
                ostream = new BufferedOutputStream(new FileOutputStream(db), 128 * 1024);
            }
            catch (FileNotFoundException ex) {
                CDebug.warn(log, "Cannot log protocol backtrace to file " + db, ex);
            }
        }

        try {
            connection.logBackTrace(ostream);
        }
        finally {
            // Errors while closing are ignored.
            if (ostream != null) {
                try {
                    ostream.close();
                }
                catch (Throwable t) {
                }
            }
        }
    }

    private void setTagParser(String element, KaliElementHandler parser, boolean expectConnection) {
        SocketConnection dataConn;
        synchronized (this) {
            // Installed on the main socket, then on the data connection; the data connection is
            // read under the lock but called outside it.
            if (expectConnection ? (connection != null && connection.isConnected()) : checkConnection()) {
                connection.setTagParser(element, parser);
                dataConn = dataConnection;
            }
            else {
                dataConn = null;
            }
        }

        if (dataConn != null) {
            dataConn.setTagParser(element, parser);
        }
    }

    public void setTagParser(String element, KaliElementHandler parser) {
        // Uses checkConnection, so it does nothing while disconnected.
        setTagParser(element, parser, false);
    }

    public synchronized KaliElementHandler getTagParser(String element) {
        if (checkConnection()) {
            KaliElementHandler handler = connection.getTagParser(element);
            if (handler != null) {
                // The handler is told its owner each time it is fetched.
                handler.setOwningConnection(this);
            }

            return handler;
        }

        return null;
    }

    public synchronized void removeTagParser(String element) {
        SocketConnection dataConn;
        if (checkConnection()) {
            connection.removeTagParser(element);
            synchronized (this) {
                dataConn = dataConnection;
            }
            if (dataConn != null) {
                dataConn.removeTagParser(element);
            }
        }
    }

    public synchronized void getIconSet(String setName, KaliEventListener l) {
        if (checkConnection()) {
            connection.getIconSet(setName, l);
        }
    }

    public synchronized void getIcon(String iconID, KaliEventListener l, File icon) {
        if (checkConnection()) {
            // Downloads use the data connection when one is up.
            SocketConnection dataConn = getDataConnection();
            dataConn.getIcon(iconID, l, icon);
        }
    }

    public synchronized void createIconSet(String name, KaliEventListener l) {
        if (checkConnection()) {
            connection.createIconSet(name, l);
        }
    }

    public synchronized void getSound(String soundID, KaliEventListener l, File icon) {
        // checkConnection(false) reports a dead socket as not connected without starting a
        // disconnect.
        if (checkConnection(false)) {
            SocketConnection dataConn = getDataConnection();
            dataConn.getSound(soundID, l, icon);
        }
    }

    public synchronized void openSoundSetList(SoundSetList soundSetList, KaliEventListener l) {
        if (checkConnection()) {
            // Registers for sound set updates before opening so none are missed.
            addKaliUpdateListener(null, l, SoundSetList.KALI_UPDATES);
            if (getTagParser("soundsetlist") == null) {
                setTagParser("soundsetlist", new SoundSetListParser(getMediaManager()));
            }

            connection.openSoundSetList(l);
        }
    }

    public synchronized void closeSoundSetList() {
        if (checkConnection(false)) {
            connection.closeSoundSetList();
        }

        // Listeners are removed even when disconnected.
        removeKaliUpdateListener(null, null, SoundSetList.KALI_UPDATES);
    }

    public final void setIgnoredLinks(com.dalteren.intermapper.Map map, List<String> ignoredLinks, KaliEventListener l) {
        // Builds "<vertices/><links>x,y</links>" from [x, y]; the value is null and the request
        // goes out without a connection check.
        StringBuilder buf = new StringBuilder();
        String attr = "unmonitoredlinks";
        String value = null;
        String obj_name = "<vertices/>";
        String edit_src = "<links>";

        buf.append(obj_name);
        buf.append(edit_src);

        boolean first = true;
        for (String name : ignoredLinks) {
            if (!first) {
                buf.append(",");
            }
            buf.append(name);
            first = false;
        }
        buf.append("</links>");
        String render = buf.toString();
        connection.setAttribute(map.getID(), render, attr, value, l);
    }

    public void getIgnoredLinks(com.dalteren.intermapper.Map map, KaliEventListener l) {
        String attr = "unmonitoredlinks";
        List<String> names = null;
        // A null name list asks for the attribute without naming objects.
        connection.getAttribute(map.getID(), names, attr, l);
    }

    public synchronized void doServerDebug(String cmd, Map<String, String> optList, KaliEventListener l) {
        if (checkConnection()) {
            connection.doServerDebug(cmd, optList, l);
        }
    }

    public synchronized void doServerCommand(String cmd, KaliEventListener l) {
        if (checkConnection()) {
            connection.doServerCommand(cmd, l);
        }
    }

    public synchronized void doCheckUpgrade(Version checkVer, KaliEventListener l) {
        if (checkConnection()) {
            connection.doCheckUpgrade(checkVer, l);
        }
    }

    public void killClient(Object agentID, KaliEventListener l) {
        // Sends "killconnection <agentID>" as a server command.
        doServerCommand("killconnection " + agentID, l);
    }

    /**
     * Asks the user whether to accept the connection to a server whose
     * certificate could not be verified.
     */
    @Override
    public boolean confirmConnection(String subjectDN, String errorMessage) {
        // Asks with this connection's name as the dialog title.
        return (new ConnectionConfirmer(getName())).confirmConnection(subjectDN, errorMessage);
    }

    /**
     * Disconnects without any error message.
     */
    public void disconnect() {
        // Quiet disconnect: no message, no sound, no reconnect.
        disconnect(null, false);
    }

    /**
     * Disconnects with the given error message.
     */
    public void disconnect(String err) {
        // With a message the sound plays and a reconnect may start.
        disconnect(err, true);
    }

    /**
     * Disconnects with the given error message.
     *
     * @param err error message to be logged
     * @param sound true to play the connection-lost notification
     */
    public synchronized void disconnect(String err, boolean sound) {
        // Acts when connected, or during login (-1) or on an expired server (100) while the socket
        // is still up.
        if (connected || (((loginState == -1) || (loginState == 100)) && connection.isConnected())) {
            // The data connection closes first.
            SocketConnection dataConn = dataConnection;
            if (dataConn != null) {
                dataConn.disconnect();
            }

            // No message: closes and clears state without sound or reconnect.
            if (err == null) {
                connection.disconnect();
                CDebug.debug(log, address + " disconnected.");
                setConnected(false);
            }
            else {
                connection.disconnect(err);
                CDebug.warn(log, new StringBuilder(address).append(" disconnected because: ").append(err).toString());

                if (sound) {
                    SoundSet ss = mediaManager.getSoundSet("default_sound_set");
                    if (ss != null) {
                        // Plays the default sound set's connection-lost notification if there is
                        // one.
                        Notification notify = ss.getNotification(7, 0L, 0L, 0L);
                        if (notify != null)
                            notify.run();
                    }
                }

                // Copied before setConnected(false) pops every user, so reconnect can log the same
                // users in again.
                final UserStack u = new UserStack(users);

                setConnected(false);

                // After setConnected(false) the connection no longer counts as connected, so this
                // check passes; a reconnect thread starts when users were logged in and no
                // reconnect is already running.
                if (!checkDispose()) {
                    if (u.isUser() && !reconnecting) {
                        ThreadPool.runDaemon(new Runnable() {
                            @Override
                            public void run() { reconnect(u); }
                        }, "Reconnect to " + getName());
                    }
                }
            }
            // Wakes threads waiting on this monitor in initConnection, login and reconnect.
            notifyAll();
        }
    }

	// ---- nested class from IMConnection.6.java

    
    //##########################################################################
    private class IllegalFileCharChecker
	implements KaliEventResponder
    {
	
	/**
	 * Optional; counted up on construction and down on reply when given.
	 */
	private final NonBlockingSemaphore semaphore;
	
	IllegalFileCharChecker(NonBlockingSemaphore sema)
	{
	    semaphore = sema;
	    if (semaphore != null)
		{
		    semaphore.increment();
		}
	}
	
	@Override
	public void handleKaliResponse(KaliResponse evt)
	{
	    if (evt.getResponseCode() == KaliResponse.OK)
		{
		    // A null value leaves illegalChars null, which turns off checkFileName's character
		    // check.
		    illegalChars = (String)evt.getValue();
		}
	    
	    if (semaphore != null)
		{
		    semaphore.decrement();
		}
	}
}


	// ---- nested class from IMConnection.6.java

    
    //##########################################################################
    private static class ExtensionListGetter
	implements KaliEventResponder
    {
	
	private final IMConnection connection;
	private final List<ExtensionInfo> extensions;
	private final NonBlockingSemaphore semaphore;
	
	ExtensionListGetter(List<ExtensionInfo> list,
			    IMConnection conn,
			    NonBlockingSemaphore sema)
	{
	    extensions = list;
	    connection = conn;
	    semaphore = sema;
	    if (semaphore != null)
		{
		    semaphore.increment();
		}
	}
	
	@Override
	public void handleKaliResponse(KaliResponse evt)
	{
	    // The extension list parser is removed after one reply; PROPERTY_CHANGE reinstalls it
	    // before the next request.
	    connection.removeTagParser("extensionlist");
	    // Cleared on every reply, so an error leaves the list empty.
	    extensions.clear();
	    if (evt.getResponseCode() == KaliResponse.OK)
		{
		    Object value = evt.getValue();
		    if (value instanceof Collection)
			{
			    extensions.addAll((Collection<ExtensionInfo>)value);
			}
		}
	    
	    if (semaphore != null)
		{
		    semaphore.decrement();
		}
	    // Listeners get the live list; prefetching then loads extension classes over the data
	    // connection, if any.
	    connection.firePropertyChange("serverextensions", null, extensions);
	    connection.prefetchExtensions();
	}
}

    
    // Retries logging in every saved user once a minute until connected
    // or until reconnecting is cancelled.
    public void reconnect(UserStack savedUserStack)
    {
	// The whole loop holds this monitor; wait releases it each round so logins and updates can
	// proceed.
	synchronized (this)
	    {
		// One loop per connection; a call while one is running does nothing.
		if (!reconnecting)
		    {
			reconnecting = true;
			CDebug.info(log,
				    new String(new StringBuilder(64)
					       .append("Attempting to reconnect to ").append(address)
					       .append(" every ").append(RECONNECT_DELAY).append("ms.")));
			// Index of the top user; users 0 through this index are logged in again.
			int reconnectingUsers = savedUserStack.getUserLevel();
			while (!connected && reconnecting)
			    {
				try
				    {
					// Any notifyAll on this object also ends the wait early.
					wait(RECONNECT_DELAY);
				    }
				catch (InterruptedException interrupt)
				    {
					// An interrupt stops reconnecting.
					reconnecting = false;
				    }
				// Stops when cancelled, or when checkDispose reports a live connection with
				// nothing open.
				if (!reconnecting || checkDispose())
				    {
					break;
				    }
				CDebug.info(address,
					    new Date() + " Reconnecting to " + address
					    + "\nReconnecting Users:" + savedUserStack
					    + " (" + (reconnectingUsers + 1) + ")");
				String loginErrorMessage = null;
				try
				    {
					boolean noErrors = true;
					// Logs in the saved users bottom up, stopping at the first failure unless the
					// connection came back anyway.
					for (int i = 0; noErrors && i <= reconnectingUsers; i++)
					    {
						User usr = savedUserStack.getUser(i);
						loginErrorMessage = login(usr);
						noErrors = loginErrorMessage == null || connected;
						if (noErrors)
						    {
							CDebug.info(log, "Reconnecting " + usr);
							try
							    {
								// Restores the user's map list registration and reopens it.
								userLoggedIn(usr);
							    }
							catch (Throwable t)
							    {
								CDebug.warn(log, "Caught exception while reconnecting: " + t);
								if (getErrorMessage() == null)
								    {
									setErrorMessage(t.getLocalizedMessage());
								    }
								noErrors = false;
							    }
						    }
					    }
					// Some saved users did not come back and are listed in a dialog. Example:
					// saved [guest, alice, bob] and restored [guest, bob] lists alice.
					if (connected &&
					    users.getUserLevel() < savedUserStack.getUserLevel())
					    {
						// Report the saved users that could not be logged in again.
						String reason = GUIResources.getText("errors", "Unable to log in {0} to {1}.");
						StringBuilder buff = new StringBuilder(128);
						int j = 0;
						for (int i = 0; i <= savedUserStack.getUserLevel(); i++)
						    {
							User usr = savedUserStack.getUser(i);
							// j walks the restored stack alongside; a match advances it, a
							// mismatch marks the saved user as missing.
							if (usr != null && !usr.equals(users.getUser(j)))
							    {
								buff.append(usr).append(", ");
							    }
							else
							    {
								j++;
							    }
						    }
						if (buff.length() > 0)
						    {
							// Drops the trailing ", ".
							buff.setLength(Math.max(0, buff.length() - 2));
						    }
						OptionDialogFactory.showMessageDialog(GUIResources.getText("errors", "Unable to reconnect."),
										      MessageFormat.format(reason, new String(buff), getName()),
										      GUIResources.getText("errors", "Reconnect Error"),
										      2);
						// Saved users are forgotten after reporting.
						savedUserStack.popAll();
					    }
				    }
				catch (IOException e)
				    {
					// retried on the next pass
				    }
				finally
				    {
					// Keeps looping only while not connected and without a login error; an error
					// ends the loop after its dialog, a cancel ends it silently.
					reconnecting = !connected && loginErrorMessage == null;
					if (!connected &&
					    loginErrorMessage != null &&
					    !CANCEL_MESSAGE.equals(loginErrorMessage))
					    {
						String status = GUIResources.getText("errors", "Unable to log in to {0}.");
						OptionDialogFactory.showMessageDialog(MessageFormat.format(status, getName()),
										      loginErrorMessage,
										      GUIResources.getText("errors", "Reconnect Error"),
										      2);
					    }
				    }
			    }
			if (connected)
			    {
				SoundSet ss = mediaManager.getSoundSet("default_sound_set");
				if (ss != null)
				    {
					// Plays the default sound set's notification for a restored connection.
					Notification notify = ss.getNotification(3, 0L, 0L, 0L);
					if (notify != null)
					    {
						notify.run();
					    }
				    }
			    }
			reconnecting = false;
		    }
	    }
	CDebug.info(log, "done reconnecting.");
    }
    
    protected boolean checkConnection()
    {
	boolean disconnectIfNeeded = true;
	boolean disconnectOnEDT = false;
	return checkConnection(disconnectIfNeeded, disconnectOnEDT);
    }
    
    protected boolean checkConnection(boolean disconnectIfNeeded)
    {
	boolean disconnectOnEDT = false;
	return checkConnection(disconnectIfNeeded, disconnectOnEDT);
    }
    
    protected boolean checkConnection(boolean disconnectIfNeeded,
				      boolean disconnectOnEDT)
    {
	// Compares the socket with the connected flag: flag set but socket down means the connection
	// was lost, and it is torn down with a message when disconnectIfNeeded is set.
	boolean connectionIsConnected = connection != null && connection.isConnected();
	boolean thisIsConnected = connected;
	if (thisIsConnected && !connectionIsConnected && disconnectIfNeeded)
	    {
		// Off the event thread the teardown may be posted there instead, so the caller does not
		// block on it.
		if (!SwingUtilities.isEventDispatchThread() && disconnectOnEDT)
		    {
			SwingUtilities.invokeLater(() -> disconnect("The connection to the server was unexpectedly lost.", true));
		    }
		else
		    {
			disconnect("The connection to the server was unexpectedly lost.", true);
		    }
	    }
	// True only when both agree the connection is up.
	return thisIsConnected && connectionIsConnected;
    }
    
    protected void setConnected(boolean b)
    {
	// Edge-triggered: nothing happens when the flag does not change.
	if (connected != b)
	    {
		connected = b;
		if (connected)
		    {
			// A fresh connection may try the data connection again.
			dataConnectionFailures = 0;
			openingDataConnection = false;
			// Registration pending (state 5): the stored handler runs, or a new ServerRegistrar;
			// handlePostConnect then sets the state to 0.
			if (loginState == 5)
			    {
				Runnable runner = getPostConnectHandler();
				if (runner == null)
				    {
					runner = new ServerRegistrar(this, null);
				    }
				handlePostConnect(runner);
			    }
			// Expired server (state 100) without a pending handler shows the default
			// expired-server alert.
			if (loginState == 100 && getPostConnectHandler() == null)
			    {
				handlePostConnect(new IMMLAlert(this));
			    }
			if (connection != null && connection.isConnected())
			    {
				// Sound sets and an existing notification list are reopened on each connect.
				openSoundSetList(soundSetList, soundSetList);
			    }
			if (notificationList != null)
			    {
				openNotificationList(notificationList);
			    }
			// Logged in: the socket is checked once more and, if it died, the connection drops at
			// once; otherwise the standard properties are requested.
			if (loginState != -1)
			    {
				if (connection == null || !connection.isConnected())
				    {
					CDebug.warn(log, "***UNEXPECTED LOGIN FAILURE*** - Disconnecting...");
					CDebug.info(log, "errMsg = " + errMsg);
					CDebug.info(log, "loginState = " + loginState);
					if (connection != null)
					    {
						CDebug.info(log,
							    "connection.isConnected() = " + connection.isConnected(),
							    new Exception("Stack Trace"));
					    }
					else
					    {
						CDebug.info(log, "connection is null", new Exception("Stack Trace"));
					    }
					disconnect();
					return;
				    }
				initConnectionProperties();
			    }
		    }
		else
		    {
			// Falling edge: negotiated state is forgotten so the next login starts clean.
			postConnectHandler = null;
			serverProtocolVersion = null;
			authType = null;
			availableAuthTypes = null;
			synchronized (properties)
			    {
				// the settings path survives a disconnect
				Object settingsPath = properties.get("settings.path");
				// Pending property listeners are dropped with the cache; their queued callers get
				// no reply.
				properties.clear();
				propertyListeners.clear();
				if (settingsPath != null)
				    {
					properties.put("settings.path", settingsPath);
				    }
			    }
			// On an expired server the sound set list stays open.
			if (loginState != 100)
			    {
				closeSoundSetList();
			    }
			// Users, update registrations, sound sets, extensions, storage types and the disk
			// usage model are all dropped.
			users.popAll();
			updaterMap.clear();
			soundSetList.removeAll();
			extensionList.clear();
			storageTypeList.clear();
			synchronized (diskUsageSemaphore)
			    {
				if (diskUsage != null)
				    {
					diskUsage.clear();
					diskUsage = null;
				    }
				// Counts the semaphore down to zero so the next getDiskUsageModel opens again.
				diskUsageSemaphore.decrement(diskUsageSemaphore.getCount());
			    }
		    }
		// Reset on each change, in either direction.
		setRegisterAtLogin(false);
		String debugStr = toString();
		StringBuilder info = new StringBuilder(54 + debugStr.length());
		info.append(new Date()).append(' ').append(debugStr).append(" is ");
		if (connected)
		    {
			info.append("now");
		    }
		else
		    {
			info.append("no longer");
		    }
		info.append(" connected.");
		CDebug.info(log, info.toString());
		// Listeners run after all the state above is updated.
		fireConnectionChanged();
	    }
    }
    
    protected void userLoggedIn(User usr)
    {
	// Re-registers the map list, which lost its registration on disconnect, then reopens it;
	// openMapList skips its own registration because the list is still marked open.
	if (usr != null && usr.mapListOpen())
	    {
		MapList list = usr.getMapList();
		Map<XMLName, Object> attributes = new HashMap<>(4);
		attributes.put(XMLName.getInstance(KaliUpdate.USER), getUserName(usr));
		addKaliUpdateListener(attributes, list, MapList.KALI_UPDATES);
		openMapList(usr, list);
	    }
    }
    
    protected KaliEventListener saveUserLoginPrefs(String prefPath,
						   User usr,
						   KaliEventListener listener)
    {
	// Overridable; the default saves credentials only after an OK reply.
	return new LoginInfoSaver(prefPath, usr, listener, this);
    }
    
    protected void clearUserLoginPrefs(String prefPath)
    {
	try
	    {
		// Removes the saved node; if removal fails, its two credential values are removed instead.
		if (Preferences.userRoot().nodeExists(prefPath))
		    {
			Preferences userPref = Preferences.userRoot().node(prefPath);
			try
			    {
				userPref.removeNode();
			    }
			catch (BackingStoreException err)
			    {
				CDebug.printStackTrace("Cannot remove user login information from preferences:", err);
				userPref.remove("key");
				userPref.remove("DIGEST-MD5");
			    }
		    }
	    }
	catch (BackingStoreException err2)
	    {
		CDebug.error(log, "Unable to remove old user login information from preferences:", err2);
	    }
    }
    
    protected synchronized void initConnectionProperties()
    {
	// Requested on each login; the raw requests bypass the cache and their listeners store the
	// replies.
	if (connection != null && connection.isConnected())
	    {
		setTagParser("maplist", listParser);
		ProbeListParser probeParser = new ProbeListParser();
		setTagParser("probelist", probeParser);
		setTagParser("probedata", probeParser);
		setTagParser("preflist", new PrefListParser());
		connection.getProperty("illegalfilechars", new IllegalFileCharChecker(null));
		getProperty("imid", new ConnectionPropertyListener("imid"), false);
		connection.getProperty("pref.reportsserver.enabled", new DatabaseEnabledChecker(null));
		getProperty("settings.path", new ConnectionPropertyListener("settings.path"), false);
		// The extension list parser is installed before the request that needs it.
		setTagParser("extensionlist", new ExtensionListParser());
		connection.getProperty("serverextensions", new ExtensionListGetter(extensionList, this, null));
		getProperty("pref.layer2.allowed", new ConnectionPropertyListener("pref.layer2.allowed"), false);
		setTagParser("serverstorage", listParser);
		getProperty("serverstoragetypes", new StorageTypeGetter(storageTypeList, this, null));
		cachePropertyValue("pref.info.sys.name");
		cachePropertyValue("nddmodes");
	    }
    }
    
    protected void fireConnectionChanged()
    {
	// Listeners are copied under the lock and called outside it, so one may remove itself, as
	// DemoTimerStarter does.
	ConnectionListener[] listeners = null;
	synchronized (listenerList)
	    {
		if (listenerList.size() > 0)
		    {
			listeners = listenerList.toArray(new ConnectionListener[listenerList.size()]);
		    }
	    }
	if (listeners != null)
	    {
		for (ConnectionListener listener : listeners)
		    {
			listener.connectionChanged(eventForThis);
		    }
	    }
    }
    
    protected int getNextChildNum()
    {
	// Thread-safe counter: 1 for the first child.
	return numChildren.incrementAndGet();
    }
    
    protected Runnable getPostConnectHandler()
    {
	return postConnectHandler;
    }
    
    protected void handlePostConnect(Runnable runner)
    {
	// Runs synchronously; a registration state becomes 0 afterwards.
	postConnectHandler = runner;
	runner.run();
	if (loginState == 5)
	    {
		loginState = 0;
	    }
    }
    
    protected SocketConnector getSocketConnector()
    {
	SocketConnector sktConn;
	// One connector at a time; it clears this field when it finishes, so a later call starts a new
	// attempt.
	synchronized (this)
	    {
		sktConn = socketConnector;
		if (sktConn == null)
		    {
			sktConn = socketConnector = new SocketConnector(this);
			ThreadPool.runDaemon(socketConnector, address + " Socket");
		    }
	    }
	return sktConn;
    }
    
    protected String[] getSupportedAuthTypes()
    {
	// Overridable table used by login and getNextAuthType.
	return AUTH_TYPES;
    }
    
    protected KaliEventListener getAuthTypeChecker(NonBlockingSemaphore semaphore)
    {
	// Overridable; the default keeps the supported mechanisms from the server's list.
	return new AuthTypeChecker(semaphore);
    }
    
    // Splits a challenge of comma-separated key=value directives, honouring
    // quoted and backslash-escaped values.  Repeated realm directives are
    // collected into one list.  Format problems are stored as the error message.
    protected Object parseChallenge(String challengeStr,
				    String authenticationType,
				    List<String> required,
				    List<String> singles)
    {
	// "realm" is preset to a list, so every realm directive, even the first, is appended to it.
	Map<String, Object> directives = new HashMap<>(16);
	List<String> realmList = new LinkedList<>();
	directives.put("realm", realmList);
	// Delimiters are returned as tokens, so quotes, backslashes, equals signs and commas drive the
	// state machine below.
	StringTokenizer tokenizer = new StringTokenizer(challengeStr, "\\\"=,", true);
	StringBuilder qtdStr = new StringBuilder(16);
	boolean inQuote = false;
	boolean escaped = false;
	String key = null;
	Object value = null;
	String prevToken = null;
	String errorMsg = null;
	while (tokenizer.hasMoreElements() && errorMsg == null)
	    {
		String token = (String)tokenizer.nextElement();
		// The token after a backslash inside quotes is taken literally.
		if (escaped)
		    {
			qtdStr.append(token);
			escaped = false;
		    }
		else if ("\"".equals(token))
		    {
			// A closing quote ends the value; an opening one starts a fresh buffer.
			inQuote = !inQuote;
			if (!inQuote)
			    {
				value = qtdStr.toString();
			    }
			else
			    {
				qtdStr.setLength(0);
			    }
		    }
		else if (inQuote)
		    {
			if ("\\".equals(token))
			    {
				escaped = true;
			    }
			else
			    {
				qtdStr.append(token);
			    }
		    }
		else if ("=".equals(token))
		    {
			// The token before = is the key.
			key = prevToken;
		    }
		else if (",".equals(token) &&
			 key != null &&
			 prevToken != null &&
			 prevToken.length() > 0)
		    {
			// A comma right after a key: the previous token becomes the value.
			value = prevToken;
		    }
		else if (key != null)
		    {
			// Unquoted value following key=.
			value = token;
		    }
		else
		    {
			prevToken = token;
		    }
		// A complete key/value pair is stored, then the state resets. Example:
		// 'realm="a",nonce="xyz",qop=auth' gives {realm=[a], nonce=xyz, qop=auth}.
		if (value != null)
		    {
			if (key == null)
			    {
				// A value without a key means the challenge is malformed.
				String msg = GUIResources.getText("errors",
								  "{0}: authentication challenge is not in the right format:\n{1}");
				errorMsg = MessageFormat.format(msg, authenticationType, challengeStr);
			    }
			else
			    {
				boolean duplicate = directives.containsKey(key);
				if (duplicate)
				    {
					// Repeats of single-valued keys only log a warning; the later value overwrites
					// the earlier.
					if (singles.contains(key))
					    {
						CDebug.warn(log,
							    authenticationType + ": Multiple '" + key
							    + "' directives are not allowed in the authentication challenge:\n"
							    + challengeStr);
					    }
					else if ("realm".equalsIgnoreCase(key))
					    {
						realmList.add(value.toString());
						value = realmList;
					    }
				    }
				directives.put(key, value);
			    }
			prevToken = null;
			key = null;
			value = null;
		    }
	    }
	// An unclosed quote, a dangling key and missing required keys are checked in that order; the
	// first found becomes the error.
	if (errorMsg == null)
	    {
		if (inQuote)
		    {
			String msg = GUIResources.getText("errors",
							  "{0}: Missing end-quote in the authentication challenge:\n{1}");
			errorMsg = MessageFormat.format(msg, authenticationType, challengeStr);
		    }
		else if (key != null)
		    {
			String msg = GUIResources.getText("errors",
							  "{0}: No value found for {1} directive in authentication challenge:\n{2}");
			errorMsg = MessageFormat.format(msg, authenticationType, "'" + key + "'", challengeStr);
		    }
		else
		    {
			Iterator<String> requiredKeys = required.iterator();
			while (requiredKeys.hasNext() && errorMsg == null)
			    {
				String reqKey = requiredKeys.next();
				if (!directives.containsKey(reqKey))
				    {
					String msg = GUIResources.getText("errors",
									  "{0}: No {1} found in the authentication challenge:\n{2}");
					errorMsg = MessageFormat.format(msg, authenticationType, "'" + reqKey + "'", challengeStr);
				    }
			    }
		    }
	    }
	if (errorMsg != null)
	    {
		// The error is kept as the connection's message; the map is returned either way.
		setErrorMessage(errorMsg);
	    }
	return directives;
    }

	/**
	 * Get the next authentication type to try, ordered by strength.
	 *
	 * @param authMode the current authentication mode
	 * @return the next authentication type, or null if none remain
	 */
	protected String getNextAuthType(String authMode) {
		String[] authTypes = getSupportedAuthTypes();

		if (authTypes != null) {
			// Walks AUTH_TYPES from the entry matching authMode; an unavailable entry moves
			// authMode to the next entry, which is tested on the next pass. Example: DIGEST-MD5
			// unavailable moves to the trailing null and returns null.
			for (int i=0; i<authTypes.length && authMode != null; ++i) {
				String auth = authTypes[i];

				// A null entry ends the list.
				if (auth == null) {
					authMode = null;
				} else if (authMode.equalsIgnoreCase(auth)) {
					// availableAuthTypes must be non-null here; the callers check it before
					// calling.
					if (availableAuthTypes.contains(auth)) {
						// Found the next auth type.  Try this one.
						authMode = auth;
						break;
					}

					// This one isn't available.  Try the next.
					authMode = (i < authTypes.length - 1) ? authTypes[i+1] : null;
				} else if (i == authTypes.length - 1) {
					// A name not in the table yields null once the last entry is passed.
					authMode = null;
				}
			}
		} else {
			authMode = null;
		}

		return authMode;
	}

	/**
	 * Called when login completes (success or failure).
	 */
	protected synchronized void loginDone() {
		if (loginDialogListener != null) {
			try {
				Class<? extends ActionListener> clazz = loginDialogListener.getClass();
				// Tells the dialog listener it is finished by reflection, clearing its waiting
				// state; failures are ignored.
				clazz.getMethod("done", (Class[]) null).invoke(loginDialogListener, (Object[]) null);
			} catch (Throwable err1) {
			}
		}

		if (currentUser != null) {
			// Records which mechanism was used, null for a guest or MD5-response login.
			currentUser.setAuthType(authType);
		}

		// Wakes the login thread waiting in initConnection.
		this.notifyAll();
	}

	/**
	 * Handle a Kali response from the server.
	 * Processes login challenges and responses.
	 *
	 * @param evt the Kali response event
	 */
	@Override
	@SuppressWarnings("unchecked")
	public synchronized void handleKaliResponse(KaliResponse evt) {
		int code = evt.getResponseCode();
		User usr = currentUser;

		switch (code) {
		// 201 carries a user name that replaces the current one; realm, password and digest secret
		// are cleared, then it finishes like 200.
		case 201:
			{
				Object value = evt.getValue();
				if (value != null) {
					usr.setName(value.toString());
				}
				usr.setRealm(null);
				usr.setPass(null);
				usr.setSASLDigestMD5_SS(null);
			}
			// Fall through to finish the login.
		case 200:
			// A pending registration (5) survives a successful login so setConnected still runs
			// it.
			if (loginState != 5) {
				loginState = 0;
			}
			loginDone();
			crypt = null;
			break;
		case 301:
			{
				// Authentication challenge.
				if ("ANONYMOUS".equals(authType)) {
					// After an ANONYMOUS attempt is challenged, authType becomes null and the MD5
					// response of OldAuthenticator is used.
					authType = null;
				}

				crypt = evt.getValue();
				List<String> realmList;

				// DIGEST-MD5 and GSSAPI challenges are parsed into directive maps; other
				// mechanisms pass the raw value on.
				if (("DIGEST-MD5".equals(authType) || "GSSAPI".equals(authType)) &&
				 crypt != null) {
					List<String> required = new LinkedList<>();
					List<String> singles = new LinkedList<>();

					if ("DIGEST-MD5".equals(authType)) {
						required.add("nonce");
						singles.add("stale");
						singles.add("maxbuf");
						singles.add("charset");
						singles.add("cipher");
						singles.add("algorithm");
						singles.add("nonce");

						// DIGEST-MD5 challenges are lowercased before parsing, so keys and values
						// are compared in lower case.
						crypt = crypt.toString().toLowerCase();
					} else if (authType == "GSSAPI") {
						required.add("kdc");
						required.add("service");
						singles.add("kdc");
					}

					// The last login error rides along in the map as LOGIN_ERROR, which the
					// Kerberos authenticator reads to know the user must be asked.
					crypt = parseChallenge(crypt.toString(), authType, required, singles);
					if (crypt instanceof Map) {
						((Map<String, Object>)crypt).put("LOGIN_ERROR", loginError);
					}

					// A malformed challenge ends the login with the parser's message.
					if (getErrorMessage() != null) {
						waitingForUserInput = false;
						loginDone();
						return;
					} else if (crypt instanceof Map) {
						realmList = (List<String>)((Map<String, Object>)crypt).get("realm");
					} else {
						realmList = null;
					}

					// A missing algorithm directive is only logged.
					if ("DIGEST-MD5".equals(authType) &&
					 (!(crypt instanceof Map) ||
					  !((Map<String, Object>)crypt).containsKey("algorithm"))) {
						CDebug.warn(log, "DIGEST-MD5: No algorithm found in the digest-challenge:\n" + evt.getValue());
					}
				} else {
					realmList = null;
				}

				// Credentials are missing or the user is already being asked: try saved
				// credentials, then Kerberos, then a dialog.
				if (usr == null || usr.equals(users.getUser()) ||
				 usr.getName() == null ||
				 (usr.getPass() == null && usr.getSASLDigestMD5_SS() == null) ||
				 waitingForUserInput) {
					waitingForUserInput = true;
					String username, realm, pw;
					byte[] ss;

					if (usr == null) {
						username = pw = realm = null;
						ss = null;
					} else {
						username = usr.getName();
						pw = usr.getPass();
						realm = usr.getRealm();
						ss = usr.getSASLDigestMD5_SS();
					}

					// Saved credentials are tried only for a first login the caller allowed, and
					// only when no password or digest secret is known.
					if (pw == null && ss == null && !getUsers().isUser() &&
					 useSavedLogin) {
						// Server realms first, then the placeholder under which logins without a
						// realm were saved.
						List<String> realmsToCheck = new ArrayList<>();
						if (realmList != null) {
							realmsToCheck.addAll(realmList);
						}
						realmsToCheck.add("\\default\\");

						// Starts at the user's realm if known, else at the first candidate; the
						// user's realm is removed from the rest so it is not searched twice.
						if (realm == null) {
							while (realm == null && !realmsToCheck.isEmpty()) {
								realm = realmsToCheck.remove(0);
							}
						} else {
							realmsToCheck.remove(realm);
						}

						if (realm != null) {
							// An empty name matches any saved user.
							if ("".equalsIgnoreCase(username)) {
								username = null;
							}
							Iterator<String> itr = realmsToCheck.iterator();
							Preferences loginPrefs;
							String nameKey, realmKey;
							String thisName, thisPW;
							byte[] thisSS;
							User userMatch;

							// The same preference path authenticate writes to, under this
							// connection's address.
							loginPrefs = Preferences.userRoot().node("/com/dalteren/login/" + CUtils.escapePreferenceNode(getHashString()));
							userMatch = null;
							User bestUser = null;

							nameKey = (username != null) ? CUtils.escapePreferenceNode(username) : null;
							while (realm != null && userMatch == null) {
								realmKey = CUtils.escapePreferenceNode(realm);

								try {
									Preferences realmPrefs, userPrefs;

									if (loginPrefs.nodeExists(realmKey)) {
										realmPrefs = loginPrefs.node(realmKey);

										// An exact name match with a saved password or digest
										// secret wins at once.
										if (nameKey != null &&
										 realmPrefs.nodeExists(nameKey)) {
											userPrefs = realmPrefs.node(nameKey);
											thisName = username;
											thisPW = userPrefs.get("key", null);
											thisSS = userPrefs.getByteArray("DIGEST-MD5", null);

											if (thisPW != null || thisSS != null) {
												userMatch = new User(thisName, thisPW);
												userMatch.setSASLDigestMD5_SS(thisSS);
												userMatch.setRealm(realm);
												userMatch.setSaveInfo(true);
											}
										}

										if (userMatch == null) {
											// Otherwise saved users in this realm are scanned; the
											// latest with credentials becomes bestUser, and it is
											// a match only if no name was given or the names
											// agree.
											String[] names = realmPrefs.childrenNames();

											for (int i=0; i<names.length && userMatch == null; ++i) {
												thisName = names[i];
												if (thisName == null || thisName.length() == 0) {
													thisName = "\\default\\";
												}
												String childKey = CUtils.escapePreferenceNode(thisName);

												if (realmPrefs.nodeExists(childKey)) {
													userPrefs = realmPrefs.node(childKey);
													thisPW = userPrefs.get("key", null);
													thisSS = userPrefs.getByteArray("DIGEST-MD5", null);

													if (thisPW != null || thisSS != null) {
														bestUser = new User(thisName, thisPW);
														bestUser.setSASLDigestMD5_SS(thisSS);
														bestUser.setRealm(realm);
														bestUser.setSaveInfo(true);

														if (username == null ||
														 bestUser.getName().equalsIgnoreCase(username)) {
															userMatch = bestUser;
														}
													}
												}
											}
										}
									}
								} catch (BackingStoreException err) {
								}

								if (itr.hasNext()) {
									realm = itr.next();
								} else {
									realm = null;
								}
							}

							// No name given and no match: the last saved user found is used.
							if (username == null && userMatch == null &&
							 bestUser != null &&
							 (bestUser.getSASLDigestMD5_SS() != null ||
							  bestUser.getPass() != null)) {
								userMatch = bestUser;
							}

							// Logs in with saved credentials without a dialog.
							if (userMatch != null) {
								waitingForUserInput = false;
								currentUser = userMatch;
								authenticate(userMatch, realmList, authType, crypt, this);
								return;
							}
						}
					}

					// Kerberos may succeed from the ticket cache, so it is tried before prompting.
					if ("GSSAPI".equals(authType)) {
						waitingForUserInput = false;
						currentUser = usr;
						authenticate(usr, realmList, authType, crypt, this);
						break;
					}

					// A dialog is already open and there is no new error to show, so this reply
					// waits for it.
					if (loginDialogListener != null && loginError == null) {
						// The loginDialogListener is already handling this.
						return;
					}

					getLoginInfo(usr, realmList, null);
				} else {
					authenticate(usr, realmList, authType, crypt, this);
				}
			}
			break;
		case 406:
			{
				// Authentication mechanism rejected.
				// Try another one if available.
				if (authType != null && availableAuthTypes != null) {
					availableAuthTypes.remove(authType);
					authType = getNextAuthType(authType);

					String errorMessage = evt.getValue().toString();
					if (errorMessage != null && errorMessage.trim().length() > 0) {
						loginError = errorMessage;
					}

					try {
						connection.login(null, authType, this);
						break;
					} catch (IOException err) {
					}
				}

				authType = null;
				crypt = null;
				setErrorMessage(GUIResources.getText("errors", "No shared authentication mechanism."));
				loginDone();
			}
			break;
		case 307:
			{
				Object value = evt.getValue();
				if (value != null) {
					usr.setName(value.toString());
				}
				usr.setRealm(null);
				usr.setPass(null);
				usr.setSASLDigestMD5_SS(null);
				if (loginState != 5) {
					loginState = 100;
				}
				loginDone();
				crypt = null;
			}
			break;
		case 401:
			if (authType == null) {
				setErrorMessage(evt.getValue().toString());
				loginDone();
				break;
			}
			if (availableAuthTypes != null) {
				availableAuthTypes.remove(authType);
				authType = getNextAuthType(authType);
			} else {
				authType = null;
			}
			// Fall through to log in again with the next authentication type.
		case 303:
		case 305:
			{
				boolean wasWaitingForInput = waitingForUserInput;

				try {
					waitingForUserInput = waitingForUserInput || code != 401;

					String errorMessage = evt.getValue().toString();
					if (errorMessage == null || errorMessage.trim().length() == 0) {
						errorMessage = GUIResources.getText("errors", "Invalid login.");
					}
					loginError = errorMessage;

					String username;
					if (authType != null && !"ANONYMOUS".equals(authType)) {
						username = null;
					} else {
						username = usr.getName();
					}

					synchronized (this) {
						connection.login(username, authType, this);
						return;
					}
				} catch (IOException err) {
					waitingForUserInput = wasWaitingForInput;
				}

				setErrorMessage(evt.getValue().toString());
				loginDone();
			}
			break;
		case 600:
			authType = null;
			crypt = null;
			setErrorMessage(evt.getValue().toString());

			connection.logout(usr.getName());
			loginDone();
			break;
		default:
			setErrorMessage(evt.getValue().toString());
			loginDone();
		}
	}

	/**
	 * Handle a Kali update from the server.
	 * Routes the update to registered listeners.
	 *
	 * @param update the Kali update to handle
	 */
	@Override
	public void handleKaliUpdate(KaliUpdate update) {
		int ID = update.getType();
		Iterable<KaliEventListener> listeners;

		KaliAttributes attributes = update.getAttributes();

		if (attributes != null) {
			String userName = attributes.getValue(KaliUpdate.USER);
			if (userName != null) {
				attributes.put(XMLName.getInstance(KaliUpdate.USER), userName.toLowerCase());
			}
		}

		listeners = getKaliUpdateListeners(update.getTargetID(), attributes, ID);
		if (listeners == null || !listeners.iterator().hasNext()) {
			listeners = getKaliUpdateListeners(null, attributes, ID);
		}

		dispatchKaliUpdate(update, listeners);
	}

	/**
	 * Dispatch a Kali update to the registered listeners.
	 *
	 * @param update the update to dispatch
	 * @param updaters the listeners to receive the update
	 */
	protected void dispatchKaliUpdate(KaliUpdate update, Iterable<KaliEventListener> updaters) {
		if (updaters != null) {
			int ID = update.getType();

			for (KaliEventListener updater : updaters) {
				if (updater == this) {
					String msg = (update.getValue() != null) ? update.getValue().toString() : "";

					if (ID == KaliUpdate.DISCONNECT_ID) {
						if (loginState == -1) {
							setErrorMessage(msg);
							synchronized (this) {
								this.notifyAll();
							}
						} else if (!connected && isConnecting()) {
							setErrorMessage(msg);
							if (loginState == 0) {
								loginState = -1;
							}
						} else {
							// We have been disconnected.
							KaliAttributes options = update.getAttributes();
							if (options == null || !Boolean.valueOf(options.get("retry"))) {
								synchronized (this) {
									reconnecting = true;
								}
							}
							disconnect("KU_goodbye: " + msg, true);
						}
					} else if (ID == KaliUpdate.DONE_ID) {
						// Shutting down.
						disconnect(msg);
					} else if (ID == KaliUpdate.ALERT) {
						String title = MessageFormat.format(GUIResources.getText("errors", "Alert from {0}"), getName());
						KaliAttributes options = update.getAttributes();
						IMMLPane message = null;
						List<String> labels = new LinkedList<>();
						List<String> actions = new LinkedList<>();
						String defaultButton = null;
						String closeAction = null;
						String status = msg;

						if (options != null) {
							Object value;

							value = options.get("title");
							if (value != null) {
								title = (String)value;
							}

							value = options.get("imml");
							if ("true".equals(value)) {
								message = new IMMLPane(true);
								message.setCursor(null);
								message.setOpaque(false);
								message.setText(status);
								message.setSize(message.wrapToWidth(400));

								Border border = message.getBorder();
								Insets insets;
								if (border != null) {
									insets = border.getBorderInsets(message);
									insets.right += 4;
								} else {
									insets = new Insets(0, 0, 0, 4);
								}
								message.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
							}

							value = options.get("buttons");
							if (value != null) {
								String buttonList = (String)value;
								int comma, index;
								String buttonLabel, buttonAction;

								index = 0;
								comma = buttonList.indexOf(',', index);

								while (comma > 0) {
									buttonLabel = buttonList.substring(index, comma++);
									index = buttonLabel.indexOf('#', 0);
									if (index >= 0) {
										buttonAction = buttonLabel.substring(index + 1);
										buttonLabel = buttonLabel.substring(0, index);
									} else {
										buttonAction = null;
									}

									labels.add(buttonLabel);
									actions.add(buttonAction);

									index = comma;
									comma = buttonList.indexOf(',', index);
								}

								value = options.get("default");
								defaultButton = (value != null) ? (String)value : null;
							}

							if (CUtils.isMac) {
								Collections.reverse(labels);
								Collections.reverse(actions);
							}

							value = options.get("onclose");
							if (value != null) {
								closeAction = (String)value;
							}
						}

						if (message != null) {
							IMMLAlert alert = new IMMLAlert(this, title, message, labels.toArray(), actions.toArray(), defaultButton, closeAction);
							message.addHyperlinkListener(alert);
							message.disableImplicitUrlHyperlinks();
							if (loginState == -1) {
								postConnectHandler = alert;
								alert.setSemaphore(loginSemaphore);
							}
							alert.showLater();
						} else {
							int eol = status.indexOf('\n', 0);
							String reason = null;

							if (eol >= 0) {
								reason = status.substring(eol + 1).trim();
								status = status.substring(0, eol);
							}
							OptionDialogFactory.showMessageDialogLater(null, status, reason, title, JOptionPane.WARNING_MESSAGE);
						}
					} else if (ID == KaliUpdate.PROPERTY_CHANGE2) {
						KaliAttributes attributes = update.getAttributes();

						if (attributes != null) {
							String changedProperty, newValue;
							Object oldValue;

							changedProperty = attributes.get("property");
							newValue = attributes.get("newval");

							synchronized (properties) {
								oldValue = properties.remove(changedProperty);
								propertyListeners.remove(changedProperty);
							}

							if ("detectionmap.autodiscovery.status".equals(changedProperty)) {
								onDetectionMapStatusUpdate(newValue);
							} else if (changedProperty != null) {
								firePropertyChange(changedProperty, oldValue, newValue);
							}
						}
					} else if (ID == KaliUpdate.PROPERTY_CHANGE) {
						KaliAttributes attributes = update.getAttributes();

						if (attributes != null) {
							String changedProperty = attributes.get("property");
							Object oldValue;

							synchronized (properties) {
								oldValue = properties.remove(changedProperty);
								propertyListeners.remove(changedProperty);
							}

							if ("pref.reportsserver.enabled".equals(changedProperty)) {
								serverReportsData = !serverReportsData;
								synchronized (this) {
									connection.getProperty("pref.reportsserver.enabled", new DatabaseEnabledChecker(null));
								}
							} else if ("pref.layer2.allowed".equals(changedProperty)) {
								synchronized (this) {
									connection.getProperty("pref.layer2.allowed", new ConnectionPropertyListener("pref.layer2.allowed"));
								}
							} else if ("serverextensions".equals(changedProperty)) {
								setTagParser("extensionlist", new ExtensionListParser());
								synchronized (this) {
									connection.getProperty("serverextensions", new ExtensionListGetter(extensionList, this, null));
								}
							} else if ("imid".equals(changedProperty)) {
								synchronized (this) {
									connection.getProperty("imid", new ConnectionPropertyListener("imid"));
								}
							} else if ("serverstoragetypes".equals(changedProperty)) {
								synchronized (this) {
									setTagParser("serverstorage", listParser);
									getProperty("serverstoragetypes", new StorageTypeGetter(storageTypeList, this, null));
								}
							} else if (changedProperty != null) {
								firePropertyChange(changedProperty, oldValue, null);
							}
						}
					}

					update.dispose();
					continue;
				} else if (updater != null) {
					updater.handleKaliUpdate(update);
				}
			}
		} else {
			if (connected)
				CDebug.warn(log, "No updater registered for " + update);
		}
	}

	// ---- nested class from IMConnection.8.java



//##########
//#                STATICS                        Static inner classes
//##########
	private static class ReferenceListIterator<T> implements Iterator<T>
	{
		private final Iterator<Reference<T>> itr;
		private T value;

		ReferenceListIterator(Iterator<Reference<T>> i)
		{
			itr = i;
		}

		public boolean hasNext()
		{
			while (value == null && itr.hasNext())
			{
				Reference<T> ref = itr.next();
				if (ref != null)
				{
					value = ref.get();
					if (value == null)
						itr.remove();
				}
			}
			return (value != null);
		}

		public T next() throws NoSuchElementException
		{
			T nextValue = value;
			if (nextValue == null)
				throw new NoSuchElementException();
			value = null;
			return nextValue;
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
}


//##########
//#                INSTANCE                        Instance methods
//##########
	public boolean isMapEditable(Object mapID)
	{
		boolean editableMap = false;

		if (mapID != null)
		{
			UserStack userStack = getUsers();

			synchronized (userStack)
			{
				int numUsers = userStack.getUserLevel() + 1;

				for (int i = 0; (i < numUsers) && !editableMap; i++)
				{
					User u = userStack.getUser(i);
					if (u.mapListOpen())
					{
						MapList maplist = u.getMapList();
						if (maplist != null)
						{
							MapListEntry entry = maplist.findID(mapID);
							if (entry != null)
								editableMap = entry.isEditable();
						}
					}
				}
			}
		}

		return editableMap;
	}

	public boolean isDetectionMap(Object mapID)
	{
		boolean isDetectionMap = false;

		if (mapID != null)
		{
			UserStack userStack = getUsers();

			synchronized (userStack)
			{
				int numUsers = userStack.getUserLevel() + 1;

				for (int i = 0; (i < numUsers) && !isDetectionMap; i++)
				{
					User u = userStack.getUser(i);
					if (u.mapListOpen())
					{
						MapList maplist = u.getMapList();
						if (maplist != null)
						{
							MapListEntry entry = maplist.findID(mapID);
							if (entry != null)
								isDetectionMap = entry.isDetectionMap();
						}
					}
				}
			}
		}

		return isDetectionMap;
	}

	public com.dalteren.intermapper.Map getOpenMapByID(Object id)
	{
		com.dalteren.intermapper.Map openMap;
		synchronized (openMaps)
		{
			openMap = getOpenMapByID(openMaps, id);
		}
		return openMap;
	}

	public Iterator<com.dalteren.intermapper.Map> getOpenMaps()
	{
		return new ReferenceListIterator<com.dalteren.intermapper.Map>(openMaps.iterator());
	}

	public MapState getMapState(Object mapID)
	{
		return MapState.getMapState(this, mapID);
	}

	protected String createDefaultLoginMessage()
	{
		String servername = getName();

		String msg = GUIResources.getText ("errors", "Authorization is required for {0}.");
		return MessageFormat.format (msg, servername);
	}

	protected void getLoginInfo(User usr, List<String> realmList, AuthenticatorFactory	authenticatorFactory)
	{
		Class<?> login;

		try
		{
			if (loginDialogListener == null)
			{
				loginDialogListener = (ActionListener)Class.forName("com.dalteren.intermapper.net.IMConnection$LoginDialogListener")
						.getDeclaredConstructor(new Class[] { IMConnection.class, List.class, AuthenticatorFactory.class })
						.newInstance(new Object[] { this, realmList, authenticatorFactory });
			}

			final String className = "com.dalteren.intermapper.LoginDialog";
			login = Class.forName(className);
			Integer configuration = getStoreCred();

			try
			{
				Method m = login.getMethod("setConfiguration", new Class [] { Integer.class });
				m.invoke(null, new Object [] { configuration });
			}
			catch (Throwable t) {}

			login.getMethod("getUserAndPass", new Class [] { Frame.class, Component.class, Object.class, Object.class, Icon.class, User.class, List.class, ActionListener.class })
				.invoke(null, new Object [] { null, null, createDefaultLoginMessage(), loginError, loginError != null ? UIManager.getIcon("OptionPane.warningIcon") : null, usr, realmList, loginDialogListener });
		}
		catch (final Throwable t)
		{
			Throwable cause = t;
			if (AppInfo.getApplet() == null)
			{
				if (cause instanceof InvocationTargetException)
					cause = ((InvocationTargetException)cause).getTargetException();

				if (!(cause instanceof HeadlessException))
					CDebug.printStackTrace(cause);
			}

			waitingForUserInput = false;
			setErrorMessage(createDefaultLoginMessage());
			loginDone();
		}
		finally
		{
			loginError = null;
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);

		changeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String property, PropertyChangeListener listener)
	{
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);

		synchronized (properties)
		{
			if (!properties.containsKey(property))
			{
				properties.put(property, null);
			}
		}
		changeSupport.addPropertyChangeListener(property, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		if (changeSupport != null)
			changeSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String property, PropertyChangeListener listener)
	{
		if (changeSupport != null)
			changeSupport.removePropertyChangeListener(property, listener);
	}

	protected void firePropertyChange(String property, Object oldValue, Object newValue)
	{
		if (changeSupport != null)
			changeSupport.firePropertyChange(property, oldValue, newValue);
	}

	protected void addChildConnection(IMConnection childConnection)
	{
		if (connection != null)
			childConnections.add(new WeakReference<IMConnection>(childConnection));
	}

	public Iterator<Reference<IMConnection>> getChildConnections()
	{
		return childConnections.iterator();
	}

	protected synchronized SocketConnection getDataConnection()
	{
		SocketConnection conn;
		if (dataConnection != null && dataConnection.isConnected())
		{
			// Existing data connection is ready for use
			conn = dataConnection;
		}
		else
		{
			dataConnection = null;
			// Request a new data connection unless one is already being opened
			// or three attempts in a row have failed
			if (!openingDataConnection && checkConnection() && dataConnectionFailures < 3)
			{
				openingDataConnection = true;
				getProperty("temporaryotp", new DataConnectionCreator(this), false);
				CDebug.debug(log, "Requested temporaryotp for data connection: " + new Date());
			}
			// Use the main connection meanwhile
			conn = connection;
		}
		return conn;
	}

	protected synchronized void setDataConnection(SocketConnection conn, boolean failure)
	{
		if (conn == dataConnection)
			return;

		if (dataConnection != null)
		{
			dataConnection.setCloseOnFinalize(true);
			dataConnection.setKeepAlive(false);
		}

		dataConnection = conn;
		openingDataConnection = false;

		if (failure)
			dataConnectionFailures++;
		else if (dataConnection != null)
		{
			dataConnectionFailures = 0;
			prefetchExtensions();
		}
	}

	protected synchronized void prefetchExtensions()
	{
		SocketConnection dataConn = getDataConnection();
		if (dataConn != null && dataConn != connection)
		{
			for (ExtensionInfo extInfo : extensionList)
			{
				if (extInfo != null && extInfo.shouldPrefetch())
				{
					Iterator<ContextInfo> contexts = extInfo.getContexts();
					while (contexts.hasNext())
					{
						ContextInfo ctxtInfo = contexts.next();
						if (ctxtInfo != null)
						{
							String className = ctxtInfo.getExtensionClass();
							if (className != null)
								ExtensionCache.loadExtension(this, extInfo.getID(), className, null);
						}
					}
				}
			}
		}
	}

	private static com.dalteren.intermapper.Map getOpenMapByID(final List<Reference<com.dalteren.intermapper.Map>> maps, final Object idObj)
	{
		if (idObj != null && !maps.isEmpty())
		{
			for (ListIterator<Reference<com.dalteren.intermapper.Map>> itr = maps.listIterator(); itr.hasNext();)
			{
				Reference<com.dalteren.intermapper.Map> ref = itr.next();
				com.dalteren.intermapper.Map m = ref.get();
				if (m == null)
					itr.remove();
				else if (idObj.equals(m.getID()))
					return m;
			}
		}
		return null;
	}

	// ---- nested class from IMConnection.8.java


	/**
		Handles the result of the login dialog shown by
		{@link #getLoginInfo}.
	**/
	protected class LoginDialogListener implements ActionListener
	{
		private final AuthenticatorFactory	authenticatorFactory;
		private final List<String>			realmList;
		private volatile LoginDialog		login;

		LoginDialogListener(final List<String> realms, AuthenticatorFactory factory)
		{
			realmList = realms;
			authenticatorFactory = factory;
		}

		public void actionPerformed (ActionEvent evt)
		{
			login = (LoginDialog)evt.getSource();
			User usr = login.getUser();
			try
			{
				synchronized (IMConnection.this)
				{
					if (usr != null && !getUsers().isUser(usr))
					{
						if (crypt != null)
						{
							currentUser = usr;
							if (connection.isConnected())
							{
								authenticate(usr, realmList, authType, crypt, IMConnection.this, authenticatorFactory);
								return;
							}
						}
						// No challenge or no connection: fall through and finish below.
					}
					else
					{
						setErrorMessage(CANCEL_MESSAGE);
						crypt = null;
						authType = null;
					}
					done();
					IMConnection.this.notifyAll();
				}
			}
			finally
			{
				login.releaseLock(this);
			}
		}

		public void done()
		{
			synchronized (IMConnection.this)
			{
				waitingForUserInput = false;
				loginDialogListener = null;
			}
		}
}


	// ---- nested class from IMConnection.8.java


	private class ProtocolChecker implements KaliEventResponder
	{
		private final Version MAX_VERSION = new Version("2.9");
		private final Version MIN_VERSION = new Version(SocketConnection.MIN_PROTOCOL_VERSION);

		private int numResponses;
		private Version serverProtoVersion;
		private int versionTry;
		private String origErrMsg;

		int getResponseCount()
		{
			synchronized (IMConnection.this)
			{
				return numResponses;
			}
		}

		Version getProtocolVersion()
		{
			synchronized (IMConnection.this)
			{
				return serverProtoVersion;
			}
		}

		public void handleKaliResponse(KaliResponse evt)
		{
			synchronized (IMConnection.this)
			{
				numResponses++;

				String errorMessage = null;

				if (evt.getResponseCode() == KaliResponse.OK)
				{
					Version serverProtocol = new Version(evt.getValue().toString());
					CDebug.info(log, "Server Protocol = " + serverProtocol);

					if (!MAX_VERSION.equals(serverProtocol))
					{
						int compare = MIN_VERSION.compareTo(serverProtocol);
						if (compare > 0)
						{
							String s = GUIResources.getText("errors", "The server \"{0}\" is too old to work with this version of {1}.");
							errorMessage = MessageFormat.format(s, new Object[] { getName(), AppInfo.getAppName() });
						}
						else if (compare < 0)
						{
							compare = SocketConnection.getProtocolVersionIndex(serverProtocol.toString());
							if (compare < 0)
							{
								String s = GUIResources.getText("errors", "This version of {0} is too old to work with this server.");
								errorMessage = MessageFormat.format(s, AppInfo.getAppName());
							}
						}
					}

					versionTry = 0;
					serverProtoVersion = serverProtocol;
				}
				else
				{
					errorMessage = evt.getValue().toString();
					if (versionTry == 0)
						origErrMsg = errorMessage;

					if (evt.getResponseCode() == KaliResponse.UNKNOWN_VERSION)
					{
						if (versionTry < SocketConnection.LEGAL_PROTOCOL_VERSIONS.length)
						{
							try
							{
								version(SocketConnection.LEGAL_PROTOCOL_VERSIONS[versionTry++], this);
								return; // Try again
							}
							catch (IOException exc)
							{
							}
						}
						else
						{
							versionTry = 0;
							errorMessage = origErrMsg;
						}
					}
				}

				synchronized (ERROR_MSG_LOCK)
				{
					if (errorMessage == null)
						errorMessage = getErrorMessage();

					setErrorMessage(errorMessage);
				}
				IMConnection.this.notifyAll();
			}
		}
}


	// ---- nested class from IMConnection.8.java


	/**
		AuthTypeChecker parses the comma-separated list of authentication
		types returned by the server and, while unauthenticated, keeps
		the ones this client supports.
	**/
	private class AuthTypeChecker implements KaliEventResponder
	{
		private final NonBlockingSemaphore semaphore;

		AuthTypeChecker(final NonBlockingSemaphore sema)
		{
			semaphore = sema;
			semaphore.increment();
		}

		public void handleKaliResponse(KaliResponse evt)
		{
			int response = evt.getResponseCode();
			List<String>		authMechanisms = new LinkedList<String>();

			if (response == KaliResponse.OK)
			{
				String types = (String)evt.getValue();
				if (types != null)
				{
					int index = 0;
					int comma = types.indexOf(',', index);
					while (index >= 0)
					{
						String auth;
						if (comma < 0)
						{
							auth = types.substring(index);
						}
						else
						{
							auth = types.substring(index, comma++);
						}

						if (auth.equalsIgnoreCase("DIGEST-MD5"))
						{
							authMechanisms.add("DIGEST-MD5");
						}
						else if (auth.equalsIgnoreCase("ANONYMOUS"))
						{
							authMechanisms.add("ANONYMOUS");
						}
						else if (auth.equalsIgnoreCase("PLAIN"))
						{
							authMechanisms.add("PLAIN");
						}
						else if (auth.equalsIgnoreCase("GSSAPI"))
						{
							authMechanisms.add("GSSAPI");
						}
						
						index = comma;
						comma = types.indexOf(',', index);
					}
				}
			}

			if (loginState == -1)
				availableAuthTypes = authMechanisms;

			semaphore.decrement();
		}
}


	// ---- nested class from IMConnection.8.java


	/**
		SerialChecker handles the server's response to the client's
		registration. A 408 response starts demo mode and, for a pooled
		client id, sends the id again without its "POOL-" prefix.
	**/
	private static class SerialChecker implements KaliEventResponder
	{
		private final NonBlockingSemaphore	semaphore;
		private final IMConnection			imc;

		SerialChecker(IMConnection conn, NonBlockingSemaphore sema)
		{
			imc = conn;
			semaphore = sema;
			semaphore.increment();
		}

		public void handleKaliResponse(KaliResponse evt)
		{
			final String errorMessage;

			int responseCode = evt.getResponseCode();

			if (responseCode == 200)
			{
				errorMessage = null;
			}
			else if (responseCode == 408)
			{
				DemoTimerStarter demoStarter = new DemoTimerStarter(imc);
				if (!imc.isConnected() && imc.isConnecting())
					imc.addConnectionListener(demoStarter);
				else
					EventQueue.invokeLater(demoStarter);

				errorMessage = null;

				String clientIDStr = imc.clientID;
				if (clientIDStr.startsWith("POOL-"))
				{
					clientIDStr = clientIDStr.substring("POOL-".length());
					imc.clientID = clientIDStr;
					semaphore.increment();
					imc.connection.setProperty("clientid", clientIDStr, this);
				}
			}
			else
			{
				errorMessage = evt.getValue().toString();
			}

			synchronized (imc.ERROR_MSG_LOCK)
			{
				if (imc.getErrorMessage() == null)
					imc.setErrorMessage(errorMessage);
			}
			semaphore.decrement();
		}
}


	// ---- nested class from IMConnection.9.java


	private class DatabaseEnabledChecker implements KaliEventResponder {
		private final NonBlockingSemaphore semaphore;

		DatabaseEnabledChecker(final NonBlockingSemaphore sema) {
			semaphore = sema;
			if (semaphore != null) {
				semaphore.increment();
			}
		}

		public void handleKaliResponse(KaliResponse evt) {
			boolean reporting;
			if (evt.getResponseCode() == KaliResponse.OK) {
				Object value = evt.getValue();
				if (value instanceof Map) {
					Map<?, ?> valueMap = (Map) value;
					value = valueMap.get("pref.reportsserver.enabled");
				}
				if (value == null) {
					value = Boolean.FALSE;
				}
				reporting = Boolean.valueOf(value.toString());
			} else {
				reporting = false;
			}
			if (semaphore != null) {
				semaphore.decrement();
			}
			serverReportsData = reporting;
			setClientProperty("pref.reportsserver.enabled", Boolean.toString(reporting));
		}
}


	protected final void setLocale(NonBlockingSemaphore semaphore) {
		String s = Locale.getDefault().toString();
		connection.setProperty("locale", s, new LocaleSetter(log, semaphore, s));
	}

	// ---- nested class from IMConnection.9.java


	private static final class LocaleSetter implements KaliEventResponder {
		private final NonBlockingSemaphore semaphore;
		private final String log;
		private final String desiredLocale;

		LocaleSetter(String address, NonBlockingSemaphore sema, String desiredLocale) {
			log = address;
			semaphore = sema;
			this.desiredLocale = desiredLocale;
			semaphore.increment();
		}

		public void handleKaliResponse(KaliResponse evt) {
			String msg;
			if (evt.getResponseCode() != KaliResponse.OK) {
				msg = "Could not set server locale to \"" + desiredLocale + "\".";
			} else {
				msg = "Server locale set to \"" + desiredLocale + "\"";
			}
			Object value = evt.getValue();
			if (value != null) {
				msg += "\n" + value.toString();
			}
			CDebug.info(log, msg);
			semaphore.decrement();
		}
}


	// ---- nested class from IMConnection.9.java



	private static class PropertyListenerProxy implements KaliEventResponder {
		private final String property;
		private Map<String, Object> cache;
		private Map<String, List<KaliEventListener>> listenersCache;

		PropertyListenerProxy(String key, Map<String, Object> propertyCache, Map<String, List<KaliEventListener>> lCache) {
			property = key;
			cache = propertyCache;
			listenersCache = lCache;
		}

		public void handleKaliResponse(final KaliResponse evt) {
			List<KaliEventListener> listeners;
			if (evt.getResponseCode() != KaliResponse.OK) {
				KaliDebug.handleError(evt);
				synchronized (cache) {
					listeners = listenersCache.remove(property);
				}
			} else {
				Object value = evt.getValue();
				synchronized (cache) {
					cache.put(property, value);
					listeners = listenersCache.remove(property);
				}
			}
			if (listeners != null) {
				Iterator<KaliEventListener> it = listeners.iterator();
				KaliEventListener l;
				while (it.hasNext()) {
					l = it.next();
					if (l != null) {
						l.handleKaliResponse(evt);
					}
				}
				listeners.clear();
			}
			cache = null;
			listenersCache = null;
		}
}


	// ---- nested class from IMConnection.9.java


	public static abstract class LookupListener implements KaliEventResponder {
		protected String host;
		protected int subnetMask;

		@SuppressWarnings("unused")
		protected LookupListener() {
			this(null);
		}

		protected LookupListener(String hostname) {
			this(hostname, -1);
		}

		@SuppressWarnings("SameParameterValue")
		protected LookupListener(String hostname, int mask) {
			setAddress(hostname);
			setMask(mask);
		}

		public void setMask(int mask) {
			subnetMask = mask;
		}

		public void setAddress(String addr) {
			host = addr;
		}

		public void handleKaliResponse(KaliResponse evt) {
			String addr = host;
			String value = (String) evt.getValue();
			String error = null;
			switch (evt.getResponseCode()) {
				case KaliResponse.OK:
					addr = value;
					break;

				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNIMPLEMENTED:
					error = value;
					if (error == null) {
						error = GUIResources.getText("errors", "{0} not found.");
						error =
								MessageFormat.format(
										error,
										"'"
												+ addr
												+ "'"
								);
					}
					break;

				default:
					KaliDebug.handleError(evt);
					error = value;
			}
			gotAddress(addr, error);
		}

		public abstract void gotAddress(String addr, String errorMessage);
}


	// ---- nested class from IMConnection.9.java


	private static class StorageTypeGetter implements KaliEventResponder {
		private final IMConnection connection;
		private final List<ServerStorageType> storageTypes;
		private final NonBlockingSemaphore semaphore;

		StorageTypeGetter(List<ServerStorageType> list, IMConnection conn, NonBlockingSemaphore sema) {
			storageTypes = list;
			connection = conn;
			semaphore = sema;
			if (semaphore != null) {
				semaphore.increment();
			}
		}

		@SuppressWarnings("unchecked")
		public void handleKaliResponse(KaliResponse evt) {
			connection.removeTagParser("serverstorage");
			storageTypes.clear();
			if (evt.getResponseCode() == KaliResponse.OK) {
				Object value = evt.getValue();
				if (value instanceof List) {
					List<Map<String, String>> items = (List<Map<String, String>>) value;
					Map<String, String> item;
					ServerStorageType entry;
					String name;
					for (Iterator<Map<String, String>> it = items.iterator(); it.hasNext(); ) {
						item = it.next();
						name = item.get("name");
						entry = new ServerStorageType(
								item.get("id"),
								(name != null ? name : ""),
								item.get("tip"),
								Boolean.parseBoolean(item.get("exportable"))
						);
						storageTypes.add(entry);
					}
				}
			}
			if (semaphore != null) {
				semaphore.decrement();
			}
			connection.firePropertyChange("serverstoragetypes", null, storageTypes);
		}
}


	// ---- nested class from IMConnection.9.java


	private static class ServerRegistrar implements Runnable, KaliEventResponder {
		protected static final Object lock = new Object();
		protected static CGenericDialog dialog;
		protected final IMConnection connection;
		protected final Component component;
		protected final IMMLAlert immlAlertForTrial;
		protected final Runnable cancelListener;

		ServerRegistrar(IMConnection conn, IMMLAlert alertForTrial, Runnable listener) {
			this(conn, null, alertForTrial, listener);
		}

		ServerRegistrar(IMConnection conn, Runnable listener) {
			this(conn, null, null, listener);
		}

		ServerRegistrar(IMConnection conn, Component comp, IMMLAlert alertForTrial, Runnable listener) {
			connection = conn;
			component = comp;
			immlAlertForTrial = alertForTrial;
			cancelListener = listener;
		}

		public void run() {
			if (connection.openServerSettings(this)) {
				showServerRegistrationWindow();
			}
		}

		@SuppressWarnings("fallthrough")
		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();
			if (error == 402) {
				synchronized (lock) {
					if (dialog != null) {
						error = 200;
					}
				}
			}
			if (error != 200) {
				String msg = null;
				String reason = null;
				switch (error) {
					case 401:
						msg = (String) evt.getValue();
						if (msg != null) {
							int eol;
							if ((eol = msg.indexOf('\n', 0)) > 0) {
								reason = msg.substring(eol + 1);
								msg = msg.substring(0, eol);
								break;
							}
						}
					case 402:
					case 405:
					case 406:
						msg = GUIResources.getText("errors", "Unable to open server settings for {0}.");
						msg =
								MessageFormat.format(
										msg,
										connection
								);
						reason = (String) evt.getValue();
						break;

					case 599:
						break;

					default:
						KaliDebug.handleError(evt);
				}

				if (msg != null) {
					OptionDialogFactory.showMessageDialog(null, msg, reason, connection.toString(), 0);
				}

				if (connection.loginState != 0) {
					connection.disconnect();
				}
			} else {
				showServerRegistrationWindow();
			}

		}

		private void showServerRegistrationWindow() {
			Runnable runner;
			synchronized (lock) {
				if (dialog == null) {
					runner = new Runnable() {
						public void run() {
							boolean alreadyOpen;
							boolean isUbuntu = CUtils.isLinux;
							if (immlAlertForTrial == null) {
								final ServerRegisterDialog2 registerDialog;
								synchronized (lock) {
									alreadyOpen = (dialog != null);
									if (!alreadyOpen) {
										Chooser parentFrame = null;
										if (CUtils.isLinux)
										{
											parentFrame = Chooser.ensureNormalIfShowing();
										}
										dialog =
												new ServerRegisterDialog2(
														parentFrame, connection,
														null, (byte) 2);
										if (isUbuntu) {
											WelcomeWindow welcomeWindow = WelcomeWindow.getInstance();
											if (welcomeWindow != null) {
												welcomeWindow.setKnownTopDialog(dialog);
											} else {
												WelcomeWindow.setStaticKnownTopDialog(dialog);
											}
										}
									}
									registerDialog = (ServerRegisterDialog2) dialog;
								}
								if (alreadyOpen) {
									registerDialog.setAlwaysOnTop(true);
									registerDialog.toFront();
								} else {
									if (component == null) {
										registerDialog.setLocationRelativeTo(null);
									}
									registerDialog.addActionListener(
											new ActionListener() {
												// do the nasty dirty thing and remove ourselves, just close the
												// connection, tell the caller we are done
												public void actionPerformed(ActionEvent e) {
													registerDialog.removeActionListener(this);

													connection.closeServerSettings();
													if (registerDialog.wasCancelled() && cancelListener != null) {
														cancelListener.run();
														WelcomeWindow.hideWelcomeWindow();
													}

													synchronized (lock) {
														dialog = null;
													}
												}
											}
									);


									registerDialog.setVisible(true);

									registerDialog.setAlwaysOnTop(true);
									registerDialog.toFront();
								}
							} else {
								final WebTrialLicenseDialog trialDialog;
								synchronized (lock) {
									alreadyOpen = (dialog != null);
									if (!alreadyOpen) {
										Chooser parentFrame = null;
										if (CUtils.isLinux)
										{
											parentFrame = Chooser.ensureNormalIfShowing();
										}
										WebTrialLicenseInfo webTrialInfo = new WebTrialLicenseInfo(1, immlAlertForTrial.requestFreeLink);
										dialog = new WebTrialLicenseDialog(parentFrame, connection, webTrialInfo, true);

										if (isUbuntu && !webTrialInfo.isFreeVersion()) {
											WelcomeWindow welcomeWindow = WelcomeWindow.getInstance();
											if (welcomeWindow != null) {
												welcomeWindow.setKnownTopDialog(dialog);
											} else {
												WelcomeWindow.setStaticKnownTopDialog(dialog);
											}
										}
										WebTrialLicenseDialog tempTrialDialog = (WebTrialLicenseDialog) dialog;
										immlAlertForTrial.setTrialInfoDialog(webTrialInfo, tempTrialDialog);
										tempTrialDialog.addActionListener(immlAlertForTrial);
									}
									trialDialog = (WebTrialLicenseDialog) dialog;
								}
								if (alreadyOpen) {
									trialDialog.setAlwaysOnTop(true);
									trialDialog.toFront();
								} else {
									if (component == null) {
										trialDialog.setLocationRelativeTo(null);
									}
									trialDialog.addActionListener(
											new ActionListener() {
												// remove ourselves and tell the caller we are done
												public void actionPerformed(ActionEvent e) {
													trialDialog.removeActionListener(this);

													if (trialDialog.wasCancelled() && cancelListener != null) {
														cancelListener.run();

														Window welcomeWindow = WelcomeWindow.getInstance();
														if (welcomeWindow != null && welcomeWindow.isShowing()) {
															welcomeWindow.setVisible(false);
															welcomeWindow.dispose();
														}
													}

													// pause before the shared dialog is cleared
													try {
														Thread.sleep(2000);
													} catch (InterruptedException e1) {
													}
													synchronized (lock) {
														dialog = null;
													}
												}
											}
									);


									if (trialDialog.isFreeVersion()) {
										trialDialog.pressSubmitButton();
									} else {
										trialDialog.setVisible(true);
										trialDialog.setAlwaysOnTop(true);
										trialDialog.toFront();
									}
								}
							}
						}
					};
				} else {
					runner = null;
				}
			}
			if (runner != null) {
				EventQueue.invokeLater(runner);
			}

		}
}


	// ---- nested class from IMConnection.10.java


    private static class IMMLAlert
     implements
      Runnable,
      HyperlinkListener,
      ActionListener
    {
        private static final Object REGISTER_ACTION        = "Rgtr";
        private static final Object DISCONNECT             = "disconnect";

        private static final String CANCEL_BTN_TEXT        = GUIResources.getText("button", "Cancel");
        private static final String REGISTER_BTN_TEXT      = GUIResources.getText("button", "Register...");
        private static final String REGISTER_TEXT          = GUIResources.getText("button", "Register");
        private static final String ALERT_KEY_REQUIRED     = GUIResources.getText("title", "License Key Required");
        private static final String ALERT_KEY_MANUAL_ACIVATION = GUIResources.getText("title", "Manual Activation");

        protected final IMConnection connection;        // Reference back to IMConnection for redirecting the login process
        protected final String       title;
        protected final Component    message;
        protected final Object[] buttons;
	protected final Object[] actions;
        protected Object        defaultButton;
        protected final Object closeAction;
        protected volatile boolean registerLink;
	protected volatile boolean requestEvalLink;
	protected volatile boolean requestFreeLink;
        protected volatile NonBlockingSemaphore semaphore;
        
        private  WebTrialLicenseInfo webTrialInfo = null;
        private  WebTrialLicenseDialog trialInfoDialog = null;
        

        IMMLAlert(IMConnection conn)
        {
            this(
                    conn,
                    GUIResources.getText("errors", "Expired Server"),
                    OptionDialogFactory.constructMessageComponent(
                            GUIResources.getText("errors", "This InterMapper server has expired."),
                            GUIResources.getText("errors", "The server registration needs to be updated.")),
                    new Object[] { REGISTER_BTN_TEXT, GUIResources.getText("button", "Cancel") },
                    new Object[] { REGISTER_ACTION,   DISCONNECT },
                    REGISTER_BTN_TEXT,
                    DISCONNECT);
        }




        IMMLAlert(
                IMConnection conn,
                String title,
                Component msg,
                Object[] buttons,
                Object[] actions,
                Object defaultBtn,
                Object closeAction)
        {
            this.connection = conn;
            this.title = title;
            this.message = msg;
            this.closeAction = closeAction;
            defaultButton = defaultBtn;
            
        // Check for supported titles
        if ((title != null) && (
                             StringUtils.strEqualsOneOf(title, "License Key Required", ALERT_KEY_REQUIRED, false)
                          || (StringUtils.minPosOfSubStrs2(title, 0, "Manual Activation", ALERT_KEY_MANUAL_ACIVATION, null) >= 0)
                          )
            ) {
            // License dialogs keep all of their buttons
            this.buttons = buttons;
            this.actions = actions;
        }
        else {
            // Count the number of displayable buttons
                        int length = 0;
            int            currIndex = 0;
            int            firstNonRegister = -1;
                        if ((buttons != null) && (buttons.length > 0)) {
                             for (Object b : buttons) {
                                  if (b != null) {
                                    String s = b.toString();
                                    if ( (! StringUtils.startsWithSubstr(s, 0, REGISTER_TEXT, false)) ) {
                                        length++;
                                    }
                                }
                            }
                        }
            if (length == 0) {
                length = 1;
            }
            if ((buttons == null) || (length != buttons.length)) {
                // Only construct new button arrays if paring away "Register" buttons
                            this.buttons = new Object[length];
                            this.actions = new Object[length];
                if ((buttons != null) && (buttons.length > 0)) {
                                    for (int i = 0 ; i < buttons.length && currIndex < length ; i++) {
                                         if (buttons[i] != null) {
                                            // REPLACE CANCEL WITH 'CLOSE' BUTTON
                                            String s = (buttons[i] instanceof String ?  (String) buttons[i] : buttons[i].toString());
                                            if (s.equalsIgnoreCase(CANCEL_BTN_TEXT)) {
                                                this.buttons[currIndex] = "  " + GUIResources.getText("button", "Close") + "  ";
                                                if ((actions != null) && (i < actions.length)) {
                                                    this.actions[currIndex] = actions[i];
                                                }
                                                if (firstNonRegister < 0) {
                                                    firstNonRegister = currIndex;
                                                }
                                                currIndex++;
                                            }
                                            else if ( !( StringUtils.startsWithSubstr(s, 0, REGISTER_TEXT, false) ) ) {
                                                    this.buttons[currIndex] = buttons[i];
                                                    if ((actions != null) && (i < actions.length)) {
                                                        this.actions[currIndex] = actions[i];
                                                    }
                                                    if (firstNonRegister < 0) {
                                                        firstNonRegister = currIndex;
                                                    }
                                                    currIndex++;
                                                }
                                            }
                                        }
                }
            } else {
                this.buttons = buttons;
                this.actions = actions;
            }
            if (this.defaultButton != null) {
                                String s = (this.defaultButton instanceof String ? (String) this.defaultButton : this.defaultButton.toString());
                if ( ( StringUtils.startsWithSubstr(s, 0, REGISTER_TEXT, false) ) && (firstNonRegister >= 0) ) {
                        this.defaultButton = this.buttons[firstNonRegister];
                    }
            } else if (firstNonRegister >= 0) {
                this.defaultButton = this.buttons[firstNonRegister];
            }
            }
        }


        public int hashCode()
        {
            int hash = this.message.getClass().hashCode();

            // Not all of these work with all messages:
            String text;
            if (this.message.getClass() == IMMLPane.class) {
                text = ((IMMLPane) this.message).getText();
            }
            else if ((this.message instanceof JTextComponent)) {
                text = ((JTextComponent) this.message).getText();
            }
            else {
                text = null;
            }
            if (text != null) {
                hash ^= text.hashCode();
            }
            if (this.closeAction != null) {
                hash ^= this.closeAction.hashCode();
            }
            return hash ^ this.connection.hashCode() ^ this.title.hashCode()
             ^ Arrays.hashCode(this.buttons) ^ Arrays.hashCode(this.actions);
        }


        public boolean equals(Object o)
        {
            if ((o instanceof IMMLAlert)) {
                final IMMLAlert alert = (IMMLAlert) o;

                if (this.connection == alert.connection
                 && this.title.equals(alert.title)) {

                    boolean messagesAreEqual = false;
                    if (this.message.getClass() == alert.message.getClass()) {
                        String msg1 = "";
                        String msg2 = null;
                        // Not all of these work with all messages:
                        if (this.message.getClass() == IMMLPane.class) {
                            msg1 = ((IMMLPane) this.message).getText();
                            msg2 = ((IMMLPane) alert.message).getText();
                        }
                        else if (this.message instanceof JTextComponent) {
                            msg1 = ((JTextComponent) this.message).getText();
                            msg2 = ((JTextComponent) alert.message).getText();
                        }
                        messagesAreEqual = msg1 != null ? msg1.equals(msg2) : msg2 == null;
                    }
                    return messagesAreEqual
                     && Arrays.equals(this.buttons, alert.buttons)
                     && Arrays.equals(this.actions, alert.actions)
                     && (this.closeAction == alert.closeAction
                     || (this.closeAction != null && this.closeAction.equals(alert.closeAction)));
                }
            }
            return false;
        }




        public void setSemaphore(NonBlockingSemaphore sema)
        {
            this.semaphore = sema;
        }




        public void register()
        {
            Runnable closer = () -> closed();

            if (this.connection.isConnected()) {
                new ServerRegistrar(this.connection, closer).run();
            }
            else {
                // Run the registration once the connection is established
                this.connection.loginState = 5;
                this.connection.postConnectHandler = new ServerRegistrar( this.connection,closer);
            }
        }




        public void showLater()
        {
            if (WindowManager.showModalDialogLater(this) && this.semaphore != null) {
                this.semaphore.increment();
            }
        }




        public void run()
        {
            Object action = null;
            boolean isHyperLinkListener = false;
            if (this.connection.isRegisterAtLogin()
                    && isAction(REGISTER_ACTION) ) {
                action = REGISTER_ACTION;
            }
            else {
                // Off the event thread while holding the connection lock: show later and wait
                if (!EventQueue.isDispatchThread() && Thread.holdsLock(this.connection)) {
                    synchronized (this.connection) {
                        if (this.semaphore == null) {
                            this.setSemaphore(new NonBlockingSemaphore());
                        }
                        this.showLater();

                        try {
                            this.connection.wait();
                        }
                        catch (InterruptedException ignored) {
                        }
                    }
                    return;
                }

                if ((this.message instanceof JEditorPane)) {
                    ((JEditorPane) this.message).addHyperlinkListener(this);
                    isHyperLinkListener = true;
                }


                WelcomeWindow welcomeFrame = CUtils.isLinux ? WelcomeWindow.getInstance() : null;
                int mapListState = -1;
                
                if (CUtils.isLinux)
                    mapListState = Chooser.minimizeChooser();

                int option = OptionDialogFactory.getOptionNow(
                        welcomeFrame,
                        this.message,
                        this.title,
                        -1,
                        2,
                        this.buttons,
                        this.defaultButton,
                        true,
                        CGenericDialog.APPLICATION_MODAL,
                        false);

                if (option != -1 && this.actions != null && this.actions.length > 0) {
                    action = this.actions[option];
                }

                if (mapListState >= 0 && CUtils.isLinux)
                    Chooser.restoreChooser(mapListState);

            }

            this.handleAction(action);

            if (isHyperLinkListener) {
                ((JEditorPane) this.message).removeHyperlinkListener(this);
            }

            if (this.connection.getPostConnectHandler() == this) {
                this.connection.postConnectHandler = null;
            }
            if (this.semaphore != null) {
                        boolean cleared;
                        synchronized (this.semaphore) {
                            this.semaphore.decrement();
                            cleared = this.semaphore.isClear();
                        }
                        if (cleared) {
                            synchronized (this.connection)
                            {
                                this.connection.notifyAll();
                            }
                        }
            }
        }




        public void hyperlinkUpdate(HyperlinkEvent e)
        {
            HyperlinkEvent.EventType type = e.getEventType();
            if (type == HyperlinkEvent.EventType.ENTERED) {
                this.message.setCursor(GraphicsUtilities.LINK_CURSOR);
            }
            else if (type == HyperlinkEvent.EventType.EXITED) {
                this.message.setCursor(null);
            }
            else {
                Object url = e.getURL();

                if (url == null) {
                    String anchor = e.getDescription();

                    if (anchor.charAt(0) == '#') {
                        if (URLHandler.decodeAnchor(anchor) == URLHandler.RGTR) {
                            Component win = SwingUtilities.windowForComponent(this.message);
                            if (win != null) {
                                win.setVisible(false);
                            }
                            this.registerLink = true;
                            this.requestEvalLink = false;
                            this.requestFreeLink = false;
                            return;
                        }
                    }
                    else {
                        if (StringUtils.endsWithSubstr(anchor, "to=intermapper.eval", false)) {
                            Component win = SwingUtilities.windowForComponent(this.message);
                            if (win != null) {
                                win.setVisible(false);
                            }
                            this.registerLink = false;
                            this.requestEvalLink = true;
                            this.requestFreeLink = false;
                            return;
                        }

                        if (StringUtils.endsWithSubstr(anchor, "to=intermapper.free", false)) {
                            Component win = SwingUtilities.windowForComponent(this.message);
                            if (win != null) {
                                win.setVisible(false);
                            }
                            this.registerLink = false;
                            this.requestEvalLink = false;
                            this.requestFreeLink = true;
                            return;
                        }
                    }
                }
                URLHandler.getHandler().hyperlinkUpdate(e);
            }
        }




        protected void handleAction(Object action)
        {
            if ( (action != null && (this.closeAction == null || ! this.closeAction.equals(action) ))
                                    || this.registerLink || this.requestEvalLink || this.requestFreeLink ) {
           
                
           if ( (this.registerLink == true) ) {
              this.register();
           } else if (this.requestEvalLink || this.requestFreeLink) {
              this.requestTrialLicense();
           } else if (action != null) {

                String actionStr = action.toString();
                final int anchor = URLHandler.decodeAnchor(actionStr);
            
                if (anchor == URLHandler.RGTR) {
                    this.register();
                }
                else if (anchor == URLHandler.NTSV) {
                   EditServerSettingsAction.editServerSettings(null, this.connection, "NT Services");
                }
                else if (anchor == URLHandler.fUID) {
                   this.connection.setProperty( "pref.reportsserver.enabled",
                    "<preflist><pref key='pref.reportsserver.enabled'>force</pref></preflist>"
                            , null);
                }
                else if (anchor == URLHandler.rUID) {
                   this.connection.setProperty( "pref.reportsserver.enabled",
                    "<preflist><pref key='pref.reportsserver.enabled'>regenerate</pref></preflist>"
                            , null);
                }
                else {
                    int i;
                    for (i = 0; i < this.actions.length && this.actions[i] != action; i++) {
                    }
                    final Object actionText;
                    if (i < this.actions.length) {
                        actionText = this.buttons[i];
                    }
                    else {
                        actionText = GUIResources.getText("errors", "<button>");
                    }

                    this.connection.sendEdit(
                            new AnchorClickEdit(null, null, action),
                            new AlertActionListener(actionText),
                            ! this.connection.isConnected());
                }
            }
            }
            else {
                this.closed();
            }
        }


        void requestTrialLicense() {

              Runnable closer = () -> closed();

              if (this.connection.isConnected()) {
                  new ServerRegistrar(this.connection, this, closer).run();
              }
              else  {
                  this.connection.loginState = 5;
                  this.connection.postConnectHandler = new ServerRegistrar(this.connection, this, closer);
              }
            }


        public void setTrialInfoDialog(WebTrialLicenseInfo trialInfo, WebTrialLicenseDialog trialDialog) 
        
        {
           trialInfoDialog = trialDialog;
           webTrialInfo = trialInfo;
        }


        @Override
        public void actionPerformed(ActionEvent evt) {
               Object source = evt.getSource();
               if ( null != trialInfoDialog && source == trialInfoDialog) {
                 String command = evt.getActionCommand();


                 if (null != command && ! command.isEmpty()) {
                 
                   if (command.equalsIgnoreCase("webtrial_request_success")) {
    
                         if (webTrialInfo.isClientLicenseType()) {
                            SerialNumber sn = SNUtilities.setCurrentSerialNumber(webTrialInfo.getUserName(), webTrialInfo.getLicenseKey());
                            if ( (null != sn) && sn.isValidClientLicense()) {
                                 trialInfoDialog.setValidationResult(0, null);   // zero means success
                                 trialInfoDialog.setVisible(false);
                                 trialInfoDialog.dispose();
                                 trialInfoDialog = null;
                            } else  if ( null != sn) {
                                    // We may have a license but it isn't valid 
                                  int error = sn.getSNError();
                                  trialInfoDialog.setValidationResult(error, SerialNumber.getSNErrorString(error));
                            } 
                         }
    
                    if ( webTrialInfo.isServerLicenseType() && webTrialInfo.isFreeVersion() ) {
                           trialInfoDialog.sendServerLicense(this.connection, webTrialInfo);
                        } 

                 } else  if (command.equalsIgnoreCase("webtrial_register_license")  && webTrialInfo.isServerLicenseType() ) {
        
                           trialInfoDialog.sendServerLicense(this.connection, webTrialInfo);
                } else  if ( (command.equalsIgnoreCase("webtrial_request_cancel")  
                           || command.equalsIgnoreCase("webtrial_request_failed")
                           || command.equalsIgnoreCase("webtrial_request_expired"))
                           && webTrialInfo.isClientLicenseType() ) {
                             trialInfoDialog.setVisible(false);
                             trialInfoDialog.dispose();
                             trialInfoDialog = null;
     
                }
               }
          }
        }
        
        
        protected void closed()
        {
            if (DISCONNECT.equals(this.closeAction)) {
                this.connection.setErrorMessage(CANCEL_MESSAGE);
                if (!this.connection.isConnected()) {
                    this.connection.loginState = -1;
                }
                this.connection.disconnect();
            }
        }

        
        private boolean isAction(Object action)
        {
            boolean isAction = false;
            if (this.actions != null) {
                for (int i = 0; ! isAction && i < this.actions.length; i++) {
                    isAction = action.equals(this.actions[i]);
                }
            }
            return isAction;
        }

	// ---- nested class from IMConnection.10.java





        private static class AlertActionListener implements KaliEventResponder
        {
            private final Object action;


            AlertActionListener(Object a)
            {
                this.action = a;
            }




            public void handleKaliResponse(KaliResponse evt)
            {
                if (evt.getResponseCode() != KaliResponse.OK) {
                    Object value = evt.getValue();
                    String status = GUIResources.getText("errors", "An error occurred when performing the ''{0}'' action.");
                    String reason;
                    if (value != null) {
                        reason = value.toString();
                        // The first line, if any, replaces the status text
                        String[] str = reason.split("[\r\n]", 2);
                        if (str.length > 1) {
                            status = str[0];
                            reason = str[1];
                        }
                    }
                    else {
                        reason = GUIResources.getText("errors", "More information about this error is available in the Client Debug Log.");
                    }
                    String title = GUIResources.getText("errors", "{0} Error");
                    status = MessageFormat.format(status, this.action);
                    title = MessageFormat.format(title, this.action);
                    OptionDialogFactory.showMessageDialog(null,
                     status,
                     reason,
                     title,
                     0);
                }
            }
}

}


	// ---- nested class from IMConnection.10.java





    private static class ServerAuthenticator implements KaliEventListener
    {
        private final String debugCategory;
        private final Object valid;
        private final KaliEventListener listener;


        ServerAuthenticator(String cat, Object validAuth, KaliEventListener l)
        {
            this.debugCategory = cat;
            this.valid = validAuth;
            this.listener = l;
        }




        public void handleKaliResponse(KaliResponse evt)
        {
            if (evt.getResponseCode() == KaliResponse.OK) {
                Object value = evt.getValue();
                Object error = null;
                if (value != null) {
                    // Multiple tuples may be returned, but ignore all but response-auth
                    final String authStr = value.toString().trim();
                    int index = authStr.indexOf("rspauth=", 0);
                    if (index >= 0) {
                        // The expected digest ends in the hex form's two spaces, which the trim above removed from the reply.
                        if (!this.valid.toString().trim().equals(authStr.substring(index + "rspauth=".length()))) {
                            CDebug.error(this.debugCategory, "DIGEST-MD5: Server response-auth is incorrect:\n" + value);
                            error = GUIResources.getText("errors", "Server failed authentication."); // Incorrect
                        }
                    }
                    else {
                        CDebug.error(this.debugCategory, "DIGEST-MD5: Server response-auth MUST include rspauth:\n" + value);
                        error = GUIResources.getText("errors", "Unable to authenticate server."); // Invalid response
                    }
                }
                else {
                    CDebug.error(this.debugCategory, "DIGEST-MD5: No response-auth received.");
                    error = GUIResources.getText("errors", "Malformed reply in server authentication."); // Invalid response
                }
                if (error != null) {
                    evt = new KaliResponse(evt.getID(), KaliResponse.BAD_SERVER, error);
                }
            }
            this.listener.handleKaliResponse(evt);
        }




        public void handleKaliUpdate(KaliUpdate evt)
        {
            this.listener.handleKaliUpdate(evt);
        }
}


	// ---- nested class from IMConnection.10.java





    private static class LoginInfoSaver implements KaliEventListener
    {
        private final String prefPath;
        private final User user;
        private final KaliEventListener listener;
        private final IMConnection parent;


        LoginInfoSaver(String path, User u, KaliEventListener l, IMConnection parent)
        {
            this.prefPath = path;
            this.user = u;
            this.listener = l;
            this.parent = parent;
        }




        public void handleKaliResponse(KaliResponse evt)
        {
            int response = evt.getResponseCode();
            final boolean erase;
            switch (response) {
                default:
                    erase = true;
                    break;
                case KaliResponse.OK:
                    Preferences userPref = Preferences.userRoot().node(this.prefPath);
                    byte[] ss = this.user.getSASLDigestMD5_SS();
                    final int policy = this.parent.getStoreCred();
                    if (ss != null) {
                        erase = policy > 1;
                        if (!erase) {
                            userPref.putByteArray("DIGEST-MD5", ss);
                        }
                    }
                    else {
                        erase = policy > 0;
                        if (!erase) {
                            userPref.put("key", this.user.getPass());
                        }
                    }
                    break;
            }
            try {
                if (erase && Preferences.userRoot().nodeExists(this.prefPath)) {
                    Preferences userPref = Preferences.userRoot().node(this.prefPath);
                    try {
                        userPref.removeNode();
                    }
                    catch (BackingStoreException err) {
                        CDebug.printStackTrace("Cannot remove user login information for '" + this.user + "' from preferences.", err);
                        userPref.remove("key");
                        userPref.remove("DIGEST-MD5");
                    }
                }
            }
            catch (BackingStoreException err2) {
                CDebug.error("Preferences", "Unable to remove old user login information for '" + this.user + "' from preferences.", err2);
            }
            this.listener.handleKaliResponse(evt);
        }




        public void handleKaliUpdate(KaliUpdate evt)
        {
            this.listener.handleKaliUpdate(evt);
        }
}


	// ---- nested class from IMConnection.11.java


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

	// ---- nested class from IMConnection.11.java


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


	// ---- nested class from IMConnection.11.java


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


	// ---- nested class from IMConnection.11.java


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


	// ---- nested class from IMConnection.12.java


  private static class SASLDigestMD5Authenticator implements Authenticator {
    private String errorMsg;
    private String digest;
    private String connectionID;

    public void reset() {
      digest = null;
      connectionID = null;
      errorMsg = null;
    }

    public String update(IMConnection conn, User usr, Object challenge) {
      Map<String,Object> directives = (Map<String,Object>)challenge;
      connectionID = conn.getHashString();
      String username = usr.getName();
      String host = conn.getHost();

      StringBuilder buf = new StringBuilder( 128 );
      buf.append( "username=\"" ).append( username ).append( "\"," );
      String realm;
      if (usr.getRealm() == null) {
        realm = "";
      } else {
        realm = usr.getRealm();
        buf.append( "realm=\"" ).append( realm ).append( "\"," );
      }
      String nc = "00000001";
      buf.append( "nc" ).append('=').append( nc ).append( ',' );
      String qop = "auth";

      StringBuilder asb = new StringBuilder( 128 );
      asb.append( "intermapper" ).append( '/' ).append( host );
      String digest_uri = asb.toString();
      buf.append( "digest-uri=\"" ).append( digest_uri ).append( "\"," );
      String nonce = (String)directives.get( "nonce" );

      buf.append( "nonce=\"" ).append( nonce ).append( "\"," );

      try {
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );

        if (md5 != null) {
          // salt for the cnonce: app name, addresses, user name, padding and time
          int numBytes = 0;
          String appName = AppInfo.getAppName();
          if (appName != null) {
            for (int i=0; i<appName.length(); i++) {
              md5.update( (byte)appName.charAt( i ) );
              ++numBytes;
            }
          }
          try {
            byte [] addy = InetAddress.getByName( host ).getAddress();
            md5.update( addy );
            numBytes += addy.length;
            addy = InetAddress.getLocalHost().getAddress();
            md5.update( addy );
            numBytes += addy.length;
          }
          catch (UnknownHostException uhe) {
            CDebug.warn( connectionID, "DIGEST-MD5: Exception when creating cnonce salt for '" + host + "':\n" + uhe.getMessage() );
            CDebug.warn( connectionID, "DIGEST-MD5: Trying alternative random cnonce salt." );
            Random rng = SocketFactory.getSecureRandom();
            if (rng == null)
              rng = new SecureRandom();
            byte [] bytes = new byte[ 16 ];
            rng.nextBytes( bytes );
            md5.update( bytes );
            numBytes += bytes.length;
          }
          if (username != null && username.length() > 0) {
            for (int i=0; i<username.length(); i++) {
              md5.update( (byte)username.charAt( i ) );
              ++numBytes;
            }
          }
          int padding = 56 - numBytes;
          for (int i=0; i<padding; i++)
            md5.update( (byte)i );
          long time = System.currentTimeMillis();
          md5.update( (byte)(time >>> 56 & 0xFF) );
          md5.update( (byte)(time >>> 48 & 0xFF) );
          md5.update( (byte)(time >>> 40 & 0xFF) );
          md5.update( (byte)(time >>> 32 & 0xFF) );
          md5.update( (byte)(time >>> 24 & 0xFF) );
          md5.update( (byte)(time >>> 16 & 0xFF) );
          md5.update( (byte)(time >>>  8 & 0xFF) );
          md5.update( (byte)(time >>>  0 & 0xFF) );

          String cnonce = CUtils.toHexString( md5.digest( md5.digest() ) );
          buf.append( "cnonce=\"" ).append( cnonce ).append( "\"," );


          md5.reset();
          byte colon = (byte)':';
          byte [] ss = usr.getSASLDigestMD5_SS();
          if (ss == null || ss.length == 0) {
            if (username != null && username.length() > 0)
              md5.update( username.getBytes( "UTF-8" ) );
            md5.update( colon );
            if (realm != null && realm.length() > 0)
              md5.update( realm.getBytes( "UTF-8" ) );
            md5.update( colon );
            String val = usr.getPass();
            if (val != null && val.length() > 0)
              md5.update( val.getBytes( "UTF-8" ) );
            ss = md5.digest();
            usr.setSASLDigestMD5_SS( ss );
          }
          md5.update( ss );
          md5.update( colon );
          byte [] nonceBytes = nonce.getBytes( "UTF-8" );
          md5.update( nonceBytes );
          md5.update( colon );
          byte [] cnonceBytes = cnonce.getBytes( "UTF-8" );
          md5.update( cnonceBytes );

          byte [] A1 = md5.digest();

          asb.setLength( 0 );
          String str = asb.append( "AUTHENTICATE" ).append( ':' ).append( digest_uri ).toString();
          byte [] A2 = md5.digest( str.getBytes( "UTF-8" ) );

          md5.reset();
          str = CUtils.toHexString( A1 ).toLowerCase();
          md5.update( str.getBytes( "UTF-8" ) );
          md5.update( colon );
          md5.update( nonceBytes );
          md5.update( colon );
          md5.update( nc.getBytes( "UTF-8" ) );
          md5.update( colon );
          md5.update( cnonceBytes );
          md5.update( colon );
          md5.update( qop.getBytes( "UTF-8" ) );
          md5.update( colon );
          str = CUtils.toHexString( A2 ).toLowerCase();
          md5.update( str.getBytes( "UTF-8" ) );

          buf.append( "response=" ).append( CUtils.toHexString( md5.digest() ).toLowerCase() );

          // expected server response (rspauth)
          md5.reset();
          asb.setLength( 0 );
          str = asb.append( ':' ).append( digest_uri ).toString();
          String authA2 = CUtils.toHexString( md5.digest( str.getBytes( "UTF-8" ) ) ).toLowerCase();
          md5.reset();
          str = CUtils.toHexString( A1 ).toLowerCase();
          md5.update( str.getBytes( "UTF-8" ) );
          md5.update( colon );
          md5.update( nonceBytes );
          md5.update( colon );
          md5.update( nc.getBytes( "UTF-8" ) );
          md5.update( colon );
          md5.update( cnonceBytes );
          md5.update( colon );
          md5.update( qop.getBytes( "UTF-8" ) );
          md5.update( colon );
          md5.update( authA2.getBytes( "UTF-8" ) );

          digest = CUtils.toHexString( md5.digest() ).toLowerCase();

        }
      }
      catch (NoSuchAlgorithmException uhoh) {
        String line1 = GUIResources.getText( "errors", "There is no MD5 security provider installed." );
        String line2 =  GUIResources.getText( "errors", "You will not be able to use MD5-based authentication." );
        errorMsg = line1 + '\n' + line2;
        CDebug.error( connectionID, errorMsg );
        CDebug.handleError( uhoh );
        return null;
      }
      catch( Throwable t ) {
        errorMsg = t.getLocalizedMessage();
        CDebug.error( connectionID, errorMsg, t );
        return null;
      }


      if (buf.charAt( buf.length() - 1 ) == ',')
	buf.setLength( buf.length() - 1 );

      return new String( buf );

    }

    public String getErrorMessage() { return errorMsg; }
    public String getUserName() { return null; }
    public boolean needsLogin() { return false; }
    public KaliEventListener getListener(KaliEventListener conn) {
      return new ServerAuthenticator( connectionID, digest, conn );
    }
}


	// ---- nested class from IMConnection.12.java


  private static class GSSAPIKrb5Authenticator
   extends Configuration
   implements Authenticator,
	      CallbackHandler,
	      PrivilegedAction<Object>
  {
    private static final String KRB5_NAME = "Kerberos v5";

    private String errorMsg;

    private String serviceName;
    private String kdc;
    private String realm;
    private String connectionID;

    private String userName;
    private String krbSecret;

    private Configuration oldConfiguration;
    private boolean needsLogin;
    private boolean useTicketCache = true;

    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
      AppConfigurationEntry[] entries = null;
      if (oldConfiguration != null)
	entries = oldConfiguration.getAppConfigurationEntry( name );
      if (entries == null && KRB5_NAME.equals( name )) {
	Map<String,String> options = new HashMap<String,String>( 4 );
	String ticketCachePropValue = System.getProperty( "com.dalteren.krb5.useTicketCache", Boolean.toString(useTicketCache) );
	useTicketCache = Boolean.valueOf( ticketCachePropValue );
	options.put( "useTicketCache", ticketCachePropValue );
	options.put( "client", System.getProperty( "com.dalteren.krb5.client", "true" ) );
	options.put( "refreshKrb5Config", System.getProperty( "com.dalteren.krb5.refreshKrb5Config", "true" ) );
	if (System.getProperty( "com.dalteren.krb5.doNotPrompt", null ) != null)
	  options.put( "doNotPrompt", System.getProperty( "com.dalteren.krb5.doNotPrompt" ) );
	entries = new AppConfigurationEntry [] {
	  new AppConfigurationEntry(
	    "com.sun.security.auth.module.Krb5LoginModule",
	    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
	    options
	  )
	};
      }
      return entries;
    }

    public void refresh() { }

    public void reset() {
      krbSecret = null;
      userName = null;
      realm = null;
      kdc = null;
      serviceName = null;
      connectionID = null;
      errorMsg = null;
    }

    public String update(IMConnection conn, User usr, Object challenge) {
      boolean DEBUG = Boolean.getBoolean( "sun.security.krb5.debug" );
      String response = null;
      connectionID = conn.getHashString();

      krbSecret = usr.getPass();

      userName = usr.getName();

      Map<String,Object> directives = (Map<String,Object>)challenge;

      if (directives == null) {
        needsLogin = false;
        errorMsg = GUIResources.getText( "errors", "Kerberos configuration not conveyed from server." );
      }
      else {

        Object error = directives.remove( "LOGIN_ERROR" );
        if (error != null) {
          needsLogin = true;
          errorMsg = error.toString();
        }
        else {
          needsLogin = false;

          Object value;
          if (usr.getRealm() == null) {
            if ((value = directives.get( "realm" )) == null)
              value = "";
            else {
              List<String> realmList = (List<String>)value;
              Iterator<String> realmItr = realmList.iterator();
              for (value = null; realmItr.hasNext() && value == null; )
                value = realmItr.next();
              if (value == null)
                value = "";
            }
          } else {
            value = usr.getRealm();
          }
          realm = (String)value;

          value = directives.get( "kdc" );
          kdc = (String)value;

          if (false == Boolean.getBoolean( "com.dalteren.krb5.useConfFile" )) {
            if (DEBUG)
              System.out.println( "setting sys properties for kdc and realm." );
            System.setProperty( "java.security.krb5.realm", realm );
            System.setProperty( "java.security.krb5.kdc", kdc );
          }

          value = directives.get( "service" );
          serviceName = (String)value;

          if (DEBUG) {
            System.out.println( "realm = " + realm );
            System.out.println( "kdc = " + kdc );
            System.out.println( "service = " + serviceName );
          }


          value = null;

          try {
            oldConfiguration = Configuration.getConfiguration();
          }
          catch (SecurityException err) {
            oldConfiguration = null;
          }

          try {
            if (oldConfiguration == null)
              Configuration.setConfiguration( this );
            
            LoginContext lc = new LoginContext( KRB5_NAME, null, this, this );
            lc.login();
            Subject subj = lc.getSubject();
            if (subj != null) {
              needsLogin = false;
              KerberosPrincipal principal = getPrincipalForRealm( subj, realm );
              if (principal == null) {
                if (useTicketCache) {
                  Set<KerberosPrincipal> principals = subj.getPrincipals(KerberosPrincipal.class);
                  if (principals != null && !principals.isEmpty()) {
                    CDebug.error( connectionID, "No Kerberos ticket found in local cache for this realm.  Trying again without cache." );
                    useTicketCache = false;
                  }
                }
                subj = null;
                needsLogin = true;
              }
              else {
                String user = principal.getName();
                Matcher regex = Pattern.compile("(?i)(.*)@"+realm).matcher(user);
                if (regex.find())
                  userName = regex.group( 1 );
              }
            }
            
            if (subj != null) {
              if (DEBUG) {
                System.out.println( "subj: " + subj );
              }
              value = Subject.doAs( subj, this );
            }
            else {
              if (DEBUG) {
                System.out.println( "subj: <null>" );
              }
            }
            lc.logout();
          }
          catch (SecurityException se) {
            if (DEBUG)
              se.printStackTrace();
            String msg = se.getLocalizedMessage();
            if (msg == null)
              msg = se.toString();
            errorMsg = GUIResources.getText( "errors", "Kerberos authentication failed due to misconfiguration." )
                     + '\n' + msg;
            CDebug.error( connectionID, String.valueOf(se.getClass()) + " : " + errorMsg );
            return null;
          }
          catch (FailedLoginException failedLoginEx) {
            if (DEBUG)
              failedLoginEx.printStackTrace();
            errorMsg = GUIResources.getText( "errors", "Invalid Kerberos login." );
            CDebug.warn( connectionID, errorMsg + '\n' + failedLoginEx );
            needsLogin = true;
            return null;
          }
          catch (LoginException le) {
            String msg = le.getLocalizedMessage();
            if (msg == null)
              msg = le.toString();
            if (needsLogin) {
              if ((userName == null || userName.length() == 0) && krbSecret == null) {
                CDebug.warn( connectionID, "Exception during KRB5 login.  Try again with user input.\n"
                           + String.valueOf(le.getClass())
                           + "\t:\t" + msg
                           );
                errorMsg = null;
                return null;
              }
              int eol = msg.indexOf( '\n' );
              if (eol < 0)
                eol = msg.length();
              errorMsg = GUIResources.getText( "errors", "Kerberos authentication failed." )
                       + '\n'
                       + msg.substring( 0, eol );
              CDebug.warn( connectionID, errorMsg
                         + '\n'
                         + String.valueOf(le.getClass())
                         + "\t:\t"
                         + msg
                         );
              return null;
            } else {
              errorMsg = GUIResources.getText( "errors", "Kerberos authentication failed." )
                       + '\n' + msg;
              CDebug.error( connectionID, errorMsg );
              return null;
            }
          }
          finally {
            krbSecret = null;
            if (oldConfiguration == null)
              Configuration.setConfiguration( oldConfiguration );
          }

          if (value != null) {
            try {
              byte [] token = (byte [])value;
              StringBuilder output = new StringBuilder( token.length * 2 + 7 + 8 );

              output.append( "<crypt>" );
              output.append( Base64Util.encode( token ) );
              output.append( "</crypt>" );

              response = new String( output );
            }
            catch (Throwable t) {
              if (DEBUG)
                t.printStackTrace();
              errorMsg = t.getLocalizedMessage();
              CDebug.error( connectionID, errorMsg, t);
              response = null;
            }
          }
          else if (useTicketCache) {
            CDebug.error( connectionID, "Failed to log in with cached Kerberos ticket.  Trying again with user login." );
            useTicketCache = false;
            needsLogin = true;
          }
        }

      }

      return response;
    }

    public String getErrorMessage() { return errorMsg; }
    public String getUserName() { return userName; }
    public boolean needsLogin() { return needsLogin; }
    public KaliEventListener getListener(KaliEventListener conn) {
      return conn;
    }

    public Object run() {
      byte [] outToken;
      try {
        boolean DEBUG = Boolean.getBoolean( "sun.security.krb5.debug" );
        Oid krb5OID = new Oid("1.2.840.113554.1.2.2");
        Oid krb5NameOID = new Oid("1.2.840.113554.1.2.2.1");
        GSSManager manager = GSSManager.getInstance();
        GSSName service =
	    manager.createName(serviceName, krb5NameOID);
  
        Subject subj =
	    Subject.getSubject(AccessController.getContext());
        if (DEBUG) {
          System.out.println( "Successfully got subject: " + subj );
        }
        GSSContext secContext =
	    manager.createContext(service, krb5OID, null, GSSContext.DEFAULT_LIFETIME);

        byte [] inToken = new byte[0];
        outToken = secContext.initSecContext( inToken, 0, inToken.length );
        try {
          secContext.dispose();
        } catch (Throwable t) {
          if (DEBUG) {
            System.out.println( "Could not dispose() of GSSContext:" );
            t.printStackTrace();
          }
        }
      }
      catch (GSSException e) {
	String msg = e.getMessage();
	if (msg == null)
	  msg = e.toString();
	else {
	  String msgLC = msg.toLowerCase();
	  msg = e.getLocalizedMessage();
	  if (msgLC.contains( "no valid credentials provided" )) {
	    if (msgLC.contains( kdc )) {
	      msg = GUIResources.getText( "errors", "Could not connect to KDC: {0}." );
	      msg = MessageFormat.format( msg, kdc );
	    }
	    else if (msgLC.contains( "receive timed out" )) {
	      msg = GUIResources.getText( "errors", "KDC was unresponsive: {0}." );
	      msg = MessageFormat.format( msg, kdc );
	    }
	    else if (msgLC.contains( "server not found" )
		  || msgLC.contains( "unknown_server" ))
	    {
	      msg = GUIResources.getText( "errors", "Service not found: {0}." );
	      msg = MessageFormat.format( msg, serviceName );
	    }
	    else {
	      CDebug.error( connectionID, "For more Kerberos debugging information, set the following system property: sun.security.krb5.debug=true" );
	      StringBuilder msgBuff = new StringBuilder( msg.length() + 128 );
	      msgBuff.append( msg );
	      msgBuff.append( "\nServer: " ).append( serviceName );
	      msgBuff.append( "\nRealm: " ).append( realm );
	      msgBuff.append( "\nKDC: " ).append( kdc );
	      msgBuff.append( "\nMajor error code: " ).append( e.getMajor() ).append( ' ' ).append( e.getMajorString() );
	      msgBuff.append( "\nMinor error code: " ).append( e.getMinor() ).append( ' ' ).append( e.getMinorString() );
	      msgBuff.append( "\ncause: " ).append( e.getCause() );
	      msg = new String( msgBuff );
	    }
	  }
	}
	errorMsg = GUIResources.getText( "errors", "Invalid Kerberos configuration." )
		 + '\n' + msg;
	CDebug.error( connectionID, errorMsg, e );
	Throwable cause = e.getCause();
	if (cause != null)
	  CDebug.error( connectionID, "GSSException caused by: " + cause, cause );
	outToken = null;
      }
      return outToken;
    }

    public void handle( Callback [] callbacks )
     throws UnsupportedCallbackException
    {
      for (Callback callback : callbacks) {
	if (callback instanceof NameCallback) {
	  NameCallback cb = (NameCallback)callback;
	  cb.setName( userName );
	  needsLogin = true;
	}
	else if (callback instanceof PasswordCallback) {
	  PasswordCallback cb = (PasswordCallback)callback;
	  if (krbSecret != null) {
	    char [] passwd = new char [krbSecret.length()];
	    krbSecret.getChars( 0, passwd.length, passwd, 0 );
	    cb.setPassword( passwd );
	  }
	  needsLogin = true;
	}
	else {
	  CDebug.error( connectionID, "Unhandled Callback: " + callback );
	  throw new UnsupportedCallbackException( callback );
	}
      }
    }


    private static KerberosPrincipal getPrincipalForRealm(Subject subj, String realm) {
      KerberosPrincipal clientPrincipal = null;
      Set<KerberosPrincipal> principals = subj.getPrincipals(KerberosPrincipal.class);
      if (principals != null && !principals.isEmpty()) {
	for (Iterator<KerberosPrincipal> itr = principals.iterator(); itr.hasNext() && clientPrincipal == null;) {
	  KerberosPrincipal princ = itr.next();
	  if (realm.equals( princ.getRealm() ))
	    clientPrincipal = princ;
	}
      }
      return clientPrincipal;
    }
}


	// ---- nested class from IMConnection.13.java

	
	private static class OldAuthenticator implements Authenticator {
		private String errorMsg;
		private String userName;
		
		public void reset() {
			userName = null;
			errorMsg = null;
		}
		
		public String update(IMConnection conn, User usr, Object challenge) {
			String username = userName = usr.getName();
			String challengeStr = challenge.toString();
			
			StringBuilder buf = new StringBuilder(
					"response:".length() + username.length() +
						challengeStr.length() + 16);
			buf.append("response:");
			buf.append(username);
			buf.append(usr.getPass());
			buf.append(challengeStr);
			
			String key;
			try {
				MessageDigest dig = MessageDigest.getInstance("MD5");
				key = CUtils.toHexString(dig.digest(buf.toString().getBytes("UTF-8")));
			} catch (NoSuchAlgorithmException uhoh) {
				String line1 = GUIResources.getText("errors", "There is no MD5 "
						+ "security provider installed.");
				String line2 = GUIResources.getText("errors", "You will not be "
						+ "able to use MD5-based authentication.");
				errorMsg = line1 + "\n" + line2;
				CDebug.error(conn.getHashString(), errorMsg);
				CDebug.handleError(uhoh);
				key = null;
			} catch (UnsupportedEncodingException noUTF8) {
				String line1 = GUIResources.getText("errors", "Could not convert "
						+ "authentication string to bytes using UTF-8.");
				String line2 = GUIResources.getText("errors", "You will not be "
						+ "able to use MD5-based authentication.");
				errorMsg = line1 + "\n" + line2;
				CDebug.error(conn.getHashString(), errorMsg);
				CDebug.handleError(noUTF8);
				key = null;
			}
			return key;
		}
		
		public String getErrorMessage() {
			return errorMsg;
		}
		
		public String getUserName() {
			return userName;
		}
		
		public boolean needsLogin() {
			return false;
		}
		
		public KaliEventListener getListener(KaliEventListener l) {
			return l;
		}
}


	// ---- nested class from IMConnection.13.java

	
	/**
	 * A utility Runnable that asks the user whether to trust a server
	 * whose certificate could not be verified.
	 *
	 */
	protected static class ConnectionConfirmer
		implements
		SocketFactory.ConnectionConfirmation,
		Runnable,
		HyperlinkListener {
		//		----------------------------------------------------------------
		private final String serverName;
		private String reason;
		private Component message;
		private boolean confirmed;
		//		----------------------------------------------------------------
		
		protected ConnectionConfirmer(String server) {
			this.serverName = server;
		}
		
		public boolean confirmConnection(String subjectDN, String errMsg) {
			boolean trustAll = AccessController.doPrivileged(
					new PrivilegedAction<Boolean>() {
						public Boolean run() {
							return Boolean
								.getBoolean("com.dalteren.ignore-server-certificate");
						}
					}).booleanValue();
			if (trustAll)
				return true;
			
			if (errMsg == null) {
				int index = subjectDN.indexOf("CN=", 0);
				String cName;
				String serverID;
				if (index >= 0) {
					index += 3;
					int endCN = subjectDN.indexOf(',', index);
					if (endCN < index) endCN = subjectDN.length();
					cName = subjectDN.substring(index, endCN);
					serverID = MessageFormat.format(" ({0})", cName);
				} else {
					cName = serverID = "";
				}
				
				String errMsgPattern = GUIResources.getText("errors",
						"\\p0\\The authenticity of this server's key cannot "
								+ "be established{0}.");
				
				//	Now, if we just do a format() on un-escaped
				//	text, we can get IllegalArgumentExceptions, since
				//	the text may in fact contain FormatElement
				//	tokens.
				//	
				//	So, we will escape all single quotes ("'")
				errMsgPattern = errMsgPattern.replaceAll("\\'", "\\'\\'");
				
				errMsg = MessageFormat.format(errMsgPattern, serverID);
				
				if ("low-security.vendor.example".equalsIgnoreCase(cName)) {
					String url = "http://docs.example/go.php?"
										+ "to=lowsecuritycert";
					try {
						url = System.getProperty("imserver.ssl.lowsecurity", url);
					} catch (SecurityException ok) {
					}
					errMsg += '\n'
						+ MessageFormat.format(GUIResources.getText("errors",
								"\\u2={0}\\More info..."),
								url);
				}
			}
			
			if (GraphicsEnvironment.isHeadless()) {
				CDebug.out(errMsg);
				return false;
			}
			
			this.reason = errMsg;
			WindowManager.showModalDialogAndWait(this);
			return isConfirmed();
		}
		
		public void run() {
			String cancelText = GUIResources.getText("button", "Cancel");
			String okText = GUIResources.getText("button", "Trust Server");
			
			Object[] options;
			int okOption;
			//	Button order depends on the platform.
			if (CUtils.isMac) {
				options = new Object[] { okText, cancelText };
				okOption = 0;
			} else {
				options = new Object[] { cancelText, okText };
				okOption = 1;
			}
			
			Component m = OptionDialogFactory.constructMessageComponent(GUIResources.getText(
					"errors", "SSL Alert: Are you sure you want to continue connecting?"),
				reason);
			
			if (m instanceof JEditorPane) {
				message = m;
				((JEditorPane)m).addHyperlinkListener(this);
			} else if (m instanceof IMMLPane) {
				message = m;
				((StatusPaneBase)m).addHyperlinkListener(this);
			} else
				message = null;
			
			int action = OptionDialogFactory.getOptionNow(
					WindowManager.getActiveWindow(null), m,
					serverName, -1,
					2, options, cancelText,
					CGenericDialog.APPLICATION_MODAL, false);
			confirmed = action == okOption;
		}
		
		public void hyperlinkUpdate(HyperlinkEvent e) {
			HyperlinkEvent.EventType type = e.getEventType();
			if (type == HyperlinkEvent.EventType.ENTERED)
				message.setCursor(GraphicsUtilities.LINK_CURSOR);
			else if (type == HyperlinkEvent.EventType.EXITED)
				message.setCursor(null);
			else
				URLHandler.getHandler().hyperlinkUpdate(e);
		}
		
		public boolean isConfirmed() {
			return confirmed;
		}
}


	// ---- nested class from IMConnection.13.java

	
	/**
	 * A Kali event responder that logs in a {@code ChildConnection} using
	 * the supplied OTP, and executes a specific extension.
	 *
	 */
	private static final class ChildAuthenticator
		implements KaliEventResponder, Runnable {
		//		------------------------------------------------------------
		private final IMConnection parentConnection;
		private final Extension extension;
		private final String extensionID;
		private final KaliEventListener errorListener;
		private String otp;
		//		------------------------------------------------------------
		
		ChildAuthenticator(IMConnection conn, String extID, Extension ext,
			KaliEventListener l) {
			this.parentConnection = conn;
			this.extension = ext;
			this.extensionID = extID;
			this.errorListener = l;
		}
		
		public void handleKaliResponse(KaliResponse evt) {
			int response = evt.getResponseCode();
			if (response == KaliResponse.OK) {
				otp = (String)evt.getValue();
				if (EventQueue.isDispatchThread()) {
					ThreadPool.runDaemon(
							this, "Run " + extension.getClass());
				} else {
					run();
				}
			} else {
				//	Something went wrong getting the one-time
				//	password. Maybe we're trying to connect to a
				//	server that doesn't understand this. Display
				//	a nice "Upgrade Server" error.
				String reason = GUIResources
						.getText("errors",
								"This feature is not implemented in this version "
										+ "of the InterMapper server software.");
				String upgradeMsg = GUIResources.getText("errors",
						"Please upgrade the server to {0} or later.");
				String title = GUIResources.getText("errors",
						"{0} Error");
				OptionDialogFactory.showMessageDialog(null,
					getDefaultErrorStatus(),
					reason + '\n' + MessageFormat.format(upgradeMsg,
							"4.5"),
					MessageFormat.format(title, extensionID),
					JOptionPane.ERROR_MESSAGE);
			}
		}
		
		public void run() {
			String status = null;
			String reason = null;
			ChildConnection childConnection =
					new ChildConnection(parentConnection,
							parentConnection.getNextChildNum());
			try {
				String errMsg = childConnection.login(User.ofOTP(otp));
				if (errMsg == null) {
					childConnection.runExtension(extensionID,
							extension, errorListener);
				} else {
					status = getDefaultErrorStatus();
					reason = errMsg;
					CDebug.error("Extension", "Could not login for " + extension.getClass());
				}
			} catch (IOException err) {
				status = getDefaultErrorStatus();
				reason = err.getLocalizedMessage();
				if (reason == null) {
					reason = GUIResources.getText("errors", "An error occurred: {0}");
					reason = MessageFormat.format(
							reason,
							err.getClass().getName());
				}
				CDebug.error("Extension", "Could not run extension " + extension.getClass(),
					err);
			} finally {
				if (status != null && reason != null) {
					ErrorDisplayer errorDisplayer =
							new ErrorDisplayer(GUIResources.getText(
					"errors",
					"Extension Error"), status, reason, errorListener);
					if (EventQueue.isDispatchThread()) {
						errorDisplayer.run();
					} else {
						EventQueue.invokeLater(errorDisplayer);
					}
				}
			}
		}
		
		private String getDefaultErrorStatus() {
			return GUIResources.getText("errors",
					"Unable to run server extension.");
		}

	// ---- nested class from IMConnection.13.java

		
		private static class ErrorDisplayer implements Runnable {
			private final String title;
			private final String status;
			private final String reason;
			private final KaliEventListener errorListener;
			
			ErrorDisplayer(String ttl, String stat, String err, KaliEventListener l) {
				this.title = ttl;
				this.status = stat;
				this.reason = err;
				this.errorListener = l;
			}
			
			public void run() {
				if (status != null && reason != null) {
					OptionDialogFactory.showMessageDialog(null,
							status,
							reason,
							title,
							JOptionPane.ERROR_MESSAGE);
					if (errorListener != null) {
						errorListener.handleKaliResponse(
								new KaliResponse(-1, KaliResponse.ERROR, reason));
					}
				}
			}
}

}


	// ---- nested class from IMConnection.13.java

	
	protected static class SocketConnector
		implements Runnable {
		//		----------------------------------------------
		private final IMConnection imc;
		private IOException error;
		private boolean done;
		//		----------------------------------------------
			
		SocketConnector(IMConnection conn) {
				this.imc = conn;
				this.done = false;
			}
			
		public void run() {
			try {
				imc.connection.connect(imc);
	    	} catch (SecurityException cantConnect) {
				String msg = cantConnect.getLocalizedMessage();
				if (msg == null)
					msg = cantConnect.getMessage();
	    		
				if (msg == null) {
					msg = GUIResources.getText("errors",
							"Could not connect to {0}.");
	    			msg = MessageFormat.format(msg, imc.getName());
	    		}
				
				error = new ConnectException(msg);
				error.initCause(cantConnect);
	    	} catch (IOException uhoh) {
	    		error = uhoh;
			} finally {
				// Set under the lock with the wake-up, so a waiter that sees it done never gets
				// this notifyAll later, in its wait for the server's first reply.
				synchronized (imc) {
					done = true;
					if (imc.socketConnector == this)
						imc.socketConnector = null;
					imc.notifyAll();
				}
			}
		}
		    	
		public boolean isDone() {
			return done;
		}
		    	
		public IOException getError() {
			return error;
		}
}


	// ---- nested class from IMConnection.13.java

	
	protected static final class DataConnectionCreator
		implements KaliEventResponder, Runnable {
		//		-------------------------------------------------------------
		private final IMConnection conn;
		private String otp;
		//		-------------------------------------------------------------
		
		DataConnectionCreator(IMConnection imc) {
			this.conn = imc;
		}
		
		public void handleKaliResponse(KaliResponse evt) {
			int response = evt.getResponseCode();
			if (response == KaliResponse.OK) {
				//	We can make a data connection.
				otp = (String)evt.getValue();
				if (EventQueue.isDispatchThread()) {
					ThreadPool.runDaemon(
							this, "Open data connection for "
							+ conn.getName());
				} else {
					run();
				}
			} else {
				//	Something went wrong. Report the failure to
				//	whoever is waiting for a data connection.
				conn.setDataConnection(null, true);
			}
		}
		
		public void run() {
			ChildConnection childConnection =
					new ChildConnection(conn, conn.getNextChildNum());
			try {
				String errMsg = childConnection.login(User.ofOTP(otp));
				if (errMsg == null) {
					conn.setDataConnection(childConnection.connection, false);
				} else {
					conn.setDataConnection(null, true);
				}
			} catch (IOException err) {
				conn.setDataConnection(null, true);
			}
		}
}

}

