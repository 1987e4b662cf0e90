/*
 * Builds the client's server tree without any connection. The first test feeds a ServerList to
 * MapTableModel and checks that each added server becomes a ServerNode under the root that
 * findServer can locate by host and port. It also checks that removing a server drops its node.
 * The second test builds folder and map nodes by hand and checks that inserting a map whose path
 * equals a folder's moves that folder's maps under the map.
 */
package com.dalteren.intermapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;

import com.dalteren.slp.ServiceURL;

/** The server list window's tree: one server node per listed server, found by address and port. */
class MapTableModelTest {

	@Test
	void serversOfTheListBecomeServerNodes() throws Exception {
		ServerList list = new ServerList();
		MapTableModel model = new MapTableModel(list);
		KaliURL one = new KaliURL("one", "127.0.0.1", 8181, false, true);
		KaliURL two = new KaliURL("two", "127.0.0.1", 8182, false, true);
		// The list is changed on the event thread, and invokeAndWait returns only after those
		// changes and the model's handling of them are done, so the counts below are settled.
		SwingUtilities.invokeAndWait(() -> {
			list.add(one);
			list.add(two);
		});

		TreeNode root = (TreeNode) model.getRoot();
		assertEquals(2, root.getChildCount());
		// Both servers share a host, so only the port tells them apart here.
		AbstractIMNode server = model.findServer("127.0.0.1", 8182);
		assertTrue(server instanceof ServerNode);
		assertSame(two, server.getURL());
		// Given a server node itself, getServerNode returns that same node.
		assertSame(server, MapTableModel.getServerNode(server));
		// A port with no listed server yields null rather than a near match.
		assertNull(model.findServer("127.0.0.1", 9999));

		SwingUtilities.invokeAndWait(() -> list.remove(two));
		assertEquals(1, root.getChildCount());
		// Removal also takes the server out of findServer's reach, not only out of the tree.
		assertNull(model.findServer("127.0.0.1", 8182));
	}

	@Test
	void aMapNamedLikeAFolderTakesOverThatFoldersMaps() throws Exception {
		MapFolderNode root = new MapFolderNode(new ServiceURL("service:intermapper://127.0.0.1:8181", false, false), "/");
		MapFolderNode folder = root.getMapFolderNode("/Core", true);
		// Both maps carry the path /Core, matching the folder they are added to.
		MapNode edge = new MapNode(root, new MapListEntry("s", "m1", "Edge", "/Core", false));
		MapNode lab = new MapNode(root, new MapListEntry("s", "m2", "Lab", "/Core", false));
		folder.add(edge);
		folder.add(lab);
		// The map named Core in / has the same full path as the folder /Core.
		MapNode core = new MapNode(root, new MapListEntry("s", "m3", "Core", "/", false));

		// The takeover happens on insert, so the folder's children are still in place until this
		// call.
		root.insert(core, 0);

		assertEquals(2, core.getChildCount());
		assertEquals(0, folder.getChildCount());
		assertSame(core, lab.getParent());
	}
}
