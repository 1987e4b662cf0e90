/*
 * Runs chart, dataset, disk and retention-policy requests through a LogIMConnection logged in to a
 * StandInServer loaded from stubs/data.xml. Before each test, connect attaches the chart parsers
 * and the list's updater, then waits until the map's chart list holds its one chart; disconnect
 * closes the connection and stops the server. Replies come through KaliEventResponder callbacks
 * that complete futures, and answer waits for each one and requires code 200. List updates arrive
 * asynchronously, so await polls for them.
 */
package com.dalteren.intermapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalteren.gui.swing.UtilizationBarModel;
import com.dalteren.intermapper.chart.ChartDataSet;
import com.dalteren.intermapper.chart.ChartList;
import com.dalteren.intermapper.chart.ChartListEntry;
import com.dalteren.intermapper.chart.ChartListTableModel;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.chart.edit.DataSetAddEdit;
import com.dalteren.intermapper.dataset.DataTypeInfo;
import com.dalteren.intermapper.dataset.DataTypeList;
import com.dalteren.intermapper.dataset.ServerStorageModel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.intermapper.reports.DataRetentionPolicyList;
import com.dalteren.intermapper.reports.RetentionPolicy;
import com.dalteren.intermapper.reports.RetentionPolicyDialog;
import com.dalteren.intermapper.xml.ChartListParser;
import com.dalteren.intermapper.xml.ChartParser;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Charts, datasets and retention policies through the client's connection, parsers and lists, against the stand-in server. */
class ChartJobsTest {
	/**
	 * A fresh server and connection are made for every test; charts collects the g0001 chart list
	 * that connect opens.
	 */
	private StandInServer server;
	private IMConnection connection;
	private final ChartList charts = new ChartList();

	@BeforeEach
	void connect() throws Exception {
		// Port 0 lets the server pick a free port; getPort gives the one chosen.
		server = new StandInServer(0, new File("stubs/data.xml"));
		server.start(0);
		connection = new LogIMConnection("stand-in", "127.0.0.1", server.getPort());
		// A null result from login is taken as success.
		assertNull(connection.login(new User("admin", "secret"), true));
		// The parsers and the list's updater as ChartManager attaches them
		ChartListParser listParser = new ChartListParser();
		for (String tag : new String[] {"chartlist", "chartlistitem", "chartdataset", "chartdatasetlist"}) {
			connection.setTagParser(tag, listParser);
		}
		ChartParser chartParser = new ChartParser();
		connection.setTagParser("stripchart", chartParser);
		connection.setTagParser("dataset", chartParser);
		// The updater is registered before the list is opened, so updates pushed after the first
		// reply still reach charts.
		connection.registerUpdater("g0001", ChartList.KALI_UPDATES, charts);
		connection.openChartList("g0001", charts);
		// stubs/data.xml holds one chart for map g0001; the tests below rely on it, as c1.
		await(() -> charts.getSize() == 1);
	}

	@AfterEach
	void disconnect() throws Exception {
		connection.disconnect();
		server.stop();
	}

