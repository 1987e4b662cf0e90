/*
 * STAND-IN: part of the stand-in monitoring server (see StandInServer): the data export, a KC_export of
 * type "direct" whose text is "#export format=F table=T fields=A,B," (as the Export Data dialog and
 * the command line's -export send it), with an optional " match=C1,C2" followed by one line of
 * values a row to keep. Its target (or its name) may name the one map to export from.
 *
 * The rows are computed from the data: the table "devices" holds each device of the maps, and its
 * fields are those the data's exportfield elements name for it. Formats: tab, csv, xml, html, json.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

final class ExportRequests {
	private ExportRequests() {
	}

	/** Answers a direct export of that form; false lets the dispatch go on. */
	static boolean handle(StandInServer server, StandInServer.Session session, Element req) {
		String[] lines = req.getTextContent().trim().split("\n");
		if (!"direct".equals(req.getAttribute("type")) || !lines[0].startsWith("#export")) {
			return false;
		}
		Map<String, String> spec = new HashMap<>();
		for (String word : lines[0].substring("#export".length()).trim().split("\\s+")) {
			int eq = word.indexOf('=');
			if (eq > 0) {
				spec.put(word.substring(0, eq), word.substring(eq + 1));
			}
		}
		String table = spec.getOrDefault("table", "");
		List<String> known = new ArrayList<>(), fields = names(spec.get("fields")), match = names(spec.get("match"));
		for (Element data : StandInServer.children(server.data, "devicedata")) {
			for (Element f : StandInServer.children(data, "exportfield")) {
				if (f.getAttribute("table").equals(table)) {
					known.add(f.getAttribute("id"));
				}
			}
		}
		if (!"devices".equals(table) || known.isEmpty()) {
			session.reply(req, 406, "No such table: " + StandInServer.esc(table));
			return true;
		}
		for (String f : fields) {
			if (!known.contains(f)) {
				session.reply(req, 406, "No such field in " + StandInServer.esc(table) + ": " + StandInServer.esc(f));
				return true;
			}
		}
		Element only = server.findMap(req.hasAttribute("target") ? req.getAttribute("target") : req.getAttribute("name"));
		List<List<String>> keep = new ArrayList<>(), rows = new ArrayList<>();
		for (int i = 1; i < lines.length; i++) {
			if (!lines[i].trim().isEmpty()) {
				keep.add(Arrays.asList(lines[i].trim().split("\\s*,\\s*")));
			}
		}
		for (Element m : server.maps.values()) {
			for (Element v : only == null || only == m ? server.devices(m) : List.<Element>of()) {
				List<String> key = new ArrayList<>(), row = new ArrayList<>();
				for (String c : match) {
					key.add(value(m, v, c));
				}
				for (String f : fields) {
					row.add(value(m, v, f));
				}
				if (match.isEmpty() || keep.contains(key)) {
					rows.add(row);
				}
			}
		}
		String text = format(spec.getOrDefault("format", "tab"), table, fields, rows);
		if (text == null) {
			session.reply(req, 406, "No such format: " + StandInServer.esc(spec.get("format")));
			return true;
		}
		String name = req.getAttribute("name").isEmpty() ? "export.txt" : req.getAttribute("name");
		session.reply(req, 200, "<base64" + StandInServer.attr("name", name) + ">"
				+ Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "</base64>");
		return true;
	}

	private static List<String> names(String list) {
		List<String> names = new ArrayList<>();
		for (String n : list == null ? new String[0] : list.split(",")) {
			if (!n.trim().isEmpty()) {
				names.add(n.trim());
			}
		}
		return names;
	}

	/** A field of a device row: its map's name or id, its own id, its name, or its attribute of that name. */
	private static String value(Element map, Element v, String field) {
		switch (field) {
		case "MapName": return map.getAttribute("name");
		case "MapId": return map.getAttribute("id");
		case "VertexId": return v.getAttribute("id");
		case "Name": return v.getAttribute("label");
		default: return v.getAttribute(field.toLowerCase());
		}
	}

	private static String format(String format, String table, List<String> fields, List<List<String>> rows) {
		StringBuilder b = new StringBuilder();
		switch (format) {
		case "tab": case "csv": {
			String sep = "tab".equals(format) ? "\t" : ",";
			rows.add(0, fields);
			for (List<String> row : rows) {
				List<String> cells = new ArrayList<>();
				for (String c : row) {
					cells.add("csv".equals(format) && c.matches("(?s).*[,\"\n].*") ? '"' + c.replace("\"", "\"\"") + '"' : c);
				}
				b.append(String.join(sep, cells)).append('\n');
			}
			return b.toString();
		}
		case "xml": case "html": {
			boolean xml = "xml".equals(format);
			b.append(xml ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<export" + StandInServer.attr("table", table) + ">\n"
					: "<html><body><table>\n<tr><th>" + String.join("</th><th>", fields) + "</th></tr>\n");
			for (List<String> row : rows) {
				b.append(xml ? "<row>" : "<tr>");
				for (int i = 0; i < fields.size(); i++) {
					b.append(xml ? "<" + fields.get(i) + ">" : "<td>").append(StandInServer.esc(row.get(i))).append(xml ? "</" + fields.get(i) + ">" : "</td>");
				}
				b.append(xml ? "</row>\n" : "</tr>\n");
			}
			return b.append(xml ? "</export>\n" : "</table></body></html>\n").toString();
		}
		case "json": {
			List<String> objects = new ArrayList<>();
			for (List<String> row : rows) {
				List<String> pairs = new ArrayList<>();
				for (int i = 0; i < fields.size(); i++) {
					pairs.add(json(fields.get(i)) + ":" + json(row.get(i)));
				}
				objects.add("{" + String.join(",", pairs) + "}");
			}
			return "[" + String.join(",\n", objects) + "]\n";
		}
		default:
			return null;
		}
	}

	private static String json(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
	}
}
