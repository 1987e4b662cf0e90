/*
 * Feeds literal server reply text through the client's KaliProtocolReader and KaliEventParser,
 * with tag parsers registered per test. It then checks the events that land in a queue backed by
 * the events deque. read parses the whole string and returns the first event, leaving the rest in
 * events for the test to poll in arrival order. Some tests hand the events on to a map list, to
 * the dispatch thread's GUI queue, or use a worker whose reply comes before it waits.
 */
package com.dalteren.kali;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.MapList;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.xml.DeviceListParser;
import com.dalteren.intermapper.xml.GraphParser;
import com.dalteren.intermapper.xml.PrefListParser;
import com.dalteren.util.Queue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Server replies in the wire format, read by the client's own reader, event parser and tag parsers. */
class KaliRepliesTest {

	/**
	 * Shared by read's queue and the tests, which poll the events after the first one from here.
	 */
	private final ArrayDeque<KaliEvent> events = new ArrayDeque<>();
	/**
	 * Created but never logged in here; it is only passed to the parsers and to the dispatch
	 * thread and worker.
	 */
	private final IMConnection connection = new LogIMConnection("test", "127.0.0.1", 8181);

	/** Reads the bytes as the event thread reads the socket; the tag parsers are put as IMConnection.setTagParser does. */
	private KaliEvent read(String wire, Object... tagAndParser) throws Exception {
		// Adapts the events deque to the client's Queue type: push appends and pop removes from
		// the front, so events come out in wire order.
		Queue<KaliEvent> queue = new Queue<KaliEvent>() {
			public void push(KaliEvent e) { events.add(e); }
			public KaliEvent pop() { return events.poll(); }
			public void clear() { events.clear(); }
			public boolean isEmpty() { return events.isEmpty(); }
		};
		KaliProtocolReader reader = new KaliProtocolReader();
		KaliEventParser parser = new KaliEventParser(queue, connection, reader);
		// The arguments alternate between a tag name and its parser; an odd count throws on the
		// last tag.
		for (int i = 0; i < tagAndParser.length; i += 2)
			parser.putParser((String) tagAndParser[i], (KaliElementHandler) tagAndParser[i + 1]);
		// ISO-8859-1 turns each char into exactly one byte, so character references such as &#10;
		// are left for the XML parser to decode.
		reader.parse(new ByteArrayInputStream(wire.getBytes(StandardCharsets.ISO_8859_1)));
		// The first parsed event, or null when the text held none.
		return events.poll();
	}

	@Test
	void mapListReplyAndAddMapFillTheMapList() throws Exception {
		// The reply and a KU_addmap update share one stream; the update stays in events as the
		// second event.
		KaliResponse reply = (KaliResponse) read("<KR id=\"12\" response=\"200\"><maplist><map id=\"g0001\" name=\"Core Network\" path=\"/\"/>"
				+ "<map id=\"g0002\" name=\"Branch A\" path=\"/Sites\"/></maplist></KR>\n"
				+ "<KU_addmap name=\"g0003\" user=\"(GUEST)\" path=\"/New\">New Map</KU_addmap>", "maplist", new KaliListParser());
		assertEquals(12, reply.getID());
		MapList list = new MapList("127.0.0.1:8181");
		list.handleKaliResponse(reply);
		list.handleKaliUpdate((KaliUpdate) events.poll());
		// Drains the event thread, where the map list applies its changes, before its size is
		// read.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(3, list.getSize());
		assertEquals("Branch A", list.findID("g0002").getName());
		assertEquals("/Sites", list.findID("g0002").getPath());
		assertEquals("New Map", list.findID("g0003").getName());
		assertEquals("/New", list.findID("g0003").getPath());
	}

	@Test
	void errorStatusAndDataRepliesCarryCodeAndValue() throws Exception {
		KaliResponse error = (KaliResponse) read("<KR id=\"20\" response=\"404\">Map &quot;g9&quot; not found</KR>"
				+ "<KR id=\"21\" response=\"200\"><mapstatus status=\"down\"/></KR>"
				+ "<KR id=\"22\" response=\"200\"><data name=\"g0001-r1.rtt\">AAECAwQFBv8=</data></KR>");
		assertEquals(KaliResponse.NOT_FOUND, error.getResponseCode());
		assertFalse(error.isOk());
		// The &quot; references come back as quote characters in the error value.
		assertEquals("Map \"g9\" not found", error.getValue());
		assertEquals("down", events.poll().getValue());
		// The data element's base64 text becomes a BinaryData; the reads below consume 1 + 2 + 4 +
		// 1 = 8 bytes, after which hasNext is false.
		List<BinaryData> data = KaliElementHandler.castAsList(events.poll().getValue());
		BinaryData chart = data.get(0);
		assertEquals("g0001-r1.rtt", chart.getName());
		assertEquals(0, chart.getNextUnsignedByte());
		assertEquals(0x0102, chart.getNextUnsignedChar());
		assertEquals(0x03040506L, chart.getNextUnsignedInt());
		assertEquals(255, chart.getNextUnsignedByte());
		assertFalse(chart.hasNext());
	}

