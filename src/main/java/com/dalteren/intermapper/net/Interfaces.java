package com.dalteren.intermapper.net;

import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.xml.InterfaceListParser;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliWorker;
import com.dalteren.util.INDEXABLE_OBJECT;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Static helpers that run server requests about interfaces. Each request is a KaliWorker, and the
 * nested qualifiers filter Interface objects in searches.
 */
public final class Interfaces
{
    /**
     * One parser instance handles both the "interfacelist" and "interface" tags. It is installed
     * only when the connection has none for "interfacelist", so later calls keep the parser built
     * with the first map ID, even if a different map is passed.
     */
    private static void registerParser (final IMConnection conn, final String mapID)
    {
        if (conn.getTagParser ("interfacelist") == null) {
            final InterfaceListParser p = new InterfaceListParser (mapID);
            conn.setTagParser ("interfacelist", p);
            conn.setTagParser ("interface", p);
        }
    }

    /**
     * Asks for the interfaces of one device and reduces the reply to their ID strings.
     */
    private static final class EnumerationWorker extends KaliWorker<Collection<String>>
    {
        private final Map map;
        private final Object device;
        private final byte xmlmode;
        private final boolean monitoredOnly;

        public EnumerationWorker (final Consumer<Collection<String>> consumer, final IMConnection conn, final Map m, final Object dev, final byte xmlmode, final boolean monitoredOnly)
        {
            super (consumer, conn);
            this.map = m;
            this.device = dev;
            this.xmlmode = xmlmode;
            this.monitoredOnly = monitoredOnly;
        }

        @Override
        protected final void registerKaliParser ()
        {
            // A null map or a map without an ID gives the parser a null map ID. The request itself
            // still calls map.getID(), so a map is required there.
            final String mapID = (this.map != null) ? ((this.map.getID () != null) ? this.map.getID ().toString () : null) : null;
            Interfaces.registerParser (this.connection, mapID);
        }
        @Override
        protected void invokeKaliRequest ()
        {
            this.connection.enumInterfaces (this.map.getID (), this.device, this, this.xmlmode, this.monitoredOnly);
        }
        @Override
        public void handleKaliReply (final KaliResponse reply)
        {
            // Any reply value that is not a LinkedList is recorded as the failure, and no result
            // is set.
            if (reply.getValue () instanceof LinkedList == false) {
                this.exceptionToThrow = new IllegalStateException ("Reply to enumerate interfaces is not a linked list");
            } else {
                final LinkedList<?> objs = (LinkedList<?>) reply.getValue ();
                // Only the first element is type-checked, and the list is then treated as all
                // Interface objects. An empty reply passes and gives an empty collection, not
                // null.
                if (objs.isEmpty () == false && objs.get (0) instanceof Interface == false) {
                    this.exceptionToThrow = new IllegalStateException ("Reply to enumerate interfaces contains non-interface elements");
                } else {
                    @SuppressWarnings("unchecked")
                    final LinkedList<Interface> interfaces = (LinkedList<Interface>) objs;
                    this.result = new ArrayList<> (interfaces.size ());
                    final Iterator<Interface> it = interfaces.iterator ();
                    while (it.hasNext ()) {
                        final Interface i = it.next ();
                        final Object id = i.getID ();
                        // Interfaces without an ID are dropped, so the result can be shorter than
                        // the reply. For example, 3 replies with one null ID give 2 IDs, in reply
                        // order.
                        if (id != null) {
                            this.result.add (id.toString ());
                        }
                    }
                }
            }
        }
    }

    /**
     * Adapts a per-item callback to a whole-collection callback. A null collection calls nothing.
     */
    protected static class ListConsumer<T> implements Consumer<Collection<T>>
    {
        private final Consumer<T> perItemConsumer;

        protected ListConsumer (final Consumer<T> consumer)
        {
            this.perItemConsumer = consumer;
        }


        /**
         * Invokes per-item consumers for each element of the parameter, from
         * iteration 0 to last
         */
        @Override
        public final void accept (final Collection<T> t)
        {
            if (t != null) {
                for (final T v : t) {
                    perItemConsumer.accept (v);
                }
            }
        }
    }

