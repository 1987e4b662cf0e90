/*
 * Shows a grid of interface threshold values for the server, a map or a device, with one row per
 * threshold direction and one column per threshold level, and sends the user's edits back.
 * initializePane builds the text fields and the layout. initialGetAttributes or
 * parseThreshPrefValues then load values into a shared Model, where each cell keeps its first
 * value and is marked mixed when loaded elements disagree. A mixed cell or a mixed
 * use-parent-defaults flag triggers getDefaults, which loads the parent level's values into the
 * same cells as defaults. updateUIFromModel copies the model into the widgets, focus loss and
 * checkbox changes write back into the model, and getChangedValuesFromUI or formatChangedPrefXml
 * turn the differences between current and initial values into updates.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.gui.swing.TristateCheckBox;
import com.dalteren.intermapper.AbstractInterfaceThresholdPane.ContextLevel;
import com.dalteren.intermapper.AbstractInterfaceThresholdPane.ThresholdDirection;
import com.dalteren.intermapper.AbstractInterfaceThresholdPane.ThresholdLevel;
import com.dalteren.intermapper.AbstractInterfaceThresholdPane.ThresholdType;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.StringUtils;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A UI for viewing and editing interface threshold values. Used both by the
 * global Preferences and when editing a particular map element.
 */
public class SingleLinkThresholdPane extends JPanel implements ItemListener
{
    /**
     * Server-level preference keys start with this prefix, followed by a dot and the threshold
     * type; see getKaliPrefix.
     */
    public static final String KALIKEY_INTERFACE_PREFIX_SERVER = "pref.threshold.interface";
    /**
     * Map and device attribute keys start with this prefix, then the context level's text and the
     * threshold type.
     */
    public static final String KALIKEY_INTERFACE_PREFIX = "interface.threshold";
    
    /**
     * Appended to a level's key prefix to form the flag that says whether that level uses its
     * parent's values; getParentDefaultsKaliKey picks the suffix that matches the parent level.
     */
    public static final String KALIKEY_USING_DEVICE_DEFAULTS = ".using_device_defaults";
    public static final String KALIKEY_USING_MAP_DEFAULTS = ".using_map_defaults";
    public static final String KALIKEY_USING_SERVER_DEFAULTS = ".using_server_defaults";

    /*
     * In case something goes horribly wrong, this will ensure that our
     * tooltips eventually vanish.
     */
    private static final Integer TOOLTIP_DELAY = 15; // seconds

    /**
     * Column of the row labels; the threshold fields take the columns right after it, starting at
     * index 1.
     */
    protected static final int LABEL_COLUMN_INDEX = 0;
    protected static final int NUM_LAYOUT_COLUMNS = 5;
    /**
     * Column that holds the unit label, to the right of the threshold fields.
     */
    protected static final int UNIT_COLUMN_INDEX = 4;
    protected static final int NUM_KEYS = 9;
    /**
     * Shown in a cell whose loaded elements hold different values; ConflictableDocument accepts
     * it, and focusLost parses it as -1, so a field left showing it keeps its cell mixed.
     */
    private static final String CONFLICT_MARKER = "<<mixed>>";

    /**
     * Indexed [row][column] the same way as model.thresholds, so each field maps directly to its
     * model cell.
     */
    private final JTextField[][] textFields = new GenericTextField[3][3];
    private final JLabel[] labelFields = new JLabel[3];
    /**
     * Created only below server level; while it is null the pane has no use-parent-defaults
     * choice, and updateUIFromModelDirect enables the fields directly.
     */
    private TristateCheckBox useDefaultsCheckbox = null;
    private final AbstractInterfaceThresholdPane parentPane;
    private final ContextLevel contextLevel;
    private final ThresholdType threshType;
    /**
     * This level's key prefix, the parent level's prefix and the full key of the
     * use-parent-defaults flag are computed once in the constructor and never change.
     */
    private final String kaliKeyPrefix;
    private final String parentKeyPrefix;
    private final String useParentDefaultsKey;

    /**
     * Shared by all panes: it is derived once from the first title header any pane builds, and it
     * is also applied to the column headings.
     */
    private static Font boldFont = null;

    /**
     * State of the use-parent-defaults flag across all loaded elements: both values are null while
     * the flag is unknown or after elements disagree, and isConflicted marks that disagreement.
     */
    private static class ParentFlagValue
    {
        Boolean currentValue;
        Boolean initialValue;
        boolean isConflicted;
    }

    /**
     * One grid cell: initialValue is what the server reported (null once elements disagree),
     * currentValue is what the user has set, defaultValue comes from the parent level, and
     * absoluteDefault comes from the array given to initializePane.
     */
    private static class ThresholdValue
    {
        Integer absoluteDefault;
        Integer currentValue;
        Integer initialValue;
        Integer defaultValue;
        boolean isConflicted;
    }

    /**
     * Holds one cell per direction and level plus the parent flag; a cell stays null until a value
     * for it arrives from the main query.
     */
    private static class Model
    {
        private final boolean debug = false;

        private final int rows;
        private final int cols;

        final ThresholdValue[][] thresholds;
        final ParentFlagValue parentFlag;

        Model()
        {
            // Grid size comes from the enum counts, so rows and columns line up with the enum
            // ordinals used when parsing keys.
            rows = ThresholdDirection.values().length;
            cols = ThresholdLevel.values().length;
            parentFlag = new ParentFlagValue();
            thresholds = new ThresholdValue[rows][cols];
        }

        public void dump(PrintStream to, String msg)
        {
        }

