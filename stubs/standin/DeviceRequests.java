/*
 * STAND-IN: part of the stand-in monitoring server (see StandInServer): the device requests: attributes, popups, interfaces, notifiers, acknowledgements, find, SNMP walk, discovery, sounds, imports.
 * StandInServer's dispatch calls handle() first for every request. Everything is answered from the
 * data file: the maps' vertices, edges and interfaces, the <notifiers> block and this area's own
 * <devicedata> block (attributes by object and key, with defaults by key; notifiers attached to
 * objects; alarm points; SNMP rows; addresses discovery finds; sound sets and sound files; the
 * export schema; the reports' device kinds). Edits change that data and are pushed to every client of the map.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Each request tag is routed through one switch to a helper that reads or edits the shared
 * devicedata element. That element is created empty on first use if the data file has none. Tags
 * that belong to other areas, or a variant such as a non-snmpwalk table, return false so the
 * dispatch can try elsewhere. Edits change the DOM in place, then send KU_ updates to every
 * session that has the map, or its device list, open. Each session's extra device-list columns are
 * kept in a weak map until that session is dropped.
 */
final class DeviceRequests {
	private DeviceRequests() {
	}

	/** Answers the request if it is one of this area's; false lets the dispatch go on. */
	static boolean handle(StandInServer server, StandInServer.Session session, Element req) {
		Element block = block(server);
		String tag = req.getTagName();
		String name = req.getAttribute("name");
		switch (tag) {
		case "KC_getattribute": getAttribute(server, session, req, block); return true;
		case "KC_setattribute": setAttribute(server, session, req, block); return true;
		case "KC_openpopup": return linkPopup(server, session, req);
		case "KC_enuminterfaces":
		case "KC_enuminterfaces2":
		case "KC_queryinterface":
		case "KC_queryifthresh": interfaces(server, session, req); return true;
		case "KC_opennotificationlist": {
			StringBuilder b = new StringBuilder("<ronotificationlist>");
			for (Element n : notifiers(server)) {
				b.append("<ronotification").append(StandInServer.attr("id", n.getAttribute("id")))
						.append(StandInServer.attr("name", n.getAttribute("name"))).append(StandInServer.attr("method", n.getAttribute("method")))
						.append(StandInServer.attr("active", n.getAttribute("active"))).append("/>");
			}
			session.reply(req, 200, b.append("</ronotificationlist>").toString());
			return true;
		}
		case "KC_opennotifylist":
		case "KC_opennotifylist_link":
		case "KC_opennotifylist_detectionmap": notifyList(server, session, req, block); return true;
		case "KC_changedevicelistcolumns": {
			COLUMNS.put(session, req.getAttribute("cols"));
			StringBuilder b = new StringBuilder("<devicelist>");
			for (Element m : server.maps.values()) {
				if (req.getAttribute("map").isEmpty() || req.getAttribute("map").equals(m.getAttribute("id"))) {
					for (Element v : server.devices(m)) {
						b.append(deviceXml(server, session, block, m, v));
					}
				}
			}
			session.reply(req, 200, b.append("</devicelist>").toString());
			return true;
		}
		case "KC_resetnotifiers": {
			Element map = server.findMap(name);
			String type = req.getAttribute("type").isEmpty() ? "device" : req.getAttribute("type");
			for (Element n : StandInServer.children(block, "notify")) {
				Element target = map == null || !n.getAttribute("map").equals(map.getAttribute("id")) ? null : find(server, map, n.getAttribute("target"));
				if (target != null && type.equals(target.getTagName().equals("vertex") ? "device" : "link")) {
					block.removeChild(n);
				}
			}
			session.reply(req, map == null ? 404 : 200, map == null ? "Map not found: " + StandInServer.esc(name) : "OK");
			if (map != null) {
				pushToMap(server, map.getAttribute("id"), "<KU_attributechange" + StandInServer.attr("name", map.getAttribute("id"))
						+ " attribute=\"notifylist_reset\"" + StandInServer.attr("device", type) + "/>");
			}
			return true;
		}
		case "KE_acknowledge":
		case "KE_maintenance":
		case "KE_unacknowledge": acknowledge(server, session, req, block); return true;
		case "KC_finddevice": {
			String pattern = req.getTextContent();
			boolean cs = "true".equals(req.getAttribute("casesensitive"));
			StringBuilder b = new StringBuilder("<resultlist>");
			for (Element m : server.maps.values()) {
				if (name.isEmpty() || m.getAttribute("id").equals(name)) {
					for (Element v : server.devices(m)) {
						for (String s : new String[] {v.getAttribute("label"), v.getAttribute("address")}) {
							if (cs ? s.contains(pattern) : s.toLowerCase().contains(pattern.toLowerCase())) {
								b.append("<result").append(StandInServer.attr("map", m.getAttribute("id")))
										.append(StandInServer.attr("id", v.getAttribute("id"))).append("/>");
								break;
							}
						}
					}
				}
			}
			session.reply(req, 200, b.append("</resultlist>").toString());
			return true;
		}
		case "KC_opentable":
			if (!"snmpwalk".equals(req.getAttribute("type"))) {
				return false;
			}
			snmpWalk(server, session, req, block);
			return true;
		case "KC_closetable": session.reply(req, 200, "OK"); return true;
		case "KE_autodiscover":
		case "KE_scannetwork": discover(server, session, req, block); return true;
		case "KE_scannetworkcancel": session.reply(req, 200, "OK"); return true;
		case "KC_opensoundsetlist": {
			StringBuilder b = new StringBuilder("<soundsetlist>");
			for (Element s : StandInServer.children(block, "soundset")) {
				b.append(StandInServer.xml(s));
			}
			session.reply(req, 200, b.append("</soundsetlist>").toString());
			return true;
		}
		case "KC_getsound": {
			for (Element s : StandInServer.children(block, "sound")) {
				if (s.getAttribute("name").equals(name)) {
					session.reply(req, 200, "<base64" + StandInServer.attr("name", name) + ">" + s.getTextContent().trim() + "</base64>");
					return true;
				}
			}
			session.reply(req, 404, "No such sound: " + StandInServer.esc(name));
			return true;
		}
		case "KC_import":
			if (!"probe".equals(req.getAttribute("type")) && !"mib".equals(req.getAttribute("type"))) {
				return false;
			}
			importFile(session, req, block);
			return true;
		case "KC_getproperty":
			if ("reports.devicekind.list".equals(name)) {
				StringBuilder b = new StringBuilder("<devicekindlist>");
				for (Element k : StandInServer.children(block, "devicekind")) {
					b.append(StandInServer.xml(k));
				}
				session.reply(req, 200, b.append("</devicekindlist>").toString());
				return true;
			} else if (!"probelist".equals(name)) {
				return false;
			}
			session.reply(req, 200, probeList(server, block, false));
			return true;
		case "KC_reloadprobes": session.reply(req, 200, probeList(server, block, true)); return true;
		case "KC_export":
			if (!req.getTextContent().contains("table=schema")) {
				return false;
			}
			exportSchema(session, req, block);
			return true;
		default:
			return false;
		}
	}

