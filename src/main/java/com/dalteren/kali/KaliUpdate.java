/*
 * Represents one update event sent from Kali windows to plugin windows: a type name, the id of the
 * target object, a value kept by the KaliEvent superclass, and an optional attribute map. The long
 * block of int constants holds the type codes that getType results are compared against, followed
 * by the codes for attribute names. A constructor copies the caller's attributes into a map taken
 * from a static pool of soft references, and dispose empties that map and returns it to the pool.
 * A static counter gives each update a sequence number when it is built, and after dispose isEmpty
 * reports true because both name and target are null.
 */
package com.dalteren.kali;

import com.dalteren.xml.XMLName;
import com.dalteren.xml.XMLNameCache;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Contains one update for kali data. These are used to move data from
 * Kali windows to interested plugin windows.
 */
public final class KaliUpdate extends KaliEvent
{
    /**
     * The disconnect and done names are kept as XMLName objects from the shared XMLNameCache, not
     * only as int codes, so callers can pass them straight to a constructor; their uniqueID values
     * supply DISCONNECT_ID and DONE_ID below.
     */
    public static final XMLName
            DISCONNECT = XMLNameCache.getCache().get("KU_goodbye"),
            DONE = XMLNameCache.getCache().get("KU_done");
    /**
     * Every code here is an int taken from its XMLName, either from uniqueID or from
     * KaliElementHandler.getNameID. The update type codes are meant to be compared with getType(),
     * which returns the uniqueID of the update's name. The codes after the "attribute type"
     * heading are lookups for attribute names such as "dx" or "status" rather than update types.
     */
    public static final int
            DISCONNECT_ID = DISCONNECT.uniqueID,
            DONE_ID = DONE.uniqueID,

            // Updates mostly not related to an object.
            COLORTABLE = KaliElementHandler.getNameID("KU_colortablechange"),
            ALERT = KaliElementHandler.getNameID("KU_alert"),
            VERSION = KaliElementHandler.getNameID("KU_version"),
            POPUP_CHANGE = KaliElementHandler.getNameID("KU_popupchange"),
            POPUP_CLOSE = KaliElementHandler.getNameID("KU_popupclose"),
            NETWORK_INFO_CHANGE = KaliElementHandler.getNameID("KU_networkinfo"),
            NETWORK_INFO_CLOSE = KaliElementHandler.getNameID("KU_networkinfoclose"),
            DEVICE_INFO_CHANGE = KaliElementHandler.getNameID("KU_deviceinfo"),
            DEVICE_INFO_CLOSE = KaliElementHandler.getNameID("KU_deviceinfoclose"),
            LOG_UPDATE = KaliElementHandler.getNameID("KU_log"),
            POLL_CHANGE = KaliElementHandler.getNameID("KU_pollintervalchange"),
            DISCOVERY = KaliElementHandler.getNameID("KU_autodiscoverystatus"),
            SHADOW_CHANGE = KaliElementHandler.getNameID("KU_shadowchange"),
            BENCHMARKS_CHANGE = KaliElementHandler.getNameID("KU_terraprojectionchange"),
            BEGIN_UNDO = KaliElementHandler.getNameID("KU_beginundo"),
            END_UNDO = KaliElementHandler.getNameID("KU_endundo"),

            // File specific update codes.
            ADD_FILE = KaliElementHandler.getNameID("KU_addfile"),
            REMOVE_FILE = KaliElementHandler.getNameID("KU_removefile"),
            RENAME_FILE = KaliElementHandler.getNameID("KU_renamefile"),
            LOAD_FILE = KaliElementHandler.getNameID("KU_loadfile"),

            // Map specific update codes.
            ADD_MAP = KaliElementHandler.getNameID("KU_addmap"),
            REMOVE_MAP = KaliElementHandler.getNameID("KU_removemap"),
            RENAME_MAP = KaliElementHandler.getNameID("KU_renamemap"),
            CLOSE_MAP = KaliElementHandler.getNameID("KU_closemap"),
            MOVE_MAP = KaliElementHandler.getNameID("KU_movemap"),