    /**
     * Base class for requests whose reply is a list of items. The caller's per-item callback is
     * wrapped in a ListConsumer, so an asynchronous result is delivered one element at a time.
     */
    private static abstract class MultipleQueryWorker<T> extends KaliWorker<Collection<T>>
    {
        protected MultipleQueryWorker (final Consumer<T> perItemConsumer, final IMConnection conn)
        {
            super (new ListConsumer<> (perItemConsumer), conn);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected final void handleKaliReply (final KaliResponse reply)
        {
            if (reply.getValue () instanceof LinkedList == false) {
                this.exceptionToThrow = new IllegalStateException ("Reply to multiple query request is not a linked list");
            } else {
                // The reply list becomes the result as it is. Its elements are not type-checked
                // here.
                this.result = (LinkedList<T>) reply.getValue ();
            }
        }
    }

    /**
     * Queries one or more interfaces on a device. The map-only constructor leaves device and link
     * null for subclasses that send a different request.
     */
    private static class MultipleInterfaceQueryWorker extends MultipleQueryWorker<Interface>
    {
        private final Map map;
        private final Object device;
        private final Object link;

        public MultipleInterfaceQueryWorker (final Consumer<Interface> consumer, final IMConnection conn, final Map m, final Object dev, final Object iface)
        {
            super (consumer, conn);
            this.map = m;
            this.device = dev;
            this.link = iface;
        }
        public MultipleInterfaceQueryWorker (final Consumer<Interface> consumer, final IMConnection conn, final Map m)
        {
            this (consumer, conn, m, null, null);
        }

        protected final Map getMap ()
        {
            return this.map;
        }

        @Override
        protected final void registerKaliParser ()
        {
            final String mapID = (this.map != null) ? ((this.map.getID () != null) ? this.map.getID ().toString () : null) : null;
            Interfaces.registerParser (this.connection, mapID);
        }
        @Override
        protected void invokeKaliRequest ()
        {
            this.connection.queryInterface (this.map.getID (), this.device, this.link, this);
        }
    }

    /**
     * Queries a single interface. The reply must hold exactly one Interface, so an empty reply and
     * a reply with two or more entries both count as failures.
     */
    private static final class QueryWorker extends KaliWorker<Interface>
    {
        private final Map map;
        private final Object device;
        private final Object link;

        public QueryWorker (final Consumer<Interface> consumer, final IMConnection conn, final Map m, final Object dev, final Object iface)
        {
            super (consumer, conn);
            this.map = m;
            this.device = dev;
            this.link = iface;
        }

        @Override
        protected final void registerKaliParser ()
        {
            final String mapID = (this.map != null) ? ((this.map.getID () != null) ? this.map.getID ().toString () : null) : null;
            Interfaces.registerParser (this.connection, mapID);
        }
        @Override
        protected void invokeKaliRequest ()
        {
            this.connection.queryInterface (this.map.getID (), this.device, this.link, this);
        }
        @Override
        public void handleKaliReply (final KaliResponse reply)
        {
            if (reply.getValue () instanceof LinkedList == false) {
                this.exceptionToThrow = new IllegalStateException ("Reply to enumerate interfaces is not a linked list");
            } else {
                final LinkedList<?> objs = (LinkedList<?>) reply.getValue ();
                if (objs.size () != 1 || objs.get (0) instanceof Interface == false) {
                    this.exceptionToThrow = new IllegalStateException ("Reply to enumerate interfaces does not contain an interface element ");
                } else {
                    result = (Interface) objs.get (0);
                }
            }
        }
    }


    /**
     * Fetch enumeration of interfaces for the specified device
     * @param conn          server connection
     * @param m             map to search
     * @param dev           object which identifies the desired device
     * @param wait          If not null, the caller wishes to execute the request asynchronously, and this
     *                          parameter is the callback to trigger when the result is available. If null
     *                          the method behaves as if it were a synchronous call
     * @param xmlmode       XML mode passed to the server request
     * @param monitoredOnly passed to the server request to restrict the enumeration to monitored interfaces
     * @return the IDs of the enumerated interfaces, or null if the result is delivered to <tt>wait</tt>
     */
    public static Collection<String> enumerate (final IMConnection conn, final Map m, final Object dev, final Consumer<Collection<String>> wait, final byte xmlmode, final boolean monitoredOnly)
    {
        final EnumerationWorker worker = new EnumerationWorker (wait, conn, m, dev, xmlmode, monitoredOnly);
        return worker.evaluateNoException ();
    }

    /**
     * Fetch enumeration of interfaces for the specified device
     * @param conn      server connection
     * @param m         map to search
     * @param dev       object which identifies the desired device
     * @param wait      If not null, the caller wishes to execute the request asynchronously, and this
     *                      parameter is the callback to trigger when the result is available. If null
     *                      the method behaves as if it were a synchronous call
     * @return the IDs of the enumerated interfaces, or null if the result is delivered to <tt>wait</tt>
     */
    public static Collection<String> enumerate (final IMConnection conn, final Map m, final Object dev, final Consumer<Collection<String>> wait)
    {
        // Same request as the full overload with xmlmode 5 and all interfaces, not only monitored
        // ones.
        final EnumerationWorker worker = new EnumerationWorker (wait, conn, m, dev, (byte) 5, false);
        return worker.evaluateNoException ();
    }

