/*
 * Keeps the modem paging configuration as two lists, services and subscribers, each kept sorted by
 * name, with each subscriber optionally linked to one service. Items loaded from attributes or
 * added by name go in at their sorted position. Removed items that already have an id are moved to
 * parallel deleted lists so that toXML can send a delete record for them. toXML writes live and
 * deleted services first, then subscribers, and afterwards clears the deleted lists, so each
 * delete record is written only once. copySettings deep-copies another instance and points the
 * copied subscribers at the copied services.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.util.StringComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ModemPageSettings {

    /**
     * Defaults that Service uses for retries and retry interval when no value is supplied.
     */
    public static final int DEFAULT_RETRIES = 2;
    public static final int DEFAULT_INTERVAL = 10;
    /**
     * Kept in name order by the binary-search insertions in addService and updateService, which
     * both rely on the list already being sorted.
     */
    private final List<Service> services = new ArrayList<>();
    private final List<Subscriber> subscribers = new ArrayList<>();
    /**
     * Holds removed items that had an id; an item removed before it ever got an id is dropped
     * instead, because setDelete returns false for it.
     */
    private final List<Service> deletedServices = new ArrayList<>();
    private final List<Subscriber> deletedSubscribers = new ArrayList<>();

    public ModemPageSettings() {
    }

    public ModemPageSettings(ModemPageSettings mps) {
        copySettings(mps);
    }

    /**
     * Clears all four lists first, so the result mirrors mps rather than merging with it; each
     * item is a field-by-field clone.
     */
    public void copySettings(ModemPageSettings mps) {
        services.clear();
        subscribers.clear();
        deletedServices.clear();
        deletedSubscribers.clear();

        for (Object obj : mps.services) {
            Service svc = (Service) obj;
            services.add(svc.clone());
        }
        for (Object obj : mps.subscribers) {
            Subscriber sub = (Subscriber) obj;
            Subscriber newSub = sub.clone();
            subscribers.add(newSub);
            // Finds the subscriber's service by its position in the source list and links the
            // clone to the copied service at the same index; indexOf falls back to identity
            // because Service does not override equals. A service not found there stays linked to
            // the source object.
            if (sub.getService() != null) {
                int idx = mps.services.indexOf(sub.getService());
                if (idx >= 0) {
                    newSub.setService(services.get(idx));
                }
            }
        }
        for (Object obj : mps.deletedServices) {
            Service svc = (Service) obj;
            deletedServices.add(svc.clone());
        }
        // Deleted subscribers are cloned without relinking, since toXML writes only their id for
        // them.
        for (Object obj : mps.deletedSubscribers) {
            Subscriber sub = (Subscriber) obj;
            deletedSubscribers.add(sub.clone());
        }
    }


    // Service items
    public Service addService(String name) {
        // The new service has a null id, so toXML writes it with id "0", and removing it later
        // drops it without a delete record.
        Service svc = new Service(null, name);
        addService(svc);
        return svc;
    }

    public Service addService(KaliAttributes attrs) {
        Service svc = new Service(attrs);
        // A service is valid only with an id, a name and a parity; an invalid one is logged and
        // null is returned without touching the list.
        if (svc.isValid()) {
            addService(svc);
        } else {
            CDebug.warn("ModemPageSettings", "service " + svc + " is not valid!");
            svc = null;
        }
        return svc;
    }

    public void removeService(Service svc) {
        services.remove(svc);
        // setDelete marks the service deleted and returns true only the first time and only when
        // it has an id, so repeated removals or unsaved services add no delete record.
        if (svc.setDelete()) {
            deletedServices.add(svc);
        }

        // delinked subscribers from this service
        Iterator itr = subscriberIterator();
        // Links are compared by identity, so any subscriber that still points at the removed
        // object is left with no service.
        while (itr.hasNext()) {
            Subscriber sub = (Subscriber) itr.next();
            if (sub.getService() == svc) {
                sub.setService(null);
            }
        }
    }

    /**
     * Re-sorts one service after its name changed; svc must already be in the list, otherwise
     * indexOf gives -1 and the remove throws. For example, in [A, C, D], renaming C to "E" removes
     * it, the search in [A, D] returns -3, it goes back at index 2, and 2 is returned; renaming C
     * to "B" lands at its old index 1, so -1 is returned.
     */
    public int updateService(Service svc) {
        int oldIdx = indexOfService(svc);
        services.remove(oldIdx);
        int newIdx = Collections.binarySearch(services, svc);
        if (newIdx < 0) {
            // A negative binarySearch result encodes the insertion point as -(point + 1), so -2
            // becomes 1.
            newIdx = -(newIdx + 1);
        }
        services.add(newIdx, svc);

        return (newIdx == oldIdx) ? -1 : newIdx;
    }

    public Iterator<Service> serviceIterator() {
        return services.iterator();
    }

    public Service nthService(int n) {
        return services.get(n);
    }

    public int indexOfService(Service svc) {
        return services.indexOf(svc);
    }

    /**
     * Returns the first service whose id equals the given object, or null if none does.
     */
    public Service findServiceByID(Object id) {
        Iterator<Service> itr = services.iterator();
        while (itr.hasNext()) {
            Service svc = itr.next();
            if (svc.getID().equals(id)) {
                return svc;
            }
        }
        return null;
    }

    public Service findServiceByName(String name) {
        Iterator<Service> itr = services.iterator();
        while (itr.hasNext()) {
            Service svc = itr.next();
            if (svc.getName().equals(name)) {
                return svc;
            }
        }
        return null;
    }

    // Subscriber items
    public Subscriber addSubscriber(String name) {
        Subscriber sub = new Subscriber(null, name);
        addSubscriber(sub);
        return sub;
    }

    public Subscriber addSubscriber(KaliAttributes attrs) {
        // The subscriber resolves its service id through findServiceByID on this instance, so
        // services must be loaded before subscribers or the link stays null.
        Subscriber sub = new Subscriber(this, attrs);

        // Unlike addService, an invalid subscriber (no name) is rejected without a warning.
        if (sub.isValid()) {
            addSubscriber(sub);
        } else {
            sub = null;
        }
        return sub;
    }

    public void removeSubscriber(Subscriber sub) {
        subscribers.remove(sub);
        // Same rule as removeService: only the first removal of a subscriber that has an id
        // records a delete.
        if (sub.setDelete()) {
            deletedSubscribers.add(sub);
        }
    }

    /**
     * Same re-sort as updateService: sub must be in the list, and the result is the new index, or
     * -1 when the position did not change.
     */
    public int updateSubscriber(Subscriber sub) {
        int oldIdx = indexOfSubscriber(sub);
        subscribers.remove(oldIdx);
        int newIdx = Collections.binarySearch(subscribers, sub);
        if (newIdx < 0) {
            newIdx = -(newIdx + 1);
        }
        subscribers.add(newIdx, sub);

        return (newIdx == oldIdx) ? -1 : newIdx;
    }

    public Iterator<Subscriber> subscriberIterator() {
        return subscribers.iterator();
    }

    public Subscriber nthSubscriber(int n) {
        return subscribers.get(n);
    }

    public int indexOfSubscriber(Subscriber sub) {
        return subscribers.indexOf(sub);
    }

    /**
     * Matches names exactly with equals, even though setName treats names that differ only in case
     * as the same.
     */
    public Subscriber findSubscriberByName(String name) {
        Iterator<Subscriber> itr = subscribers.iterator();
        while (itr.hasNext()) {
            Subscriber sub = itr.next();
            if (sub.getName().equals(name)) {
                return sub;
            }
        }
        return null;
    }

    public String getDefaultModemInit(String deviceID) {
        Iterator<Service> itr = services.iterator();
        while (itr.hasNext()) {
            Service svc = itr.next();
            // Returns the init string of the first service, in name order, that has this device id
            // and a non-empty init string; if none matches, the fixed default below is returned.
            if (svc.getDeviceID().equals(deviceID) && (svc.getModemInit().length() > 0)) {
                return svc.getModemInit();
            }
        }
        return "ATE0V1";
    }


    /**
     * Services come before subscribers in the output, so a reader can resolve a subscriber's
     * service reference against services it has already read.
     */
    public String toXML() {
        StringBuilder xml = new StringBuilder(256);
        xml.append("<modempagesettings>");
        for (Service svc : services) {
            xml.append(svc.toXML());
        }
        for (Service svc : deletedServices) {
            xml.append(svc.toXML());
        }
        for (Subscriber sub : subscribers) {
            xml.append(sub.toXML());
        }
        for (Subscriber sub : deletedSubscribers) {
            xml.append(sub.toXML());
        }
        xml.append("</modempagesettings>");
        // Clears the deleted lists once they are written, so a second call emits no delete
        // records.
        forgetDeletedItems();
        return new String(xml);
    }

    public void forgetDeletedItems() {
        deletedServices.clear();
        deletedSubscribers.clear();
    }


    // =============================  Inner Classes ==================
    public static class Service implements Comparable<Service>, Cloneable {

        /**
         * Serial and retry defaults for fields that the attributes leave out.
         */
        private static final int RETRIES = DEFAULT_RETRIES;
        private static final int RETRY_INTERVAL = DEFAULT_INTERVAL;
        private static final int DATA_BITS = 7;
        private static final int STOP_BITS = 1;
        private static final int BAUD_RATE = 9600;
        private static final String PARITY = "even";
        private final Object id;
        private boolean delete;
        private String name;
        private String phone;
        private String password;
        private String deviceID;
        private String modemInit;
        private int retries = RETRIES;
        private int retryInterval = RETRY_INTERVAL;
        private int dataBits = DATA_BITS;
        private int stopBits = STOP_BITS;
        private int baud = BAUD_RATE;
        private String parity = PARITY;

        public Service(Object theID, String theName) {
            id = theID;
            name = theName;
        }

        /**
         * Each numeric attribute that is present goes through Integer.parseInt, so a non-numeric
         * value throws NumberFormatException. A missing one keeps the class default, e.g. no
         * "baud" gives 9600.
         */
        public Service(KaliAttributes attrs) {
            this(attrs.getValue("id"), attrs.getValue("name"));

            setPhone(attrs.getValue("phone"));
            setPassword(attrs.getValue("password"));
            setDeviceID(attrs.getValue("deviceid"));
            setModemInit(attrs.getValue("modeminit"));

            String s = attrs.getValue("databits");
            setDataBits((s != null) ? Integer.parseInt(s) : DATA_BITS);
            s = attrs.getValue("stopbits");
            setStopBits((s != null) ? Integer.parseInt(s) : STOP_BITS);
            s = attrs.getValue("baud");
            setBaud((s != null) ? Integer.parseInt(s) : BAUD_RATE);
            s = attrs.getValue("parity");
            setParity((s != null) ? s : PARITY);

            s = attrs.getValue("retries");
            setRetries((s != null) ? Integer.parseInt(s) : RETRIES);
            s = attrs.getValue("interval");
            setRetryInterval((s != null) ? Integer.parseInt(s) : RETRY_INTERVAL);
        }

        public boolean isValid() {
            return (id != null) && (name != null) && (parity != null);
        }


        // a "get" method for everything
        public Object getID() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Optional string fields read as "" when unset, but toXML checks the raw fields, so an
         * unset field is left out of the XML rather than written empty.
         */
        public String getPhone() {
            return (phone != null) ? phone : "";
        }

        public String getPassword() {
            return (password != null) ? password : "";
        }

        public String getDeviceID() {
            return (deviceID != null) ? deviceID : "";
        }


        public int getDataBits() {
            return dataBits;
        }

        public int getStopBits() {
            return stopBits;
        }

        public int getBaud() {
            return baud;
        }

        public String getParity() {
            return parity;
        }

        public String getModemInit() {
            return (modemInit != null) ? modemInit : "";
        }

        public int getRetries() {
            return retries;
        }

        public int getRetryInterval() {
            return retryInterval;
        }


        // a "set" method for lots of stuff
        public boolean setDelete() {
            // Returns true only on the first call for an item with an id; once it has been called,
            // delete stays true and toXML emits only a delete record.
            boolean forget = (delete || (id == null));
            delete = true;
            return !forget;
        }

        public boolean setName(String s) {
            // Compares lowercased names, so changing only the case, e.g. "Pager" to "pager",
            // returns false and keeps the old spelling; callers use true to know they must re-sort
            // with updateService.
            if (!s.toLowerCase().equals(name.toLowerCase())) { // changed?
                name = s;
                return true;
            }
            return false;
        }

        public void setPhone(String s) {
            phone = s;
        }

        public void setPassword(String s) {
            password = s;
        }

        public void setDeviceID(String s) {
            deviceID = s;
        }

        public void setDataBits(int val) {
            dataBits = val;
        }

        public void setStopBits(int val) {
            stopBits = val;
        }

        public void setBaud(int val) {
            baud = val;
        }

        public void setParity(String s) {
            parity = s;
        }

        public void setModemInit(String s) {
            modemInit = s;
        }

        public void setRetries(int val) {
            retries = val;
        }

        public void setRetryInterval(int val) {
            retryInterval = val;
        }


        // an "interface" method
        public int compareTo(Service o) {
            // Orders services by name through the shared StringComparator; this order is what the
            // binary searches in the outer class depend on.
            return StringComparator.INSTANCE.compare(getName(), o.getName());
        }


        // other methods
        public Service clone() {
            try {
                // Object.clone copies the fields one by one, so the clone has the same id and the
                // same string references; the class implements Cloneable, so the catch does not
                // run here.
                return (Service) super.clone();
            } catch (CloneNotSupportedException err) {
                return null;
            }
        }

        public String toString() {
            return name;
        }

        public String toXML() {
            StringBuilder xml = new StringBuilder(256);
            // A deleted service is written with only its id and the delete flag.
            if (delete) {
                xml.append("<modempageservice id=\"").append(id);
                xml.append("\" delete=\"true\"/>");
            } else {
                // An unsaved service (null id) is written with id "0" together with all its
                // settings.
                xml.append("<modempageservice id=\"").append((id != null) ? id : "0");
                xml.append("\" name=\"").append(CUtils.escapeXML(name));
                xml.append("\" retries=\"").append(retries);
                xml.append("\" interval=\"").append(retryInterval);
                xml.append("\" databits=\"").append(dataBits);
                xml.append("\" parity=\"").append(parity);
                xml.append("\" stopbits=\"").append(stopBits);
                xml.append("\" baud=\"").append(baud);
                if (phone != null) {
                    xml.append("\" phone=\"").append(phone);
                }
                if (password != null) {
                    xml.append("\" password=\"").append(CUtils.escapeXML(password));
                }
                if (modemInit != null) {
                    xml.append("\" modeminit=\"").append(CUtils.escapeXML(modemInit));
                }
                if (deviceID != null) {
                    xml.append("\" deviceid=\"").append(CUtils.escapeXML(deviceID));
                }
                xml.append("\"/>");
            }
            return new String(xml);
        }

    }


    // -------------------------------------------------
    public static class Subscriber implements Comparable<Subscriber>, Cloneable {

        private final Object id;
        private boolean delete;
        private String name;
        private String pagerID;
        private Service service;


        /**
         * A null id is only logged; such a subscriber is still built, and isValid accepts it if it
         * has a name.
         */
        public Subscriber(Object theID, String theName) {
            if (theID == null) {
                CDebug.warn("ModemPageSettings",
                    "subscriber id is null for " + theName);
            }
            id = theID;
            name = theName;
        }

        public Subscriber(ModemPageSettings settings, KaliAttributes attrs) {
            this(attrs.getValue("id"), attrs.getValue("name"));

            // The service attribute holds a service id; if no loaded service matches, the
            // subscriber is left without a service.
            String serviceID = attrs.getValue("service");
            if (serviceID != null) {
                service = settings.findServiceByID(serviceID);
            }
            setPagerID(attrs.getValue("pagerid"));
        }

        public boolean isValid() {
            return (name != null);
        }


        // a "get" method for everything
        public String getName() {
            return name;
        }

        public String getPagerID() {
            return (pagerID != null) ? pagerID : "";
        }

        public Service getService() {
            return service;
        }


        // a "set" method for lots of stuff
        public boolean setDelete() {
            boolean forget = (delete || (id == null));
            delete = true;
            return !forget;
        }

        public boolean setName(String s) {
            if (!s.toLowerCase().equals(name.toLowerCase())) { // changed?
                name = s;
                return true;
            }
            return false;
        }

        public void setPagerID(String s) {
            pagerID = s;
        }

        public void setService(Service svc) {
            service = svc;
        }


        // an "interface" method
        public int compareTo(Subscriber o) {
            return StringComparator.INSTANCE.compare(getName(), o.getName());
        }


        // other methods
        public Subscriber clone() {
            try {
                return (Subscriber) super.clone();
            } catch (CloneNotSupportedException err) {
                return null;
            }
        }

        public String toString() {
            return name;
        }

        public String toXML() {
            StringBuilder xml = new StringBuilder(256);
            if (delete) {
                xml.append("<modempageuser id=\"").append(id);
                xml.append("\" delete=\"true\"/>");
            } else {
                xml.append("<modempageuser id=\"").append((id != null) ? id : "0");
                xml.append("\" name=\"").append(CUtils.escapeXML(name));
                // The linked service is written as its id when it has one, by escaped name when it
                // is still unsaved, and as "0" when there is no link.
                if (service != null) {
                    if (service.getID() != null) {
                        xml.append("\" service=\"").append(service.getID());
                    } else {
                        xml.append("\" servicename=\"").
                            append(CUtils.escapeXML(service.getName()));
                    }
                } else {
                    xml.append("\" service=\"0");
                }
                if (pagerID != null) {
                    xml.append("\" pagerid=\"").append(pagerID);
                }
                xml.append("\"/>");
            }
            return new String(xml);
        }

    }

    /**
     * Inserts at the sorted position; when names compare equal, binarySearch may return any
     * matching index, so the new item goes next to one of its equals.
     */
    private void addService(Service svc) {
        int newIdx = Collections.binarySearch(services, svc);
        if (newIdx < 0) {
            newIdx = -(newIdx + 1);
        }
        services.add(newIdx, svc);
    }

    private void addSubscriber(Subscriber sub) {
        int newIdx = Collections.binarySearch(subscribers, sub);
        if (newIdx < 0) {
            newIdx = -(newIdx + 1);
        }
        subscribers.add(newIdx, sub);
    }

    /**
     * Reports only the counts of live subscribers and services; deleted items are not counted.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder(50);
        buf.append("ModemPageSettings: [").
            append(subscribers.size()).append(" subscribers, ").
            append(services.size()).append(" services]");
        return new String(buf);
    }
}
