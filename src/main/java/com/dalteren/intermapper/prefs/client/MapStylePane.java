/*
 * Edits the three-dimensional map style flag and eight status-badge flags, reading initial values
 * from UIManager booleans named "vertex.style" and "vertex.badge.*". badgeComponents pairs each
 * badge checkbox with its icon label, and the constructor, createBadgeCompsPane and
 * itemStateChanged all walk that array by position. applyChanges sends every flag through setPref,
 * which persists it and also updates UIManager for the running session. The style checkbox's item
 * listener enables or disables every badge checkbox and label to follow its state.
 */
package com.dalteren.intermapper.prefs.client;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;
import com.dalteren.intermapper.vertexlist.DeviceListToolBar;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class MapStylePane extends ClientPreferencePane implements ItemListener {
    /**
     * This checkbox is the only component with an item listener, so toggling it drives
     * itemStateChanged.
     */
    private final JCheckBox         styleToggle        = new JCheckBox(GUIResources.getText("button",
                                                               "Use three-dimensional map style"));
    /**
     * The badge checkboxes carry no text. Their captions are the matching JLabels below, linked
     * through setLabelFor in the constructor.
     */
    private final JCheckBox         okayBadgeToggle    = new JCheckBox();
    private final JCheckBox         downBadgeToggle    = new JCheckBox();
    private final JCheckBox         alarmBadgeToggle   = new JCheckBox();
    private final JCheckBox         warnBadgeToggle    = new JCheckBox();
    private final JCheckBox         critBadgeToggle    = new JCheckBox();
    private final JCheckBox         unknownBadgeToggle = new JCheckBox();
    private final JCheckBox         ackBadgeToggle     = new JCheckBox();
    private final JCheckBox         maintBadgeToggle   = new JCheckBox();

    /**
     * Each label shows its text with an icon placed on the leading side.
     */
    private final JLabel            okLabel            = new JLabel(GUIResources.getText("button", "OK"),
                                                               DeviceListToolBar.getStatusIcon(3, false),
                                                               SwingConstants.LEADING);
    private final JLabel            downLabel          = new JLabel(GUIResources.getText("label", "Down"),
                                                               DeviceListToolBar.getStatusIcon(7, false),
                                                               SwingConstants.LEADING);
    private final JLabel            alarmLabel         = new JLabel(GUIResources.getText("label", "Alarm"),
                                                               DeviceListToolBar.getStatusIcon(5, false),
                                                               SwingConstants.LEADING);
    private final JLabel            warnLabel          = new JLabel(GUIResources.getText("label", "Warning"),
                                                               DeviceListToolBar.getStatusIcon(4, false),
                                                               SwingConstants.LEADING);
    private final JLabel            critLabel          = new JLabel(GUIResources.getText("label", "Critical"),
                                                               DeviceListToolBar.getStatusIcon(6, false),
                                                               SwingConstants.LEADING);
    private final JLabel            unkLabel           = new JLabel(GUIResources.getText("label", "Unknown"),
                                                               DeviceListToolBar.getStatusIcon(1, false),
                                                               SwingConstants.LEADING);
    private final JLabel            ackLabel           = new JLabel(GUIResources.getText("label", "Acknowledge"),
                                                               DeviceListToolBar.getAckedIcon(true), SwingConstants.LEADING);
    private final JLabel            maintLabel         = new JLabel(GUIResources.getText("label", "Maintenance"),
                                                               Vertex2DShape.MAINTENANCE_ICON, SwingConstants.LEADING);

    /**
     * Order is significant: even indexes must be JCheckBox and the following odd index its JLabel.
     * The loops cast by position, so adding an unpaired element would cause a ClassCastException
     * or an out-of-range index. The array holds eight pairs, sixteen components in all.
     */
    private Component               badgeComponents[]  = { okayBadgeToggle, okLabel, downBadgeToggle, downLabel,
                                                               alarmBadgeToggle, alarmLabel, warnBadgeToggle, warnLabel,
                                                               critBadgeToggle, critLabel, unknownBadgeToggle, unkLabel,
                                                               ackBadgeToggle, ackLabel, maintBadgeToggle, maintLabel

                                                       };

    public MapStylePane() {
        JLabel subheading;
        LabelPane descriptiveText, warningText, descriptiveText2;

        int rowIndex = 0;

        JPanel panel;

        TabularLayout tbLayout;

        // Style Tab - header
        subheading = AbstractPreferencePane.createHeader(GUIResources.getText("label", "Map Style"));

        // Style Tab, descriptive text
        descriptiveText = new LabelPane(
                GUIResources.getText("label", "The three-dimensional map style uses a gradient color "
                        + "scheme, rounded rectangles, and status icons."));

        warningText = new LabelPane(GUIResources.getText("label",
                "Maps may need to be closed and re-opened for changes to this setting to take full effect."));

        // Badge Pane to display descriptive text
        descriptiveText2 = new LabelPane(GUIResources.getText("label", "Display the following status badges on devices:"));

        // Set toggle switches
        styleToggle.setSelected(UIManager.getBoolean("vertex.style"));
        okayBadgeToggle.setSelected(UIManager.getBoolean("vertex.badge.okay"));
        downBadgeToggle.setSelected(UIManager.getBoolean("vertex.badge.down"));
        alarmBadgeToggle.setSelected(UIManager.getBoolean("vertex.badge.alarm"));
        warnBadgeToggle.setSelected(UIManager.getBoolean("vertex.badge.warning"));
        critBadgeToggle.setSelected(UIManager.getBoolean("vertex.badge.critical"));
        unknownBadgeToggle.setSelected(UIManager.getBoolean("vertex.badge.unknown"));
        ackBadgeToggle.setSelected(UIManager.getBoolean("vertex.badge.ack"));
        maintBadgeToggle.setSelected(UIManager.getBoolean("vertex.badge.maint"));
        // Steps by two to visit each pair. The checkbox is made transparent, and the label is
        // linked to it so it describes and can focus that checkbox.
        for (int k = 0; k < badgeComponents.length; k = k + 2) {
            JCheckBox toggle = (JCheckBox) badgeComponents[k];
            toggle.setContentAreaFilled(false); // Remove Checkbox background
            JLabel label = (JLabel) badgeComponents[k + 1];
            label.setLabelFor(toggle);
        }
        // Set layout manager
        this.setBorder(null);
        rowIndex = 0;

        // Four columns are used. Column 0 is the indent cell and content spans columns 1–3 beneath
        // a header that spans all four.
        tbLayout = new TabularLayout(this, 0, 6, 4);
        this.setLayout(tbLayout);
        tbLayout.setLeftMargin(10);
        tbLayout.setTopMargin(10);

        tbLayout.addComponent(rowIndex, subheading, 4);

        rowIndex++;
        tbLayout.addEmptyCellAt(rowIndex, 0); // left margin

        tbLayout.addComponent(rowIndex, descriptiveText, 3);

        rowIndex++;// Warning message about closing/reopening open maps

        // Starts at column 1 to line up with the description indented in the row above.
        tbLayout.addComponentAt(rowIndex, 1, warningText, 3);

        rowIndex++;// style toggle
        tbLayout.addComponentAt(rowIndex, 1, styleToggle, 3);

        rowIndex++;// Badge Panel

        // Add checkBox badge panel
        panel = createBadgeCompsPane(descriptiveText2);
        // The badge panel sits in this row, indented by an empty first cell like the rows above.
        tbLayout.addEmptyCellAt(rowIndex, 0, "ABC"); // left margin
        tbLayout.addComponent(rowIndex, panel, 3);

        // Table column settings
        tbLayout.setColumnWidthFitText(0, 0);
        tbLayout.setColumnWidthFitText(1, 0);

        // Listeners
        styleToggle.addItemListener(this);

        // Tooltips
        styleToggle.setToolTipText(GUIResources.getText("tooltip", "Display map elements using 3-dimensional style"));

        // Toggle Buttons, checkbox and JLable toggle pairs. They are assigned
        // with the same ToolTip.
        String tooltip = GUIResources.getText("tooltip", "Select to display status badge");
        // Visits even indexes only, so the shared tooltip goes on the checkboxes and not on their
        // labels.
        for (int k = 0; k < badgeComponents.length; k = k + 2) {
            JCheckBox toggle = (JCheckBox) badgeComponents[k];
            toggle.setToolTipText(tooltip);
        }
    }

    /**
     * Builds a nested panel with its own three-column layout and the pane's background colour. Row
     * 0 holds the given heading. The eight pairs then fill rows 1 to 8, with the checkbox in
     * column 1 and the label in column 2. The empty left cell is added only in row 1.
     */
    JPanel createBadgeCompsPane(LabelPane descriptiveText2) {
        int rowIndex = 0, toggleBtnWidth = 0;

        JPanel panel;

        Dimension dmSize;

        TabularLayout tbLayout;

        panel = new JPanel();
        panel.setBackground(getBackground());
        tbLayout = new TabularLayout(panel, 0, 2, 3);
        panel.setLayout(tbLayout);
        tbLayout.setLeftMargin(10);
        tbLayout.setTopMargin(2);

        tbLayout.addComponent(rowIndex, descriptiveText2, 3);

        rowIndex++;
        tbLayout.addEmptyCellAt(rowIndex, 0, "AB"); // left margin

        // Toggle Buttons, checkbox and JLable toggle pairs

        for (int k = 0; k < badgeComponents.length; k = k + 2) {
            tbLayout.addComponentAt(rowIndex, 1, badgeComponents[k]);
            tbLayout.addComponentAt(rowIndex, 2, badgeComponents[k + 1]);
            rowIndex++;

        }

        // Setting column width
        dmSize = okayBadgeToggle.getPreferredSize();
        if (dmSize != null) {
            toggleBtnWidth = dmSize.width - 1;
        } else {
            toggleBtnWidth = 20;
        }
        tbLayout.setColumnWidthFitText(0, 0);
        tbLayout.setColumnWidth(1, toggleBtnWidth);

        return panel;

    }

    /**
     * Saved under the "/com/dalteren" node. The same values also go into UIManager for the running
     * session, although open maps may need reopening.
     */
    public void applyChanges() {
        Preferences prefs = Preferences.userRoot().node("/com/dalteren");

        // Each setPref call stores one flag under the key the constructor read it from, so the
        // next construction shows the applied state.
        setPref(prefs, "vertex.style", styleToggle.isSelected());

        setPref(prefs, "vertex.badge.okay", okayBadgeToggle.isSelected());
        setPref(prefs, "vertex.badge.down", downBadgeToggle.isSelected());
        setPref(prefs, "vertex.badge.alarm", alarmBadgeToggle.isSelected());
        setPref(prefs, "vertex.badge.warning", warnBadgeToggle.isSelected());
        setPref(prefs, "vertex.badge.critical", critBadgeToggle.isSelected());
        setPref(prefs, "vertex.badge.unknown", unknownBadgeToggle.isSelected());
        setPref(prefs, "vertex.badge.ack", ackBadgeToggle.isSelected());
        setPref(prefs, "vertex.badge.maint", maintBadgeToggle.isSelected());
    }

    public String getName() {
        return "style";
    }

    /********************************************************************************************************************************
     * * EVENT LISTENERS This method is an implementation of the <b>ItemListener</b> interface. *
     ********************************************************************************************************************************/

    public void itemStateChanged(ItemEvent e) {
        // Ignores which event arrived and reads the checkbox directly. Badge checkboxes and labels
        // are all enabled only while the three-dimensional style is on.
        boolean enabled = styleToggle.isSelected();

        for (int k = 0; k < badgeComponents.length; k++)
            badgeComponents[k].setEnabled(enabled);
    }

    /**
     * Writes the persistent preference first and then puts the same key into UIManager as a
     * Boolean, so later getBoolean calls in this session see the new value.
     */
    private static void setPref(Preferences prefs, String key, boolean on) {
        prefs.putBoolean(key, on);
        UIManager.put(key, Boolean.valueOf(on));
    }
}
