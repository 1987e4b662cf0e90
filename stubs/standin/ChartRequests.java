/*
 * STAND-IN: part of the stand-in monitoring server (see StandInServer): the chart requests: charts, datasets, disk usage, retention policies.
 * StandInServer's dispatch calls handle() first for every request.
 *
 * The data file's <charts> element holds the chartable data types, the charts with their datasets,
 * the retention policies and which device and type uses which, the ranges of deleted data and the
 * server's disk. A dataset is one data type of one device (its ID: device ID "-" type ID). Its
 * samples are computed from the device's status history, which the event log keeps (a line
 * "date time label STATUS" for each change): a round-trip time while the device is not down, and
 * the status itself, one sample each poll interval.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

final class ChartRequests {
	/** What each client has open: "list:MAP" (chart list), "chart:ID", "policies". */
	private static final Map<StandInServer.Session, Set<String>> OPEN = Collections.synchronizedMap(new WeakHashMap<>());
	private static final List<String> SEVERITY = List.of("down", "critical", "alarm", "warning", "up");
	private static final String[] PALETTE = {"#1f77b4", "#d62728", "#2ca02c", "#ff7f0e", "#9467bd", "#8c564b"};
	/** The servers whose open charts are told of new data each poll interval. */
	private static final Set<StandInServer> TICKING = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private ChartRequests() {
	}

	/** Answers the request if it is one of this area's; false lets the dispatch go on. */
	static boolean handle(StandInServer server, StandInServer.Session session, Element req) {
		String tag = req.getTagName();
		String name = req.getAttribute("name");
		Element charts = firstChild(server.data, "charts");
		if (charts == null) {
			return false;
		}
		Set<String> open = OPEN.computeIfAbsent(session, s -> ConcurrentHashMap.newKeySet());
		Element chart = findId(charts, "chart", name);
		if (tag.startsWith("KE_") && chart != null) {
			chartEdit(server, session, req, charts, chart, tag.substring(3));
			return true;
		}
		switch (tag) {
		case "KC_getproperty": {
			if (!"serverstoragetypes".equals(name)) {
				return false;
			}
			// The kinds of storage a retention policy may keep its data in, as the storage type list reads them.
			StringBuilder b = new StringBuilder("<serverstorage>");
			for (Element s : StandInServer.children(charts, "storage")) {
				b.append(StandInServer.xml(s));
			}
			session.reply(req, 200, b.append("</serverstorage>").toString());
			return true;
		}
		case "KC_openchartlist": {
			open.add("list:" + name);
			StringBuilder b = new StringBuilder("<chartlist>");
			for (Element c : StandInServer.children(charts, "chart")) {
				if (c.getAttribute("map").equals(name)) {
					b.append("<chartlistitem").append(StandInServer.attr("id", c.getAttribute("id")))
							.append(StandInServer.attr("name", c.getAttribute("title")))
							.append(StandInServer.attr("created", c.getAttribute("created"))).append('>');
					for (Element d : StandInServer.children(c, "dataset")) {
						b.append(chartDataSetXml(server, charts, d));
					}
					b.append("</chartlistitem>");
				}
			}
			session.reply(req, 200, b.append("</chartlist>").toString());
			return true;
		}
		case "KC_closechartlist": open.remove("list:" + name); session.reply(req, 200, "OK"); return true;
		case "KC_createchart": createChart(server, session, req, charts, open); return true;
		case "KC_openchart":
			if (chart == null) {
				session.reply(req, 404, "No such chart: " + StandInServer.esc(name));
			} else {
				open.add("chart:" + name);
				session.reply(req, 200, stripChartXml(server, charts, chart));
				tick(server);
			}
			return true;
		case "KC_closechart": open.remove("chart:" + name); session.reply(req, 200, "OK"); return true;
		case "KC_getdata":
			if (chart == null) {
				session.reply(req, 404, "No such chart: " + StandInServer.esc(name));
			} else {
				session.reply(req, 200, data(server, charts, chart, req));
			}
			return true;
		case "KC_renamechart":
			if (chart == null) {
				session.reply(req, 404, "No such chart: " + StandInServer.esc(name));
			} else {
				chart.setAttribute("title", req.getAttribute("title"));
				session.reply(req, 200, "OK");
				push(server, "list:" + chart.getAttribute("map"), "<KU_renamechart" + StandInServer.attr("name", chart.getAttribute("map"))
						+ StandInServer.attr("chart", name) + ">" + StandInServer.esc(req.getAttribute("title")) + "</KU_renamechart>");
			}
			return true;
		case "KC_killchart":
			if (chart == null) {
				session.reply(req, 404, "No such chart: " + StandInServer.esc(name));
			} else {
				charts.removeChild(chart);
				session.reply(req, 200, "OK");
				push(server, "chart:" + name, "<KU_closechart" + StandInServer.attr("name", name) + "/>");
				push(server, "list:" + chart.getAttribute("map"), "<KU_removechart" + StandInServer.attr("name", chart.getAttribute("map"))
						+ StandInServer.attr("chart", name) + "/>");
			}
			return true;
		case "KC_deletedata": deleteData(server, session, req, charts, chart); return true;
		case "KC_openchartablelist": chartableList(server, session, req, charts); return true;
		case "KC_closechartablelist": session.reply(req, 200, "OK"); return true;
		case "KC_attachlog": attachLog(server, session, req, charts, chart); return true;
		case "KC_export":
			if ("png".equals(req.getAttribute("type"))) {
				exportImage(server, session, req, charts, chart);
				return true;
			}
			if (!"chartdata".equals(req.getAttribute("type"))) {
				return false;
			}
			exportData(server, session, req, charts, chart);
			return true;
		case "KC_opendiskusage": session.reply(req, 200, diskUsageXml(server, charts)); return true;
		case "KC_closediskusage": session.reply(req, 200, "OK"); return true;
		case "KC_openretentionpolicylist": open.add("policies"); session.reply(req, 200, policyListXml(charts)); return true;
		case "KC_closeretentionpolicylist": open.remove("policies"); session.reply(req, 200, "OK"); return true;
		case "KC_createretentionpolicy":
		case "KC_editretentionpolicy":
		case "KC_removeretentionpolicy":
		case "KC_setretentionpolicy":
			retention(server, session, req, charts);
			return true;
		default:
			return false;
		}
	}

	// ---------------------------------------------------------------- charts

	private static void createChart(StandInServer server, StandInServer.Session session, Element req, Element charts, Set<String> open) {
		Element map = server.findMap(req.getAttribute("name"));
		if (map == null) {
			session.reply(req, 404, "Map not found: " + StandInServer.esc(req.getAttribute("name")));
			return;
		}
		List<String> ids = new ArrayList<>();
		String target = req.getAttribute("target");
		if (!target.isEmpty()) {
			// A chart of one dataset (its ID), or of a device's round-trip time.
			ids.add(findType(charts, dataType(target)) != null ? target : target + "-" + firstChild(charts, "datatype").getAttribute("id"));
		}
		for (String source : list(textOf(req, "sources"))) {
			for (String type : list(textOf(req, "datatypes"))) {
				ids.add(source + "-" + type);
			}
		}
		Element chart = charts.getOwnerDocument().createElement("chart");
		int n = 1;
		while (findId(charts, "chart", "c" + n) != null) {
			n++;
		}
		String chartId = "c" + n;
		chart.setAttribute("id", chartId);
		chart.setAttribute("map", map.getAttribute("id"));
		chart.setAttribute("created", Long.toString(System.currentTimeMillis() / 1000));
		for (String id : ids) {
			Element v = server.findChild(map, "vertex", deviceOf(id));
			if (v != null && findType(charts, dataType(id)) != null && findId(chart, "dataset", id) == null) {
				chart.appendChild(newDataSet(chart, id));
			}
		}
		if (!chart.hasChildNodes()) {
			session.reply(req, 406, "None of the chosen devices has that data.");
			return;
		}
		Element first = (Element) chart.getFirstChild();
		chart.setAttribute("title", label(server, charts, first) + (chart.getChildNodes().getLength() > 1 ? " ..." : ""));
		charts.appendChild(chart);
		open.add("chart:" + chartId);
		session.reply(req, 200, stripChartXml(server, charts, chart));
		tick(server);
		String mapId = map.getAttribute("id");
		push(server, "list:" + mapId, "<KU_addchart" + StandInServer.attr("name", mapId) + StandInServer.attr("chart", chartId)
				+ StandInServer.attr("created", chart.getAttribute("created")) + ">" + StandInServer.esc(chart.getAttribute("title")) + "</KU_addchart>");
		StringBuilder sets = new StringBuilder();
		for (Element d : StandInServer.children(chart, "dataset")) {
			sets.append(chartDataSetXml(server, charts, d));
		}
		push(server, "list:" + mapId, "<KU_addchartdataset" + StandInServer.attr("name", mapId) + StandInServer.attr("chart", chartId)
				+ "><chartdatasetlist>" + sets + "</chartdatasetlist></KU_addchartdataset>");
	}

	private static Element newDataSet(Element chart, String id) {
		Element d = chart.getOwnerDocument().createElement("dataset");
		d.setAttribute("id", id);
		d.setAttribute("color", "c" + StandInServer.children(chart, "dataset").size() % PALETTE.length);
		return d;
	}

	/** The chart edits: the change goes into the data and, as an update, to each client that has the chart open. */
	private static void chartEdit(StandInServer server, StandInServer.Session session, Element req, Element charts, Element chart, String edit) {
		String chartId = chart.getAttribute("id");
		String mapId = chart.getAttribute("map");
		String dataId = req.getAttribute("data");
		Element d = findId(chart, "dataset", dataId);
		String value = req.getTextContent();
		String child = "";
		switch (edit) {
		case "adddataset":
			if (d == null && findType(charts, dataType(dataId)) != null) {
				d = newDataSet(chart, dataId);
				chart.appendChild(d);
				child = dataSetXml(server, charts, d);
				push(server, "list:" + mapId, "<KU_addchartdataset" + StandInServer.attr("name", mapId) + StandInServer.attr("chart", chartId)
						+ "><chartdatasetlist>" + chartDataSetXml(server, charts, d) + "</chartdatasetlist></KU_addchartdataset>");
			}
			break;
		case "removedataset":
			if (d != null) {
				chart.removeChild(d);
				push(server, "list:" + mapId, "<KU_removechartdataset" + StandInServer.attr("name", mapId) + StandInServer.attr("chart", chartId)
						+ ">" + StandInServer.esc(dataId) + "</KU_removechartdataset>");
			}
			break;
		case "renamedataset":
			if (d != null) {
				d.setAttribute("label", value);
				push(server, "list:" + mapId, "<KU_chartdatasetchange" + StandInServer.attr("name", mapId) + StandInServer.attr("chart", chartId)
						+ "><chartdatasetlist>" + chartDataSetXml(server, charts, d) + "</chartdatasetlist></KU_chartdatasetchange>");
			}
			break;
		case "chartlegendchange": chart.setAttribute("legend", req.getAttribute("legend")); break;
		case "chartcolorchange": copyAttributes(req, colors(chart)); break;
		case "hidedataset": case "showdataset": if (d != null) d.setAttribute("visible", Boolean.toString(edit.startsWith("show"))); break;
		case "datasetlinechange": if (d != null) copyAttributes(req, d); break;
		case "reorderdataset":
			for (String id : list(value)) {
				if (findId(chart, "dataset", id) != null) {
					chart.appendChild(findId(chart, "dataset", id));
				}
			}
			break;
		default: copyAttributes(req, axis(chart, edit, req.getAttribute("vaxis"))); break;
		}
		session.reply(req, 200, "OK");
		StringBuilder update = new StringBuilder("<KU_").append(edit);
		NamedNodeMap attrs = req.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			if (!"id".equals(attrs.item(i).getNodeName())) {
				update.append(StandInServer.attr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue()));
			}
		}
		push(server, "chart:" + chartId, update.append('>').append(child.isEmpty() ? StandInServer.esc(value) : child)
				.append("</KU_").append(edit).append('>').toString());
	}

	private static void copyAttributes(Element from, Element to) {
		NamedNodeMap attrs = from.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String a = attrs.item(i).getNodeName();
			if (!"id".equals(a) && !"name".equals(a) && !"data".equals(a)) {
				to.setAttribute(a, attrs.item(i).getNodeValue());
			}
		}
	}

	/** The chart's stored colours (created on first change). */
	private static Element colors(Element chart) {
		Element c = firstChild(chart, "colors");
		if (c == null) {
			c = chart.getOwnerDocument().createElement("colors");
			chart.appendChild(c);
		}
		return c;
	}

	/** The stored settings an axis edit changes: "haxis" for the time axis, else the named vertical axis. */
	private static Element axis(Element chart, String edit, String vaxis) {
		String id = edit.contains("haxis") ? "haxis" : (vaxis.isEmpty() ? "left" : vaxis);
		Element a = findId(chart, "axis", id);
		if (a == null) {
			a = chart.getOwnerDocument().createElement("axis");
			a.setAttribute("id", id);
			chart.appendChild(a);
		}
		a.setAttribute("visible", Boolean.toString(!edit.startsWith("hide")));
		return a;
	}

	private static String stripChartXml(StandInServer server, Element charts, Element chart) {
		StringBuilder b = new StringBuilder("<stripchart").append(StandInServer.attr("id", chart.getAttribute("id")))
				.append(StandInServer.attr("title", chart.getAttribute("title")))
				.append(StandInServer.attr("endtime", Long.toString(System.currentTimeMillis() / 1000)))
				.append(StandInServer.attr("legend", chart.hasAttribute("legend") ? chart.getAttribute("legend") : "top")).append('>');
		Map<String, String> colors = new LinkedHashMap<>(Map.of("interior", "#ffffff", "frame", "#000000", "text", "#000000",
				"lrules", "#dddddd", "vrules", "#eeeeee", "vmajorrules", "#cccccc"));
		for (int i = 0; i < PALETTE.length; i++) {
			colors.put("c" + i, PALETTE[i]);
		}
		b.append(element("colors", colors, colors(chart)));
		b.append(element("haxis", new LinkedHashMap<>(Map.of("interval", "1", "subticks", "4")), findId(chart, "axis", "haxis")));
		List<String> axes = new ArrayList<>();
		for (Element d : StandInServer.children(chart, "dataset")) {
			Element type = findType(charts, dataType(d.getAttribute("id")));
			String axis = type.getAttribute("axis");
			if (!axes.contains(axis)) {
				axes.add(axis);
				b.append(element("vaxis", new LinkedHashMap<>(Map.of("id", axis, "min", type.getAttribute("min"), "max", type.getAttribute("max"),
						"label", type.getAttribute("unit"), "ticks", "4")), findId(chart, "axis", axis)));
			}
			b.append(dataSetXml(server, charts, d));
		}
		return b.append("</stripchart>").toString();
	}

	/** An empty element of the given attributes, those of the stored element (if any) replacing them. */
	private static String element(String tag, Map<String, String> attrs, Element stored) {
		if (stored != null) {
			NamedNodeMap changed = stored.getAttributes();
			for (int i = 0; i < changed.getLength(); i++) {
				if (!"id".equals(changed.item(i).getNodeName())) {
					attrs.put(changed.item(i).getNodeName(), changed.item(i).getNodeValue());
				}
			}
		}
		StringBuilder b = new StringBuilder("<").append(tag);
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			b.append(StandInServer.attr(a.getKey(), a.getValue()));
		}
		return b.append("/>").toString();
	}

	/** A dataset as the chart window reads it. */
	private static String dataSetXml(StandInServer server, Element charts, Element d) {
		Element type = findType(charts, dataType(d.getAttribute("id")));
		return "<dataset" + StandInServer.attr("id", d.getAttribute("id")) + StandInServer.attr("label", label(server, charts, d))
				+ StandInServer.attr("starttime", Long.toString(start(server, charts, d.getAttribute("id"))))
				+ StandInServer.attr("vaxis", type.getAttribute("axis")) + StandInServer.attr("color", d.getAttribute("color"))
				+ (d.hasAttribute("linestyle") ? StandInServer.attr("linestyle", d.getAttribute("linestyle")) : "")
				+ (d.hasAttribute("dotstyle") ? StandInServer.attr("dotstyle", d.getAttribute("dotstyle")) : "") + "/>";
	}

	/** A dataset as the chart list reads it. */
	private static String chartDataSetXml(StandInServer server, Element charts, Element d) {
		String id = d.getAttribute("id");
		Element type = findType(charts, dataType(id));
		return "<chartdataset" + StandInServer.attr("id", id) + StandInServer.attr("name", label(server, charts, d))
				+ StandInServer.attr("typeid", type.getAttribute("id")) + StandInServer.attr("typename", type.getAttribute("name"))
				+ StandInServer.attr("target", deviceOf(id)) + StandInServer.attr("starttime", Long.toString(start(server, charts, id)))
				+ " recorded=\"true\"/>";
	}

	private static String label(StandInServer server, Element charts, Element d) {
		if (d.hasAttribute("label")) {
			return d.getAttribute("label");
		}
		Element v = device(server, deviceOf(d.getAttribute("id")));
		return (v == null ? deviceOf(d.getAttribute("id")) : v.getAttribute("label")) + ": "
				+ findType(charts, dataType(d.getAttribute("id"))).getAttribute("name");
	}

	/** Each poll interval, every open chart hears that its data now reach the present (KU_newdata). */
	private static void tick(StandInServer server) {
		if (!TICKING.add(server)) {
			return;
		}
		Thread ticker = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(1000 * Long.parseLong(server.properties.getOrDefault("pref.server.pollinterval", "30")));
					synchronized (server) {
						for (Element c : StandInServer.children(firstChild(server.data, "charts"), "chart")) {
							push(server, "chart:" + c.getAttribute("id"), "<KU_newdata" + StandInServer.attr("name", c.getAttribute("id"))
									+ StandInServer.attr("end", Long.toString(System.currentTimeMillis() / 1000)) + "/>");
						}
					}
				}
			} catch (InterruptedException ex) {
				// stop
			}
		}, "standin-charts");
		ticker.setDaemon(true);
		ticker.start();
	}

	// ---------------------------------------------------------------- samples

	/** The samples of each dataset between t0 and t1, in the client's binary strip chart form, width pixels wide. */
	private static String data(StandInServer server, Element charts, Element chart, Element req) {
		long t0 = Long.parseLong(req.getAttribute("t0")), t1 = Math.max(t0 + 1, Long.parseLong(req.getAttribute("t1")));
		int width = Math.max(1, Integer.parseInt(req.getAttribute("width")));
		String only = req.getTextContent();
		StringBuilder b = new StringBuilder();
		for (Element d : StandInServer.children(chart, "dataset")) {
			String id = d.getAttribute("id");
			if (!only.isEmpty() && !list(only).contains(id)) {
				continue;
			}
			Element type = findType(charts, dataType(id));
			double min = Double.parseDouble(type.getAttribute("min")), max = Double.parseDouble(type.getAttribute("max"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(0);
			out.write(5);
			int32(out, t0);
			List<int[]> run = new ArrayList<>();
			int x = 0;
			for (long[] s : samples(server, charts, id, t0, t1, width)) {
				if (s == null) {
					x = flush(out, run, x);
					continue;
				}
				double v = s[1] / 1000.0;
				run.add(new int[] {(int) ((s[0] - t0) * width / (t1 - t0)),
						(int) Math.max(0, Math.min(255, Math.round((v - min) / (max - min) * 255)))});
			}
			flush(out, run, x);
			b.append("<data").append(StandInServer.attr("name", id)).append('>')
					.append(Base64.getEncoder().encodeToString(out.toByteArray())).append("</data>");
		}
		return b.toString();
	}

	/** Writes a run of points as a move to its first and lines to the others; returns the x reached. */
	private static int flush(ByteArrayOutputStream out, List<int[]> run, int x) {
		if (run.isEmpty()) {
			return x;
		}
		out.write(1);
		int16(out, run.get(0)[0] - x);
		out.write(run.get(0)[1]);
		x = run.get(0)[0];
		for (int i = 1; i < run.size(); i += 255) {
			int n = Math.min(255, run.size() - i);
			out.write(3);
			out.write(n);
			for (int j = i; j < i + n; j++) {
				int16(out, run.get(j)[0] - x);
				out.write(run.get(j)[1]);
				x = run.get(j)[0];
			}
		}
		run.clear();
		return x;
	}

	private static void int16(ByteArrayOutputStream out, int v) {
		out.write(v >> 8);
		out.write(v);
	}

	private static void int32(ByteArrayOutputStream out, long v) {
		int16(out, (int) (v >> 16));
		int16(out, (int) v);
	}

	/**
	 * The dataset's samples from t0 to t1, at most one a pixel, each {time, value * 1000}; null
	 * where the device was down (no round trip) or the data was deleted.
	 */
	private static List<long[]> samples(StandInServer server, Element charts, String id, long t0, long t1, int width) {
		List<long[]> list = new ArrayList<>();
		long poll = Long.parseLong(server.properties.getOrDefault("pref.server.pollinterval", "30"));
		long step = Math.max(poll, (t1 - t0 + width - 1) / width);
		long start = start(server, charts, id);
		long end = Math.min(t1, System.currentTimeMillis() / 1000);
		Element v = device(server, deviceOf(id));
		List<Object[]> history = v == null ? List.of() : history(server, v);
		int seed = v == null ? 0 : v.getAttribute("address").hashCode() & 0xff;
		for (long t = (Math.max(t0, start) + step - 1) / step * step; t <= end; t += step) {
			String status = v == null || !history.isEmpty() ? "unknown" : v.getAttribute("status");
			for (Object[] h : history) {
				if ((Long) h[0] <= t) {
					status = (String) h[1];
				}
			}
			boolean rtt = "rtt".equals(dataType(id));
			if (t < start || deleted(charts, id, t) || SEVERITY.indexOf(status) < 0 || (rtt && "down".equals(status))) {
				list.add(null);
			} else if (rtt) {
				// This stub invents each round-trip time from the clock and a hash of the device's
				// address; the server it imitates measures round-trip times from the device's
				// replies.
				list.add(new long[] {t, Math.round(1000 * (4 + 3 * Math.sin(t / 1800.0 + seed) + (t / poll * 7 + seed) % 5 / 2.0))});
			} else {
				list.add(new long[] {t, 1000L * SEVERITY.indexOf(status)});
			}
		}
		return list;
	}

	/** The device's status changes from the event log: {time, status}, oldest first. */
	private static List<Object[]> history(StandInServer server, Element v) {
		List<Object[]> list = new ArrayList<>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String label = " " + v.getAttribute("label") + " ";
		for (Element log : server.logs.values()) {
			for (Element line : StandInServer.children(log, "line")) {
				String text = line.getTextContent();
				int at = text.indexOf(label);
				if ("1".equals(log.getAttribute("format")) && at == 19) {
					try {
						list.add(new Object[] {format.parse(text.substring(0, 19)).getTime() / 1000,
								text.substring(at + label.length()).trim().toLowerCase()});
					} catch (ParseException ex) {
						// not a status line
					}
				}
			}
		}
		return list;
	}

	/** A dataset's first sample: its device's first status change, or after the data deleted from its start. */
	private static long start(StandInServer server, Element charts, String id) {
		Element v = device(server, deviceOf(id));
		List<Object[]> history = v == null ? List.of() : history(server, v);
		long start = history.isEmpty() ? System.currentTimeMillis() / 1000 - 3600 : (Long) history.get(0)[0];
		for (Element del : StandInServer.children(charts, "deleted")) {
			if (del.getAttribute("data").equals(id) && Long.parseLong(del.getAttribute("t0")) <= start) {
				start = Math.max(start, Long.parseLong(del.getAttribute("t1")));
			}
		}
		return start;
	}

	private static boolean deleted(Element charts, String id, long t) {
		for (Element del : StandInServer.children(charts, "deleted")) {
			if (del.getAttribute("data").equals(id) && Long.parseLong(del.getAttribute("t0")) <= t && t <= Long.parseLong(del.getAttribute("t1"))) {
				return true;
			}
		}
		return false;
	}

	private static void deleteData(StandInServer server, StandInServer.Session session, Element req, Element charts, Element chart) {
		if (chart == null) {
			session.reply(req, 404, "No such chart: " + StandInServer.esc(req.getAttribute("name")));
			return;
		}
		StringBuilder starts = new StringBuilder();
		List<String> only = list(req.getTextContent());
		for (Element d : StandInServer.children(chart, "dataset")) {
			String id = d.getAttribute("id");
			if (only.isEmpty() || only.contains(id)) {
				Element del = charts.getOwnerDocument().createElement("deleted");
				del.setAttribute("data", id);
				del.setAttribute("t0", req.getAttribute("t0"));
				del.setAttribute("t1", req.getAttribute("t1"));
				charts.appendChild(del);
				starts.append(starts.length() == 0 ? "" : ",").append(start(server, charts, id));
			}
		}
		session.reply(req, 200, starts.toString());
		push(server, "chart:" + chart.getAttribute("id"), "<KU_newdata" + StandInServer.attr("name", chart.getAttribute("id"))
				+ StandInServer.attr("end", Long.toString(System.currentTimeMillis() / 1000)) + "/>");
	}

	/** A text file of the dataset's samples (time and value a line), from its start to now. */
	private static void exportData(StandInServer server, StandInServer.Session session, Element req, Element charts, Element chart) {
		Element d = chart == null ? null : findId(chart, "dataset", req.getAttribute("target"));
		if (d == null) {
			session.reply(req, 404, "No such dataset: " + StandInServer.esc(req.getAttribute("target")));
			return;
		}
		String eol = req.getAttribute("eol").replace("CR", "\r").replace("LF", "\n");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder b = new StringBuilder("Time\t").append(label(server, charts, d)).append(eol.isEmpty() ? "\n" : eol);
		long now = System.currentTimeMillis() / 1000;
		for (long[] s : samples(server, charts, d.getAttribute("id"), start(server, charts, d.getAttribute("id")), now, Integer.MAX_VALUE)) {
			if (s != null) {
				b.append(format.format(new java.util.Date(s[0] * 1000))).append('\t').append(s[1] / 1000.0).append(eol.isEmpty() ? "\n" : eol);
			}
		}
		session.reply(req, 200, "<base64" + StandInServer.attr("name", label(server, charts, d).replace('/', '_').replace(':', '_') + ".txt") + ">"
				+ Base64.getEncoder().encodeToString(b.toString().getBytes(StandardCharsets.UTF_8)) + "</base64>");
	}

	/** A PNG of the chart from t0 to t1, width pixels wide: its title and each shown dataset's samples as a line. */
	private static void exportImage(StandInServer server, StandInServer.Session session, Element req, Element charts, Element chart) {
		if (chart == null) {
			session.reply(req, 404, "No such chart: " + StandInServer.esc(req.getAttribute("name")));
			return;
		}
		Map<String, String> params = new LinkedHashMap<>();
		for (String line : req.getTextContent().split("\n")) {
			if (line.indexOf('=') > 0) {
				params.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
			}
		}
		long t0 = Long.parseLong(params.get("t0")), t1 = Math.max(t0 + 1, Long.parseLong(params.get("t1")));
		int width = Math.max(1, Integer.parseInt(params.get("width"))), height = 240, top = 20;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(chartColor(chart, "interior", "#ffffff"));
		g.fillRect(0, 0, width, height);
		g.setColor(chartColor(chart, "text", "#000000"));
		g.drawString(chart.getAttribute("title"), 4, 15);
		g.setColor(chartColor(chart, "frame", "#000000"));
		g.drawRect(0, top, width - 1, height - top - 1);
		for (Element d : StandInServer.children(chart, "dataset")) {
			if ("false".equals(d.getAttribute("visible"))) {
				continue;
			}
			String color = d.getAttribute("color");
			g.setColor(chartColor(chart, color, color.matches("c\\d+") ? PALETTE[Integer.parseInt(color.substring(1)) % PALETTE.length] : color));
			Element type = findType(charts, dataType(d.getAttribute("id")));
			double min = Double.parseDouble(type.getAttribute("min")), max = Double.parseDouble(type.getAttribute("max"));
			int[] last = null;
			for (long[] s : samples(server, charts, d.getAttribute("id"), t0, t1, width)) {
				int[] p = s == null ? null : new int[] {(int) ((s[0] - t0) * width / (t1 - t0)),
						height - 2 - (int) Math.round(Math.max(0, Math.min(1, (s[1] / 1000.0 - min) / (max - min))) * (height - top - 3))};
				if (p != null && last != null) {
					g.drawLine(last[0], last[1], p[0], p[1]);
				}
				last = p;
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		session.reply(req, 200, "<base64" + StandInServer.attr("name", chart.getAttribute("title").replace('/', '_').replace(':', '_') + ".png") + ">"
				+ Base64.getEncoder().encodeToString(out.toByteArray()) + "</base64>");
	}

	/** A colour of the chart: the one stored under that name, or the default. */
	private static Color chartColor(Element chart, String name, String dflt) {
		Element stored = firstChild(chart, "colors");
		String c = stored != null && stored.hasAttribute(name) ? stored.getAttribute(name) : dflt;
		return Color.decode("#" + c.replace("#", ""));
	}

	/** Attaches a new log to the chart: a log file of the chart's samples as they are now. */
	private static void attachLog(StandInServer server, StandInServer.Session session, Element req, Element charts, Element chart) {
		Element file = firstChild(req, "logfile");
		if (chart == null || file == null) {
			session.reply(req, 404, "No such chart or no log: " + StandInServer.esc(req.getAttribute("name")));
			return;
		}
		for (Element log : server.logs.values()) {
			if (log.getAttribute("name").equalsIgnoreCase(file.getAttribute("name"))) {
				session.reply(req, 406, "A log file named \"" + StandInServer.esc(file.getAttribute("name")) + "\" already exists.");
				return;
			}
		}
		Element log = server.data.getOwnerDocument().createElement("log");
		log.setAttribute("id", "L" + (server.logs.size() + 1));
		log.setAttribute("name", file.getAttribute("name"));
		log.setAttribute("format", "0");
		log.setAttribute("chart", chart.getAttribute("id"));
		long now = System.currentTimeMillis() / 1000;
		for (Element d : StandInServer.children(chart, "dataset")) {
			List<long[]> s = samples(server, charts, d.getAttribute("id"), now - 3600, now, 120);
			long[] last = s.isEmpty() ? null : s.get(s.size() - 1);
			Element line = server.data.getOwnerDocument().createElement("line");
			line.setTextContent(label(server, charts, d) + "\t" + (last == null ? "-" : Double.toString(last[1] / 1000.0)));
			log.appendChild(line);
		}
		server.data.appendChild(log);
		server.logs.put(log.getAttribute("id"), log);
		session.reply(req, 200, "OK");
	}

	// ---------------------------------------------------------------- datasets, disk usage, retention

	/** The data types the given devices have, with how many have each and their common retention policy. */
	private static void chartableList(StandInServer server, StandInServer.Session session, Element req, Element charts) {
		List<String> targets = list(textOf(req, "targets"));
		String filter = textOf(req, "filter").trim().toLowerCase();
		StringBuilder b = new StringBuilder("<chartablelist>");
		for (Element type : StandInServer.children(charts, "datatype")) {
			int count = 0;
			String policy = null;
			for (String t : targets) {
				if (device(server, t) != null) {
					count++;
					String p = policyOf(charts, t, type.getAttribute("id"));
					policy = policy == null || policy.equals(p) ? p : "";
				}
			}
			if (count > 0 && type.getAttribute("name").toLowerCase().contains(filter)) {
				b.append("<item").append(StandInServer.attr("id", type.getAttribute("id"))).append(StandInServer.attr("name", type.getAttribute("name")))
						.append(StandInServer.attr("description", type.getAttribute("description")))
						.append(StandInServer.attr("variable", type.getAttribute("variable"))).append(StandInServer.attr("count", Integer.toString(count)))
						.append(StandInServer.attr("retentionpolicy", policy)).append(StandInServer.attr("inheritedpolicy", "")).append("/>");
			}
		}
		session.reply(req, 200, b.append("</chartablelist>").toString());
	}

	private static String policyOf(Element charts, String device, String type) {
		for (Element r : StandInServer.children(charts, "retention")) {
			if (r.getAttribute("device").equals(device) && r.getAttribute("type").equals(type)) {
				return r.getAttribute("policy");
			}
		}
		return "";
	}

	/** The server's disk and what uses it, in kB (as the client shows them): each data type's samples kept, eight bytes a sample. */
	private static String diskUsageXml(StandInServer server, Element charts) {
		Element disk = firstChild(charts, "disk");
		StringBuilder b = new StringBuilder("<diskusagelist><disk").append(StandInServer.attr("id", disk.getAttribute("id")))
				.append(StandInServer.attr("name", disk.getAttribute("name"))).append(StandInServer.attr("size", disk.getAttribute("size"))).append('>');
		long now = System.currentTimeMillis() / 1000;
		long poll = Long.parseLong(server.properties.getOrDefault("pref.server.pollinterval", "30"));
		for (Element type : StandInServer.children(charts, "datatype")) {
			long bytes = 0;
			for (Element m : server.maps.values()) {
				for (Element v : server.devices(m)) {
					bytes += 8 * Math.max(0, now - start(server, charts, v.getAttribute("id") + "-" + type.getAttribute("id"))) / poll;
				}
			}
			b.append("<usage").append(StandInServer.attr("id", type.getAttribute("id"))).append(StandInServer.attr("name", type.getAttribute("name")))
					.append(StandInServer.attr("size", Long.toString((bytes + 1023) / 1024))).append(" type=\"dataset\"/>");
		}
		return b.append("</disk></diskusagelist>").toString();
	}

	private static String policyListXml(Element charts) {
		StringBuilder b = new StringBuilder("<policylist>");
		for (Element p : StandInServer.children(charts, "policy")) {
			b.append(element("policy", new LinkedHashMap<>(Map.of("id", p.getAttribute("id"))), p));
		}
		return b.append("</policylist>").toString();
	}

	private static void retention(StandInServer server, StandInServer.Session session, Element req, Element charts) {
		Element policy = firstChild(req, "policy");
		switch (req.getTagName()) {
		case "KC_createretentionpolicy": {
			int n = 1;
			while (findId(charts, "policy", Integer.toString(n)) != null) {
				n++;
			}
			Element p = charts.getOwnerDocument().createElement("policy");
			copyAttributes(policy, p);
			p.setAttribute("name", policy.getAttribute("name"));
			p.setAttribute("id", Integer.toString(n));
			charts.appendChild(p);
			break;
		}
		case "KC_editretentionpolicy": {
			Element p = findId(charts, "policy", policy.getAttribute("id"));
			if (p == null) {
				session.reply(req, 404, "No such retention policy.");
				return;
			}
			copyAttributes(policy, p);
			p.setAttribute("name", policy.getAttribute("name"));
			break;
		}
		case "KC_removeretentionpolicy":
			for (String id : list(req.getTextContent())) {
				Element p = findId(charts, "policy", id);
				if (p != null) {
					charts.removeChild(p);
				}
			}
			break;
		default: {
			if (findId(charts, "policy", req.getAttribute("retentionpolicy")) == null && !req.getAttribute("retentionpolicy").isEmpty()) {
				session.reply(req, 404, "No such retention policy.");
				return;
			}
			for (String device : list(req.getTextContent())) {
				Element r = null;
				for (Element e : StandInServer.children(charts, "retention")) {
					if (e.getAttribute("device").equals(device) && e.getAttribute("type").equals(req.getAttribute("typeid"))) {
						r = e;
					}
				}
				if (r == null) {
					r = charts.getOwnerDocument().createElement("retention");
					r.setAttribute("device", device);
					r.setAttribute("type", req.getAttribute("typeid"));
					charts.appendChild(r);
				}
				r.setAttribute("policy", req.getAttribute("retentionpolicy"));
			}
			session.reply(req, 200, "OK");
			return;
		}
		}
		session.reply(req, 200, "OK");
		push(server, "policies", "<KU_retentionpolicychange>" + policyListXml(charts) + "</KU_retentionpolicychange>");
	}

	// ---------------------------------------------------------------- helpers

	/** Sends the update to each client that has the object open. */
	private static void push(StandInServer server, String key, String update) {
		for (StandInServer.Session s : server.sessions) {
			Set<String> open = OPEN.get(s);
			if (open != null && open.contains(key)) {
				s.send(update);
			}
		}
	}

	private static Element device(StandInServer server, String id) {
		for (Element m : server.maps.values()) {
			Element v = server.findChild(m, "vertex", id);
			if (v != null && "device".equals(v.getAttribute("kind"))) {
				return v;
			}
		}
		return null;
	}

	private static String deviceOf(String datasetId) {
		int dash = datasetId.lastIndexOf('-');
		return dash < 0 ? datasetId : datasetId.substring(0, dash);
	}

	private static String dataType(String datasetId) {
		return datasetId.substring(datasetId.lastIndexOf('-') + 1);
	}

	private static Element findType(Element charts, String id) {
		return findId(charts, "datatype", id);
	}

	private static Element findId(Element parent, String tag, String id) {
		for (Element e : StandInServer.children(parent, tag)) {
			if (e.getAttribute("id").equals(id)) {
				return e;
			}
		}
		return null;
	}

	private static Element firstChild(Element parent, String tag) {
		List<Element> list = StandInServer.children(parent, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	private static String textOf(Element req, String tag) {
		Element e = firstChild(req, tag);
		return e == null ? "" : e.getTextContent();
	}

	private static List<String> list(String commaSeparated) {
		List<String> list = new ArrayList<>();
		for (String s : commaSeparated.split(",")) {
			if (!s.trim().isEmpty()) {
				list.add(s.trim());
			}
		}
		return list;
	}
}