            // Chart specific update codes.
            ADD_CHART = KaliElementHandler.getNameID("KU_addchart"),
            REMOVE_CHART = KaliElementHandler.getNameID("KU_removechart"),
            RENAME_CHART = KaliElementHandler.getNameID("KU_renamechart"),
            CLOSE_CHART = KaliElementHandler.getNameID("KU_closechart"),
            ADD_CHART_DATASET = KaliElementHandler.getNameID("KU_addchartdataset"),
            REMOVE_CHART_DATASET = KaliElementHandler.getNameID("KU_removechartdataset"),
            CHANGE_CHART_DATASET = KaliElementHandler.getNameID("KU_chartdatasetchange"),

            // Log window specific update codes.
            ADD_LOG = KaliElementHandler.getNameID("KU_addlog"),
            REMOVE_LOG = KaliElementHandler.getNameID("KU_removelog"),
            RENAME_LOG = KaliElementHandler.getNameID("KU_renamelog"),
            CLOSE_LOG = KaliElementHandler.getNameID("KU_closelog"),

            // Notify log specific update codes.
            ADD_NOTIFICATION = KaliElementHandler.getNameID("KU_addnotification"),
            REMOVE_NOTIFICATION = KaliElementHandler.getNameID("KU_removenotification"),
            CHANGE_NOTIFICATION = KaliElementHandler.getNameID("KU_notificationchange"),
            CHANGE_NOTIFIER = KaliElementHandler.getNameID("KU_notifylistchange"),
            CLOSE_NOTIFY_LIST = KaliElementHandler.getNameID("KU_closenotifylist"),

            // Sound set specific update codes.
            ADD_SOUND_SET = KaliElementHandler.getNameID("KU_addsoundset"),
            REMOVE_SOUND_SET = KaliElementHandler.getNameID("KU_removesoundset"),
            SOUND_SET_CHANGE = KaliElementHandler.getNameID("KU_soundsetchange"),

            // Icon refresh notification code.
            ICON_REFRESH = KaliElementHandler.getNameID("KU_iconrefresh"),

            // Device datastructure specific update codes.
            ADD_DEVICE = KaliElementHandler.getNameID("KU_adddevice"),
            REMOVE_DEVICE = KaliElementHandler.getNameID("KU_removedevice"),
            DEVICE_CHANGE = KaliElementHandler.getNameID("KU_devicechange"),

            // Device online access lock specific update codes.
            ADD_LOCK = KaliElementHandler.getNameID("KU_addlock"),
            REMOVE_LOCK = KaliElementHandler.getNameID("KU_removelock"),
            RELEASE_LOCK = KaliElementHandler.getNameID("KU_releaselock"),
            ACKNOWLEDGE = KaliElementHandler.getNameID("KU_acknowledge"),
            UNACKNOWLEDGE = KaliElementHandler.getNameID("KU_unacknowledge"),
            MAINTENANCE = KaliElementHandler.getNameID("KU_maintenance"),

            // Vertex datastructure specific update codes.
            ADD_VERTEX = KaliElementHandler.getNameID("KU_addvertex"),
            REMOVE_VERTEX = KaliElementHandler.getNameID("KU_removevertex"),
            STATUS_CHANGE = KaliElementHandler.getNameID("KU_statuschange"),
            NOTIFY = KaliElementHandler.getNameID("KU_notify"),
            TRANSLATE = KaliElementHandler.getNameID("KU_translate"),
            SHOW_VERTEX = KaliElementHandler.getNameID("KU_showvertex"),
            HIDE_VERTEX = KaliElementHandler.getNameID("KU_hidevertex"),
            SHOW_LABEL = KaliElementHandler.getNameID("KU_showlabel"),
            HIDE_LABEL = KaliElementHandler.getNameID("KU_hidelabel"),
            COLOR_CHANGE = KaliElementHandler.getNameID("KU_colorchange"),
            ORIGIN_CHANGE = KaliElementHandler.getNameID("KU_originchange"),
            LABEL_POS_CHANGE = KaliElementHandler.getNameID("KU_labelpositionchange"),
            LABEL_CHANGE = KaliElementHandler.getNameID("KU_labelchange"),
            FONT_CHANGE = KaliElementHandler.getNameID("KU_fontchange"),
            SHAPE_CHANGE = KaliElementHandler.getNameID("KU_shapechange"),
            WIRE_RESIZE = KaliElementHandler.getNameID("KU_wireresize"),
            ADD_REFERENCE = KaliElementHandler.getNameID("KU_addreference"),
            REMOVE_REFERENCE = KaliElementHandler.getNameID("KU_removereference"),
            URL_CHANGE = KaliElementHandler.getNameID("KU_urlchange"),
            BADGE_CHANGE = KaliElementHandler.getNameID("KU_badgechange"),
            COLLECTION_CHANGE = KaliElementHandler.getNameID("KU_collectionflag"),
            IMID_CHANGE = KaliElementHandler.getNameID("KU_imidchange"),

