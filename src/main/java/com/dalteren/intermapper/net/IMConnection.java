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

/**
 * A connection to a Kali server.
 */
public abstract class IMConnection implements KaliEventListener, BoundPropertyChanges, SocketFactory.ConnectionConfirmation
{
    public static final int DEFAULT_PORT=8181;
    
    public static final int RECONNECT_DELAY=60*1000; // milliseconds
    public static final int INITIAL_DELAY=30*1000; // milliseconds
    public static final int LOGIN_DELAY=15000;
    public static final int MAX_FILENAME_LEN=255;
    
    public static final String SASL_ANONYMOUS="ANONYMOUS";
    public static final String SASL_DIGEST_MD5="DIGEST-MD5";
    public static final String IMAUTH_PLAINTEXT="PLAIN";
    public static final String GSSAPI_KERBEROS="GSSAPI";
    
    public static final String
    LAYER2_ALLOWED_PROPERTY="pref.layer2.allowed",
    SAVE_PASSWORD_PROPERTY="pref.client.storecred",
    DATA_STORAGE_TYPE_PROPERTY="serverstoragetypes",
    SERVER_OS_PROPERTY="pref.info.sys.name",
    NDD_MODES_PROPERTY="nddmodes",
    ZONE_OFFSET_PROPERTY="tzoffset",
    CANCEL_MESSAGE;
    protected static final String CANCEL_MESSAGE_LOCAL;
    
    public static final short kNDDMODE_BYFLOWS_NDDONLY = 0x01;
    public static final short kNDDMODE_BYFLOWS_FLOWSONLY = 0x02;
    public static final short kNDDMODE_BYFLOWS_MASK = 0xff;
    public static final short kNDDMODE_BYAUTODISCOVERY = 0x100;
    public static final short kNDDMODE_BYAUTODISCOVERY_MASK = 0xf00;
    /**
     * Equals 0xfff, every flows and auto-discovery bit.
     */
    public static final short kNDDMODE_MODES_ALL_MAX = 0xff | 0xf00;
    public static final short kNDD_ENABLED_MASK = kNDDMODE_BYFLOWS_NDDONLY | kNDDMODE_BYAUTODISCOVERY;
    protected static final int NOT_VALID_YET=-1, VALID=0, REGISTER=5, EXPIRED=100;
    
    private static final String[] AUTH_TYPES;
    private static final String GUEST_TAG="(GUEST)";
    private static final Version CLIENT_LICENSE_POOL_VERSION;
    private static final String POOL_CLIENT_TYPE_PREFIX="POOL-";
    private static final boolean USE_PARALLEL_DATA_CONNECTION=true;
    private static final int MAX_DATA_CONNECTION_FAILURES=3;
    
    final private Object ERROR_MSG_LOCK = new Object();
    protected final KaliListParser listParser=new KaliListParser();
    private final ConnectionChangeEvent eventForThis;
    protected final String address;
    protected final SocketConnection connection;
    private final Map<String,Object> properties=new HashMap< String,Object >(20);
    private final Map<String,List<KaliEventListener>> propertyListeners=new HashMap< String,List<KaliEventListener> >(4);
    private final List<ConnectionListener> listenerList=new LinkedList<ConnectionListener>();
    private final KaliUpdateListenerMap updaterMap=new KaliUpdateListenerMap();
    private final Map<Object,BoundedRangeModel> graphProgressMonitors=new HashMap<Object,BoundedRangeModel>(8);
    private final MediaManager mediaManager=new MediaManager(this);
    private final SoundSetList soundSetList=new SoundSetList(mediaManager);
    private final DeviceList devicelistmodel = new DeviceList();
    private final NotificationManager notificationManager=new NotificationManager();
    private final ServerExtensionManager extensionManager=new ServerExtensionManager(this);
    private final ProtocolChecker protocolChecker=new ProtocolChecker();
    private final AtomicInteger numChildren=new AtomicInteger(0);
    protected final NonBlockingSemaphore loginSemaphore=new NonBlockingSemaphore();
    protected final Object loginLock=new Object();
    private final List<Reference<com.dalteren.intermapper.Map>> openMaps=new LinkedList<Reference<com.dalteren.intermapper.Map>>();
    private final Map<Object,Reference<?>> openResources=new HashMap<Object,Reference<?>>(20);
    private final List<ExtensionInfo> extensionList=new LinkedList<ExtensionInfo>();
    private final List<ServerStorageType> storageTypeList=new LinkedList<ServerStorageType>();
    private final UserStack users;
    protected final NonBlockingSemaphore diskUsageSemaphore=new NonBlockingSemaphore();
    protected ServerStorageModel diskUsage;
    protected final List<Reference<IMConnection>> childConnections=new LinkedList<Reference<IMConnection>>();
    protected SocketConnection dataConnection;
    protected int dataConnectionFailures;
    protected boolean openingDataConnection;
    protected ActionListener loginDialogListener;
    protected String clientID;
    protected String log;
    protected PropertyChangeSupport changeSupport;
    protected volatile User currentUser;
    protected volatile List<String> availableAuthTypes;
    protected volatile String authType;
    protected volatile int loginState;
    protected volatile Object crypt;
    protected volatile boolean waitingForUserInput;
    protected volatile Runnable postConnectHandler;
    protected volatile String illegalChars;
    private NotificationList notificationList;
    
