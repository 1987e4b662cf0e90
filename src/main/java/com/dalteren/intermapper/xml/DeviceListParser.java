/*
 * Turns devicelist XML, or a single device element, into DeviceListEntry objects. It also holds a
 * nested simulator that produces random add, remove and change XML and feeds it back into a
 * protocol reader. parse records the opening tag as matchTag and passes that tag to startElement
 * itself. A device start tag builds a new entry from its attributes: it consumes the known ones
 * and stores the rest either as notifier settings or as plain values. interfaceinfo tags attach to
 * the latest entry, and the condition and prevcondition end tags copy text from the inherited
 * buffer. When matchTag closes, endParsing clears the state. getValue returns the single entry
 * when parsing began on a device tag, and the list otherwise.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.CUtils;
import com.dalteren.intermapper.NotifyInfo;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliProtocolReader;
import com.dalteren.kali.ParseException;
import com.dalteren.util.GenericTimer;
import com.dalteren.util.StringUtils;
import com.dalteren.xml.XMLName;
import com.dalteren.xml.XMLNameCache;

import java.io.StringBufferInputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DeviceListParser extends KaliElementHandler {

    public static final String TAG = "devicelist";
    public static final String DEVICE_TAG = "device";
    public static final String INTERFACE_TAG = "interfaceinfo";
    /**
     * Name IDs compared with tag.uniqueID in startElement.
     */
    private static final int DEVICE_TAG_ID = getNameID(DEVICE_TAG);
    private static final int INTERFACE_TAG_ID = getNameID(INTERFACE_TAG);
    
    /**
     * XMLName keys used to remove known attributes; the id, imid, name and parent keys are removed
     * by plain string instead.
     */
    private static final XMLName VERTEX_ID = XMLNameCache.getCache().get("vertexid");
    private static final XMLName STATUS = XMLNameCache.getCache().get("status");
    private static final XMLName ADDRESS = XMLNameCache.getCache().get("address");
    private static final XMLName PROBE = XMLNameCache.getCache().get("probe");
    private static final XMLName POLL_INTERVAL = XMLNameCache.getCache().get("pollinterval");
    private static final XMLName MAP = XMLNameCache.getCache().get("mapid");
    private static final XMLName ACK = XMLNameCache.getCache().get("ack");
    private static final XMLName MAINTENANCE = XMLNameCache.getCache().get("maint");
    private static final XMLName TIMESTAMP = XMLNameCache.getCache().get("timestamp");
    private static final XMLName PREV_TIMESTAMP = XMLNameCache.getCache().get("prevtimestamp");
    private static final XMLName COPY_OF_DEFAULT = XMLNameCache.getCache().get("defcopy");

    private static final XMLName CONDITION = XMLNameCache.getCache().get("condition");
    private static final XMLName PREV_CONDITION = XMLNameCache.getCache().get("prevcondition");
    /**
     * Cached uniqueIDs, so endElement compares ints instead of names.
     */
    private static final int CONDITION_ID = CONDITION.uniqueID;
    private static final int PREV_CONDITION_ID = PREV_CONDITION.uniqueID;

    
    /**
     * uniqueID of the element that parse began on. Its end tag finishes parsing, and it decides
     * whether getValue returns one entry or the list.
     */
    private int matchTag;
    private List<DeviceListEntry> devices;
    /**
     * Most recent device entry. interfaceinfo tags and condition text update this object after it
     * has already been added to devices.
     */
    private DeviceListEntry deviceInfo;
    /**
     * Chooses the notifier branch in startElement; recomputed on every parse from
     * isServerAtLeastVersion("6.4").
     */
    private boolean serverAtLeast640 = true;
    private Object simulator;
    
    @Override
    public void parse(XMLName name, KaliAttributes atts, Object obj) throws ParseException {
        // A caller-supplied list is appended to in place; anything else gets a new LinkedList.
        if (obj instanceof List)
            devices = KaliElementHandler.castAsList(obj);
        else{
            devices = new LinkedList<DeviceListEntry>();
        }
        this.serverAtLeast640 = isServerAtLeastVersion("6.4");
        super.parse(name, atts, obj);
        // matchTag is set after the superclass call. The opening element is then handled like any
        // nested one, so a parse starting on <device> turns that element into an entry, while one
        // starting on <devicelist> just resets the buffer.
        matchTag = name.uniqueID;
        startElement(name, atts);
    }

    public void startElement(final XMLName tag, KaliAttributes atts) {
        if (tag.uniqueID==DEVICE_TAG_ID){
            // Each known attribute is removed, not read, so that only unrecognised attributes
            // remain for the loop below.
            deviceInfo = new DeviceListEntry(atts.remove("id"), atts.remove("imid"), atts.remove("name"), atts.remove("parent"));
            deviceInfo.setVertexID(atts.remove(VERTEX_ID));
            deviceInfo.setStatus(atts.remove(STATUS));
            deviceInfo.setAddress(atts.remove(ADDRESS));
            deviceInfo.setProbe(atts.remove(PROBE));
            deviceInfo.setMap(atts.remove(MAP));
            // ack and maint are true only for a case-insensitive "true"; absent or any other value
            // gives false.
            deviceInfo.setAck("true".equalsIgnoreCase(atts.remove(ACK)));
            deviceInfo.setInMaintenance("true".equalsIgnoreCase(atts.remove(MAINTENANCE)));
            
            // Integer.MIN_VALUE is what the entry receives when pollinterval is absent or
            // unparsable. For example, poll='abc' leaves MIN_VALUE, while poll='60' gives 60.
            int pollInterval = Integer.MIN_VALUE;
            String poll = atts.remove(POLL_INTERVAL);
            if (poll!=null) {
                try {
                    pollInterval = Integer.parseInt(poll);
                }
                catch (NumberFormatException e) {
                }
            }
            deviceInfo.setPollInterval(pollInterval);

            // An absent or unparsable timestamp skips the setter, so the entry keeps whatever
            // condition time it had.
            String time = atts.remove(TIMESTAMP);
            if (time!=null) {
                try {
                    deviceInfo.setConditionTime(Long.parseLong(time));
                } catch (NumberFormatException e) {}
            }

            time = atts.remove(PREV_TIMESTAMP);
            if (time!=null) {
                try {
                    deviceInfo.setPreviousConditionTime(Long.parseLong(time));
                } catch (NumberFormatException e) {}
            }
            
            boolean notifyIsCopyOfDefault = false;
            String cpOfDefault = atts.remove(COPY_OF_DEFAULT);
            if (cpOfDefault != null && !cpOfDefault.isEmpty()) {
                try {
                    // Boolean.parseBoolean yields true only for a case-insensitive "true"; empty
                    // or absent leaves false.
                    notifyIsCopyOfDefault = Boolean.parseBoolean(cpOfDefault);
                } catch (NumberFormatException e) {}
            }

                //atts is what's left of the attributes that weren't extracted into the fields.  
                // It's the map which contains additional key-value pairs, notifiers for example.
            if (!atts.isEmpty()) {
                for (Iterator<Map.Entry<XMLName, String>> itr=atts.entrySet().iterator(); itr.hasNext();){
                    Map.Entry<XMLName, String> entry = itr.next();
                    if (entry != null){
                        XMLName key_XMLName = entry.getKey();
                        if (key_XMLName==null)
                            continue;
                        String key_string = key_XMLName.toString();
                        // A positive result is treated as the user id of a notifier column; zero
                        // or less means the attribute is stored as a plain string value.
                        long userId = NotifyInfo.isNotifierColumnKey(key_string);
                        if (userId > 0){        // Detected a Notifier!
                            String mapId = deviceInfo.deriveMapID();
                            String target = deviceInfo.deriveTargetID();
                            // Copy-of-default devices parse the raw pattern into new info and flag
                            // it. Otherwise, older servers fetch existing info without the
                            // setting-value flag and apply the pattern only outside the default
                            // list, falling back to syncWithDefault. Servers 6.4 or newer fetch
                            // with the flag and always apply the pattern.
                            if (notifyIsCopyOfDefault) {
                                NotifyInfo info = NotifyInfo.parseNotifyInfo(mapId, userId, target, null, entry.getValue(), "device");
                                info.setAsCopyOfDefault(notifyIsCopyOfDefault);
                                deviceInfo.setValue(key_string, info);
                            }else if (!serverAtLeast640){        // need to check for "nullnull" and fix it.
                                boolean inSettingValue = false;
                                NotifyInfo info = NotifyInfo.fetchNotifyInfo_Device(mapId, target, userId, inSettingValue);
                                if (!NotifyInfo.isInDefaultList(info, target))
                                    info.parseNotifierPattern(entry.getValue());
                                // Info that ends up empty, sound-default or a copy of the default
                                // is replaced by the result of syncWithDefault for this target.
                                if (info.isEmptyNotifier() || info.isSoundsDefault() || NotifyInfo.isCopyOfDefault(info))
                                    info = NotifyInfo.syncWithDefault(info, target);
                                deviceInfo.setValue(key_string, info);
                            } else {                // server is at least version 6.4
                                boolean inSettingValue = true;
                                NotifyInfo info = NotifyInfo.fetchNotifyInfo_Device(mapId, target, userId, inSettingValue);
                                info.parseNotifierPattern(entry.getValue());
                                deviceInfo.setValue(key_string, info);
                            }
                        } else{
                            deviceInfo.setValue(key_string, entry.getValue());
                        }
                    }
                }
            }
            // The entry is added as soon as its start tag is read; later child tags mutate this
            // same object through deviceInfo.
            devices.add(deviceInfo);
        }
        else if (tag.uniqueID==INTERFACE_TAG_ID) {
            // An interfaceinfo that arrives before any device in this parse is ignored.
            if (deviceInfo != null) {
                String value = atts.remove("index");
                // A missing or unparsable index falls back to 0, the default given to strToInt32.
                int index = StringUtils.strToInt32(value, 0);;
                String hasNotify = atts.remove("ntf");
                deviceInfo.addInterface(atts.remove("id"), atts.remove("edge"), atts.remove("name"), 
                                        index, atts.remove("description"), hasNotify);
            }
        }
        else {
            // Any other start tag, such as condition, prevcondition or devicelist, clears the
            // buffer, so the text read at the matching end tag holds only that element's content.
            buffer.reset();
        }
    }
    
    public void endElement(final XMLName tag) {
        final int tagID = tag.uniqueID;
        if (tagID == CONDITION_ID) {
            // Assumes a device element has started in this parse; deviceInfo is dereferenced
            // without a null check.
            deviceInfo.setCondition(buffer.toString());
        }
        else if (tagID == PREV_CONDITION_ID) {
            deviceInfo.setPreviousCondition(buffer.toString());
        }
        // This check runs after the condition handling, so a condition element never ends parsing
        // unless it was itself the matched tag.
        if (tagID==matchTag)
            endParsing();
    }

    
    public Object getValue() {
        // For example, a parse begun on <device> returns that entry, and one begun on <devicelist>
        // returns the list.
        return (matchTag==DEVICE_TAG_ID) ? deviceInfo : devices;
    }
    
    protected void endParsing() {
        super.endParsing();
        // Clears the per-parse state; the next parse sets devices again, and deviceInfo is set
        // again at the next device tag.
        devices = null;
        deviceInfo = null;
    }

    
    
