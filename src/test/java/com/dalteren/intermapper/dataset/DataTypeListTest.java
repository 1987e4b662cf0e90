/*
 * Tests two Swing list models by handing them server replies directly on the event dispatch
 * thread. One is a data type list built from a list of attribute maps; the other is a sound set
 * list whose second reply has to replace the first rather than add to it. Each reply is wrapped in
 * a KaliResponse with id 1 and code 200 and passed to handleKaliResponse inside invokeAndWait.
 * That way the model's update and any listener events are finished before the assertions read it.
 */
package com.dalteren.intermapper.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalteren.intermapper.sound.SoundSet;
import com.dalteren.intermapper.sound.SoundSetList;
import com.dalteren.kali.KaliResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.Test;

/**
 * The chartable list reply becomes entries sorted by name, with their counts and policies; a list
 * reply replaces the rows its listeners were shown.
 */
class DataTypeListTest {

	/**
	 * Builds one reply row from alternating key and value arguments, so callers pass an even
	 * count; an odd count throws ArrayIndexOutOfBoundsException when the last key looks for its
	 * value.
	 */
	private static Map<String, String> item(String... pairs) {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			m.put(pairs[i], pairs[i + 1]);
		return m;
	}

	@Test
	void replyIsParsedAndSortedByName() throws Exception {
		DataTypeList list = new DataTypeList();
		List<Map<String, String>> reply = new ArrayList<>();
		reply.add(item("id", "7", "name", "ifOut", "description", "Bytes out", "variable", "$out",
				"count", "3", "retentionpolicy", "p1", "inheritedpolicy", "p0"));
		// A row with only a name and a count that is not a number: the assertions expect it to
		// sort first ("cpu" before "ifOut") and its count to read as 0.
		reply.add(item("id", "2", "name", "cpu", "count", "many"));
		SwingUtilities.invokeAndWait(() -> list.handleKaliResponse(new KaliResponse(1, 200, reply)));

		assertEquals(2, list.getSize());
		DataTypeInfo cpu = list.getElementAt(0);
		assertEquals("cpu", cpu.getName());
		assertEquals(0, cpu.getCount());
		DataTypeInfo out = list.getElementAt(1);
		assertEquals("7", out.getID());
		assertEquals("Bytes out", out.getDescription());
		assertEquals("$out", out.getVariableName());
		assertEquals(3, out.getCount());
		assertEquals("p1", out.getRetentionPolicyID());
		assertEquals("p0", out.getInheritedPolicyID());
	}

	@Test
	void aSecondSoundSetReplyReplacesTheRowsListenersSee() throws Exception {
		SoundSetList sets = new SoundSetList(null);
		// Running total of rows the listener was told about: each added interval adds index1 -
		// index0 + 1 and each removed one subtracts it, so after both replies it must equal the
		// model's size of 1, whatever events were fired.
		int[] rows = {0};
		sets.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) { rows[0] += e.getIndex1() - e.getIndex0() + 1; }
			public void intervalRemoved(ListDataEvent e) { rows[0] -= e.getIndex1() - e.getIndex0() + 1; }
			public void contentsChanged(ListDataEvent e) { }
		});
		for (String id : new String[] {"quiet", "loud"}) {
			// A fresh single-item list for each reply; the set id changes between the two passes.
			List<SoundSet> reply = new ArrayList<>(List.of(new SoundSet(id, null)));
			SwingUtilities.invokeAndWait(() -> sets.handleKaliResponse(new KaliResponse(1, 200, reply)));
		}
		assertEquals(1, sets.getSize());
		assertEquals(1, rows[0]);
	}
}
