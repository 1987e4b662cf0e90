package com.dalteren.intermapper.xml;

import com.dalteren.CDebug;
import com.dalteren.intermapper.IconSet;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Parses <iconset> elements into IconSet objects, cached by id, with one shared parser per key.
 */
public class IconSetParser extends KaliElementHandler {

    public static final String TAG = "iconset";

    private static final int TAG_ID = getNameID(TAG);
    private static final int ICON_ID = getNameID("icon");
    private static final int DESCRIPTION_ID = getNameID("description");

    /**
     * Keys are held weakly, and each parser through a WeakReference, so an unused parser can be
     * collected. A later call then creates a new one with an empty icon set cache.
     */
    private static final Map<Object, Reference<IconSetParser>> instanceCache = new WeakHashMap<>(3);

    private IconSet iconSet;
    private List<Icon> icons;

    private final Map<Object, IconSet> iconsetCache = new HashMap<>(20, 0.9f);

    private final MediaManager mediaManager;

    public static IconSetParser getParser(Object key, MediaManager mm) {
        // Locking makes concurrent callers with the same key get the same instance.
        synchronized (instanceCache) {
            Reference<IconSetParser> ref = instanceCache.get(key);

            IconSetParser parser = (ref != null) ? ref.get() : null;
            if (parser == null) {
                // The MediaManager from the first call for a key is kept; later calls with that
                // key ignore theirs.
                parser = new IconSetParser(mm);
                instanceCache.put(key, new WeakReference<>(parser));
            }

            return parser;
        }
    }

    private IconSetParser(MediaManager media) {
        this.mediaManager = media;
    }

    /**
     * Call when the cursor has advanced past a &lt;iconset&gt; tag that met
     * the usage specified by this KaliElementHandler.  This method will end
     * by leaving the reader positioned at the tag following the end of the
     * current entity, or for self-terminating tags, the reader should be at
     * the point where the unary element was found.
     *
     * @param tag The tag that defined this element to be used
     * @param attrs The attributes of this element.
     * @param response The object responding to the start of parsing this
     * element.
     */
    @Override
    public void parse(XMLName tag, KaliAttributes attrs, Object response) throws ParseException {
        String id = attrs.getValue("id");
        if (id == null) {
            // All icon sets without an id share the same cache entry.
            id = "";
        }

        // An IconSet is reused for its id across parses, so a repeated <iconset> updates the same
        // object.
        synchronized (iconsetCache) {
            this.iconSet = iconsetCache.get(id);
            if (iconSet == null) {
                this.iconSet = new IconSet(id);
                CDebug.debug("IconSetParser", "Created new IconSet: '" + id + "'");
                iconsetCache.put(id, iconSet);
            }
        }
        // The name is reset on every parse, even to null when the attribute is missing.
        iconSet.setName(attrs.getValue(KaliUpdate.OBJECT_ID));

        this.icons = new LinkedList<>();

        super.parse(tag, attrs, response);
    }

    @Override
    public void startElement(XMLName tag, KaliAttributes attrs) {
        if (tag.uniqueID == ICON_ID) {
            Object iconID = attrs.getValue("id");
            // An icon with a missing or empty id is logged and skipped.
            if ((iconID != null) && (iconID.toString().length() > 0)) {
                icons.add(mediaManager.getIcon(iconID.toString()));
            } else {
                CDebug.error("IconSetParser", "null/empty iconID in iconset.");
                parser.logBackTrace();
            }
        } else if (tag.uniqueID == DESCRIPTION_ID) {
            buffer.reset();
        }
    }

    @Override
    public void endElement(XMLName tag) {
        if (tag.uniqueID == TAG_ID) {
            // The values are copied into finals because endParsing clears the fields before a
            // deferred runnable may run.
            final IconSet newIconSet = iconSet;
            final List<Icon> newIcons = icons;

            if ((newIconSet != null) && (newIcons != null) && !newIcons.isEmpty()) {
                // Icons are added on the event dispatch thread, and only when at least one icon
                // was read.
                Runnable iconAdder = () -> newIconSet.addIcons(newIcons);
                if (SwingUtilities.isEventDispatchThread()) {
                    iconAdder.run();
                } else {
                    SwingUtilities.invokeLater(iconAdder);
                }
            }

            endParsing();
        } else if (tag.uniqueID == DESCRIPTION_ID) {
            if (iconSet != null) {
                iconSet.setDescription(buffer.toString());
            }
        }
    }

    @Override
    public Object getValue() { return iconSet; }

    /**
     * Callers reading or changing the map should lock on it, as parse does.
     */
    public Map<Object, IconSet> getIconSetCache() { return iconsetCache; }

    // end parsing and clean up
    @Override
    protected void endParsing() {
        super.endParsing();
        iconSet = null;
        icons = null;
    }

}