    protected String serverProdVersionStr = "";
    private Version serverProductVersion = null;
    private Version serverProtocolVersion = null;
    private short ndd_modes_combined = kNDDMODE_BYFLOWS_FLOWSONLY;
    private boolean compressMaps = true;
    private boolean serverReportsData = false;
    private boolean registerAtLogin = false;
    private Object loginError;
    private SocketConnector socketConnector;
    protected int serverSettingsCounter;
    protected volatile boolean reconnecting;
    private volatile boolean useSavedLogin;
    private volatile String errMsg;
    /**
     * Order matters: isAutoDiscoveryCompleted treats every value >= DONE_NORMAL as finished.
     */
    private static final int AUTODISCOVER_STAGE_NOT_STARTED = -1, AUTODISCOVER_STAGE_RUNNING = 1, AUTODISCOVER_STAGE_DONE_NORMAL = 2, AUTODISCOVER_STAGE_CANCELLED = 3;
    private int autoDiscoveryStage = AUTODISCOVER_STAGE_NOT_STARTED;
    public final boolean isAutoDiscoveryRunning(){ return autoDiscoveryStage == AUTODISCOVER_STAGE_RUNNING; }
    public final boolean isAutoDiscoveryCompleted(){ return autoDiscoveryStage >= AUTODISCOVER_STAGE_DONE_NORMAL; }
    private DetectionMapStatusListener autoDiscListner_mapList=null;
    private WeakReference<DetectionMapStatusListener> autoDiscListner_openedWin_ref=null;
    private String name;
    private boolean connected;
    private static final String LICENSE_KEY="pref.info.im.registration.licenses";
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
        // The socket connection gets host exactly as passed, even null. The "localhost" default
        // below applies only to name and address.
        connection=createSocketConnection(host,port);
        if(host==null) host="localhost";
        name=serverName!=null ? serverName : host;
        address=createHashString(host,port);
        users=new UserStack();
        eventForThis=new ConnectionChangeEvent(this);
        users.addPropertyChangeListener(new DataConnectionSynchronizer(this));
        setLogName(address);
    }
    
    public interface DetectionMapStatusListener{
        void onAutoDiscoveryStatusUpdate(String status);
        boolean isAutoDiscoveryCompleted();
        void setAutoDiscoveryDone(String displayName);
        boolean isListenerVisible();
        void onStartReceiveMessages();
        void onStopReceiveMessages();
        int getProgressPercent();
    }
    
    private class NDDIMFFlagsListener implements KaliEventResponder
    {
        private final boolean gettingValue;
        
        private NDDIMFFlagsListener(boolean b)
        {
            gettingValue=b;
        }
        
        public void handleKaliResponse(KaliResponse evt)
        {
            if(evt.getResponseCode()!=200) KaliDebug.handleError(evt);
            else if(gettingValue)
            {
                String value=(String)(evt.getValue());
                // The reply is parsed as an int and only the low 16 bits are kept in the short.
                if(value!=null) ndd_modes_combined=(short)(StringUtils.strToInt32(value,0) & 0xffff);
            }
        }// end handleKaliResponse()
        
    }
    
    /**
     * Reopens the data connection when the user changes or the connection is (re)established.
     */
    private static class DataConnectionSynchronizer implements PropertyChangeListener, ConnectionListener, Runnable
    {
        private final IMConnection connection;
        
        private DataConnectionSynchronizer(IMConnection connection)
        {
            this.connection=connection;
            connection.addConnectionListener(this);
        }
        
        public void propertyChange(PropertyChangeEvent evt)
        {
            String property=evt.getPropertyName();
            // Only a non-null new user on a live connection triggers a reopen. The work is queued
            // on the event thread.
            if("user".equalsIgnoreCase(property) && evt.getNewValue()!=null && connection.isConnected()) EventQueue.invokeLater(this);
        }// end propertyChange()
        
        public void connectionChanged(ConnectionChangeEvent event)
        {
            if(connection.isConnected()) EventQueue.invokeLater(this);
        }// end connectionChanged()
        
        public void run()
        {
            // Checked again because the connection may have closed between queueing and running.
            if(connection.isConnected())
            {
                // Clears the current data connection first, so the following getDataConnection
                // call starts from no data connection.
                connection.setDataConnection(null,false);
                connection.getDataConnection();
            }
        }// end run()
    }
    
    private void onDetectionMapStatusUpdate(String status){
        boolean isStart=status.contains(":started"), isDone=status.contains(":done") || status.contains(":Done");
        int colonIndex=status.indexOf(':');
        // The server name is the text before the first colon, for example "srv:done" gives "srv".
        // A status with no colon gives an empty name.
        String server=status.substring(0, colonIndex<0 ? 0 : colonIndex);
        
        // Once done or cancelled, everything except a ":started" message is dropped. CANCELLED (3)
        // counts as completed because the test is >= DONE_NORMAL.
        if(isAutoDiscoveryCompleted() && !isStart) return; //ignored
        // Done is tested before start, so a message containing both counts as done. While not
        // started, any other message moves the stage to running.
        if(isDone) autoDiscoveryStage=AUTODISCOVER_STAGE_DONE_NORMAL;
        else if(isStart || autoDiscoveryStage==AUTODISCOVER_STAGE_NOT_STARTED) autoDiscoveryStage=AUTODISCOVER_STAGE_RUNNING;
        
        if(isAutoDiscoveryRunning()){
            boolean handledInOpendWnd=false;
            // An open window takes priority over the map list, and the map list is told to stop if
            // it is showing. If the window has been collected, the map list gets the message
            // instead.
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
            if(autoDiscListner_openedWin_ref!=null){
                DetectionMapStatusListener local=autoDiscListner_openedWin_ref.get();
                if(local!=null) local.setAutoDiscoveryDone(server);
                autoDiscListner_openedWin_ref.clear();
                autoDiscListner_openedWin_ref=null;
            }// end if have opened win
            if(autoDiscListner_mapList!=null) autoDiscListner_mapList.setAutoDiscoveryDone(server);
        }// end if AutoDiscovery
    }
    public void setDetectionListenerInMapList(DetectionMapStatusListener listener){ autoDiscListner_mapList = listener; }
    public void setDetectionListenerInOpenWin(DetectionMapStatusListener listener){
        // A null listener is ignored and leaves the current registration in place.
        if(listener!=null){
            // Read the map list's state before stopping it, so the window starts receiving
            // messages only if the map list was receiving and discovery had not finished.
            boolean isReceivingMsg=false, autoDiscCompleted=false;
            
            if(autoDiscListner_mapList!=null){
                isReceivingMsg=autoDiscListner_mapList.isListenerVisible();
                autoDiscCompleted=autoDiscListner_mapList.isAutoDiscoveryCompleted();
                autoDiscListner_mapList.onStopReceiveMessages();
            }
            
            boolean createRef;
            // A weak reference lets the window be collected without an explicit remove.
            // Registering the same live listener again keeps the existing reference.
            if(autoDiscListner_openedWin_ref==null) createRef=true;
            else if(autoDiscListner_openedWin_ref.get()!=null && autoDiscListner_openedWin_ref.get()==listener) createRef=false;
            else{
                createRef=true;
                autoDiscListner_openedWin_ref.clear();
            }
            if(createRef) autoDiscListner_openedWin_ref=new WeakReference<DetectionMapStatusListener>(listener);
            
            if(isReceivingMsg && !autoDiscCompleted) listener.onStartReceiveMessages();
        }// end if new listen
    }
    public short removeDetectionListenerInOpenWin(DetectionMapStatusListener listener){
        short lastPercent=0;
        if(autoDiscListner_openedWin_ref!=null){
            DetectionMapStatusListener local=autoDiscListner_openedWin_ref.get();
            // A null listener matches whatever window is registered. Progress is returned only for
            // a live matching window and is 0 otherwise.
            if(local!=null && (listener==null || listener==local)){
                boolean bCompleted=local.isAutoDiscoveryCompleted();
                lastPercent=(short)(local.getProgressPercent());
                if(autoDiscListner_mapList!=null){
                    // If discovery is not complete, the map list resumes receiving messages.
                    if(bCompleted) autoDiscListner_mapList.onStopReceiveMessages();
                    else autoDiscListner_mapList.onStartReceiveMessages();
                }
            }// end if have local ref
            // The held reference is dropped even when listener does not match it. Only the
            // hand-back to the map list depends on a match.
            autoDiscListner_openedWin_ref.clear();
            autoDiscListner_openedWin_ref=null;
        }// end if have ref
        return lastPercent;
    }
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
        // A null host yields "<null>:port".
        if(host==null) host="<null>";
        StringBuilder nameBuf=new StringBuilder(host.length()+8);
        // A host containing a colon, such as an IPv6 literal, is bracketed unless the whole string
        // is already bracketed. For example, "::1" and 8181 give "[::1]:8181", and "[::1]" and
        // 8181 give the same. "myhost" and 8181 give "myhost:8181".
        if(host.matches(".*:.*") && !host.matches("^\\[.+\\]")) nameBuf.append('[').append(host).append(']');
        else nameBuf.append(host);
        return nameBuf.append(':').append(port).toString();
    }// end createHashString(String,int)
    
    public static boolean isLocalServerName(String serverName){
        if (serverName==null || serverName.isEmpty()) return false;
        if (serverName.startsWith("127.0.0.1") || serverName.startsWith("localhost")) return true;
        boolean matched=false;
        String computerName=null;
        try{
            computerName=InetAddress.getLocalHost().getHostName();
            // Compared case-insensitively with the local host name, then with its address. Any
            // lookup failure leaves the result false.
            if(computerName!=null && serverName.equalsIgnoreCase(computerName)) matched=true;
            else{
                computerName=InetAddress.getLocalHost().getHostAddress();
                if(computerName!=null && serverName.equalsIgnoreCase(computerName)) matched=true;
            }
        }catch (Exception e) { /* ignored */ }
        return matched;
    }
    public String getServerShortVersion(){
        if (serverProdVersionStr == null || serverProdVersionStr.isEmpty()) return "";
        int index;
        for (index = 0; index < serverProdVersionStr.length(); index++){
            // Takes the leading run of version characters, for example "6.1.5b3 (64-bit)" gives
            // "6.1.5b3".
            if ( VERSION_VALID_CHARS.indexOf(serverProdVersionStr.charAt(index)) < 0) break;
        }
        String serverShortVer = serverProdVersionStr.substring(0, index);
        return serverShortVer;
    }
    public boolean isServerVersionOlderThan(String csVersion) {
        // An empty argument or an unknown server version gives false. The other version checks
        // follow the same rule.
        if (csVersion == null || csVersion.isEmpty()) return false;
        String serverVer = getServerShortVersion();
        if(serverVer==null || serverVer.isEmpty()) return false;
        if (serverVer.equalsIgnoreCase(csVersion)) return false;//return not older
        // Parsed once and kept. Later changes to serverProdVersionStr do not update
        // serverProductVersion.
        if (serverProductVersion==null) serverProductVersion = new Version(serverVer);
        return serverProductVersion.compareTo(csVersion, false)<0;
    }
    public boolean isServerVersionOlderOrEqualTo(String csVersion) {
        if (csVersion == null || csVersion.isEmpty()) return false;
        String serverVer = getServerShortVersion();
        if(serverVer==null || serverVer.isEmpty()) return false;
        if (serverVer.equalsIgnoreCase(csVersion)) return true;
        if (serverProductVersion==null) serverProductVersion = new Version(serverVer);
        return serverProductVersion.compareTo(csVersion, false)<=0;
    }
    public static boolean isSvrVersion1_NewerOrEqualTo(String svrVersion1, String csVersion) {
        if (svrVersion1==null || csVersion==null) return false;
        if (svrVersion1==csVersion || svrVersion1.equalsIgnoreCase(csVersion)) return true;
        // A dotted prefix counts as equal, for example "6.1.5" against "6.1" gives true.
        if(csVersion.indexOf('.')>0 && svrVersion1.startsWith(csVersion)) return true;
        Version tempVer = new Version(svrVersion1);
        return tempVer.compareTo(csVersion, false)>=0;
    }
    public boolean isServerVersionNewerOrEqualTo(String csVersion) {
        if (csVersion == null || csVersion.isEmpty()) return false;
        String serverVer = getServerShortVersion();
        if(serverVer==null || serverVer.isEmpty()) return false;
        if (serverVer.equalsIgnoreCase(csVersion)) return true;
        if (serverProductVersion==null) serverProductVersion = new Version(serverVer);
        return serverProductVersion.compareTo(csVersion, false)>=0;
    }
    
    public String getHashString(){ return address; }
    
    protected SocketConnection createSocketConnection(String host,int port){ return new SocketConnection(host,port); }
    
    public void setName(String n){ name=n; }
    
    public String getName(){ return name!=null ? name : address; }
    
    public String getHost(){ return connection.getHost(); }
    
    public int getPort(){ return connection.getPort(); }
    
    public Socket getSocket(){ return connection.getSocket(); }
    
    public String getServerVersion(){ return serverProdVersionStr; }
    
    public short getNddModesCombined(){ return ndd_modes_combined; }
    
    public final boolean isNddEnabled(){
        int i=getNddModesCombined();
        // The mask is 0x101, the NDD-only flows bit or the auto-discovery bit.
        return (i & kNDD_ENABLED_MASK)!=0;
    }// end isNddEnabled()
    
    public boolean isFlowsTurnedOffByNdd(){
        // True when some flows bit is set but FLOWSONLY is clear. For example, 0x01 gives true,
        // while 0x02, 0x03 and 0x00 give false.
        return (ndd_modes_combined & kNDDMODE_BYFLOWS_MASK)>0 && (ndd_modes_combined & kNDDMODE_BYFLOWS_FLOWSONLY)==0;
    }// end isFlowsTurnedOffByNdd()
    
    /**
     * Packs the flows mode into the low byte and the auto-discovery mode into bits 8-11.
     */
    public static short combineNddModes(short nddByFlows,short nddByAutoDiscovery){
        // Flows mode goes in the low byte. Only the low 4 bits of the auto-discovery mode are
        // kept, placed in bits 8-11, and zero or negative values are ignored. Because the fields
        // do not overlap, += acts as OR. For example, flows 0x02 and auto-discovery 1 give 0x102.
        short combined=(short)(nddByFlows & 0xff);
        if(nddByAutoDiscovery>0) combined+=nddByAutoDiscovery<<8 & 0xf00;
        return combined;
    }// end combineNddModes()
    
    public void updateNDDModes(short nddByFlows,short nddByAutoDiscovery){
        short newCombined=combineNddModes(nddByFlows,nddByAutoDiscovery);
        if(newCombined!=ndd_modes_combined){
            // Sent as a decimal string, so 0x102 becomes "258".
            String value=""+newCombined;
            // The local value is updated before the server replies. The listener is created with
            // false, so the reply is not read back into ndd_modes_combined.
            ndd_modes_combined=newCombined;
            setProperty(NDD_MODES_PROPERTY,value,new NDDIMFFlagsListener(false));
        }// end if changed
    }// end updateNDDModes()
    
    public Version getProtocolVersion(){ return serverProtocolVersion; }
    
    public boolean supportsProtocolVersion(String minVersion){
        // Returns false when the server protocol version is unknown or minVersion is null or
        // empty.
        if(serverProtocolVersion!=null && minVersion!=null && !minVersion.isEmpty()){
            // An exact string match succeeds without looking up indexes.
            if(serverProtocolVersion.toString().equals(minVersion)) return true;
            int index1=SocketConnection.getProtocolVersionIndex(serverProtocolVersion.toString());
            int index2=SocketConnection.getProtocolVersionIndex(minVersion);
            return index1<=index2;
        }// end if have versions
        return false;
    }// end supportsProtocolVersion()
    
    public Object getIMID(){ return getClientProperty("imid"); }
    
    private final Object licenseSync=new Object();
    
    final KaliEventResponder licenseResponder=new KaliEventResponder(){
        public void handleKaliResponse(KaliResponse response){
            Collection<LicenseInfo> toSet=new ArrayList<LicenseInfo>();
            if(response.isOk()){
                Object result=response.getValue();
                if(result instanceof Map){
                    Map<String,Object> map=(Map<String,Object>)result;
                    Object licensesValue=map.get(LICENSE_KEY);
                    if(licensesValue instanceof Collection) toSet=(Collection<LicenseInfo>)licensesValue;
                }// end if returned map
            }
            // An empty result replaces licenses only when none are known yet. A failed reply
            // cannot wipe known licenses, but the first reply always leaves licenses non-null,
            // which releases getLicensesSynchronous.
            if(licenses==null || !toSet.isEmpty()) propagateLicenses(toSet);
            // Pairs with the setTagParser call in queryLicenses, so the serialnumber parser is
            // active only while a license query is outstanding.
            removeTagParser("serialnumber");
            synchronized(licenseSync){ licenseSync.notify(); }// end sync
        }// end handleKaliResponse()
    };// end new KaliEventResponder
    
    private static final String VERSION_LOWER_CHARS="dabfr0123456789";
    private static final String VERSION_VALID_CHARS="dabfr0123456789.DABFR";
    
    private void queryLicenses(){
        setTagParser("serialnumber",new LicenseInfoParser());
        getProperty(LICENSE_KEY,licenseResponder,false);
    }// end queryLicenses()
    
    /**
     * Returns the value known before this call, which is null until the first reply. The query it
     * starts updates licenses later.
     */
    public final Collection<LicenseInfo> getLicenses(){ Collection<LicenseInfo> result=licenses; queryLicenses(); return result; }
    
    public final Collection<LicenseInfo> getLicensesSynchronous(){
        queryLicenses();
        synchronized(licenseSync){ while(licenses==null) try{ licenseSync.wait(1000L); }catch(InterruptedException e){} }// end sync
        // Blocks until the first license reply arrives, with no overall timeout. Interrupts are
        // swallowed, and the 1 second wait only re-checks licenses, so a waiter missed by notify
        // still sees the value.
        return licenses;
    }// end getLicensesSynchronous()
    
    public boolean usingTrialLicenseOnly(){
        // With no licenses known yet, the server is treated as trial-only.
        if(licenses!=null) return LicenseInfo.serverUsingTrialLicenseOnly(licenses);
        else return true;
    }// end usingTrialLicenseOnly()
    
    public boolean hasServerSubscriptionLicense(int numDevices,int poolSize,int numExporters,long expirationDate){
        // With no licenses known yet, no subscription license is reported.
        if(licenses!=null) return LicenseInfo.hasServerSubscriptionLicense(licenses,numDevices,poolSize,numExporters,expirationDate);
        else return false;
    }// end hasServerSubscriptionLicense()
    
    /**
     * Queued on the event thread rather than queried on the caller's thread.
     */
    public final void refreshLicenses(){ SwingUtilities.invokeLater(new Runnable(){ public void run(){ getLicenses(); } }); }
    
    protected void propagateLicenses(Collection<LicenseInfo> licenses){
        this.licenses=licenses;
        for(Reference<IMConnection> ref : childConnections){
            if(ref!=null){
                IMConnection child=ref.get();
                // Only live ChildConnection children share the collection. Cleared references and
                // other child types are skipped.
                if(child instanceof ChildConnection) child.licenses=licenses;
            }// end if have ref
        }// end for each ref
    }// end propagateLicenses()
    
}
