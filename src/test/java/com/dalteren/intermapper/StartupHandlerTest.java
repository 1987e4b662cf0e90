/*
 * Starts StartupHandler as a child JVM with this JVM's java binary, class path and preference
 * roots, then checks the child's exit status and combined output. Each run uses the test's temp
 * directory as its working directory, so exported files land there. imremote.trialkey is set to a
 * loopback address on port 9. A single StandInServer serves every run.
 */
package com.dalteren.intermapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * The program from its real start, StartupHandler.main, in a separate JVM against the stand-in
 * server on a free loopback port. Server discovery and the version check are off first.
 */
class StartupHandlerTest {
	private static StandInServer server;

	@TempDir
	Path dir;

	@BeforeAll
	static void startServer() throws Exception {
		Preferences prefs = Preferences.userRoot().node("/com/dalteren");
		prefs.putBoolean("serverdiscovery", false);
		prefs.putBoolean("version_check_enabled", false);
		// flush writes the flags out, so the separate JVM reading the same preference roots sees
		// them.
		prefs.flush();
		server = new StandInServer(0, new File("stubs/data.xml"));
		server.start(0);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Holds the last run's output as its only element, for the assertions that follow each run.
	 */
	private String[] result;

	/** Runs the client with the given options; returns its exit status, output in result[0]. */
	private int run(String... options) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
				"-Djava.util.prefs.systemRoot=" + System.getProperty("java.util.prefs.systemRoot"),
				"-Dimremote.trialkey=http://127.0.0.1:9/",
				"com.dalteren.intermapper.StartupHandler"));
		// The options follow the main class, so they reach main as its arguments.
		command.addAll(List.of(options));
		Path out = dir.resolve("out.txt");
		// stderr is merged into stdout and written to out.txt, which each run overwrites.
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(out.toFile()).start();
		// A client still running after 120 seconds fails the test.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the client ends by itself");
		// ISO-8859-1 maps every byte to one char, so any output decodes without error.
		result = new String[] {Files.readString(out, StandardCharsets.ISO_8859_1)};
		return p.exitValue();
	}

	private String port() {
		return String.valueOf(server.getPort());
	}

	@Test
	void testModeLogsInAsGuestAndAsNamedUserAndOpensTheMap() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// Needs exit status 0 and the PASSED lines for both the connection and the map; on failure
		// the output is shown.
		assertEquals(0, run("-agree-to-license", "-host", "127.0.0.1", "-port", port(), "-map", "Core Network", "-test", "20"), result[0]);
		assertTrue(result[0].contains("PASSED\tConnected to 127.0.0.1."), result[0]);
		assertTrue(result[0].contains("PASSED\t'Core Network' opened."), result[0]);

		// The second run logs in as admin with the password the server accepts.
		assertEquals(0, run("-agree-to-license", "-host", "127.0.0.1", "-port", port(), "-user", "admin", "-pass", "secret",
				"-map", "Branch A", "-test", "20"), result[0]);
		assertTrue(result[0].contains("PASSED\tadmin is logged in."), result[0]);
		assertTrue(result[0].contains("PASSED\t'Branch A' opened."), result[0]);
	}

	@Test
	void commandLineModesRunAgainstTheServer() throws Exception {
		// -version does its work without -host or -port.
		assertEquals(0, run("-version"));
		assertTrue(result[0].contains("v6.5.0"), result[0]);

		assertEquals(0, run("-host", "127.0.0.1", "-port", port(), "-export", "devices"), result[0]);
		assertTrue(result[0].contains("Core Network\trouter-1\t127.0.0.11"), result[0]);

		assertEquals(0, run("-host", "127.0.0.1", "-port", port(), "-exportmap", "g0002"), result[0]);
		// -exportmap writes the map to the working directory in a file named after the map, Branch
		// A.xml for g0002.
		assertTrue(Files.readString(dir.resolve("Branch A.xml")).contains("<graph id=\"g0002\""), result[0]);

		Path file = dir.resolve("devices.txt");
		Files.writeString(file, "MapName\tName\tAddress\tStatus\nBranch A\tnew-ap\t127.0.0.23\tup\n");
		// The import adds new-ap to Branch A, and a fresh export must then list it with its
		// address and status.
		assertEquals(0, run("-host", "127.0.0.1", "-port", port(), "-import", file.toString()), result[0]);
		assertEquals(0, run("-host", "127.0.0.1", "-port", port(), "-export", "devices"), result[0]);
		assertTrue(result[0].contains("Branch A\tnew-ap\t127.0.0.23\tup"), result[0]);

		// Importing a file that does not exist makes the client exit with status 2.
		assertEquals(2, run("-host", "127.0.0.1", "-port", port(), "-import", dir.resolve("missing.txt").toString()), result[0]);

		assertEquals(0, run("-host", "127.0.0.1", "-port", port(), "-flows:exporters"), result[0]);
		assertTrue(result[0].contains("127.0.0.11\trouter-1"), result[0]);
	}
}