    /**
     * Fetch enumeration of interfaces for the specified device
     * @param conn          server connection
     * @param m             map to search
     * @param dev           object which identifies the desired device
     * @param xmlmode       XML mode passed to the server request
     * @param monitoredOnly passed to the server request to restrict the enumeration to monitored interfaces
     * @return the IDs of the enumerated interfaces
     */
    public static final Collection<String> enumerate (final IMConnection conn, final Map m, final Object dev, final byte xmlmode, final boolean monitoredOnly)
    {
        return enumerate (conn, m, dev, null, xmlmode, monitoredOnly);
    }

    /**
     * Fetch enumeration of interfaces for the specified device
     * @param conn      server connection
     * @param m         map to search
     * @param dev       object which identifies the desired device
     * @return the IDs of the enumerated interfaces
     */
    public static final Collection<String> enumerate (final IMConnection conn, final Map m, final Object dev)
    {
        return enumerate (conn, m, dev, null, (byte) 5, false);
    }

    /**
     * Fetch the interface for an edge in a map
     * @param wait      If not null, the callback to execute when the result is available. If null
     *                      the method behaves as if it were a synchronous call
     * @param conn      server connection
     * @param m         map to search
     * @param dev       object that identifies the device whose map edge is sought
     * @param edge      identifying object for the edge
     */
    public static final void edgeToName (final Consumer<Interface> wait, final IMConnection conn, final Map m, final Object dev, final Object edge)
    {
        final QueryWorker worker = new QueryWorker (wait, conn, m, dev, edge);
        worker.evaluateNoException ();
    }

    /**
     * Fetch an interface on a device, or multiple interfaces separated by commas
     * @param conn      server connection
     * @param m         map that contains the device
     * @param dev       object that identifies the device
     * @param iface     the interface, or a comma-delimited list of interfaces
     * @param cb        callback executed on each item fetched. If not null and a list is queried, the method
     *                      returns the first matching interface
     */
    public static Interface query (final IMConnection conn, final Map m, final Object dev, final Object iface, final Consumer<Interface> cb)
    {
        // iface must be non-null, because its string form decides between the single and the list
        // request. Any comma marks it as a list, e.g. "1,2" is a list and "1" is not.
        final boolean isList = iface.toString ().contains (",");
        Interface i;
        // The multi-item path is taken only when a callback is given. Without one, a comma list
        // still goes through QueryWorker, whose reply must contain exactly one interface.
        if (cb != null && isList) {
            // The limit counts the characters of the whole comma-separated string, commas
            // included.
            if (iface.toString ().length () > 255) {
                throw new IllegalArgumentException ("Length of interface list to method \"query()\" (=" + iface.toString ().length () + ") exceeds 255 octets");
            }
            final MultipleInterfaceQueryWorker worker = new MultipleInterfaceQueryWorker (cb, conn, m, dev, iface);
            final Collection<Interface> interfaces = worker.evaluateNoException ();
            // The worker's result is the reply list itself. Null, a non-LinkedList value or an
            // empty list all return null, and otherwise the first element is returned.
            if (interfaces == null || !(interfaces instanceof LinkedList) || interfaces.size () == 0) {
                i = null;
            } else {
                i = ((LinkedList<Interface>) interfaces).get (0);
            }
        } else {
            final QueryWorker worker = new QueryWorker (cb, conn, m, dev, iface);
            i = worker.evaluateNoException ();
        }
        return i;
    }

    /**
     * Fetch an interface on a device
     * @param conn      server connection
     * @param m         map that contains the device
     * @param dev       object that identifies the device
     * @param iface     the interface
     */
    public static final Interface query (final IMConnection conn, final Map m, final Object dev, final Object iface)
    {
        return query (conn, m, dev, iface, null);
    }

    /**
     * Sends a threshold request for a list of devices. The parser registration and the per-item
     * delivery come from MultipleInterfaceQueryWorker, and the map must be non-null because its ID
     * is read.
     */
    private static final class ThresholdQueryWorker extends MultipleInterfaceQueryWorker
    {
        private final List<Object> devices;

