/*
 * Shows current JVM heap usage next to an editable warning threshold limited to 1 to 99 percent.
 * The constructor measures usage once with MemoryChecker.getMemUsageString and loads the threshold
 * from CDebug. It then starts a repeating MemoryChecker, a Swing timer that pushes fresh figures
 * into setHeapUsedExceedThreshold while the pane is showing. The usage label turns red whenever
 * the measured percent exceeds the threshold, and each document edit re-checks this. applyChanges
 * asks the checker to stop and saves the threshold.
 */
package com.dalteren.intermapper.prefs.client;

import com.dalteren.CDebug;
import com.dalteren.CGenericApp;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.gui.swing.TabularLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MemoryThresholdPane extends ClientPreferencePane implements DocumentListener {

    /**
     * Built with bounds 1 and 99, matching the "(between 1 and 99)" hint shown beside the field.
     */
    private final IntegerDocument memTextFileDoc;

    /**
     * 1 048 576 bytes, used to express the maximum heap in megabytes.
     */
    private static long ONE_MEGA_BYTE = 1024 * 1024;

    /**
     * Latest measured usage, kept so a threshold edit can recolor the label without measuring
     * again.
     */
    private int currentPercent = 0;

    private final JLabel curPercentLabel;

    private final JLabel urUsageLabel;

    private final MemoryChecker memchecker;

    /**
     * getMemUsageString fills this when it receives a non-null instance. Every call in this file
     * passes null.
     */
    public static class MemoryInfo {
        public long totalMemory = 0;
        public long usedMemory = 0;
        public long tickTime = 0;
    }

    public MemoryThresholdPane() {

        JLabel memusageLabel;
        JLabel curUsageLabel;
        JLabel percentLabel;
        JTextField memTexFiled;
        int rowIndex = 0, columns = 4;
        TabularLayout tbLayout;

        int totalColumns = 6;
        tbLayout = new TabularLayout(this, 4, 4);
        this.setLayout(tbLayout);
        tbLayout.setLeftMargin(14);
        tbLayout.setTopMargin(14);
        tbLayout.setRightMargin(4);

        memusageLabel = createHeader(GUIResources.getText("label", "Memory Usage Threshold"));
        tbLayout.addComponent(rowIndex, memusageLabel, totalColumns);
        rowIndex++;

        tbLayout.addSpaceRow(8);
        rowIndex++;

        // Current Memory usage
        curUsageLabel = new JLabel(GUIResources.getText("label", "Current memory usage") + ":");
        tbLayout.addComponentAt(rowIndex, 0, curUsageLabel);
        StringBuilder str = new StringBuilder();
        // Fills str with the detail text and returns the integer percent, which sets the initial
        // label values.
        currentPercent = MemoryChecker.getMemUsageString(str, null);
        curPercentLabel = new JLabel(currentPercent + "%");
        tbLayout.addComponentAt(rowIndex, 1, curPercentLabel);
        curPercentLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        urUsageLabel = new JLabel(str.toString());
        tbLayout.addComponent(rowIndex, urUsageLabel, totalColumns - 2);
        urUsageLabel.setHorizontalAlignment(SwingConstants.LEFT);

        rowIndex++;

        JLabel label = new JLabel(GUIResources.getText("label", "Warn when usage exceeds") + ":");
        tbLayout.addComponentAt(rowIndex, 0, label);

        memTexFiled = new GenericTextField(4);
        memTexFiled.setHorizontalAlignment(JTextField.RIGHT);
        memTexFiled.setName("memTexFiled");

        // The listener is attached before setValue, so loading the stored threshold already passes
        // through the recolor handlers.
        memTextFileDoc = new IntegerDocument(1, 99);
        memTextFileDoc.addDocumentListener(this);
        memTexFiled.setDocument(memTextFileDoc);

        int valueInt = CDebug.getMemoryThreshold();
        memTextFileDoc.setValue(valueInt);

        // For example, 85 percent used with a threshold of 80 shows red.
        if (currentPercent > valueInt) {
            curPercentLabel.setForeground(Color.RED);
        }

        tbLayout.addComponentAt(rowIndex, 1, memTexFiled);

        percentLabel = new JLabel("%  " + "(between 1 and 99)");
        tbLayout.addComponentAt(rowIndex, 2, percentLabel);

        // columns is 4, so columns - 2 is the hint column 2 and columns - 4 is the caption column
        // 0.
        tbLayout.setColumnWidthFitText(columns - 2, 0);

        tbLayout.setColumnExtraMargins(columns - 2, -4, 0);
        tbLayout.setColumnTextHoriAlign(columns - 2, SwingConstants.LEFT);
        tbLayout.setColumnTextHoriAlign(columns - 4, SwingConstants.RIGHT);
        tbLayout.setColumnWidthFitText(columns - 4, 5);
        tbLayout.setColumnWidth(1, 30, 30, 30);

        // Both the initial delay and the repeat delay are 3000 ms, so the first refresh comes
        // about three seconds after construction.
        memchecker = new MemoryChecker(this, MemoryChecker.MEMORY_CHECK_DELAY);
        memchecker.start();
    }

    /**
     * Called from the timer's actionPerformed on the event thread. It updates both labels and
     * recolors them against the threshold currently typed in the field.
     */
    void setHeapUsedExceedThreshold(int percentage, String detail) {
        curPercentLabel.setText(percentage + "%");
        urUsageLabel.setText(detail);
        int value = memTextFileDoc.getValue();
        currentPercent = percentage;

        curPercentLabel.setForeground(currentPercent > value ? Color.RED : Color.BLACK);
    }

    public void applyChanges() {
        if (memchecker != null) {
            // This only sets a flag; the timer actually stops on its next tick, when isRunnable
            // returns false.
            memchecker.stopTimer();
        }
        int threshold = memTextFileDoc.getValue();
        if (threshold >= 0) {
            CDebug.saveMemoryThreshold(threshold);
        }
    }

    public String getName() {
        return "memory";
    }

    /**
     * A repeating Swing timer whose listener is itself, so actionPerformed runs on the event
     * dispatch thread every MEMORY_CHECK_DELAY milliseconds.
     */
    public static class MemoryChecker extends Timer implements ActionListener {
        private final MemoryThresholdPane textPane;

        /**
         * Guards bForceStop, so stopTimer and isRunnable see the same value whichever thread calls
         * them.
         */
        private final Object locker = new Object();

        private static final int MEMORY_CHECK_DELAY = 3000;

        /**
         * Because the delay of 3000 ms is above 2000, this is 20. The counter counts down from 20
         * to 0 between uptime checks, so uptime is recomputed every 21 ticks, about 63 seconds.
         */
        private static final int UPTIME_CHECK_LOOP = (MEMORY_CHECK_DELAY > 2000) ? 20 : 30;

        private final StringBuilder str = new StringBuilder(128);

        private int loop_counter = 0;

        private boolean bForceStop = false;

        /*
         * initDelay is how many milliseconds to when this timer is started.
         */
        MemoryChecker(MemoryThresholdPane panel, int initDelay) {

            // Repeating delay between memory and uptime checks.
            super(MEMORY_CHECK_DELAY, null);
            textPane = panel;
            addActionListener(this);
            // A negative initial delay is clamped to 0.
            if (initDelay < 0)
                initDelay = 0;

            setInitialDelay(initDelay);
            setRepeats(true);
        }

        public void start() {
            // Resetting the counter makes the first tick after start compute uptime.
            loop_counter = 0;
            super.start();
        }

        public boolean isRunnable() {

            boolean bStopped = false;

            synchronized (locker) {
                bStopped = bForceStop;
            }
            if (bStopped)
                return false;
            // Ticks do work only until stopTimer is called and only while the pane is on screen.
            return textPane != null && textPane.isShowing();
        }

        public void stopTimer() {
            synchronized (locker) {
                bForceStop = true;
            }
        }

        public static int getMemUsageString(StringBuilder str, MemoryInfo memInfo) {
            final Runtime runtime = Runtime.getRuntime();
            long totalMem = runtime.totalMemory(); // Get current size of heap
                                                   // in bytes

            long freeMem = runtime.freeMemory(); // Get amount of free memory
                                                 // within the heap in bytes.
            long usedMem = totalMem - freeMem;

            if (memInfo != null) {
                memInfo.totalMemory = totalMem;
                memInfo.usedMemory = usedMem;
                memInfo.tickTime = System.currentTimeMillis();
            }

            // Long integer division truncates the result. For example, 300 MB used of a 400 MB
            // heap gives 75, and 299.9 MB gives 74.
            long usagePercent = (usedMem * 100) / totalMem;
            str.setLength(0);
            // The detail reads "(usedk of totalk allocated , maxM max)", with used and total in
            // kilobytes and the maximum heap in megabytes.
            str.append("(" + usedMem / 1024).append("k of ").append(totalMem / 1024).append("k allocated ").append(", ")
                    .append((runtime.maxMemory() / ONE_MEGA_BYTE)).append("M max)");
            return (int) usagePercent;
        }

        public void actionPerformed(ActionEvent e) {
            if (isRunnable()) {

                long start = CGenericApp.START_TIME;
                long delta = 0;

                long usagePercent =

                getMemUsageString(str, null);
                String status = str.toString();

                textPane.setHeapUsedExceedThreshold((int) usagePercent, status);

                // When the countdown reaches zero, uptime is measured from CGenericApp.START_TIME
                // and the counter is reset to UPTIME_CHECK_LOOP.
                if (loop_counter <= 0 && isRunnable()) {
                    loop_counter = UPTIME_CHECK_LOOP;
                    delta = System.currentTimeMillis() - start;
                    status = CUtils.getTimeLeftMillis(delta);
                    // While the formatted uptime still ends in "seconds", the counter goes back to
                    // 0, so uptime is checked again on the next tick.
                    if (status.endsWith("seconds")) {
                        loop_counter = 0; // Force return to continue
                                          // checking
                                          // uptime.
                    }
                } else {
                    loop_counter--;
                }

                // Re-checked after the label update, so a pane hidden or stopped during this tick
                // stops the timer now.
                if (!isRunnable()) {
                    stop();
                }

            } else {
                // Stopping here is how the flag set by stopTimer takes effect, and also how the
                // timer ends once the pane is no longer showing.
                stop();
            }
        }
    }

    /**
     * Each of the three document callbacks recolors the usage label against the value now in the
     * field, so the colour follows the threshold as it is typed.
     */
    public void insertUpdate(DocumentEvent e) {
        int value = memTextFileDoc.getValue();

        curPercentLabel.setForeground(currentPercent > value ? Color.RED : Color.BLACK);
    }

    public void removeUpdate(DocumentEvent e) {
        int value = memTextFileDoc.getValue();

        curPercentLabel.setForeground(currentPercent > value ? Color.RED : Color.BLACK);
    }

    public void changedUpdate(DocumentEvent e) {
        int value = memTextFileDoc.getValue();
        curPercentLabel.setForeground(currentPercent > value ? Color.RED : Color.BLACK);
    }

    public static void main(String[] args) {
    }
}
