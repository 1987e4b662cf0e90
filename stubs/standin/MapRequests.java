/*
 * STAND-IN: part of the stand-in monitoring server (see StandInServer): the map requests: map lists and files, map edits and their updates, icon sets.
 * StandInServer's dispatch calls handle() first for every request.
 *
 * Edits change the map in the data and are pushed, as the updates the client's Map reads, to
 * every session that has the map open (a move the sender has already made goes to the others
 * only). Layouts are computed here. A map element with running="false" is a disabled map file;
 * its backup children hold saved copies. Icon sets and their blank placeholder icons come from
 * the data's iconset elements.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class MapRequests {
	private MapRequests() {
	}

	/** Answers the request if it is one of this area's; false lets the dispatch go on. */
	static boolean handle(StandInServer server, StandInServer.Session session, Element req) {
		String tag = req.getTagName();
		String name = req.getAttribute("name");
		try {
			if ("KE_hideedge".equals(tag) || "KE_showedge".equals(tag)) {
				return showEdges(server, session, req, "KE_showedge".equals(tag));
			}
			if (tag.startsWith("KE_")) {
				return edit(server, session, req, tag.substring(3));
			}
			switch (tag) {
			case "KC_openmap": {
				Element map = server.findMap(name);
				if (map == null || !running(map)) {
					session.reply(req, 404, "Map not found: " + StandInServer.esc(name));
				} else {
					session.openMaps.add(map.getAttribute("id"));
					session.reply(req, 200, server.graphXml(map, session));
				}
				return true;
			}
			case "KC_acquirelock":
				if (mayEdit(server, session)) {
					// Editing starts: Revert goes back to the map as it is now.
					if (server.findMap(name) != null) {
						backup(server.findMap(name), "Editing", "auto");
					}
					return false;
				}
				session.reply(req, 401, "Only an administrator may edit maps.");
				return true;
			case "KC_createmap": createMap(server, session, req); return true;
			case "KC_savemap": saveMap(server, session, req); return true;
			case "KC_clonemap": cloneMap(server, session, req); return true;
			case "KC_killmap": case "KC_loadmap": enableMap(server, session, req, "KC_loadmap".equals(tag)); return true;
			case "KC_backupmap": {
				Element map = file(server, session, req);
				if (map != null) {
					backup(map, req.getAttribute("tag").isEmpty() ? "Backup" : req.getAttribute("tag"), null);
					session.reply(req, 200, "OK");
				}
				return true;
			}
			case "KC_revertmap": revertMap(server, session, req); return true;
			case "KC_getattribute":
				if (!"snapshots".equals(req.getAttribute("key"))) {
					return false;
				}
				snapshots(server, session, req);
				return true;
			case "KC_importmap": importMap(server, session, req); return true;
			case "KC_movemap": {
				Element map = file(server, session, req);
				if (map != null) {
					map.setAttribute("path", req.getTextContent());
					session.reply(req, 200, "OK");
					pushList(server, "KU_movemap", map, StandInServer.esc(req.getTextContent()));
				}
				return true;
			}
			case "KC_renamemap": {
				Element map = file(server, session, req);
				if (map != null && !map.getAttribute("name").equals(req.getAttribute("title"))
						&& !nameFree(server, req.getAttribute("title"), session, req)) {
					return true;
				}
				if (map != null) {
					map.setAttribute("name", req.getAttribute("title"));
					session.reply(req, 200, "OK");
					pushList(server, "KU_renamemap", map, StandInServer.esc(map.getAttribute("name")));
					pushFile(server, "KU_renamefile", map, StandInServer.esc(map.getAttribute("name")));
				}
				return true;
			}
			case "KC_deletemap": {
				Element map = file(server, session, req);
				if (map != null) {
					closeMap(server, map);
					server.maps.remove(map.getAttribute("id"));
					map.getParentNode().removeChild(map);
					session.reply(req, 200, "OK");
					pushDevices(server, map, server.devices(map), "KU_removedevice");
					if (running(map)) {
						pushList(server, "KU_removemap", map, null);
					}
					pushFile(server, "KU_removefile", map, null);
				}
				return true;
			}
			case "KC_openfilelist": {
				StringBuilder b = new StringBuilder("<filelist>");
				for (Element m : server.maps.values()) {
					b.append(fileXml(m));
				}
				session.reply(req, 200, b.append("</filelist>").toString());
				return true;
			}
			case "KC_getproperty":
				if ("emptyfolders".equals(name)) {
					// The Map Files pane's folders that hold no map yet, as it last set them.
					session.reply(req, 200, StandInServer.esc(server.properties.getOrDefault(name, "")));
					return true;
				}
				if (name.matches("(DEVICE|NETWORK)labels.descriptions")) {
					// The label dialog's variables.
					StringBuilder vars = new StringBuilder();
					for (Element var : StandInServer.children(server.data, "var")) {
						vars.append("<var").append(StandInServer.attr("id", var.getAttribute("id"))).append(StandInServer.attr("name", var.getAttribute("name")))
								.append('>').append(StandInServer.esc(var.getTextContent())).append("</var>");
					}
					session.reply(req, 200, vars.toString());
					return true;
				}
				if (!"iconsets".equals(name)) {
					return false;
				}
				StringBuilder sets = new StringBuilder();
				for (Element set : StandInServer.children(server.data, "iconset")) {
					if (!set.getAttribute("id").isEmpty()) {
						sets.append(set.getAttribute("id")).append(',');
					}
				}
				session.reply(req, 200, StandInServer.esc(sets.toString()));
				return true;
			case "KC_geticonset": {
				Element set = iconSet(server, name);
				if (set == null) {
					session.reply(req, 404, "No such icon set: " + StandInServer.esc(name));
					return true;
				}
				StringBuilder b = new StringBuilder("<iconset").append(StandInServer.attr("id", set.getAttribute("id")))
						.append(StandInServer.attr("name", set.getAttribute("id"))).append('>');
				for (Element icon : StandInServer.children(set, "icon")) {
					b.append("<icon").append(StandInServer.attr("id", icon.getAttribute("id"))).append("/>");
				}
				session.reply(req, 200, b.append("<description>").append(StandInServer.esc(set.getAttribute("description")))
						.append("</description></iconset>").toString());
				return true;
			}
			case "KC_createiconset": {
				if (iconSet(server, name) == null) {
					Element set = server.data.getOwnerDocument().createElement("iconset");
					set.setAttribute("id", name);
					server.data.appendChild(set);
				}
				session.reply(req, 200, StandInServer.esc(name));
				return true;
			}
			case "KC_refreshiconsets": session.reply(req, 200, "OK"); return true;
			case "KC_importicon": {
				Element set = iconSet(server, req.getAttribute("iconset"));
				Element file = StandInServer.children(req, "base64").isEmpty() ? null : StandInServer.children(req, "base64").get(0);
				if (set == null || file == null) {
					session.reply(req, 406, "No such icon set or no icon file.");
					return true;
				}
				Element icon = server.data.getOwnerDocument().createElement("icon");
				icon.setAttribute("id", file.getAttribute("name"));
				icon.setAttribute("data", file.getTextContent().replaceAll("\\s", ""));
				set.appendChild(icon);
				session.reply(req, 200, StandInServer.esc(file.getAttribute("name")));
				return true;
			}
			case "KC_geticon": {
				Element icon = null;
				for (Element set : StandInServer.children(server.data, "iconset")) {
					for (Element i : StandInServer.children(set, "icon")) {
						if (i.getAttribute("id").equals(name)) {
							icon = i;
						}
					}
				}
				if (icon == null) {
					session.reply(req, 404, "No such icon: " + StandInServer.esc(name));
				} else {
					session.reply(req, 200, "<base64" + StandInServer.attr("name", name) + ">"
							+ (icon.hasAttribute("data") ? icon.getAttribute("data") : blankIcon(icon)) + "</base64>");
				}
				return true;
			}
			default:
				return false;
			}
		} catch (RuntimeException ex) {
			session.reply(req, 406, "Bad request: " + StandInServer.esc(String.valueOf(ex)));
			return true;
		}
	}

	// ---------------------------------------------------------------- who may edit, which maps run

	/** A user with the admin privilege may edit maps; the guest may not. */
	static boolean mayEdit(StandInServer server, StandInServer.Session session) {
		Element u = session.user == null || session.user.isEmpty() ? null : server.users.get(session.user.toLowerCase());
		return u != null && u.getAttribute("privs").contains("priv.admin");
	}

	static boolean running(Element map) {
		return !"false".equals(map.getAttribute("running"));
	}

	private static Element file(StandInServer server, StandInServer.Session session, Element req) {
		Element map = server.findMap(req.getAttribute("name"));
		if (map == null) {
			session.reply(req, 404, "Map not found: " + StandInServer.esc(req.getAttribute("name")));
		} else if (!mayEdit(server, session)) {
			session.reply(req, 401, "Only an administrator may change map files.");
			map = null;
		}
		return map;
	}

	private static boolean nameFree(StandInServer server, String title, StandInServer.Session session, Element req) {
		for (Element m : server.maps.values()) {
			if (m.getAttribute("name").equalsIgnoreCase(title)) {
				// 409 for an import: its listener shows 409 (not 406) as "Unable to import map." with the reason
				session.reply(req, "KC_importmap".equals(req.getTagName()) ? 409 : 406, "A map named " + StandInServer.esc(title) + " already exists.");
				return false;
			}
		}
		return true;
	}

	private static String fileXml(Element m) {
		return "<file" + StandInServer.attr("id", m.getAttribute("id")) + StandInServer.attr("name", m.getAttribute("name"))
				+ StandInServer.attr("mapid", m.getAttribute("id")) + StandInServer.attr("path", m.getAttribute("path"))
				+ StandInServer.attr("running", Boolean.toString(running(m))) + "/>";
	}

	// ---------------------------------------------------------------- map list and file list pushes

	/** A map-list update to every session, under each user whose map list it opened and its own, as the client files it. */
	private static void pushList(StandInServer server, String update, Element map, String value) {
		for (StandInServer.Session s : server.sessions) {
			if (s.rawExtension != null) {
				continue; // not into an extension's raw stream
			}
			Set<String> users = new HashSet<>(s.mapListUsers); // a login keeps the lists opened before it
			if (s.user != null) {
				users.add(s.user.toLowerCase());
			}
			for (String u : users) {
				String user = u.isEmpty() ? "(guest)" : u;
				s.send("<" + update + StandInServer.attr("name", map.getAttribute("id")) + StandInServer.attr("user", user)
						+ StandInServer.attr("path", map.getAttribute("path"))
						+ (value == null ? "/>" : ">" + value + "</" + update + ">"));
			}
		}
	}

	private static void pushFile(StandInServer server, String update, Element map, String value) {
		for (StandInServer.Session s : server.sessions) {
			if (s.user != null && s.rawExtension == null) { // not into an extension's raw stream
				s.send("<" + update + StandInServer.attr("name", map.getAttribute("id")) + StandInServer.attr("mapid", map.getAttribute("id"))
						+ StandInServer.attr("path", map.getAttribute("path")) + StandInServer.attr("running", Boolean.toString(running(map)))
						+ (value == null ? "/>" : ">" + value + "</" + update + ">"));
			}
		}
	}

	/** A new map goes into the data, the map list and the file list, and its status to the sessions that follow every map's status. */
	private static void addMap(StandInServer server, Element map) {
		server.data.appendChild(map);
		server.maps.put(map.getAttribute("id"), map);
		if (running(map)) {
			pushList(server, "KU_addmap", map, StandInServer.esc(map.getAttribute("name")));
		}
		pushFile(server, "KU_addfile", map, StandInServer.esc(map.getAttribute("name")));
		pushStatus(server, map);
	}

	/** The map's status to the sessions that follow every map's status, so its server list row shows its devices. */
	private static void pushStatus(StandInServer server, Element map) {
		for (StandInServer.Session s : server.sessions) {
			if (s.openStatusAll) {
				s.openStatus.add(map.getAttribute("id"));
				s.send("<KU_mapstatuschange name=\"" + map.getAttribute("id") + "\" " + server.mapStatusAttributes(map, s) + "/>");
			}
		}
	}

	private static Element newMap(StandInServer server, String title, String path) {
		int n = 0;
		for (String id : server.maps.keySet()) {
			try {
				n = Math.max(n, Integer.parseInt(id.substring(1), 16));
			} catch (NumberFormatException ex) {
				// not a g<hex> id
			}
		}
		Element map = server.data.getOwnerDocument().createElement("map");
		map.setAttribute("id", String.format("g%04x", n + 1));
		map.setAttribute("name", title);
		map.setAttribute("path", path.isEmpty() ? "/" : path);
		map.setAttribute("imid", Integer.toString(nextImid(server)));
		return map;
	}

	private static int nextImid(StandInServer server) {
		int imid = 0;
		for (Element m : server.maps.values()) {
			imid = Math.max(imid, num(m.getAttribute("imid")));
			for (Element v : StandInServer.children(m, "vertex")) {
				imid = Math.max(imid, num(v.getAttribute("imid")));
			}
		}
		return imid + 1;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static void createMap(StandInServer server, StandInServer.Session session, Element req) {
		String title = req.getAttribute("title").isEmpty() ? "Untitled" : req.getAttribute("title");
		if (!mayEdit(server, session)) {
			session.reply(req, 401, "Only an administrator may create maps.");
		} else if (nameFree(server, title, session, req)) {
			Element map = newMap(server, title, req.getAttribute("path"));
			addMap(server, map);
			session.openMaps.add(map.getAttribute("id"));
			session.reply(req, 200, server.graphXml(map, session));
		}
	}

	/** Save keeps a copy to revert to; with a title it is Save As: a copy of the map under that name. */
	private static void saveMap(StandInServer server, StandInServer.Session session, Element req) {
		Element map = file(server, session, req);
		if (map == null) {
			return;
		}
		String title = req.getAttribute("title");
		if (title.isEmpty() || title.equals(map.getAttribute("name"))) {
			backup(map, "Saved", "auto");
			session.reply(req, 200, "OK");
		} else if (nameFree(server, title, session, req)) {
			Element copy = copyMap(server, map, title);
			addMap(server, copy);
			session.reply(req, 200, StandInServer.esc(copy.getAttribute("id")));
			pushDevices(server, copy, server.devices(copy), "KU_adddevice");
		}
	}

	private static void cloneMap(StandInServer server, StandInServer.Session session, Element req) {
		Element map = file(server, session, req);
		String title = req.getAttribute("title").isEmpty() && map != null ? map.getAttribute("name") + " copy" : req.getAttribute("title");
		if (map != null && nameFree(server, title, session, req)) {
			Element copy = copyMap(server, map, title);
			if (!"true".equals(req.getAttribute("load"))) {
				copy.setAttribute("running", "false");
			}
			addMap(server, copy);
			session.reply(req, 200, StandInServer.esc(copy.getAttribute("id")));
			pushDevices(server, copy, server.devices(copy), "KU_adddevice");
		}
	}

	/** A copy of the map's items under a new map id and name (its backups stay behind). */
	private static Element copyMap(StandInServer server, Element map, String title) {
		Element copy = newMap(server, title, map.getAttribute("path"));
		String from = map.getAttribute("id") + "-", to = copy.getAttribute("id") + "-";
		int imid = nextImid(server);
		for (Element e : StandInServer.children(map, null)) {
			if (!"backup".equals(e.getTagName())) {
				Element c = (Element) e.cloneNode(true);
				NamedNodeMap attrs = c.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++) {
					Node a = attrs.item(i);
					if (a.getNodeValue().startsWith(from)) {
						a.setNodeValue(to + a.getNodeValue().substring(from.length()));
					}
				}
				if (c.hasAttribute("imid")) {
					c.setAttribute("imid", Integer.toString(imid++));
				}
				copy.appendChild(c);
			}
		}
		return copy;
	}

	private static void enableMap(StandInServer server, StandInServer.Session session, Element req, boolean enable) {
		Element map = file(server, session, req);
		if (map == null) {
			return;
		}
		if (running(map) != enable) {
			if (enable) {
				map.removeAttribute("running");
				pushList(server, "KU_addmap", map, StandInServer.esc(map.getAttribute("name")));
				pushStatus(server, map);
				pushDevices(server, map, server.devices(map), "KU_adddevice");
			} else {
				closeMap(server, map);
				pushDevices(server, map, server.devices(map), "KU_removedevice"); // while it still runs
				map.setAttribute("running", "false");
				pushList(server, "KU_removemap", map, null);
			}
			for (StandInServer.Session s : server.sessions) {
				if (s.user != null && s.rawExtension == null) { // not into an extension's raw stream
					s.send("<KU_loadfile" + StandInServer.attr("name", map.getAttribute("id")) + StandInServer.attr("running", Boolean.toString(enable)) + "/>");
				}
			}
		}
		session.reply(req, 200, "OK");
	}

	private static void closeMap(StandInServer server, Element map) {
		String id = map.getAttribute("id");
		for (StandInServer.Session s : server.sessions) {
			if (s.openMaps.remove(id)) {
				s.send("<KU_closemap" + StandInServer.attr("name", id) + ">Map closed</KU_closemap>");
			}
		}
	}

	// ---------------------------------------------------------------- backups: save, revert, restore

	/** One backup per name: the client names the backup to restore by its name, so the newer replaces the older. */
	private static void backup(Element map, String tag, String type) {
		for (Element old : StandInServer.children(map, "backup")) {
			if (old.getAttribute("tag").equals(tag)) {
				map.removeChild(old);
			}
		}
		Element b = map.getOwnerDocument().createElement("backup");
		b.setAttribute("time", Long.toString(System.currentTimeMillis() / 1000));
		b.setAttribute("tag", tag);
		if (type != null) {
			b.setAttribute("type", type);
		}
		if (map.hasAttribute("poll")) {
			b.setAttribute("poll", map.getAttribute("poll")); // the map's own poll interval goes back with it too
		}
		for (Element e : StandInServer.children(map, null)) {
			if (!"backup".equals(e.getTagName())) {
				b.appendChild(e.cloneNode(true));
			}
		}
		map.appendChild(b);
	}

	private static void snapshots(StandInServer server, StandInServer.Session session, Element req) {
		Element map = server.findMap(req.getAttribute("name"));
		if (map == null) {
			session.reply(req, 404, "Map not found: " + StandInServer.esc(req.getAttribute("name")));
			return;
		}
		StringBuilder b = new StringBuilder();
		for (Element backup : StandInServer.children(map, "backup")) {
			b.append(backup.getAttribute("time")).append(',').append(backup.getAttribute("tag"));
			if (backup.hasAttribute("type")) {
				b.append(',').append(backup.getAttribute("type"));
			}
			b.append('\n');
		}
		// No backups: no value, which the client reads as "no backups available".
		session.reply(req, 200, StandInServer.esc(b.toString()));
	}

	/** Puts back the backup of that tag (revert: the latest of its type, made as editing began, on a save or before a revert) and pushes the change. */
	private static void revertMap(StandInServer server, StandInServer.Session session, Element req) {
		Element map = file(server, session, req);
		if (map == null) {
			return;
		}
		String tag = req.getAttribute("tag"), type = req.getAttribute("type");
		Element from = null;
		for (Element backup : StandInServer.children(map, "backup")) {
			if (tag.isEmpty() ? type.equals(backup.getAttribute("type")) : tag.equals(backup.getAttribute("tag"))) {
				from = backup;
			}
		}
		if (from == null) {
			session.reply(req, 406, "There is no such backup of this map.");
			return;
		}
		backup(map, "Reverted", "auto"); // the state before the revert, which a second Revert goes back to
		List<Element> taken = server.devices(map);
		StringBuilder gone = new StringBuilder();
		for (Element e : StandInServer.children(map, null)) {
			if (!"backup".equals(e.getTagName())) {
				if ("vertex".equals(e.getTagName())) {
					gone.append(e.getAttribute("id")).append(',');
				}
				map.removeChild(e);
			}
		}
		Node first = map.getFirstChild();
		for (Element e : StandInServer.children(from, null)) {
			map.insertBefore(e.cloneNode(true), first);
		}
		if (from.hasAttribute("poll")) {
			map.setAttribute("poll", from.getAttribute("poll"));
		} else {
			map.removeAttribute("poll");
		}
		List<Element> brought = server.devices(map), kept = new ArrayList<>(brought);
		String before = "," + ids(taken), after = "," + ids(brought);
		taken.removeIf(v -> after.contains("," + v.getAttribute("id") + ","));
		brought.removeIf(v -> before.contains("," + v.getAttribute("id") + ","));
		kept.removeAll(brought);
		session.reply(req, 200, "OK");
		push(server, map, null, update("removevertex", map, "", gone.toString()));
		pushItems(server, map, null, StandInServer.children(map, "vertex"), StandInServer.children(map, "edge"));
		pushDevices(server, map, taken, "KU_removedevice");
		pushDevices(server, map, brought, "KU_adddevice");
		pushDevices(server, map, kept, "KU_devicechange");
		// A map window (disabled while it waits for this reply, so it drops the items) reloads the map.
		push(server, map, null, update("closemap", map, " revert=\"true\"", "Map reverted"));
	}

	/** Imports a map file of the export's form (the graph XML) as a new map. */
	private static void importMap(StandInServer server, StandInServer.Session session, Element req) {
		Element file = StandInServer.children(req, "base64").isEmpty() ? null : StandInServer.children(req, "base64").get(0);
		if (file == null || !mayEdit(server, session)) {
			session.reply(req, file == null ? 406 : 401, file == null ? "No map file in the request." : "Only an administrator may import maps.");
			return;
		}
		Element graph;
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(file.getTextContent().trim());
			graph = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new java.io.ByteArrayInputStream(bytes)).getDocumentElement();
		} catch (Exception ex) {
			session.reply(req, 409, "The file is not a map file: " + StandInServer.esc(String.valueOf(ex.getMessage())));
			return;
		}
		String title = file.getAttribute("name").replaceFirst("\\.xml$", "");
		if (!nameFree(server, title, session, req)) {
			return;
		}
		Element map = newMap(server, title, "/");
		String to = map.getAttribute("id") + "-";
		for (Element v : StandInServer.children(graph, "vertex")) {
			Element shape = firstShape(v);
			Element label = StandInServer.children(v, "label").isEmpty() ? null : StandInServer.children(v, "label").get(0);
			Element nv = newElement(map, "vertex", to + "r" + idSuffix(v.getAttribute("id")));
			nv.setAttribute("status", "device".equals(v.getAttribute("kind")) ? "unknown" : "up"); // as addVertex, unless the file has one
			for (String a : new String[] {"kind", "status", "fg", "visible", "collection"}) {
				if (v.hasAttribute(a)) {
					nv.setAttribute(a, v.getAttribute(a));
				}
			}
			nv.setAttribute("imid", Integer.toString(nextImid(server) + StandInServer.children(map, "vertex").size()));
			nv.setAttribute("shape", shape == null ? "rect" : shape.getTagName());
			nv.setAttribute("x", shape == null ? "0" : shape.getAttribute("x"));
			nv.setAttribute("y", shape == null ? "0" : shape.getAttribute("y"));
			nv.setAttribute("label", label == null ? "" : label.getTextContent());
		}
		for (Element e : StandInServer.children(graph, "edge")) {
			Element ne = newElement(map, "edge", "e" + idSuffix(e.getAttribute("id")));
			ne.setAttribute("start", to + "r" + idSuffix(e.getAttribute("start")));
			ne.setAttribute("end", to + "r" + idSuffix(e.getAttribute("end")));
			Element line = StandInServer.children(e, "line").isEmpty() ? null : StandInServer.children(e, "line").get(0);
			ne.setAttribute("width", line == null ? "1" : line.getAttribute("width"));
		}
		if (!"true".equals(req.getAttribute("load"))) {
			map.setAttribute("running", "false");
		}
		addMap(server, map);
		session.reply(req, 200, StandInServer.esc(map.getAttribute("id")));
		pushDevices(server, map, server.devices(map), "KU_adddevice");
	}

	private static Element firstShape(Element v) {
		for (Element c : StandInServer.children(v, null)) {
			if (!"label".equals(c.getTagName())) {
				return c;
			}
		}
		return null;
	}

	private static String idSuffix(String id) {
		return id.substring(id.lastIndexOf('-') + 2);
	}

	private static Element newElement(Element map, String tag, String id) {
		Element e = map.getOwnerDocument().createElement(tag);
		e.setAttribute("id", id);
		map.appendChild(e);
		return e;
	}

	// ---------------------------------------------------------------- icon sets

	private static Element iconSet(StandInServer server, String id) {
		for (Element set : StandInServer.children(server.data, "iconset")) {
			if (set.getAttribute("id").equals(id)) {
				return set;
			}
		}
		return null;
	}

	/** A blank placeholder image of the icon's size, as base64 PNG. */
	private static String blankIcon(Element icon) {
		int w = Math.max(1, num(icon.getAttribute("width"))), h = Math.max(1, num(icon.getAttribute("height")));
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(java.awt.Color.LIGHT_GRAY);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	// ---------------------------------------------------------------- edits

	/** Sends the update to every session with the map open but the one left out (null: all). */
	static void push(StandInServer server, Element map, StandInServer.Session except, String update) {
		for (StandInServer.Session s : server.sessions) {
			if (s != except && s.openMaps.contains(map.getAttribute("id"))) {
				s.send(update);
			}
		}
	}

	private static String update(String kind, Element map, String attrs, String value) {
		return "<KU_" + kind + StandInServer.attr("name", map.getAttribute("id")) + attrs + ">" + StandInServer.esc(value) + "</KU_" + kind + ">";
	}

	private static void pushItems(StandInServer server, Element map, StandInServer.Session except, List<Element> vertices, List<Element> edges) {
		if (!vertices.isEmpty()) {
			StringBuilder b = new StringBuilder("<KU_addvertex").append(StandInServer.attr("name", map.getAttribute("id"))).append('>');
			for (Element v : vertices) {
				b.append(server.vertexXml(v));
			}
			push(server, map, except, b.append("</KU_addvertex>").toString());
		}
		if (!edges.isEmpty()) {
			StringBuilder b = new StringBuilder("<KU_addedge").append(StandInServer.attr("name", map.getAttribute("id"))).append('>');
			for (Element e : edges) {
				b.append(server.edgeXml(e));
			}
			push(server, map, except, b.append("</KU_addedge>").toString());
		}
	}

	/** Sends the map's devices among the vertices as the update of that kind to each session whose open device list shows the map; a disabled map lists none. */
	static void pushDevices(StandInServer server, Element map, List<Element> vertices, String update) {
		for (StandInServer.Session s : server.sessions) {
			if (running(map) && s.deviceListOpen(map.getAttribute("id"))) {
				for (Element v : vertices) {
					if ("device".equals(v.getAttribute("kind"))) {
						s.send("KU_removedevice".equals(update) ? "<KU_removedevice" + StandInServer.attr("name", v.getAttribute("id")) + "/>"
								: "<" + update + ">" + server.deviceXml(map, v) + "</" + update + ">");
					}
				}
			}
		}
	}

	private static List<Element> vertices(StandInServer server, Element map, String ids) {
		List<Element> list = new ArrayList<>();
		for (String id : ids.split(",")) {
			Element v = server.findChild(map, "vertex", id.trim());
			if (v != null) {
				list.add(v);
			}
		}
		return list;
	}

	private static String ids(List<Element> list) {
		StringBuilder b = new StringBuilder();
		for (Element e : list) {
			b.append(e.getAttribute("id")).append(',');
		}
		return b.toString();
	}

	private static String childText(Element req, String tag) {
		List<Element> c = StandInServer.children(req, tag);
		return c.isEmpty() ? "" : c.get(0).getTextContent();
	}

	private static Element addVertex(StandInServer server, Element map, String kind, String shape, int x, int y, String label) {
		int n = 0;
		for (Element v : StandInServer.children(map, "vertex")) {
			n = Math.max(n, num(idSuffix(v.getAttribute("id"))));
		}
		Element v = map.getOwnerDocument().createElement("vertex");
		v.setAttribute("id", map.getAttribute("id") + "-r" + (n + 1));
		v.setAttribute("imid", Integer.toString(nextImid(server)));
		v.setAttribute("kind", kind);
		v.setAttribute("status", "device".equals(kind) ? "unknown" : "up");
		v.setAttribute("shape", shape);
		v.setAttribute("x", Integer.toString(x));
		v.setAttribute("y", Integer.toString(y));
		v.setAttribute("label", label);
		Node edge = StandInServer.children(map, "edge").isEmpty() ? null : StandInServer.children(map, "edge").get(0);
		map.insertBefore(v, edge);
		return v;
	}

	private static Element addEdge(Element map, String start, String end) {
		int n = 0;
		for (Element e : StandInServer.children(map, "edge")) {
			n = Math.max(n, num(idSuffix(e.getAttribute("id"))));
		}
		Element e = map.getOwnerDocument().createElement("edge");
		e.setAttribute("id", "e" + (n + 1));
		e.setAttribute("start", start);
		e.setAttribute("end", end);
		e.setAttribute("width", "1");
		map.appendChild(e);
		return e;
	}

	private static void removeVertex(StandInServer server, Element map, Element v) {
		String id = v.getAttribute("id");
		for (Element e : StandInServer.children(map, null)) {
			if (("edge".equals(e.getTagName()) && (id.equals(e.getAttribute("start")) || id.equals(e.getAttribute("end"))))
					|| ("interface".equals(e.getTagName()) && (id.equals(e.getAttribute("vertex")) || id.equals(e.getAttribute("peer"))))) {
				map.removeChild(e);
			}
		}
		map.removeChild(v);
		pushDevices(server, map, List.of(v), "KU_removedevice");
	}

	private static void move(Element v, int dx, int dy) {
		v.setAttribute("x", Integer.toString(num(v.getAttribute("x")) + dx));
		v.setAttribute("y", Integer.toString(num(v.getAttribute("y")) + dy));
	}

	private static final java.util.Set<String> EDITS = java.util.Set.of("translate", "wireresize", "removevertex", "removeedge",
			"adddevice", "addnetwork", "addedge", "layout", "colorchange", "originchange", "labelpositionchange", "showvertex",
			"hidevertex", "showlabel", "hidelabel", "addreference", "removereference", "fontchange", "shapechange",
			"labelformatchange", "group", "ungroup", "pollintervalchange", "backgroundchange", "setbackground", "copy", "cut", "paste");

	/** Applies an edit of this area to the data, answers it and pushes its updates. */
	private static boolean edit(StandInServer server, StandInServer.Session session, Element req, String edit) {
		Element map = server.findMap(req.getAttribute("name"));
		if (map == null) {
			return false;
		}
		if (!EDITS.contains(edit)) {
			return false;
		}
		if (!mayEdit(server, session)) {
			session.reply(req, 401, "Only an administrator may edit maps.");
			return true;
		}
		String value = req.getTextContent();
		String undo = StandInServer.attr("undo", req.getAttribute("id"));
		switch (edit) {
		case "translate": case "wireresize": {
			// The sender has moved the items already: the others hear of it.
			if ("translate".equals(edit)) {
				for (Element v : vertices(server, map, value)) {
					move(v, num(req.getAttribute("dx")), num(req.getAttribute("dy")));
				}
			}
			session.reply(req, 200, "OK");
			push(server, map, session, echo(req, edit, map, value));
			return true;
		}
		case "removevertex": {
			List<Element> list = vertices(server, map, value);
			for (Element v : list) {
				removeVertex(server, map, v);
			}
			session.reply(req, 200, "OK");
			push(server, map, null, update("removevertex", map, "", ids(list)));
			return true;
		}
		case "removeedge": {
			StringBuilder gone = new StringBuilder();
			for (String id : value.split(",")) {
				Element e = server.findChild(map, "edge", id.trim());
				if (e != null) {
					map.removeChild(e);
					gone.append(e.getAttribute("id")).append(',');
				}
			}
			session.reply(req, 200, "OK");
			push(server, map, null, update("removeedge", map, "", gone.toString()));
			return true;
		}
		case "adddevice": {
			int x = num(req.getAttribute("x")), y = num(req.getAttribute("y"));
			Element probe = StandInServer.children(req, "probedata").isEmpty() ? null : StandInServer.children(req, "probedata").get(0);
			List<Element> added = new ArrayList<>();
			for (String address : childText(req, "addresses").split("\n")) {
				address = address.trim();
				boolean known = address.isEmpty();
				for (Element d : server.devices(map)) {
					known |= address.equals(d.getAttribute("address"));
				}
				if (!known) {
					Element v = addVertex(server, map, "device", "rect", x, y + 60 * added.size(), address);
					v.setAttribute("address", address);
					v.setAttribute("probe", probe == null ? "Ping/Echo" : "com.dalteren.automatic".equals(probe.getAttribute("id"))
							? DeviceRequests.automaticProbe(server, address) : probe.getAttribute("id"));
					added.add(v);
				}
			}
			if (added.isEmpty()) {
				session.reply(req, 406, "Each address is on the map already.");
				return true;
			}
			session.reply(req, 200, StandInServer.esc(ids(added)));
			pushItems(server, map, null, added, List.of());
			pushDevices(server, map, added, "KU_adddevice");
			return true;
		}
		case "addnetwork": {
			Element v = addVertex(server, map, "network", "cloud", num(req.getAttribute("x")), num(req.getAttribute("y")), value.trim());
			session.reply(req, 200, StandInServer.esc(v.getAttribute("id") + ","));
			pushItems(server, map, null, List.of(v), List.of());
			return true;
		}
		case "addedge": {
			Element spec = StandInServer.children(req, "edge").isEmpty() ? null : StandInServer.children(req, "edge").get(0);
			if (spec == null || server.findChild(map, "vertex", spec.getAttribute("start")) == null
					|| server.findChild(map, "vertex", spec.getAttribute("end")) == null) {
				session.reply(req, 406, "A link needs two items of the map.");
				return true;
			}
			Element e = addEdge(map, spec.getAttribute("start"), spec.getAttribute("end"));
			session.reply(req, 200, StandInServer.esc(e.getAttribute("id") + ","));
			pushItems(server, map, null, List.of(), List.of(e));
			return true;
		}
		case "layout": {
			List<Element> list = vertices(server, map, value);
			Map<Element, int[]> to = Layouts.compute(req.getAttribute("type"), req.getAttribute("value"), list, map);
			if (to == null) {
				session.reply(req, 406, "Unknown layout: " + StandInServer.esc(req.getAttribute("type")));
				return true;
			}
			session.reply(req, 200, "OK");
			push(server, map, null, "<KU_beginundo" + StandInServer.attr("name", map.getAttribute("id")) + undo + "/>");
			for (Map.Entry<Element, int[]> p : to.entrySet()) {
				Element v = p.getKey();
				int dx = p.getValue()[0] - num(v.getAttribute("x")), dy = p.getValue()[1] - num(v.getAttribute("y"));
				if (dx != 0 || dy != 0) {
					move(v, dx, dy);
					push(server, map, null, update("translate", map, StandInServer.attr("dx", "" + dx) + StandInServer.attr("dy", "" + dy) + undo,
							v.getAttribute("id") + ","));
				}
			}
			push(server, map, null, "<KU_endundo" + StandInServer.attr("name", map.getAttribute("id")) + undo + "/>");
			return true;
		}
		case "colorchange": return set(server, session, req, map, edit, value, "fg", req.getAttribute("color"));
		case "originchange": return set(server, session, req, map, edit, value, "origin", req.getAttribute("origin"));
		case "labelpositionchange": return set(server, session, req, map, edit, value, "pos", req.getAttribute("pos"));
		case "showvertex": case "hidevertex": return set(server, session, req, map, edit, value, "visible", "" + "showvertex".equals(edit));
		case "showlabel": case "hidelabel": return set(server, session, req, map, edit, value, "labelvisible", "" + "showlabel".equals(edit));
		case "addreference": case "removereference": return set(server, session, req, map, edit, value, "reference", "" + "addreference".equals(edit));
		case "fontchange": {
			for (Element v : vertices(server, map, value)) {
				for (String a : new String[] {"font", "style", "size"}) {
					if (req.hasAttribute(a)) {
						v.setAttribute(a, req.getAttribute(a));
					}
				}
			}
			session.reply(req, 200, "OK");
			push(server, map, null, echo(req, edit, map, value));
			return true;
		}
		case "shapechange": {
			for (Element v : vertices(server, map, value)) {
				v.setAttribute("shape", req.getAttribute("shape"));
				if (req.hasAttribute("iconid")) {
					v.setAttribute("iconid", req.getAttribute("iconid"));
				} else {
					v.removeAttribute("iconid");
				}
			}
			session.reply(req, 200, "OK");
			push(server, map, null, echo(req, edit, map, value));
			return true;
		}
		case "labelformatchange": {
			String format = childText(req, "labelformat");
			List<Element> list = vertices(server, map, childText(req, "vertices"));
			session.reply(req, 200, "OK");
			for (Element v : list) {
				if (!v.hasAttribute("name")) {
					v.setAttribute("name", v.getAttribute("label"));
				}
				String text = format;
				for (Element var : StandInServer.children(server.data, "var")) {
					text = text.replace("${" + var.getAttribute("id") + "}", v.getAttribute(var.getAttribute("id")));
				}
				v.setAttribute("labelformat", format);
				v.setAttribute("label", text);
				push(server, map, null, update("labelchange", map, StandInServer.attr("target", v.getAttribute("id") + ","), text));
			}
			pushDevices(server, map, list, "KU_devicechange");
			return true;
		}
		case "group": return group(server, session, req, map);
		case "ungroup": {
			List<Element> members = new ArrayList<>(), groups = vertices(server, map, childText(req, "vertices") + "," + childText(req, "devices"));
			for (Element g : groups) {
				if ("true".equals(g.getAttribute("collection"))) {
					for (Element v : StandInServer.children(map, "vertex")) {
						if (g.getAttribute("id").equals(v.getAttribute("group"))) {
							v.removeAttribute("group");
							v.removeAttribute("visible");
							members.add(v);
						}
					}
					removeVertex(server, map, g);
				}
			}
			session.reply(req, 200, "OK");
			push(server, map, null, update("removevertex", map, "", ids(groups)));
			push(server, map, null, update("showvertex", map, "", ids(members)));
			return true;
		}
		case "pollintervalchange": {
			map.setAttribute("poll", req.getAttribute("seconds"));
			session.reply(req, 200, "OK");
			push(server, map, null, echo(req, edit, map, value));
			return true;
		}
		case "backgroundchange": case "setbackground": {
			String icon = req.getAttribute("iconid");
			Element old = server.findChild(map, "vertex", map.getAttribute("id") + "-bg");
			if (old != null) {
				map.removeChild(old);
				push(server, map, null, update("removevertex", map, "", old.getAttribute("id") + ","));
			}
			session.reply(req, 200, "OK");
			if (!icon.isEmpty()) {
				Element bg = map.getOwnerDocument().createElement("vertex");
				bg.setAttribute("id", map.getAttribute("id") + "-bg");
				bg.setAttribute("imid", Integer.toString(nextImid(server)));
				bg.setAttribute("kind", "background");
				bg.setAttribute("shape", "icon");
				bg.setAttribute("iconid", icon);
				bg.setAttribute("x", "0");
				bg.setAttribute("y", "0");
				bg.setAttribute("origin", "topleft");
				bg.setAttribute("label", "");
				map.insertBefore(bg, map.getFirstChild());
				pushItems(server, map, null, List.of(bg), List.of());
			}
			return true;
		}
		case "copy": case "cut": {
			List<Element> list = vertices(server, map, value);
			StringBuilder clip = new StringBuilder("<clip>"), text = new StringBuilder();
			for (Element v : list) {
				clip.append(StandInServer.xml(v));
				text.append(v.getAttribute("label")).append('\n');
			}
			for (Element e : StandInServer.children(map, "edge")) {
				if (value.contains(e.getAttribute("start") + ",") && value.contains(e.getAttribute("end") + ",")) {
					clip.append(StandInServer.xml(e));
				}
			}
			session.reply(req, 200, "<flavor type=\"iM!r\">"
					+ Base64.getEncoder().encodeToString(clip.append("</clip>").toString().getBytes(StandardCharsets.UTF_8))
					+ "</flavor><flavor type=\"text\">" + StandInServer.esc(text.toString()) + "</flavor>");
			if ("cut".equals(edit)) {
				for (Element v : list) {
					removeVertex(server, map, v);
				}
				push(server, map, null, update("removevertex", map, "", ids(list)));
			}
			return true;
		}
		case "paste": default: return paste(server, session, req, map);
		}
	}

	/** The edit's own update: its attributes (but its id) and its value. */
	private static String echo(Element req, String edit, Element map, String value) {
		StringBuilder b = new StringBuilder();
		NamedNodeMap attrs = req.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String a = attrs.item(i).getNodeName();
			if (!"id".equals(a) && !"name".equals(a)) {
				b.append(StandInServer.attr(a, attrs.item(i).getNodeValue()));
			}
		}
		return update(edit, map, b.toString(), value);
	}

	/** Sets one attribute of each vertex named and pushes the edit as its update. */
	private static boolean set(StandInServer server, StandInServer.Session session, Element req, Element map, String edit, String value,
			String attribute, String to) {
		for (Element v : vertices(server, map, value)) {
			v.setAttribute(attribute, to);
		}
		session.reply(req, 200, "OK");
		push(server, map, null, echo(req, edit, map, value));
		return true;
	}

	/**
	 * Hides or shows the links named by edge or interface id. The updates name the edges, to every
	 * session with the map open (the sender too), and tell each interface of them its visibility.
	 */
	private static boolean showEdges(StandInServer server, StandInServer.Session session, Element req, boolean show) {
		Element map = server.findMap(req.getAttribute("name"));
		if (map == null) {
			return false;
		}
		if (!mayEdit(server, session)) {
			session.reply(req, 401, "Only an administrator may edit maps.");
			return true;
		}
		List<String> named = new ArrayList<>(), edges = new ArrayList<>();
		for (String id : req.getTextContent().split(",")) {
			named.add(id.trim());
		}
		for (Element i : StandInServer.children(map, "interface")) {
			if (named.contains(i.getAttribute("id"))) {
				named.add(i.getAttribute("edge"));
			}
		}
		for (Element e : StandInServer.children(map, "edge")) {
			if (named.contains(e.getAttribute("id"))) {
				e.setAttribute("visible", Boolean.toString(show));
				edges.add(e.getAttribute("id"));
			}
		}
		session.reply(req, 200, "OK");
		push(server, map, null, update(show ? "showedge" : "hideedge", map, "", String.join(",", edges) + ","));
		for (Element i : StandInServer.children(map, "interface")) {
			if (edges.contains(i.getAttribute("edge"))) {
				// to the interface window of the interface's device
				i.setAttribute("visible", Boolean.toString(show));
				push(server, map, null, "<KU_interfacechange" + StandInServer.attr("name", map.getAttribute("id"))
						+ StandInServer.attr("target", i.getAttribute("vertex")) + ">" + DeviceRequests.interfaceXml(i) + "</KU_interfacechange>");
			}
		}
		return true;
	}

	/** The devices named become members of a new collection item, which takes their place. */
	private static boolean group(StandInServer server, StandInServer.Session session, Element req, Element map) {
		List<Element> members = new ArrayList<>();
		for (Element v : vertices(server, map, childText(req, "vertices") + "," + childText(req, "devices"))) {
			if ("device".equals(v.getAttribute("kind")) && !members.contains(v)) {
				members.add(v);
			}
		}
		if (members.isEmpty()) {
			session.reply(req, 406, "No devices to group.");
			return true;
		}
		int x = 0, y = 0;
		for (Element v : members) {
			x += num(v.getAttribute("x"));
			y += num(v.getAttribute("y"));
		}
		Element g = addVertex(server, map, "device", "rect", x / members.size(), y / members.size(), "Group of " + members.size());
		g.setAttribute("collection", "true");
		g.setAttribute("status", members.get(0).getAttribute("status"));
		for (Element v : members) {
			v.setAttribute("group", g.getAttribute("id"));
			v.setAttribute("visible", "false");
		}
		session.reply(req, 200, StandInServer.esc(g.getAttribute("id") + ","));
		push(server, map, null, update("hidevertex", map, "", ids(members)));
		pushItems(server, map, null, List.of(g), List.of());
		pushDevices(server, map, List.of(g), "KU_adddevice");
		return true;
	}

	/** Adds copies of the clipboard's items (from a copy or cut) at the place given. */
	private static boolean paste(StandInServer server, StandInServer.Session session, Element req, Element map) {
		Element flavor = StandInServer.children(req, "flavor").isEmpty() ? null : StandInServer.children(req, "flavor").get(0);
		Element clip;
		try {
			clip = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(
					Base64.getMimeDecoder().decode(flavor.getTextContent().trim()))).getDocumentElement();
		} catch (Exception ex) {
			session.reply(req, 406, "The clipboard holds no map items.");
			return true;
		}
		List<Element> from = StandInServer.children(clip, "vertex"), added = new ArrayList<>(), edges = new ArrayList<>();
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		for (Element v : from) {
			minX = Math.min(minX, num(v.getAttribute("x")));
			minY = Math.min(minY, num(v.getAttribute("y")));
		}
		int dx = req.hasAttribute("x") ? num(req.getAttribute("x")) - minX : 30, dy = req.hasAttribute("y") ? num(req.getAttribute("y")) - minY : 30;
		Map<String, String> ids = new HashMap<>();
		for (Element v : from) {
			Element nv = addVertex(server, map, v.getAttribute("kind"), v.getAttribute("shape"), num(v.getAttribute("x")) + dx,
					num(v.getAttribute("y")) + dy, v.getAttribute("label"));
			for (String a : new String[] {"status", "address", "probe", "fg", "font", "style", "size", "pos", "iconid", "name", "labelformat"}) {
				if (v.hasAttribute(a)) {
					nv.setAttribute(a, v.getAttribute(a));
				}
			}
			ids.put(v.getAttribute("id"), nv.getAttribute("id"));
			added.add(nv);
		}
		for (Element e : StandInServer.children(clip, "edge")) {
			edges.add(addEdge(map, ids.get(e.getAttribute("start")), ids.get(e.getAttribute("end"))));
		}
		session.reply(req, 200, StandInServer.esc(ids(added)));
		pushItems(server, map, null, added, edges);
		pushDevices(server, map, added, "KU_adddevice");
		return true;
	}

	/** The server-side layouts: each gives the new centre of every item laid out. */
	static final class Layouts {
		private Layouts() {
		}

		static Map<Element, int[]> compute(String type, String value, List<Element> list, Element map) {
			Map<Element, int[]> to = new java.util.LinkedHashMap<>();
			int n = list.size();
			if (n == 0) {
				return to;
			}
			double cx = 0, cy = 0;
			int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
			for (Element v : list) {
				int x = num(v.getAttribute("x")), y = num(v.getAttribute("y"));
				cx += x / (double) n;
				cy += y / (double) n;
				minX = Math.min(minX, x);
				minY = Math.min(minY, y);
				maxX = Math.max(maxX, x);
				maxY = Math.max(maxY, y);
			}
			switch (type) {
			case "star": {
				// The item with the most links among the others is the hub; the rest go round it.
				Element hub = list.get(0);
				int best = -1;
				for (Element v : list) {
					int links = 0;
					for (Element e : StandInServer.children(map, "edge")) {
						links += v.getAttribute("id").equals(e.getAttribute("start")) || v.getAttribute("id").equals(e.getAttribute("end")) ? 1 : 0;
					}
					if (links > best) {
						best = links;
						hub = v;
					}
				}
				List<Element> rim = new ArrayList<>(list);
				rim.remove(hub);
				int hx = num(hub.getAttribute("x")), hy = num(hub.getAttribute("y"));
				circle(rim, hx, hy, Math.max(100, 25 * rim.size()), to);
				return to;
			}
			case "cycle": {
				String[] b = value.split(",");
				int x = num(b[0]), y = num(b[1]), w = num(b[2]), h = num(b[3]);
				List<Element> round = new ArrayList<>(list);
				final double mx = cx, my = cy;
				round.sort((a, c) -> Double.compare(Math.atan2(num(a.getAttribute("y")) - my, num(a.getAttribute("x")) - mx),
						Math.atan2(num(c.getAttribute("y")) - my, num(c.getAttribute("x")) - mx)));
				circle(round, x + w / 2, y + h / 2, Math.max(40, Math.min(w, h) / 2 - 40), to);
				return to;
			}
			case "bus": {
				List<Element> row = new ArrayList<>(list);
				row.sort((a, c) -> num(a.getAttribute("x")) - num(c.getAttribute("x")));
				for (int i = 0; i < n; i++) {
					to.put(row.get(i), new int[] {minX + 100 * i, (int) Math.round(cy)});
				}
				return to;
			}
			case "rotate": {
				double t = Math.toRadians(Double.parseDouble(value.trim()));
				for (Element v : list) {
					double dx = num(v.getAttribute("x")) - cx, dy = num(v.getAttribute("y")) - cy;
					to.put(v, new int[] {(int) Math.round(cx + dx * Math.cos(t) + dy * Math.sin(t)),
							(int) Math.round(cy - dx * Math.sin(t) + dy * Math.cos(t))});
				}
				return to;
			}
			case "scale": {
				String[] f = value.split("x");
				double sx = Double.parseDouble(f[0]) / 100, sy = Double.parseDouble(f[1]) / 100;
				for (Element v : list) {
					to.put(v, new int[] {(int) Math.round(cx + (num(v.getAttribute("x")) - cx) * sx),
							(int) Math.round(cy + (num(v.getAttribute("y")) - cy) * sy)});
				}
				return to;
			}
			case "align": {
				String vertical = value.replaceFirst("^(top|center|bottom|none).*", "$1"), horizontal = value.substring(vertical.length());
				for (Element v : list) {
					int x = num(v.getAttribute("x")), y = num(v.getAttribute("y"));
					x = "left".equals(horizontal) ? minX : "right".equals(horizontal) ? maxX : "center".equals(horizontal) ? (int) Math.round(cx) : x;
					y = "top".equals(vertical) ? minY : "bottom".equals(vertical) ? maxY : "center".equals(vertical) ? (int) Math.round(cy) : y;
					to.put(v, new int[] {x, y});
				}
				return to;
			}
			case "distribute": {
				boolean alongX = value.startsWith("X");
				List<Element> row = new ArrayList<>(list);
				row.sort((a, c) -> num(a.getAttribute(alongX ? "x" : "y")) - num(c.getAttribute(alongX ? "x" : "y")));
				for (int i = 0; i < n; i++) {
					int p = n == 1 ? (alongX ? minX : minY) : (alongX ? minX + (maxX - minX) * i / (n - 1) : minY + (maxY - minY) * i / (n - 1));
					Element v = row.get(i);
					to.put(v, alongX ? new int[] {p, num(v.getAttribute("y"))} : new int[] {num(v.getAttribute("x")), p});
				}
				return to;
			}
			default:
				return null;
			}
		}

		private static void circle(List<Element> list, int x, int y, int r, Map<Element, int[]> to) {
			for (int i = 0; i < list.size(); i++) {
				double a = 2 * Math.PI * i / list.size();
				to.put(list.get(i), new int[] {(int) Math.round(x + r * Math.cos(a)), (int) Math.round(y + r * Math.sin(a))});
			}
		}
	}
}