        public ThresholdQueryWorker (final Consumer<Interface> consumer, final IMConnection conn, final Map m, final List<Object> devices)
        {
            super (consumer, conn, m);
            this.devices = devices;
        }
        @Override
        protected final void invokeKaliRequest ()
        {
            this.connection.queryInterfaceThresholds (this.getMap ().getID (), this.devices, this);
        }
    }

    /**
     * Writes each returned interface to standard error and declares no checked exception.
     */
    public static final void queryThresholds (final IMConnection conn, final Map m, final List<Object> devices)
    {
        final Consumer<Interface> print = new Consumer<Interface> () {
            @Override
            public void accept (final Interface t)
            {
                System.err.println ("Interface: " + t.paramString ());
            }
        };
        final ThresholdQueryWorker worker = new ThresholdQueryWorker (print, conn, m, devices);
        worker.evaluateNoException ();
    }

    /**
     * Unlike queryThresholds, each interface goes to the caller's processor, and failures surface
     * as a thrown Exception from evaluate().
     */
    public static final void queryInterfaceThresholds (final IMConnection conn, final Map m, final List<Object> devices, final Consumer<Interface> processor) throws Exception
    {
        final ThresholdQueryWorker worker = new ThresholdQueryWorker (processor, conn, m, devices);
        worker.evaluate ();
    }

    private static class IgnoredLinksGetWorker extends KaliWorker<Collection<String>>
    {
        private final Map map;

        private IgnoredLinksGetWorker (final Consumer<Collection<String>> wait, final IMConnection conn, final Map m)
        {
            super (wait, conn);
            this.map = m;
        }

        @Override
        protected void invokeKaliRequest ()
        {
            this.connection.getIgnoredLinks (this.map, this);
        }
        @Override
        protected void handleKaliReply (final KaliResponse reply)
        {
            // The ignored links come back as one comma-separated string in the first element of
            // the reply list. For any other reply shape no result is set.
            final Object value = reply.getValue ();
            if (value instanceof LinkedList) {
                final Object obj = ((LinkedList<?>) value).get (0);
                if (obj instanceof AttributeValue) {
                    final String links = (String) ((AttributeValue) obj).getValue ();
                    final ArrayList<String> list = new ArrayList<> ();
                    // A null value gives an empty list. Otherwise the links are split on commas
                    // and sorted, e.g. "b,a" gives [a, b].
                    if (links != null) {
                        for (String l : links.split (",")) {
                            list.add (l);
                        }
                        Collections.sort (list);
                    }
                    this.result = list;
                }
            }
        }
    }

    /**
     * Sends the ignored-link list. There is no callback, and whatever the reply holds, the result
     * is null.
     */
    private static class IgnoredLinksSetWorker extends KaliWorker<Void>
    {
        private final Map map;
        private final List<String> links;

        private IgnoredLinksSetWorker (final IMConnection conn, final Map m, final List<String> links)
        {
            super (null, conn);
            this.map = m;
            this.links = links;
        }

        @Override
        protected void invokeKaliRequest ()
        {
            this.connection.setIgnoredLinks (this.map, this.links, this);
        }
        @Override
        protected void handleKaliReply (final KaliResponse reply)
        {
            this.result = null;
        }
    }

    public static void setIgnoredLinks (final IMConnection c, final Map m, final List<String> links)
            throws Exception
    {
        final IgnoredLinksSetWorker worker = new IgnoredLinksSetWorker (c, m, links);
        worker.evaluate ();
    }
    public static Collection<String> getIgnoredLinks (final IMConnection c, final Map m, final Consumer<Collection<String>> processor)
        throws Exception
    {
        final IgnoredLinksGetWorker worker = new IgnoredLinksGetWorker (processor, c, m);
        return worker.evaluate ();
    }


    private Interfaces ()
    {
    }


    /**
     * Accepts visible interfaces only. A null interface never qualifies.
     */
    public static class VisibleQualifier implements INDEXABLE_OBJECT.SearchQualifier<Interface>
    {
        @Override
        public boolean isQualified (final Interface o)
        {
            return o != null && o.isVisible ();
        }

        /**
         * One instance per thread, so callers on different threads never share a qualifier object.
         */
        private static final ThreadLocal<VisibleQualifier> cached = new ThreadLocal<VisibleQualifier> ()
        {
            @Override
            public VisibleQualifier initialValue ()
            {
                return new VisibleQualifier ();
            }
        };
        public static VisibleQualifier getInst ()
        {
            return VisibleQualifier.cached.get ();
        }
    }