            // Edge datastructure specific update codes.
            ADD_EDGE = KaliElementHandler.getNameID("KU_addedge"),
            REMOVE_EDGE = KaliElementHandler.getNameID("KU_removeedge"),
            LINE_CHANGE = KaliElementHandler.getNameID("KU_linechange"),
            MARK_CHANGE = KaliElementHandler.getNameID("KU_markchange"),
            HALO_CHANGE = KaliElementHandler.getNameID("KU_halochange"),
            ANTS_CHANGE = KaliElementHandler.getNameID("KU_antschange"),
            SHOW_EDGE = KaliElementHandler.getNameID("KU_showedge"),
            HIDE_EDGE = KaliElementHandler.getNameID("KU_hideedge"),
            MOVE_EDGE = KaliElementHandler.getNameID("KU_moveedge"),

            // MapStatus window specific update codes.
            MAPSTATUS_CHANGE = KaliElementHandler.getNameID("KU_mapstatuschange"),
            MAPSTATUS_CLOSE = KaliElementHandler.getNameID("KU_closemapstatus"),

            // DataTable update codes.
            NEW_DATA = KaliElementHandler.getNameID("KU_newdata"),
            CHART_LEGEND_CHANGE = KaliElementHandler.getNameID("KU_chartlegendchange"),
            CHART_COLOR_CHANGE = KaliElementHandler.getNameID("KU_chartcolorchange"),
            CHART_HAXIS_HIDE = KaliElementHandler.getNameID("KU_hidecharthaxis"),
            CHART_HAXIS_SHOW = KaliElementHandler.getNameID("KU_showcharthaxis"),
            CHART_HAXIS_CHANGE = KaliElementHandler.getNameID("KU_charthaxischange"),
            CHART_VAXIS_HIDE = KaliElementHandler.getNameID("KU_hidechartvaxis"),
            CHART_VAXIS_SHOW = KaliElementHandler.getNameID("KU_showchartvaxis"),
            CHART_VAXIS_LABEL_CHANGE = KaliElementHandler.getNameID("KU_chartvaxislabelchange"),
            CHART_VAXIS_MINMAX_CHANGE = KaliElementHandler.getNameID("KU_chartvaxisminmaxchange"),
            CHART_VAXIS_TICKS_CHANGE = KaliElementHandler.getNameID("KU_chartvaxistickschange"),
            DATASET_ADD = KaliElementHandler.getNameID("KU_adddataset"),
            DATASET_REMOVE = KaliElementHandler.getNameID("KU_removedataset"),
            DATASET_RENAME = KaliElementHandler.getNameID("KU_renamedataset"),
            DATASET_HIDE = KaliElementHandler.getNameID("KU_hidedataset"),
            DATASET_SHOW = KaliElementHandler.getNameID("KU_showdataset"),
            DATASET_REORDER = KaliElementHandler.getNameID("KU_reorderdataset"),
            DATASET_LINE_CHANGE = KaliElementHandler.getNameID("KU_datasetlinechange"),

