/*
 * Holds one notifier's settings for every delivery method at once: e-mail, sounds, SNMP trap,
 * pagers, SMS, popup, command line, PowerShell, syslog, AutoMate and groups. It also holds an id,
 * a name, the chosen method, a weekly schedule and an input-error text. Callers fill it through
 * per-method setters, most of which replace a null message with a fresh default from the static
 * factories at the end. They read it back through getters, several of which return a default
 * constant when a field is null. toXML walks the sections in a fixed order and emits one
 * notification element, creating any missing schedule and message objects and storing them, so
 * serialising changes state. clone copies the object and then pushes sections back through those
 * setters, so the copy gets defaults wherever this one had nulls.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.util.StringComparator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Only the name takes part in ordering; equals and hashCode come from Object, so two notifiers
 * with the same name compare as 0 yet stay unequal.
 */
public final class NotificationInfo implements Comparable<NotificationInfo>, Cloneable {
    /**
     * Method keys; setMethod interns its argument, and since these constants are compile-time
     * literals, a stored method equal to one of them is the very same String instance.
     */
    public static final String METHOD_SMTPMAIL = "smtpmail";
    public static final String METHOD_AUDIBLE = "audible";
    public static final String METHOD_SNMPTRAP = "snmptrap";
    public static final String METHOD_SNPPPAGER = "snpppager";
    public static final String METHOD_MODEMPAGER = "modempager";
    public static final String METHOD_SMS = "smstext";
    public static final String METHOD_WINPOPUP = "winpopup";
    public static final String METHOD_COMMAND = "cmdline";
    public static final String METHOD_POWERSHELL = "powershell";
    public static final String METHOD_SYSLOG = "syslog";
    public static final String METHOD_GROUP = "group";
    public static final String METHOD_AUTOMATE = "automate";

    /**
     * Placeholders in ${...} form are kept as written; nothing in this class expands them.
     */
    public static final String DEFAULT_SMTP_SUBJECT = "${Event}: ${Name}";

    /**
     * The built-in text is handed to GUIResources.getText under the label category; the result is
     * fixed once at class load and becomes the body of every message from
     * createDefaultEmailMessage.
     */
    public static final String DEFAULT_SMTP_MSG = GUIResources.getText("label",
            "${Time}: Message from InterMapper ${Version}\n\n" +
                    "Event: ${Event}\n" +
                    "Name: ${Name}\n" +
                    "Document: ${Document}\n" +
                    "Address: ${Address}\n" +
                    "Probe Type: ${Probe}\n" +
                    "Condition: ${Condition}\n\n" +
                    "Time since last reported down: ${LastDown}\n" +
                    "Device's up time: ${SysUpTime}");

    /**
     * Page-style default shared by the SNPP, modem, SMS, popup, command-line and PowerShell
     * sections through createDefaultPageMessage; it is also looked up once at class load.
     */
    public static final String DEFAULT_PAGE_MSG = GUIResources.getText("label",
            "${Event}:  ${Name} (${Address} via ${Probe})\n" +
                    "${Condition}");

    /**
     * Body of every message built by createDefaultSyslogMessage.
     */
    public static final String DEFAULT_SYSLOG_MSG = "${Document}:${Event}:${Name}:${Address}:${Probe}:${Condition}";

    public static final String DEFAULT_AUTOMATE_MSG = "CLIENT DEFAULT: ${Document}:${Event}:${Name}:${Address}:${Probe}:${Condition}";

    /**
     * Defaults and bounds for the AutoMate numbers; the getters fall back to the DEFAULT values
     * when a field is null, while the setters store values as given without clamping them to MIN
     * and MAX.
     */
    public static final Integer AUTOMATE_RETRY_LIMIT_DEFAULT = 0;
    public static final Integer AUTOMATE_RETRY_LIMIT_MIN = 0;
    public static final Integer AUTOMATE_RETRY_LIMIT_MAX = 10;

    public static final Integer AUTOMATE_RETRY_INTERVAL_DEFAULT = 30;
    public static final Integer AUTOMATE_RETRY_INTERVAL_MIN = 15;
    public static final Integer AUTOMATE_RETRY_INTERVAL_MAX = 300;

    public static final Integer AUTOMATE_CONSOLIDATION_LIMIT_DEFAULT = 1;
    public static final Integer AUTOMATE_CONSOLIDATION_LIMIT_MIN = 1;
    public static final Integer AUTOMATE_CONSOLIDATION_LIMIT_MAX = 500;

    public static final Integer AUTOMATE_CONSOLIDATION_PERIOD_DEFAULT = 60;
    public static final Integer AUTOMATE_CONSOLIDATION_PERIOD_MIN = 5;
    public static final Integer AUTOMATE_CONSOLIDATION_PERIOD_MAX = 300;