	/**
	 * Polls up to 100 times with 100 ms sleeps, about 10 seconds, then asserts the condition so a
	 * timeout fails the test.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The first component of the class (and text) inside the container. */
	private static <T extends java.awt.Component> T find(java.awt.Container c, Class<T> type, String text) {
		for (java.awt.Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			T found = child instanceof java.awt.Container ? find((java.awt.Container) child, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Waits up to 10 seconds and fails on any code other than 200, showing the reply's value in
	 * the message.
	 */
	private static KaliResponse answer(CompletableFuture<KaliResponse> reply) throws Exception {
		KaliResponse evt = reply.get(10, TimeUnit.SECONDS);
		assertEquals(200, evt.getResponseCode(), String.valueOf(evt.getValue()));
		return evt;
	}

	@Test
	void aNewChartShowsTheDeviceSamplesAndExportsThem() throws Exception {
		CompletableFuture<KaliResponse> created = new CompletableFuture<>();
		// One device (g0001-r1) with one data type (rtt) on map g0001; the reply's value is the
		// new StripChart.
		connection.createChart("g0001", null, List.of("g0001-r1"), List.of("rtt"), (KaliEventResponder) created::complete);
		StripChart chart = (StripChart) answer(created).getValue();
		await(() -> charts.getSize() == 2); // the new chart is pushed to its creator's list too

		// System time in seconds, as the chart data request takes it.
		long now = System.currentTimeMillis() / 1000;
		// Asks for the last two hours (7200 s) of samples, delivered to the chart itself.
		connection.getChartData(chart.getID(), now - 7200, now, 240, null, chart);
		// The first dataset gets a renderer once its samples have arrived.
		await(() -> chart.getModel().getElementAt(0).getRenderer() != null);

		CompletableFuture<KaliResponse> exported = new CompletableFuture<>();
		connection.export(chart.getID(), "chartdata", "LF", "g0001-r1-rtt", null, (KaliEventResponder) exported::complete, "rtt", null, null);
		List<String> lines = Files.readAllLines(((File) answer(exported).getValue()).toPath());
		// The export's first line is its header: "Time", a tab, then the device name and data type
		// description.
		assertEquals("Time\trouter-1: Round-trip time", lines.get(0));
		// Over 100 sample lines, each holding a date and time, a tab and a number.
		assertTrue(lines.size() > 100 && lines.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\t[0-9.]+"), lines.get(1));
	}

	@Test
	void aChartExportsAsAnImageOfItsSamples() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		CompletableFuture<KaliResponse> exported = new CompletableFuture<>();
		// The parameters as Chart > Export as Image sends them
		connection.export("c1", "png", null, null, "\nt0=" + (now - 7200) + "\nt1=" + now + "\nwidth=240\ninterval=5\n",
				(KaliEventResponder) exported::complete, "c1.png", null, null);
		BufferedImage image = ImageIO.read((File) answer(exported).getValue());
		assertEquals(240, image.getWidth());
		boolean drawn = false; // the round-trip line, in its dataset's colour c0
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// The mask drops the alpha byte so only the RGB value is compared.
				drawn |= (image.getRGB(x, y) & 0xffffff) == 0x1f77b4;
			}
		}
		assertTrue(drawn);
	}

	@Test
	void diskUsageReadsTheDiskInKilobytes() throws Exception {
		ServerStorageModel disks = connection.getDiskUsageModel();
		await(() -> disks.getSize() == 1);
		UtilizationBarModel disk = disks.getElementAt(0).getUtilizationModel();
		// The bar shows kB: the 100 GB disk, of which the samples kept take under 1%
		assertEquals(BigInteger.valueOf(100L * 1024 * 1024), disk.getMaxValue());
		// available × 100 > max × 99 means more than 99% is free; for this disk that is over
		// 103,809,024 kB.
		assertTrue(disk.getAvailable().multiply(BigInteger.valueOf(100)).compareTo(disk.getMaxValue().multiply(BigInteger.valueOf(99))) > 0);
	}

	@Test
	void aDatasetRemovedFromAChartLeavesItsList() throws Exception {
		ChartListEntry chart = charts.findID("c1");
		// c1 starts with two datasets, one of them g0001-r2-status.
		assertEquals(2, chart.getDataSetInfoList().getSize());
		CompletableFuture<KaliResponse> removed = new CompletableFuture<>();
		// false in the edit removes the dataset; only the reply's code is checked, and the list
		// changes later through the pushed update.
		connection.sendEdit(new DataSetAddEdit(null, chart.getName(), "c1", "g0001-r2-status", false), (KaliEventResponder) removed::complete);
		answer(removed);
		// The update reaches the entry through the updater registered in connect.
		await(() -> chart.getDataSetInfoList().getSize() == 1);
		// The other dataset, g0001-r1-rtt, stays.
		assertNotNull(chart.getDataSet("g0001-r1-rtt"));
	}

	@Test
	void aChartEntryReplacedInItsListShowsTheNewEntrysDatasets() throws Exception {
		DefaultListModel<ChartListEntry> list = new DefaultListModel<>();
		list.addElement(charts.findID("c1"));
		ChartListTableModel tree = new ChartListTableModel(list, null);
		// A new entry with the same ID "c1" replaces the listed one below.
		ChartListEntry replaced = new ChartListEntry("c1", "Core");
		// d2 is added before the replacement goes in, d3 after, so the tree must follow the new
		// entry's later changes as well.
		replaced.addDataSet(new ChartDataSet("d2", "a", "rtt", "Round-trip time", "g0001-r1", null, null, 0, null, null));
		list.set(0, replaced);
		replaced.addDataSet(new ChartDataSet("d3", "b", "rtt", "Round-trip time", "g0001-r2", null, null, 0, null, null));
		// The root's first child stands for the one chart entry in the list.
		TreeNode chart = ((TreeNode) tree.getRoot()).getChildAt(0);
		assertEquals(2, chart.getChildCount());
		assertEquals("d2", tree.getListEntry(chart.getChildAt(0)).getID());
		assertEquals("d3", tree.getListEntry(chart.getChildAt(1)).getID());
	}

	@Test
	void aNewRetentionPolicyIsSetOnADataset() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "the policy dialog needs a display (xvfb-run)");
		DataRetentionPolicyList policies = DataRetentionPolicyList.getInstance(connection);
		policies.init();
		// The server's existing "Keep a month" policy shows that the list has loaded.
		await(() -> policies.findName("Keep a month") != null);
		// Made in the dialog that Server Settings > Data Retention's Add opens, and added as its OK listener adds it
		CompletableFuture<RetentionPolicy> made = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> {
			// The existing names are passed so the dialog can check for a clashing name; the OK
			// listener does nothing here.
			RetentionPolicyDialog dialog = new RetentionPolicyDialog(null, null, List.of("Keep a month"), connection.getDataStorageTypes(), e -> { });
			// The first JTextField found in the dialog is given the new name.
			find(dialog, JTextField.class, null).setText("Short");
			// The OK action runs directly, as if the button were pressed.
			dialog.actionPerformed(new ActionEvent(find(dialog, AbstractButton.class, "OK"), ActionEvent.ACTION_PERFORMED, "OK"));
			// The policy is read on the event thread, where the dialog was built.
			made.complete(dialog.getPolicy());
		});
		// Waits up to 10 seconds for the dialog's policy before it is sent.
		connection.addRetentionPolicy(made.get(10, TimeUnit.SECONDS), null);
		await(() -> policies.findName("Short") != null);
		Object id = policies.findName("Short").getID();

		CompletableFuture<KaliResponse> set = new CompletableFuture<>();
		// Sets the new policy's ID on rtt of device g0001-r1.
		connection.setRetentionPolicy("g0001", List.of("g0001-r1"), "rtt", id, (KaliEventResponder) set::complete);
		answer(set);
		DataTypeList types = new DataTypeList();
		// A fresh data type list read from the server must carry the same policy ID.
		connection.openDataTypeList("g0001", List.of("g0001-r1"), null, types);
		await(() -> types.findID("rtt") != null);
		DataTypeInfo rtt = types.findID("rtt");
		assertEquals(id, rtt.getRetentionPolicyID());
	}
}
