/*
 * Drives the Server Logs preferences pane through its checkbox and applyChanges, and checks for
 * the client log file in a fresh temp directory stored as CDebug's log directory. The stored
 * logToFile flag is cleared first so the pane starts with its box off. The directory preference is
 * removed at the end so later runs do not reuse it.
 */
package com.dalteren.intermapper;

import static com.dalteren.intermapper.ServerWindowsTest.find;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalteren.CDebug;
import com.dalteren.intermapper.prefs.client.ServerLogsPane;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

/** Preferences > Server Logs: the Client Debug Log is on disk only while its box is on, in one file. */
class ServerLogsPaneTest {

	@Test
	void theLogIsOnDiskOnlyWhileTheBoxIsOnAndAnUnchangedOkKeepsOneFile() throws Exception {
		File dir = Files.createTempDirectory("logs").toFile();
		CDebug.putLogDirectoryToPrefs(dir.getPath());
		Preferences.userRoot().node("com/dalteren").putBoolean("logToFile", false);
		ServerLogsPane pane = new ServerLogsPane();
		// The first checkbox met in a depth-first walk of the pane is taken as the on-disk box.
		JCheckBox onDisk = (JCheckBox) find(pane, c -> c instanceof JCheckBox);
		pane.applyChanges(); // OK with the box off, as the start-up does with the stored flag
		assertFalse(new File(dir, CDebug.CLIENT_LOG_FILE).exists());
		onDisk.setSelected(true);
		pane.applyChanges();
		pane.applyChanges(); // OK again without a change
		assertTrue(new File(dir, CDebug.CLIENT_LOG_FILE).exists());
		// The repeated apply with no change must not leave a second file under the log name with
		// .1 appended.
		assertFalse(new File(dir, CDebug.CLIENT_LOG_FILE + ".1").exists());
		onDisk.setSelected(false);
		pane.applyChanges();
		assertFalse(CDebug.isLoggingToDisk());
		Preferences.userRoot().node("com/dalteren").remove("logDirectory");
	}
}