	/** The sound attributes of a status change: the sound set that notifies of status changes, if any. */
	static String soundAttributes(StandInServer server) {
		for (Element s : StandInServer.children(block(server), "soundset")) {
			if (s.hasAttribute("notify")) {
				return StandInServer.attr("sound", s.getAttribute("id")) + StandInServer.attr("delay", s.getAttribute("notify"));
			}
		}
		return "";
	}

	/**
	 * The end of a device's deviceinfo element (Get Info): the stored attributes it reads, the
	 * device kind and retention policy, and the stored comment as a child element.
	 */
	static String deviceInfo(StandInServer server, Element v) {
		Element block = block(server);
		String id = v.getAttribute("id");
		String kind = value(server, block, v, id, "reports.devicekind");
		String policy = value(server, block, v, id, "reports.retention.policy");
		String comment = value(server, block, v, id, "comment");
		return (kind == null ? "" : StandInServer.attr("devicekind", kind)) + (policy == null ? "" : StandInServer.attr("retentionpolicy", policy))
				+ "><comment>" + (comment == null ? "" : StandInServer.esc(comment)) + "</comment></deviceinfo>";
	}

	// ---------------------------------------------------------------- data

	private static Element block(StandInServer server) {
		List<Element> list = StandInServer.children(server.data, "devicedata");
		if (list.isEmpty()) {
			Element b = server.data.getOwnerDocument().createElement("devicedata");
			server.data.appendChild(b);
			return b;
		}
		return list.get(0);
	}

	private static List<Element> notifiers(StandInServer server) {
		List<Element> list = new ArrayList<>();
		for (Element n : StandInServer.children(server.data, "notifiers")) {
			list.addAll(StandInServer.children(n, "notifier"));
		}
		return list;
	}