	@Test
	void prefListKeepsAListNestedInAPref() throws Exception {
		// Both parsers are registered, so the list nested inside a pref is parsed by
		// KaliListParser into a list of attribute maps.
		java.util.Map<?, ?> prefs = (java.util.Map<?, ?>) read("<KR id=\"23\" response=\"200\"><preflist><pref key=\"imid\"> 42 </pref>"
				+ "<pref key=\"maps\"><maplist><map id=\"g0001\"/></maplist></pref></preflist></KR>",
				"preflist", new PrefListParser(), "maplist", new KaliListParser()).getValue();
		// The surrounding spaces of " 42 " are trimmed from the pref value.
		assertEquals("42", prefs.get("imid"));
		assertEquals("g0001", ((java.util.Map<?, ?>) ((List<?>) prefs.get("maps")).get(0)).get("id"));
	}

	@Test
	void logAndStatusUpdatesReachTheirTarget() throws Exception {
		KaliUpdate log = (KaliUpdate) read("<KU_log name=\"L1\">12:06 switch-1 UP&#10;</KU_log>"
				+ "<KU_mapstatuschange name=\"g0001\" status=\"down\" down=\"1\" okay=\"3\"/>");
		assertEquals(KaliUpdate.LOG_UPDATE, log.getType());
		assertEquals("L1", log.getTargetID());
		// A log update's value is a char array, and &#10; arrives as a newline.
		assertArrayEquals("12:06 switch-1 UP\n".toCharArray(), (char[]) log.getValue());
		KaliUpdate status = (KaliUpdate) events.poll();
		assertEquals(KaliUpdate.MAPSTATUS_CHANGE, status.getType());
		assertEquals("down", status.getAttributes().getValue(KaliUpdate.STATUS_NEW));
		assertEquals("3", status.getAttributes().get("okay"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void aRepeatedMapStatusThatIsSkippedLeavesLaterChangesOfItsMapComing() throws Exception {
		KaliEventDispatchThread thread = new KaliEventDispatchThread(connection, null);
		// Reflection reaches the private guiDispatcher queue so events can be pushed and popped
		// without starting the thread.
		java.lang.reflect.Field field = KaliEventDispatchThread.class.getDeclaredField("guiDispatcher");
		field.setAccessible(true);
		Queue<KaliEvent> dispatcher = (Queue<KaliEvent>) field.get(thread);
		KaliEvent first = read("<KU_mapstatuschange name=\"g0001\" status=\"down\"/><KU_mapstatuschange name=\"g0001\" status=\"down\"/>"
				+ "<KU_mapstatuschange name=\"g0002\" status=\"up\"/><KU_mapstatuschange name=\"g0001\" status=\"up\"/>");
		// on the event thread, as the dispatcher pops; its own run() waits behind this
		SwingUtilities.invokeAndWait(() -> {
			// Four updates in order: g0001 down, the same again, g0002 up, then g0001 up. The
			// first passes straight through, the repeat is skipped in favour of g0002, and g0001's
			// later change is still delivered.
			dispatcher.push(first);
			assertEquals("g0001", ((KaliUpdate) dispatcher.pop()).getTargetID());
			dispatcher.push(events.poll());
			dispatcher.push(events.poll());
			assertEquals("g0002", ((KaliUpdate) dispatcher.pop()).getTargetID(), "the repeat of g0001 is skipped");
			dispatcher.push(events.poll());
			KaliUpdate up = (KaliUpdate) dispatcher.pop();
			assertNotNull(up, "g0001's next change is queued");
			assertEquals("up", up.getAttributes().getValue(KaliUpdate.STATUS_NEW));
		});
	}

	@Test
	void graphReplyBuildsTheMap() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "a Map is a Swing component that needs a display (xvfb-run)");
		Map map = (Map) read("<KR id=\"30\" response=\"200\"><graph id=\"g0001\" imid=\"1001\" title=\"Core Network\">"
				+ "<colortable><color name=\"up\" r=\"31\" g=\"194\" b=\"98\"/></colortable><pollinterval seconds=\"30\"/>"
				+ "<vertex id=\"g0001-r1\" imid=\"2001\" kind=\"device\" status=\"up\"><oval x=\"100\" y=\"100\"/><label pos=\"bottom\">router-1</label></vertex>"
				+ "<vertex id=\"g0001-r2\" imid=\"2002\" kind=\"device\" status=\"down\"><rect x=\"300\" y=\"100\"/><label pos=\"bottom\">switch-1</label></vertex>"
				+ "<edge id=\"g0001-e1\" start=\"g0001-r1\" end=\"g0001-r2\"><line width=\"2\" style=\"solid\"/></edge>"
				+ "<edge id=\"g0001-e2\" start=\"g0001-r1\" end=\"g0001-r9\"><line width=\"1\" style=\"dashed\"/></edge></graph></KR>",
				"graph", new GraphParser(connection)).getValue();
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("Core Network", map.getName());
		assertEquals(30, map.getPollInterval());
		assertEquals("switch-1", map.getVertex2D("g0001-r2").getText());
		assertEquals(Vertex2D.getStatus("down"), map.getVertex2D("g0001-r2").getStatus());
		assertNotNull(map.getEdge2D("g0001-e1"));
		// Edge e2 ends at g0001-r9, a vertex that is not in the graph.
		assertNull(map.getEdge2D("g0001-e2"), "an edge to a vertex not in the graph is dropped");
	}

	@Test
	void deviceListReplyAndDeviceChange() throws Exception {
		// One parser instance handles both the devicelist in the reply and the device inside the
		// update.
		DeviceListParser deviceParser = new DeviceListParser();
		KaliResponse reply = (KaliResponse) read("<KR id=\"40\" response=\"200\"><devicelist>"
				+ "<device id=\"g0001-r1\" imid=\"2001\" name=\"router-1\" vertexid=\"g0001-r1\" mapid=\"g0001\" status=\"up\" address=\"192.0.2.1\" pollinterval=\"30\">"
				+ "<condition>OK</condition><interfaceinfo id=\"g0001-L1\" edge=\"g0001-e1\" name=\"eth0\" index=\"1\" description=\"uplink\" ntf=\"0\"/></device>"
				+ "<device id=\"g0001-r2\" name=\"switch-1\" status=\"down\"/></devicelist></KR>"
				+ "<KU_devicechange><device id=\"g0001-r2\" name=\"switch-1\" status=\"up\"/></KU_devicechange>",
				"devicelist", deviceParser, "device", deviceParser);
		List<DeviceListEntry> devices = KaliElementHandler.castAsList(reply.getValue());
		assertEquals(2, devices.size());
		DeviceListEntry router = devices.get(0);
		assertEquals("router-1", router.getName());
		assertEquals("192.0.2.1", router.getAddress());
		assertEquals(30, router.getPollInterval());
		assertEquals("OK", router.getCondition());
		assertEquals(1, router.getInterfaceList().getSize());
		assertEquals(Vertex2D.getStatus("down"), devices.get(1).getStatus());
		DeviceListEntry changed = (DeviceListEntry) events.poll().getValue();
		assertEquals("g0001-r2", changed.getID());
		assertEquals(Vertex2D.getStatus("up"), changed.getStatus());
	}

	@Test
	void aValueForSeveralTargetsNamesEachOfThem() throws Exception {
		// The comma-separated target attribute is split into one list entry per target.
		KaliResponse reply = (KaliResponse) read("<KR id=\"50\" response=\"200\"><value target=\"g0001-r1,g0001-r2\">B2</value></KR>");
		AttributeValue value = (AttributeValue) ((List<?>) reply.getValue()).get(0);
		assertEquals(List.of("g0001-r1", "g0001-r2"), value.getTargets());
	}

	@Test
	void aWorkerWhoseReplyComesBeforeItWaitsStillGetsTheReply() {
		// a server on this machine can answer before the worker thread starts waiting
		KaliWorker<String> worker = new KaliWorker<String>(null, connection) {
			@Override
			protected void invokeKaliRequest() {
				handleKaliResponse(new KaliResponse(1, 200, "done"));
			}

			@Override
			protected void handleKaliReply(KaliResponse reply) {
				// Stores the reply value in the worker's result, which evaluate returns.
				result = (String) reply.getValue();
			}
		};
		assertEquals("done", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> worker.evaluate()));
	}
}