    /**
     * Returned by the PowerShell getters when a field is null; getPsCmdLineInput picks the LOCAL
     * or REMOTE command by comparing the execution value with POWERSHELL_EXECUTION_DEFAULT.
     */
    public static final String POWERSHELL_ARGUMENTS_DEFAULT = "-ExecutionPolicy RemoteSigned -NoProfile";
    public static final String POWERSHELL_SUCCESS_DEFAULT = "${EXIT_CODE} = 0";
    public static final String POWERSHELL_COMMAND_LOCAL_DEFAULT = "./MyPowerShellNotifier.ps1 \"${MESSAGE}\"";
    public static final String POWERSHELL_COMMAND_REMOTE_DEFAULT = "Invoke-Command -FilePath ./MyPowerShellNotifier.ps1 -ArgumentList \"${MESSAGE}\"";
    public static final String POWERSHELL_EXECUTION_DEFAULT = "Local";
    public static final String POWERSHELL_USER_DEFAULT = "";
    public static final String POWERSHELL_PASSWORD_DEFAULT = "";
    public static final String POWERSHELL_COMPUTERNAME_DEFAULT = "";
    public static final String POWERSHELL_AUTHENTICATION_DEFAULT = "Default";

    //================= global data
    //
    private Object id;
    /**
     * Used for ordering, for toString and, escaped, for the name attribute in toXML.
     */
    private String name;
    /**
     * Always stored interned by setMethod and written unescaped into the method attribute.
     */
    private String method;
    /**
     * Null until setActive, setSchedule or toXML creates one; while absent, isActive reports false
     * and getSchedule returns null.
     */
    private WeeklySchedule schedule;

    //================= Trap data
    //
    private String SNMPaddress, SNMPcommunity;

    //================= Sound data
    //
    private String down, up, alarm, warn, critical, major, minor,
            okay, trap;
    /**
     * Written by toXML instead of the nine event sounds when isForDetectionMap is set; the two
     * sets never appear together.
     */
    private String ndflows, ndsched;

    //================= SMTP data
    //
    private String SMTPaddress;
    /**
     * Null until setSMTP runs or toXML fills in a default.
     */
    private NotificationMessage SMTP_msg;

    //================= SNPP data
    //
    private String SNPP_ID;
    private NotificationMessage SNPP_msg;

    //================= Modem data
    //
    private String modem_ID;
    private NotificationMessage modem_msg;

    //================= SMS data
    //
    private String sms_ID;
    private NotificationMessage sms_msg;

    //================= WinPopup data
    //
    private String winPopup_ID;
    private NotificationMessage winPopup_msg;

    //================= Command Line data
    //
    private String commandLine;
    private String commandLine_success;
    private NotificationMessage commandLine_msg;

    //================= PowerShell Command Line data
    //
    private String psCmdLine;
    private String psCmdLine_success;
    private String psCmdLine_input;
    private String psCmdLine_execution;
    private String psCmdLine_user;
    private String psCmdLine_password;
    private String psCmdLine_computername;
    private String psCmdLine_authentication;
    private NotificationMessage psCmdLine_msg;

    //================= Syslog data
    //
    private String syslogAddress;
    private String syslogFacility;
    private String syslogSeverity;
    private NotificationMessage syslogMsg;

    //================= AutoMate data
    //
    private String automateSystem = "Local AutoMate Server";
    private String automateTaskPath;
    private String automateTaskID;
    /**
     * Boxed, so the Boolean overload of setAutoMateSettings can store null; getAutoMateRunByID
     * then reports true.
     */
    private Boolean automateRunById = true;
    private String automateTaskPassword;
    /**
     * Start at the DEFAULT constants; the Integer overload of setAutoMateSettings or the single
     * setters can set them to null, which the getters map back to the defaults.
     */
    private Integer automateRetryLimit = AUTOMATE_RETRY_LIMIT_DEFAULT;
    private Integer automateRetryInterval = AUTOMATE_RETRY_INTERVAL_DEFAULT;
    private Integer automateConsolidationLimit = AUTOMATE_CONSOLIDATION_LIMIT_DEFAULT;
    private Integer automateConsolidationPeriod = AUTOMATE_CONSOLIDATION_PERIOD_DEFAULT;
    private NotificationMessage automateMsg;

    //================= Group data
    //
    private List<?> containedNotifiers;

    /**
     * One-way flag: delete sets it and nothing here clears it; once set, toXML writes only a short
     * element with delete='true'.
     */
    private boolean deleted;
    /**
     * Stored for callers only; toXML does not consult it.
     */
    private boolean supported = true;
    /**
     * Newline-separated error texts built up by appendInputError; starts empty and clearInputError
     * resets it to empty.
     */
    private String intputErrorMsg = "";
    /**
     * Chooses which sound set toXML writes in the audible element.
     */
    private boolean isForDetectionMap = false;

    /**
     * Routes through the setters, so method must be non-null because setMethod interns it; id and
     * name may be null.
     */
    public NotificationInfo(Object id, String name, String method) {
        setID(id);
        setName(name);
        setMethod(method);
    }

    /**
     * Creates an e-mail notifier with no id, so toXML writes id='' until setID is called.
     */
    public NotificationInfo(String name) {
        this(null, name, METHOD_SMTPMAIL);
    }

    /**
     * True makes toXML write only ndflows and ndsched; false writes the nine event sounds.
     */
    public void setForDetectionMap(boolean b) {
        isForDetectionMap = b;    // special handling for "ndsched" and "ndflows"
    }

    public Object getID() {
        return id;
    }

    public String getInputError() {
        return intputErrorMsg;
    }

    public void clearInputError() {
        intputErrorMsg = "";
    }

