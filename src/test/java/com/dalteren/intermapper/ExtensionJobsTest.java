/*
 * Drives the flow window and the layer-2 switch view through the client's own static action calls,
 * then waits for the expected text to appear anywhere in the open Swing windows. Each test gets
 * its own StandInServer and logged-in connection, but windows opened by earlier tests stay open,
 * so a text search can match an older window; the last test limits its count check to its own view
 * for that reason. Extension and layer-2 availability arrive after login, so each test first polls
 * for them before calling the action.
 */
package com.dalteren.intermapper;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalteren.intermapper.action.FlowWindowAction;
import com.dalteren.intermapper.action.ShowDeviceInLayer2Action;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.intermapper.prefs.map.SwitchesPane;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The flows and switches extensions, started by the client's own actions, against the stand-in server. */
class ExtensionJobsTest {
	private StandInServer server;
	private IMConnection connection;

	@BeforeEach
	void connect() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		SwingUtilities.invokeAndWait(Chooser::createChooser); // the program's server list, which its windows look for
		server = new StandInServer(0, new File("stubs/data.xml"));
		server.start(0);
		connection = new LogIMConnection("stand-in", "127.0.0.1", server.getPort());
		// login returns null on success; the second argument here is true, where the other test
		// classes pass false.
		assertNull(connection.login(new User("admin", "secret"), true));
	}

	@AfterEach
	void disconnect() throws Exception {
		connection.disconnect();
		server.stop();
	}

	/** Waits up to ten seconds for the text of some component to hold the given text. */
	private static void awaitText(String text) throws Exception {
		// find runs once more after the loop so that the assertion uses a fresh result, with the
		// missing text as its message.
		for (int i = 0; i < 100 && find(text) == null; i++) {
			Thread.sleep(100);
		}
		assertTrue(find(text) != null, text);
	}

	/**
	 * Searches every window on the event thread, in Window.getWindows order, and keeps the first
	 * match; once a match is found, later windows are not searched.
	 */
	private static Component find(String text) throws Exception {
		Component[] found = new Component[1];
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				found[0] = found[0] != null ? found[0] : find(w, text);
			}
		});
		return found[0];
	}

	/**
	 * Depth-first search. A text component or label matches when its text contains the string; any
	 * other component matches only through its children. A non-container gives an empty array, so
	 * the loop does nothing. A child with a match is searched twice, once to test it and once to
	 * return the result.
	 */
	private static Component find(Component c, String text) {
		String s = c instanceof JTextComponent ? ((JTextComponent) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : null;
		if (s != null && s.contains(text)) {
			return c;
		}
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			if (find(child, text) != null) {
				return find(child, text);
			}
		}
		return null;
	}

	@Test
	void theFlowWindowOpensOnADeviceAndShowsItsFlows() throws Exception {
		// getContextInfo stays null until the extension list has arrived; if it never does, the
		// loop gives up after ten seconds and the test fails later at awaitText.
		for (int i = 0; i < 100 && FlowWindowAction.getContextInfo(connection) == null; i++) {
			Thread.sleep(100); // the server's extension list comes after the login
		}
		SwingUtilities.invokeAndWait(() -> FlowWindowAction.openFlowWindow(List.of("127.0.0.11"), null, null, null, connection, null));
		// A tab must follow each of the two addresses, so a field that holds only the requested
		// address does not end the wait.
		awaitText("127.0.0.11\t127.0.0.12\t");
	}

	@Test
	void showInLayer2ShowsTheSwitchPorts() throws Exception {
		for (int i = 0; i < 100 && !SwitchesPane.isSwitchesAllowed(connection); i++) {
			Thread.sleep(100); // the server's layer-2 preference comes after the login
		}
		// Wrapped as a Supplier only so that a method reference can be passed to invokeAndWait;
		// the returned true is not used.
		Supplier<Boolean> show = () -> {
			ShowDeviceInLayer2Action.showDeviceInLayer2("127.0.0.12", connection, null);
			return true;
		};
		SwingUtilities.invokeAndWait(show::get);
		awaitText("2 endpoints");
	}

	@Test
	void aNewMapLeavesTheOpenLayer2ViewFiltering() throws Exception {
		for (int i = 0; i < 100 && !SwitchesPane.isSwitchesAllowed(connection); i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> ShowDeviceInLayer2Action.showDeviceInLayer2("127.0.0.31", connection, null));
		awaitText("1 endpoints"); // the view's stream is running
		CompletableFuture<KaliResponse> made = new CompletableFuture<>();
		connection.createMap("Lab", "/", (KaliEventResponder) made::complete); // its map-list updates go out before the reply
		// Blocks until the reply, so the map-list updates sent before it have reached the client
		// before the next request goes out.
		made.get(10, TimeUnit.SECONDS);
		SwingUtilities.invokeAndWait(() -> ShowDeviceInLayer2Action.showDeviceInLayer2("10.9.9.9", connection, null)); // the open view's filter only
		// Zero endpoints shows that the view which was already open took the new filter and is
		// still filtering after the new map's updates.
		awaitText("0 endpoints");
	}

	@Test
	void theEndpointCountFollowsANarrowerFilter() throws Exception {
		for (int i = 0; i < 100 && !SwitchesPane.isSwitchesAllowed(connection); i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> ShowDeviceInLayer2Action.showDeviceInLayer2("switch-1", connection, null)); // the switch's two rows
		JTextField[] field = new JTextField[1]; // the view's filter (a map window left open may show a device named so)
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				// A map window may show a label with the same text, so a match is kept only when
				// it is a JTextField; when several windows have one, the last wins.
				field[0] = find(w, "switch-1") instanceof JTextField ? (JTextField) find(w, "switch-1") : field[0];
			}
		});
		JTextField filter = field[0];
		// The view is the window that holds this filter field; the count below is looked for only
		// inside that window.
		Window view = SwingUtilities.getWindowAncestor(filter);
		for (int i = 0; i < 100 && find(view, "2 endpoints") == null; i++) {
			Thread.sleep(100); // this view's count: an earlier test's view may show the same
		}
		SwingUtilities.invokeAndWait(() -> {
			// setText and postActionEvent run in one event-thread task, so the action listeners
			// see the new filter text.
			filter.setText("lab");
			filter.postActionEvent(); // Enter: one of the two rows
		});
		awaitText("1 endpoints");
	}
}