        /**
         * True when the parent flag or any loaded cell is mixed; null cells are skipped.
         */
        public final boolean hasConflicts()
        {
            boolean result = false;
            if (parentFlag.isConflicted) {
                result = true;
            } else {
                for (int row = 0; row < rows; ++row) {
                    for (int column = 0; column < cols; ++column) {
                        ThresholdValue tv = thresholds[row][column];
                        if (tv != null && tv.isConflicted) {
                            result = true;
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Writes a field's text into its model cell when the field loses focus; row and column fix
     * which cell is written.
     */
    private class OnFieldExit extends FocusAdapter
    {
        private final int row;
        private final int column;

        private OnFieldExit(int row, int column)
        {
            super();
            this.row = row;
            this.column = column;
        }

        @Override
        public void focusLost(FocusEvent e)
        {
            JTextField source = (JTextField) e.getSource();
            String text = source.getText();
            // Unparsable text, including the mixed marker, becomes -1 and is ignored, so the cell
            // keeps its value and its mixed state; typing 42 sets currentValue to 42 and clears
            // the mix.
            int i = StringUtils.strToInt32(text, -1);
            if (i >= 0) {
                ThresholdValue tv = model.thresholds[row][column];
                // A cell that no server value has created yet is still null, and the edit is
                // dropped.
                if (tv != null) {
                    tv.currentValue = i;
                    tv.isConflicted = false;
                }
            }
        }
    }

    private TabularLayout tbLayout = null;
    private int[] absoluteDefaults = null;
    private final String mapID;
    private final String deviceID;
    private final String vertexStr;
    /**
     * Written by the parsing methods, focusLost and itemStateChanged; read by the UI update and by
     * the methods that collect changes.
     */
    private final Model model = new Model();

    /**
     * Constructor for SingleLinkThresholdPane
     * @param parentPane the enclosing interface threshold pane
     * @param contextLevel SERVER, MAP, or DEVICE
     * @param mapId GID of the map
     * @param vertextStr vertex list used when setting attributes
     */
    public SingleLinkThresholdPane(AbstractInterfaceThresholdPane parentPane, String mapId, String deviceId,
                                   ContextLevel contextLevel, List<String> elementIds, ThresholdType threshType,
                                   String vertextStr)
    {
        super();
        this.parentPane = parentPane;
        this.contextLevel = contextLevel;
        this.threshType = threshType;
        this.mapID = mapId;
        this.deviceID = deviceId;
        this.vertexStr = vertextStr;
        // At server level the own prefix is the server preference prefix plus the type; the parent
        // prefix is built the same way from contextLevel.getParentLevel().
        kaliKeyPrefix = getKaliPrefix(contextLevel, threshType);
        parentKeyPrefix = getKaliPrefix(contextLevel.getParentLevel(), threshType);
        useParentDefaultsKey = getParentDefaultsKaliKey(kaliKeyPrefix, contextLevel, threshType);

        /*
         * Below server level, offer a tristate checkbox for using the parent
         * level's defaults; it starts out indeterminate.
         */
        if (contextLevel != ContextLevel.SERVER) {
            String format = GUIResources.getText("button", "Use {0} defaults");
            ContextLevel parentContextLevel = contextLevel.getParentLevel();
            boolean editing = this.isEditing();
            String useDefaultsString = MessageFormat.format(format, parentContextLevel.toString());

            // When the map is not in editing mode, the label says so, and the box is disabled
            // below.
            if (!editing) {
                String mapNotEditing = " " + GUIResources.getText("button", "(map is not in editing mode)");
                useDefaultsString = useDefaultsString + mapNotEditing;
            }

            boolean selected = false;
            boolean reversed = true;
            TristateCheckBox box = new TristateCheckBox(useDefaultsString, selected, reversed);
            box.setAllowsIndeterminate(true);
            // The box starts indeterminate until the loaded flag is known; updateUIFromModelDirect
            // replaces this state once values arrive.
            box.setState(TristateCheckBox.State.INDETERMINATE);
            box.setEnabled(editing);
            this.useDefaultsCheckbox = box;
        }
    }

    /**
     * @return whether the map is in editing mode
     */
    private boolean isEditing()
    {
        return parentPane.isMapEditing();
    }

    /**
     * Integer document limited to low..high that also accepts the exact mixed marker, so
     * updateUIFromModelDirect can place the marker in a field.
     */
    private static class ConflictableDocument extends IntegerDocument
    {

        public ConflictableDocument(int low, int high)
        {
            super(low, high);
        }

        @Override
        protected boolean valid(String str)
        {
            return super.valid(str) || CONFLICT_MARKER.equals(str);
        }
    }

    public void initializePane(String titleStr, String unitString, String[] labelTexts, String[] rowHeadings, int maxValue,
                               int[] absDefaults)
    {
        // A second call returns at once, so the fields and the layout are built only once per
        // pane.
        if (tbLayout != null) {
            return;
        }

        this.absoluteDefaults = absDefaults;
        // The upper bound for typed values is at least 100; a maxValue of 50 still allows values
        // up to 100.
        if (maxValue < 100) {
            maxValue = 100;
        }

        int r = 0;
        for (JTextField[] row : this.textFields) {
            for (int column = 0; column < row.length; ++column) {
                // Width is the longer of the marker and six characters; the marker has nine
                // characters, so each field is nine columns wide.
                int characterPositions = "<<mixed>>".length() > 6 ? ("<<mixed>>".length()) : 6;
                JTextField f = new GenericTextField(characterPositions);
                f.setHorizontalAlignment(SwingConstants.RIGHT);
                f.setDocument(new ConflictableDocument(0, maxValue));
                // Before any server data arrives, each field shows the absolute default for its
                // column, and every row gets the same defaults.
                if (absoluteDefaults != null && column < absoluteDefaults.length) {
                    f.setText(Integer.toString(absoluteDefaults[column]));
                }

                f.addFocusListener(new OnFieldExit(r, column));
                row[column] = f;
            }
            ++r;
        }
        // Fields stay disabled until model data arrives and updateUIFromModelDirect decides their
        // state.
        enableThresholdControls(false);

        for (int i = 0; i < labelTexts.length; ++i) {
            labelFields[i] = new JLabel(labelTexts[i] + ":");
        }

        /*
         * create the layout
         */
        final boolean isSmallScreen = GuiUtils.usingSmallScreen();
        final int topBotMargin = isSmallScreen ? 3 : 10;

        tbLayout = new TabularLayout(this, 6, 4);
        this.setLayout(tbLayout);
        tbLayout.setTopMargin(topBotMargin);
        // The bottom margin is three less than the top: 0 on small screens and 7 otherwise.
        tbLayout.setBottomMargin(topBotMargin - 3);
        tbLayout.setLeftMargin(0);

        /*
         * fill the panel
         */
        int rowIndex = tbLayout.getMaxRowIndex() + 1;

        if (titleStr != null && titleStr.length() > 0) {
            JLabel title = AbstractPreferencePane.createHeader(titleStr);
            if (boldFont == null) {
                boldFont = title.getFont().deriveFont(Font.BOLD);
            }
            title.setFont(boldFont);
            tbLayout.addComponent(rowIndex, title, NUM_LAYOUT_COLUMNS);
            ++rowIndex;
        }

        boolean hasCheckBox = false;
        // The checkbox row is added only below server level; on small screens it spans one column
        // instead of all five.
        if (contextLevel != ContextLevel.SERVER
                && contextLevel != ContextLevel.INVALID
                && useDefaultsCheckbox != null) {
            final int localSpan = isSmallScreen ? 1 : NUM_LAYOUT_COLUMNS;
            tbLayout.addComponentAt(rowIndex, 0, useDefaultsCheckbox, localSpan);
            ++rowIndex;
            hasCheckBox = true;
        }

        if (isSmallScreen) {
            // On small screens a row of negative height pulls the grid upward, by 20 after a
            // checkbox row and by 10 otherwise.
            int negativeHeight = hasCheckBox ? -20 : -10;
            tbLayout.addSpaceRow(negativeHeight);
            ++rowIndex;
        }

        // Headings sit over the field columns, so heading k goes in column k+1, beside the label
        // column.
        for (int col = 0; col < rowHeadings.length; ++col) {
            JLabel head = new JLabel(rowHeadings[col]);
            tbLayout.addComponentAt(rowIndex, LABEL_COLUMN_INDEX + col + 1, head);
            head.setFont(boldFont);
            head.setHorizontalAlignment(SwingConstants.CENTER);
        }
        ++rowIndex;

        // Each grid row has its label in column 0, its fields from column 1 onward, and the unit
        // label appended after them when a unit is given.
        for (int i = 0; i < textFields.length; ++i) {
            tbLayout.addComponentAt(rowIndex, LABEL_COLUMN_INDEX, labelFields[i]);

            for (int col = 0; col < textFields[i].length; ++col) {
                tbLayout.addComponentAt(rowIndex, LABEL_COLUMN_INDEX + col + 1, textFields[i][col]);
            }
            if (unitString != null && !unitString.isEmpty()) {
                JLabel unit = new JLabel(unitString);
                unit.setHorizontalAlignment(SwingConstants.LEFT);
                tbLayout.addComponent(rowIndex, unit);
            }
            ++rowIndex;
        }

        // The label column fits its text and is right-aligned against the fields; the unit column
        // is left-aligned next to them.
        tbLayout.setColumnWidthFitText(LABEL_COLUMN_INDEX, 0);
        tbLayout.setColumnTextHoriAlign(LABEL_COLUMN_INDEX, SwingConstants.RIGHT);

        tbLayout.setColumnWidthFitText(UNIT_COLUMN_INDEX, 5);
        tbLayout.setColumnTextHoriAlign(UNIT_COLUMN_INDEX, SwingConstants.LEFT);
    }

    /**
     * Only valid after initializePane, because the layout is created there.
     */
    public int getLabelColumnWidth()
    {
        return tbLayout.getFixedColumnWidth(LABEL_COLUMN_INDEX);
    }

    /**
     * Only widens the column: with an old width of 80, a request for 60 keeps 80 and a request for
     * 120 sets 120, so repeated calls with several panes' widths leave the widest.
     */
    public void setLabelColumnWidth(int newWidth)
    {
        int oldWidth = tbLayout.getFixedColumnWidth(LABEL_COLUMN_INDEX);
        if (newWidth < oldWidth) {
            newWidth = oldWidth;
        }
        if (newWidth != oldWidth) {
            tbLayout.setColumnWidth(LABEL_COLUMN_INDEX, newWidth);
        }
    }

    public int getUnitColumnWidth()
    {
        return tbLayout.getFixedColumnWidth(UNIT_COLUMN_INDEX);
    }

    /**
     * Same grow-only rule as setLabelColumnWidth, applied to the unit column.
     */
    public void setUnitColumnWidth(int newWidth)
    {
        int oldWidth = tbLayout.getFixedColumnWidth(UNIT_COLUMN_INDEX);
        if (newWidth < oldWidth) {
            newWidth = oldWidth;
        }
        if (newWidth != oldWidth) {
            tbLayout.setColumnWidth(UNIT_COLUMN_INDEX, newWidth);
        }
    }

    public ThresholdType getThreshType()
    {
        return threshType;
    }

    /**
     * Resolves every mixed cell with the parent default, or else the absolute default; with
     * neither, currentValue keeps the first value parsed. In every case the cell stops being
     * mixed, so getChangedValuesFromUI will include it.
     */
    private void overwriteConflictsWithDefaults()
    {
        for (int row = 0; row < model.thresholds.length; ++row) {
            for (int column = 0; column < model.thresholds[0].length; ++column) {
                ThresholdValue tv = model.thresholds[row][column];
                if (tv != null && tv.isConflicted) {
                    if (tv.defaultValue != null) {
                        tv.currentValue = tv.defaultValue;
                    } else if (tv.absoluteDefault != null) {
                        tv.currentValue = tv.absoluteDefault;
                    }
                    tv.isConflicted = false;
                }
            }
        }
    }

    /**
     * Copies the checkbox state into the parent flag; the indeterminate state leaves currentValue
     * as it was and marks the flag mixed.
     */
    @Override
    public final void itemStateChanged(ItemEvent evt)
    {
        if (useDefaultsCheckbox != null) {
            TristateCheckBox box = useDefaultsCheckbox;
            TristateCheckBox.State viewSelected = box.getState();
            switch (viewSelected) {
                case UNSELECTED:
                    model.parentFlag.currentValue = false;
                    break;
                case SELECTED:
                    model.parentFlag.currentValue = true;
                    break;
                case INDETERMINATE:
                default:
                    break;
            }
            if (TristateCheckBox.State.INDETERMINATE.equals(viewSelected)) {
                model.parentFlag.isConflicted = true;
            } else {
                // Choosing to use defaults while the flag had no single initial value resolves all
                // mixed cells first; after any definite choice, the indeterminate state can no
                // longer be selected.
                if (TristateCheckBox.State.SELECTED.equals(viewSelected) && model.parentFlag.initialValue == null) {
                    overwriteConflictsWithDefaults();
                }
                box.setAllowsIndeterminate(false);
                model.parentFlag.isConflicted = false;
            }
            // Using defaults fetches the parent's values, and their listener refreshes the UI;
            // otherwise the UI is refreshed straight away, which re-evaluates whether the fields
            // are enabled.
            if (model.parentFlag.currentValue) {
                getDefaults();
            } else {
                updateUIFromModel();
            }
        }
    }

    /**
     * method enabling threshold text fields, but only if map is in editing mode
     *
     * @param enable whether the fields should be enabled
     */
    public void enableThresholdControls(boolean enable)
    {
        // Fields are enabled only when enabling is requested and the map is in editing mode;
        // disabled fields are also made read-only.
        final boolean e = enable && this.isEditing();
        for (JTextField[] textField : textFields) {
            for (JTextField f : textField) {
                f.setEnabled(e);
                f.setEditable(e);
            }
        }
    }

    private String getKaliKeyPrefix()
    {
        return kaliKeyPrefix;
    }

    /**
     * Set once the checkbox listener is attached, so the listener is added only one time.
     */
    private boolean registeredItemListener = false;
    /**
     * Tooltip parts for mixed cells, giving for example the parent-default prefix, then ': ', then
     * 75.
     */
    private final String parentDefaultPrefix = GUIResources.getText("tooltip", "Parent default value");
    private final String absoluteDefaultPrefix = GUIResources.getText("tooltip", "Absolute default value");
    private final String tooltipDelimiter = ": ";

    /**
     * Pushes the model into the checkbox and the fields. It must run on the event thread, which
     * updateUIFromModel ensures.
     */
    private void updateUIFromModelDirect()
    {
        if (useDefaultsCheckbox != null) {
            // Indeterminate is shown only when the flag is mixed and has no chosen value;
            // otherwise the box shows currentValue.
            if (model.parentFlag.isConflicted && model.parentFlag.currentValue == null) {
                useDefaultsCheckbox.setAllowsIndeterminate(true);
                useDefaultsCheckbox.setState(TristateCheckBox.State.INDETERMINATE);
            } else {
                useDefaultsCheckbox.setAllowsIndeterminate(false);
                useDefaultsCheckbox.setSelected(model.parentFlag.currentValue);
            }
        }

        final Boolean editing = this.isEditing();
        // Fields are editable only on a map in editing mode whose flag is explicitly false,
        // meaning this level sets its own values; a true, mixed or unknown flag keeps them locked.
        final Boolean enabled = editing && !model.parentFlag.isConflicted && Boolean.FALSE.equals(
                model.parentFlag.currentValue);
        final boolean defaulting = Boolean.TRUE.equals(model.parentFlag.currentValue);

        for (int row = 0; row < model.thresholds.length; ++row) {
            for (int column = 0; column < model.thresholds[0].length; ++column) {
                ThresholdValue tv = model.thresholds[row][column];
                JTextField f = textFields[row][column];
                String text;
                String tip;
                // A mixed cell shows the parent default while defaults are in use, and the marker
                // otherwise; its tooltip names the parent default, or else the absolute default.
                if (tv.isConflicted) {
                    if (defaulting && tv.defaultValue != null) {
                        text = tv.defaultValue.toString();
                    } else {
                        text = CONFLICT_MARKER;
                    }
                    if (tv.defaultValue != null) {
                        tip = parentDefaultPrefix + tooltipDelimiter + tv.defaultValue;
                    } else if (tv.absoluteDefault != null) {
                        tip = absoluteDefaultPrefix + tooltipDelimiter + tv.absoluteDefault;
                    } else {
                        tip = null;
                    }
                } else {
                    // Unmixed cells prefer the parent default while defaults are in use, then the
                    // user's value, then the absolute default; with none of these the field text
                    // is left unchanged.
                    if (defaulting && tv.defaultValue != null) {
                        text = tv.defaultValue.toString();
                    } else if (tv.currentValue != null) {
                        text = tv.currentValue.toString();
                    } else if (tv.absoluteDefault != null) {
                        text = tv.absoluteDefault.toString();
                    } else {
                        text = null;
                    }
                    tip = null;
                }

                if (text != null) {
                    f.setText(text);
                }

                f.setToolTipText(tip);

                if (TOOLTIP_DELAY != null) {
                    CGenericDialog.setToolTipDelay(f, TOOLTIP_DELAY * 1000);
                }
                f.setEnabled(enabled);
                f.setEditable(enabled);
            }
        }

        // The listener is attached only after the first sync, so the checkbox states set from code
        // during that first pass do not reach itemStateChanged.
        if (useDefaultsCheckbox != null) {
            if (!registeredItemListener) {
                useDefaultsCheckbox.addItemListener(this);
                registeredItemListener = true;
            }
        } else {
            // Without a checkbox, the enabled value above depends on a flag that no checkbox can
            // set; this call enables the fields whenever the map is in editing mode.
            enableThresholdControls(true);
        }
    }

    private void updateUIFromModel()
    {
        // When called off the event thread, the update is queued with invokeLater instead of
        // running immediately.
        if (SwingUtilities.isEventDispatchThread()) {
            updateUIFromModelDirect();
        } else {
            SwingUtilities.invokeLater(this::updateUIFromModelDirect);
        }
    }

    /**
     * Counts the attribute changes the user made and, when output is non-null, records them; a
     * null flag, whether unknown or mixed, yields 0.
     */
    private int getChangedValuesFromUI(List<AttributeChange> output)
    {
        int result = 0;
        if (model.parentFlag.currentValue != null) {
            boolean resetToDefault = false;
            // A changed flag counts as one change, sent as 1 or 0. Switching it to false also
            // forces every unmixed cell to be sent, even unchanged ones; for example, turning
            // defaults off with all cells unmixed gives 1 plus one change per cell.
            if (!model.parentFlag.currentValue.equals(model.parentFlag.initialValue)) {
                ++result;
                if (output != null) {
                    output.add(new AttributeChange(useParentDefaultsKey,
                            model.parentFlag.currentValue ? 1 : 0));
                }
                if (!model.parentFlag.currentValue) {
                    resetToDefault = true;
                }
            }
            // While the flag stays true, no threshold value is sent.
            if (!model.parentFlag.currentValue || resetToDefault) {
                String prefix = getKaliKeyPrefix() + ".";
                int i = 0;
                for(ThresholdDirection direction : ThresholdDirection.values())
                {
                    int j = 0;
                    for(ThresholdLevel level : ThresholdLevel.values())
                    {
                        // The key joins the own prefix, the direction and the level with dots; i
                        // and j follow values() order, which matches the ordinals used to index
                        // the model.
                        String key = prefix + direction + "." + level;
                        ThresholdValue tv = model.thresholds[i][j];
                        Integer value;
                        // Mixed cells are never sent; a cell becomes sendable only after the user
                        // types a value or overwriteConflictsWithDefaults resolves it.
                        if (tv.isConflicted) {
                            value = null;
                        } else if (tv.currentValue.equals(tv.initialValue) && !resetToDefault) {
                            value = null;
                        } else {
                            value = tv.currentValue;
                        }
                        if (value != null) {
                            ++result;
                            if (output != null) {
                                output.add(new AttributeChange(key, value));
                            }
                        }
                        ++j;
                    }
                    ++i;
                }
            }
        }
        return result;
    }

    /**
     * Gives only the count; no change list is built.
     */
    public int getChangedCountFromUI()
    {
        return getChangedValuesFromUI(null);
    }


    /**
     * Each change goes out as its own set-attribute request.
     */
    public final void sendChangedValuesToServer(NonBlockingSemaphore semaphore, KaliEventListener listener)
    {
        ArrayList<AttributeChange> changes = new ArrayList<>();
        getChangedValuesFromUI(changes);
        setAttributesToServer(changes, semaphore, listener);
    }

    /**
     * Appends one pref element for each cell whose current value differs from its initial value,
     * for example <pref key='K'>80</pref>, where K joins the prefix, direction and level with
     * dots; a cell with a null initial value is always included.
     */
    public void formatChangedPrefXml(StringBuilder xml)
    {
        String localPrefix = kaliKeyPrefix + ".";
        int i = 0;
        for(ThresholdDirection direction : ThresholdDirection.values())
        {
            int j = 0;
            for(ThresholdLevel level : ThresholdLevel.values())
            {
                String key = localPrefix + direction + "." + level;
                ThresholdValue tv = model.thresholds[i][j];
                if (tv != null) {
                    Integer newValue = tv.currentValue;
                    Integer oldValue = tv.initialValue;
                    if (!newValue.equals(oldValue)) {
                        xml.append("<pref key='").append(key).append("'>").append(newValue).append("</pref>");
                    }
                }
                ++j;
            }
            ++i;
        }
    }

    /**
     * Builds a level's key prefix: SERVER gives the server prefix plus the type, INVALID or null
     * gives an empty string, and any other level puts the level's text between the interface
     * prefix and the type.
     */
    private static String getKaliPrefix(ContextLevel ctxLevel, ThresholdType threshtype)
    {
        String result = "";
        if (ctxLevel != null) {
            switch (ctxLevel) {
                case INVALID:
                    break;
                case SERVER:
                    result = KALIKEY_INTERFACE_PREFIX_SERVER + "." + threshtype.toString();
                    break;
                default:
                    result = KALIKEY_INTERFACE_PREFIX + "." + ctxLevel.toString() + "." + threshtype.toString();
                    break;
            }
        }
        return result;
    }

    /**
     * Appends the use-defaults suffix that matches the parent of ctxLevel; for an INVALID or null
     * level, or a parent other than DEVICE, MAP or SERVER, the key is returned unchanged.
     */
    private static String getParentDefaultsKaliKey(String localKaliKey, ContextLevel ctxLevel,
                                                   ThresholdType threshType)
    {
        String fullKey = localKaliKey;
        if (ctxLevel != null && ctxLevel != ContextLevel.INVALID) {
            ContextLevel parent = ctxLevel.getParentLevel();
            if (parent == ContextLevel.DEVICE) {
                fullKey = fullKey + KALIKEY_USING_DEVICE_DEFAULTS;
            } else if (parent == ContextLevel.MAP) {
                fullKey = fullKey + KALIKEY_USING_MAP_DEFAULTS;
            } else if (parent == ContextLevel.SERVER) {
                fullKey = fullKey + KALIKEY_USING_SERVER_DEFAULTS;
            }
        }
        return fullKey;
    }

    /**
     * Set the current threshold values from a map of server preferences and
     * refresh the display.
     *
     * @param prefs preference keys and values from the server
     */
    public final void parseThreshPrefValues(Map<?,?> prefs)
    {
        // These preferences are always parsed as this level's own values, never as parent
        // defaults.
        final boolean fromDefaultListener = false;
        parseThresholdValues(prefs, fromDefaultListener);
        updateUIFromModel();
    }

    /**
     * The residue is the part after the prefix, shaped like direction.level; the row is the
     * ordinal of the first direction it starts with, or -1 if none matches.
     */
    private int rowFromAttributeName(String residualAttributeName)
    {
        int result = -1;
        for(ThresholdDirection d : ThresholdDirection.values()) {
            if (residualAttributeName.startsWith(d.toString() + ".")) {
                result = d.ordinal();
                break;
            }
        }
        return result;
    }

    private int rowFromPreferenceName(String preferenceKey)
    {
        return rowFromAttributeName(preferenceKey);
    }

    /**
     * Needs exactly two dot-separated parts and returns the ordinal of the level named by the
     * second part, or -1; a residue such as a use-defaults suffix has one part and gives -1.
     */
    private int columnFromAttributeName(String residualAttributeName)
    {
        int result = -1;
        final String delimiterRegex = "\\.";
        String[] parts = residualAttributeName.split(delimiterRegex);
        if (parts.length == 2) {
            final String level = parts[1];
            for (ThresholdLevel l : ThresholdLevel.values()) {
                if (level.equals(l.toString())) {
                    result = l.ordinal();
                    break;
                }
            }
        }
        return result;
    }

    private int columnFromPreferenceName(String preferenceKey)
    {
        return columnFromAttributeName(preferenceKey);
    }

    /**
     * True for any of the three use-defaults suffixes, whichever level is this pane's parent.
     */
    private boolean endsWithUseParentDefaults(String attributeName)
    {
        boolean result = false;
        if (attributeName != null && !attributeName.isEmpty()) {
            result = attributeName.endsWith(KALIKEY_USING_MAP_DEFAULTS)
                || attributeName.endsWith(KALIKEY_USING_DEVICE_DEFAULTS)
                || attributeName.endsWith(KALIKEY_USING_SERVER_DEFAULTS);
        }
        return result;
    }

    /**
     * Applies one parsed value. It sets a threshold cell when row, column and value are all
     * non-negative; otherwise it sets the parent flag when the name is a use-defaults key from the
     * main query. Returns whether the value was used.
     */
    private boolean perValue(int row,
                             int column,
                             Integer iv,
                             boolean fromDefaultListener,
                             String attributeName)
    {
        boolean result = false;
        if (iv >= 0 && row >= 0 && column >= 0) {
            // From a default query, only the defaultValue of an already loaded cell is set; cells
            // that the main query never filled are ignored.
            if (fromDefaultListener) {
                if (model.thresholds[row][column] != null) {
                    ThresholdValue tv = model.thresholds[row][column];
                    tv.defaultValue = iv;
                }
            } else {
                // The first value for a cell sets its initial and current values. A later,
                // different value, such as 70 after 80 from a second element, marks the cell mixed
                // and clears initialValue, while currentValue keeps 80.
                if (model.thresholds[row][column] == null) {
                    ThresholdValue tv = new ThresholdValue();
                    if (absoluteDefaults != null && absoluteDefaults.length > column) {
                        tv.absoluteDefault = absoluteDefaults[column];
                    }
                    tv.initialValue = iv;
                    tv.currentValue = iv;
                    tv.defaultValue = null;
                    tv.isConflicted = false;
                    model.thresholds[row][column] = tv;
                } else {
                    ThresholdValue tv = model.thresholds[row][column];
                    if (!tv.isConflicted
                            && tv.initialValue != null
                            && !tv.initialValue.equals(iv)) {
                        tv.isConflicted = true;
                        tv.initialValue = null;
                    }
                }
            }
            result = true;
        } else if (attributeName != null
                && endsWithUseParentDefaults(attributeName)
                && !fromDefaultListener) {
            // Any nonzero value maps to true. The first value seen sets the flag, and a later
            // disagreeing value, such as 0 after 1, makes the flag mixed with both values null;
            // once mixed, it stays mixed.
            if (!model.parentFlag.isConflicted) {
                if (model.parentFlag.initialValue == null) {
                    model.parentFlag.initialValue = iv != 0;
                    model.parentFlag.currentValue = iv != 0;
                    model.parentFlag.isConflicted = false;
                } else if (!model.parentFlag.initialValue.equals(iv != 0)) {
                    model.parentFlag.initialValue = null;
                    model.parentFlag.currentValue = null;
                    model.parentFlag.isConflicted = true;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Parses a get-attribute response. It keeps only entries whose first target begins with this
     * level's prefix plus a dot, or the parent's prefix for a default query, and returns how many
     * entries were applied.
     */
    public int parseThresholdValues(List<AttributeValue> values,
                                    boolean fromDefaultListener)
    {
        int result = 0;
        if (values == null) {
            return result;
        }

        for(AttributeValue av : values) {
            Object value = av.getValue();
            List<Object> targets = av.getTargets();
            if (targets != null && targets.size() > 0 && value != null) {
                String attributeName = targets.get(0).toString();
                String prefix = fromDefaultListener ? parentKeyPrefix : kaliKeyPrefix;
                if (attributeName.startsWith(prefix + ".")) {
                    final int prefixLength = prefix.length() + 1;
                    String residue = attributeName.substring(prefixLength);
                    int row = rowFromAttributeName(residue);
                    int column = columnFromAttributeName(residue);
                    // Unparsable values become -1, which perValue rejects for threshold cells.
                    Integer iv = StringUtils.strToInt32(value.toString(), -1);
                    if (perValue(row, column, iv, fromDefaultListener, attributeName)) {
                        ++result;
                    }
                }
            }
        }

        this.model.dump(System.err, "Model after processing attribute from " + (fromDefaultListener ? "default query" : "main query"));

        // Any mixing after a main query fetches the parent defaults, which then supply text and
        // tooltips for the mixed cells.
        if (!fromDefaultListener && this.model.hasConflicts()) {
            this.getDefaults();
        }

        return result;
    }

    /**
     * Map form of the parser used for server preferences. Each key is cut at the prefix length
     * without checking that it starts with the prefix, and this form never triggers getDefaults.
     */
    private int parseThresholdValues(Map<?,?> preferences, boolean fromDefaultListener)
    {
        int result = 0;

        Set<?> preferenceKeyset = preferences.keySet();
        Iterator<?> iter = preferenceKeyset.iterator();
        while (iter.hasNext()) {
            String preferenceKey = iter.next().toString();
            Object preference = preferences.get(preferenceKey);
            if (preference != null) {
                String prefix = fromDefaultListener ? parentKeyPrefix : kaliKeyPrefix;
                final int prefixLength = prefix.length() + 1;
                String k = preferenceKey.substring(prefixLength);
                int row = rowFromPreferenceName(k);
                int column = columnFromPreferenceName(k);
                String preferenceValue = preference.toString();
                int iv = StringUtils.strToInt32(preferenceValue, -1);
                // No attribute name is passed, so preferences never change the parent flag.
                if (perValue(row, column, iv, fromDefaultListener, null)) {
                    ++result;
                }
            }
        }

        this.model.dump(System.err, "Model after processing preferences from " + (fromDefaultListener ? "default query" : "main query"));
        return result;
    }

    /**
     * One attribute key and the integer value to send for it.
     */
    private static class AttributeChange {
        private final String key;
        private final Integer value;

        private AttributeChange(String key, Integer value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Sets a single attribute value on the server.
     */
    private void setAttribute(Object key, String attribute, String value, Object vertexList, KaliEventListener setListener, NonBlockingSemaphore sema)
    {
        // Sends the key, vertex list, attribute name, value and listener through the parent pane's
        // connection; nothing is sent when there is no connection.
        IMConnection connection = this.parentPane.getConnection();
        if (connection != null) {
            connection.setAttribute(key, vertexList, attribute, value, setListener);
        }
    }

    private void setAttributesToServer(List<AttributeChange> changes, NonBlockingSemaphore sema, KaliEventListener setListener)
    {
        for(AttributeChange change : changes) {
            // Every change targets this pane's map ID and the vertex string given at construction.
            setAttribute(mapID, change.key, change.value.toString(), vertexStr, setListener, sema);
        }
    }

    /**
     * Retrieve the threshold attributes from the server to display to the user in
     * this panel.
     * @param postRunner run on the event thread once all responses have arrived
     *
     */
    protected final void initialGetAttributes(NonBlockingSemaphore sema, Runnable postRunner)
    {
        // The wildcard key fetches every threshold under this level's prefix for all elements
        // listed by the parent pane; values from several elements are merged cell by cell, and
        // disagreements become mixed cells.
        String key = this.kaliKeyPrefix + ".*";
        boolean initial = true;
        List<String> elements = this.parentPane.getElements();
        // initial is true, so the listener treats the answers as this level's own values, not as
        // defaults.
        GetAttributeListener listener = new GetAttributeListener(contextLevel, initial, sema, postRunner);
        this.getAttribute(this.mapID, elements, key, listener);
    }

    private void getAttribute(Object gID, Iterable<?> names, String key, KaliEventListener listener)
    {
        IMConnection connection = this.parentPane.getConnection();
        if (connection != null) {
            connection.getAttribute(gID, names, key, listener);
        } else {
            CDebug.warn("Cannot get connection to server for attribute query");
        }
    }

    private void getProperty(String property, KaliEventListener listener)
    {
        // The property is always fetched with caching turned off.
        final boolean useCache = false;
        IMConnection connection = this.parentPane.getConnection();
        if (connection != null) {
            this.parentPane.getConnection().getProperty(property, listener, useCache);
        } else {
            CDebug.warn("Cannot get connection to server for property query");
        }
    }

    /**
     * Fetches the parent level's thresholds for this type, which the listeners then parse as
     * defaults before refreshing the UI. Map and device parents are read as attributes of the map
     * or the device, and the server is read as a property.
     */
    private void getDefaults()
    {
        String suffix = threshType + ".*";
        boolean initializing = false;
        boolean fromDefaultsListener = true;
        ContextLevel parentLevel = contextLevel.getParentLevel();
        // No semaphore or follow-up runnable is used, so nothing waits on the default query.
        NonBlockingSemaphore semaphore = null;
        Runnable postRunner = null;
        if (parentLevel == null) {
            CDebug.warn("Not getting defaults - parent level is null");
        } else {
            switch (parentLevel) {
                case MAP:
                    String key = KALIKEY_INTERFACE_PREFIX + ".map." + suffix;
                    GetAttributeListener listener = new GetAttributeListener(contextLevel, initializing, semaphore, postRunner);
                    getAttribute(this.mapID, Collections.singleton(this.mapID), key, listener);
                    break;
                case DEVICE:
                    // A device parent is queried only when a device ID is known.
                    if (this.deviceID != null && !this.deviceID.isEmpty()) {

                        key = KALIKEY_INTERFACE_PREFIX + ".device." + suffix;
                        listener = new GetAttributeListener(contextLevel, initializing, semaphore, postRunner);
                        getAttribute(this.mapID, Collections.singleton(this.deviceID), key, listener);
                    } else {
                        CDebug.warn("Not getting defaults - no parent device");
                    }
                    break;
                case SERVER:
                    key = KALIKEY_INTERFACE_PREFIX_SERVER + "." + suffix;
                    GetServerPrefsListener serverListener = new GetServerPrefsListener(contextLevel, fromDefaultsListener);
                    getProperty(key, serverListener);
                    break;
                default:
                    CDebug.warn("Not getting defaults - parentLevel=" + parentLevel);
                    break;
            }
        }
    }

    /**
     * Handles get-attribute responses and collects their errors in this listener. Once there is no
     * semaphore, or its count has reached zero, the errors are shown and the runner is queued on
     * the event thread.
     */
    private final class GetAttributeListener implements KaliEventResponder {
        private final NonBlockingSemaphore semaphore;
        private final Runnable runner;
        private final ContextLevel context;
        private final boolean isDefaultListener;
        private final List<Object> errors = new LinkedList<>();

        public GetAttributeListener(final ContextLevel context,
                                    final boolean initializing,
                                    final NonBlockingSemaphore semaphore,
                                    final Runnable runner)
        {
            this.semaphore = semaphore;
            this.runner = runner;
            this.context = context;
            // A listener that is not initializing parses its answers into parent defaults instead
            // of own values.
            this.isDefaultListener = !initializing;
        }

        @Override
        public void handleKaliResponse(KaliResponse evt)
        {
            /*
             * First check to see if the get attribute was successful. If not, notify
             * the user and then do nothing.
             */
            int error = evt.getResponseCode();

            // The count drops for every response, failed or not, so a failure cannot keep the
            // runner from running.
            if (semaphore != null) {
                semaphore.decrement();
            }

            if (error == KaliResponse.OK) {
                @SuppressWarnings("unchecked")
                List<AttributeValue> values = (List<AttributeValue>) evt.getValue();
                if (values != null) {
                    SingleLinkThresholdPane.this.parseThresholdValues(values, isDefaultListener);
                    SingleLinkThresholdPane.this.updateUIFromModel();
                }
            } else {
                this.errors.add(evt.getValue());
            }

            if (semaphore == null || semaphore.getCount() <= 0) {
                if (errors != null && errors.size() > 0) {
                    showErrors();
                }
                if (runner != null) {
                    SwingUtilities.invokeLater(runner);
                }
            }
        }

        private void showErrors()
        {
            Window win = SwingUtilities.windowForComponent(SingleLinkThresholdPane.this);
            String title = MessageFormat.format(GUIResources.getText("errors",
                    "Set interface thresholds for {0} failed"), context.toString());
            String status = MessageFormat.format(GUIResources.getText("errors",
                    "Unable to get interface thresholds for {0}."), context.toString());
            AbstractInterfaceThresholdPane.launchErrorDialog(win, title, status, errors);
        }
    }

    /**
     * Handles a server preference response, parsing it as defaults or as own values according to
     * the flag given; an error dialog follows any failed response.
     */
    private class GetServerPrefsListener implements KaliEventResponder {
        private final ContextLevel context;
        private final List<Object> errors = new LinkedList<>();
        private final Window win;
        private final boolean fromDefaultsListener;

        public GetServerPrefsListener(final ContextLevel context, boolean fromDefaultsListener)
        {
            this.context = context;
            // The window is captured when the query starts and becomes the parent of the error
            // dialog.
            this.win = SwingUtilities.windowForComponent(SingleLinkThresholdPane.this);
            this.fromDefaultsListener = fromDefaultsListener;
        }

        @Override
        public void handleKaliResponse(KaliResponse evt)
        {
            /*
             * First check to see if the get property was successful. If not, notify
             * the user and then do nothing.
             */
            int error = evt.getResponseCode();

            if (error == KaliResponse.OK) {
                Map<?,?> prefs = (Map<?, ?>) evt.getValue();
                // A null or empty map changes nothing and does not refresh the UI.
                if (prefs != null && !prefs.isEmpty()) {
                    SingleLinkThresholdPane.this.parseThresholdValues(prefs, fromDefaultsListener);
                    SingleLinkThresholdPane.this.updateUIFromModel();
                }
            } else {
                this.errors.add(evt.getValue());
            }

            if (errors.size() > 0) {
                showErrors();
            }
        }

        private void showErrors()
        {
            final String title = GUIResources.getText("errors", "Get Interface Thresholds for Server Failed");
            final String status = MessageFormat.format(GUIResources.getText("errors",
                    "Unable to get server interface thresholds for {0}."), context.toString());
            AbstractInterfaceThresholdPane.launchErrorDialog(win, title, status, errors);
        }
    }

}