    /**
     * An empty text is replaced by the error as given; otherwise a non-null error is appended on a
     * new line unless the text already contains it as a substring. Example: with "Bad address"
     * present, appending "Bad address" or just "address" changes nothing, while "Bad port" yields
     * "Bad address\nBad port".
     */
    public void appendInputError(String error) {
        if (intputErrorMsg.isEmpty()) {
            intputErrorMsg = error;
        } else if (error != null && intputErrorMsg.indexOf(error) < 0) {
            intputErrorMsg += "\n" + error;
        }
    }

    public boolean isSupported() {
        return supported;
    }

    public void setSupported(boolean yes) {
        supported = yes;
    }

    public boolean deleted() {
        return deleted;
    }

    /**
     * There is no undo; the flag stays set for the life of the object and for clones made
     * afterwards.
     */
    public void delete() {
        deleted = true;
    }

    public void setID(Object id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String n) {
        name = n;
    }

    public String getMethod() {
        return method;
    }

    /**
     * intern returns the canonical instance, so a value equal to a METHOD constant becomes that
     * same object; a null argument throws NullPointerException.
     */
    public void setMethod(String m) {
        method = m.intern();
    }

    /**
     * Without a schedule the notifier counts as inactive.
     */
    public boolean isActive() {
        return (schedule != null) && schedule.isActive();
    }

    /**
     * Creates a schedule with the one-argument constructor's default bitmap when none exists;
     * otherwise only the flag changes and the current bitmap is kept.
     */
    public void setActive(boolean b) {
        if (schedule != null) {
            schedule.setActive(b);
        } else {
            schedule = new WeeklySchedule(b);
        }
    }

    /**
     * With an existing schedule both flag and bitmap are replaced in place; the bitmap string is
     * stored as given, without any check.
     */
    public void setSchedule(boolean active, String bitmap) {
        if (schedule == null) {
            schedule = new WeeklySchedule(active, bitmap);
        } else {
            schedule.setActive(active);
            schedule.setBitmap(bitmap);
        }
    }

    /**
     * Returns only the bitmap, not the active flag, and null when no schedule exists.
     */
    public String getSchedule() {
        return (schedule != null) ? schedule.getBitmap() : null;
    }

    /**
     * The address is stored as given, but the community passes through CUtils.sanitizeCSVString
     * first, so getSNMPTrapCommunity returns the sanitised form.
     */
    public void setSNMPTrap(String address, String community) {
        SNMPaddress = address;
        SNMPcommunity = CUtils.sanitizeCSVString(community);

    }

    public String getSNMPTrapAddress() {
        return SNMPaddress;
    }

    public String getSNMPTrapCommunity() {
        return SNMPcommunity;
    }

    /**
     * Settings first, then the message; a null message becomes a new default syslog message, so
     * after this call toXML always writes a syslog element.
     */
    public void setSyslog(String address, String facility, String severity, NotificationMessage message) {
        setSyslogSettings(address, facility, severity);
        setSyslogMessage(message);
    }

    public void setSyslogSettings(String address, String facility, String severity) {
        syslogAddress = address;
        syslogFacility = facility;
        syslogSeverity = severity;
    }

    /**
     * toXML writes the syslog element only when this message is non-null, so a notifier that never
     * reaches this setter omits it.
     */
    public void setSyslogMessage(NotificationMessage message) {
        if (message == null)
            message = createDefaultSyslogMessage();
        syslogMsg = message;
    }

    public String getSyslogAddress() {
        return syslogAddress;
    }

    public String getSyslogFacility() {
        return syslogFacility;
    }

    public String getSyslogSeverity() {
        return syslogSeverity;
    }

    public NotificationMessage getSyslogMessage() {
        return syslogMsg;
    }

    /**
     * Stores the parsed settings first, then the message; if parsing throws, the message is left
     * unchanged.
     */
    public void setAutoMate(String system, String taskpath, String taskid, String runbyid, String taskpassword,
                            String retrylimit, String retryinterval, String consolidationlimit, String consolidationperiod,
                            NotificationMessage message) {
        setAutoMateSettings(system, taskpath, taskid, runbyid, taskpassword, retrylimit, retryinterval, consolidationlimit, consolidationperiod);
        setAutoMateMessage(message);
    }

    /**
     * The boolean and ints are boxed on their way to the Boolean/Integer overload of
     * setAutoMateSettings, so this path never stores null.
     */
    public void setAutoMate(String system, String taskpath, String taskid, boolean runbyid, String taskpassword,
                            int retrylimit, int retryinterval, int consolidationlimit, int consolidationperiod,
                            NotificationMessage message) {
        setAutoMateSettings(system, taskpath, taskid, runbyid, taskpassword, retrylimit, retryinterval, consolidationlimit, consolidationperiod);
        setAutoMateMessage(message);
    }

    /**
     * Boolean.valueOf yields true only for "true" in any case, so null or "yes" give false;
     * Integer.valueOf throws NumberFormatException on null or non-numeric text, e.g. "30" gives 30
     * but "30s" fails. Fields are assigned in order, so a failure in a later number leaves the
     * earlier fields already changed.
     */
    public void setAutoMateSettings(String system, String taskpath, String taskid, String runbyid, String taskpassword,
                                    String retrylimit, String retryinterval, String consolidationlimit, String consolidationperiod) {
        automateSystem = system;
        automateTaskPath = taskpath;
        automateTaskID = taskid;
        automateRunById = Boolean.valueOf(runbyid);
        automateTaskPassword = taskpassword;
        automateRetryLimit = Integer.valueOf(retrylimit);
        automateRetryInterval = Integer.valueOf(retryinterval);
        automateConsolidationLimit = Integer.valueOf(consolidationlimit);
        automateConsolidationPeriod = Integer.valueOf(consolidationperiod);
    }

