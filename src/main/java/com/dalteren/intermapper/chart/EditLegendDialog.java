/*
 * Shows a modal dialog for editing one chart data set's legend entry: its title, line color, line
 * style and highlight shape. The constructor builds the rows, loads each control from the data set
 * and then shows the dialog, so it returns only after the dialog is hidden. On OK, actionPerformed
 * posts a rename edit and a line-change edit to the chart window, each only if its values changed.
 * The two nested renderers draw combo box entries as a sample line or highlight shape instead of
 * the raw style names.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.ColorButton;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.text.BoundedDocumentFilter;
import com.dalteren.intermapper.chart.edit.DataSetLineChangeEdit;
import com.dalteren.intermapper.chart.edit.DataSetRenameEdit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

/**
 * Items in STYLES and SHAPES are the values stored on the data set and passed to the renderers;
 * the renderers decide how each one is shown.
 */
public final class EditLegendDialog extends CGenericDialog implements ActionListener {
    private final JTextField titleField = new PassiveTextField(16);
    private final ColorButton colorButton = new ColorButton(null, Color.black);
    private final GenericComboBox styleChoice = new GenericComboBox(STYLES);
    private final GenericComboBox dotChoice = new GenericComboBox(SHAPES);
    private final JButton okButton = new JButton(GUIResources.getText("button", "OK"));
    private final JButton cancelButton = new JButton(GUIResources.getText("button", "Cancel"));
    private final StripChartWindow chartWindow;
    private final DataSet data;
    public static final Object[] STYLES = {"solid1", "solid2", "solid3"};
    public static final Object[] SHAPES = {"none", "square", "circle", "triangle"};

