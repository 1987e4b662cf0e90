package com.dalteren.intermapper.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalteren.kali.BinaryData;
import com.dalteren.kali.KaliResponse;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Collections;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The chart's width follows its time range and the axis scale; its data land at their time and height. */
class StripChartTest {

	private static final long END = 1_000_000L;
	private static final int RED = 0xffff0000;

	/** A chart of the last 600 s at 1 minute per 60 pixels, one red dataset. */
	private static StripChart chart() {
		StripChart chart = new StripChart("c1", "Chart");
		chart.setEndTime(END);
		HorizontalAxis axis = new HorizontalAxis();
		axis.setInterval("1");
		chart.setHorizontalAxis(axis);
		DataSet data = new DataSet("d1", "ifIn", END - 600, "left");
		data.setVisible(true);
		data.setColor("#ff0000");
		chart.addDataSet(data);
		return chart;
	}

	@Test
	void widthFollowsTimeRangeAndInterval() {
		StripChart chart = chart();
		assertEquals(600, chart.getPreferredSize().width);
		chart.getHorizontalAxis().setInterval("5");
		assertEquals(120, chart.getPreferredSize().width);
	}

	@Test
	void theLeftAxisRowIsShownAndHiddenWithItsAxis() throws Exception {
		StripChart chart = chart();
		VerticalAxis left = new VerticalAxis("left", 0, 100);
		chart.setVerticalAxis(left);
		StripChartPane pane = new StripChartPane(chart);
		SwingUtilities.invokeAndWait(() -> left.setVisible(false));
		SwingUtilities.invokeAndWait(() -> { }); // the axis's hidden event
		assertFalse(pane.getRowHeader().isVisible());
		SwingUtilities.invokeAndWait(() -> left.setVisible(true));
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(pane.getRowHeader().isVisible());
	}

	/** The chart with the dataset's data, as the server sends them, painted at 600 x 256. */
	private static BufferedImage painted(StripChart chart, byte[] bytes) throws Exception {
		BinaryData data = new BinaryData("d1");
		data.setData(bytes, 0, bytes.length);
		SwingUtilities.invokeAndWait(() -> chart.handleKaliResponse(
				new KaliResponse(1, 200, Collections.singletonList(data))));

		chart.setSize(600, 256);
		BufferedImage image = new BufferedImage(600, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		chart.paintComponent(g);
		g.dispose();
		return image;
	}

	@Test
	void dataArePaintedAtTheirTimeAndHeight() throws Exception {
		StripChart chart = chart();
		// format 0; SET_TIME END-300; MOVE_TO x+10, y byte 0; LINE_XY of 2 points, dx 100, y byte 0
		long t = END - 300;
		byte[] bytes = { 0, 5, (byte) (t >> 24), (byte) (t >> 16), (byte) (t >> 8), (byte) t,
			1, 0, 10, 0, 3, 1, 0, 100, 0 };
		BufferedImage image = painted(chart, bytes);

		// 300 s after the chart's start is x 300; y byte 0 is the bottom of the data area
		assertEquals(RED, image.getRGB(360, 255));
		assertEquals(RED, image.getRGB(405, 255));
		assertNotEquals(RED, image.getRGB(200, 255));
		assertNotEquals(RED, image.getRGB(360, 100));
	}

	@Test
	void flatColumnsAtANewHeightAreDrawnAtThatHeight() throws Exception {
		StripChart chart = chart();
		// format 0; SET_TIME END-300; MOVE_TO x+10, y byte 0; LINE_YY of 6 flat columns (low and high y byte each):
		// 3 at y byte 0, then 3 at y byte 100
		long t = END - 300;
		byte[] bytes = { 0, 5, (byte) (t >> 24), (byte) (t >> 16), (byte) (t >> 8), (byte) t,
			1, 0, 10, 0, 4, 6, 0, 0, 0, 0, 0, 0, 100, 100, 100, 100, 100, 100 };
		BufferedImage image = painted(chart, bytes);

		// columns 310 to 312 lie at y 255, columns 313 to 315 at y 155
		assertEquals(RED, image.getRGB(314, 155));
		assertNotEquals(RED, image.getRGB(314, 255));
	}
}