    /**
     * Stores every argument as given, nulls included; the numeric getters and getAutoMateRunByID
     * turn null back into defaults when read.
     */
    public void setAutoMateSettings(String system, String taskpath, String taskid, Boolean runbyid, String taskpassword,
                                    Integer retrylimit, Integer retryinterval, Integer consolidationlimit, Integer consolidationperiod) {
        automateSystem = system;
        automateTaskPath = taskpath;
        automateTaskID = taskid;
        automateRunById = runbyid;
        automateTaskPassword = taskpassword;
        automateRetryLimit = retrylimit;
        automateRetryInterval = retryinterval;
        automateConsolidationLimit = consolidationlimit;
        automateConsolidationPeriod = consolidationperiod;
    }

    /**
     * toXML writes the automate element only when this message is non-null, so a null argument
     * here makes the element appear with the default body.
     */
    public void setAutoMateMessage(NotificationMessage message) {
        if (message == null)
            message = createDefaultAutoMateMessage();
        automateMsg = message;
    }

    public NotificationMessage getAutoMateMessage() {
        return automateMsg;
    }

    public void setAutoMateSystem(String system) {
        automateSystem = system;
    }

    public String getAutoMateSystem() {
        return automateSystem;
    }

    public void setAutoMateTaskPath(String path) {
        automateTaskPath = path;
    }

    public String getAutoMateTaskPath() {
        return automateTaskPath;
    }

    public void setAutoMateTaskID(String id) {
        automateTaskID = id;
    }

    public String getAutoMateTaskID() {
        return automateTaskID;
    }

    /**
     * Same parsing as the String overload: only "true" in any case gives true, and null gives
     * false.
     */
    public void setAutoMateRunByID(String runbyid) {
        automateRunById = Boolean.valueOf(runbyid);
    }

    /**
     * Maps a stored null to true, matching the field's initial value.
     */
    public Boolean getAutoMateRunByID() {
        return automateRunById == null ? true : automateRunById;
    }

    public void setAutoMateTaskPassword(String pass) {
        automateTaskPassword = pass;
    }

    public String getAutoMateTaskPassword() {
        return automateTaskPassword;
    }

    public void setAutoMateRetryLimit(Integer value) {
        automateRetryLimit = value;
    }

    /**
     * Example: after setAutoMateRetryLimit(null) this returns 0, the default, never null.
     */
    public Integer getAutoMateRetryLimit() {
        return automateRetryLimit == null ? AUTOMATE_RETRY_LIMIT_DEFAULT : automateRetryLimit;
    }

    public void setAutoMateRetryInterval(Integer value) {
        automateRetryInterval = value;
    }

    /**
     * Example: after setAutoMateRetryInterval(null) this returns 30.
     */
    public Integer getAutoMateRetryInterval() {
        return automateRetryInterval == null ? AUTOMATE_RETRY_INTERVAL_DEFAULT : automateRetryInterval;
    }

    public void setAutoMateConsolidationLimit(Integer value) {
        automateConsolidationLimit = value;
    }

    /**
     * Null maps to 1, so the result is never null.
     */
    public Integer getAutoMateConsolidationLimit() {
        return automateConsolidationLimit == null ? AUTOMATE_CONSOLIDATION_LIMIT_DEFAULT : automateConsolidationLimit;
    }

    public void setAutoMateConsolidationPeriod(Integer value) {
        automateConsolidationPeriod = value;
    }

    /**
     * Null maps to 60, so the result is never null.
     */
    public Integer getAutoMateConsolidationPeriod() {
        return automateConsolidationPeriod == null ? AUTOMATE_CONSOLIDATION_PERIOD_DEFAULT : automateConsolidationPeriod;
    }

    /**
     * Positional: the warning argument lands in the warn field; ndflows and ndsched are left
     * untouched.
     */
    public void setSounds(String down, String up, String alarm, String warning,
                          String critical, String major, String minor, String okay,
                          String trap) {
        this.down = down;
        this.up = up;
        this.alarm = alarm;
        warn = warning;
        this.critical = critical;
        this.major = major;
        this.minor = minor;
        this.okay = okay;
        this.trap = trap;
    }

    /**
     * Sets both detection-map sounds at once, the same as calling setNdFlows and setNdSched.
     */
    public void copyNDSounds(String _ndflows, String _ndsched) {
        this.ndflows = _ndflows;
        this.ndsched = _ndsched;
    }

    public String getNdFlows() {
        return ndflows;
    }

    public String getNdSched() {
        return ndsched;
    }

    public String getDown() {
        return down;
    }

    public void setNdFlows(String sound) {
        ndflows = sound;
    }

    public void setNdSched(String sound) {
        ndsched = sound;
    }

    public void setDown(String sound) {
        down = sound;
    }

    public String getUp() {
        return up;
    }