    public static class HasNotifierQualifier implements INDEXABLE_OBJECT.SearchQualifier<Interface>
    {
        @Override
        public boolean isQualified (final Interface o)
        {
            // Requires both isOpen() and hasNotifier().
            return o != null && o.isOpen () && o.hasNotifier ();
        }

        private static final ThreadLocal<HasNotifierQualifier> cached = new ThreadLocal<HasNotifierQualifier> ()
        {
            @Override
            public HasNotifierQualifier initialValue ()
            {
                return new HasNotifierQualifier ();
            }
        };
        public static HasNotifierQualifier getInst ()
        {
            return HasNotifierQualifier.cached.get ();
        }
    }

    /**
     * Matches an interface whose router, start vertex or end vertex equals the device ID. A null
     * or empty ID matches nothing.
     */
    public static class DeviceIdQualifier implements INDEXABLE_OBJECT.SearchQualifier<Interface>
    {
        private String deviceId;

        public DeviceIdQualifier ()
        {
            this.deviceId = null;
        }
        public void setDeviceId (final String id)
        {
            // Null is ignored, so a null cannot clear an ID that was set earlier.
            if (id != null) {
                this.deviceId = id;
            }
        }

        @Override
        public boolean isQualified (final Interface o)
        {
            if (o != null) {
                if (deviceId != null && !deviceId.isEmpty ()) {
                    if (o.getRouter () != null) {
                        if (deviceId.equals (o.getRouter ())) { // test string matches
                            return true;
                        }
                    }
                    if (o.getStartVertex () != null) {
                        if (deviceId.equals (o.getStartVertex ())) { // test for equality
                            return true;
                        }
                    }
                    if (o.getEndVertex () != null) {
                        if (deviceId.equals (o.getEndVertex ())) { // test for equality
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * The instance is reused within a thread, so the last device ID stays set between
         * searches. Set it before each search.
         */
        private static final ThreadLocal<DeviceIdQualifier> cached = new ThreadLocal<DeviceIdQualifier> ()
        {
            @Override
            public DeviceIdQualifier initialValue ()
            {
                return new DeviceIdQualifier ();
            }
        };
        public static DeviceIdQualifier getInst ()
        {
            return DeviceIdQualifier.cached.get ();
        }
    }

    /**
     * Matches on the edge ID, or on the interface's own ID when it has no edge ID. The private
     * constructor leaves getInst() as the only source of instances.
     */
    public static class EdgeIdQualifier implements INDEXABLE_OBJECT.SearchQualifier<Interface>
    {
        private String edgeId;

        private EdgeIdQualifier ()
        {
            this.edgeId = null;
        }
        public void setEdgeId (final String id)
        {
            this.edgeId = id;
        }

        @Override
        public final boolean isQualified (final Interface o)
        {
            if (this.edgeId == null || o == null) {
                return false;
            } else {
                final String eid;
                // When getEdgeID() is null, the interface ID must be non-null, because it is
                // converted to a string.
                return ((eid = o.getEdgeID ()) != null) ? this.edgeId.equals (eid) : this.edgeId.equals (o.getID ().toString ());
            }
        }

        private static final ThreadLocal<EdgeIdQualifier> cached = new ThreadLocal<EdgeIdQualifier> ()
        {
            @Override
            public EdgeIdQualifier initialValue ()
            {
                return new EdgeIdQualifier ();
            }
        };
        public static EdgeIdQualifier getInst ()
        {
            return EdgeIdQualifier.cached.get ();
        }
    }

    /**
     * Matches when the text equals the start or the end vertex. Null text matches nothing.
     */
    public static class StartEndTextQualifier implements INDEXABLE_OBJECT.SearchQualifier<Interface>
    {
        private String startEndText;

        public StartEndTextQualifier ()
        {
            this.startEndText = null;
        }
        public void setStartEnd (final String str)
        {
            this.startEndText = str;
        }

        @Override
        public boolean isQualified (final Interface o)
        {
            if (o != null) {
                if (this.startEndText != null) {
                    String s;
                    if (((s = o.getStartVertex ()) != null) && this.startEndText.equals (s)) { // test for equality
                        return true;
                    } else if (((s = o.getEndVertex ()) != null) && this.startEndText.equals (s)) { // test for equality
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The per-thread instance keeps the last text, so callers set it before each use.
         */
        private static final ThreadLocal<StartEndTextQualifier> cached = new ThreadLocal<StartEndTextQualifier> ()
        {
            @Override
            public StartEndTextQualifier initialValue ()
            {
                return new StartEndTextQualifier ();
            }
        };
        public static StartEndTextQualifier getInst ()
        {
            return StartEndTextQualifier.cached.get ();
        }
    }
}