    EditLegendDialog(Dialog owner, StripChartWindow window, DataSet data) {
        // The dialog title is the data set's name as it was when the dialog opened; renaming does
        // not change it.
        super(owner, data.getName(), true);
        this.chartWindow = window;
        this.data = data;
        final int horizontalLabelSpacing = 2, horizontalComponentSpacing = 8, verticalComponentSpacing = 4;
        this.setModality(DOCUMENT_MODAL, true);
        // Closing the window frame releases the dialog just as the buttons do.
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Create content pane
        JPanel contentPane = new CGenericPanel(null);
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 18, 14, 18));
        // Each horizontal row stacks below the previous one.
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        // Create panel to contain title components
        Container horizontalPane = Box.createHorizontalBox();
        JLabel titleLabel = new JLabel(GUIResources.getText("label", "Title:"));
        titleLabel.setLabelFor(titleField);
        horizontalPane.add(titleLabel);
        horizontalPane.add(Box.createHorizontalStrut(horizontalLabelSpacing));
        ((AbstractDocument) titleField.getDocument()).setDocumentFilter(new BoundedDocumentFilter(255));
        titleField.setText(data.getName());
        horizontalPane.add(titleField);
        contentPane.add(horizontalPane);

        // color and styles options
        horizontalPane = Box.createHorizontalBox();
        JLabel label = new JLabel(GUIResources.getText("button", "Color:"));
        horizontalPane.add(label);
        horizontalPane.add(Box.createHorizontalStrut(horizontalLabelSpacing));
        // The data set stores a color name, which is resolved through the chart's color table to
        // get the starting color.
        colorButton.setColor(window.getStripChart().getColorTable().getColor(data.getColorName()));
        colorButton.remove(0);
        horizontalPane.add(colorButton);
        horizontalPane.add(Box.createHorizontalStrut(horizontalComponentSpacing));
        label = new JLabel(GUIResources.getText("label", "Style:"));
        label.setLabelFor(styleChoice);
        horizontalPane.add(label);
        horizontalPane.add(Box.createHorizontalStrut(horizontalLabelSpacing));
        // The mapping is set before the selection, so the selected style is already drawn as a
        // line.
        styleChoice.setValueDisplayMapping(new StyleRenderer());
        styleChoice.setSelectedItem(data.getLineStyle());
        horizontalPane.add(styleChoice);
        horizontalPane.add(Box.createHorizontalStrut(horizontalComponentSpacing));
        label = new JLabel(GUIResources.getText("label", "Highlight:"));
        label.setLabelFor(dotChoice);
        horizontalPane.add(label);
        horizontalPane.add(Box.createHorizontalStrut(horizontalLabelSpacing));
        dotChoice.setValueDisplayMapping(new ShapeRenderer(dotChoice));
        dotChoice.setSelectedItem(data.getDotStyle());
        horizontalPane.add(dotChoice);
        contentPane.add(Box.createVerticalStrut(verticalComponentSpacing));
        contentPane.add(horizontalPane);

        // Create panel with buttons
        Box buttonPane = Box.createHorizontalBox();
        // The same listener handles both buttons; actionPerformed tells them apart by source.
        this.layoutConfirmationButtons(buttonPane, okButton, cancelButton);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        this.initCancelButton(cancelButton);
        // Add confirmation buttons at bottom of content pane
        contentPane.add(Box.createVerticalStrut(2 * verticalComponentSpacing));
        contentPane.add(buttonPane);
        this.setContentPane(contentPane);
        // Pressing Enter triggers OK, so the edits can be committed from the keyboard.
        this.getRootPane().setDefaultButton(okButton);

        // Finish setting up the dialog
        this.setResizable(false);
        this.pack();
        WindowPositioner.setLocationRelativeTo(owner, this);
        // For a modal dialog this call blocks until OK, Cancel or a window close hides it, which
        // is why it runs last in the constructor.
        this.setVisible(true);
    }

    /**
     * Any button hides and disposes the dialog; only OK applies changes, so Cancel just discards
     * the controls' state.
     */
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        if (source == this.okButton) {
            StripChart chart = this.chartWindow.getStripChart();
            String name = this.titleField.getText();
            // The rename is posted as its own edit, apart from the color and style edit, and only
            // when the text differs from the current name.
            if (!name.equals(this.data.getName())) {
                this.chartWindow.postEdit(new DataSetRenameEdit(chart.getID(), this.data.getID(), name));
            }
            Color originalColor = this.colorButton.getOriginalColor();
            Color newColor = this.colorButton.getColor();
            Object oldLineStyle = this.data.getLineStyle();
            Object newLineStyle = this.styleChoice.getSelectedItem();
            Object oldDotStyle = this.data.getDotStyle();
            Object newDotStyle = this.dotChoice.getSelectedItem();
            // Some changes required?
            if ((originalColor != newColor && (originalColor == null || !originalColor.equals(newColor)))
                    || (oldLineStyle != newLineStyle && (oldLineStyle == null || !oldLineStyle.equals(newLineStyle)))
                    || (oldDotStyle != newDotStyle && (oldDotStyle == null || !oldDotStyle.equals(newDotStyle)))) {
                // Null selections are skipped, so an empty combo leaves the stored style as it
                // was.
                if (newLineStyle != null) {
                    this.data.setLineStyle(newLineStyle);
                }
                if (newDotStyle != null) {
                    this.data.setDotStyle(newDotStyle);
                }
                // The color is stored as "#" plus a hex string, matching the name form that was
                // looked up in the color table.
                if (newColor != null) {
                    this.data.setColor("#" + GraphicsUtilities.colorToHexString(newColor));
                }
                // The data set is updated before the edit is built, so the edit is made from the
                // new values.
                this.chartWindow.postEdit(new DataSetLineChangeEdit(chart, this.data));
            }
        }
        this.setVisible(false);
        this.dispose();
    }

    /**
     * One shared instance is returned for every entry, so each paint depends on the value most
     * recently passed to getDisplayValue.
     */
    public static class StyleRenderer implements GenericComboBox.ValueDisplayMapping, Icon {
        private Object style;

        public Object getDisplayValue(Object value) {
            this.style = value;
            return this;
        }

        /**
         * Draws a horizontal line at the component's vertical middle using the style's stroke. The
         * left edge is at least 4, and the line stretches to 4 pixels short of the right edge when
         * that is longer than 32. For a 100-wide component and x = 2, the line runs from 4 to 96;
         * for a 30-wide component and x = 10, it keeps the 32 width and runs from 10 to 42.
         */
        public void paintIcon(Component comp, Graphics g, int x, int y) {
            g.setColor(comp.getForeground());
            ((Graphics2D) g).setStroke(LineStyleFactory.getStroke(this.style));
            int top = comp.getHeight() / 2;
            int width = this.getIconWidth();
            if (x < 4) {
                x = 4;
            }
            int prefWidth = comp.getWidth() - (x + 4);
            if (width < prefWidth) {
                width = prefWidth;
            }
            g.drawLine(x, top, x + width, top);
        }

        public int getIconWidth() {
            return 32;
        }

        public int getIconHeight() {
            return 12;
        }
    }

    /**
     * Entries with no highlight icon are drawn as the localized word "None"; others delegate to
     * the icon for their shape.
     */
    public static class ShapeRenderer implements GenericComboBox.ValueDisplayMapping, Icon {
        private static final String NONE = GUIResources.getText("label", "None");
        private final Component component;
        private Icon currentIcon;

        public ShapeRenderer(Component component) {
            this.component = component;
        }

        /**
         * A null from getHighlight selects the text branch in paintIcon and in the size methods.
         */
        public Object getDisplayValue(Object value) {
            this.currentIcon = StripChartHighlight.getHighlight(value);
            return this;
        }

        public void paintIcon(Component comp, Graphics g, int x, int y) {
            g.setColor(comp.getForeground());
            if (currentIcon != null) {
                // The component's center point is passed as the icon position, ignoring the x and
                // y supplied by the caller.
                this.currentIcon.paintIcon(comp, g, comp.getWidth() / 2, comp.getHeight() / 2);
            } else {
                String text = NONE;
                FontMetrics fMetrics = g.getFontMetrics();
                int ascent = fMetrics.getAscent();
                int height = ascent + fMetrics.getDescent();
                // Centers the text vertically. With height 20, ascent 12 and descent 4, the
                // baseline is (20 - 16) / 2 + 12 = 14.
                int baseline = (comp.getHeight() - height) / 2 + ascent;
                int textWidth = (int) fMetrics.getStringBounds(text, g).getWidth();
                int left = (comp.getWidth() - textWidth) / 2;
                g.setFont(comp.getFont());
                g.drawString(text, left, baseline);
            }
        }

        public int getIconWidth() {
            int iconWidth;
            if (this.currentIcon != null) {
                // Shape icons get a 32 by 12 minimum, the same size the line-style renderer
                // reports.
                iconWidth = Math.max(this.currentIcon.getIconWidth(), 32);
            } else {
                String text = NONE;
                // The text size is measured with the font of the component given to the
                // constructor, not the one being painted.
                FontMetrics fMetrics = this.component.getFontMetrics(this.component.getFont());
                iconWidth = fMetrics.stringWidth(text);
            }
            return iconWidth;
        }

        public int getIconHeight() {
            int iconHeight;
            if (this.currentIcon != null) {
                iconHeight = Math.max(this.currentIcon.getIconHeight(), 12);
            } else {
                FontMetrics fMetrics = this.component.getFontMetrics(this.component.getFont());
                iconHeight = fMetrics.getHeight();
            }
            return iconHeight;
        }
    }
}