    public void setUp(String sound) {
        up = sound;
    }

    public String getAlarm() {
        return alarm;
    }

    public void setAlarm(String sound) {
        alarm = sound;
    }

    public String getWarning() {
        return warn;
    }

    public void setWarning(String sound) {
        warn = sound;
    }

    public String getCritical() {
        return critical;
    }

    public void setCritical(String sound) {
        critical = sound;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String sound) {
        major = sound;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String sound) {
        minor = sound;
    }

    public String getOkay() {
        return okay;
    }

    public void setOkay(String sound) {
        okay = sound;
    }

    public String getTrap() {
        return trap;
    }

    public void setTrap(String sound) {
        trap = sound;
    }

    /**
     * A null message is replaced by a fresh default with the SMTP subject and body constants; each
     * call builds a new object, so defaults are never shared between notifiers.
     */
    public void setSMTP(String address, NotificationMessage message) {
        SMTPaddress = address;
        if (message == null)
            message = createDefaultEmailMessage();
        SMTP_msg = message;
    }

    public String getSMTPAddress() {
        return SMTPaddress;
    }

    public NotificationMessage getSMTPMessage() {
        return SMTP_msg;
    }

    /**
     * Same null handling as setSMTP, but with the page default, which has a null subject.
     */
    public void setSNPP(String pagerid, NotificationMessage message) {
        SNPP_ID = pagerid;
        if (message == null) message = createDefaultPageMessage();
        SNPP_msg = message;
    }

    public String getSNPPID() {
        return SNPP_ID;
    }

    public NotificationMessage getSNPPMessage() {
        return SNPP_msg;
    }

    /**
     * Modem pager: stores the id and replaces a null message with a new page default.
     */
    public void setModem(String pagerid, NotificationMessage message) {
        modem_ID = pagerid;
        if (message == null) message = createDefaultPageMessage();
        modem_msg = message;
    }

    public String getModemID() {
        return modem_ID;
    }

    public NotificationMessage getModemMessage() {
        return modem_msg;
    }

    /**
     * SMS: stores the id and replaces a null message with a new page default.
     */
    public void setSMS(String pagerid, NotificationMessage message) {
        sms_ID = pagerid;
        if (message == null) message = createDefaultPageMessage();
        sms_msg = message;
    }

    public String getSMSID() {
        return sms_ID;
    }

    public NotificationMessage getSMSMessage() {
        return sms_msg;
    }

    /**
     * Popup: stores the id and replaces a null message with a new page default.
     */
    public void setWinPopup(String popupid, NotificationMessage message) {
        winPopup_ID = popupid;
        if (message == null) message = createDefaultPageMessage();
        winPopup_msg = message;
    }

    public String getWinPopupID() {
        return winPopup_ID;
    }

    public NotificationMessage getWinPopupMessage() {
        return winPopup_msg;
    }

    /**
     * Command and success text first, then the message with the page default for null.
     */
    public void setCommandLine(String cmd, String success, NotificationMessage message) {
        setCommandLine(cmd, success);
        setCommandLineMessage(message);
    }

    /**
     * Leaves the message untouched; toXML writes the cmdline element only when the command stored
     * here is non-null.
     */
    public void setCommandLine(String cmd, String success) {
        commandLine = cmd;
        commandLine_success = success;
    }

    public void setCommandLineMessage(NotificationMessage message) {
        if (message == null)
            message = createDefaultPageMessage();
        commandLine_msg = message;
    }

    public String getCommandLine() {
        return commandLine;
    }

    public String getCommandLineSuccess() {
        return commandLine_success;
    }

    public NotificationMessage getCommandLineMessage() {
        return commandLine_msg;
    }

    /**
     * Stores the eight settings, then the message; a null message becomes the page default.
     */
    public void setPsCmdLine(String cmd, String success, String input, String execution, String user, String password, String computername, String authentication, NotificationMessage message) {
        setPsCmdLine(cmd, success, input, execution, user, password, computername, authentication);
        setPsCmdLineMessage(message);
    }

    /**
     * Stores every value as given, nulls included; each getter below maps null to its own default.
     */
    public void setPsCmdLine(String cmd, String success, String input, String execution, String user, String password, String computername, String authentication) {
        psCmdLine = cmd;
        psCmdLine_success = success;
        psCmdLine_input = input;
        psCmdLine_execution = execution;
        psCmdLine_user = user;
        psCmdLine_password = password;
        psCmdLine_computername = computername;
        psCmdLine_authentication = authentication;
    }

    public void setPsCmdLineMessage(NotificationMessage message) {
        if (message == null)
            message = createDefaultPageMessage();
        psCmdLine_msg = message;
    }

    /**
     * Never returns null: a stored null falls back to POWERSHELL_ARGUMENTS_DEFAULT.
     */
    public String getPsCmdLine() {
        return psCmdLine == null ? POWERSHELL_ARGUMENTS_DEFAULT : psCmdLine;
    }

    public String getPsCmdLineSuccess() {
        return psCmdLine_success == null ? POWERSHELL_SUCCESS_DEFAULT : psCmdLine_success;
    }

