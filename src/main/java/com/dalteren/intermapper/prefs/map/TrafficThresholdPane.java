/*
 * Builds a settings pane for a map's traffic thresholds: a rate-unit combo and four integer
 * fields, each labelled with an icon drawn from the map's ant or drop drawables. refresh() sends
 * five attribute reads the first time a connected server is found. Each reply fills its control
 * and enables it only on success, and a shared counter guarded by lock schedules run() on the
 * Swing thread once the last reply arrives. applyChanges() sends a set request for each non-empty
 * value, and a SetAttributeListener counts the replies, reports any errors in a dialog, then hides
 * or re-enables the enclosing window.
 */
package com.dalteren.intermapper.prefs.map;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.drawable.Ants;
import com.dalteren.intermapper.graph.graph2d.drawable.AntsFactory;
import com.dalteren.intermapper.graph.graph2d.drawable.DropHighlight;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class TrafficThresholdPane extends AbstractMapSettingsPane implements Runnable, ItemListener, KaliEventListener {
    /**
     * Order matters: index 0 is written and read as FRAME and index 1 as BYTE, in both
     * applyChanges and handleKaliResponse.
     */
    private static final String[] RATES =
        {GUIResources.getText("label", "Frames Per Second:"), GUIResources.getText("label", "Bytes Per Second:")};

    /**
     * These are the values sent for traffic.threshold.rate; on read they are compared
     * case-insensitively, and any value other than FRAME selects the bytes entry.
     */
    private static final String FRAME = "frames";
    private static final String BYTE = "bytes";

    private final LabelPane instructions =
        new LabelPane(GUIResources.getText("label",
            "Set traffic thresholds to highlight network activity.  Moving ants indicate the direction and magnitude of network traffic."));
    private final JLabel instructions2 =
        new JLabel(GUIResources.getText("label", "When the rate goes above these values, alter the display:"));

    private final JComboBox rateCombo = new GenericComboBox<String>(RATES);
    /**
     * Starts with the combo's first entry; itemStateChanged keeps it equal to the current
     * selection afterwards.
     */
    private final JLabel highLabel = new JLabel((String) rateCombo.getSelectedItem());

    private final JTextField mediumField = new GenericTextField(7);
    private final JTextField highField = new GenericTextField(7);
    private final JTextField largeField = new GenericTextField(7);
    private final JTextField troubleField = new GenericTextField(7);

    /**
     * Collects the row labels so that setEnabled can grey them together with the fields.
     */
    private final List<JLabel> labels = new LinkedList<JLabel>();

    /**
     * Guards responses, which refresh() sets and responseReceived() decrements from reply
     * callbacks.
     */
    private final Object lock = new Object();
    /**
     * Set by the first refresh() even when no server was connected, so later refresh() calls never
     * retry the reads; applyChanges also uses it to decide whether to send a rate.
     */
    private boolean initialized;

    /**
     * Number of outstanding read replies; when it reaches zero, run() is scheduled.
     */
    private int responses;

    public TrafficThresholdPane(Map map) {
        super(map);
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        add(instructions);

        add(Box.createRigidArea(new Dimension(0, 6)));

        JComponent p = new Box(BoxLayout.LINE_AXIS);
        p.setOpaque(false);
        p.add(instructions2);
        p.add(Box.createHorizontalGlue());
        add(p);

        add(Box.createRigidArea(new Dimension(0, 6)));

        ColorDefinitions colors = map.getColorTable();
        AntsFactory af = AntsFactory.getFactory();
        p = new CGenericPanel(null);
        p.setBackground(null);
        p.setOpaque(false);
        p.setLayout(new ColumnLayout(p, 8, 4));

        rateCombo.setToolTipText(GUIResources.getText("tooltip", "Choose threshold unit for \"Some traffic\""));
        // Components go into p in pairs; here the combo takes the leading slot of the "Some
        // traffic" row, ahead of that row's box.
        p.add(rateCombo);

        Dimension spacer = new Dimension(4, 0);

        JComponent p2 = new Box(BoxLayout.LINE_AXIS);
        p2.setOpaque(false);
        p2.add(mediumField);
        p2.add(Box.createRigidArea(spacer));
        // sp and ep only seed the ants segment; AntsIcon.paintIcon resets the line to its own
        // position on every paint.
        Point sp = new Point(0, 4);
        Point ep = new Point(8, 4);
        // The same number passed here is given to AntsIcon, which uses it to pick the stroke when
        // painting.
        Ants ants = af.getAnts(colors, sp, ep, 1);
        JLabel p2Label = new JLabel(GUIResources.getText("label", "Some traffic"), new AntsIcon(ants, 1), SwingConstants.LEADING);
        p2Label.setLabelFor(mediumField);
        p2.add(p2Label);
        labels.add(p2Label);
        p.add(p2);

        p2 = new Box(BoxLayout.LINE_AXIS);
        p2.setOpaque(false);
        p2.add(highField);
        p2.add(Box.createRigidArea(spacer));
        ants = af.getAnts(colors, sp, ep, 2);
        p2Label = new JLabel(GUIResources.getText("label", "High traffic"), new AntsIcon(ants, 2), SwingConstants.LEADING);
        p2Label.setLabelFor(highField);
        p2.add(p2Label);
        labels.add(p2Label);

        // Because highLabel mirrors the combo selection, the High row is labelled with the chosen
        // unit.
        highLabel.setLabelFor(p2);
        highLabel.setHorizontalAlignment(SwingConstants.TRAILING);

        p.add(highLabel);
        labels.add(highLabel);
        p.add(p2);

        p2 = new Box(BoxLayout.LINE_AXIS);
        p2.setOpaque(false);
        p2.add(largeField);
        p2.add(Box.createRigidArea(spacer));
        ants = af.getAnts(colors, sp, ep, 3);
        p2Label = new JLabel(GUIResources.getText("label", "Large frames"), new AntsIcon(ants, 3), SwingConstants.LEADING);
        p2Label.setLabelFor(largeField);
        p2.add(p2Label);
        labels.add(p2Label);

        p2Label = new JLabel(GUIResources.getText("label", "Average bytes per frame:"));
        p2Label.setLabelFor(p2);
        p2Label.setHorizontalAlignment(SwingConstants.TRAILING);

        Dimension size = p2Label.getPreferredSize();
        // An unbounded maximum width lets the label stretch across its slot while keeping its
        // preferred height.
        size.width = Integer.MAX_VALUE;
        p2Label.setMaximumSize(size);

        p.add(p2Label);
        labels.add(p2Label);
        p.add(p2);

        IMConnection conn = map.getServer();
        p2 = new Box(BoxLayout.LINE_AXIS);
        p2.setOpaque(false);
        // Newer servers set critical errors in the Error Threshold options.
        if (conn.isServerVersionOlderThan("6.0") == true) {
            // troubleField is created on every server version and still takes part in refresh,
            // setEnabled and applyChanges; only its placement in the row depends on this check.
            p2.add(troubleField);
        }
        else {
            JLabel critErrLabel = new JLabel("#####");
            critErrLabel.setToolTipText(GUIResources.getText("tooltip", "Critical error values are set in the Error Threshold options."));
            p2.add(critErrLabel);
        }
        p2.add(Box.createRigidArea(spacer));
        DropHighlight drop = af.getDropHighlight(colors, sp);

        p2Label = new JLabel(GUIResources.getText("label", "Trouble"), new DropIcon(drop), SwingConstants.LEADING);
        p2Label.setLabelFor(troubleField);
        p2.add(p2Label);
        labels.add(p2Label);
        p2Label = new JLabel(GUIResources.getText("label", "Critical Errors:"));
        p2Label.setLabelFor(p2);
        p2Label.setHorizontalAlignment(SwingConstants.TRAILING);
        p.add(p2Label);
        labels.add(p2Label);
        p.add(p2);

        add(p);
        add(Box.createVerticalGlue());

        rateCombo.addItemListener(this);

        // Each field gets its own IntegerDocument built with the same bounds, 1 and 999999.
        mediumField.setDocument(new IntegerDocument(1, 999999));
        highField.setDocument(new IntegerDocument(1, 999999));
        largeField.setDocument(new IntegerDocument(1, 999999));
        troubleField.setDocument(new IntegerDocument(1, 999999));
        String tooltip = GUIResources.getText("tooltip", "Enter threshold value");
        mediumField.setToolTipText(tooltip);
        highField.setToolTipText(tooltip);
        largeField.setToolTipText(tooltip);
        troubleField.setToolTipText(tooltip);

        // Fix the text field widths to their column count
        size = mediumField.getMaximumSize();
        // Width is the column count times the width of '0' in mediumField's font, e.g. 7 columns
        // at 7 pixels gives 49. The height comes from the maximum size. Setting minimum, preferred
        // and maximum to this one size stops the boxes from stretching the fields. All four fields
        // reuse this size.
        size.width = mediumField.getColumns() * mediumField.getFontMetrics(mediumField.getFont()).charWidth('0');
        mediumField.setMinimumSize(size);
        mediumField.setPreferredSize(size);
        mediumField.setMaximumSize(size);
        highField.setMinimumSize(size);
        highField.setPreferredSize(size);
        highField.setMaximumSize(size);
        largeField.setMinimumSize(size);
        largeField.setPreferredSize(size);
        largeField.setMaximumSize(size);
        troubleField.setMinimumSize(size);
        troubleField.setPreferredSize(size);
        troubleField.setMaximumSize(size);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Reads the state back so that the child controls follow whatever state the superclass
        // actually applied.
        enabled = isEnabled();

        troubleField.setEnabled(enabled);
        largeField.setEnabled(enabled);
        highField.setEnabled(enabled);
        mediumField.setEnabled(enabled);
        rateCombo.setEnabled(enabled);
        Iterator<JLabel> itr = labels.iterator();
        while (itr.hasNext()) {
            itr.next().setEnabled(enabled);
        }
    }

    @Override
    public void refresh() {
        if (!initialized) {
            IMConnection server = map.getServer();
            if ((server != null) && (server.isConnected())) {
                int requests = 5;
                // The count is stored before any request is sent, so a fast reply cannot decrement
                // it first.
                synchronized (lock) {
                    this.responses = requests;
                }
                // The pane itself handles the rate reply through handleKaliResponse; each field
                // reply goes to its own GetAttributeListener.
                server.getAttribute(map, null, "traffic.threshold.rate", this);
                server.getAttribute(map, null, "traffic.threshold.medium", new GetAttributeListener(mediumField, this));
                server.getAttribute(map, null, "traffic.threshold.high", new GetAttributeListener(highField, this));
                server.getAttribute(map, null, "traffic.threshold.largeframes", new GetAttributeListener(largeField, this));
                server.getAttribute(map, null, "traffic.threshold.errors", new GetAttributeListener(troubleField, this));
            }
        }
        initialized = true;
    }

    @Override
    public String getName() {
        // Overriding Component.getName makes this key fixed, regardless of any setName call.
        return "traffic_threshold";
    }

    @Override
    public void applyChanges() {
        // Disables the controls and shows a wait cursor while the set requests are outstanding.
        // The listener restores the enclosing window's and this pane's state afterward.
        final boolean wasEnabled = isEnabled();
        setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        IMConnection server = map.getServer();

        if ((server != null) && (server.isConnected())) {
            String some = mediumField.getText().trim();
            String high = highField.getText().trim();
            String large = largeField.getText().trim();
            String trouble = troubleField.getText().trim();

            // A pane never shown (refresh() never ran) holds no read or chosen rate, so sends none.
            String rate = !initialized ? "" : rateCombo.getSelectedIndex() == 0 ? FRAME : BYTE;

            // Counts the values that will be sent. For example, an initialized pane with rate
            // "frames", some "10" and the rest empty gives count 2, so the listener waits for two
            // replies.
            int count = 0;
            for (String v : new String[] {rate, some, high, large, trouble}) {
                if (v.length() > 0) {
                    count++;
                }
            }

            // Handles one reply per request sent
            SetAttributeListener l = new SetAttributeListener(SwingUtilities.windowForComponent(this), count, true) {
                @Override
                public void run() {
                    // super.run() reports errors and hides or re-enables the window; the pane's
                    // enabled state and cursor are then restored as well.
                    super.run();
                    TrafficThresholdPane.this.setEnabled(wasEnabled);
                    TrafficThresholdPane.this.setCursor(Cursor.getDefaultCursor());
                }
            };
            // With nothing to send, no reply will ever reach the listener, so the pane is restored
            // here directly.
            if (count == 0) {
                setEnabled(wasEnabled);
                setCursor(Cursor.getDefaultCursor());
            }
            if (rate.length() > 0) {
                server.setAttribute(map, null, "traffic.threshold.rate", rate, l);
            }
            if (some.length() > 0) {
                server.setAttribute(map, null, "traffic.threshold.medium", some, l);
            }
            if (high.length() > 0) {
                server.setAttribute(map, null, "traffic.threshold.high", high, l);
            }
            if (large.length() > 0) {
                server.setAttribute(map, null, "traffic.threshold.largeframes", large, l);
            }
            if (trouble.length() > 0) {
                server.setAttribute(map, null, "traffic.threshold.errors", trouble, l);
            }
        }
    }

    @Override
    public void itemStateChanged(ItemEvent evt) {
        highLabel.setText((String) rateCombo.getSelectedItem());
    }

    @Override
    public void handleKaliResponse(KaliResponse evt) {
        int error = evt.getResponseCode();
        boolean okResponse = error == KaliResponse.OK;
        if (okResponse) {
            List<?> values = (List<?>) evt.getValue();
            Iterator<?> itr = values.iterator();
            String rate = null;
            while (itr.hasNext()) {
                AttributeValue value = (AttributeValue) itr.next();
                String v = (String) value.getValue();
                if (rate == null) {
                    rate = v;
                }
                else if (!rate.equals(v)) {
                    rate = null;
                    break;
                }
            }

            if (rate != null) {
                int index = rate.equalsIgnoreCase(FRAME) ? 0 : 1;
                rateCombo.setSelectedIndex(index);
            }
        }
        rateCombo.setEnabled(okResponse);
        responseReceived();
    }

    @Override
    public void handleKaliUpdate(KaliUpdate evt) {}

    @Override
    public void run() {
        boolean enabled = false;
        enabled = (rateCombo.isEnabled() || mediumField.isEnabled() || highField.isEnabled() || largeField.isEnabled() || troubleField.isEnabled());
        // Passing true re-enables every control, including any whose own read failed.
        setEnabled(enabled);

        if (!enabled) {
            // When no read succeeded, the pane stays disabled and the instructions become a bold
            // red notice.
            instructions.setText(GUIResources.getText("errors", "The ability to set Traffic Thresholds is not supported in this version of InterMapper."));
            instructions.setFont(instructions.getFont().deriveFont(Font.BOLD));
            instructions.setForeground(Color.red);
        }
    }

    /**
     * Decrements under lock so that only the caller that brings the count to zero schedules run().
     */
    protected void responseReceived() {
        boolean run = false;
        synchronized (lock) {
            responses--;
            run = (responses == 0);
        }
        if (run) {
            SwingUtilities.invokeLater(this);
        }
    }

    /**
     * Fills one text field from a read reply, using the same all-values-agree rule as the rate
     * reply. The field is enabled only on an OK response, and every reply is reported back to the
     * pane's counter.
     */
    private static class GetAttributeListener implements KaliEventListener {

        private final TrafficThresholdPane pane;
        private final JTextComponent field;

        GetAttributeListener(JTextComponent field, TrafficThresholdPane pane) {
            this.field = field;
            this.pane = pane;
        }

        @Override
        public void handleKaliResponse(KaliResponse evt) {
            int error = evt.getResponseCode();
            boolean okResponse = error == KaliResponse.OK;
            if (okResponse) {
                List<?> values = (List<?>) evt.getValue();
                Iterator<?> itr = values.iterator();
                String status = null;
                while (itr.hasNext()) {
                    AttributeValue value = (AttributeValue) itr.next();
                    String v = (String) value.getValue();
                    if (status == null) {
                        status = v;
                    }
                    else if (!status.equals(v)) {
                        status = null;
                        break;
                    }
                }

                // For example, ["100","100"] sets "100", while ["100","200"] leaves the previous
                // text in place.
                if (status != null) {
                    field.setText(status);
                }
            }
            field.setEnabled(okResponse);
            pane.responseReceived();
        }

        @Override
        public void handleKaliUpdate(KaliUpdate evt) {}
    }

    /**
     * Handle result of SET_ATTRIBUTE request.
     */
    private static class SetAttributeListener implements KaliEventListener, Runnable {
        /**
         * When true and no error occurred, run() hides and disposes the window instead of
         * re-enabling it.
         */
        private final boolean hideWhenDone;
        /**
         * Result of SwingUtilities.windowForComponent, so it is null when the pane is not inside a
         * window.
         */
        private final Window win;
        private final String[] errors;
        /**
         * Counts down from numResponses. Each reply stores its error at the index left after the
         * decrement, so slots fill from the end: with 3 expected replies, the first uses index 2
         * and the last uses index 0.
         */
        private int responses;

        SetAttributeListener(Window window, int numResponses, boolean hideWhenDone) {
            this.win = window;
            this.responses = numResponses;
            this.hideWhenDone = hideWhenDone;
            // One slot per expected reply; a slot left null means that reply succeeded.
            errors = new String[responses];
        }

        @Override
        public void handleKaliResponse(KaliResponse evt) {
            responses--;
            if (evt.getResponseCode() != KaliResponse.OK) {
                errors[responses] = (String) evt.getValue();
            }
            if (responses == 0) {
                // The dialog and window handling are deferred to the Swing thread once the final
                // reply is in.
                SwingUtilities.invokeLater(this);
            }
        }

        @Override
        public void handleKaliUpdate(KaliUpdate evt) {}

        @Override
        public void run() {
            // Builds one message from the stored errors. It starts with the error in the highest
            // filled slot, then, when slots remain below it, appends each later non-null error on
            // a new line unless it equals the error appended just before.
            String errMsg = null;
            int i = errors.length - 1;
            // Find the last error; i ends one below its index
            for (; i >= 0 && errMsg == null; errMsg = errors[i], i--) {}
            if (i > 0) {
                StringBuilder errorStr = new StringBuilder(128);
                if (errMsg != null) {
                    errorStr.append(errMsg);
                }
                // Trace for errors [null,"A","A","B"]: the search reads "B" at index 3 and leaves
                // i at 2. "A" at 2 differs from "B" and is appended, "A" at 1 repeats the previous
                // error and is skipped, and null at 0 is skipped. The message is "B\nA".
                for (; i >= 0; i--) {
                    String err = errors[i];
                    if (err != null && (errMsg == null || !errMsg.equals(err))) {
                        errorStr.append('\n');
                        errMsg = err;
                        errorStr.append(errMsg);
                    }
                }
                errMsg = new String(errorStr);
            }

            if (errMsg != null) {
                OptionDialogFactory.showMessageDialog(win,
                    GUIResources.getText("errors", "Unable to set traffic threshold."),
                    errMsg,
                    GUIResources.getText("errors", "Set Threshold Failed"),
                    0);
            }

            // On success with hideWhenDone the window is closed. Otherwise, after an error or with
            // hiding off, it stays open and is re-enabled with the normal cursor.
            if (win != null) {
                if ((errMsg == null) && (hideWhenDone)) {
                    win.setVisible(false);
                    win.dispose();
                }
                else {
                    win.setEnabled(true);
                    win.setCursor(Cursor.getDefaultCursor());
                }
            }
        }
    }

    /**
     * A 32-by-1 icon. Each paint moves the Ants line to span the icon's width at its position,
     * then draws it with the stroke chosen by style.
     */
    private static class AntsIcon implements Icon {

        private final Ants ants;
        private final int style;

        AntsIcon(Ants ants, int style) {
            this.ants = ants;
            this.style = style;
        }

        @Override
        public int getIconWidth() {
            return 32;
        }

        @Override
        public int getIconHeight() {
            return 1;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            ants.setLine(x, y, x + getIconWidth(), y);
            ants.drawAnts((Graphics2D) g, AntsFactory.getFactory().getStroke(style));
        }
    }

    /**
     * A 32-by-16 icon that draws the drop highlight centred in the icon's width. It reuses a
     * single Point for the centre across paints.
     */
    private static class DropIcon implements Icon {

        private final DropHighlight drop;
        private final Point center = new Point(0, 0);

        DropIcon(DropHighlight drop) {
            this.drop = drop;
        }

        @Override
        public int getIconWidth() {
            return 32;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // The vertical centre is the icon's y plus half the component's height, not the
            // icon's. For example, y=2 in a 20-pixel label gives 12.
            center.y = y + c.getHeight() / 2;
            if (CUtils.isMac) {
                // Shift up one pixel on Mac
                center.y--;
            }
            // Half the fixed 32-pixel width, so for example x=4 gives a centre x of 20.
            center.x = x + getIconWidth() / 2;
            // Both calls draw at the same centre, first with argument 1 and then with argument 2.
            drop.drawDrop(g, center, 1);
            drop.drawDrop(g, center, 2);
        }
    }
}