            // Win32 Table update codes.
            TABLE_CLOSE = KaliElementHandler.getNameID("KU_tableclose"),
            TABLE_DATA = KaliElementHandler.getNameID("KU_tabledata"),
            TABLE_CHANGE = KaliElementHandler.getNameID("KU_tablechange"),

            // Interface list specific update codes.
            INTERFACE_CHANGE= KaliElementHandler.getNameID("KU_interfacechange"),
            INTERFACE_ADD= KaliElementHandler.getNameID("KU_addinterface"),
            INTERFACE_REMOVE= KaliElementHandler.getNameID("KU_removeinterface"),
            INTERFACE_WIN_CLOSE= KaliElementHandler.getNameID("KU_closeinterfacelist"),

            // Data Type list specific update codes
            ADD_DATATYPE = KaliElementHandler.getNameID("KU_addchartable"),
            REMOVE_DATATYPE = KaliElementHandler.getNameID("KU_removechartable"),
            CHANGE_DATATYPE = KaliElementHandler.getNameID("KU_chartablechange"),

            // Disk usage specific update codes
            DISK_USAGE_CHANGE = KaliElementHandler.getNameID("KU_opendiskusage"),

            // DX Group specific codes
            PROPERTY_CHANGE = KaliElementHandler.getNameID("KU_propertychange"),
            ATTRIBUTE_CHANGE = KaliElementHandler.getNameID("KU_attributechange"),
            ATTRIBUTE_CHANGE2 = KaliElementHandler.getNameID("KU_attributechange"),

            // Asset group codes
            RETENTION_POLICY_LIST_CHANGE = KaliElementHandler.getNameID("KU_retentionpolicychange"),

            // Update attribute type codes.
            OBJECT_ID = KaliElementHandler.getNameID("name"),
            UNDO_ID = KaliElementHandler.getNameID("undo"),
            STATUS_NEW = KaliElementHandler.getNameID("status"),
            SOUND_SET = KaliElementHandler.getNameID("sound"),
            NOTIFY_TIMES = KaliElementHandler.getNameID("delay"),
            DELTA_X = KaliElementHandler.getNameID("dx"),
            DELTA_Y = KaliElementHandler.getNameID("dy"),
            TARGET = KaliElementHandler.getNameID("target"),
            WIDTH = KaliElementHandler.getNameID("width"),
            DIMMED = KaliElementHandler.getNameID("dimmed"),
            STYLE = KaliElementHandler.getNameID("style"),
            TYPE = KaliElementHandler.getNameID("type"),
            COLOR = KaliElementHandler.getNameID("color"),
            LEFT = KaliElementHandler.getNameID("left"),
            RIGHT = KaliElementHandler.getNameID("right"),
            START = KaliElementHandler.getNameID("start"),
            END = KaliElementHandler.getNameID("end"),
            POSITION = KaliElementHandler.getNameID("pos"),
            FONT = KaliElementHandler.getNameID("font"),
            SIZE = KaliElementHandler.getNameID("size"),
            SHAPE = KaliElementHandler.getNameID("shape"),
            ICON_ID = KaliElementHandler.getNameID("iconid"),
            DELTA_SX = KaliElementHandler.getNameID("dsx"),
            DELTA_SY = KaliElementHandler.getNameID("dsy"),
            DELTA_EX = KaliElementHandler.getNameID("dex"),
            DELTA_EY = KaliElementHandler.getNameID("dey"),
            OLD_VERTEX = KaliElementHandler.getNameID("old"),
            NEW_VERTEX = KaliElementHandler.getNameID("new"),
            USER = KaliElementHandler.getNameID("user"),
            OWNER = KaliElementHandler.getNameID("owner"),
            POLL_INTERVAL = KaliElementHandler.getNameID("seconds"),
            SHADOWED = KaliElementHandler.getNameID("shadow"),
            URL = KaliElementHandler.getNameID("url"),
            ORIGIN = KaliElementHandler.getNameID("origin"),
            STATUS_UNACKED = KaliElementHandler.getNameID("noackstatus"),
            MODIFIED_NEW = KaliElementHandler.getNameID("dirty"),
            MAP_EDITABLE = KaliElementHandler.getNameID("editable"),
            DOWN_COUNT = KaliElementHandler.getNameID("down"),
            CRIT_COUNT = KaliElementHandler.getNameID("crit"),
            ALARM_COUNT = KaliElementHandler.getNameID("alarm"),
            WARN_COUNT = KaliElementHandler.getNameID("warn"),
            OKAY_COUNT = KaliElementHandler.getNameID("okay"),
            UNKNOWN_COUNT = KaliElementHandler.getNameID("unk"),
            ACK_COUNT = KaliElementHandler.getNameID("ack"),
            PROPAGATE = KaliElementHandler.getNameID("propagate"),
            LDOWN_COUNT = KaliElementHandler.getNameID("ldown"),
            LCRIT_COUNT = KaliElementHandler.getNameID("lcrit"),
            LALARM_COUNT = KaliElementHandler.getNameID("lalarm"),
            LWARN_COUNT = KaliElementHandler.getNameID("lwarn"),
            LOKAY_COUNT = KaliElementHandler.getNameID("lokay"),
            LACK_COUNT = KaliElementHandler.getNameID("lack"),
            MAINT = KaliElementHandler.getNameID("maint"),
            BADGE = KaliElementHandler.getNameID("badge"),
            COLLECTION = KaliElementHandler.getNameID("collection"),
            IMID = KaliElementHandler.getNameID("imid"),
            ATTRIBUTE = KaliElementHandler.getNameID("attribute"),
            DEVICE = KaliElementHandler.getNameID("device"),
            VERTEX = KaliElementHandler.getNameID("vertex"),
            PROPERTY_CHANGE2 = KaliElementHandler.getNameID("KU_propertychange2");