    /**
     * Unlike the other getters, this one writes its default into the field, so the local or remote
     * choice is fixed at the first read. With execution null or "local" in any case it takes the
     * local script command; with any other value, e.g. "Remote", it takes the Invoke-Command form.
     * A later change of execution does not alter it until setPsCmdLine stores a new input.
     */
    public String getPsCmdLineInput() {
        if (psCmdLine_input == null) {
            if (getPsCmdLineExecution().equalsIgnoreCase(POWERSHELL_EXECUTION_DEFAULT))
                psCmdLine_input = POWERSHELL_COMMAND_LOCAL_DEFAULT;
            else
                psCmdLine_input = POWERSHELL_COMMAND_REMOTE_DEFAULT;
        }
        return psCmdLine_input;
    }

    public String getPsCmdLineExecution() {
        return psCmdLine_execution == null ? POWERSHELL_EXECUTION_DEFAULT : psCmdLine_execution;
    }

    public String getPsCmdLineUser() {
        return psCmdLine_user == null ? POWERSHELL_USER_DEFAULT : psCmdLine_user;
    }

    public String getPsCmdLinePassword() {
        return psCmdLine_password == null ? POWERSHELL_PASSWORD_DEFAULT : psCmdLine_password;
    }

    public String getPsCmdLineComputername() {
        return psCmdLine_computername == null ? POWERSHELL_COMPUTERNAME_DEFAULT : psCmdLine_computername;
    }

    public String getPsCmdLineAuthentication() {
        return psCmdLine_authentication == null ? POWERSHELL_AUTHENTICATION_DEFAULT : psCmdLine_authentication;
    }

    public NotificationMessage getPsCmdLineMessage() {
        return psCmdLine_msg;
    }

    /**
     * A null list becomes a new empty LinkedList, so toXML writes an empty group element; when
     * setGroup is never called the field stays null and no group element is written.
     */
    public void setGroup(List<?> notifierList) {
        if (notifierList == null)
            this.containedNotifiers = new LinkedList<>();
        else
            this.containedNotifiers = notifierList;
    }

    /**
     * Returns the stored list itself; its elements are written to XML as ids.
     */
    public List<?> getGroup() {
        return containedNotifiers;
    }

    /**
     * Orders by name only, through StringComparator.INSTANCE; a null other throws
     * NullPointerException when its name is read.
     */
    public int compareTo(NotificationInfo other) {
        return StringComparator.INSTANCE.compare(getName(), other.getName());
    }

    /**
     * super.clone copies field references, so the copy shares the group list, the message objects
     * and the sound strings with this notifier; the schedule is copied into a new object. The id is cleared, so the copy
     * has none until setID is called.
     */
    public NotificationInfo clone() {
        NotificationInfo newNotif;
        try {
            // Clearing schedule before setSchedule makes the copy build its own WeeklySchedule
            // rather than update the object it would otherwise share.
            newNotif = (NotificationInfo) super.clone();
            newNotif.id = null;
            newNotif.schedule = null;
            if (schedule != null)
                newNotif.setSchedule(isActive(), getSchedule());
            // Each section goes back through its setter, so a null message here becomes a fresh
            // default in the copy, while non-null messages are passed on as the same object.
            // Syslog, command-line, SNMP and group fields are not re-set and keep what super.clone
            // copied.
            newNotif.setSMTP(getSMTPAddress(), getSMTPMessage());
            newNotif.setSNPP(getSNPPID(), getSNPPMessage());
            newNotif.setModem(getModemID(), getModemMessage());
            newNotif.setSMS(getSMSID(), getSMSMessage());
            newNotif.setWinPopup(getWinPopupID(), getWinPopupMessage());
            // Uses the String overload: the getters have already turned nulls into defaults, so
            // toString never sees null and every value parses back, e.g. a null retry interval
            // becomes "30" and then 30.
            newNotif.setAutoMate(getAutoMateSystem(), getAutoMateTaskPath(), getAutoMateTaskID(), getAutoMateRunByID().toString(), getAutoMateTaskPassword(),
                    getAutoMateRetryLimit().toString(), getAutoMateRetryInterval().toString(),
                    getAutoMateConsolidationLimit().toString(), getAutoMateConsolidationPeriod().toString(),
                    getAutoMateMessage());
            // The PowerShell getters return defaults for nulls, so the copy always stores a
            // non-null command and writes a powershell element in toXML. Reading getPsCmdLineInput
            // also stores its default in this notifier.
            newNotif.setPsCmdLine(getPsCmdLine(), getPsCmdLineSuccess(), getPsCmdLineInput(), getPsCmdLineExecution(), getPsCmdLineUser(),
                    getPsCmdLinePassword(), getPsCmdLineComputername(), getPsCmdLineAuthentication(), getPsCmdLineMessage());
        } catch (CloneNotSupportedException err) {
            // Since the class is final and implements Cloneable, Object.clone does not throw here,
            // so this branch is not reached.
            newNotif = null;
        }

        return newNotif;
    }

    protected final String wrap(String s) {
        // Turns null into an empty string.
        return (s != null) ? s : "";
    }

    protected final String wrapEscape(String s) {
        // Wraps first, so escapeXML never receives null.
        return CUtils.escapeXML(wrap(s));
    }

