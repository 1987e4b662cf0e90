/*
 * STAND-IN: part of the stand-in monitoring server (see StandInServer): the extension requests: the flows and switches extensions.
 * StandInServer's dispatch calls handle() first for every request.
 *
 * The data file's <extensions> lists the server's extensions. An extension's jar (its "client")
 * is sent as the client's extension cache asks for it: the build makes it next to the stand-in's
 * classes (target/<artifact>-<jar name>). Running an extension turns the connection into that
 * extension's own stream: the flows extension (standin.flows.FlowsExtension) sends one command
 * line and gets its answer; the switches extension (the client's own com.dalteren.switches) speaks
 * its packet protocol, answered from the data file's <layer2> (switches, their ports, the
 * endpoints seen on them, VLANs). KC_layer2poll and KC_layer2stop start and stop the (pretended)
 * layer-2 poll, whose time the switches stream reports.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

final class ExtensionRequests {
	private ExtensionRequests() {
	}

	/** Answers the request if it is one of this area's; false lets the dispatch go on. */
	static boolean handle(StandInServer server, StandInServer.Session session, Element req) {
		switch (req.getTagName()) {
		case "KC_runextension": {
			String id = req.getAttribute("extension");
			if (extension(server, id) == null) {
				session.reply(req, 404, "No such extension: " + StandInServer.esc(id));
			} else {
				// From here on the socket carries the extension's own stream (see stream()). The answer
				// and <raw> go in one write, so that the client's reader, which stops at <raw>, reads
				// nothing of the stream after it.
				session.send("<KR id=\"" + req.getAttribute("id") + "\" response=\"200\">OK</KR><raw>");
				session.rawExtension = id;
			}
			return true;
		}
		case "KC_export": {
			if (!"extension".equals(req.getAttribute("type"))) {
				return false;
			}
			File jar = jar(req.getAttribute("name"));
			if (jar == null) {
				session.reply(req, 404, "No such extension file: " + StandInServer.esc(req.getAttribute("name")));
			} else {
				try {
					session.reply(req, 200, "<base64" + StandInServer.attr("name", req.getAttribute("name")) + ">"
							+ Base64.getEncoder().encodeToString(Files.readAllBytes(jar.toPath())) + "</base64>");
				} catch (IOException ex) {
					session.reply(req, 500, "Cannot read " + StandInServer.esc(jar.toString()));
				}
			}
			return true;
		}
		case "KC_layer2poll":
		case "KC_layer2stop": {
			Element layer2 = layer2(server);
			if (layer2 == null) {
				session.reply(req, 404, "Layer 2 is not installed.");
			} else {
				layer2.setAttribute("polling", Boolean.toString(req.getTagName().endsWith("poll")));
				layer2.setAttribute("polled", Long.toString(System.currentTimeMillis() / 1000));
				session.reply(req, 200, "OK");
			}
			return true;
		}
		default:
			return false;
		}
	}

	/** Runs the extension's stream on the connection; returns when it ends. */
	static void stream(StandInServer server, StandInServer.Session session, String id, Reader reader, InputStream in, OutputStream out)
			throws IOException {
		if (id.endsWith(".switches")) {
			switches(server, in, out);
		} else {
			flows(server, session, reader);
		}
	}

	private static Element extension(StandInServer server, String id) {
		for (Element x : server.extensions) {
			if (x.getAttribute("id").equals(id)) {
				return x;
			}
		}
		return null;
	}

	/** The built jar of the given name: target/ARTIFACT-NAME next to the stand-in's classes. */
	private static File jar(String name) {
		try {
			File dir = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
			File[] found = dir.listFiles((d, n) -> n.endsWith("-" + name));
			return name.isEmpty() || found == null || found.length == 0 ? null : found[0];
		} catch (Exception ex) {
			return null;
		}
	}

	private static Element layer2(StandInServer server) {
		List<Element> list = StandInServer.children(server.data, "layer2");
		return list.isEmpty() ? null : list.get(0);
	}

	// ---------------------------------------------------------------- flows

	/**
	 * The flows extension's stream: one command line in, its answer out, then the end. It knows
	 * "exporters" (the devices that could send flows) and "flows ADDRESS..." (the traffic on each
	 * link of the devices of those addresses or in those subnets, from the map's links and the time).
	 */
	private static void flows(StandInServer server, StandInServer.Session session, Reader reader) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = reader.read()) >= 0 && c != '\n'; ) {
			line.append((char) c);
		}
		String[] command = line.toString().trim().split("\\s+");
		StringBuilder answer = new StringBuilder();
		long minute = System.currentTimeMillis() / 60000;
		synchronized (server) {
			for (Element m : server.maps.values()) {
				for (Element v : server.devices(m)) {
					String address = v.getAttribute("address");
					if ("exporters".equals(command[0])) {
						answer.append(address).append('\t').append(v.getAttribute("label")).append('\n');
					} else if ("flows".equals(command[0]) && within(address, command)) {
						for (Element e : StandInServer.children(m, "edge")) {
							String peer = e.getAttribute("start").equals(v.getAttribute("id")) ? e.getAttribute("end")
									: e.getAttribute("end").equals(v.getAttribute("id")) ? e.getAttribute("start") : null;
							Element p = peer == null ? null : server.findChild(m, "vertex", peer);
							if (p != null) {
								String to = p.hasAttribute("address") ? p.getAttribute("address") : p.getAttribute("label");
								answer.append(address).append('\t').append(to).append('\t')
										.append(1000 * (minute % 97 + 1) * (e.getAttribute("id").hashCode() & 0xf)).append(" bytes\n");
							}
						}
					}
				}
			}
		}
		if (!"exporters".equals(command[0]) && !"flows".equals(command[0])) {
			answer.append("unknown flows command: ").append(line).append('\n');
		}
		session.send(answer.toString());
	}

	/** Whether the address is one of the command's addresses or in one of its subnets (ADDRESS/BITS). */
	private static boolean within(String address, String[] command) {
		for (String a : command) {
			String[] net = a.split("/");
			long mask = net.length > 1 ? 0xffffffffL << (32 - Integer.parseInt(net[1])) : -1;
			if (!address.isEmpty() && net[0].matches("[0-9.]+") && ((number(address) ^ number(net[0])) & mask) == 0) {
				return true;
			}
		}
		return false;
	}

	private static long number(String address) {
		long n = 0;
		for (String part : address.split("\\.")) {
			n = (n << 8) | Integer.parseInt(part);
		}
		return n;
	}

	// ---------------------------------------------------------------- switches

	private static final byte[] PROTOCOL_ID = {'D', 'W', (byte) 177};

	/** The switches packet stream: each request answered (command + 1) until GOODBYE or the end. */
	private static void switches(StandInServer server, InputStream in, OutputStream out) throws IOException {
		byte[] header = new byte[14];
		while (readFully(in, header)) {
			int command = (int) number(header, 4, 4);
			long id = number(header, 8, 4);
			byte[] payload = new byte[(int) number(header, 12, 2)];
			if (!readFully(in, payload)) {
				return;
			}
			Map<String, String> scalars = new LinkedHashMap<>();
			Map<String, List<String[]>> lists = new LinkedHashMap<>();
			decode(payload, scalars, lists);
			Map<String, String> answer = new LinkedHashMap<>();
			Map<String, List<String[]>> tables = new LinkedHashMap<>();
			synchronized (server) {
				switch (command) {
				case 0: return; // GOODBYE
				case 2: answer.put("data", scalars.get("data")); break; // ECHO
				case 4: answer.put("version", server.properties.getOrDefault("version", "")); break;
				case 52: answer.put("version", "1"); break; // PROTOCOL_VERSION: this one
				case 6: maps(server, tables); break;
				case 8: criteria(server, scalars.get("map"), answer, tables); break;
				case 10: endpoints(server, scalars, lists, tables); break;
				case 12: switchToSwitch(server, scalars.get("map"), tables); break;
				case 38: case 40: // POLL_NOW, ABORT_POLL
					layer2(server).setAttribute("polled", Long.toString(System.currentTimeMillis() / 1000));
					break;
				default:
					answer.put("error", "2");
					answer.put("info", "Unknown command " + command);
					answer.put("cmd", Integer.toString(command));
					command = 0; // answered as ERROR (1)
				}
			}
			if ((header[3] & 4) == 0) {
				write(out, command + 1, id, encode(answer, tables));
			}
		}
	}

	private static void maps(StandInServer server, Map<String, List<String[]>> tables) {
		List<String[]> rows = new ArrayList<>();
		rows.add(new String[] {"map", "name"});
		for (Element m : server.maps.values()) {
			if (!switchesOf(server, m.getAttribute("id")).isEmpty()) {
				rows.add(new String[] {m.getAttribute("id"), m.getAttribute("name")});
			}
		}
		tables.put("map", rows);
	}

	/** The switches of the map (all maps for ""), each {switch element, its device}. */
	private static List<Element[]> switchesOf(StandInServer server, String mapId) {
		List<Element[]> list = new ArrayList<>();
		for (Element s : StandInServer.children(layer2(server), "switch")) {
			for (Element m : server.maps.values()) {
				Element v = server.findChild(m, "vertex", s.getAttribute("device"));
				if (v != null && (mapId == null || mapId.isEmpty() || mapId.equals(m.getAttribute("id")))) {
					list.add(new Element[] {s, v});
				}
			}
		}
		return list;
	}

	/** The switch's ID: its address as eight hex digits. */
	private static String switchId(Element device) {
		StringBuilder b = new StringBuilder();
		for (String part : device.getAttribute("address").split("\\.")) {
			b.append(String.format("%02X", Integer.parseInt(part)));
		}
		return b.toString();
	}

	/** The criteria of a map: its switches and their ports, the vendors and their OUIs, the VLANs, each with its endpoint count. */
	private static void criteria(StandInServer server, String mapId, Map<String, String> answer, Map<String, List<String[]>> tables) {
		Element layer2 = layer2(server);
		answer.put("status", "0");
		answer.put("timestamp", layer2.hasAttribute("polled") ? layer2.getAttribute("polled") : Long.toString(System.currentTimeMillis() / 1000));
		List<String[]> switches = table("switch", "name", "address", "count", "flags");
		List<String[]> ports = table("switch", "port", "name", "alias", "count", "flags");
		Map<String, Integer> vendors = new LinkedHashMap<>(), ouis = new LinkedHashMap<>(), vlans = new LinkedHashMap<>();
		for (Element[] s : switchesOf(server, mapId)) {
			List<Element> seen = StandInServer.children(s[0], "endpoint");
			switches.add(new String[] {switchId(s[1]), s[1].getAttribute("label"), s[1].getAttribute("address"), Integer.toString(seen.size()), ""});
			for (Element p : StandInServer.children(s[0], "port")) {
				int count = 0;
				for (Element e : seen) {
					count += e.getAttribute("port").equals(p.getAttribute("index")) ? 1 : 0;
				}
				ports.add(new String[] {switchId(s[1]), p.getAttribute("index"), p.getAttribute("name"), p.getAttribute("alias"), Integer.toString(count), ""});
			}
			for (Element e : seen) {
				vendors.merge(e.getAttribute("vendor"), 1, Integer::sum);
				ouis.merge(e.getAttribute("vendor") + "\t" + e.getAttribute("mac").substring(0, 8), 1, Integer::sum);
				vlans.merge(e.getAttribute("vlan"), 1, Integer::sum);
			}
		}
		List<String[]> vendorRows = table("vendor", "name", "count", "flags");
		vendors.forEach((v, n) -> vendorRows.add(new String[] {v, v, n.toString(), ""}));
		List<String[]> ouiRows = table("vendor", "oui", "count", "flags");
		ouis.forEach((o, n) -> ouiRows.add(new String[] {o.split("\t")[0], o.split("\t")[1], n.toString(), ""}));
		List<String[]> vlanRows = table("vlan", "name", "subnet", "count", "flags");
		for (Element v : StandInServer.children(layer2, "vlan")) {
			if (vlans.containsKey(v.getAttribute("id"))) {
				vlanRows.add(new String[] {v.getAttribute("id"), v.getAttribute("name"), v.getAttribute("subnet"), vlans.get(v.getAttribute("id")).toString(), ""});
			}
		}
		tables.put("switch", switches);
		tables.put("port", ports);
		tables.put("vendor", vendorRows);
		tables.put("oui", ouiRows);
		tables.put("vlan", vlanRows);
	}

	/** The endpoints seen on the chosen switches, ports, vendors and VLANs that match the search (an address, name or MAC, of the endpoint or its switch). */
	private static void endpoints(StandInServer server, Map<String, String> scalars, Map<String, List<String[]>> lists, Map<String, List<String[]>> tables) {
		String search = scalars.getOrDefault("search", "").toLowerCase();
		List<String[]> rows = table("flags", "switch", "port", "alias", "mac", "ip", "hostname", "vlan", "vendor", "first", "last");
		int limit = Integer.parseInt(scalars.getOrDefault("limit", "0").isEmpty() ? "0" : scalars.get("limit"));
		for (Element[] s : switchesOf(server, scalars.get("map"))) {
			String sw = switchId(s[1]);
			for (Element e : StandInServer.children(s[0], "endpoint")) {
				Element port = null;
				for (Element p : StandInServer.children(s[0], "port")) {
					port = p.getAttribute("index").equals(e.getAttribute("port")) ? p : port;
				}
				String text = String.join(" ", e.getAttribute("ip"), e.getAttribute("hostname"), e.getAttribute("mac"),
						s[1].getAttribute("address"), s[1].getAttribute("label")).toLowerCase();
				if (chosen(lists, "switch", sw) && chosenPort(lists, sw, e.getAttribute("port")) && chosen(lists, "vendor", e.getAttribute("vendor"))
						&& chosen(lists, "vlan", e.getAttribute("vlan")) && text.contains(search) && (limit <= 0 || rows.size() <= limit)) {
					rows.add(new String[] {"", sw, e.getAttribute("port"), port == null ? "" : port.getAttribute("alias"), e.getAttribute("mac"),
							e.getAttribute("ip"), e.getAttribute("hostname"), e.getAttribute("vlan"), e.getAttribute("vendor"),
							e.getAttribute("first"), layer2(server).getAttribute("polled")});
				}
			}
		}
		tables.put("endpoint", rows);
	}

	private static boolean chosen(Map<String, List<String[]>> lists, String key, String value) {
		List<String[]> list = lists.get(key);
		if (list == null || list.size() < 2) {
			return true;
		}
		for (String[] row : list.subList(1, list.size())) {
			if (row[0].equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static boolean chosenPort(Map<String, List<String[]>> lists, String sw, String port) {
		List<String[]> list = lists.get("port");
		if (list == null || list.size() < 2) {
			return true;
		}
		for (String[] row : list.subList(1, list.size())) {
			if (row[0].equals(sw) && row[1].equals(port)) {
				return true;
			}
		}
		return false;
	}

	/** The links between switches: an endpoint of one switch that is another switch. */
	private static void switchToSwitch(StandInServer server, String mapId, Map<String, List<String[]>> tables) {
		List<String[]> rows = table("switch1", "port1", "vlan1", "switch2", "port2", "vlan2", "fdb", "cdp", "stp", "lldp");
		List<Element[]> switches = switchesOf(server, mapId);
		for (Element[] s : switches) {
			for (Element e : StandInServer.children(s[0], "endpoint")) {
				for (Element[] other : switches) {
					if (other != s && other[1].getAttribute("address").equals(e.getAttribute("ip"))) {
						rows.add(new String[] {switchId(s[1]), e.getAttribute("port"), e.getAttribute("vlan"), switchId(other[1]), "", "",
								"true", "false", "false", "false"});
					}
				}
			}
		}
		tables.put("switch_to_switch", rows);
	}

	private static List<String[]> table(String... columns) {
		List<String[]> rows = new ArrayList<>();
		rows.add(columns);
		return rows;
	}

	// The packet form: a 14-byte header ("DW" 177, flags, command, id, payload length), then the
	// payload: scalars "key 1 value 0", lists "_list 1 name 0", column names, rows, and a 0.

	private static boolean readFully(InputStream in, byte[] b) throws IOException {
		for (int n = 0, r; n < b.length; n += r) {
			if ((r = in.read(b, n, b.length - n)) < 0) {
				return false;
			}
		}
		return true;
	}

	private static long number(byte[] b, int at, int length) {
		long v = 0;
		for (int i = at; i < at + length; i++) {
			v = (v << 8) | (b[i] & 0xff);
		}
		return v;
	}

	private static void decode(byte[] p, Map<String, String> scalars, Map<String, List<String[]>> lists) {
		List<String> records = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < p.length; i++) {
			if (p[i] == 0) {
				records.add(new String(p, start, i - start, StandardCharsets.UTF_8));
				start = i + 1;
			}
		}
		for (int i = 0; i < records.size(); i++) {
			String[] f = records.get(i).split("\u0001", -1);
			if (f[0].equals("_list") && f.length > 1) {
				List<String[]> rows = new ArrayList<>();
				for (i++; i < records.size() && !records.get(i).isEmpty(); i++) {
					rows.add(records.get(i).split("\u0001", -1));
				}
				lists.put(f[1], rows);
			} else if (f.length > 1) {
				scalars.put(f[0], f[1]);
			}
		}
	}

	private static byte[] encode(Map<String, String> scalars, Map<String, List<String[]>> lists) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		scalars.forEach((k, v) -> b.writeBytes((k + "\u0001" + (v == null ? "" : v) + "\u0000").getBytes(StandardCharsets.UTF_8)));
		lists.forEach((k, rows) -> {
			b.writeBytes(("_list\u0001" + k + "\u0000").getBytes(StandardCharsets.UTF_8));
			for (String[] row : rows) {
				b.writeBytes((String.join("\u0001", row) + "\u0000").getBytes(StandardCharsets.UTF_8));
			}
			b.write(0);
		});
		return b.toByteArray();
	}

	/** Writes the payload as one or more packets, each at most 65535 bytes, all but the last flagged "more". */
	private static void write(OutputStream out, int command, long id, byte[] payload) throws IOException {
		int at = 0;
		do {
			int n = Math.min(65535, payload.length - at);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.writeBytes(PROTOCOL_ID);
			b.write(at + n < payload.length ? 1 : 0);
			for (long v : new long[] {command, id}) {
				b.write((int) (v >> 24));
				b.write((int) (v >> 16));
				b.write((int) (v >> 8));
				b.write((int) v);
			}
			b.write(n >> 8);
			b.write(n);
			b.write(payload, at, n);
			out.write(b.toByteArray());
			at += n;
		} while (at < payload.length);
		out.flush();
	}
}