    /** Recycle bin for attribute objects. */
    private static final LinkedList<Reference<KaliAttributes>> ATTRIBUTE_MAP_POOL = new LinkedList<>();

    /** Update type code. */
    private XMLName name;

    /** Object the update is for. */
    private Object target;

    /** Additional attributes related to the update or object. */
    private KaliAttributes attributes;

    /** The last sequence number handed out. */
    private static long sequence = 0;

    /** This event's unique sequence number. */
    private final long sequenceNumber;

    /**
     * Creates a Kali update without any element values or attributes.
     * @param n The type element.
     * @param updateID Id of object the event is for.
     * @param updateValue Type specific value for the event.
     */
    public KaliUpdate(XMLName n, Object updateID, Object updateValue)
    {
        // Delegates with a null attribute map, so getAttributes() on this update returns null and
        // no pooled map is taken.
        this(n, updateID, updateValue, null);
    }

    /**
     * Creates a Kali update with optional attributes.
     * @param n The type element.
     * @param updateID Id of object the event is for.
     * @param updateValue Type specific value for the event.
     * @param attr Attribute map used to populate this event's attributes (optional).
     */
    public KaliUpdate(XMLName n, Object updateID, Object updateValue, KaliAttributes attr)
    {
        // Passes a fixed code of -100 and the update value to KaliEvent; the id and value fields
        // that equals, hashCode and toString read are inherited from there.
        super(-100, updateValue);
        name = n;
        target = updateID;
        // The caller's map is never stored. Its entries are copied into a pooled map, so the
        // caller can reuse or clear its own map afterwards. An empty map also ends with attributes
        // left null, because getAttributesFromPool returns null when the size is 0.
        if (attr != null) {
            attributes = getAttributesFromPool(attr);
        }
        // Pre-increment on the shared static counter, so the first update built gets 1, the next
        // gets 2, and so on.
        sequenceNumber = ++sequence;
    }

    /**
     * Gets the sequence number assigned to this <CODE>KaliUpdate</CODE>.
     * Each update gets a number different from all that came before it.
     * @return This update's sequence number.
     */
    public final long getSequenceNumber()
    {
        // Fixed at construction; dispose does not reset it.
        return sequenceNumber;
    }

    /**
     * Checks if the update is empty, and therefore not used for anything.
     * @return <CODE>true</CODE> if the update is not for anything.
     */
    public boolean isEmpty()
    {
        // Only both fields being null counts as empty, which is the state dispose leaves behind.
        // An update built with a null name but a non-null target is not empty.
        return name == null && target == null;
    }

