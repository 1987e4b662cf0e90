/*
 * Turns one vertex element into a Vertex2D on the Graph2D passed to parse: the opening tag's
 * attributes set status, acknowledgement, maintenance, badge, collection, sound notifications,
 * colours, URL and probe, then child elements set the label and the shape and position. The vertex
 * and the visible flag are kept in fields across the callbacks, and endParsing makes the vertex
 * visible on the Swing event thread and clears the field. The connection supplies the sound sets,
 * notification manager and media manager.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.CDebug;
import com.dalteren.intermapper.GenericIcon;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.Wire;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShapeFactory;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.notify.Notification;
import com.dalteren.intermapper.notify.NotificationManager;
import com.dalteren.intermapper.sound.SoundSet;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class VertexParser extends KaliElementHandler {
    public static final int TAG_ID = KaliElementHandler.getNameID("vertex");
    private static final int LABEL_ID = KaliElementHandler.getNameID("label");

    protected Vertex2D vertex;
    /**
     * Read from the opening tag and applied only in endParsing.
     */
    protected boolean visible;
    private final IMConnection connection;

    public VertexParser(IMConnection conn) {
        connection = conn;
    }

    @Override
    public void parse(XMLName name, KaliAttributes attributes, Object obj) throws ParseException {

        String value = attributes.getValue("kind");

        // Created through an overridable hook so subclasses can supply a different vertex.
        vertex = this.createVertex2D((Graph2D) obj, attributes.getValue("id"), attributes.getValue("imid"), value);

        // Status, acknowledgement, maintenance and badge apply only when kind is present.
        if (null != value) {
            vertex.setStatus(Vertex2D.getStatus(attributes.getValue(KaliUpdate.STATUS_NEW)));
            if (vertex.getType() == Vertex2D.DEVICE) {
                final Device d = (Device) vertex;
                if (Boolean.parseBoolean(attributes.getValue("ack"))) {
                    d.acknowledge();
                }
                value = attributes.getValue(KaliUpdate.MAINT);
                // Any maintenance value other than "false", in any case, turns it on; an absent
                // value means off.
                d.setMaintenanceMode(value != null && !"false".equalsIgnoreCase(value));
            }

            final String badgeType = attributes.getValue(KaliUpdate.BADGE);
            // Matches "flow" or "flows" in any case with optional surrounding whitespace, e.g. "
            // Flows ".
            if (badgeType != null && badgeType.matches("(?i)\\s*flow(?:s)?\\s*")) {
                vertex.setBadge(Vertex2DShape.FLOW_ICON, 6);
            }
        }

        value = attributes.getValue(KaliUpdate.COLLECTION);
        vertex.setCollection(Boolean.parseBoolean(value));

        final Object soundSetID = attributes.getValue(KaliUpdate.SOUND_SET);
        if (soundSetID != null) {
            int delay, repeat, count;
            delay = repeat = count = 0;
            String soundType = null;
            value = attributes.getValue(KaliUpdate.NOTIFY_TIMES);
            // the order is <delay>:<repeat>:<count>:<sound_type>
            if (value != null) {
                int index = value.indexOf(':', 0);
                delay = Integer.parseInt(value.substring(0, index));

                int lastIndex = ++index;
                index = value.indexOf(':', index);
                repeat = Integer.parseInt(value.substring(lastIndex, index++));

                lastIndex = index;
                index = value.indexOf(':', index);
                count = Integer.parseInt(value.substring(lastIndex, index++));

                soundType = value.substring(index);
            }

            // Without notify times the sound type stays null and no notification is made, even
            // when a sound set is named.
            if (soundType != null) {
                final SoundSet soundList = connection.getSoundSetList().getSoundSet(soundSetID);
                if (soundList == null) {
                    CDebug.error("xml", "SoundSet " + soundSetID + " not found for vertex " + attributes.getValue("id"));
                    CDebug.error("xml", "SoundSetList is: " + connection.getSoundSetList());
                } else {
                    final Notification notify = soundList.getNotification(soundType, delay, repeat, count);
                    if (notify != null) {
                        final NotificationManager notificationManager = connection.getNotificationManager();
                        // The notification is registered with the connection-wide manager and, for
                        // devices, on the device too.
                        notificationManager.addNotification(notify);
                        if (vertex.getType() == Vertex2D.DEVICE) {
                            ((Device) vertex).addNotification(notify);
                        }
                    }
                }
            }
        }

        value = attributes.getValue("fg");
        vertex.setForeground(value != null ? value : "black");
        value = attributes.getValue("shadow");
        // Shadow is on for any value except exactly "false", and visible is true unless the
        // attribute is exactly "false".
        vertex.setShadowed(value != null && !"false".equals(value));
        visible = !"false".equals(attributes.getValue("visible"));

        String url = attributes.getValue("url");
        if (url != null) {
            // A blank url is stored as null, whereas a blank or absent probe leaves setProbe
            // uncalled.
            if (url.trim().length() == 0) {
                url = null;
            }
        }
        vertex.setURL(url);
        String probe = attributes.getValue("probe");
        if (probe != null && !probe.isBlank())
            vertex.setProbe(probe);

        // Children are processed only after all opening-tag attributes are applied.
        super.parse(name, attributes, obj);
    }

    @Override
    public void startElement(XMLName name, KaliAttributes attributes) {
        final int ID = name.uniqueID;
        if (ID == LABEL_ID) {
            buffer.reset();
            vertex.setFont(
                    attributes.getValue("font"),
                    attributes.getValue("style"),
                    attributes.getValue("size"));
            vertex.setLabelPosition(attributes.getValue("pos"));
            vertex.setLabelVisible(!"false".equals(attributes.getValue("visible")));
        } else {
            // Any non-label child is taken as a shape whose tag name matches a Vertex2DShape.Shape
            // constant; an unknown name falls back to rect.
            Vertex2DShape.Shape shape;
            try {
                shape = Vertex2DShape.Shape.valueOf(name.toString());
            } catch (Throwable t) {
                shape = Vertex2DShape.Shape.rect;
            }
            vertex.setUI(Vertex2DShapeFactory.makeShape(shape));

            int x, y;
            // A wire is placed at the midpoint of its endpoints, e.g. sx=10 and ex=30 give x=20,
            // with integer division rounding toward zero.
            if (Vertex2DShape.Shape.wire == shape) {
                final int sx = Integer.parseInt(attributes.getValue("sx"));
                final int sy = Integer.parseInt(attributes.getValue("sy"));
                final int ex = Integer.parseInt(attributes.getValue("ex"));
                final int ey = Integer.parseInt(attributes.getValue("ey"));
                ((Wire) vertex.getIcon()).setLine(sx, sy, ex, ey);

                // compute new vertex origin
                x = (sx + ex) / 2;
                y = (sy + ey) / 2;
            } else if (Vertex2DShape.Shape.icon == shape) {
                final MediaManager media = connection.getMediaManager();
                final Icon icon = media.getIcon(attributes.getValue("iconid"));
                final String width = attributes.getValue("width");
                final String height = attributes.getValue("height");
                // Resizing needs both width and height; a non-numeric one leaves the icon's size
                // as it is.
                if (width != null && height != null) {
                    try {
                        ((GenericIcon) icon).setIconSize(Integer.parseInt(width), Integer.parseInt(height));
                    } catch (NumberFormatException ignore) {
                    }
                }
                vertex.setIcon(icon);
                x = Integer.parseInt(attributes.getValue("x"));
                y = Integer.parseInt(attributes.getValue("y"));
            } else {
                x = Integer.parseInt(attributes.getValue("x"));
                y = Integer.parseInt(attributes.getValue("y"));
            }

            String origin = attributes.getValue("origin");
            if (origin == null) {
                origin = "center";
            }

            vertex.setAlignment(origin);

            vertex.setOrigin(x, y);
        }
    }

    @Override
    public void endElement(XMLName name) throws ParseException {
        final int ID = name.uniqueID;
        if (ID == LABEL_ID) {
            vertex.setText(buffer.toString());
        } else if (ID == TAG_ID) {
            end(name, null);
        }
    }

    @Override
    public Object getValue() {
        return vertex;
    }

    protected Vertex2D createVertex2D(Graph2D graph, Object id, Object imid, String type) {
        return Vertex2D.createVertex2D(graph, id, imid, type);
    }

    @Override
    protected void endParsing() {
        // Captured first because the vertex field is cleared below and the later Swing task still
        // needs it.
        final Vertex2D v = vertex;
        super.endParsing();
        if (visible && v != null) {
            // The parent is read now, but its displayability is checked on the event thread, and
            // revalidate runs only when it is displayable.
            final Component parent = v.getParent();
            SwingUtilities.invokeLater(() -> {
                final boolean displayable = (parent != null && parent.isDisplayable());
                v.setVisible(true);
                if (displayable) {
                    v.revalidate();
                }
            });
        }
        // Clears the reference so the parser does not keep the vertex after parsing.
        vertex = null;
    }
}