    //=====================================
    //
    private static void appendKeyValue(StringBuilder xml, String key, String s) {
        // Writes key='value' followed by a space, so consecutive calls build up the attribute
        // list. Null and empty both give key=''; for example key "up" with a null sound gives
        // up=''.
        if (s == null || s.isEmpty())
            xml.append(key).append("='' ");
        else {
            s = CUtils.escapeXML(s);
            xml.append(key).append("='").append(s).append("' ");
        }
    }

    //=========================================== toXML()
    //
    public String toXML() {
        // All attribute values sit in single quotes; the id is written through its toString
        // unescaped, the name is escaped and the method is written as stored.
        StringBuilder xml = new StringBuilder(256);
        Object ourID = getID();
        xml.append("<notification id='");
        if (ourID != null)
            xml.append(ourID);
        xml.append("' name='").append(CUtils.escapeXML(getName()));
        xml.append("' method='").append(getMethod());
        // A deleted notifier is reduced to a self-closing element carrying only id, name, method
        // and delete.
        if (deleted()) {
            xml.append("' delete='true'/>");
        } else {
            xml.append("'>");

            // No schedule exists, so isActive() is false here; the schedule created is inactive
            // with the default bitmap, and it stays stored on this object.
            if (schedule == null)
                schedule = new WeeklySchedule(isActive());
            xml.append(schedule.toXML());
            NotificationMessage message;

            //============= AutoMate info =============
            message = getAutoMateMessage();
            // AutoMate appears only when a message is set; the numeric and run-by-id getters never
            // return null, so their toString calls always succeed.
            if (message != null) {
                xml.append("<automate system='").append(wrapEscape(getAutoMateSystem())).
                        append("' taskpath='").append(wrapEscape(getAutoMateTaskPath())).
                        append("' taskid='").append(wrapEscape(getAutoMateTaskID())).
                        append("' runbyid='").append(wrap(getAutoMateRunByID().toString())).
                        append("' taskpassword='").append(wrapEscape(getAutoMateTaskPassword())).
                        append("' retrylimit='").append(wrap(getAutoMateRetryLimit().toString())).
                        append("' retryinterval='").append(wrap(getAutoMateRetryInterval().toString())).
                        append("' consolidationlimit='").append(wrap(getAutoMateConsolidationLimit().toString())).
                        append("' consolidationperiod='").append(wrap(getAutoMateConsolidationPeriod().toString())).
                        append("'>");
                xml.append(message.toXML()).append("</automate>");
            }

            //============= SMTP info =============
            message = getSMTPMessage();
            // The e-mail section is always written; a missing message is filled in and stored in
            // SMTP_msg as well.
            if (message == null)
                message = SMTP_msg = createDefaultEmailMessage();
            xml.append("<smtpmail address='").append(CUtils.escapeXML(getSMTPAddress())).append("'>");
            xml.append(message.toXML()).append("</smtpmail>");

            //============= Audible info =============
            xml.append("<audible ");
            // The audible element is always written, with one of the two sound sets.
            if (isForDetectionMap) {
                appendKeyValue(xml, "ndflows", getNdFlows());
                appendKeyValue(xml, "ndsched", getNdSched());
            } else {
                appendKeyValue(xml, "down", getDown());
                appendKeyValue(xml, "up", getUp());
                appendKeyValue(xml, "alarm", getAlarm());
                appendKeyValue(xml, "warning", getWarning());
                appendKeyValue(xml, "critical", getCritical());
                appendKeyValue(xml, "major", getMajor());
                appendKeyValue(xml, "minor", getMinor());
                appendKeyValue(xml, "okay", getOkay());
                appendKeyValue(xml, "trap", getTrap());
            }
            xml.append("/>");

            //============= SNMP Trap info =============
            String s = getSNMPTrapAddress();
            // A null trap address becomes empty; the community is passed to escapeXML as stored.
            if (s == null)
                s = "";
            xml.append("<snmptrap address='").append(CUtils.escapeXML(s)).append("' community='").append(CUtils.escapeXML(getSNMPTrapCommunity())).append("'/>");

            //============= SNPP pager info =============
            message = getSNPPMessage();
            // The SNPP, modem, SMS and popup sections are always written, each filling and storing
            // a default page message when its own is null.
            if (message == null)
                message = SNPP_msg = createDefaultPageMessage();
            xml.append("<snpppager pagerid='").append(CUtils.escapeXML(getSNPPID())).append("'>");
            xml.append(message.toXML()).append("</snpppager>");

            //============= Modem pager info =============
            message = getModemMessage();
            if (message == null)
                message = modem_msg = createDefaultPageMessage();
            xml.append("<modempager pagerid='").append(CUtils.escapeXML(getModemID())).append("'>");
            xml.append(message.toXML()).append("</modempager>");

            //============= SMS pager info =============
            message = getSMSMessage();
            if (message == null)
                message = sms_msg = createDefaultPageMessage();
            xml.append("<smstext smsid='").append(CUtils.escapeXML(getSMSID())).append("'>");
            xml.append(message.toXML()).append("</smstext>");

            //============= WinPopup pager info =============
            message = getWinPopupMessage();
            if (message == null)
                message = winPopup_msg = createDefaultPageMessage();
            xml.append("<winpopup popupid='").append(CUtils.escapeXML(getWinPopupID())).append("'>");
            xml.append(message.toXML()).append("</winpopup>");

            //============= Command Line info =============
            String cmdline = getCommandLine();
            // The command-line section appears only when a command is set; its message is filled
            // and stored if missing.
            if (cmdline != null) {
                message = getCommandLineMessage();
                if (message == null)
                    message = commandLine_msg = createDefaultPageMessage();
                xml.append("<cmdline command='");
                xml.append(CUtils.escapeXML(cmdline));
                xml.append("' success='").append(CUtils.escapeXML(getCommandLineSuccess()));
                xml.append("'>").append(message.toXML());
                xml.append("</cmdline>");
            }

            //============= PowerShell Command Line info =============
            String psCmdline = getPsCmdLine();
            // Written only once setPsCmdLine has stored a non-null command; the command text
            // written comes from getPsCmdLine.
            if (psCmdLine != null) {
                message = getPsCmdLineMessage();
                if (message == null)
                    message = psCmdLine_msg = createDefaultPageMessage();
                xml.append("<powershell command='");
                xml.append(CUtils.escapeXML(psCmdline));
                xml.append("' success='").append(CUtils.escapeXML(getPsCmdLineSuccess()));
                // getPsCmdLineInput may store its default input in the field at this point.
                xml.append("' input='").append(CUtils.escapeXML(getPsCmdLineInput()));
                xml.append("' execution='").append(CUtils.escapeXML(getPsCmdLineExecution()));
                xml.append("' user='").append(CUtils.escapeXML(getPsCmdLineUser()));
                xml.append("' password='").append(CUtils.escapeXML(getPsCmdLinePassword()));
                xml.append("' computername='").append(CUtils.escapeXML(getPsCmdLineComputername()));
                xml.append("' authentication='").append(CUtils.escapeXML(getPsCmdLineAuthentication()));
                xml.append("'>").append(message.toXML());
                xml.append("</powershell>");
            }

            //============= Syslog message info =============
            message = getSyslogMessage();
            // Null syslog address, facility or severity are written as empty attributes.
            if (message != null) {
                s = getSyslogAddress();
                if (s == null) s = "";
                xml.append("<syslog address='").append(CUtils.escapeXML(s));
                s = getSyslogFacility();
                if (s == null) s = "";
                xml.append("' facility='").append(CUtils.escapeXML(s));
                s = getSyslogSeverity();
                if (s == null) s = "";
                xml.append("' severity='").append(CUtils.escapeXML(s));
                xml.append("'>").append(message.toXML()).append("</syslog>");
            }

            //============= Group info =============
            List<?> notifiers = getGroup();
            // Every id is followed by a comma, the last included; null ids and this notifier's own
            // id are dropped. Example: own id 5 and list [3, null, 5, 7] gives
            // <group>3,7,</group>.
            if (notifiers != null) {
                xml.append("<group>");
                Iterator<?> itr = notifiers.iterator();
                while (itr.hasNext()) {
                    Object notifierID = itr.next();
                    if (notifierID != null && (ourID == null || !ourID.equals(notifierID))) {
                        xml.append(notifierID).append(',');
                    }
                }
                xml.append("</group>");
            }

            //============= all done =============
            xml.append("</notification>");
        }
        // Copies the builder's content into a new String.
        return new String(xml);
    }