    /**
     * Returns the type of update.  Each distinct type of update is defined
     * by its type code.
     * @return The type of update.
     */
    public int getType()
    {
        // A null name, as after dispose, gives 0 rather than throwing, so callers comparing
        // against the type constants simply get no match.
        return (name == null) ? 0 : name.uniqueID;
    }

    /**
     * Gets the id for the object the update refers to.
     * @return Id of the object the update is for.
     */
    public Object getTargetID()
    {
        // The object passed as updateID to the constructor, or null once dispose has run.
        return target;
    }

    /**
     * Gets the object's attributes.
     * @return Map of all the attributes for the update.
     */
    public KaliAttributes getAttributes()
    {
        // May be null, either because no map or an empty map was given to the constructor, or
        // because dispose has already returned the map to the pool.
        return attributes;
    }

    /**
     * Releases this update's references so it holds no large data. The attribute map is recycled,
     * the target and name are dropped, and for added edges or vertices the value list is emptied
     * before the superclass releases its own state.
     */
    @Override
    public void dispose()
    {
        // The map is cleared before it goes into the pool, and getAttributesFromPool accepts only
        // empty maps. The field is set to null afterwards so this update can no longer reach a map
        // that another update may soon take and fill.
        if (attributes != null) {
            attributes.clear();
            // The pool is a shared static list, so every add and remove happens under its own
            // lock. Maps are wrapped in SoftReference, which lets the garbage collector reclaim
            // pooled maps under memory pressure instead of the pool pinning them. Adding at the
            // front means the most recently freed map is the first one reused.
            synchronized (ATTRIBUTE_MAP_POOL) {
                ATTRIBUTE_MAP_POOL.addFirst(new SoftReference<>(attributes));
            }
            attributes = null;
        }
        target = null;

        // Clear source lists of added edges and vertices so they do not
        // keep large chunks of memory alive.
        Integer updateType = name != null ? getType() : null;
        // The type was read into updateType just above because getType depends on name; clearing
        // name first would turn every type into 0 and the list check below would never match.
        name = null;

        // Only ADD_EDGE and ADD_VERTEX updates whose value is a List are cleared. The list object
        // itself is emptied, so any other holder of that same list also sees it empty after this
        // update is disposed.
        if (updateType != null && (updateType == ADD_EDGE || updateType == ADD_VERTEX) &&
                value instanceof List<?>) {
            ((List<?>) value).clear();
        }
        // Runs last so the inherited value is still available for the list check above.
        super.dispose();
    }

    /**
     * Factor used to mix the superclass hash with the hash of this class's own fields.
     */
    private static final int HASH_MULTIPLIER = 89;

    /**
     * Starts from KaliEvent's hash, multiplies it by 89 and adds Objects.hash over id, value, name
     * and attributes. The target is left out. That is allowed, since equals also compares target
     * and so can only be stricter than this hash.
     */
    @Override
    public final int hashCode()
    {
        int result = super.hashCode();
        result = result * HASH_MULTIPLIER + Objects.hash(id, value, name, attributes);
        return result;
    }

    /**
     * Two updates are equal when id, value, name and target match and their attribute maps hold
     * the same key/value pairs. The sequence number is ignored, so two separately built updates
     * with the same content compare equal.
     */
    @Override
    public final boolean equals(Object object)
    {
        if (object == this) {
            return true;
        }
        if (!(object instanceof KaliUpdate)) {
            return false;
        }

        KaliUpdate that = (KaliUpdate) object;
        // Objects.equals treats two nulls as equal, so two disposed updates with matching id and
        // value pass this check.
        if (id != that.id || !Objects.equals(value, that.value) || !Objects.equals(name, that.name) ||
                !Objects.equals(target, that.target))
        {
            return false;
        }

        // A null map equals only another null map. With two non-null maps, the sizes must match
        // before the key-by-key pass below.
        if (attributes == null) {
            return that.attributes == null;
        } else if (that.attributes == null || attributes.size() != that.attributes.size()) {
            return false;
        }

        // Because the sizes are equal, checking every key of this map against the other map is
        // enough. A key missing from the other map reads as null there and matches only if this
        // map also holds null for it.
        for (XMLName key : attributes.keySet()) {
            String attrValue1 = attributes.get(key);
            String attrValue2 = that.attributes.get(key);
            if (!Objects.equals(attrValue1, attrValue2)) {
                return false;
            }
        }
        return true;
    }

