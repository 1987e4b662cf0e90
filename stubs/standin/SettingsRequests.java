/*
 * STAND-IN: part of the stand-in monitoring server (see StandInServer): the settings requests: server settings, users and groups, notifiers, connected clients, diagnostics, raw commands.
 * StandInServer's dispatch calls handle() first for every request.
 *
 * The settings are the data file's properties; those of its <settings> block may hold XML (a
 * value with elements), which goes back as XML. Users are the data file's <user> elements, groups
 * the block's <group> elements (members one a line), notifiers the <notifiers> block. A change is
 * answered and then announced to every logged-in client as KU_propertychange. No licence is
 * granted: activation is refused and no server licence is listed.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.security.auth.x500.X500Principal;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class SettingsRequests {
	private SettingsRequests() {
	}

	/** Properties answered by StandInServer itself (login, licence registration, extensions). */
	private static final Set<String> SERVER_OWN = Set.of("clientid", "locale", "clientversion", "authtypes", "privs",
			"temporaryotp", "serverextensions", "pref.info.im.registration.licenses");
	/** Properties computed from the data rather than stored. */
	private static final List<String> COMPUTED = List.of("usersgroups", "notificationlist", "mapcolors", "logfilelist",
			"remoteserver.clienttable", "details", "automateconftasklist", "pref.info.im.registration.licenses", "pref.info.im.uptime",
			"pref.info.sys.uptime", "pref.info.im.registration.device.monitored", "soundlist");

	/** A log file's settings (Log Files pane) and their values until set. */
	private static final String[] LOG_SETTINGS = {"rotate", "0", "deletefile", "false", "deletefileafter", "0", "usesyslog", "false",
			"syslogserver", "", "syslogfacility", "local0", "syslogseverity", "informational"};

	/** What the settings area keeps beside the data, per server. */
	private static final class State {
		Element block;
		final Set<String> xmlKeys = new HashSet<>();
		final List<String[]> defaultColors = new ArrayList<>();
		final Map<StandInServer.Session, Long> logon = new WeakHashMap<>();
		final Map<StandInServer.Session, Integer> ids = new WeakHashMap<>();
		/** Reverse connections, served as the administrator who asked for them. */
		final Map<StandInServer.Session, String> remote = new WeakHashMap<>();
		final Set<String> debugOn = new TreeSet<>();
		final List<String> pending = new ArrayList<>();
		final long started = System.currentTimeMillis();
		String debugAddress = "", clients = "";
		int nextId = 1;
		Element csr;
		KeyPair csrKey;
	}

	private static final Map<StandInServer, State> STATES = new WeakHashMap<>();

	private static State state(StandInServer server) {
		synchronized (STATES) {
			State st = STATES.get(server);
			if (st == null) {
				st = new State();
				STATES.put(server, st);
				List<Element> blocks = StandInServer.children(server.data, "settings");
				st.block = blocks.isEmpty() ? (Element) server.data.appendChild(server.data.getOwnerDocument().createElement("settings")) : blocks.get(0);
				for (Element p : StandInServer.children(st.block, "property")) {
					for (Element s : "remoteserver".equals(p.getAttribute("name")) ? StandInServer.children(p, "server") : List.<Element>of()) {
						s.setAttribute("port", String.valueOf(server.getPort()));
					}
					store(server, st, p.getAttribute("name"), p);
				}
				for (Element c : server.colors) {
					st.defaultColors.add(new String[] {c.getAttribute("name"), c.getAttribute("r"), c.getAttribute("g"), c.getAttribute("b")});
				}
				int n = 0;
				for (Element u : server.users.values()) {
					if (!u.hasAttribute("id")) {
						u.setAttribute("id", "u" + ++n);
					}
				}
			}
			return st;
		}
	}

	/** Answers a map's or user's web or remote access rules (the Maps pane); StandInServer asks this before any area. */
	static boolean accessRules(StandInServer server, StandInServer.Session session, Element req) {
		if (!req.getTagName().matches("KC_getattribute|KC_setattribute") || !req.getAttribute("key").matches("webaccess|remoteaccess")) {
			return false;
		}
		access(server, state(server), session, req, req.getAttribute("name"), req.getAttribute("key").replace("access", ""),
				"KC_setattribute".equals(req.getTagName()));
		return true;
	}

	/** Answers the request if it is one of this area's; false lets the dispatch go on. */
	static boolean handle(StandInServer server, StandInServer.Session session, Element req) throws GeneralSecurityException {
		State st = state(server);
		String tag = req.getTagName(), name = req.getAttribute("name");
		st.logon.putIfAbsent(session, System.currentTimeMillis());
		if (st.debugOn.contains("requests") && address(session).contains(st.debugAddress)) {
			debugLine(server, "requests: " + address(session) + " " + tag + " " + name + req.getAttribute("cmd"));
		}
		noteClients(server, st);
		switch (tag) {
		case "KC_login": {
			// A reverse connection is its requester's; a guest from a user's auto-login addresses is that user.
			String who = st.remote.get(session);
			for (Element u : who != null || !req.getAttribute("user").isEmpty() || "TEMPORARYOTP".equals(req.getAttribute("auth"))
					? List.<Element>of() : server.users.values()) {
				who = who == null && addressMatches(u.getAttribute("guest"), address(session)) ? u.getAttribute("name") : who;
			}
			if (who == null) {
				return false;
			}
			session.user = who;
			session.reply(req, 201, StandInServer.esc(who));
			return true;
		}
		case "KC_getproperty":
			if (SERVER_OWN.contains(name)) {
				return false;
			}
			if ("security.cert.info".equals(name)) {
				// The stand-in speaks no TLS (StandInServer closes a handshake), so it has no certificate.
				session.reply(req, 300, "The server has no SSL certificate.");
				return true;
			}
			return getProperty(server, st, session, req, name);
		case "KC_setproperty":
			if (SERVER_OWN.contains(name)) {
				return false;
			}
			setProperty(server, st, session, req, name);
			return true;
		case "KC_openserversettings":
			if (!isAdmin(server, session)) {
				session.reply(req, 401, "Only an administrator may change the server settings.");
			} else {
				session.reply(req, 200, "OK");
			}
			return true;
		case "KC_closeserversettings": session.reply(req, 200, "OK"); return true;
		case "KC_activatelicense":
		case "KC_deletelicense": session.reply(req, 408, "The stand-in server grants no licence."); return true;
		case "KC_rawcmd": rawCommand(server, st, session, req, req.getAttribute("cmd").trim()); return true;
		case "KC_debug": debug(server, st, session, req); return true;
		case "KC_checkupgrade": checkUpgrade(server, session, req); return true;
		case "KC_testnotification": testNotification(server, st, session, req); return true;
		case "KC_abortpages": abort(st, session, req, false); return true;
		case "KC_aborttasks": abort(st, session, req, true); return true;
		case "KC_listtasks":
			session.reply(req, 200, "<automateconftasklist>" + inner(tasks(server, st, "automatetasks")) + "</automateconftasklist>");
			return true;
		case "KC_edittask": editTask(server, st, session, req); return true;
		case "KC_testautomate": testAutomate(session, req); return true;
		default: return false;
		}
	}

	// ---------------------------------------------------------------- properties

	private static void store(StandInServer server, State st, String key, Element holder) {
		if (StandInServer.children(holder, null).isEmpty()) {
			server.properties.put(key, holder.getTextContent());
			st.xmlKeys.remove(key);
		} else {
			for (Element server2 : StandInServer.children(holder, "server")) {
				serverUrl(server2);
			}
			server.properties.put(key, inner(holder));
			st.xmlKeys.add(key);
		}
	}

	/** A web or telnet server's address follows its port, security and state. */
	private static void serverUrl(Element s) {
		String kind = s.getAttribute("kind");
		String scheme = "telnet".equals(kind) ? "telnet" : "web".equals(kind) ? ("true".equals(s.getAttribute("secure")) ? "https" : "http") : null;
		s.setAttribute("url", scheme != null && "true".equals(s.getAttribute("active")) ? scheme + "://127.0.0.1:" + s.getAttribute("port") + "/" : "");
	}

	/** The property as it goes on the wire, or null if there is none. */
	private static String value(StandInServer server, State st, String key) {
		switch (key) {
		case "usersgroups": return usersXml(server, st);
		case "notificationlist": return notifiersXml(server);
		case "mapcolors": {
			StringBuilder b = new StringBuilder("<colortable>");
			for (Element c : server.colors) {
				b.append(ser(c));
			}
			return b.append("</colortable>").toString();
		}
		case "logfilelist": {
			StringBuilder b = new StringBuilder("<logfilelist>");
			for (Element l : server.logs.values()) {
				b.append("<logfile").append(StandInServer.attr("id", l.getAttribute("id"))).append(StandInServer.attr("name", l.getAttribute("name")))
						.append(StandInServer.attr("special", String.valueOf("1".equals(l.getAttribute("format")) || "Debug".equals(l.getAttribute("name")))));
				for (int i = 0; i < LOG_SETTINGS.length; i += 2) {
					b.append(StandInServer.attr(LOG_SETTINGS[i], l.hasAttribute(LOG_SETTINGS[i]) ? l.getAttribute(LOG_SETTINGS[i]) : LOG_SETTINGS[i + 1]));
				}
				b.append("/>");
			}
			return b.append("</logfilelist>").toString();
		}
		case "remoteserver.clienttable": return clientsXml(server, st);
		case "details": {
			StringBuilder b = new StringBuilder("<detailslist>");
			for (Element d : StandInServer.children(st.block, "details")) {
				b.append("<details").append(StandInServer.attr("name", d.getAttribute("name"))).append('>')
						.append(StandInServer.esc(d.getTextContent() + (st.debugOn.contains(d.getAttribute("name")) ? "*" : ""))).append("</details>");
			}
			return b.append("</detailslist>").toString();
		}
		case "automateconftasklist": return "<automateconftasklist>" + inner(tasks(server, st, "automateconftasklist")) + "</automateconftasklist>";
		case "pref.info.im.registration.licenses": return ""; // no server licence
		case "soundlist": {
			// The server's sound files, which the devices area keeps (<devicedata><sound>), one a line.
			StringBuilder b = new StringBuilder();
			for (Element d : StandInServer.children(server.data, "devicedata")) {
				for (Element snd : StandInServer.children(d, "sound")) {
					b.append(snd.getAttribute("name")).append('\n');
				}
			}
			return StandInServer.esc(b.toString());
		}
		case "pref.info.im.uptime": return String.valueOf((System.currentTimeMillis() - st.started) / 1000);
		case "pref.info.sys.uptime":
			try {
				return Files.readString(Path.of("/proc/uptime")).split("[ .]")[0];
			} catch (Exception ex) {
				return null;
			}
		case "pref.info.im.registration.device.monitored": {
			int n = 0;
			for (Element m : server.maps.values()) {
				n += server.devices(m).size();
			}
			return String.valueOf(n);
		}
		default:
			String v = server.properties.get(key);
			return v == null ? null : st.xmlKeys.contains(key) ? v : StandInServer.esc(v);
		}
	}

	private static boolean getProperty(StandInServer server, State st, StandInServer.Session session, Element req, String name) {
		List<String> keys = new ArrayList<>();
		if (name.endsWith("*")) {
			String prefix = name.substring(0, name.length() - 1);
			Set<String> all = new TreeSet<>(server.properties.keySet());
			all.addAll(COMPUTED);
			for (String k : all) {
				if (k.startsWith(prefix)) {
					keys.add(k);
				}
			}
		} else if (name.contains(",") || name.startsWith("pref.") || "remoteserver.clienttable".equals(name)) {
			// A settings key ("pref.") always comes as a preference list, even alone.
			keys.addAll(List.of(name.split(",")));
		} else {
			String v = value(server, st, name);
			if (v == null) {
				return false; // StandInServer says it knows no such property
			}
			session.reply(req, 200, v);
			return true;
		}
		StringBuilder b = new StringBuilder("<preflist>");
		for (String k : keys) {
			String v = value(server, st, k);
			if (v != null) {
				b.append("<pref key='").append(StandInServer.esc(k)).append("'>").append(v).append("</pref>");
			}
		}
		session.reply(req, 200, b.append("</preflist>").toString());
		return true;
	}

	private static void setProperty(StandInServer server, State st, StandInServer.Session session, Element req, String name) throws GeneralSecurityException {
		if (!isAdmin(server, session)) {
			session.reply(req, 401, "Only an administrator may change the server settings.");
			return;
		}
		if (name.startsWith("pref.license.")) {
			session.reply(req, 408, "The stand-in server grants no licence.");
			return;
		}
		List<Element> body = StandInServer.children(req, null);
		Element top = body.isEmpty() ? null : body.get(0);
		List<String> changed = new ArrayList<>();
		String answer = "OK";
		switch (name) {
		case "usersgroups": answer = editUsers(server, st, top); changed.add(name); break;
		case "notificationlist": answer = editNotifiers(server, top); changed.add(name); break;
		case "mapcolors": {
			// The colours sent, or the data file's own with defaults="true".
			boolean defaults = top != null && "true".equals(top.getAttribute("defaults"));
			List<String[]> colors = new ArrayList<>(defaults ? st.defaultColors : List.of());
			for (Element n : top == null || defaults ? List.<Element>of() : StandInServer.children(top, "color")) {
				colors.add(new String[] {n.getAttribute("name"), n.getAttribute("r"), n.getAttribute("g"), n.getAttribute("b")});
			}
			for (String[] d : colors) {
				for (Element c : server.colors) {
					if (c.getAttribute("name").equals(d[0])) {
						c.setAttribute("r", d[1]);
						c.setAttribute("g", d[2]);
						c.setAttribute("b", d[3]);
					}
				}
			}
			answer = value(server, st, name);
			changed.add(name);
			break;
		}
		case "logfilelist": editLogs(server, st, top); changed.add(name); break;
		case "csrinfo": answer = csr(st, top); store(server, st, name, req); changed.add(name); break;
		default:
			if (top != null && "preflist".equals(top.getTagName())) {
				for (Element p : StandInServer.children(top, "pref")) {
					// A threshold level is a whole number: an emptied field keeps the stored one.
					if (p.getAttribute("key").matches("pref\\.threshold\\..*\\.(down|warning|alarm|critical)") && !p.getTextContent().matches("\\d+")) {
						session.reply(req, 406, "The threshold " + StandInServer.esc(p.getAttribute("key")) + " needs a whole number; it keeps its value.");
						return;
					}
				}
				for (Element p : StandInServer.children(top, "pref")) {
					store(server, st, p.getAttribute("key"), p);
					changed.add(p.getAttribute("key"));
					if ("pref.threshold.interface.bequeath".equals(p.getAttribute("key"))) {
						// Before 6.6 the link-down flag is the device-level inherit setting, where clients read it.
						server.properties.put("pref.threshold.device.inherit", "true".equals(p.getTextContent()) ? "1" : "0");
					}
				}
			} else {
				store(server, st, name, req);
				changed.add(name);
			}
		}
		session.reply(req, 200, answer);
		for (String key : changed) {
			if (st.debugOn.contains("settings") && address(session).contains(st.debugAddress)) {
				debugLine(server, "settings: " + session.user + " set " + key);
			}
			broadcast(server, "<KU_propertychange" + StandInServer.attr("property", key) + "/>");
		}
	}

	/**
	 * A certificate signing request (PKCS #10, in PEM) for the subject sent, signed with a new RSA
	 * key when one is asked for (or none was made yet), else with the last; the subject is kept
	 * with the key's size, date and digest.
	 */
	private static String csr(State st, Element info) throws GeneralSecurityException {
		String[] key = {"keytype", "keysize", "keydate", "digesttype", "digestsize"};
		if ("true".equals(info.getAttribute("newKey")) || st.csrKey == null) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(info.getAttribute("keysize").isEmpty() ? 2048 : Integer.parseInt(info.getAttribute("keysize")));
			st.csrKey = g.generateKeyPair();
			info.setAttribute("keydate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		} else {
			for (String k : key) {
				info.setAttribute(k, st.csr.getAttribute(k));
			}
		}
		info.removeAttribute("newKey");
		st.csr = info;
		StringBuilder dn = new StringBuilder();
		for (String[] f : new String[][] {{"CN", "name"}, {"OU", "unit"}, {"O", "organization"}, {"L", "city"}, {"ST", "state"}, {"C", "country"}}) {
			String v = info.getAttribute(f[1]).trim().replaceAll("([\\\\,+\"<>;=#])", "\\\\$1");
			dn.append(v.isEmpty() ? "" : (dn.length() > 0 ? "," : "") + f[0] + "=" + v);
		}
		byte[] request = der(0x30, der(0x02, new byte[] {0}), new X500Principal(dn.toString()).getEncoded(), st.csrKey.getPublic().getEncoded(), der(0xa0));
		String digest = "SHA1".equals(info.getAttribute("digesttype")) || info.getAttribute("digesttype").isEmpty() ? "1" : info.getAttribute("digestsize");
		Signature sig = Signature.getInstance("SHA" + digest + "withRSA");
		sig.initSign(st.csrKey.getPrivate());
		sig.update(request);
		// sha1WithRSAEncryption, sha256- or sha512WithRSAEncryption (1.2.840.113549.1.1.5, .11, .13), no parameters
		byte[] alg = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, (byte) ("1".equals(digest) ? 5 : "256".equals(digest) ? 11 : 13), 0x05, 0x00};
		String pem = "-----BEGIN CERTIFICATE REQUEST-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der(0x30, request, alg, der(0x03, new byte[] {0}, sig.sign())))
				+ "\n-----END CERTIFICATE REQUEST-----\n";
		StringBuilder b = new StringBuilder("<csr");
		for (String k : key) {
			b.append(StandInServer.attr(k, info.getAttribute(k)));
		}
		return b.append('>').append(StandInServer.esc(pem)).append("</csr>").toString();
	}

	/** A DER element: its tag, its length and the parts given. */
	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			body.writeBytes(p);
		}
		int n = body.size();
		out.write(tag);
		out.writeBytes(n < 128 ? new byte[] {(byte) n} : n < 256 ? new byte[] {(byte) 0x81, (byte) n} : new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n});
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	private static void broadcast(StandInServer server, String update) {
		for (StandInServer.Session s : server.sessions) {
			if (s.user != null && s.rawExtension == null) { // not into an extension's raw stream
				s.send(update);
			}
		}
	}

	private static boolean isAdmin(StandInServer server, StandInServer.Session session) {
		Element u = session.user == null ? null : server.users.get(session.user.toLowerCase());
		return u != null && u.getAttribute("privs").contains("priv.admin");
	}

	// ---------------------------------------------------------------- users and groups

	private static String usersXml(StandInServer server, State st) {
		StringBuilder b = new StringBuilder("<usersgroups>");
		for (Element u : server.users.values()) {
			// The password itself stays here: the client is told its length.
			b.append("<user").append(StandInServer.attr("id", u.getAttribute("id"))).append(StandInServer.attr("name", u.getAttribute("name")))
					.append(StandInServer.attr("password", String.valueOf(u.getAttribute("password").length())))
					.append(StandInServer.attr("external", u.hasAttribute("external") ? u.getAttribute("external") : "false"));
			if (u.hasAttribute("guest")) {
				b.append(StandInServer.attr("guest", u.getAttribute("guest")));
			}
			b.append("/>");
		}
		for (Element g : StandInServer.children(st.block, "group")) {
			b.append(ser(g));
		}
		return b.append("</usersgroups>").toString();
	}

	/** Adds, changes or removes the users and groups of the request; answers their ids. */
	private static String editUsers(StandInServer server, State st, Element list) {
		StringBuilder ids = new StringBuilder();
		for (Element e : list == null ? List.<Element>of() : StandInServer.children(list, null)) {
			boolean group = "group".equals(e.getTagName());
			String id = e.getAttribute("id");
			Element target = null;
			for (Element c : group ? StandInServer.children(st.block, "group") : new ArrayList<>(server.users.values())) {
				if (!id.isEmpty() && c.getAttribute("id").equals(id)) {
					target = c;
				}
			}
			if ("true".equals(e.getAttribute("delete"))) {
				if (target != null) {
					target.getParentNode().removeChild(target);
					server.users.values().remove(target);
					for (Element g : StandInServer.children(st.block, "group")) {
						g.setTextContent(("\n" + g.getTextContent()).replace("\n" + target.getAttribute("name") + "\n", "\n").substring(1));
					}
				}
				ids.append(id).append(',');
				continue;
			}
			if (target == null) {
				target = server.data.getOwnerDocument().createElement(e.getTagName());
				id = (group ? "Gn" : "un") + st.nextId++; // "n": never one of the data file's ids
				target.setAttribute("id", id);
				(group ? st.block : server.data).appendChild(target);
				if (!group) {
					target.setAttribute("privs", "");
				}
			}
			String oldName = target.getAttribute("name");
			target.setAttribute("name", e.getAttribute("name"));
			if (group) {
				target.setTextContent(e.getTextContent());
			} else {
				server.users.values().remove(target);
				server.users.put(e.getAttribute("name").toLowerCase(), target);
				for (String a : new String[] {"external", "guest"}) {
					if (e.hasAttribute(a)) {
						target.setAttribute(a, e.getAttribute(a));
					} else {
						target.removeAttribute(a);
					}
				}
				if (e.hasAttribute("password")) {
					target.setAttribute("password", e.getAttribute("password"));
				}
				for (Element g : StandInServer.children(st.block, "group")) {
					if (!oldName.isEmpty()) {
						g.setTextContent(("\n" + g.getTextContent()).replace("\n" + oldName + "\n", "\n" + e.getAttribute("name") + "\n").substring(1));
					}
				}
			}
			ids.append(id).append(',');
		}
		// An administrator is a member of the Administrators group.
		for (Element g : StandInServer.children(st.block, "group")) {
			if ("Administrators".equals(g.getAttribute("name"))) {
				List<String> members = List.of(g.getTextContent().split("\n"));
				for (Element u : server.users.values()) {
					boolean admin = members.contains(u.getAttribute("name"));
					String privs = u.getAttribute("privs").replace("priv.admin", "").replaceAll("^,|,$", "").replace(",,", ",");
					u.setAttribute("privs", admin ? ("priv.admin" + (privs.isEmpty() ? "" : "," + privs)) : privs);
				}
			}
		}
		return StandInServer.esc(ids.toString());
	}

	/** The web or remote access rules of a map, or of a user or group over all maps. */
	private static void access(StandInServer server, State st, StandInServer.Session session, Element req, String target, String kind, boolean set) {
		String field = server.maps.containsKey(target) ? "map" : "user";
		if (set && !isAdmin(server, session)) {
			session.reply(req, 401, "Only an administrator may change access rules.");
			return;
		}
		StringBuilder b = new StringBuilder("<accesslist>");
		for (Element a : StandInServer.children(st.block, "access")) {
			if (a.getAttribute("kind").equals(kind) && a.getAttribute(field).equals(target)) {
				if (set) {
					st.block.removeChild(a);
				} else {
					b.append("<access");
					for (String n : new String[] {"allow", "address", "user", "map", "readwrite"}) {
						b.append(StandInServer.attr(n, a.getAttribute(n)));
					}
					b.append("/>");
				}
			}
		}
		List<Element> lists = StandInServer.children(req, "accesslist");
		for (Element a : set && !lists.isEmpty() ? StandInServer.children(lists.get(0), "access") : List.<Element>of()) {
			Element copy = (Element) st.block.appendChild(server.data.getOwnerDocument().importNode(a, true));
			copy.setAttribute("kind", kind);
			copy.setAttribute(field, target);
		}
		session.reply(req, 200, set ? "OK" : b.append("</accesslist>").toString());
	}

	/** Whether an IPv4 address is in a filter of the users pane ("10.0.*.1-9", "10.0.0.0/8", several joined by commas). */
	static boolean addressMatches(String filters, String address) {
		String[] a = address.split("\\.");
		for (String f : filters.split(",")) {
			String[] p = f.trim().split("/")[0].split("\\.");
			try {
				int bits = f.contains("/") ? Integer.parseInt(f.substring(f.indexOf('/') + 1).trim()) : 0;
				boolean match = p.length == 4 && a.length == 4;
				for (int i = 0; match && i < 4; i++) {
					int n = Integer.parseInt(a[i]), low = "*".equals(p[i]) ? 0 : Integer.parseInt(p[i].split("-")[0]);
					int high = "*".equals(p[i]) ? 255 : Integer.parseInt(p[i].substring(p[i].indexOf('-') + 1));
					int keep = Math.max(0, Math.min(8, bits - 8 * i)), m = f.contains("/") ? (0xff << (8 - keep)) & 0xff : 0xff;
					match = f.contains("/") ? (n & m) == (low & m) : n >= low && n <= high;
				}
				if (match) {
					return true;
				}
			} catch (NumberFormatException ex) {
				// not an address filter of this form
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- notifiers

	private static Element notifiers(StandInServer server) {
		List<Element> n = StandInServer.children(server.data, "notifiers");
		return n.isEmpty() ? (Element) server.data.appendChild(server.data.getOwnerDocument().createElement("notifiers")) : n.get(0);
	}

	private static String method(Element n) {
		String m = n.hasAttribute("method") ? n.getAttribute("method") : n.getAttribute("type");
		return "email".equals(m) ? "smtpmail" : m;
	}

	private static String notifiersXml(StandInServer server) {
		StringBuilder b = new StringBuilder("<notificationlist>");
		for (Element n : StandInServer.children(notifiers(server), "notifier")) {
			b.append("<notification").append(StandInServer.attr("id", n.getAttribute("id"))).append(StandInServer.attr("name", n.getAttribute("name")))
					.append(StandInServer.attr("method", method(n))).append('>');
			if (StandInServer.children(n, "weeklyschedule").isEmpty()) {
				b.append("<weeklyschedule").append(StandInServer.attr("active", String.valueOf(!"false".equals(n.getAttribute("active")))))
						.append(" bitmap=\"").append("F".repeat(42)).append("\"/>");
			}
			b.append(inner(n)).append("</notification>");
		}
		return b.append("</notificationlist>").toString();
	}

	/** Adds, changes or removes the notifiers of the request; answers their ids. */
	private static String editNotifiers(StandInServer server, Element list) {
		Element all = notifiers(server);
		StringBuilder ids = new StringBuilder();
		for (Element e : list == null ? List.<Element>of() : StandInServer.children(list, "notification")) {
			String id = e.getAttribute("id");
			Element target = null;
			int max = 0;
			for (Element n : StandInServer.children(all, "notifier")) {
				target = n.getAttribute("id").equals(id) && !id.isEmpty() ? n : target;
				max = Math.max(max, n.getAttribute("id").matches("\\d+") ? Integer.parseInt(n.getAttribute("id")) : 0);
			}
			if ("true".equals(e.getAttribute("delete"))) {
				if (target != null) {
					all.removeChild(target);
				}
			} else {
				if (target == null) {
					target = (Element) all.appendChild(all.getOwnerDocument().createElement("notifier"));
					id = String.valueOf(max + 1);
					target.setAttribute("id", id);
				}
				target.setAttribute("name", e.getAttribute("name"));
				target.setAttribute("method", e.getAttribute("method"));
				while (target.getFirstChild() != null) {
					target.removeChild(target.getFirstChild());
				}
				for (Element c : StandInServer.children(e, null)) {
					target.appendChild(all.getOwnerDocument().importNode(c, true));
					if ("weeklyschedule".equals(c.getTagName())) {
						target.setAttribute("active", String.valueOf("true".equals(c.getAttribute("active"))));
					}
				}
			}
			ids.append(id).append(',');
		}
		return StandInServer.esc(ids.toString());
	}

	/** Nothing leaves this machine: a test is queued as pending, and the event log says so. */
	private static void testNotification(StandInServer server, State st, StandInServer.Session session, Element req) {
		List<Element> list = StandInServer.children(req, "notificationlist");
		StringBuilder sent = new StringBuilder();
		for (Element n : list.isEmpty() ? List.<Element>of() : StandInServer.children(list.get(0), "notification")) {
			String method = n.getAttribute("method");
			List<Element> part = StandInServer.children(n, method);
			String to = part.isEmpty() ? "" : part.get(0).getAttribute("address") + part.get(0).getAttribute("pagerid") + part.get(0).getAttribute("smsid");
			st.pending.add(method);
			sent.append("Test of notifier '").append(n.getAttribute("name")).append("' (").append(method).append(to.isEmpty() ? "" : " to " + to).append(") queued.\n");
		}
		if (sent.length() == 0) {
			session.reply(req, 406, "No notifier to test.");
			return;
		}
		for (Element log : server.logs.values()) {
			if ("1".equals(log.getAttribute("format"))) {
				appendLog(server, log, sent.toString().trim());
			}
		}
		session.reply(req, 202, StandInServer.esc(sent.toString().trim()));
	}

	private static void abort(State st, StandInServer.Session session, Element req, boolean tasks) {
		int n = 0;
		for (String m : new ArrayList<>(st.pending)) {
			if (tasks == "automate".equals(m) && (tasks || m.endsWith("pager"))) {
				st.pending.remove(m);
				n++;
			}
		}
		session.reply(req, 200, n + (tasks ? " pending tasks aborted." : " pending pages aborted."));
	}

	// ---------------------------------------------------------------- logs, tasks

	private static void editLogs(StandInServer server, State st, Element list) {
		for (Element e : list == null ? List.<Element>of() : StandInServer.children(list, "logfile")) {
			Element log = server.logs.get(e.getAttribute("id"));
			if ("true".equals(e.getAttribute("delete"))) {
				if (log != null) {
					server.logs.remove(e.getAttribute("id"));
					log.getParentNode().removeChild(log);
					logListUpdate(server, "KU_removelog", e.getAttribute("id"), "");
				}
				continue;
			}
			if (log == null) {
				log = server.data.getOwnerDocument().createElement("log");
				String id = "Ln" + st.nextId++;
				log.setAttribute("id", id);
				log.setAttribute("format", "0");
				server.data.appendChild(log);
				server.logs.put(id, log);
				log.setAttribute("name", e.getAttribute("name"));
				logListUpdate(server, "KU_addlog", id, e.getAttribute("name"));
			} else if (!log.getAttribute("name").equals(e.getAttribute("name"))) {
				log.setAttribute("name", e.getAttribute("name"));
				logListUpdate(server, "KU_renamelog", log.getAttribute("id"), e.getAttribute("name"));
			}
			for (int i = 0; i < LOG_SETTINGS.length; i += 2) {
				if (e.hasAttribute(LOG_SETTINGS[i])) {
					log.setAttribute(LOG_SETTINGS[i], e.getAttribute(LOG_SETTINGS[i]));
				}
			}
		}
	}

	private static void logListUpdate(StandInServer server, String update, String id, String text) {
		for (StandInServer.Session s : server.sessions) {
			if (s.user != null && s.rawExtension == null) {
				s.send("<" + update + StandInServer.attr("name", id) + StandInServer.attr("user", s.user.isEmpty() ? "(GUEST)" : s.user)
						+ ">" + StandInServer.esc(text) + "</" + update + ">");
			}
		}
	}

	static void appendLog(StandInServer server, Element log, String text) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text;
		Element l = log.getOwnerDocument().createElement("line");
		l.setTextContent(line);
		log.appendChild(l);
		for (StandInServer.Session s : server.sessions) {
			if (s.openLogs.contains(log.getAttribute("id"))) {
				s.send("<KU_log name=\"" + log.getAttribute("id") + "\">" + StandInServer.esc(line + "\n") + "</KU_log>");
			}
		}
	}

	private static void debugLine(StandInServer server, String text) {
		for (Element log : server.logs.values()) {
			if ("Debug".equals(log.getAttribute("name"))) {
				appendLog(server, log, text);
			}
		}
	}

	private static Element tasks(StandInServer server, State st, String tag) {
		List<Element> t = StandInServer.children(st.block, tag);
		return t.isEmpty() ? (Element) st.block.appendChild(server.data.getOwnerDocument().createElement(tag)) : t.get(0);
	}

	/** Turns a task of the AutoMate server into a configured one, or changes a configured one. */
	private static void editTask(StandInServer server, State st, StandInServer.Session session, Element req) {
		Element conf = tasks(server, st, "automateconftasklist");
		Element task = null;
		for (Element t : StandInServer.children(conf, "automateconftask")) {
			task = t.getAttribute("key").equals(req.getAttribute("key")) ? t : task;
		}
		if (task == null) {
			session.reply(req, 404, "No task " + StandInServer.esc(req.getAttribute("key")));
			return;
		}
		for (String a : new String[] {"enabled", "byId", "password", "taskId", "path"}) {
			task.setAttribute(a, req.getAttribute(a));
		}
		session.reply(req, 200, "OK");
		broadcast(server, "<KU_propertychange property=\"automateconftasklist\"/>");
	}

	/** Tries the AutoMate server's address (on this machine only). */
	private static void testAutomate(StandInServer.Session session, Element req) {
		String host = req.getAttribute("host");
		try {
			InetAddress a = InetAddress.getByName(host);
			if (!a.isLoopbackAddress()) {
				session.reply(req, 400, "The stand-in server reaches only 127.0.0.1, not " + StandInServer.esc(host) + ".");
				return;
			}
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(a, Integer.parseInt(req.getAttribute("port"))), 2000);
			}
			session.reply(req, 200, "Connected to " + StandInServer.esc(host + ":" + req.getAttribute("port")) + ".");
		} catch (Exception ex) {
			session.reply(req, 400, "Cannot reach " + StandInServer.esc(host + ":" + req.getAttribute("port") + ": " + ex.getMessage()));
		}
	}

	// ---------------------------------------------------------------- clients, diagnostics

	private static String address(StandInServer.Session s) {
		return s.socket.getInetAddress().getHostAddress();
	}

	private static String id(State st, StandInServer.Session s) {
		Integer id = st.ids.get(s);
		if (id == null) {
			id = st.nextId++;
			st.ids.put(s, id);
		}
		return id.toString();
	}

	private static String clientsXml(StandInServer server, State st) {
		StringBuilder b = new StringBuilder();
		for (StandInServer.Session s : server.sessions) {
			if (s.user != null && s.rawExtension == null) { // an extension's raw stream is no client of the server
				b.append("<client").append(StandInServer.attr("connectionid", id(st, s)))
						.append(StandInServer.attr("name", s.user.isEmpty() ? "(guest)" : s.user)).append(StandInServer.attr("address", address(s)))
						.append(StandInServer.attr("logon", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(st.logon.getOrDefault(s, 0L)))))
						.append(" license=\"false\"/>");
			}
		}
		return b.toString();
	}

	/** A connection has ended: the other clients learn that the client table changed. */
	static void sessionEnded(StandInServer server) {
		synchronized (server) {
			noteClients(server, state(server));
		}
	}

	/** Announces the client table when the logged-in connections change. */
	private static void noteClients(StandInServer server, State st) {
		StringBuilder now = new StringBuilder();
		for (StandInServer.Session s : server.sessions) {
			if (s.user != null && s.rawExtension == null) {
				now.append(id(st, s)).append(s.user).append(',');
			}
		}
		if (!now.toString().equals(st.clients)) {
			st.clients = now.toString();
			broadcast(server, "<KU_propertychange property=\"remoteserver.clienttable\"/>");
		}
	}

	/** The commands of Server Command..., answered from the stand-in's state. */
	private static void rawCommand(StandInServer server, State st, StandInServer.Session session, Element req, String cmd) {
		if (!isAdmin(server, session)) {
			session.reply(req, 401, "Only an administrator may send server commands.");
			return;
		}
		String[] w = cmd.split("\\s+");
		StringBuilder b = new StringBuilder();
		switch (w[0].toLowerCase()) {
		case "help": b.append("help, version, maps, users, clients, debug, get PROPERTY, killconnection ID"); break;
		case "get": b.append(w.length > 1 && server.properties.containsKey(w[1]) ? server.properties.get(w[1]) : ""); break;
		case "version": b.append(server.properties.get("version")); break;
		case "maps":
			for (Element m : server.maps.values()) {
				b.append(m.getAttribute("id")).append(' ').append(m.getAttribute("name")).append(' ').append(server.mapStatus(m)).append('\n');
			}
			break;
		case "users":
			for (Element u : server.users.values()) {
				b.append(u.getAttribute("name")).append(' ').append(u.getAttribute("privs")).append('\n');
			}
			break;
		case "clients":
			for (StandInServer.Session s : server.sessions) {
				if (s.user != null && s.rawExtension == null) {
					b.append(id(st, s)).append(' ').append(s.user.isEmpty() ? "(guest)" : s.user).append(' ').append(address(s)).append('\n');
				}
			}
			break;
		case "debug": b.append("on: ").append(String.join(", ", st.debugOn)); break;
		case "killconnection":
			for (StandInServer.Session s : server.sessions) {
				if (w.length > 1 && id(st, s).equals(w[1])) {
					s.close();
					b.append("Connection ").append(w[1]).append(" closed.");
				}
			}
			if (b.length() == 0) {
				session.reply(req, 404, "No connection " + StandInServer.esc(w.length > 1 ? w[1] : ""));
				return;
			}
			session.reply(req, 200, StandInServer.esc(b.toString()));
			noteClients(server, st);
			return;
		default:
			session.reply(req, 400, "Unknown command: " + StandInServer.esc(w[0]) + " (try help)");
			return;
		}
		session.reply(req, 200, StandInServer.esc(b.toString().trim()));
	}

	private static void debug(StandInServer server, State st, StandInServer.Session session, Element req) {
		if (!isAdmin(server, session)) {
			session.reply(req, 401, "Only an administrator may change the server's debugging.");
			return;
		}
		if ("details".equals(req.getAttribute("command"))) {
			String log = req.getAttribute("log");
			boolean known = false;
			for (Element d : StandInServer.children(st.block, "details")) {
				known |= d.getAttribute("name").equals(log);
			}
			if (!known) {
				session.reply(req, 404, "No such debug log: " + StandInServer.esc(log));
				return;
			}
			boolean on = st.debugOn.add(log) || !st.debugOn.remove(log);
			st.debugAddress = req.getAttribute("address");
			session.reply(req, 200, "OK");
			debugLine(server, log + " debugging " + (on ? "on" : "off") + (st.debugAddress.isEmpty() ? "" : " for " + st.debugAddress));
		} else if ("remote".equals(req.getAttribute("command"))) {
			// A reverse connection: the stand-in calls the client and serves it there.
			String address = req.getAttribute("address");
			if (!"127.0.0.1".equals(address) && !"localhost".equals(address)) {
				session.reply(req, 406, "The stand-in server connects only to 127.0.0.1.");
				return;
			}
			try {
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(req.getAttribute("port"))), 3000);
				StandInServer.Session s = server.new Session(socket);
				st.remote.put(s, session.user);
				server.sessions.add(s);
				Thread t = new Thread(s, "standin-remote");
				t.setDaemon(true);
				t.start();
				session.reply(req, 200, "Connected to 127.0.0.1:" + StandInServer.esc(req.getAttribute("port")) + ".");
			} catch (Exception ex) {
				session.reply(req, 400, StandInServer.esc("Cannot connect to 127.0.0.1:" + req.getAttribute("port") + ": " + ex.getMessage()));
			}
		} else {
			session.reply(req, 406, "Unknown debug command: " + StandInServer.esc(req.getAttribute("command")));
		}
	}

	/** 200 if the stand-in's own version may run the one asked about, 420 if it is newer. */
	private static void checkUpgrade(StandInServer server, StandInServer.Session session, Element req) {
		String[] own = server.properties.getOrDefault("version", "0").split("\\.");
		int[] asked = {num(req.getAttribute("major")), num(req.getAttribute("minor")), num(req.getAttribute("update"))};
		int cmp = 0;
		for (int i = 0; i < 3 && cmp == 0; i++) {
			cmp = Integer.compare(asked[i], i < own.length ? num(own[i]) : 0);
		}
		if (cmp > 0) {
			session.reply(req, 420, "This server (version " + StandInServer.esc(String.join(".", own)) + ") has no licence for a newer version.");
		} else {
			session.reply(req, 200, "OK");
		}
	}

	private static int num(String s) {
		return s.matches("\\d+") ? Integer.parseInt(s) : 0;
	}

	// ---------------------------------------------------------------- XML

	/** An element with its text, as the client reads it. */
	static String ser(Node n) {
		if (n.getNodeType() == Node.TEXT_NODE) {
			return StandInServer.esc(n.getNodeValue());
		}
		if (n.getNodeType() != Node.ELEMENT_NODE) {
			return "";
		}
		Element e = (Element) n;
		StringBuilder b = new StringBuilder("<").append(e.getTagName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			b.append(StandInServer.attr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue()));
		}
		return b.append('>').append(inner(e)).append("</").append(e.getTagName()).append('>').toString();
	}

	/** The content of an element: its elements, or its text if it has none. */
	static String inner(Element e) {
		StringBuilder b = new StringBuilder();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE || c.getNodeType() == Node.TEXT_NODE && !c.getNodeValue().isBlank()) {
				b.append(ser(c));
			}
		}
		return b.toString();
	}
}