	/** A vertex, edge or interface of the map by id (a link id may come without the map's prefix). */
	private static Element find(StandInServer server, Element map, String id) {
		String mapId = map.getAttribute("id");
		for (String tag : new String[] {"vertex", "edge", "interface"}) {
			Element e = server.findChild(map, tag, id);
			if (e == null && !id.startsWith(mapId + "-")) {
				e = server.findChild(map, tag, mapId + "-" + id);
			}
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	/** Comma-separated ids, without empties. */
	private static List<String> ids(String list) {
		List<String> ids = new ArrayList<>();
		for (String s : list.split(",")) {
			if (!s.trim().isEmpty()) {
				ids.add(s.trim());
			}
		}
		return ids;
	}

	/** The targets of a request: its <vertices> (or <devices>, or <edges>) child, or else its plain text. */
	private static List<String> targets(Element req) {
		for (String tag : new String[] {"vertices", "devices", "edges"}) {
			List<Element> c = StandInServer.children(req, tag);
			if (!c.isEmpty()) {
				return ids(c.get(0).getTextContent());
			}
		}
		return StandInServer.children(req, null).isEmpty() ? ids(req.getTextContent()) : new ArrayList<>();
	}

	private static void pushToMap(StandInServer server, String mapId, String update) {
		for (StandInServer.Session s : server.sessions) {
			if (s.openMaps.contains(mapId)) {
				s.send(update);
			}
		}
	}

	private static void pushDevice(StandInServer server, Element map, Element v) {
		for (StandInServer.Session s : server.sessions) {
			if (s.deviceListOpen(map.getAttribute("id"))) {
				s.send("<KU_devicechange>" + deviceXml(server, s, block(server), map, v) + "</KU_devicechange>");
			}
		}
	}

	/** The extra device-list columns each session asked for (KC_changedevicelistcolumns). */
	private static final Map<StandInServer.Session, String> COLUMNS = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * A device as the device list reads it, with the session's extra columns: a notifier column
	 * (_notifier_ID) holds the attached notifier's pattern, "down up critical alarm warn okay trap"
	 * as 1 or 0, then ":delay:repeat:count"; another column holds the attribute of that key.
	 */
	private static String deviceXml(StandInServer server, StandInServer.Session session, Element block, Element map, Element v) {
		StringBuilder extra = new StringBuilder();
		for (String col : ids(COLUMNS.getOrDefault(session, ""))) {
			String value = null;
			if (col.startsWith("_notifier_")) {
				value = "0000000:0:0:0";
				for (Element n : StandInServer.children(block, "notify")) {
					if (n.getAttribute("target").equals(v.getAttribute("id")) && col.equals("_notifier_" + n.getAttribute("id"))) {
						StringBuilder p = new StringBuilder();
						for (String f : new String[] {"down", "up", "critical", "alarm", "warn", "okay", "trap"}) {
							p.append("true".equals(n.getAttribute(f)) ? '1' : '0');
						}
						for (String f : new String[] {"delay", "repeat", "count"}) {
							p.append(':').append(n.getAttribute(f).isEmpty() ? "0" : n.getAttribute(f));
						}
						value = p.toString();
					}
				}
			} else {
				value = value(server, block, v, v.getAttribute("id"), col);
			}
			if (value != null) {
				extra.append(StandInServer.attr(col, value));
			}
		}
		String xml = server.deviceXml(map, v);
		return "<device" + extra + xml.substring("<device".length());
	}

	// ---------------------------------------------------------------- attributes

	/** The stored value of an object's attribute, else one its data gives, else the key's default; null if none. */
	private static String value(StandInServer server, Element block, Element obj, String target, String key) {
		String def = null;
		for (Element a : StandInServer.children(block, "attribute")) {
			if (a.getAttribute("key").equals(key)) {
				if (a.getAttribute("target").equals(target)) {
					return a.getAttribute("value");
				} else if (!a.hasAttribute("target")) {
					def = a.getAttribute("value");
				}
			}
		}
		if (obj != null && "devicename".equals(key)) {
			return obj.getAttribute("label");
		} else if (obj != null && "pollinterval".equals(key)) {
			return server.properties.getOrDefault("pref.server.pollinterval", "30");
		} else if (obj != null && obj.hasAttribute(key)) {
			return obj.getAttribute(key);
		}
		return def;
	}

	private static void getAttribute(StandInServer server, StandInServer.Session session, Element req, Element block) {
		Element map = server.findMap(req.getAttribute("name"));
		if (map == null) {
			session.reply(req, 404, "Map not found: " + StandInServer.esc(req.getAttribute("name")));
			return;
		}
		String key = req.getAttribute("key");
		List<String> targets = ids(req.getTextContent());
		if (targets.isEmpty()) {
			targets.add(map.getAttribute("id"));
		}
		if (key.contains("notifylist")) {
			session.reply(req, 200, notifyXml(block, map, key.startsWith("default") ? List.of("default") : targets));
			return;
		}
		StringBuilder b = new StringBuilder();
		if ("exporters".equals(key) || "subnets".equals(key)) {
			// The flow window's form: plain text, one address a line (the map's devices as flow
			// exporters, or the asked networks' subnets).
			for (Element v : "exporters".equals(key) ? server.devices(map) : StandInServer.children(map, "vertex")) {
				if ("exporters".equals(key) ? v.hasAttribute("address") : targets.contains(v.getAttribute("id")) && v.hasAttribute("subnet")) {
					b.append(StandInServer.esc(v.getAttribute("exporters".equals(key) ? "address" : "subnet"))).append('\n');
				}
			}
			session.reply(req, 200, b.toString());
			return;
		}
		if (key.endsWith(".*")) {
			// Every key under the prefix, each value targeted at its key (the interface threshold panes' form).
			String prefix = key.substring(0, key.length() - 1);
			for (String t : targets) {
				Element obj = t.equals(map.getAttribute("id")) ? map : find(server, map, t);
				Set<String> keys = new LinkedHashSet<>();
				for (Element a : StandInServer.children(block, "attribute")) {
					if (a.getAttribute("key").startsWith(prefix) && (!a.hasAttribute("target") || a.getAttribute("target").equals(keptUnder(map, obj, t)))) {
						keys.add(a.getAttribute("key"));
					}
				}
				for (String k : keys) {
					b.append("<value").append(StandInServer.attr("target", k)).append('>')
							.append(StandInServer.esc(value(server, block, obj, keptUnder(map, obj, t), k))).append("</value>");
				}
			}
			session.reply(req, 200, b.toString());
			return;
		}
		for (String t : targets) {
			Element obj = t.equals(map.getAttribute("id")) ? map : find(server, map, t);
			if ("address".equals(key)) {
				// The address parser's form: one addressdata element a target, straight in the reply.
				b.append("<addressdata").append(StandInServer.attr("name", obj == null ? "" : obj.getAttribute("label")))
						.append(StandInServer.attr("address", obj == null ? "" : obj.getAttribute("address")))
						.append(StandInServer.attr("resolve", obj == null || !obj.hasAttribute("resolve") ? "none" : obj.getAttribute("resolve")))
						.append("/>");
				continue;
			}
			if ("probedata".equals(key)) {
				// The probe parser's form: one probedata element a target, straight in the reply, with
				// the port, SNMP settings and parameters last set for the device's probe (the community
				// is the device's own).
				String probe = obj == null ? "" : obj.getAttribute("probe");
				Element stored = null;
				for (Element p : StandInServer.children(block, "probedata")) {
					stored = p.getAttribute("target").equals(t) && p.getAttribute("id").equals(probe) ? p : stored;
				}
				b.append("<probedata").append(StandInServer.attr("id", probe));
				String community = value(server, block, obj, t, "community");
				if (stored != null) {
					NamedNodeMap attrs = stored.getAttributes();
					for (int i = 0; i < attrs.getLength(); i++) {
						if (!List.of("id", "target", "community").contains(attrs.item(i).getNodeName())) {
							b.append(StandInServer.attr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue()));
						}
					}
					b.append(stored.hasAttribute("community") ? StandInServer.attr("community", community == null ? "" : community) : "").append("><parameters>");
					org.w3c.dom.NodeList params = stored.getElementsByTagName("param");
					for (int i = 0; i < params.getLength(); i++) {
						b.append("<param").append(StandInServer.attr("name", ((Element) params.item(i)).getAttribute("name"))).append('>')
								.append(StandInServer.esc(params.item(i).getTextContent())).append("</param>");
					}
					b.append("</parameters></probedata>");
					continue;
				} else if (probe.toUpperCase().contains("SNMP")) {
					b.append(" port=\"161\" snmpver=\"SNMPv2c\"").append(StandInServer.attr("community", community == null ? "" : community));
				}
				b.append("/>");
				continue;
			}
			b.append("<value").append(StandInServer.attr("target", t + ",")).append('>');
			if ("alarmpoints".equals(key) && obj != null) {
				b.append("<alarmpointlist><alarmpoint").append(StandInServer.attr("id", t)).append(StandInServer.attr("device", t))
						.append(StandInServer.attr("name", obj.getAttribute("label"))).append(" type=\"device\"")
						.append(StandInServer.attr("severity", Integer.toString(Math.max(0, List.of("up", "warning", "alarm", "critical", "down").indexOf(obj.getAttribute("status"))))))
						.append(StandInServer.attr("acked", Boolean.toString("true".equals(obj.getAttribute("ack")))))
						.append(StandInServer.attr("maintenance", Boolean.toString("true".equals(obj.getAttribute("maint"))))).append("/>");
				for (Element p : StandInServer.children(block, "alarmpoint")) {
					if (p.getAttribute("device").equals(t)) {
						b.append(StandInServer.xml(p));
					}
				}
				b.append("</alarmpointlist>");
			} else {
				String v = value(server, block, obj, keptUnder(map, obj, t), key);
				b.append(v == null ? "" : StandInServer.esc(v));
			}
			b.append("</value>");
		}
		session.reply(req, 200, b.toString());
	}

	private static void setAttribute(StandInServer server, StandInServer.Session session, Element req, Element block) {
		Element map = server.findMap(req.getAttribute("name"));
		if (map == null) {
			session.reply(req, 404, "Map not found: " + StandInServer.esc(req.getAttribute("name")));
			return;
		}
		String mapId = map.getAttribute("id");
		String key = req.getAttribute("key");
		List<String> targets = targets(req);
		if (targets.isEmpty()) {
			targets.add(key.startsWith("default") ? "default" : mapId);
		}
		String value = req.getAttribute("value");
		for (Element v : StandInServer.children(req, "value")) {
			value = v.getTextContent(); // a comment comes as a value element
		}
		for (String t : targets) {
			Element obj = t.equals(mapId) ? map : find(server, map, t);
			if (obj != null && obj != map) {
				t = obj.getAttribute("id");
			}
			for (Element addr : StandInServer.children(req, "addressdata")) {
				if (obj != null) {
					obj.setAttribute("address", addr.getAttribute("address"));
					obj.setAttribute("resolve", addr.getAttribute("resolve"));
					value = addr.getAttribute("address");
				}
			}
			for (Element probe : StandInServer.children(req, "probedata")) {
				if (obj != null) {
					obj.setAttribute("probe", probe.getAttribute("id"));
					value = probe.getAttribute("id");
					// its port, SNMP settings and parameters are kept for the device (its community as the device's)
					for (Element old : StandInServer.children(block, "probedata")) {
						if (old.getAttribute("target").equals(t)) {
							block.removeChild(old);
						}
					}
					Element stored = (Element) block.getOwnerDocument().importNode(probe, true);
					stored.setAttribute("target", t);
					block.appendChild(stored);
					if (probe.hasAttribute("community")) {
						store(block, t, "community", probe.getAttribute("community"));
					}
				}
			}
			for (Element list : StandInServer.children(req, "notifylist")) {
				for (Element n : StandInServer.children(list, "notify")) {
					for (Element old : StandInServer.children(block, "notify")) {
						if (old.getAttribute("map").equals(mapId) && sameLink(old.getAttribute("target"), t, map) && old.getAttribute("id").equals(n.getAttribute("id"))) {
							block.removeChild(old);
						}
					}
					Element stored = (Element) block.getOwnerDocument().importNode(n, false);
					stored.setAttribute("target", t);
					stored.setAttribute("map", mapId);
					block.appendChild(stored);
				}
				value = "";
			}
			if ("url".equals(key) && obj != null && obj != map) {
				// a device's own double-click action is part of its vertex
				obj.setAttribute("url", value);
				pushToMap(server, mapId, "<KU_urlchange" + StandInServer.attr("name", mapId) + StandInServer.attr("url", value) + ">" + t + ",</KU_urlchange>");
			} else if (!"address".equals(key) && !"probedata".equals(key) && !key.contains("notifylist")) {
				store(block, keptUnder(map, obj, t), key, value);
			}
			pushToMap(server, mapId, "<KU_attributechange" + StandInServer.attr("name", mapId) + StandInServer.attr("attribute", key)
					+ StandInServer.attr("vertex", t) + StandInServer.attr("device", t) + ">" + StandInServer.esc(value) + "</KU_attributechange>");
			if (!StandInServer.children(req, "notifylist").isEmpty()) { // the notifier list views read the change from this
				pushToMap(server, mapId, "<KU_notifylistchange" + StandInServer.attr("name", mapId) + StandInServer.attr("target", t) + ">"
						+ notifyXml(block, map, List.of(t)) + "</KU_notifylistchange>");
			}
			if (obj != null && "vertex".equals(obj.getTagName())) {
				pushDevice(server, map, obj);
			}
		}
		session.reply(req, 200, "OK");
	}

	/** The target an object's attributes are kept under: a link's edge id with its map's, as edge ids repeat across maps. */
	private static String keptUnder(Element map, Element obj, String target) {
		return obj != null && "edge".equals(obj.getTagName()) ? map.getAttribute("id") + "-" + target : target;
	}

	/** Stores an object's attribute in place of the one it had. */
	private static void store(Element block, String target, String key, String value) {
		for (Element old : StandInServer.children(block, "attribute")) {
			if (old.getAttribute("target").equals(target) && old.getAttribute("key").equals(key)) {
				block.removeChild(old);
			}
		}
		Element a = block.getOwnerDocument().createElement("attribute");
		a.setAttribute("target", target);
		a.setAttribute("key", key);
		a.setAttribute("value", value);
		block.appendChild(a);
	}

	/** A device's attribute as the device list shows it: stored, else its data's, else the default. */
	static String attribute(StandInServer server, Element v, String key) {
		return value(server, block(server), v, v.getAttribute("id"), key);
	}

	// ---------------------------------------------------------------- popups and interfaces

	/** A link's status window; devices are left to the dispatch. */
	private static boolean linkPopup(StandInServer server, StandInServer.Session session, Element req) {
		Element map = server.findMap(req.getAttribute("name"));
		Element e = map == null ? null : server.findChild(map, "edge", req.getAttribute("target"));
		if (e == null) {
			return false;
		}
		Element start = server.findChild(map, "vertex", e.getAttribute("start"));
		Element end = server.findChild(map, "vertex", e.getAttribute("end"));
		String title = (start == null ? "?" : start.getAttribute("label")) + " - " + (end == null ? "?" : end.getAttribute("label"));
		StringBuilder text = new StringBuilder("\\B\\Link:\\P\\ " + title);
		for (Element i : StandInServer.children(map, "interface")) {
			if (i.getAttribute("edge").equals(e.getAttribute("id"))) {
				text.append("\n\\B\\Interface:\\P\\ ").append(i.getAttribute("name")).append(" (index ").append(i.getAttribute("index"))
						.append(")\n\\B\\Status:\\P\\ ").append(stat(i).toUpperCase());
			}
		}
		session.reply(req, 200, "<popup" + StandInServer.attr("name", title) + ">" + StandInServer.esc(text.toString()) + "</popup>");
		return true;
	}

	static String stat(Element i) {
		if ("true".equals(i.getAttribute("maint"))) {
			return Long.parseLong("0" + i.getAttribute("maintend")) > 0 ? "ackmainttimed" : "ackmaintindef";
		}
		return "true".equals(i.getAttribute("ack")) ? "ack" : i.getAttribute("status");
	}

	static String interfaceXml(Element i) {
		return "<interface" + StandInServer.attr("id", i.getAttribute("id")) + StandInServer.attr("edge", i.getAttribute("edge"))
				+ StandInServer.attr("name", i.getAttribute("name")) + StandInServer.attr("svtx", label(i, i.getAttribute("vertex")))
				+ StandInServer.attr("evtx", label(i, i.getAttribute("peer"))) + StandInServer.attr("index", i.getAttribute("index"))
				+ StandInServer.attr("stat", stat(i)) + StandInServer.attr("ntf", notified(i) ? "1" : "0")
				+ StandInServer.attr("vsbl", "" + !"false".equals(i.getAttribute("visible"))) + "/>";
	}

	/** The name of the interface's map vertex of that id: a link's ends are shown by their devices' names. */
	private static String label(Element i, String id) {
		for (Element v : StandInServer.children((Element) i.getParentNode(), "vertex")) {
			if (v.getAttribute("id").equals(id)) {
				return v.getAttribute("label");
			}
		}
		return id;
	}

	/** Whether a notifier is attached to the interface or its link. */
	private static boolean notified(Element i) {
		Element map = (Element) i.getParentNode();
		for (Element b : StandInServer.children(i.getOwnerDocument().getDocumentElement(), "devicedata")) {
			for (Element n : StandInServer.children(b, "notify")) {
				if (n.getAttribute("map").equals(map.getAttribute("id")) && sameLink(n.getAttribute("target"), i.getAttribute("id"), map)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether a notifier's target is the asked one, or the link of the asked interface or an interface of the asked link (of the map). */
	private static boolean sameLink(String target, String asked, Element map) {
		if (target.equals(asked)) {
			return true;
		}
		for (Element i : StandInServer.children(map, "interface")) {
			if ((i.getAttribute("id").equals(asked) && i.getAttribute("edge").equals(target))
					|| (i.getAttribute("id").equals(target) && i.getAttribute("edge").equals(asked))) {
				return true;
			}
		}
		return false;
	}

	/** The interfaces of a device, of links, or of devices, in the interface parser's form. */
	private static void interfaces(StandInServer server, StandInServer.Session session, Element req) {
		String tag = req.getTagName();
		Element map = server.findMap(req.getAttribute("map"));
		if (map == null) {
			session.reply(req, 406, "Map not found: " + StandInServer.esc(req.getAttribute("map")));
			return;
		}
		List<String> devices = ids("KC_queryifthresh".equals(tag) ? String.join(",", targets(req)) : req.getAttribute("device"));
		devices.remove("null"); // a request for all devices names none as "null"
		List<String> links = ids("KC_queryinterface".equals(tag) ? req.getAttribute("link")
				: "KC_enuminterfaces2".equals(tag) ? String.join(",", targets(req)) : "");
		boolean acked = "true".equals(req.getAttribute("ackedonly"));
		StringBuilder b = new StringBuilder("<interfacelist").append(StandInServer.attr("map", map.getAttribute("id"))).append('>');
		for (Element i : StandInServer.children(map, "interface")) {
			boolean device = devices.isEmpty() || devices.contains(i.getAttribute("vertex"))
					|| ("KC_enuminterfaces2".equals(tag) && !links.isEmpty());
			boolean link = links.isEmpty();
			for (String l : links) {
				Element e = find(server, map, l);
				link |= e != null && (e == i || e.getAttribute("id").equals(i.getAttribute("edge")));
			}
			if (device && link && (!acked || stat(i).startsWith("ack"))) {
				b.append(interfaceXml(i));
			}
		}
		session.reply(req, 200, b.append("</interfacelist>").toString());
	}

	// ---------------------------------------------------------------- notifiers

	private static void notifyList(StandInServer server, StandInServer.Session session, Element req, Element block) {
		Element map = server.findMap(req.getAttribute("name"));
		if (map == null) {
			session.reply(req, 404, "Map not found: " + StandInServer.esc(req.getAttribute("name")));
			return;
		}
		String mapId = map.getAttribute("id");
		List<String> targets = new ArrayList<>();
		for (String t : targets(req)) {
			Element e = find(server, map, t);
			targets.add(e == null ? t : e.getAttribute("id")); // a link asked without the map's prefix is answered under its full id
		}
		if (targets.isEmpty()) {
			if (req.getTagName().endsWith("_link")) {
				for (Element e : StandInServer.children(map, "edge")) {
					targets.add(e.getAttribute("id"));
				}
			} else if (req.getTagName().endsWith("_detectionmap")) {
				targets.add(mapId);
			} else {
				for (Element v : server.devices(map)) {
					targets.add(v.getAttribute("id"));
				}
			}
		}
		session.reply(req, 200, notifyXml(block, map, targets));
	}

	/**
	 * The notifiers of the map attached to each target, one notifylist element a target. A link
	 * asked by its edge is answered under its interface with the edge as its alias: the client
	 * files a link's notifiers under the interface and finds them by the edge it was asked with.
	 */
	private static String notifyXml(Element block, Element map, List<String> ids) {
		StringBuilder b = new StringBuilder();
		String mapId = map.getAttribute("id");
		for (String id : ids) {
			String target = id;
			for (Element i : StandInServer.children(map, "interface")) {
				target = target.equals(id) && i.getAttribute("edge").equals(id) ? i.getAttribute("id") : target;
			}
			b.append("<notifylist").append(StandInServer.attr("target", target)).append(target.equals(id) ? "" : StandInServer.attr("sourcealias", id))
					.append(StandInServer.attr("mapid", mapId)).append('>');
			for (Element n : StandInServer.children(block, "notify")) {
				if (n.getAttribute("map").equals(mapId) && sameLink(n.getAttribute("target"), id, map)) {
					b.append("<notify");
					NamedNodeMap attrs = n.getAttributes();
					for (int i = 0; i < attrs.getLength(); i++) {
						if (!"target".equals(attrs.item(i).getNodeName()) && !"map".equals(attrs.item(i).getNodeName())) {
							b.append(StandInServer.attr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue()));
						}
					}
					b.append("/>");
				}
			}
			b.append("</notifylist>");
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- acknowledgements

	private static void acknowledge(StandInServer server, StandInServer.Session session, Element req, Element block) {
		String edit = req.getTagName().substring(3);
		Element map = server.findMap(req.getAttribute("name"));
		if (map == null) {
			session.reply(req, 404, "Map not found: " + StandInServer.esc(req.getAttribute("name")));
			return;
		}
		String mapId = map.getAttribute("id");
		List<String> whole = new ArrayList<>();
		List<Element> values = new ArrayList<>();
		for (Element l : StandInServer.children(req, "valuelist")) {
			values.addAll(StandInServer.children(l, "value"));
		}
		if (values.isEmpty()) {
			StringBuilder text = new StringBuilder();
			for (Node n = req.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.TEXT_NODE) {
					text.append(n.getNodeValue());
				}
			}
			whole.addAll(ids(text.toString()));
		}
		for (Element v : values) {
			if (v.getTextContent().trim().isEmpty()) {
				whole.add(v.getAttribute("target"));
			} else {
				// alarm points of a device
				for (Element p : StandInServer.children(block, "alarmpoint")) {
					if (p.getAttribute("device").equals(v.getAttribute("target")) && ids(v.getTextContent()).contains(p.getAttribute("id"))) {
						p.setAttribute("acked", Boolean.toString(!"unacknowledge".equals(edit)));
					}
				}
			}
		}
		List<Element> msg = StandInServer.children(req, "msg");
		StringBuilder vertices = new StringBuilder();
		StringBuilder links = new StringBuilder();
		for (String id : whole) {
			Element e = find(server, map, id);
			if (e == null) {
				continue;
			}
			if ("edge".equals(e.getTagName())) {
				for (Element i : StandInServer.children(map, "interface")) {
					if (i.getAttribute("edge").equals(e.getAttribute("id"))) {
						e = i;
						break;
					}
				}
			}
			if ("unacknowledge".equals(edit)) {
				e.removeAttribute("ack");
				e.removeAttribute("maint");
			} else {
				e.setAttribute("maintenance".equals(edit) ? "maint" : "ack", "true");
				e.setAttribute("ackmsg", msg.isEmpty() ? "" : msg.get(0).getTextContent());
				if ("maintenance".equals(edit)) {
					e.setAttribute("maintend", req.getAttribute("end"));
				}
			}
			if ("vertex".equals(e.getTagName())) {
				vertices.append(e.getAttribute("id")).append(',');
				pushDevice(server, map, e);
			} else if ("interface".equals(e.getTagName())) {
				pushToMap(server, mapId, "<KU_interfacechange" + StandInServer.attr("name", mapId) + StandInServer.attr("target", e.getAttribute("vertex"))
						+ ">" + interfaceXml(e) + "</KU_interfacechange>");
				links.append(e.getAttribute("edge")).append(',');
			}
		}
		session.reply(req, 200, "OK");
		// the map draws an acknowledged link with the acknowledge halo, one in maintenance with a
		// wrench (until cleared) or clock (timed) mark; both are what its popup's Unacknowledge reads
		if (links.length() > 0 && !"maintenance".equals(edit)) {
			pushToMap(server, mapId, "<KU_halochange" + StandInServer.attr("name", mapId)
					+ StandInServer.attr("color", "acknowledge".equals(edit) ? "acknowledge" : "none") + ">" + links + "</KU_halochange>");
		}
		if (links.length() > 0 && !"acknowledge".equals(edit)) {
			String mark = "unacknowledge".equals(edit) ? "none" : Long.parseLong("0" + req.getAttribute("end")) > 0 ? "clock" : "wrench";
			pushToMap(server, mapId, "<KU_markchange" + StandInServer.attr("name", mapId) + StandInServer.attr("type", mark)
					+ StandInServer.attr("color", "acknowledge") + ">" + links + "</KU_markchange>");
		}
		if (vertices.length() > 0) {
			pushToMap(server, mapId, "<KU_" + edit + StandInServer.attr("name", mapId)
					+ ("maintenance".equals(edit) ? " maint=\"true\"" : "") + ">" + vertices + "</KU_" + edit + ">");
			if ("unacknowledge".equals(edit)) { // it ends the maintenance too
				pushToMap(server, mapId, "<KU_maintenance" + StandInServer.attr("name", mapId) + " maint=\"false\">" + vertices + "</KU_maintenance>");
			}
		}
	}

	// ---------------------------------------------------------------- SNMP walk

	private static void snmpWalk(StandInServer server, StandInServer.Session session, Element req, Element block) {
		Element map = server.findMap(req.getAttribute("name"));
		Element v = map == null ? null : server.findChild(map, "vertex", req.getAttribute("target"));
		if (v == null) {
			session.reply(req, 404, "No such device: " + StandInServer.esc(req.getAttribute("target")));
			return;
		}
		String start = req.getAttribute("start").replaceAll("^\\.", "");
		for (Element o : StandInServer.children(block, "oidname")) {
			if (start.equals(o.getAttribute("name")) || start.startsWith(o.getAttribute("name") + ".")) {
				start = o.getAttribute("oid") + start.substring(o.getAttribute("name").length());
			}
		}
		int max = req.getAttribute("rows").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(req.getAttribute("rows"));
		StringBuilder b = new StringBuilder("<table").append(StandInServer.attr("id", "snmpwalk-" + v.getAttribute("id")))
				.append(StandInServer.attr("title", "SNMP Walk of " + v.getAttribute("label") + " from " + (start.isEmpty() ? "1" : start)))
				.append(StandInServer.attr("timestamp", Long.toString(System.currentTimeMillis() / 1000)))
				.append("><th>OID</th><th>Type</th><th>Value</th>");
		int rows = 0;
		for (Element r : StandInServer.children(block, "snmp")) {
			String oid = r.getAttribute("oid");
			if (r.getAttribute("device").equals(v.getAttribute("id")) && rows < max
					&& (start.isEmpty() || oid.equals(start) || oid.startsWith(start + "."))) {
				b.append("<tr><td>").append(StandInServer.esc(oid)).append("</td><td>").append(StandInServer.esc(r.getAttribute("type")))
						.append("</td><td>").append(StandInServer.esc(r.getAttribute("value"))).append("</td></tr>");
				rows++;
			}
		}
		session.reply(req, 200, b.append("<caption>").append(rows).append(" rows</caption></table>").toString());
	}

	// ---------------------------------------------------------------- discovery

	private static long ip(String a) {
		String[] p = a.trim().split("\\.");
		if (p.length != 4) {
			return -1;
		}
		long n = 0;
		for (String s : p) {
			n = n * 256 + Integer.parseInt(s);
		}
		return n;
	}

	/**
	 * Whether an address falls in a range: "a/bits", the client's octet filter (each octet n, n-m
	 * or *, e.g. 127.0.0.10-20), "a-b" between two addresses, or one address.
	 */
	private static boolean inRange(String address, String range) {
		long a = ip(address);
		String[] octets = range.trim().split("\\.");
		try {
			if (!range.contains("/") && octets.length == 4) {
				String[] parts = address.split("\\.");
				boolean in = parts.length == 4;
				for (int i = 0; in && i < 4; i++) {
					String[] lohi = octets[i].trim().split("-");
					int n = Integer.parseInt(parts[i]);
					in = "*".equals(lohi[0]) || (Integer.parseInt(lohi[0].trim()) <= n && n <= Integer.parseInt(lohi[lohi.length - 1].trim()));
				}
				return in;
			} else if (range.contains("-")) {
				String[] r = range.split("-");
				return ip(r[0]) <= a && a <= ip(r[1]);
			} else if (range.contains("/")) {
				String[] r = range.split("/");
				long mask = (0xFFFFFFFFL << (32 - Integer.parseInt(r[1].trim()))) & 0xFFFFFFFFL;
				return (a & mask) == (ip(r[0]) & mask);
			}
			return a == ip(range);
		} catch (RuntimeException ex) {
			return false;
		}
	}

	/** Adds the data file's discoverable devices in the asked ranges to the map, and pushes them. */
	private static void discover(StandInServer server, StandInServer.Session session, Element req, Element block) {
		Element map = server.findMap(req.getAttribute("name"));
		if (map == null) {
			session.reply(req, 404, "Map not found: " + StandInServer.esc(req.getAttribute("name")));
			return;
		}
		List<String> ranges = new ArrayList<>();
		for (String r : (req.getAttribute("range") + "," + req.getAttribute("subnet")).split("[,\\s]+")) {
			if (!r.isEmpty()) {
				ranges.add(r);
			}
		}
		if (ranges.isEmpty() && !req.getAttribute("address").isEmpty()) {
			ranges.add(req.getAttribute("address") + "/24");
		}
		int x = req.getAttribute("x").isEmpty() ? 80 : Integer.parseInt(req.getAttribute("x"));
		int y = req.getAttribute("y").isEmpty() ? 320 : Integer.parseInt(req.getAttribute("y"));
		session.reply(req, 200, "OK");
		// as a server does: the discovery's progress, each new device's status, then its end
		String mapId = map.getAttribute("id");
		pushToMap(server, mapId, "<KU_autodiscoverystatus" + StandInServer.attr("name", mapId) + StandInServer.attr("status", "Discovering " + String.join(", ", ranges))
				+ " subnets=\"1\" queued=\"0\" left=\"0\" total=\"0\"/>");
		int found = 0;
		for (Element d : StandInServer.children(block, "discoverable")) {
			boolean known = false;
			for (Element v : server.devices(map)) {
				known |= v.getAttribute("address").equals(d.getAttribute("address"));
			}
			boolean in = false;
			for (String r : ranges) {
				in |= inRange(d.getAttribute("address"), r);
			}
			if (known || !in) {
				continue;
			}
			Element v = newVertex(server, map, "device", "rect", d.getAttribute("label"), x, y);
			v.setAttribute("address", d.getAttribute("address"));
			v.setAttribute("probe", d.getAttribute("probe"));
			x += 90;
			// linked to the network of its subnet (added if the map has none), as discovery links
			// what it finds: an automatic layout shows new items once they have status and links
			Element net = null;
			for (Element n : StandInServer.children(map, "vertex")) {
				net = "network".equals(n.getAttribute("kind")) && inRange(d.getAttribute("address"), n.getAttribute("subnet")) ? n : net;
			}
			if (net == null) {
				String subnet = d.getAttribute("address").replaceAll("\\.\\d+$", ".0/24");
				net = newVertex(server, map, "network", "cloud", subnet, x, y + 120);
				net.setAttribute("subnet", subnet);
			}
			Element e = map.getOwnerDocument().createElement("edge");
			e.setAttribute("id", nextId(server, map, "edge", "e"));
			e.setAttribute("start", v.getAttribute("id"));
			e.setAttribute("end", net.getAttribute("id"));
			e.setAttribute("width", "1");
			map.appendChild(e);
			pushToMap(server, mapId, "<KU_addedge" + StandInServer.attr("name", mapId) + ">" + server.edgeXml(e) + "</KU_addedge>");
			found++;
			MapRequests.pushDevices(server, map, List.of(v), "KU_adddevice");
		}
		pushToMap(server, mapId, "<KU_autodiscoverystatus" + StandInServer.attr("name", mapId) + " status=\"done\" subnets=\"0\" queued=\"0\" left=\"0\" total=\"" + found + "\"/>");
	}

	/** A free id of the map for a new vertex or edge. */
	private static String nextId(StandInServer server, Element map, String tag, String prefix) {
		int n = StandInServer.children(map, tag).size() + 1;
		while (server.findChild(map, tag, prefix + n) != null) {
			n++;
		}
		return prefix + n;
	}

	/** A discovered item added to the map and pushed with its status. */
	private static Element newVertex(StandInServer server, Element map, String kind, String shape, String label, int x, int y) {
		String mapId = map.getAttribute("id");
		Element v = map.getOwnerDocument().createElement("vertex");
		v.setAttribute("id", nextId(server, map, "vertex", map.getAttribute("id") + "-r"));
		v.setAttribute("imid", map.getAttribute("imid") + v.getAttribute("id").substring(mapId.length() + 2));
		v.setAttribute("kind", kind);
		v.setAttribute("status", "up");
		v.setAttribute("shape", shape);
		v.setAttribute("x", Integer.toString(x));
		v.setAttribute("y", Integer.toString(y));
		v.setAttribute("label", label);
		map.appendChild(v);
		pushToMap(server, mapId, "<KU_addvertex" + StandInServer.attr("name", mapId) + ">" + server.vertexXml(v) + "</KU_addvertex>");
		pushToMap(server, mapId, "<KU_statuschange" + StandInServer.attr("name", mapId) + StandInServer.attr("status", "up") + ">" + v.getAttribute("id") + ",</KU_statuschange>");
		return v;
	}

	/** The probe the Automatic probe resolves to at an address: the one discovery finds there, else Ping/Echo. */
	static String automaticProbe(StandInServer server, String address) {
		for (Element d : StandInServer.children(block(server), "discoverable")) {
			if (d.getAttribute("address").equals(address)) {
				return d.getAttribute("probe");
			}
		}
		return "Ping/Echo";
	}

	// ---------------------------------------------------------------- imports and the export schema

	/**
	 * The probes: those the devices use and the imported ones, "family/name" each (the client's
	 * probe tree takes the path from display_name). The list's info is the reload message
	 * (reloaded) or empty.
	 */
	private static String probeList(StandInServer server, Element block, boolean reloaded) {
		Set<String> probes = new LinkedHashSet<>();
		for (Element m : server.maps.values()) {
			for (Element v : server.devices(m)) {
				if (v.hasAttribute("probe")) {
					probes.add(v.getAttribute("probe"));
				}
			}
		}
		for (Element f : StandInServer.children(block, "imported")) {
			if ("probe".equals(f.getAttribute("type"))) {
				probes.add(f.getAttribute("name"));
			}
		}
		StringBuilder b = new StringBuilder("<probelist").append(StandInServer.attr("info", reloaded
				? probes.size() + " probes loaded.\n" + String.join(", ", probes) : "")).append('>');
		for (String p : probes) {
			int slash = p.indexOf('/');
			b.append("<probe").append(StandInServer.attr("id", p)).append(StandInServer.attr("name", p.substring(slash + 1)))
					.append(StandInServer.attr("display_name", p))
					.append(StandInServer.attr("snmp", Boolean.toString(p.toUpperCase().contains("SNMP"))))
					.append(StandInServer.attr("port", p.toUpperCase().contains("SNMP") ? "161" : "0")).append(" addrtype=\"IP\"/>");
		}
		return b.append("</probelist>").toString();
	}

	/** A probe or MIB file, taken as such: it keeps the name its own text gives it. */
	private static void importFile(StandInServer.Session session, Element req, Element block) {
		String type = req.getAttribute("type");
		List<Element> file = StandInServer.children(req, "base64");
		String text = file.isEmpty() ? "" : new String(Base64.getMimeDecoder().decode(file.get(0).getTextContent().trim()), StandardCharsets.ISO_8859_1);
		Matcher m = Pattern.compile("probe".equals(type)
				? "(?is)<header>.*?package\\s*=\\s*\"([^\"]+)\".*?probe_name\\s*=\\s*\"([^\"]+)\""
				: "(?s)([A-Za-z][\\w-]*)\\s+DEFINITIONS(\\s*)::=\\s*BEGIN").matcher(text);
		if (!m.find()) {
			session.reply(req, 409, StandInServer.esc(("probe".equals(type) ? "Not a probe file (no <header> with package and probe_name): "
					: "Not a MIB file (no DEFINITIONS ::= BEGIN): ") + (file.isEmpty() ? "" : file.get(0).getAttribute("name"))));
			return;
		}
		String name = "probe".equals(type) ? m.group(1) + "/" + m.group(2) : m.group(1);
		Element f = block.getOwnerDocument().createElement("imported");
		f.setAttribute("type", type);
		f.setAttribute("name", name);
		block.appendChild(f);
		session.reply(req, "probe".equals(type) ? 202 : 200, StandInServer.esc("Imported " + type + " " + name + "."));
	}

	/** The schema of the export: one row a field (table, field, type, size, flags, description). */
	private static void exportSchema(StandInServer.Session session, Element req, Element block) {
		StringBuilder b = new StringBuilder("<schema>");
		for (Element f : StandInServer.children(block, "exportfield")) {
			b.append("<field>");
			for (String a : new String[] {"table", "id", "type", "size", "flags", "description"}) {
				b.append('<').append(a).append('>').append(StandInServer.esc(f.getAttribute(a))).append("</").append(a).append('>');
			}
			b.append("</field>");
		}
		b.append("</schema>");
		session.reply(req, 200, "<base64" + StandInServer.attr("name", req.getAttribute("name")) + ">"
				+ Base64.getEncoder().encodeToString(b.toString().getBytes(StandardCharsets.UTF_8)) + "</base64>");
	}
}