   /**
    * Gets the string representation of this object
    * @return The string representation of this object.
    */
    @Override
    public String toString()
    {
        // The value is turned into one line of text: object arrays go through Arrays.toString,
        // char arrays become their characters, and anything else uses toString. Only the text
        // before the first newline is kept, so a value "abc\ndef" prints as "abc".
        String val;
        if (value != null) {
            if (value instanceof Object[]) {
                val = Arrays.toString((Object[]) value);
            } else if (value instanceof char[]) {
                val = new String((char[]) value);
            } else {
                val = value.toString();
            }
            int line = val.indexOf('\n', 0);
            if (line >= 0) {
                val = val.substring(0, line);
            }
        } else {
            val = "null";
        }

        String idStr = String.valueOf(target);
        // The capacity is only a first-size estimate built from a fixed 35 characters, the name,
        // id and value lengths, and 14 per attribute. StringBuilder grows past it if the text
        // turns out longer.
        StringBuilder str = new StringBuilder(35 +name.getLength() + idStr.length() +
                val.length() + ((attributes == null) ? 0 : attributes.size() * 14));
        // The name and attribute keys appear in their own toString forms. For example, target 5,
        // value "abc" and one attribute dx=3 give "<NAME, object=5, value=abc,
        // attributes={DX=3}>", where NAME and DX stand for those forms.
        str.append('<').append(name).append(", object=").append(idStr).append(", value=").append(val);

        if (attributes != null && !attributes.isEmpty()) {
            str.append(", attributes={");
            Iterator<Map.Entry<XMLName, String> > i = attributes.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<XMLName, String> e = i.next();
                XMLName key = e.getKey();
                String attrValue = e.getValue();
                str.append(key).append('=').append(attrValue).append(", ");
            }
            // Each entry was followed by ", ". Overwriting the final two characters turns that
            // trailing ", " into "}>", which closes both the attribute list and the update without
            // an extra delete.
            str.setCharAt(str.length() - 2, '}');
            str.setCharAt(str.length() - 1, '>');
        } else {
            // With no attributes, or an empty map, only the closing angle bracket is added.
            str.append('>');
        }
        // Builds the returned String from the builder's current characters.
        return new String(str);
    }

    /**
     * Gets an attribute map from the pool of unused maps.
     * @param originalAttributes Attribute map used to populate this event.
     * @return The attribute map from the pool of unused maps.
     */
    private static KaliAttributes getAttributesFromPool(KaliAttributes originalAttributes)
    {
        // A null or empty source gives len 0, and the method then returns null without touching
        // the pool. This is why an update built with an empty map reports null attributes.
        int len = (originalAttributes != null) ? originalAttributes.size() : 0;
        KaliAttributes map = null;
        if (len > 0) {
            // The loop pops entries from the front under the pool lock until it finds a usable
            // map. A reference whose map was already reclaimed, or whose map is not empty, is
            // dropped for good rather than put back. Either way it only shortens the pool.
            synchronized (ATTRIBUTE_MAP_POOL) {
                while (map == null && !ATTRIBUTE_MAP_POOL.isEmpty()) {
                    Reference<KaliAttributes> ref = ATTRIBUTE_MAP_POOL.removeFirst();
                    map = ref.get();
                    if (map == null || !map.isEmpty()) map = null;
                }
            }
            // When the pool is empty or held no usable map, a fresh map is made. Filling it
            // happens outside the lock, because the map now belongs to this update alone.
            if (map == null) {
                map = new KaliAttributes(7);
            }
            map.putAll(originalAttributes);
        }
        return map;
    }
}
