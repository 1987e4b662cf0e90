/*
 * Runs a modal, two-step dialog that asks for a new map's name and for how devices should be
 * added, then asks the IMConnection to create a map with that name. The constructor builds a
 * banner, a CardLayout holding the name card and the method card, and a Cancel/Previous/Next row,
 * then shows the dialog. actionPerformed moves currentPanel through PANELS, and on the last step
 * it calls createMap with a CreateMapListener. On an OK reply that listener queues an
 * OptionOpener, which finds or creates the window for the map, picks its view and starts
 * autodiscovery, import or manual entry according to the chosen radio button. FileNameDocument
 * callbacks keep the error label and the Next button in step with the typed name, and BoundsSaver
 * restores and stores the chosen method through Preferences when the window opens and closes.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.intermapper.action.AutoDiscoverAction;
import com.dalteren.intermapper.action.ImportDataAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The dialog is its own ActionListener for the three buttons and its own FileNameErrorListener for
 * the name field. It is also the PrefsSavable that BoundsSaver restores and saves.
 */
final public class NewMapConstructor extends CGenericDialog
    implements PrefsSavable, ActionListener, FileNameDocument.FileNameErrorListener
{
    // DIALOG CARDS
    private static final String SENTINEL     = "sentinel";

    /**
     * Card names indexed by currentPanel. The SENTINEL entries at both ends keep currentPanel - 1
     * and currentPanel + 1 in range for every real card, and a button whose action command is
     * SENTINEL has no card in that direction. The constructor adds cards only for indexes 1
     * ("name") and 2 ("add_method").
     */
    private static final String[] PANELS     = { SENTINEL, "name",
                                                 "add_method", SENTINEL };

    /**
     * Option codes handed to CreateMapListener and OptionOpener. actionPerformed uses
     * Integer.MIN_VALUE instead when no radio button is selected, and OptionOpener then only opens
     * the map.
     */
    private static final int      AUTO_DISCOVER = 0;

    private static final int      ADD_DEVICE    = 1;

    private static final int      IMPORT_DATA   = 2;

    /**
     * Next shows this label while another card follows the current one; actionPerformed switches
     * it to FINISH_LABEL when the following command is SENTINEL.
     */
    private static final String   NEXT_LABEL    = GUIResources.getText("button", "Next");

    private static final String   FINISH_LABEL  = GUIResources.getText("button", "Create");

    // STEP ONE
    private final JTextField      nameField        = new PassiveTextField(16);

    /**
     * Shows the error text under the name field; onFileNameValid, onFileNameInvalid and
     * onFileNameEmpty show, fill and hide it.
     */
    private final JLabel          nameFieldError   = new ErrorLabel();

    // STEP TWO
    // CHOICES
    private final JToggleButton autodiscoverRadio = new JRadioButton(
                                                                     GUIResources.getText("button", "Autodiscovery"),
                                                                     null,
                                                                     true);

    /**
     * autodiscoverRadio starts selected. Once radioGroup is built, it keeps at most one of the
     * three radios selected, and their action commands are the values that save and init exchange
     * with the preferences.
     */
    private final JToggleButton manualRadio       = new JRadioButton(
                                                                     GUIResources.getText("button",
                                                                                          "Manual Entry"));

    private final JToggleButton importRadio       = new JRadioButton(
                                                                     GUIResources.getText("button",
                                                                                          "Import a file"));

    /**
     * The constructor keeps this toggle unselected, hidden and disabled, and never adds it to a
     * container, so actionPerformed passes false for layer 2.
     */
    private final JToggleButton layer2Toggle      = new JCheckBox(
                                                                     GUIResources.getText("button",
                                                                                          "Layer 2 Mapping"));

    // BUTTONS
    private final JButton         cancel           = new JButton(GUIResources.getText("button", "Cancel"));

    private final JButton         previous         = new JButton(
                                                                 GUIResources.getText("button", "Previous"));

    /**
     * Starts with the finish label so the constructor can measure both labels before switching to
     * NEXT_LABEL and fixing the button size.
     */
    private final JButton         next             = new JButton(FINISH_LABEL);

    /**
     * stepsPane shows one card at a time; actionPerformed and the INIT block switch cards with
     * stepsLayout.show and the name at PANELS[currentPanel].
     */
    private final CardLayout      stepsLayout      = new CardLayout();

    private final JPanel          stepsPane        = new CGenericPanel(stepsLayout);

    /**
     * Built in the constructor after the radios exist. save reads the current selection through
     * it, and init selects a button through it.
     */
    private final ButtonGroup     radioGroup;

    /**
     * Supplies the user stack for the default name, checks names in nameIsValid, sends the create
     * request, and is passed to any CIMDocFrame that OptionOpener creates.
     */
    private final IMConnection    connection;

    /**
     * Index into PANELS of the card being shown. Card building advances it past each card it adds,
     * so the INIT block resets it to 1; afterwards actionPerformed keeps it between 1 and 3.
     */
    private int                   currentPanel;

    // DATA
    private boolean               cancelled;

    // DEVICE COUNT
    private final JLabel          deviceCountLabel = new JLabel("Number of devices");

    /**
     * Starts at "1" and is placed in the method card only when IM1088 is true; getDeviceCount
     * reads it when manual entry is chosen.
     */
    private final JTextField      deviceCountField = new JTextField("1", 8);

    // The device count row is shown only when this system property is set to true.
    private static final String   VALUE            = System
                                                         .getProperty(
                                                                      "com.elratia.intermapper.bugs.IM1088",
                                                                      "false");

    /**
     * Boolean.valueOf ignores case, so "TRUE" also shows the row; any other value, including the
     * default "false", hides it.
     */
    private static final boolean  IM1088           = Boolean.valueOf(VALUE);

    /**
     * Builds the whole dialog, wires its listeners and then shows it. Because the dialog is modal,
     * the setVisible(true) at the end blocks until the dialog is hidden, so the constructor
     * returns only after Cancel, the close box or Create.
     */
    public NewMapConstructor(final IMConnection imc) {
        // No owner frame, with modal set to true; WindowPositioner later places the dialog
        // relative to getParent().
        super((Frame) null, GUIResources.getText("title", "New Map Constructor"), true);

        this.connection = imc;

        // The close box does nothing on its own; the WindowCloseButtonClicker created below turns
        // a close request into a click on Cancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Assigned in the bottom-panel block and used again after the first pack(), when its
        // border is set from the measured insets.
        final JPanel buttonPanel;

        // COMPOSE CONTENT
        final JPanel contentPane = new CGenericPanel(new BorderLayout(0, 0));
        {
            // TOP PANEL
            {
                // Created with a null layout because a BoxLayout needs the panel itself as its
                // target, so the layout is set on the next line.
                final JPanel bannerPanel = new CGenericPanel(null);
                {
                    bannerPanel.setLayout(new BoxLayout(bannerPanel, BoxLayout.Y_AXIS));
                    bannerPanel.setOpaque(true);
                    final Color bannerBKColor = GuiUtils.getLightPaneBackground();
                    bannerPanel.setBackground(bannerBKColor);
                    bannerPanel.add(Box.createVerticalStrut(10));
                    Container row = new Box(BoxLayout.X_AXIS);
                    // category label
                    JLabel title = new JLabel(GUIResources.getText("label", "New Map"));
                    // The title is bold and 2 points larger than the default label font. The
                    // subtitle derives from that enlarged font and only drops bold; for example, a
                    // 12-point font gives a 14-point bold title and a 14-point plain subtitle.
                    Font f = title.getFont();
                    f = f.deriveFont(Font.BOLD, f.getSize2D() + 2f);
                    title.setFont(f);
                    row.add(Box.createHorizontalStrut(18));
                    row.add(title);
                    row.add(Box.createHorizontalGlue());
                    bannerPanel.add(row);
                    // page label
                    row = new Box(BoxLayout.X_AXIS);
                    JLabel subtitle = new JLabel(GUIResources.getText("label",
                                                                  "Create a new map and add devices."));
                    f = f.deriveFont(Font.PLAIN);
                    subtitle.setFont(f);
                    row.add(Box.createHorizontalStrut(30));
                    row.add(subtitle);
                    row.add(Box.createHorizontalGlue());
                    bannerPanel.add(row);
                    bannerPanel.add(Box.createVerticalStrut(8));
                    // separator
                    JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
                    // When CUtils.isMac_10_5 is set, the separator's preferred height is capped at
                    // 6 pixels whenever the look and feel asks for more.
                    if (CUtils.isMac_10_5) {
                        Dimension size = separator.getPreferredSize();
                        if (size.height > 6) {
                            separator.setPreferredSize(new Dimension(0, 6));
                        }
                    }
                    bannerPanel.add(separator);
                }
                contentPane.add(bannerPanel, BorderLayout.PAGE_START);
            }
            // CENTER PANEL
            {
                final Container centerPane = new Box(BoxLayout.Y_AXIS);
                {
                    // Entry panel

                    currentPanel = 1;
                    // Margins around every card: 8 pixels on top, 30 on the left, 14 at the bottom
                    // and 18 on the right.
                    stepsPane.setBorder(BorderFactory.createEmptyBorder(8, 30, 14, 18));
                    {
                        {
                            // Card 1, entering the new file name

                            final Container panel = new Box(BoxLayout.Y_AXIS);

                            // ROW 1
                            {
                                final Container row = new Box(BoxLayout.X_AXIS);
                                JLabel instructions = new JLabel(
                                                                 GUIResources.getText("label",
                                                                                      "Choose a name for the new map:"));
                                instructions.setHorizontalAlignment(SwingUtilities.LEADING);
                                row.add(instructions);
                                row.add(Box.createHorizontalGlue());
                                panel.add(row);
                            }

                            panel.add(Box.createVerticalStrut(8));

                            {
                                // Passed to FileNameDocument together with this dialog as the
                                // error listener; the onFileName* callbacks below receive its
                                // verdicts on the typed text.
                                final boolean enforceValidity = false;

                                final FileNameDocument.FileNameErrorListener errorListener = this;

                                final FileNameDocument nameDoc = new FileNameDocument(connection,
                                                                                      errorListener,
                                                                                      enforceValidity);

                                Container row = new Box(BoxLayout.X_AXIS);
                                {
                                    nameField.setDocument(nameDoc);
                                    // Prefills a name that no checked map list already uses, then
                                    // selects it so that typing replaces it.
                                    nameField.setText(getDefaultName(connection.getUsers()));
                                    nameField.selectAll();
                                    row.add(nameField);
                                }
                                panel.add(row);

                                row = new Box(BoxLayout.X_AXIS);
                                {
                                    row.add(nameFieldError);
                                    row.add(Box.createHorizontalGlue());
                                }
                                panel.add(row);

                            }

                            // FILLER
                            {
                                panel.add(Box.createVerticalGlue());
                            }
                            // Registers this card under PANELS[1] ("name") and moves currentPanel
                            // to 2 for the next card.
                            stepsPane.add(panel, PANELS[currentPanel++]);
                        }
                        {
                            // Card 2, choose a map add method

                            final Container panel = new Box(BoxLayout.Y_AXIS);

                            // ROW 1
                            {
                                final Container row = new Box(BoxLayout.X_AXIS);
                                JLabel instructions = new JLabel(
                                                                 GUIResources.getText("label",
                                                                                      "Choose a method of adding devices to the map:"));
                                instructions.setHorizontalAlignment(SwingUtilities.LEADING);
                                row.add(instructions);
                                row.add(Box.createHorizontalGlue());
                                panel.add(row);
                            }

                            panel.add(Box.createVerticalStrut(8));

                            {
                                final Font radioFont;
                                final Font subtitleFont;
                                Container row = new Box(BoxLayout.X_AXIS);
                                {
                                    // Each radio sits at the top of its own column with glue below
                                    // it, so the radio lines up with the first line of its wrapped
                                    // description.
                                    Container column = new Box(BoxLayout.Y_AXIS);
                                    Font f = autodiscoverRadio.getFont();
                                    radioFont = f.deriveFont(Font.BOLD);
                                    // Descriptions use a font 2 points smaller on Mac and 1 point
                                    // smaller elsewhere; for example, a 13-point radio font gives
                                    // 11 or 12 points.
                                    subtitleFont = f
                                            .deriveFont(f.getSize2D() - (CUtils.isMac ? 2f : 1f));
                                    autodiscoverRadio.setFont(radioFont);
                                    column.add(autodiscoverRadio);
                                    column.add(Box.createVerticalGlue());
                                    row.add(column);
                                    row.add(Box.createHorizontalStrut(4));
                                    LabelPane label = new LabelPane(
                                                                    GUIResources.getText("label",
                                                                                         "InterMapper scans subnets"
                                                                                                 + " and routers for devices that are attached."));
                                    label.setFont(subtitleFont);
                                    label.setSize(250, 100);
                                    row.add(label);
                                }
                                panel.add(row);
                                panel.add(Box.createVerticalStrut(8));
                                row = new Box(BoxLayout.X_AXIS);
                                {
                                    Container column = new Box(BoxLayout.Y_AXIS);
                                    manualRadio.setFont(radioFont);
                                    column.add(manualRadio);
                                    column.add(Box.createVerticalGlue());
                                    row.add(column);
                                    row.add(Box.createHorizontalStrut(4));
                                    LabelPane label = new LabelPane(
                                                                    GUIResources.getText("label",
                                                                                         "Type host names or IP addresses of devices to add them to a map."));
                                    label.setFont(subtitleFont);
                                    label.setSize(250, 100);
                                    row.add(label);
                                }
                                panel.add(row);
                                panel.add(Box.createVerticalStrut(8));
                                row = new Box(BoxLayout.X_AXIS);
                                {
                                    Container column = new Box(BoxLayout.Y_AXIS);
                                    importRadio.setFont(radioFont);
                                    column.add(importRadio);
                                    column.add(Box.createVerticalGlue());
                                    row.add(column);
                                    row.add(Box.createHorizontalStrut(4));
                                    LabelPane label = new LabelPane(
                                                                    GUIResources.getText("label",
                                                                                         "InterMapper will read tab-delimited or"
                                                                                                 + " XML files to populate a map."));
                                    label.setFont(subtitleFont);
                                    label.setSize(250, 100);
                                    row.add(label);
                                }
                                panel.add(row);
                                // The device count row is built only when IM1088 is true. Its
                                // empty glue column mirrors the radio rows, and it is preceded by
                                // the same 8-pixel strut.
                                if (IM1088) {
                                    row = new Box(BoxLayout.X_AXIS);
                                    {
                                        Container column = new Box(BoxLayout.Y_AXIS);
                                        column.add(Box.createVerticalGlue());
                                        row.add(column);
                                        row.add(deviceCountLabel);
                                        row.add(Box.createHorizontalStrut(4));
                                        row.add(deviceCountField);
                                    }
                                    panel.add(Box.createVerticalStrut(8));
                                    panel.add(row);
                                }
                            }
                            // the layer 2 option is not offered
                            layer2Toggle.setSelected(false);
                            layer2Toggle.setVisible(false);
                            layer2Toggle.setEnabled(false);
                            // Registers this card under PANELS[2] ("add_method"). currentPanel is
                            // now 3 until the INIT block resets it.
                            stepsPane.add(panel, PANELS[currentPanel++]);
                        }
                    }
                    centerPane.add(stepsPane);
                    // separator
                    {
                        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
                        if (CUtils.isMac_10_5) {
                            Dimension size = separator.getPreferredSize();
                            if (size.height > 6) {
                                separator.setPreferredSize(new Dimension(0, 6));
                            }
                        }
                        centerPane.add(separator);
                    }
                    contentPane.add(centerPane, BorderLayout.CENTER);
                }

                // BOTTOM PANEL
                {
                    // Created with a null layout for the same reason as the banner: the BoxLayout
                    // needs the panel reference.
                    buttonPanel = new CGenericPanel(null);
                    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
                    {
                        buttonPanel.add(Box.createHorizontalStrut(8));
                        buttonPanel.add(cancel);
                        // The glue pushes Previous and Next to the right edge while Cancel stays
                        // at the left; the 24-pixel strut keeps a minimum gap between them.
                        buttonPanel.add(Box.createHorizontalGlue());
                        buttonPanel.add(Box.createHorizontalStrut(24));
                        buttonPanel.add(previous);
                        buttonPanel.add(Box.createHorizontalStrut(8));
                        buttonPanel.add(next);
                    }
                    contentPane.add(buttonPanel, BorderLayout.PAGE_END);
                }
            }
            contentPane.setOpaque(true);
        }
        setContentPane(contentPane);

        {
            // LINE UP RADIO BUTTONS
            Dimension size = autodiscoverRadio.getPreferredSize();
            // Each radio's preferred width is raised to the widest of the three so that the
            // description columns start at the same x; for example, widths 110, 95 and 100 all
            // become 110, while heights stay as measured for autodiscoverRadio.
            Dimension size2 = manualRadio.getPreferredSize();
            if (size.width < size2.width) {
                size.width = size2.width;
            }
            size2 = importRadio.getPreferredSize();
            if (size.width < size2.width) {
                size.width = size2.width;
            }
            autodiscoverRadio.setPreferredSize(size);
            manualRadio.setPreferredSize(size);
            importRadio.setPreferredSize(size);
        }

        {
            // GROUP & HOT UP RADIO BUTTONS
            radioGroup = new ButtonGroup();
            // These action commands are the values save stores under "selection" and that init
            // matches, ignoring case, when the window opens.
            autodiscoverRadio.setActionCommand("autodiscover");
            radioGroup.add(autodiscoverRadio);
            manualRadio.setActionCommand("add_device");
            radioGroup.add(manualRadio);
            importRadio.setActionCommand("import");
            radioGroup.add(importRadio);
        }

        {
            // PRE-ADJUST WINDOW ATTRIBUTES
            new WindowCloseButtonClicker(this, cancel);
        }
        {
            // GET OTHER BUTTONS IN LINE
            next.addActionListener(this);
            // All three buttons report to actionPerformed, which tells them apart by the event
            // source.
            previous.addActionListener(this);
            cancel.addActionListener(this);
            // MINIMUM WINDOW SIZE
            setResizable(false);
            // The pack() that follows resizes the dialog to its preferred size.
            setSize(350, 200);
            pack();
            // ADJUST BUTTON ROW INSETS
            int top_inset = 14;
            // The button row gets 14 pixels above and below by default; the next steps lower these
            // for the window and button insets.
            int bottom_inset = top_inset;
            final Insets insets = getInsets();
            if (insets != null) {
                // detect a Synth look and feel, if that class is available
                try {
                    Class<?> synthLAF_class = Class
                            .forName("javax.swing.plaf.synth.SynthLookAndFeel");
                    // The Synth class is looked up by name, so if the lookup or the check throws
                    // anything, the adjustment is skipped and 14 stays. Under Synth, a window
                    // bottom inset of 4 leaves a 10-pixel bottom border.
                    if (synthLAF_class.isInstance(UIManager.getLookAndFeel())) {
                        // under a Synth look and feel, subtract the window's
                        // bottom inset
                        bottom_inset -= insets.bottom;
                    }
                } catch (Throwable ignore) {
                }
            }
            // On Mac the Next button's own top inset is subtracted; for example, an inset of 4
            // leaves a 10-pixel top border.
            if (CUtils.isMac) {
                Insets button_insets = next.getInsets();
                if (button_insets != null) {
                    top_inset -= button_insets.top;
                }
            }
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(top_inset, 18,
                                                                  bottom_inset, 18));
        }
        {
            // MAKE "NEXT" PLENTY BIG
            next.setText(FINISH_LABEL);
            // Measures Next with both labels and fixes its preferred, minimum and maximum size to
            // the larger width and the larger height, so the button keeps its size when
            // actionPerformed swaps labels. For example, 80x26 for the finish label and 70x29 for
            // the next label give 80x29.
            Dimension size = next.getPreferredSize();
            next.setText(NEXT_LABEL);
            final Dimension otherSize = next.getPreferredSize();
            if (otherSize.width > size.width) {
                size.width = otherSize.width;
            }
            if (otherSize.height > size.height) {
                size.height = otherSize.height;
            }
            next.setPreferredSize(size);
            next.setMinimumSize(size);
            next.setMaximumSize(size);
            // A second pack() takes in the fixed button size.
            pack();
        }
        // Enter triggers Next, so on the name card it goes through the same name check in
        // actionPerformed.
        getRootPane().setDefaultButton(next);
        WindowPositioner.setLocationRelativeTo(getParent(), this);
        // Queued to run after the current event; toFront is skipped if the dialog is no longer
        // showing by then.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    toFront();
                }
            }
        });

        // INIT
        {
            // Resets the index that card building advanced, shows the name card and points Next at
            // "add_method". Previous gets SENTINEL as its command and is therefore disabled.
            currentPanel = 1;
            stepsLayout.show(stepsPane, PANELS[currentPanel]);
            next.setActionCommand(PANELS[currentPanel + 1]);
            previous.setActionCommand(PANELS[currentPanel - 1]);
            previous.setEnabled(!SENTINEL.equals(previous.getActionCommand()));
            nameField.requestFocusInWindow();
        }

        // Registered before setVisible, so windowOpened restores the saved method choice and
        // windowClosed later stores it.
        addWindowListener(new BoundsSaver(this));
        initCancelButton(cancel);
        // ///// available tooltips /////
        nameField.setToolTipText(GUIResources.getText("tooltip", "Enter map name"));

        autodiscoverRadio.setToolTipText(GUIResources.getText("tooltip",
                                                              "Scan network automatically"));

        manualRadio.setToolTipText(GUIResources.getText("tooltip", "Add devices manually"));

        importRadio.setToolTipText(GUIResources.getText("tooltip", "Import devices from a file"));

        layer2Toggle.setToolTipText(GUIResources.getText("tooltip",
                                                         "Select to get and use Layer 2/3 switch information"));
        // ///// stop tooltips /////
        setVisible(true);

    }

    /**
     * Parses the device count field and clamps it to at least 1: "5" gives 5, while "0", "-3", ""
     * or "abc" give 1.
     */
    private int getDeviceCount() {
        try {
            final int i = Integer.parseInt(deviceCountField.getText());
            return i > 1
                    ? i
                    : 1;
        } catch (final NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Shows error text in italics; when the text starts with a quoted '\', '|' or '/'
     * character, that character is shown upright so that it stays readable.
     */
    private final class ErrorLabel extends JLabel {
        private ErrorLabel() {
            setHorizontalAlignment(LEFT);
            setForeground(Color.red);
        }

        @Override
        public final void setText(String text) {
            Character c;
            // Matches text shaped as a quote, one character, a quote and then anything, such as
            // "'/' is not allowed"; only a backslash, bar or slash in that slot is treated
            // specially.
            if (text.matches("'.'.*")) {
                final char c1 = text.charAt(1);
                c = "\\|/".indexOf(c1) >= 0
                        ? Character.valueOf(c1)
                        : Character.valueOf('\0');
            } else {
                c = Character.valueOf('\0');
            }
            // A special character turns italics off for the whole label and uses <i> tags around
            // the rest instead, because substring(2) starts with the closing quote. For example,
            // "'/' is not allowed" becomes <html><i>'</i>/<i>' is not allowed</i></html>.
            if (c.charValue() != '\0') {
                deitalicise();
                final StringBuilder b = new StringBuilder("<html>")
                        .append("<i>").append(text.charAt(0)).append("</i>")
                        .append(c).append("<i>").append(text.substring(2))
                        .append("</i>").append("</html>");

                text = b.toString();
            } else {
                // Any other text is shown as given, with the label's font made italic.
                italicise();
            }
            super.setText(text);
        }

        /**
         * Does nothing while the label has no font, and calls setFont only when deriveFont really
         * changes the font.
         */
        private void italicise() {
            Font f;
            f = getFont();
            if (f != null) {
                final Font before = f;
                f = f.deriveFont(Font.ITALIC);
                if (f != null && !f.equals(before)) {
                    setFont(f);
                }
            }
        }

        /**
         * Removes italics but keeps bold: the style is set to PLAIN, then back to BOLD if the old
         * font was bold.
         */
        private void deitalicise() {
            Font f;
            f = getFont();
            if (f != null) {
                final Font before = f;
                final boolean wasBold = f.isBold();
                f = f.deriveFont(Font.PLAIN);
                f = f != null && wasBold
                        ? f.deriveFont(Font.BOLD)
                        : f;
                if (f != null && !f.equals(before)) {
                    setFont(f);
                }
            }
        }
    } /* end inner class ErrorLabel */

    //
    // PrefsSavable
    @Override
    public final String getKey() {
        // BoundsSaver appends this key to its root path to choose the preferences node for both
        // init and save.
        return "windows/new_map_wizard";
    }

    //
    // FileNameErrorListener
    @Override
    public final void onFileNameValid(final String name) {
        nameFieldError.setVisible(false);
        // A valid but empty name still leaves Next disabled.
        final boolean e = name != null && !name.isEmpty();
        next.setEnabled(e);
    }

    @Override
    public final void onFileNameInvalid(final String name, final String errorText) {
        // Shows the reason under the field and keeps Next disabled until a later callback reports
        // a valid name.
        nameFieldError.setVisible(true);
        nameFieldError.setText(errorText);
        next.setEnabled(false);
    }

    @Override
    public final void onFileNameEmpty() {
        nameFieldError.setVisible(false);
        next.setEnabled(false);
    }

    //
    // prefs support
    @Override
    public void save(final Preferences prefs) {
        // Nothing is stored when the dialog ended through Cancel, including a close-box click that
        // WindowCloseButtonClicker turns into a Cancel click, since actionPerformed then leaves
        // cancelled true.
        if (!cancelled) {
            {
                String selection;
                try {
                    // Any failure, such as no button being selected, leaves selection null, so the
                    // previously stored value stays.
                    selection = radioGroup.getSelection().getActionCommand();
                } catch (final Throwable t) {
                    selection = null;
                }
                if (selection != null) {
                    prefs.put("selection", selection);
                }
            }
            WindowPositioner.storeTimestamp(prefs);
        }
    }

    @Override
    public boolean init(final Preferences prefs) {
        boolean inited = false; // initialization started
        // Selects every grouped button whose action command equals the stored value, ignoring
        // case. It returns false when nothing is stored or nothing matches, which leaves the
        // default autodiscover choice.
        final String selection = prefs.get("selection", null);
        if (selection != null) {
            try {
                final Enumeration<AbstractButton> buttonEnum = radioGroup
                        .getElements();
                while (buttonEnum.hasMoreElements()) {
                    final AbstractButton button = buttonEnum.nextElement();
                    if (button != null) {
                        final String actionCommand = button
                                .getActionCommand();
                        if (selection.equalsIgnoreCase(actionCommand)) {
                            button.setSelected(true);
                            inited = true;
                        }
                    }
                }
            } catch (final Throwable t) {
            }
        }

        return inited;
    }

    @Override
    public final void actionPerformed(final ActionEvent evt) {
        final Object source = evt.getSource();

        // Every action rewrites cancelled, and save reads it once the window is closed.
        cancelled = source == cancel;

        if (!cancelled) {
            if (source == next) {
                // On the name card, nameIsValid checks the name before moving on; an invalid name
                // returns here with currentPanel and the card unchanged.
                if ("name".equals(PANELS[currentPanel])) {
                    if (!nameIsValid()) {
                        return;
                    }
                }
                currentPanel++;
            } else if (source == previous) {
                currentPanel--;
            }
            // From the name card, Next lands on index 2 and enters this block. Next on the method
            // card moves to 3, skips this block and goes straight to map creation.
            if (currentPanel + 1 < PANELS.length) {
                // Reads the clicked button's command before the lines below overwrite it.
                final Object panelName = ((AbstractButton) source)
                        .getActionCommand();
                // Next's command becomes the card after the new current one and picks the label:
                // at currentPanel 2 it is SENTINEL, so the button shows the finish label; at 1 it
                // is "add_method", so it shows the next label.
                String cmd = PANELS[currentPanel + 1];
                next.setActionCommand(cmd);
                if (SENTINEL.equals(cmd)) {
                    next.setText(FINISH_LABEL);
                } else {
                    next.setText(NEXT_LABEL);
                }
                // Previous gets the card before the current one and is disabled when that card is
                // SENTINEL, which happens on the name card.
                cmd = PANELS[currentPanel - 1];
                previous.setActionCommand(cmd);
                previous.setEnabled(!SENTINEL.equals(cmd));
                // Shows the new card and keeps the dialog open, unless Next was clicked while its
                // command was SENTINEL; in that case control falls through to map creation.
                if (!SENTINEL.equals(panelName) || source != next) {
                    stepsLayout.show(stepsPane, PANELS[currentPanel]);
                    stepsPane.requestFocusInWindow();
                    return; /* Nothing more to do at this time. */
                }

            }
        }
        if (!cancelled) {
            // Creates the new Map on the server
            int option = Integer.MIN_VALUE;
            // Picks the option from the selected radio; if none is selected, option stays
            // Integer.MIN_VALUE.
            if (autodiscoverRadio.isSelected()) {
                option = AUTO_DISCOVER;
            } else if (importRadio.isSelected()) {
                option = IMPORT_DATA;
            } else if (manualRadio.isSelected()) {
                option = ADD_DEVICE;
            }
            // Sends the trimmed name with a null second argument. The reply goes to a
            // CreateMapListener that carries the option and a layer 2 flag, which is true only if
            // layer2Toggle is both showing and selected.
            connection.createMap(nameField.getText().trim(), null,
                                 new CreateMapListener(this, option, layer2Toggle.isShowing()
                                         && layer2Toggle.isSelected()));
        }
        // Reached after Cancel and after the create request has been sent. Disposing fires
        // windowClosed, so BoundsSaver saves with the final value of cancelled.
        setVisible(false);
        dispose();
    } /* end public void actionPerformed (ActionEvent) */

    /**
     * Returns false and shows an error dialog with the exception's message when checkFileName
     * rejects the trimmed name; with no connection, every name passes.
     */
    private boolean nameIsValid() {
        boolean valid = true;

        String name = nameField.getText().trim();

        if (connection != null) {
            try {
                connection.checkFileName(name, false);
            } catch (final IllegalArgumentException iae) {
                CDebug.provideErrorFeedback(nameField);
                OptionDialogFactory
                        .showMessageDialog(this, GUIResources.getText("errors", "Please choose a different name."),
                                           iae.getMessage(),
                                           GUIResources.getText("errors", "Illegal Map Name"), JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
        }

        return valid;
    } /* end private boolean nameIsValid () */

    /**
     * Returns a default name for new Maps: "Untitled", unless that name is already used by a Map
     * on any server User's MapList, in which case "Untitled X" is tried for X = 1, 2, ... until a
     * unique name is found.
     */
    private static String getDefaultName(final UserStack users) {
        String name = GUIResources.getText("title", "Untitled");
        if (!verifyUniqueMapName(name, users)) {
            int next = 1;
            // The key's "####" number pattern formats the counter without grouping separators,
            // giving "Untitled 1", "Untitled 2" and so on. For example, when "Untitled" and
            // "Untitled 1" are taken, "Untitled 2" is returned; the loop has no upper bound.
            final String pattern = GUIResources.getText("title", "Untitled {0,number,####}");
            do {
                name = MessageFormat.format(pattern, new Object[] { Integer.valueOf(next++) });
            } while (!verifyUniqueMapName(name, users));
        }
        return name;
    } /* end private static String getDefaultName(UserStack) */

    /**
     * Verifies that the name is not used by any Map on the MapList of any user up to the user
     * level.
     * 
     * @return true if the name is not used by any Map on those MapLists.
     */
    private static boolean verifyUniqueMapName(final String name, final UserStack users) {
        boolean unique = true;
        // Checks users 0 through getUserLevel() inclusive and stops at the first map list that
        // already has the name; a missing user or map list counts as no clash.
        for (int i = 0; i <= users.getUserLevel() && unique; i++) {
            final User user = users.getUser(i);
            if (user != null) {
                final MapList maplist = user.getMapList();
                unique = (maplist == null)
                        || (maplist.findName(name) == null);
            }
        }
        return unique;
    } /* end private static boolean verifyUniqueMapName(String, UserStack) */

    /**
     * Does nothing for a null panel.
     */
    private static void selectView(final CIMDocPanel panel, final int option) {
        if (panel != null) {
            // Manual entry (ADD_DEVICE) and the no-selection case open the icon view. Autodiscovery
            // and import open the devices view.
            if (option <= Integer.MIN_VALUE || option == ADD_DEVICE) {
                panel.showIconView();
            } else {
                panel.showDevicesView();
            }
        }
    } /* end private static void selectView(CIMDocPanel, int) */

    private class OptionOpener
            implements Runnable {
        /**
         * Number of requeues allowed, so run executes at most five times: the first call plus four
         * retries.
         */
        private static final int      MAX_ATTEMPTS = 4;

        private final Component       comp;

        private final Map             map;

        private final int             option;

        private int                   attempts;

        private OptionOpener(final Component c, final Map m, final int opt) {
            super();
            this.attempts = 0;
            this.comp = c;
            this.map = m;
            this.option = opt;
        } /* end private OptionOpener(Component, Map, int) */

        /** Handles task of initiating option or reporting problem. */
        @Override
        public void run() {
            // First looks for the panel by walking up from the map component to its nearest
            // CIMDocPanel ancestor.
            CIMDocPanel panel = null;
            if (map.getParent() != null) {
                Container parent;
                parent = map.getParent();
                while (parent != null && !(parent instanceof CIMDocPanel)) {
                    parent = parent.getParent();
                }
                if (parent != null) {
                    panel = (CIMDocPanel) parent;
                }
            }
            // Otherwise uses the map's window, creating, packing and showing a CIMDocFrame for the
            // map when it has none.
            if (panel == null) {
                Window win;
                win = map.getWindowAncestor();
                if (win == null) {
                    // create the Frame for the new Map
                    win = new CIMDocFrame(connection, map);
                    win.pack();
                    win.setVisible(true);
                }
                if (win instanceof JFrame) {
                    final JFrame f = (JFrame) win;
                    final Container c = f.getContentPane();
                    // A frame whose content pane is a CIMDocPanel but which is not showing yet is
                    // passed over until attempts reaches MAX_ATTEMPTS; after that, its panel is
                    // used anyway.
                    if (c instanceof CIMDocPanel) {
                        panel = (CIMDocPanel) c;
                        if (!f.isShowing()) {
                            // frame is not showing yet, try again later
                            if (attempts < MAX_ATTEMPTS) {
                                panel = null;
                            }
                        }
                    }
                }

            }
            if (panel != null) {
                final boolean newMapFlag = true;
                // Sets the view before starting the chosen action, and passes true as the new-map
                // flag to each action.
                selectView(panel, option);
                switch (option) {
                    case AUTO_DISCOVER :
                        AutoDiscoverAction.startAutoDiscovery(panel, newMapFlag);
                        break;
                    case IMPORT_DATA :
                        ImportDataAction.importData(panel, map.getServer(), newMapFlag);
                        break;
                    case ADD_DEVICE :
                        // Manual entry passes getDeviceCount(), which is 1 unless the optional
                        // field holds a larger number.
                        AddDeviceDialog.addDevice(panel, map, newMapFlag, getDeviceCount());
                        break;
                    case Integer.MIN_VALUE :
                        // no option selected: the Map is created without further action
                }
            } else if (attempts < MAX_ATTEMPTS) {
                // retry after the events already queued
                attempts++;
                // The same instance is requeued, so attempts carries over from one run to the
                // next.
                EventQueue.invokeLater(this);
            } else {
                // Once the retries are used up, the user gets an error dialog parented on the
                // component given to the constructor.
                OptionDialogFactory
                        .showMessageDialog(comp, GUIResources.getText("errors", "Cannot open created map."),
                                           GUIResources.getText("errors", "The map has not appeared in the MapList."),
                                           GUIResources.getText("errors", "Create Map Error"),
                                           JOptionPane.ERROR_MESSAGE);
            }
        } /* end public void run () */

    } /* end inner class OptionOpener */

    /**
     * Hot wires closing the Frame to any button action responder.
     */
    public static final class WindowCloseButtonClicker
            extends WindowAdapter {
        /**
         * Held weakly, so this listener does not keep the button alive; if the button has been
         * collected, windowClosing hides and disposes the window instead of clicking it.
         */
        private final WeakReference<AbstractButton> button;

        public WindowCloseButtonClicker(final Window window, final AbstractButton button) {
            super();
            if (button == null) {
                throw new IllegalArgumentException("a default target button must be specified");
            }
            this.button = new WeakReference<AbstractButton>(button);
            // The listener is added in a later event-thread task, not directly in the constructor.
            SwingUtilities.invokeLater(() -> window.addWindowListener(WindowCloseButtonClicker.this));
        }

        /**
         * Triggers the default button action by doClick(). If there is no target button, the
         * window is hidden and disposed.
         */
        @Override
        public final void windowClosing(final WindowEvent e) {
            final Window w = e.getWindow();
            if (w != null) {
                final AbstractButton b = button.get();
                // Removed before acting, so one window receives at most one simulated click from
                // this listener.
                w.removeWindowListener(this);
                if (b != null) {
                    b.doClick();
                } else {
                    w.setVisible(false);
                    w.dispose();
                }
            }
        }

    }

    private class CreateMapListener
            implements KaliEventResponder {
        /**
         * Passed on to OptionOpener once the server reports that the map exists.
         */
        private final int       initOption;

        private final boolean   useLayer2;

        private final Component component;

        private CreateMapListener(final Component comp, final int option, final boolean layer2) {
            super();
            this.component = comp;
            this.initOption = option;
            this.useLayer2 = layer2;
        }

        /** handles the reply to the create map request */
        @Override
        public void handleKaliResponse(final KaliResponse evt) {
            final int error = evt.getResponseCode();
            switch (error) {
                // On OK, the response value is the new Map; it is switched to editing, and an
                // OptionOpener is queued on the event thread to open it and start the chosen
                // action.
                case KaliResponse.OK :
                    // the new Map was created; open it in edit mode
                    final Map map = (Map) evt.getValue();
                    map.setEditing(true);
                    EventQueue.invokeLater(new OptionOpener(component, map, initOption));
                    break;
                case KaliResponse.NOT_FOUND :
                case KaliResponse.UNKNOWN_USER :
                case KaliResponse.BAD_PARAMETER :
                case 408 :
                case KaliResponse.SERVER_ERROR :
                case KaliResponse.UNAUTHORIZED :
                    // For these codes, the response value is shown as the message of an error
                    // dialog queued for later. Control then falls into the UNIMPLEMENTED case,
                    // which only ends the switch, so UNIMPLEMENTED on its own shows nothing.
                    OptionDialogFactory
                            .showMessageDialogLater(component, GUIResources.getText("errors", "Unable to create a new Map."),
                                                    (String) evt.getValue(),
                                                    GUIResources.getText("errors", "New Map Error"),
                                                    JOptionPane.ERROR_MESSAGE);
                case KaliResponse.UNIMPLEMENTED :
                    break;
                default :
                    // Any other code is passed to KaliDebug.handleError.
                    KaliDebug.handleError(evt);
                    break;
            }
        } /* end public void handleKaliResponse (KaliResponse) */

    } /* end inner class CreateMapListener */
    
    /**
     * Ties a PrefsSavable's init and save to the window's open and close events, using the same
     * node for both.
     */
    private static class BoundsSaver extends WindowAdapter
    {
        private final PrefsSavable savable;
        
        BoundsSaver(final PrefsSavable ps)
        {
            super();
            this.savable = ps;
        }
        
        @Override
        public void windowOpened(final WindowEvent evt) {
            try {
                // Prefs live under /com/dalteren/remote/windows/new_map_wizard. Failures are only
                // logged, so they never block the dialog.
                final Preferences prefs = Preferences.userRoot().node("/com/dalteren/remote/" + savable.getKey());
                savable.init(prefs);
            } catch (final Throwable t) {
                CDebug.printStackTrace(t);
            }
        }

        @Override
        public void windowClosed(final WindowEvent evt) {
            try {
                // windowClosed follows dispose(), so save sees the dialog's final cancelled value
                // and selection.
                final Preferences prefs = Preferences.userRoot().node("/com/dalteren/remote/" + savable.getKey());
                savable.save(prefs);
            } catch (final Throwable t) {
                CDebug.printStackTrace(t);
            }
        }
    }

} /* end public final class NewMapConstructor extends CGenericDialog */