    public String toString() {
        // Returns the name as stored, which may be null.
        return name;
    }

    public static NotificationMessage createDefaultEmailMessage() {
        // Each call builds a new message, so no two notifiers or sections share a default.
        return new NotificationMessage(DEFAULT_SMTP_SUBJECT, DEFAULT_SMTP_MSG);
    }

    public static NotificationMessage createDefaultPageMessage() {
        // Page-style messages carry no subject, only the body.
        return new NotificationMessage(null, DEFAULT_PAGE_MSG);
    }

    public static NotificationMessage createDefaultSyslogMessage() {
        // Default syslog message with no subject.
        return new NotificationMessage(null, DEFAULT_SYSLOG_MSG);
    }

    public static NotificationMessage createDefaultAutoMateMessage() {
        // Default AutoMate message with no subject.
        return new NotificationMessage(null, DEFAULT_AUTOMATE_MSG);
    }

    //================================================== WeeklySchedule
    // A schedule is a set of active-state booleans for each hour in the week,
    // kept as a hex bitmap, plus an overall "active" flag.
    //
    private static final class WeeklySchedule {
        /**
         * Overall on/off switch, kept separately from the bitmap.
         */
        private boolean active;
        /**
         * Hex text stored and written exactly as supplied.
         */
        private String bitmap;

        public WeeklySchedule(boolean active) {
            // Supplies a fixed default bitmap for schedules created without one.
            this(active, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
        }

        public WeeklySchedule(boolean active, String hexString) {
            // Neither value is checked; a null bitmap is accepted here.
            setActive(active);
            setBitmap(hexString);
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public String getBitmap() {
            return bitmap;
        }

        public void setBitmap(String hexString) {
            bitmap = hexString;
        }

        public String toXML() {
            // bitmap.length() dereferences the bitmap, so a null bitmap stored through setSchedule
            // throws NullPointerException at this point.
            StringBuilder schedule = new StringBuilder(43 + bitmap.length());
            // The bitmap is written without escaping, and active appears as true or false.
            schedule.append("<weeklyschedule active='").append(active).append("' bitmap='").append(bitmap).append("'/>");

            return (new String(schedule));
        }
    }

}
