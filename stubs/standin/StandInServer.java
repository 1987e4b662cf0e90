/*
 * STAND-IN: a small stand-in for the monitoring server that the client talks to. The real server
 * is a separate program these machines don't have; this one listens on 127.0.0.1 only and
 * answers the client's "Kali" requests from the data file it loads at start (stubs/data.xml):
 * the map list, map status, a map's graph, device list, interface list, status popups, device
 * info, the event log, server properties and users; each area's requests go first to its own
 * class (MapRequests, DeviceRequests, ChartRequests, ExtensionRequests, SettingsRequests), whose
 * edits change that data and are pushed to the clients that have the object open. A timer
 * changes a device's status now and then and pushes it. Guest login and the named users of the data file are supported (the
 * client's challenge scheme and DIGEST-MD5). The client's licence registration is always refused (408, a demo
 * session) and no server licence is reported. Requests it doesn't know get 599.
 *
 * Usage: java -cp target/classes standin.StandInServer --port 8181 --data stubs/data.xml [--flap SECONDS]
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class StandInServer {

	/** The loaded data: properties, users, colours, maps and logs, changed by edits. */
	final Map<String, String> properties = new ConcurrentHashMap<>();
	final Map<String, Element> users = new LinkedHashMap<>();
	final List<Element> colors = new ArrayList<>();
	final Map<String, Element> maps = new LinkedHashMap<>();
	final Map<String, Element> logs = new LinkedHashMap<>();
	final List<Session> sessions = new CopyOnWriteArrayList<>();
	final List<Element> extensions = new ArrayList<>();
	/** The data file's root: each area's handlers (MapRequests, DeviceRequests, ...) read their own elements from it. */
	final Element data;
	/** One-time passwords handed out for child connections, as "user:secret", each with the user who asked for it. */
	final Map<String, String> oneTimePasswords = new ConcurrentHashMap<>();
	private final ServerSocket serverSocket;
	private final SecureRandom random = new SecureRandom();
	/** The reports server's AES key: a report's address carries its request's hash encrypted with it. */
	private final String reportsKey = Base64.getEncoder().encodeToString(random.generateSeed(16));

	public StandInServer(int port, File data) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data);
		this.data = doc.getDocumentElement();
		for (Element e : children(this.data, null)) {
			switch (e.getTagName()) {
			case "property": properties.put(e.getAttribute("name"), e.getTextContent()); break;
			case "user": users.put(e.getAttribute("name").toLowerCase(), e); break;
			case "colors": colors.addAll(children(e, "color")); break;
			case "map": maps.put(e.getAttribute("id"), e); break;
			case "log": logs.put(e.getAttribute("id"), e); break;
			case "extensions": extensions.addAll(children(e, "extension")); break;
			default: break;
			}
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		int port = 8181, flap = 20;
		File data = new File("stubs/data.xml");
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[i + 1]); break;
			case "--data": data = new File(args[i + 1]); break;
			case "--flap": flap = Integer.parseInt(args[i + 1]); break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		StandInServer server = new StandInServer(port, data);
		System.out.println("stand-in server listening on 127.0.0.1:" + server.getPort());
		server.start(flap);
	}

	/** Accepts connections on a daemon thread and, if flapSeconds &gt; 0, starts the status timer. */
	public void start(int flapSeconds) {
		Thread acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Session s = new Session(serverSocket.accept());
					sessions.add(s);
					Thread t = new Thread(s, "standin-session");
					t.setDaemon(true);
					t.start();
				} catch (IOException ex) {
					// closed
				}
			}
		}, "standin-accept");
		acceptor.start();
		if (flapSeconds > 0) {
			Thread timer = new Thread(() -> {
				try {
					while (!serverSocket.isClosed()) {
						Thread.sleep(flapSeconds * 1000L);
						flapOneDevice();
					}
				} catch (InterruptedException ex) {
					// stop
				}
			}, "standin-status");
			timer.setDaemon(true);
			timer.start();
		}
	}

	public void stop() throws IOException {
		serverSocket.close();
		for (Session s : sessions) {
			s.close();
		}
	}

	// ---------------------------------------------------------------- data helpers

	static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	Element findMap(String idOrName) {
		Element map = maps.get(idOrName);
		if (map == null) {
			for (Element m : maps.values()) {
				if (m.getAttribute("name").equalsIgnoreCase(idOrName)) {
					return m;
				}
			}
		}
		return map;
	}

	Element findChild(Element map, String tag, String id) {
		for (Element e : children(map, tag)) {
			if (e.getAttribute("id").equals(id)) {
				return e;
			}
		}
		return null;
	}

	List<Element> devices(Element map) {
		List<Element> list = new ArrayList<>();
		for (Element v : children(map, "vertex")) {
			if ("device".equals(v.getAttribute("kind"))) {
				list.add(v);
			}
		}
		return list;
	}

	private static final List<String> SEVERITY = List.of("none", "unknown", "up", "warning", "alarm", "critical", "down");

	/** A map's status is the worst status of its devices. */
	String mapStatus(Element map) {
		String worst = "up";
		for (Element v : devices(map)) {
			String s = v.getAttribute("status");
			if (SEVERITY.indexOf(s) > SEVERITY.indexOf(worst)) {
				worst = s;
			}
		}
		return worst;
	}

	String mapStatusAttributes(Element map) {
		return mapStatusAttributes(map, null);
	}

	/** The map's status counts; editable for a session whose user may edit maps. */
	String mapStatusAttributes(Element map, Session session) {
		int[] count = new int[SEVERITY.size()];
		for (Element v : devices(map)) {
			int i = SEVERITY.indexOf(v.getAttribute("status"));
			count[Math.max(i, 1)]++;
		}
		String status = mapStatus(map);
		return "status=\"" + status + "\" noackstatus=\"" + status + "\" editable=\""
				+ (session != null && MapRequests.mayEdit(this, session)) + "\" down=\"" + count[6]
				+ "\" crit=\"" + count[5] + "\" alarm=\"" + count[4] + "\" warn=\"" + count[3] + "\" okay=\""
				+ count[2] + "\" unk=\"" + count[1] + "\" ack=\"0\"";
	}

	/** Every few seconds one device of a running map goes down or comes back up, and the clients hear of it. */
	synchronized void flapOneDevice() {
		List<Element> all = new ArrayList<>();
		for (Element m : maps.values()) {
			if (MapRequests.running(m)) {
				all.addAll(devices(m));
			}
		}
		if (all.isEmpty()) {
			return;
		}
		Element v = all.get(random.nextInt(all.size()));
		String status = "down".equals(v.getAttribute("status")) ? "up" : "down";
		setStatus(v, status);
	}

	synchronized void setStatus(Element v, String status) {
		v.setAttribute("status", status);
		// A new status ends the acknowledgement of the old one: the device's and its alarm points'.
		v.removeAttribute("ack");
		for (Element block : children(data, "devicedata")) {
			for (Element p : children(block, "alarmpoint")) {
				if (p.getAttribute("device").equals(v.getAttribute("id"))) {
					p.setAttribute("acked", "false");
				}
			}
		}
		Element map = (Element) v.getParentNode();
		String mapId = map.getAttribute("id");
		String line = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()) + " "
				+ v.getAttribute("label") + " " + status.toUpperCase();
		for (Element log : logs.values()) {
			if ("1".equals(log.getAttribute("format"))) {
				Element l = log.getOwnerDocument().createElement("line");
				l.setTextContent(line);
				log.appendChild(l);
				for (Session s : sessions) {
					if (s.openLogs.contains(log.getAttribute("id"))) {
						s.send("<KU_log name=\"" + log.getAttribute("id") + "\">" + esc(line + "\n") + "</KU_log>");
					}
				}
			}
		}
		for (Session s : sessions) {
			if (s.openMaps.contains(mapId)) {
				s.send("<KU_statuschange name=\"" + mapId + "\" status=\"" + status + "\"" + DeviceRequests.soundAttributes(this) + ">" + v.getAttribute("id") + ",</KU_statuschange>");
			}
			if (s.openStatus.contains(mapId)) {
				s.send("<KU_mapstatuschange name=\"" + mapId + "\" " + mapStatusAttributes(map, s) + "/>");
			}
			if (MapRequests.running(map) && s.deviceListOpen(mapId)) {
				s.send("<KU_devicechange>" + deviceXml(map, v) + "</KU_devicechange>");
			}
			if (s.openPopups.contains(mapId + " " + v.getAttribute("id"))) {
				s.send("<KU_popupchange" + attr("name", mapId) + attr("target", v.getAttribute("id")) + ">" + popupXml(v) + "</KU_popupchange>");
			}
		}
	}

	/** A device's status window: its name, status and address. */
	String popupXml(Element v) {
		return "<popup" + attr("name", v.getAttribute("label")) + ">" + esc("\\B\\Name:\\P\\ " + v.getAttribute("label") + "\n\\B\\Status:\\P\\ "
				+ v.getAttribute("status").toUpperCase() + "\n\\B\\Address:\\P\\ " + v.getAttribute("address")) + "</popup>";
	}

	// ---------------------------------------------------------------- replies built from the data

	/** ASCII only: the client reads bytes as ISO-8859-1, so everything else goes as &amp;#N;. */
	static String esc(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<' || c == '>' || c == '&' || c == '"' || c == '\'' || c > 126 || (c < 32 && c != '\t')) {
				b.append("&#").append((int) c).append(';');
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	/** An element of the data file as the client reads it (attributes and children). */
	static String xml(Element e) {
		StringBuilder b = new StringBuilder("<").append(e.getTagName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			b.append(attr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue()));
		}
		b.append('>');
		for (Element c : children(e, null)) {
			b.append(xml(c));
		}
		return b.append("</").append(e.getTagName()).append('>').toString();
	}

	static String attr(String name, String value) {
		return " " + name + "=\"" + esc(value) + "\"";
	}

	String mapListXml() {
		StringBuilder b = new StringBuilder("<maplist>");
		for (Element m : maps.values()) {
			if (MapRequests.running(m)) {
				b.append("<map").append(attr("id", m.getAttribute("id"))).append(attr("name", m.getAttribute("name")))
						.append(attr("path", m.getAttribute("path"))).append("/>");
			}
		}
		return b.append("</maplist>").toString();
	}

	String vertexXml(Element v) {
		StringBuilder b = new StringBuilder("<vertex");
		for (String a : new String[] {"id", "imid", "kind", "status", "fg", "visible", "collection", "url"}) {
			if (v.hasAttribute(a)) {
				b.append(attr(a, v.getAttribute(a)));
			}
		}
		String shape = v.hasAttribute("shape") ? v.getAttribute("shape") : "rect";
		b.append(attr("ack", v.hasAttribute("ack") ? v.getAttribute("ack") : "false"))
				.append(attr("maint", v.hasAttribute("maint") ? v.getAttribute("maint") : "false")).append("><").append(shape)
				.append(attr("x", v.getAttribute("x"))).append(attr("y", v.getAttribute("y")));
		if ("wire".equals(shape)) {
			int x = Integer.parseInt(v.getAttribute("x")), y = Integer.parseInt(v.getAttribute("y"));
			b.append(attr("sx", "" + (x - 25))).append(attr("sy", "" + y)).append(attr("ex", "" + (x + 25))).append(attr("ey", "" + y));
		}
		for (String a : new String[] {"origin", "iconid"}) {
			if (v.hasAttribute(a)) {
				b.append(attr(a, v.getAttribute(a)));
			}
		}
		b.append("/><label").append(attr("pos", v.hasAttribute("pos") ? v.getAttribute("pos") : "bottom"));
		for (String a : new String[] {"font", "style", "size"}) {
			if (v.hasAttribute(a)) {
				b.append(attr(a, v.getAttribute(a)));
			}
		}
		if (v.hasAttribute("labelvisible")) {
			b.append(attr("visible", v.getAttribute("labelvisible")));
		}
		return b.append('>').append(esc(v.getAttribute("label"))).append("</label></vertex>").toString();
	}

	String edgeXml(Element e) {
		Element i = null; // the link's interface: its acknowledgement draws the halo, its maintenance the mark
		for (Element f : children((Element) e.getParentNode(), "interface")) {
			i = i == null && f.getAttribute("edge").equals(e.getAttribute("id")) ? f : i;
		}
		return "<edge" + attr("id", e.getAttribute("id")) + attr("start", e.getAttribute("start")) + attr("end", e.getAttribute("end"))
				+ (e.hasAttribute("visible") ? attr("visible", e.getAttribute("visible")) : "")
				+ "><line" + attr("width", e.getAttribute("width")) + attr("style", e.hasAttribute("style") ? e.getAttribute("style") : "solid")
				+ (i != null && i.hasAttribute("ack") ? attr("halo", "acknowledge") : "") + "/>" + (i != null && i.hasAttribute("maint")
				? "<mark" + attr("type", Long.parseLong("0" + i.getAttribute("maintend")) > 0 ? "clock" : "wrench") + attr("color", "acknowledge") + "/>" : "")
				+ "</edge>";
	}

	/** The graph as the session sees it: with a lock for a user who may edit. */
	String graphXml(Element map, Session session) {
		String graph = graphXml(map);
		return MapRequests.mayEdit(this, session) ? graph.replace("</colortable>", "</colortable><lock/>") : graph;
	}

	String graphXml(Element map) {
		StringBuilder b = new StringBuilder("<graph").append(attr("id", map.getAttribute("id")))
				.append(attr("imid", map.getAttribute("imid"))).append(attr("title", map.getAttribute("name")))
				.append(" bg=\"background\"><colortable>");
		for (Element c : colors) {
			b.append("<color").append(attr("name", c.getAttribute("name"))).append(attr("r", c.getAttribute("r")))
					.append(attr("g", c.getAttribute("g"))).append(attr("b", c.getAttribute("b"))).append("/>");
		}
		b.append("</colortable><pollinterval seconds=\"").append(map.hasAttribute("poll") ? map.getAttribute("poll")
				: properties.getOrDefault("pref.server.pollinterval", "30")).append("\"/>");
		for (Element v : children(map, "vertex")) {
			b.append(vertexXml(v));
		}
		StringBuilder refs = new StringBuilder();
		for (Element v : children(map, "vertex")) {
			refs.append("true".equals(v.getAttribute("reference")) ? v.getAttribute("id") + "," : "");
		}
		for (Element e : children(map, "edge")) {
			b.append(edgeXml(e));
		}
		return b.append(refs.length() > 0 ? "<reference>" + refs + "</reference>" : "").append("</graph>").toString();
	}

	String deviceXml(Element map, Element v) {
		StringBuilder b = new StringBuilder("<device").append(attr("id", v.getAttribute("id")))
				.append(attr("imid", v.getAttribute("imid"))).append(attr("name", v.getAttribute("label")))
				.append(attr("vertexid", v.getAttribute("id"))).append(attr("mapid", map.getAttribute("id")))
				.append(attr("status", v.getAttribute("status"))).append(attr("address", v.getAttribute("address")))
				.append(attr("probe", v.getAttribute("probe")))
				.append(attr("pollinterval", DeviceRequests.attribute(this, v, "pollinterval")))
				.append(attr("ack", Boolean.toString("true".equals(v.getAttribute("ack"))))).append(attr("maint", Boolean.toString("true".equals(v.getAttribute("maint"))))).append("><condition>").append(esc(v.getAttribute("status").toUpperCase()))
				.append("</condition>");
		for (Element i : children(map, "interface")) {
			if (i.getAttribute("vertex").equals(v.getAttribute("id"))) {
				b.append("<interfaceinfo").append(attr("id", i.getAttribute("id"))).append(attr("edge", i.getAttribute("edge")))
						.append(attr("name", i.getAttribute("name"))).append(attr("index", i.getAttribute("index")))
						.append(" ntf=\"0\"/>");
			}
		}
		return b.append("</device>").toString();
	}

	String deviceListXml(String mapId) {
		StringBuilder b = new StringBuilder("<devicelist>");
		for (Element m : maps.values()) {
			if ((mapId == null || mapId.isEmpty() || mapId.equals(m.getAttribute("id"))) && MapRequests.running(m)) {
				for (Element v : devices(m)) {
					b.append(deviceXml(m, v));
				}
			}
		}
		return b.append("</devicelist>").toString();
	}

	String interfaceListXml(Element map, String vertexIds) {
		StringBuilder b = new StringBuilder("<interfacelist").append(attr("map", map.getAttribute("id"))).append('>');
		for (Element i : children(map, "interface")) {
			if (vertexIds.isEmpty() || vertexIds.contains(i.getAttribute("vertex") + ",")) {
				b.append("<interface").append(attr("id", i.getAttribute("id"))).append(attr("edge", i.getAttribute("edge")))
						.append(attr("name", i.getAttribute("name"))).append(attr("svtx", vertexName(map, i.getAttribute("vertex"))))
						.append(attr("evtx", vertexName(map, i.getAttribute("peer")))).append(attr("index", i.getAttribute("index")))
						.append(attr("stat", DeviceRequests.stat(i))).append(attr("ipad", i.getAttribute("address")))
						.append(attr("vsbl", "" + !"false".equals(i.getAttribute("visible")))).append("/>");
			}
		}
		return b.append("</interfacelist>").toString();
	}

	/** A link's end by its device's name, as the interface enumeration names it (the id of a vertex gone). */
	String vertexName(Element map, String id) {
		Element v = findChild(map, "vertex", id);
		return v == null ? id : v.getAttribute("label");
	}

	String logText(Element log, int lines) {
		List<Element> all = children(log, "line");
		StringBuilder b = new StringBuilder();
		for (Element l : all.subList(Math.max(0, all.size() - Math.max(lines, 1)), all.size())) {
			b.append(l.getTextContent()).append('\n');
		}
		return b.toString();
	}

	/** The client's own hex form of a digest: each signed byte in hex, in groups of four. */
	static String clientHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(Integer.toHexString(b[i]));
			sb.append(i % 4 == 3 ? "  " : (i + 1 < b.length ? " " : ""));
		}
		return sb.toString();
	}

	static String expectedKey(String user, String password, String challenge) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		return clientHex(md5.digest(("response:" + user + password + challenge).getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * DIGEST-MD5 as the client computes it, from the directives of its response (nonce, cnonce, nc,
	 * digest-uri): the response it sends (prefix "AUTHENTICATE") or the rspauth it expects (prefix
	 * ""). The secret is MD5(user:realm:password); the stand-in offers no realm, so it is empty.
	 */
	static String digestResponse(String user, String password, Map<String, String> d, String prefix) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(md5.digest((user + "::" + password).getBytes(StandardCharsets.UTF_8)));
		String a1 = clientHex(md5.digest((":" + d.get("nonce") + ":" + d.get("cnonce")).getBytes(StandardCharsets.UTF_8)));
		String a2 = clientHex(md5.digest((prefix + ":" + d.get("digest-uri")).getBytes(StandardCharsets.UTF_8)));
		return clientHex(md5.digest((a1 + ":" + d.get("nonce") + ":" + d.get("nc") + ":" + d.get("cnonce") + ":"
				+ d.getOrDefault("qop", "auth") + ":" + a2).getBytes(StandardCharsets.UTF_8)));
	}

	// ---------------------------------------------------------------- one connection

	final class Session implements Runnable {
		final Socket socket;
		private OutputStream out;
		String user; // null until logged in, "" for the guest
		private String pendingUser, challenge, digestNonce;
		final Set<String> openMaps = ConcurrentHashMap.newKeySet();
		final Set<String> openStatus = ConcurrentHashMap.newKeySet();
		volatile boolean openStatusAll; // the session asked for every map's status, so new maps' too
		final Set<String> openLogs = ConcurrentHashMap.newKeySet();
		/** The status windows open, as "mapId vertexId". */
		final Set<String> openPopups = ConcurrentHashMap.newKeySet();
		final Set<String> mapListUsers = ConcurrentHashMap.newKeySet(); // each user whose map list this session opened
		/** The maps whose device list this session opened, "" for the list of all maps. */
		final Set<String> deviceLists = ConcurrentHashMap.newKeySet();
		String rawExtension;

		Session(Socket socket) {
			this.socket = socket;
		}

		/** Whether this session's open device lists show the map's devices. */
		boolean deviceListOpen(String mapId) {
			return deviceLists.contains("") || deviceLists.contains(mapId);
		}

		void close() {
			sessions.remove(this);
			try {
				socket.close();
			} catch (IOException ex) {
				// already closed
			}
		}

		synchronized void send(String message) {
			try {
				out.write(message.getBytes(StandardCharsets.US_ASCII));
				out.flush();
			} catch (IOException ex) {
				close();
			}
		}

		void reply(Element req, int code, String value) {
			send("<KR id=\"" + req.getAttribute("id") + "\" response=\"" + code + "\">" + value + "</KR>");
		}

		@Override
		public void run() {
			try {
				out = socket.getOutputStream();
				PushbackInputStream in = new PushbackInputStream(socket.getInputStream());
				int first = in.read();
				if (first == 0x16 || first < 0) {
					return; // a TLS handshake: the client falls back to plain TCP
				}
				in.unread(first);
				Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
				String element;
				while ((element = nextElement(reader)) != null) {
					Element req = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(element.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
					if ("KC_quit".equals(req.getTagName())) {
						return;
					}
					System.out.println("stand-in: " + req.getTagName() + " " + req.getAttribute("name"));
					synchronized (StandInServer.this) {
						handle(req);
					}
					if (rawExtension != null) {
						ExtensionRequests.stream(StandInServer.this, this, rawExtension, reader, in, out);
						return;
					}
				}
			} catch (Exception ex) {
				System.err.println("stand-in: connection ended: " + ex);
			} finally {
				close();
				SettingsRequests.sessionEnded(StandInServer.this);
			}
		}

		/** One top-level element of the unframed stream, or null at the end. */
		private String nextElement(Reader r) throws IOException {
			StringBuilder b = new StringBuilder();
			int depth = 0, c;
			boolean started = false;
			while ((c = r.read()) >= 0) {
				if (!started && c != '<') {
					continue; // white space between elements
				}
				started = true;
				b.append((char) c);
				if (c == '<') {
					int kind = r.read();
					b.append((char) kind);
					char quote = 0;
					int prev = kind;
					while ((c = r.read()) >= 0) {
						b.append((char) c);
						if (quote != 0) {
							if (c == quote) {
								quote = 0;
							}
						} else if (c == '"' || c == '\'') {
							quote = (char) c;
						} else if (c == '>') {
							break;
						}
						prev = c;
					}
					if (kind == '/') {
						depth--;
					} else if (prev != '/') {
						depth++;
					}
					if (depth == 0) {
						return b.toString();
					}
				}
			}
			return null;
		}

		private void handle(Element req) throws Exception {
			String tag = req.getTagName();
			String name = req.getAttribute("name");
			// A DIGEST-MD5 login names its user only in its response, so it is no guest's login.
			if (tag.equals("KC_login") && "DIGEST-MD5".equals(req.getAttribute("auth"))) {
				login(req);
				return;
			}
			// Each area's requests first; what none of them takes is answered below.
			// (Access rules, kept as map attributes, are the settings area's before the devices' attributes.)
			if (SettingsRequests.accessRules(StandInServer.this, this, req) || MapRequests.handle(StandInServer.this, this, req) || DeviceRequests.handle(StandInServer.this, this, req)
					|| ChartRequests.handle(StandInServer.this, this, req) || ExtensionRequests.handle(StandInServer.this, this, req)
					|| SettingsRequests.handle(StandInServer.this, this, req)) {
				return;
			}
			if (tag.startsWith("KE_")) {
				edit(req, tag.substring(3));
				return;
			}
			switch (tag) {
			case "KC_version": reply(req, 200, "2.9"); break;
			case "KC_getproperty": getProperty(req, name); break;
			case "KC_setproperty":
				if ("clientid".equals(name)) {
					reply(req, 408, "This client is not registered; the session runs as a demo session.");
				} else {
					if (!"locale".equals(name) && !"clientversion".equals(name)) {
						properties.put(name, req.getTextContent());
					}
					reply(req, 200, "OK");
				}
				break;
			case "KC_login": login(req); break;
			case "KC_authenticate": authenticate(req); break;
			case "KC_logout": user = ""; reply(req, 200, "OK"); break; // the session goes on as the guest's
			case "KC_openmaplist": mapListUsers.add(req.getAttribute("user").toLowerCase()); reply(req, 200, mapListXml()); break;
			case "KC_openmapstatus": {
				Element map = findMap(name);
				if (map == null) {
					reply(req, 404, "Map not found: " + esc(name));
				} else {
					openStatus.add(map.getAttribute("id"));
					reply(req, 200, "<mapstatus status=\"" + mapStatus(map) + "\"/>");
				}
				break;
			}
			case "KC_openmap": {
				Element map = findMap(name);
				if (map == null) {
					reply(req, 404, "Map not found: " + esc(name));
				} else {
					openMaps.add(map.getAttribute("id"));
					reply(req, 200, graphXml(map));
				}
				break;
			}
			case "KC_closemap": openMaps.remove(name); reply(req, 200, "OK"); break;
			case "KC_closemapstatus": openStatus.remove(name); reply(req, 200, "OK"); break;
			case "KC_opendevicelist": deviceLists.add(req.getAttribute("map")); reply(req, 200, deviceListXml(req.getAttribute("map"))); break;
			case "KC_closedevicelist": deviceLists.remove(req.getAttribute("map")); reply(req, 200, "OK"); break;
			case "KC_openinterfacelist": {
				Element map = findMap(name);
				if (map == null) {
					reply(req, 406, "Map not found: " + esc(name));
				} else {
					reply(req, 200, interfaceListXml(map, req.getTextContent()));
				}
				break;
			}
			case "KC_openpopup": {
				Element map = findMap(name);
				Element v = map == null ? null : findChild(map, "vertex", req.getAttribute("target"));
				if (v == null) {
					reply(req, 404, "No such device");
				} else {
					openPopups.add(map.getAttribute("id") + " " + v.getAttribute("id"));
					reply(req, 200, popupXml(v));
				}
				break;
			}
			case "KC_closepopup": openPopups.remove(name + " " + req.getAttribute("target")); reply(req, 200, "OK"); break;
			case "KC_opendeviceinfo": deviceInfo(req, name); break;
			case "KC_openloglist": {
				StringBuilder b = new StringBuilder("<loglist>");
				for (Element l : logs.values()) {
					b.append("<log").append(attr("id", l.getAttribute("id"))).append(attr("name", l.getAttribute("name")))
							.append(attr("format", l.getAttribute("format"))).append("/>");
				}
				reply(req, 200, b.append("</loglist>").toString());
				break;
			}
			case "KC_openlog": {
				Element log = logs.get(name);
				if (log == null) {
					reply(req, 404, "Log not found: " + esc(name));
				} else {
					openLogs.add(name);
					String lines = req.getAttribute("lines");
					reply(req, 200, esc(logText(log, lines.isEmpty() ? 500 : Integer.parseInt(lines))));
				}
				break;
			}
			case "KC_closelog": openLogs.remove(name); reply(req, 200, "OK"); break;
			case "KC_export": if (!ExportRequests.handle(StandInServer.this, this, req)) { export(req); } break;
			case "KC_import": importFile(req); break;
			case "KC_exportmap": exportMap(req); break;
			default:
				if (tag.equals("KC_openmapstatusall")) {
					openStatusAll = true;
					reply(req, 200, "OK");
					for (Element m : maps.values()) {
						openStatus.add(m.getAttribute("id"));
						send("<KU_mapstatuschange name=\"" + m.getAttribute("id") + "\" " + mapStatusAttributes(m, this) + "/>");
					}
				} else if (tag.startsWith("KC_close") || tag.equals("KC_acquirelock")
						|| tag.equals("KC_releaselock") || tag.equals("KC_openserversettings")) {
					reply(req, 200, "OK");
				} else {
					reply(req, 599, "Not implemented by the stand-in server: " + tag);
				}
			}
		}

		private void getProperty(Element req, String name) {
			if ("authtypes".equals(name)) {
				reply(req, 200, "ANONYMOUS,DIGEST-MD5");
			} else if ("privs".equals(name)) {
				Element u = user == null ? null : users.get(user.toLowerCase());
				reply(req, 200, u == null ? "" : esc(u.getAttribute("privs")));
			} else if ("serverextensions".equals(name)) {
				StringBuilder b = new StringBuilder("<extensionlist>");
				for (Element x : extensions) {
					b.append(xml(x));
				}
				reply(req, 200, b.append("</extensionlist>").toString());
			} else if ("temporaryotp".equals(name)) {
				String otp = "otp" + (random.nextLong() & Long.MAX_VALUE) + ":" + (random.nextLong() & Long.MAX_VALUE);
				oneTimePasswords.put(otp, user);
				reply(req, 200, otp);
			} else if ("pref.info.im.registration.licenses".equals(name)) {
				// No server licence is reported.
				reply(req, 200, "<preflist><pref key='" + name + "'></pref></preflist>");
			} else if (name.contains(",")) {
				StringBuilder b = new StringBuilder("<preflist>");
				for (String key : name.split(",")) {
					if (properties.containsKey(key)) {
						b.append("<pref key='").append(esc(key)).append("'>").append(esc(properties.get(key))).append("</pref>");
					}
				}
				reply(req, 200, b.append("</preflist>").toString());
			} else if ("reports.authkey".equals(name)) {
				reply(req, 200, reportsKey);
			} else if (properties.containsKey(name)) {
				reply(req, 200, esc(properties.get(name)));
			} else {
				reply(req, 599, "Unknown property: " + esc(name));
			}
		}

		private void login(Element req) {
			String who = req.getAttribute("user");
			if ("TEMPORARYOTP".equals(req.getAttribute("auth"))) {
				// A child connection logs in with the user part of a one-time password, as the user who asked for it.
				String otp = null;
				for (String candidate : oneTimePasswords.keySet()) {
					if (candidate.startsWith(who + ":")) {
						otp = candidate;
					}
				}
				String asker = otp == null ? null : oneTimePasswords.remove(otp);
				if (asker != null) {
					user = asker;
					reply(req, 200, "OK");
				} else {
					reply(req, 305, "Unknown one-time password.");
				}
			} else if ("DIGEST-MD5".equals(req.getAttribute("auth"))) {
				// The user is named in the response to this challenge.
				digestNonce = Long.toHexString(random.nextLong());
				reply(req, 301, esc("nonce=\"" + digestNonce + "\",qop=\"auth\",charset=utf-8,algorithm=md5-sess"));
			} else if (who.isEmpty()) {
				user = "";
				reply(req, 200, "OK");
			} else if (users.containsKey(who.toLowerCase())) {
				pendingUser = who;
				challenge = Long.toString(random.nextLong() & Long.MAX_VALUE);
				reply(req, 301, challenge);
			} else {
				reply(req, 303, "Unknown user: " + esc(who));
			}
		}

		private void authenticate(Element req) throws Exception {
			if (digestNonce != null) {
				// k=v or k="v", joined by commas; the unquoted response runs to the end, spaces and all.
				Map<String, String> d = new LinkedHashMap<>();
				Matcher m = Pattern.compile("([a-z-]+)=(?:\"([^\"]*)\"|([^,]*))").matcher(req.getTextContent());
				while (m.find()) {
					d.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
				}
				Element u = users.get(d.getOrDefault("username", "").toLowerCase());
				if (u != null && digestNonce.equals(d.get("nonce"))
						&& digestResponse(d.get("username"), u.getAttribute("password"), d, "AUTHENTICATE").equals(d.get("response"))) {
					user = u.getAttribute("name");
					reply(req, 200, "rspauth=" + digestResponse(d.get("username"), u.getAttribute("password"), d, ""));
					pushMapStatus();
				} else {
					reply(req, 305, "Incorrect password.");
				}
				digestNonce = null;
				return;
			}
			String who = req.getAttribute("user").isEmpty() ? pendingUser : req.getAttribute("user");
			Element u = who == null ? null : users.get(who.toLowerCase());
			if (u != null && challenge != null
					&& expectedKey(who, u.getAttribute("password"), challenge).equals(req.getTextContent())) {
				user = who;
				challenge = null;
				reply(req, 200, "OK");
				pushMapStatus();
			} else {
				reply(req, 305, "Incorrect password.");
			}
		}

		/** After a login the maps whose status this session follows tell whether the new user may edit them. */
		private void pushMapStatus() {
			for (String id : openStatus) {
				if (maps.containsKey(id)) {
					send("<KU_mapstatuschange name=\"" + id + "\" " + mapStatusAttributes(maps.get(id), this) + "/>");
				}
			}
		}

		private void deviceInfo(Element req, String name) {
			Element map = findMap(name);
			StringBuilder b = new StringBuilder("<deviceinfolist>");
			String ids = req.getTextContent();
			if (map != null) {
				for (Element v : devices(map)) {
					if (ids.contains(v.getAttribute("id") + ",")) {
						b.append("<deviceinfo").append(attr("target", v.getAttribute("id"))).append(attr("deviceid", v.getAttribute("id")))
								.append(attr("label", v.getAttribute("label"))).append(attr("address", v.getAttribute("address")))
								.append(attr("probe", v.getAttribute("probe"))).append(attr("imid", v.getAttribute("imid")))
								.append(attr("poll", properties.getOrDefault("pref.server.pollinterval", "30"))).append(DeviceRequests.deviceInfo(StandInServer.this, v));
					}
				}
			}
			reply(req, 200, b.append("</deviceinfolist>").toString());
		}

		/** Exports the devices of all maps (or of the named ones) as a tab-separated file. */
		private void export(Element req) {
			StringBuilder b = new StringBuilder("MapName\tName\tAddress\tStatus\n");
			String which = req.getAttribute("name");
			boolean namesMaps = false;
			for (Element m : maps.values()) {
				namesMaps |= which.contains(m.getAttribute("id"));
			}
			for (Element m : maps.values()) {
				if (!namesMaps || which.contains(m.getAttribute("id"))) {
					for (Element v : devices(m)) {
						b.append(m.getAttribute("name")).append('\t').append(v.getAttribute("label")).append('\t')
								.append(v.getAttribute("address")).append('\t').append(v.getAttribute("status")).append('\n');
					}
				}
			}
			// The file goes under the name the request gave, which the client redirects.
			reply(req, 200, "<base64" + attr("name", namesMaps || which.isEmpty() ? "export.txt" : which) + ">"
					+ Base64.getEncoder().encodeToString(b.toString().getBytes(StandardCharsets.UTF_8)) + "</base64>");
		}

		/** Exports a map as the XML of its graph. */
		private void exportMap(Element req) {
			Element map = findMap(req.getAttribute("name"));
			if (map == null) {
				reply(req, 404, "Map not found: " + esc(req.getAttribute("name")));
				return;
			}
			reply(req, 200, "<base64" + attr("name", map.getAttribute("name") + ".xml") + ">"
					+ Base64.getEncoder().encodeToString(graphXml(map).getBytes(StandardCharsets.UTF_8)) + "</base64>");
		}

		/**
		 * Imports a tab-separated file of the export's form (a header line naming the columns
		 * MapName, Name, Address, Status): each row updates the device of that name on that map,
		 * or adds it.
		 */
		private void importFile(Element req) {
			Element file = children(req, "base64").isEmpty() ? null : children(req, "base64").get(0);
			if (file == null) {
				reply(req, 406, "No file in the import request.");
				return;
			}
			String[] lines = new String(Base64.getMimeDecoder().decode(file.getTextContent().trim()), StandardCharsets.UTF_8).split("\r?\n");
			List<String> header = List.of(lines[0].split("\t"));
			int mapCol = header.indexOf("MapName"), nameCol = header.indexOf("Name");
			if (mapCol < 0 || nameCol < 0) {
				reply(req, 406, "The import file needs the columns MapName and Name.");
				return;
			}
			int rows = 0;
			for (int i = 1; i < lines.length; i++) {
				String[] f = lines[i].split("\t");
				Element map = f.length > Math.max(mapCol, nameCol) ? findMap(f[mapCol]) : null;
				if (map == null) {
					continue;
				}
				Element v = null;
				for (Element d : devices(map)) {
					if (d.getAttribute("label").equals(f[nameCol])) {
						v = d;
					}
				}
				boolean added = v == null;
				if (added) {
					v = map.getOwnerDocument().createElement("vertex");
					int n = children(map, "vertex").size() + 1;
					while (findChild(map, "vertex", map.getAttribute("id") + "-r" + n) != null) {
						n++; // after a removal the count can name an item still there
					}
					v.setAttribute("id", map.getAttribute("id") + "-r" + n);
					v.setAttribute("imid", map.getAttribute("imid") + n);
					v.setAttribute("kind", "device");
					v.setAttribute("shape", "rect");
					v.setAttribute("x", Integer.toString(60 * n));
					v.setAttribute("y", "320");
					v.setAttribute("label", f[nameCol]);
					v.setAttribute("status", "unknown");
					v.setAttribute("probe", "Ping/Echo");
					map.appendChild(v);
				}
				String status = v.getAttribute("status");
				for (int c = 0; c < f.length && c < header.size(); c++) {
					if ("Address".equals(header.get(c))) {
						v.setAttribute("address", f[c]);
					} else if ("Status".equals(header.get(c))) {
						status = f[c];
					}
				}
				// The clients with the map, the device list or the map's status open see the row as the map edits show theirs.
				if (!added && !status.equals(v.getAttribute("status"))) {
					setStatus(v, status);
				} else {
					v.setAttribute("status", status);
					if (added) {
						MapRequests.push(StandInServer.this, map, null, "<KU_addvertex" + attr("name", map.getAttribute("id")) + ">" + vertexXml(v) + "</KU_addvertex>");
					}
					for (Session s : sessions) {
						if (MapRequests.running(map) && s.deviceListOpen(map.getAttribute("id"))) {
							String kind = added ? "KU_adddevice" : "KU_devicechange";
							s.send("<" + kind + ">" + deviceXml(map, v) + "</" + kind + ">");
						}
						if (added && s.openStatus.contains(map.getAttribute("id"))) {
							s.send("<KU_mapstatuschange name=\"" + map.getAttribute("id") + "\" " + mapStatusAttributes(map, s) + "/>");
						}
					}
				}
				rows++;
			}
			reply(req, 200, "Imported " + rows + " rows.");
		}

		/** Applies an edit to the data, answers it, and pushes it to the other clients of the map. */
		private void edit(Element req, String edit) {
			String mapId = req.getAttribute("name");
			Element map = findMap(mapId);
			if (map == null) {
				reply(req, 404, "Map not found: " + esc(mapId));
				return;
			}
			String value = req.getTextContent();
			for (String id : value.split(",")) {
				Element v = findChild(map, "vertex", id.trim());
				if (v == null) {
					continue;
				}
				if ("translate".equals(edit)) {
					v.setAttribute("x", Integer.toString(Integer.parseInt(v.getAttribute("x")) + Integer.parseInt(req.getAttribute("dx"))));
					v.setAttribute("y", Integer.toString(Integer.parseInt(v.getAttribute("y")) + Integer.parseInt(req.getAttribute("dy"))));
				} else if ("removevertex".equals(edit)) {
					map.removeChild(v);
				}
			}
			reply(req, 200, "OK");
			StringBuilder update = new StringBuilder("<KU_").append(edit);
			NamedNodeMap attrs = req.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				if (!"id".equals(attrs.item(i).getNodeName())) {
					update.append(attr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue()));
				}
			}
			update.append('>').append(esc(value)).append("</KU_").append(edit).append('>');
			for (Session s : sessions) {
				if (s != this && s.openMaps.contains(map.getAttribute("id"))) {
					s.send(update.toString());
				}
			}
		}
	}
}