/** Generates device change notifications for testing purposes. */
    private static class EventSimulator implements Runnable {
        private final KaliProtocolReader reader;
        private final List<DeviceListEntry> devicelist = new LinkedList<DeviceListEntry>();
        private final Random rng;
        private final long seed;
        /**
         * Shared by every simulator in the process and incremented once per added device, so
         * generated device IDs do not repeat within a run.
         */
        private static int newID;

        /** Initialize a new event simulator for the specified protocol reader. */
        EventSimulator(final KaliProtocolReader reader){
            this(reader, System.currentTimeMillis());
        }

        /** Initialize a new event simulator for the specified protocol reader. 
            The specified seed will be used in place of the epoch time. */
        EventSimulator(final KaliProtocolReader reader, final long seed){
            this.reader = reader;
            this.seed = seed;
            // The same seed reproduces the same event sequence; the seed is printed so a run can
            // be repeated with the two-argument constructor.
            rng = new Random(seed);
            System.out.println(this.getClass() + " seed == " + seed);
            // The constructor registers this runnable with GenericTimer, so no separate start call
            // is made.
            GenericTimer.schedule(this, 30, 30, Long.MIN_VALUE);
        }

            /** Generate change events for the device list. */
        public void run(){
            final StringBuilder buff = new StringBuilder(128);
            // An empty list gives roll -1, which always takes the add branch. Otherwise the roll
            // is 0..99: under 25 adds, provided fewer than 100 devices exist; under 50 removes;
            // anything else changes. For example, roll 10 with 100 devices fails the size cap and
            // falls through to removal.
            final int roll = (devicelist.isEmpty()) ? -1 : rng.nextInt(100);
            if(roll < 25 && devicelist.size() < 100) {
                addRandomDevice(buff, devicelist, rng);
            }
            else if(roll < 50) {
                removeRandomDevice(buff, devicelist, rng);
            }
            else {
                changeRandomDevice(buff, devicelist, rng);
            }
            System.out.println(buff);
            // The generated text becomes an input stream that the reader processes as if received.
            reader.insertFilter(new StringBufferInputStream(new String(buff)));
        }

            /** Adds a random device to the device list and generates a device add
                event wrapped in a KU_adddevice element. */
        private static void addRandomDevice(final StringBuilder buff, List<DeviceListEntry> devices, final Random rand){
            buff.append("<KU_adddevice>");
            
            byte[] id = new byte[4];
            rand.nextBytes(id);
            // The map ID is g plus the hex of 4 random bytes. The device ID appends -r and the
            // counter, so the first device ends in -r1. A second 4-byte draw gives the vertex ID.
            String mapID = "g" + CUtils.toHexString(id);
            String idString = mapID + "-r" + (++newID);
            rand.nextBytes(id);
            String vertexID = "v" + CUtils.toHexString(id);

            // The same string serves as id, imid and name, with no parent.
            final DeviceListEntry device = new DeviceListEntry(idString, idString, idString, null);
            // The status is an index in [0, STATUSTYPES.length), which appendDevice uses to look
            // up the status name.
            device.setStatus(rand.nextInt(Vertex2D.STATUSTYPES.length));
            device.setProbe(randomString(128, rand));
            device.setAddress(rand.nextInt(256) + "." + rand.nextInt(256) + "." + 
                rand.nextInt(256) + "." + rand.nextInt(256));
            device.setMap(mapID);
            device.setAck(rand.nextBoolean());
            device.setInMaintenance(rand.nextBoolean());
            device.setVertexID(vertexID);
            long time = System.currentTimeMillis();
            long delta;
            // The delta is redrawn until it lies in [1000, time]. Math.abs(Long.MIN_VALUE) stays
            // negative and is rejected by the lower bound. This keeps the subtracted time
            // non-negative.
            do{ delta = Math.abs(rand.nextLong()); }
            while(delta < 1000 || delta > time);
            time -= delta;
            // Stored in seconds, while time and delta are milliseconds.
            device.setConditionTime(time/1000L);
            device.setCondition(randomString(512, rand));
            do{ delta = Math.abs(rand.nextLong()); }
            while(delta < 1000 || delta > time);
            time -= delta;
            device.setPreviousConditionTime(time/1000L);
            device.setPreviousCondition(randomString(512, rand));
            
            appendDevice(buff, device);
            buff.append("</KU_adddevice>");
            devices.add(device);
        }

            /** Removes a random device from the device list and generates device remove 
                events. */
        private static void removeRandomDevice(final StringBuilder buff, List<DeviceListEntry> devices, final Random rand){
            if(!devices.isEmpty()){
                // Between 1 and size devices are removed. Since one is removed per pass, the list
                // never empties before the loop ends.
                final int numDevices = rand.nextInt(devices.size()) + 1;
                for(int i = 0; i < numDevices; ++i){
                    // With one device left, index 0 is used directly, because nextInt(0) would
                    // throw IllegalArgumentException.
                    DeviceListEntry entry = devices.remove((devices.size()==1) 
                                            ? 0 : rand.nextInt(devices.size() - 1));
                    buff.append("<KU_removedevice name='").append(entry.getID()).append("'/>");
                }
            }
        }

            /** Changes a random device in the device list and generates device change
                events. */
        private static void changeRandomDevice(final StringBuilder buff, List<DeviceListEntry> devices, final Random rand){
            if(!devices.isEmpty()){
                // The same device can be picked more than once; each pick produces its own
                // KU_devicechange element.
                final int numDevices = rand.nextInt(devices.size()) + 1;
                for(int i = 0; i < numDevices; ++i){
                    final DeviceListEntry device = devices.get((devices.size()==1) 
                                ? 0 : rand.nextInt(devices.size() - 1));
                    EventSimulator.changeRandomDevice(device, rand);
                    buff.append("<KU_devicechange>");
                    appendDevice(buff, device);
                    buff.append("</KU_devicechange>");
                }
            }
        }

            /** Utility method to append the XML form of the specified device list entry. */
        private static void appendDevice(final StringBuilder buff, DeviceListEntry device){
            // Attributes are single-quoted. Name, probe and both condition texts go through
            // CUtils.escapeXML; ack is written only when true, and maintenance is not written.
            buff.append("<").append(DEVICE_TAG).append(" ");
            buff.append("id='").append(device.getID()).append("' ");
            buff.append("status='").append(Vertex2D.STATUSTYPES[device.getStatus()]).append("' ");
            buff.append("name='").append(CUtils.escapeXML(device.getName())).append("' ");
            buff.append("address='").append(device.getAddress()).append("' ");
            buff.append("probe='").append(CUtils.escapeXML(device.getProbe())).append("' ");
            buff.append("mapid='").append(device.getMap()).append("' ");
            buff.append("timestamp='").append(device.getConditionTime()).append("' ");
            buff.append("prevtimestamp='").append(device.getPreviousConditionTime());
            if (device.isAcked()) buff.append("' ack='true");
            buff.append("' vertexid='").append(device.getVertexID()).append("'><condition>");
            buff.append(CUtils.escapeXML(device.getCondition())).append("</condition><prevcondition>");
            buff.append(CUtils.escapeXML(device.getPreviousCondition())).append("</prevcondition>");
            buff.append("</").append(DEVICE_TAG).append(">");
        }
            
            /** Generate a random string shorter than the specified value. */
        private static String randomString(int maxLength, final Random rand){
            // The length is drawn from [0, maxLength). Characters come from ' ' (code 32) through
            // code 124, a range with no quote that would break the single-quoted attributes built
            // elsewhere.
            maxLength = rand.nextInt(maxLength);
            final StringBuilder buff = new StringBuilder(maxLength);
            for(int i = 0; i < maxLength; ++i)
                buff.append((char)(rand.nextInt(93) + ' '));
            return new String(buff);
        }

            /** The number of device attributes which can be changed. */
        private static final int NUM_FIELDS = 8;
        
            /** Change the attributes of the specified device if necessary. May change
                any attribute except the fully-qualified name. */
        private static void changeRandomDevice(final DeviceListEntry device, final Random rand){
            // Between 0 and 7 fields change, so an empty change event is possible and all eight
            // never change at once.
            int numAttributes = rand.nextInt(NUM_FIELDS);
            // Draws fields without repetition: each draw picks from the first length - i slots,
            // then shifts the tail left over the chosen slot. For example, picking index 2 from
            // 0..7 yields field 2 and leaves 0,1,3,4,5,6,7,7, with the next draw from the first
            // seven.
            int[] fields = new int[NUM_FIELDS];
            for(int i = 0; i < NUM_FIELDS; ++i)
                fields[i] = i;
            for(int i = 0; i < numAttributes; ++i){
                int index = rand.nextInt(fields.length - i);
                int field = fields[index];
                System.arraycopy(fields, index + 1, fields, index, fields.length - index - 1);
                switch(field){
                    case 0: // change name
                        System.out.print(device + " name: " + device.getName() + " -> ");
                        device.setName(randomString(255, rand));
                        System.out.println(device.getName());
                        break;
                    case 1: // change address
                        System.out.print(device + " address: " + device.getAddress() + " -> ");
                        device.setAddress(rand.nextInt(256) + "." + rand.nextInt(256) + "." + 
                            rand.nextInt(256) + "." + rand.nextInt(256));
                        System.out.println(device.getAddress());
                        break;
                    case 2: // change status
                        System.out.print(device + " status: " + device.getStatus() + " -> ");
                        int newStatus;
                        // Redraws until the status differs, which needs at least two status types
                        // to finish.
                        do{
                            newStatus = rand.nextInt(Vertex2D.STATUSTYPES.length);
                        } while(newStatus == device.getStatus());
                        device.setStatus(newStatus);
                        System.out.println(device.getStatus());
                        break;
                    case 3: // change probe
                        System.out.print(device + " probe: " + device.getProbe() + " -> ");
                        device.setProbe(randomString(128, rand));
                        System.out.println(device.getProbe());
                        break;
                    case 4: // change time
                        long time = System.currentTimeMillis();
                        long delta;
                        do{ delta = Math.abs(rand.nextLong()); }
                        while(delta < 1000 || delta > time);
                        time -= delta;
                        System.out.print(device + " prevConditionTime: " + new Date(device.getPreviousConditionTime()) + " -> ");
                        // The current condition and its time are copied to the previous ones
                        // before being overwritten, so the old values are not lost.
                        device.setPreviousConditionTime(device.getConditionTime());
                        System.out.println(new Date(device.getPreviousConditionTime()));
                        System.out.print(device + " prevCondition: " + device.getPreviousCondition() + " -> ");
                        device.setPreviousCondition(device.getCondition());
                        System.out.println(device.getPreviousCondition());
                        System.out.print(device + " conditionTime: " + new Date(device.getConditionTime()) + " -> ");
                        // The new condition time uses the same [1000, now] millisecond delta rule
                        // as addRandomDevice and is stored in seconds.
                        device.setConditionTime(time/1000L);
                        System.out.println(new Date(device.getConditionTime()));
                        System.out.print(device + " condition: " + device.getCondition() + " -> ");
                        device.setCondition(randomString(512, rand));
                        System.out.println(device.getCondition());
                        break;
                    case 5: // change ack
                        // Ack is flipped without printing anything, unlike the other cases.
                        device.setAck(!device.isAcked());
                        break;
                    case 6: // change maps
                        System.out.print(device + " map: " + device.getMap() + " -> ");
                        byte[] id = new byte[4];
                        rand.nextBytes(id);
                        device.setMap("g" + CUtils.toHexString(id));
                        System.out.println(device.getMap());
                        break;
                    case 7: // change vertexid
                        System.out.print(device + " vertexID: " + device.getVertexID() + " -> ");
                        id = new byte[4];
                        rand.nextBytes(id);
                        device.setVertexID("v" + CUtils.toHexString(id));
                        System.out.println(device.getVertexID());
                        break;
                }
            }
        }
    }

}
